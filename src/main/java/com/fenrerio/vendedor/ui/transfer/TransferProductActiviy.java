/*
 * Lets a seller move part of their remaining assigned stock to another seller listed in today's
 * collection. Two Firestore snapshot listeners feed the screen: one fills the receiver dropdowns
 * from today's resumes minus the sender's, the other loads the sender's resume, drops products
 * with nothing remaining, sorts them by order and rebuilds the product list. Each row's quantity
 * dropdown records picks into productsToTransferList, which the activity and the inner adapter
 * share. transferirProductos subtracts those picks from the sender's resume and writes it,
 * together with a new unauthorized transfer transaction, in one batch, then closes the screen on
 * success.
 */
package com.fenrerio.vendedor.ui.transfer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.fenrerio.admin.models.TransferProduct;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.Transaction;
import com.fenrerio.vendedor.models.UserResume;
import com.fenrerio.vendedor.models.VendorSelling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class TransferProductActiviy extends AppCompatActivity {

    private FloatingActionButton fabSaveTransfer;
    RecyclerView rvProducts;
    /**
     * Both dropdowns share one adapter and both set vsTo, so whichever was picked last decides the
     * receiver.
     */
    AutoCompleteTextView spinnerToSeller,spinnerTransport;
    /**
     * Read from the "sellerID" intent extra and also used as the sender's document id in today's
     * collection.
     */
    String sellerID;
    /**
     * Holds one entry per product id with a non-zero picked quantity; rows write it and
     * transferirProductos reads it.
     */
    ArrayList<TransferProduct> productsToTransferList = new ArrayList<>();

    /**
     * A filtered, sorted copy of the sender's assigned list, shown in the RecyclerView and
     * replaced on every sender snapshot.
     */
    private ArrayList<ProductsSellers> productsAssigned;
    private ArrayList<VendorSelling> vendorsSellings = new ArrayList<>();
    /**
     * Every resume from today's collection, the sender's included, so the receiver's resume can be
     * found by id at save time.
     */
    private ArrayList<UserResume> userResumes = new ArrayList<>();
    /**
     * The latest snapshot of the sender's resume; transferirProductos changes its totals and
     * assigned entries before writing it back.
     */
    private UserResume fromResume;
    /**
     * Stays null until a receiver is picked, which blocks saving.
     */
    VendorSelling vsTo;
    // Both listeners live as long as the screen and are removed in onDestroy.
    private ListenerRegistration sellersListener, fromResumeListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_product);

        rvProducts         = findViewById(R.id.rvProductsTransfer);
        spinnerToSeller    = findViewById(R.id.spinnerSellerToTransfer);
        spinnerTransport   = findViewById(R.id.spinnerTransporteTransferencia);
        fabSaveTransfer    = findViewById(R.id.fabSaveTransfer);
        sellerID           = getIntent().getExtras().getString("sellerID");

        FirebaseFirestore db = FirebaseAdmin.getFirestoreReference();

        LinearLayoutManager layoutManager =  new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvProducts.setLayoutManager(layoutManager);


        // Each snapshot rebuilds both lists from scratch and installs a fresh adapter on both
        // dropdowns.
        sellersListener = db.collection(getString(R.string.todayCollection)).addSnapshotListener((value, e) -> {
            if (e != null) {
                Log.w("sd", "Listen failed.", e);
                return;
            }
            userResumes.clear();
            vendorsSellings.clear();
            for (QueryDocumentSnapshot doc : value) {
                UserResume userR = doc.toObject(UserResume.class);
                userResumes.add(userR);
                // The sender is left out of the receivers so they cannot transfer to themselves,
                // but is still kept in userResumes.
                if(!userR.getSellerID().equals(sellerID))
                {
                    VendorSelling vendor = new VendorSelling(userR.getSellerID(), userR.getSeller_name());
                    vendorsSellings.add(vendor);
                }
            }

            ArrayAdapter<VendorSelling> sellersAdapter = new ArrayAdapter<>(TransferProductActiviy.this, android.R.layout.select_dialog_item, vendorsSellings);
            spinnerToSeller.setThreshold(0);
            spinnerTransport.setThreshold(0);
            spinnerToSeller.setAdapter(sellersAdapter);
            spinnerTransport.setAdapter(sellersAdapter);

            // vsTo keeps pointing at an item from an older adapter after new snapshots, which
            // still works because saving matches receivers by id against the fresh userResumes.
            spinnerToSeller.setOnItemClickListener((parent, view, position, id) -> vsTo = sellersAdapter.getItem(position));
            spinnerTransport.setOnItemClickListener((parent, view, position, id) -> vsTo = sellersAdapter.getItem(position));
        });

        // Listens only to the sender's own document, so stock changes made elsewhere refresh the
        // rows.
        fromResumeListener = db.collection(getString(R.string.todayCollection)).document(sellerID).addSnapshotListener((value, e) -> {

            if (e != null)
                return;

            if (value != null && value.exists()) {
                fromResume = value.toObject(UserResume.class);
                // Filtering a new list leaves fromResume's own assigned list whole; the ArrayList
                // copy is shallow, so the ProductsSellers objects are shared.
                productsAssigned = new ArrayList<>(fromResume.getAssigned());
                int i=0;
                // i advances only when nothing is removed, because a removal shifts the next item
                // into slot i; remaining values [0,0,3] remove at i=0 twice and keep the 3.
                while(i<productsAssigned.size())
                {
                    if(productsAssigned.get(i).getRemaining() ==0)
                        productsAssigned.remove(i);
                    else
                        i++;
                }
                if(productsAssigned.size()>0)
                    fabSaveTransfer.show();
                //Ordenar lista de productos
                Collections.sort(productsAssigned, (o1, o2) -> Integer.compare(o1.getOrderList(), o2.getOrderList()));
                // The rows are rebuilt and rebound, taking their shown quantities from
                // productsToTransferList, which survives snapshots.
                loadProcess();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both listeners so no snapshot callback touches views after the screen is gone.
        sellersListener.remove();
        fromResumeListener.remove();
    }

    /**
     * Builds a new layout manager and adapter over the current productsAssigned on each call.
     */
    public void loadProcess()
    {
        LinearLayoutManager layoutManager =  new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        ProductsAdapter adapter = new ProductsAdapter(TransferProductActiviy.this, productsAssigned);
        rvProducts.setLayoutManager(layoutManager);
        rvProducts.setAdapter(adapter);
    }

    public void transferirProductos(View v)
    {
        // Hidden at once so a second tap cannot start a second write; every path that does not
        // close the screen shows it again.
        fabSaveTransfer.hide();
        UserResume toResume = null;
        // Any matching resume is taken; the loop keeps the last one.
        for(UserResume resume: userResumes)
            if(vsTo != null && resume.getSellerID().equals(vsTo.getId()))
                toResume =resume;
        // Nothing is written until a receiver still in today's list and some quantity are chosen.
        if (toResume == null || productsToTransferList.isEmpty()) {
            fabSaveTransfer.show();
            Constant.showSnackbar(spinnerToSeller, "Elige a quién transferir y las cantidades", getColor(R.color.snackBarYellow));
            return;
        }

        // Sums all picks, e.g. quantities 2 and 3 give 5, which is then taken off both the
        // assigned and remaining totals.
        int cantidad_total=0;
        for (TransferProduct p : productsToTransferList)
            cantidad_total +=p.getQuantity();

        fromResume.setAssigned_total(fromResume.getAssigned_total()-cantidad_total);
        fromResume.setRemaining_total(fromResume.getRemaining_total()-cantidad_total);

        // Each pick is subtracted from the matching product in fromResume's full assigned list;
        // assigned 10, remaining 4 and a pick of 3 become 7 and 1.
        for(int j =0 ;j<productsToTransferList.size();j++)
        {
            for(int i=0;i<fromResume.getAssigned().size();i++)
                if(fromResume.getAssigned().get(i).getId().equals(productsToTransferList.get(j).getId()))
                {
                    ProductsSellers ps = fromResume.getAssigned().get(i);
                    ps.setAssigned(ps.getAssigned()-productsToTransferList.get(j).getQuantity());
                    ps.setRemaining(ps.getRemaining()-productsToTransferList.get(j).getQuantity());
                }
        }

        FirebaseFirestore db = FirebaseAdmin.getFirestoreReference();

        final DocumentReference userFrom = db.collection(getString(R.string.todayCollection)).document(fromResume.getSellerID());

        // document() with no path makes a new auto id locally, so the transaction can store its
        // own id before it is written.
        DocumentReference transactionRef = db.collection(getString(R.string.transactionsCollection)).document();

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);

        // The sender's messaging token from default preferences, null if it was never stored.
        String fcmToken = prefs.getString("userTokenFCM", null);

        Transaction t = new Transaction();
        t.setTransactionID(transactionRef.getId());
        t.setGeneratedUserID(fromResume.getSellerID());
        t.setGeneratedUserName(fromResume.getSeller_name());
        t.setGeneratedUserToken(fcmToken);
        t.setForUserID(toResume.getSellerID());
        t.setForUserName(toResume.getSeller_name());
        t.setForUserToken(toResume.getSellerToken());
        ArrayList<String> participants = new ArrayList<>();
        participants.add(fromResume.getSellerID());
        participants.add(toResume.getSellerID());
        t.setTransactionParticipants(participants);
        // Only the sender's resume is written here; the receiver's resume is untouched, and the
        // transaction records the pending, not yet authorized transfer.
        t.setType(Constant.TRANSACTION_TYPE_TRANSFER_AUTHORIZATION);
        t.setAuthorized(false);
        t.setTransactionTotalProducts(cantidad_total);
        t.setProductsList(productsToTransferList);
        t.setDate(new Date());
        t.setTransactionCanceled(false);
        t.setNotify(true);

        // The batch commits the sender's new resume and the transaction together, or neither of
        // them.
        WriteBatch batch = db.batch();
        batch.set(userFrom, fromResume);
        batch.set(transactionRef,t);

        // Success returns to the caller; failure brings the save button back with an error
        // snackbar.
        batch.commit().addOnSuccessListener(documentReference -> closeActivity()).addOnFailureListener(e -> {
            fabSaveTransfer.show();
            Constant.showSnackbar(spinnerToSeller,"Ocurrió un error al transferir el producto, inténtalo nuevamente",getColor(R.color.snackBarRed));
        });
    }


    /**
     * Being an inner class lets the rows read and edit the activity's productsToTransferList
     * directly.
     */
    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

        private ArrayList<ProductsSellers> productsList;
        private LayoutInflater mInflater;
        private Context context;

        ProductsAdapter(Context context, ArrayList<ProductsSellers> data) {
            this.context =context;
            this.mInflater = LayoutInflater.from(context);
            this.productsList =data;
        }

        @Override
        public ProductsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_product_assign, parent, false);
            return new ProductsAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ProductsAdapter.ViewHolder holder, int position) {
            final ProductsSellers product = productsList.get(position);

            Log.d("Product","Product: "+product.toString());
            holder.lblProductName.setText(product.getProduct_name());

            holder.spinnerQuantity.setThreshold(0);
            ArrayList<Integer> available = new ArrayList<>();

            // Offers every quantity from 0 to remaining inclusive, so remaining 3 gives [0,1,2,3];
            // picking 0 removes the product from the transfer.
            for(int i=0;i<=product.getRemaining();i++)
                available.add(i);
            ArrayAdapter<Integer> quantitiesAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, available);

            holder.spinnerQuantity.setAdapter(quantitiesAdapter);
            // A recycled row shows this product's picked quantity, not the one of the product it
            // showed before.
            String picked = "";
            for (TransferProduct p : productsToTransferList)
                if (p.getId().equals(product.getId()))
                    picked = String.valueOf(p.getQuantity());
            // Passing false sets the text without filtering the dropdown; an empty string shows no
            // pick.
            holder.spinnerQuantity.setText(picked, false);

            holder.spinnerQuantity.setOnItemClickListener((parent, view, position1, id) -> {
                // The chosen option is unboxed from the Integer adapter item.
                int cantidad = quantitiesAdapter.getItem(position1);
                if(cantidad != 0)
                {
                    // Stays -1 if the product has no pick yet, which decides between adding and
                    // replacing below.
                    int indexProduct =-1;
                    //Verificar si el producto ya fue agregado.
                    for(int i=0; i<productsToTransferList.size();i++)
                    {
                        if(productsToTransferList.get(i).getId().equals(product.getId())){
                            indexProduct =i;
                        }
                    }

                    // A new object replaces any earlier pick and copies price, delivery price and
                    // order, so the transaction carries them.
                    TransferProduct newProduct = new TransferProduct();
                    newProduct.setId(product.getId());
                    newProduct.setProduct_name(product.getProduct_name());
                    newProduct.setQuantity(cantidad);
                    newProduct.setPrice(product.getPrice());
                    newProduct.setPriceDidi(product.getPriceDidi());
                    newProduct.setOrderList(product.getOrderList());

                    if(indexProduct >=0) //Si ya existe el producto, actualizar cantidad;
                        productsToTransferList.set(indexProduct,newProduct);
                    else
                        productsToTransferList.add(newProduct);
                }
                else
                {
                    //Eliminar de lista.
                    Iterator<TransferProduct> iterator = productsToTransferList.iterator();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // scanning the list.
                    while (iterator.hasNext())
                    {
                        if (iterator.next().getId().equals(product.getId()))
                            iterator.remove();
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // One row per product that still has stock remaining.
            return productsList.size();
        }

        /**
         * Caches the name label and quantity dropdown found in item_product_assign.
         */
        public class ViewHolder extends RecyclerView.ViewHolder  {
            TextView lblProductName;
            AutoCompleteTextView spinnerQuantity;
            ViewHolder(View itemView) {
                super(itemView);

                lblProductName  =itemView.findViewById(R.id.tvProductName);
                spinnerQuantity =itemView.findViewById(R.id.spinnerQuantity);
            }
        }
    }

    /**
     * Returns RESULT_OK with an empty intent to the screen that started this one.
     */
    public void closeActivity() {
        Intent res = new Intent();
        setResult(RESULT_OK, res);
        finish();
    }
}
