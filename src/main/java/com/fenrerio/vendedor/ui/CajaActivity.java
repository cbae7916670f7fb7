/*
 * Runs a point-of-sale screen for one seller. onStart listens to the seller's daily summary
 * document, fetches the product catalogue and labels the numbered product buttons with each
 * assigned product's remaining stock. The keypad builds a quantity in lblIngresoProducto, and a
 * product button moves that quantity into the open sale (sell), which the adapter lists while the
 * remaining counts drop locally. The save button calls sendSell, which updates the summary and
 * writes it together with a new transaction document in one batch. After a cash sale the keypad
 * switches to entering what the customer paid and shows the change, and the next save press closes
 * the screen with RESULT_OK.
 */
package com.fenrerio.vendedor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.fenrerio.admin.models.Product;
import com.fenrerio.admin.models.TransferProduct;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.Sell;
import com.fenrerio.vendedor.models.Transaction;
import com.fenrerio.vendedor.models.UserResume;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CajaActivity extends AppCompatActivity {

    RecyclerView rvProducts;
    ArrayList<Product> productList;
    /**
     * Parallel to the sorted catalogue list: index i belongs to button btnProduct(i+1), with null
     * where the seller has no assignment for that product.
     */
    ArrayList<ProductsSellers> productsAssigned;

    private ImageButton btnSave;
    private TextView lblNumProductos, lblTotal, lblIngresoProducto, lblTitleCambio, lblCambio;

    private UserResume userResume;
    /**
     * Open sale: products with quantities plus running totals at both normal and Didi prices, kept
     * in step by productRegister.
     */
    private Sell sell = new Sell();
    /**
     * Chooses which price total is shown and saved; toggled by btnDidi.
     */
    private boolean sellToDidi = false;
    /**
     * False while products are being added; true once a cash sale is stored and the keypad is
     * entering the customer's payment.
     */
    private boolean cuentaCambio = false;
    private String userToken, userID;
    private SaleProductsAdapter adapter;
    private RecyclerView rvVenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja);

        btnSave = findViewById(R.id.btnSave);
        lblNumProductos = findViewById(R.id.lblNumProductos);
        lblTotal = findViewById(R.id.lblTotalCaja);
        lblIngresoProducto = findViewById(R.id.lblIngresoProducto);
        lblTitleCambio = findViewById(R.id.lblTitleCambio);
        lblCambio = findViewById(R.id.lblCambio);

        rvVenta = findViewById(R.id.rvVenta);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout puts index 0 at the bottom, and productRegister inserts new products at
        // index 0, so the latest product appears at the bottom.
        layoutManager.setReverseLayout(true);
        rvVenta.setLayoutManager(layoutManager);
        // The adapter reads the list returned by sell.getProducts(); productRegister changes that
        // list and then calls notifyDataSetChanged.
        adapter = new SaleProductsAdapter(this, sell.getProducts());
        rvVenta.setAdapter(adapter);

        Log.d("Lifecycle", "onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("Lifecycle", "OnStart");

        FirebaseFirestore mFirestore = FirebaseAdmin.getFirestoreReference();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userID = prefs.getString("userID", null);
        userToken = prefs.getString("userTokenFCM", null);

        // Without a stored userID no listener is added and the product buttons are never labelled.
        if (userID != null) {
            // Passing the activity scopes the listener to it, so Firestore removes it when the
            // activity stops and onStart adds a new one on the next start; each snapshot rebuilds
            // the product buttons.
            mFirestore.collection(getString(R.string.todayCollection)).document(userID).addSnapshotListener(this, (documentSnapshot, e) -> {

                //Ignora si hubo error
                if (e != null) {
                    return;
                }

                Log.d("RETRIEVE", "Cambip");
                if (documentSnapshot != null && documentSnapshot.exists()) {
                    userResume = documentSnapshot.toObject(UserResume.class);
                    // The copy holds the same element objects that getAssigned returned, so
                    // changing their remaining count here or in productRegister changes those
                    // objects too, not only this list.
                    productsAssigned = new ArrayList<>(userResume.getAssigned());
                    // A snapshot can arrive while a sale is open, e.g. when the screen starts
                    // again. It holds the stored counts, so the open sale is taken off them again.
                    // While a sale is being saved (button off) or after it, the counts hold it.
                    if (!cuentaCambio && btnSave.isEnabled()) {
                        for (TransferProduct p : sell.getProducts()) {
                            for (ProductsSellers ps : productsAssigned) {
                                if (ps.getId().equals(p.getId())) ps.setRemaining(ps.getRemaining() - p.getQuantity());
                            }
                        }
                    }

                    // The whole products collection is read again on every snapshot; buttons are
                    // relabelled only when both the catalogue and the assignments are non-empty.
                    FirebaseAdmin.getFirestoreReference().collection("products").get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            productList = (ArrayList<Product>) task.getResult().toObjects(Product.class);
                            Log.d("Productos", productList.toString());
                            if (productList.size() > 0 && productsAssigned.size() > 0) {
                                loadButtonsOfProducts(productList, productsAssigned);
                            }
                        } else {
                            Log.d("On", "Error getting documents: ", task.getException());
                        }
                    });
                }
            });
        }
    }

    /**
     * Both lists are sorted by orderList so the i-th product goes to button btnProduct(i+1),
     * looked up by resource name; products without a matching button in the layout are skipped.
     * Example: catalogue A, B, C and assignments A, C give productsAssigned A, null, C, so button
     * 2 for B shows "B\n(0)" and is disabled.
     */
    private void loadButtonsOfProducts(ArrayList<Product> productsList, ArrayList<ProductsSellers> productsAssigned) {

        // Ordena listas
        Collections.sort(productsList, (t1, t2) -> Integer.compare(t1.getOrderList(), t2.getOrderList()));
        Collections.sort(productsAssigned, (t1, t2) -> Integer.compare(t1.getOrderList(), t2.getOrderList()));

        for (int i = 0; i < productsList.size(); i++) {

            String idBtn = "btnProduct" + (i + 1);

            Button btn = findViewById(getResources().getIdentifier(idBtn, "id", getPackageName()));
            if (btn == null) continue;

            btn.setClickable(true);

            ProductsSellers productSeller = null;
            // If two assignments share the product's id the last one wins; null entries inserted
            // for earlier positions are skipped.
            for (ProductsSellers p : productsAssigned) {
                if (p != null && p.getId().equals(productsList.get(i).getId())) {
                    productSeller = p;
                }
            }

            if (productSeller != null) {
                // The label shows the name and remaining count, and a product with nothing left is
                // disabled so it cannot be added.
                btn.setText(productsList.get(i).getName() + "\n(" + productSeller.getRemaining() + ") ");
                if (productSeller.getRemaining() == 0) {
                    btn.setEnabled(false);
                } else {
                    btn.setEnabled(true);
                }
            } else {
                // Mantiene la posición del botón alineada con la lista de asignados
                productsAssigned.add(i, null);
                btn.setText(productsList.get(i).getName() + "\n(0)");
                btn.setEnabled(false);
            }
        }
    }

    // Botón side save
    public void registrarVenta(View v) {

        // Two-step save button: while cuentaCambio is false it stores the open sale, asking for
        // card or cash when selling through Didi; afterwards it closes the screen. The button is
        // disabled before each sendSell so a second tap does not start another save while the
        // write is pending.
        if (!cuentaCambio) { //se registrará

            // An empty sale is not sent; only a warning is shown.
            if (sell.getProducts().size() > 0) {

                if (sellToDidi) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Selecciona el tipo de pago")
                            .setCancelable(false)
                            .setPositiveButton("Tarjeta", (dialog, id) -> {
                                btnSave.setEnabled(false);
                                sendSell(Constant.TRANSACTION_TYPE_SALE_CARD_DIDI);
                                dialog.cancel();
                            })
                            .setNeutralButton("Cancelar", (dialog, id) -> dialog.cancel())
                            .setNegativeButton("Efectivo", (dialog, id) -> {
                                btnSave.setEnabled(false);
                                sendSell(Constant.TRANSACTION_TYPE_SALE_CASH_DIDI);
                                dialog.cancel();
                            });
                    // Cancelling leaves the button enabled and the sale untouched.
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    btnSave.setEnabled(false);
                    sendSell(Constant.TRANSACTION_TYPE_SALE_CASH);
                }
            } else {
                Constant.showSnackbar(rvVenta, "Añade primero un producto a la lista", ContextCompat.getColor(this, R.color.snackBarYellow));
            }
        } else { //empezará una nueva cuenta
            closeActivity();
        }
    }

    /**
     * Applies the sale to the local userResume counters according to transactionType, builds a
     * transaction record, marks low-stock products for notification, then writes both documents in
     * one batch; any other transactionType returns before anything is written.
     */
    public void sendSell(int transactionType) {

        // Actualiza userResume de forma local para luego guardarlo en Firebase
        // 0 = venta normal, 1 = Didi efectivo, 2 = Didi tarjeta
        if (transactionType == Constant.TRANSACTION_TYPE_SALE_CASH) {
            // Example: a normal sale of 3 items for 90 lowers remaining_total by 3 and raises sold
            // by 90.
            userResume.setRemaining_total(userResume.getRemaining_total() - sell.getTotalOrderProductsQuantity());
            userResume.setSold(userResume.getSold() + sell.getTotalOrderMoney());

        } else if (transactionType == Constant.TRANSACTION_TYPE_SALE_CASH_DIDI) {

            userResume.setRemaining_total(userResume.getRemaining_total() - sell.getTotalOrderProductsQuantity());
            userResume.setSold(userResume.getSold() + sell.getTotalOrderMoneyDidi());
            userResume.setProductsSellDidi(userResume.getProductsSellDidi() + sell.getTotalOrderProductsQuantity());
            userResume.setSoldDidi(userResume.getSoldDidi() + sell.getTotalOrderMoneyDidi());

        } else if (transactionType == Constant.TRANSACTION_TYPE_SALE_CARD_DIDI) {

            // A Didi card sale changes the card counters and remaining_total but not sold.
            userResume.setRemaining_total(userResume.getRemaining_total() - sell.getTotalOrderProductsQuantity());
            userResume.setSoldDidiCard(userResume.getSoldDidiCard() + sell.getTotalOrderMoneyDidi());
            userResume.setProductsSellDidiCard(userResume.getProductsSellDidiCard() + sell.getTotalOrderProductsQuantity());
        } else {
            return;
        }

        // Transaccion Firebase
        List<String> participants = new ArrayList<>();
        // Only the seller is listed as a participant.
        participants.add(userResume.getSellerID());

        FirebaseFirestore mFirestore = FirebaseAdmin.getFirestoreReference();
        // document() with no path creates a new id locally, so the transaction can store its own
        // id before it is written.
        DocumentReference transactionRef = mFirestore.collection(getString(R.string.transactionsCollection)).document();
        String transactionID = transactionRef.getId();
        Transaction transaction = new Transaction();

        transaction.setType(Constant.TRANSACTION_TYPE_SALE);
        transaction.setGeneratedUserID(userResume.getSellerID());
        transaction.setGeneratedUserName(userResume.getSeller_name());
        transaction.setGeneratedUserToken(userResume.getSellerToken());
        // The stored total follows the current Didi toggle rather than transactionType.
        transaction.setTransactionTotalMoney(sellToDidi ? sell.getTotalOrderMoneyDidi() : sell.getTotalOrderMoney());
        transaction.setTransactionTotalProducts(sell.getTotalOrderProductsQuantity());
        transaction.setTransactionTypeSell(transactionType);
        transaction.setProductsList(sell.getProducts());
        transaction.setDate(new Date());
        transaction.setTransactionParticipants(participants);
        transaction.setTransactionID(transactionID);

        // Check products with remaining % <= 25
        ArrayList<TransferProduct> productsNotified = new ArrayList<>();
        for (ProductsSellers ps : userResume.getAssigned()) {
            if (!ps.getNotificated()) { // Productos que aún no se notifican
                // Integer arithmetic: with 10 assigned the limit is 250 / 100 = 2, so a remaining
                // count of 2 or less triggers; with 3 assigned the limit is 0 and only an empty
                // stock triggers.
                if (ps.getRemaining() <= ps.getAssigned() * 25 / 100) { //Restante menor o igual a 25%
                    // The flag is saved with userResume, so later sales skip this product while
                    // the flag stays set.
                    ps.setNotificated(true);//Evita mandar notificaciones
                    TransferProduct pushProduct = new TransferProduct();
                    pushProduct.setId(ps.getId());
                    pushProduct.setProduct_name(ps.getProduct_name());
                    pushProduct.setOrderList(ps.getOrderList());
                    productsNotified.add(pushProduct);
                }
            }
        }
        transaction.setNotify(productsNotified.size() > 0);
        transaction.setProductsNotify(productsNotified);

        DocumentReference userSellerRef = mFirestore.collection(getString(R.string.todayCollection)).document(userID);
        // A Firestore batch commits both writes together or neither, so the summary and the
        // transaction stay in step.
        WriteBatch batchUpdate = mFirestore.batch();
        batchUpdate.set(userSellerRef, userResume);
        batchUpdate.set(transactionRef, transaction);

        batchUpdate.commit().addOnCompleteListener(task -> {
            // On failure the listener below re-enables the button and reports the error.
            if (!task.isSuccessful()) {
                return;
            }
            // A Didi sale closes the screen straight away; a cash sale goes on to the change
            // entry.
            if (sellToDidi) {
                closeActivity();
            } else {
                startCuentaCambio();
            }
        }).addOnFailureListener(e -> {
            btnSave.setEnabled(true);
            Constant.showSnackbar(rvVenta, "Error registrando la venta, intentalo nuevamente", ContextCompat.getColor(this, R.color.snackBarRed));
        });
    }

    /**
     * Re-enables the save button for its second role, closing the screen, and replaces the input
     * with the prefix that setInputQuantity and clearInput cut off at character 13.
     */
    private void startCuentaCambio() {
        btnSave.setEnabled(true);
        cuentaCambio = true;
        lblIngresoProducto.setText("Cliente pagó:");
    }

    // Buttons numbers
    public void setInputQuantity(int numberPressed) {

        // In change mode digits are appended after the prefix and the change against the
        // normal-price total is shown; otherwise they build the product quantity. Example: total
        // 85 and digits 1, 0, 0 give 100 paid and a change of $15.00.
        Log.d("Caja", "setInputQuantity: " + numberPressed);

        if (cuentaCambio) {

            lblTitleCambio.setVisibility(View.VISIBLE);
            lblCambio.setVisibility(View.VISIBLE);

            lblIngresoProducto.setText(lblIngresoProducto.getText() + String.valueOf(numberPressed));
            // Los primeros 13 caracteres son el prefijo "Cliente pagó:"
            String cantidadTemporal = lblIngresoProducto.getText().toString().substring(13);
            if (cantidadTemporal.length() > 0) {
                double pagoCliente = Double.parseDouble(cantidadTemporal);
                // Uses the normal-price total, since a Didi sale closes the screen instead of
                // reaching change mode.
                double cambio = pagoCliente - sell.getTotalOrderMoney();

                Log.d("Cambio", "$" + cambio);

                // While the payment is below the total, the change shown before stays as it was.
                if (cambio >= 0) {
                    lblCambio.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(cambio));
                }
            } else {
                lblIngresoProducto.setText(lblIngresoProducto.getText() + String.valueOf(numberPressed));
            }

        } else {

            // Caps the quantity at six digits; a lone "0" is replaced by the first digit instead
            // of forming a leading zero.
            if (lblIngresoProducto.getText().length() <= 5) {

                if (lblIngresoProducto.getText().equals("0")) {
                    lblIngresoProducto.setText("");
                }
                lblIngresoProducto.setText(lblIngresoProducto.getText() + String.valueOf(numberPressed));
            }
        }
    }

    public void clearInput(View view) {
        // Backspace: in change mode it removes the last payment digit and recomputes or hides the
        // change, doing nothing when only the prefix is left; otherwise it removes the last
        // quantity digit, falling back to "0" rather than an empty field that productRegister
        // could not parse.
        if (cuentaCambio) {
            if (lblIngresoProducto.getText().toString().substring(13).length() > 0) {
                lblIngresoProducto.setText(lblIngresoProducto.getText().subSequence(0, lblIngresoProducto.getText().length() - 1));
                String cantidadTemporal = lblIngresoProducto.getText().toString().substring(13);
                if (cantidadTemporal.length() > 0) {
                    double pagoCliente = Double.parseDouble(cantidadTemporal);
                    double cambio = pagoCliente - sell.getTotalOrderMoney();

                    if (cambio >= 0) {
                        lblCambio.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(cambio));
                    } else {
                        lblTitleCambio.setVisibility(View.GONE);
                        lblCambio.setVisibility(View.GONE);
                    }

                } else {
                    lblTitleCambio.setVisibility(View.GONE);
                    lblCambio.setText("$0.00");
                    lblCambio.setVisibility(View.GONE);
                }
            }

        } else {
            if (lblIngresoProducto.getText().length() == 1) {
                lblIngresoProducto.setText("0");
            } else {
                lblIngresoProducto.setText(lblIngresoProducto.getText().subSequence(0, lblIngresoProducto.getText().length() - 1));
            }
        }
    }

    public void onClick(View view) {

        // Keypad and product buttons share this handler; product button n maps to index n-1 of
        // productsAssigned.
        switch (view.getId()) {

            case R.id.btn0:
                setInputQuantity(0);
                break;
            case R.id.btn1:
                setInputQuantity(1);
                break;
            case R.id.btn2:
                setInputQuantity(2);
                break;
            case R.id.btn3:
                setInputQuantity(3);
                break;
            case R.id.btn4:
                setInputQuantity(4);
                break;
            case R.id.btn5:
                setInputQuantity(5);
                break;
            case R.id.btn6:
                setInputQuantity(6);
                break;
            case R.id.btn7:
                setInputQuantity(7);
                break;
            case R.id.btn8:
                setInputQuantity(8);
                break;
            case R.id.btn9:
                setInputQuantity(9);
                break;
            case R.id.btnProduct1:
                productRegister(0);
                break;
            case R.id.btnProduct2:

                productRegister(1);
                break;
            case R.id.btnProduct3:
                productRegister(2);
                break;
            case R.id.btnProduct4:
                productRegister(3);
                break;
            case R.id.btnProduct5:
                productRegister(4);

                break;
            case R.id.btnProduct6:
                productRegister(5);
                break;
            case R.id.btnProduct7:
                productRegister(6);
                break;
            case R.id.btnDidi:

                Log.d("SELL", "Sell to didi: " + sell.toString());
                // Both totals are kept in sell, so switching only picks which one is shown.
                sellToDidi = !sellToDidi;
                setTitle(sellToDidi ? "Caja (Didi)" : "Caja");
                lblTotal.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(sellToDidi ? sell.getTotalOrderMoneyDidi() : sell.getTotalOrderMoney())); //Cambia el total
        }
    }

    public void productRegister(int productPosition) {

        // Adds the typed quantity of the product at productPosition to the open sale if its
        // remaining stock covers it, merging with an existing line for the same product, then
        // updates totals, labels and the remaining count; ignored in change mode.
        if (!cuentaCambio) {

            ProductsSellers product = productsAssigned.get(productPosition);

            Log.d("Caja", "product remaining: " + (product.getRemaining() >= Integer.parseInt(lblIngresoProducto.getText().toString())));
            Log.d("Caja", "product remaining: " + product.getRemaining());

            // The input holds only digits, at most six, so it parses as an int.
            int productQuantity = Integer.parseInt(lblIngresoProducto.getText().toString());
            Log.d("Caja", "Pedido y restantes: " + productQuantity + "/" + product.getRemaining());

            // Example: remaining 5 and input 3 adds 3 and leaves 2; input 6 is refused with a
            // warning; input 0 is refused silently.
            if (!lblIngresoProducto.getText().equals("0") && product.getRemaining() >= productQuantity) {

                int posicionInLista = -1;
                for (int i = 0; i < sell.getProducts().size(); i++) {
                    if (sell.getProducts().get(i).getId().equals(product.getId())) {
                        posicionInLista = i;
                        break;
                    }
                }

                TransferProduct productInOrder = new TransferProduct();
                productInOrder.setId(product.getId());
                productInOrder.setProduct_name(product.getProduct_name());
                productInOrder.setQuantity(productQuantity);
                productInOrder.setPrice(product.getPrice());
                productInOrder.setPriceDidi(product.getPriceDidi());
                productInOrder.setOrderList(product.getOrderList());

                if (posicionInLista != -1) {
                    // The replaced line carries the summed quantity; its price fields are
                    // refreshed from the assignment.
                    productInOrder.setQuantity(sell.getProducts().get(posicionInLista).getQuantity() + productQuantity);
                    sell.getProducts().set(posicionInLista, productInOrder);
                } else {
                    sell.getProducts().add(0, productInOrder); //Se agrega al inicio
                }

                sell.setTotalOrderProductsQuantity(sell.getTotalOrderProductsQuantity() + productQuantity);
                sell.setTotalOrderMoney(sell.getTotalOrderMoney() + (productQuantity * product.getPrice()));
                sell.setTotalOrderMoneyDidi(sell.getTotalOrderMoneyDidi() + (productQuantity * product.getPriceDidi()));

                adapter.notifyDataSetChanged();//Notify to Recyclerview the changes in the product list
                lblIngresoProducto.setText("0");
                lblNumProductos.setText(String.valueOf(sell.getTotalOrderProductsQuantity()));
                lblTotal.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(sellToDidi ? sell.getTotalOrderMoneyDidi() : sell.getTotalOrderMoney()));
                Log.d("Caja", "Add to list: " + sell.getProducts().toString());

                // Updates the assignment object so later presses, and a snapshot arriving during
                // the sale, see the reduced stock.
                productsAssigned.get(productPosition).setRemaining(product.getRemaining() - productQuantity);
                String idBtn = "btnProduct" + (productPosition + 1);
                Button btnProduct = findViewById(getResources().getIdentifier(idBtn, "id", getPackageName()));
                btnProduct.setText(productsAssigned.get(productPosition).getProduct_name() + "\n(" + productsAssigned.get(productPosition).getRemaining() + ") ");

                if (productsAssigned.get(productPosition).getRemaining() == 0) {
                    btnProduct.setEnabled(false);
                }

            } else {
                if (!lblIngresoProducto.getText().equals("0")) {
                    Constant.showSnackbar(rvVenta, "La venta supera tu restante para este producto", ContextCompat.getColor(this, R.color.snackBarYellow));
                }
            }
        }
    }

    //Adapter for RecyclerView
    // Data is passed into the constructor
    public static class SaleProductsAdapter extends RecyclerView.Adapter<SaleProductsAdapter.ViewHolder> {

        /**
         * Holds the list it is given rather than a copy, so the activity's changes show after
         * notifyDataSetChanged.
         */
        private ArrayList<TransferProduct> mData;
        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;

        // data is passed into the constructor
        SaleProductsAdapter(Context context, ArrayList<TransferProduct> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_caja, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the TextView in each cell
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TransferProduct product = mData.get(position);
            holder.lblProductNameCaja.setText(product.getProduct_name());
            holder.lblQuantityCaja.setText(String.valueOf(product.getQuantity()));
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return mData.size();
        }


        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView lblProductNameCaja, lblQuantityCaja;

            ViewHolder(View itemView) {
                super(itemView);
                lblProductNameCaja = itemView.findViewById(R.id.lblProductNameCaja);
                lblQuantityCaja = itemView.findViewById(R.id.lblQuantityCaja);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Row clicks reach the listener only if one was set with setClickListener.
                if (mClickListener != null)
                    mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        // convenience method for getting data at click position
        TransferProduct getItem(int id) {
            return mData.get(id);
        }

        // allows clicks events to be caught
        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        // callback for item clicks
        public interface ItemClickListener {
            void onItemClick(View view, int position);
        }
    }

    /**
     * Ends the screen with RESULT_OK and an empty intent so the calling activity learns that the
     * sale flow finished.
     */
    public void closeActivity() {

        // Returns RESULT_OK to the calling activity
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        finish();
    }
}
