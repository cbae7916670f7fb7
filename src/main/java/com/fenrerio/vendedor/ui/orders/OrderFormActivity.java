/*
 * Collects a customer order (client name and phone, delivery day and half-hour slot, advance
 * payment, place, and a quantity per product) and writes it to the Firestore orders collection. It
 * either creates a new document or overwrites the order passed in the launching intent. onCreate
 * fills the form from that order and from the place and product lists held by FirebaseAdmin. The
 * nested adapter shows one quantity field per product and keeps the shared orderProducts list and
 * total in step with typing. store reads the fields, the date and hour set by the pickers and
 * those two shared values, saves, and on success closes with RESULT_OK.
 */
package com.fenrerio.vendedor.ui.orders;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.DocumentReference;
import com.fenrerio.admin.models.Place;
import com.fenrerio.admin.models.Product;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.Order;
import com.fenrerio.vendedor.models.OrderProduct;
import com.fenrerio.vendedor.ui.MoneyTextWatcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OrderFormActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    //View
    RecyclerView listProducts;
    TextInputEditText txtClientName, txtClientPhone, txtDate, txtHour, txtAdvance, txtNotes;
    TextView lblTotal;
    AutoCompleteTextView spinnerPlaces;
    private Button btnSaveOrder;

    //Variables
    private Order orderToUpdate;
    /**
     * Null until a day is picked or an existing order is loaded; store refuses to save while it is
     * null.
     */
    private Date date;
    /**
     * Text in the form "h:mm AM" or "h:mm PM", or null if no hour was ever chosen; store saves it
     * as is, null included.
     */
    private String hourTime;
    /**
     * Place names only, offered as suggestions; the saved place is whatever text the field holds.
     */
    ArrayList<String> places = new ArrayList<>();
    ArrayList<Product> products = new ArrayList<>();
    /**
     * Order lines, at most one per product id and none with quantity 0, edited by the adapter's
     * watchers and saved as the order's list.
     */
    private ArrayList<OrderProduct> orderProducts = new ArrayList<>();
    /**
     * Sum of price times quantity over orderProducts, recomputed after every quantity edit and
     * written as the order total.
     */
    private double total = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_form);

        // An "order" extra puts the form in edit mode; without it the form starts empty and store
        // creates a new document.
        if (getIntent().getExtras() != null) {
            orderToUpdate = (Order) getIntent().getExtras().get("order");
        }

        //Read list
        for (Place place : FirebaseAdmin.getPlacesList()) {
            places.add(place.getName());
        }
        // The adapter is built on this list, one row per product.
        products = FirebaseAdmin.getProductsList();

        //Init Views
        txtClientName = findViewById(R.id.txtClientName);
        txtClientPhone = findViewById(R.id.txtClientPhone);
        txtDate = findViewById(R.id.txtDate);
        txtHour = findViewById(R.id.txtHour);
        txtAdvance = findViewById(R.id.txtOrderAdvance);
        // store later strips "$" and "," from this text before parsing it as a double.
        txtAdvance.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        txtAdvance.addTextChangedListener(new MoneyTextWatcher(txtAdvance));

        txtNotes = findViewById(R.id.txtOrderNotes);
        lblTotal = findViewById(R.id.lblOrderTotal);
        spinnerPlaces = findViewById(R.id.spinnerPlaces);
        btnSaveOrder = findViewById(R.id.btnSaveOrder);

        if (orderToUpdate != null) {
            txtClientName.setText(orderToUpdate.getNameClient());
            txtClientPhone.setText(orderToUpdate.getPhoneClient());
            date = orderToUpdate.getDate();
            hourTime = orderToUpdate.getHour();
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar months start at 0, hence the +1 so the text matches what the date picker
            // listener writes.
            txtDate.setText((c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR)));
            txtHour.setText(hourTime);
            txtAdvance.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(orderToUpdate.getAdvance()));
            txtNotes.setText(orderToUpdate.getNotes());

            // total is rebuilt from the loaded lines, so saving without edits writes the sum of
            // price times quantity; the label meanwhile shows the stored totalOrder until a
            // quantity changes.
            orderProducts.addAll(orderToUpdate.getOrder());
            for (OrderProduct product : orderProducts) {
                total += product.getPrice() * product.getOrder();
            }

            lblTotal.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(orderToUpdate.getTotalOrder()));
            // The same button saves in both modes; only its label changes here.
            btnSaveOrder.setText("Actualizar");
            // store reads this text back as the place name and as the second filter entry.
            spinnerPlaces.setText(orderToUpdate.getPlaceName());
        }

        //RecyclerView Settings
        listProducts = findViewById(R.id.rvProductsOrderAssign);

        // Inner class, so its watchers read and write this activity's orderProducts, total and
        // lblTotal directly.
        AdapterProducts adapterProducts = new AdapterProducts(this, products);


        listProducts.setLayoutManager(new LinearLayoutManager(this));
        listProducts.setAdapter(adapterProducts);


        //Events
        txtDate.setOnClickListener(v -> showDatePickerDialog());
        txtHour.setOnClickListener(v -> showTimePickerDialog());

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.select_dialog_item, places);
        spinnerPlaces.setThreshold(0);
        spinnerPlaces.setAdapter(adapter);
    }

    /**
     * Opens on the chosen day, or on today when no date is set yet.
     */
    private void showDatePickerDialog() {
        final Calendar c = Calendar.getInstance();
        int mYear, mMonth, mDay;

        if (date == null) {
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        } else {
            c.setTime(date);
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(new ContextThemeWrapper(OrderFormActivity.this, R.style.PickersTheme),
                (view, year, month, day) -> {
                    // The stored date is 23:55 of the chosen day; seconds and milliseconds are not
                    // set, so they keep those of the moment the day was picked.
                    txtDate.setText(day + "-" + (month + 1) + "-" + year);
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 55);
                    date = cal.getTime();
                }, mYear, mMonth, mDay);
        // Days before now cannot be chosen; the initial day is set again after the minimum is
        // applied.
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
        datePickerDialog.getDatePicker().updateDate(mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void showTimePickerDialog() {
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int indexPoints;

        // hourTime has the form "h:mm AM" or "h:mm PM" written by the listener below; it is turned
        // back into 24-hour values for the picker, e.g. "7:30 PM" gives 19 and 30, while "12:00
        // PM" stays 12 and "12:00 AM" gives 0.
        if (hourTime != null) {
            indexPoints = hourTime.indexOf(":");
            mHour = Integer.parseInt(hourTime.substring(0, indexPoints));
            // Exactly two characters after the colon are read as minutes, which holds for the
            // "h:00" and "h:30" text written below.
            mMinute = Integer.parseInt(hourTime.substring(indexPoints + 1, indexPoints + 3));

            if (!hourTime.contains("AM") && mHour != 12) {
                mHour = mHour + 12;
            } else if (hourTime.contains("AM") && mHour == 12) {
                mHour = 0;
            }

            // Debug log of the 24-hour values passed to the picker.
            Log.d("Horas", mHour + ":" + mMinute);
        }

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(new ContextThemeWrapper(OrderFormActivity.this, R.style.PickersTheme),
                (view, hourOfDay, minuteOfHour) -> {
                    int customMinute;
                    String period;
                    String minutePrefix = "";

                    // Minutes are rounded down to a half hour: 14:47 becomes 2:30 PM, 9:05 becomes
                    // 9:00 AM.
                    if (minuteOfHour >= 0 && minuteOfHour <= 29) {
                        customMinute = 0;
                    } else {
                        customMinute = 30;
                    }

                    // 24-hour to 12-hour conversion: 12 stays 12 PM, 13 to 23 lose 12 (18 gives 6
                    // PM), and 0 becomes 12 AM.
                    if (hourOfDay >= 12) {
                        if (hourOfDay >= 13 && hourOfDay < 24) {
                            hourOfDay -= 12;
                        } else {
                            hourOfDay = 12;
                        }
                        period = " PM";
                    } else {

                        if (hourOfDay == 0) {
                            hourOfDay = 12;
                        }

                        period = " AM";
                    }

                    // Pads 0 to "00" so the text always has two minute digits for the parser
                    // above.
                    minutePrefix = (customMinute < 10) ? "0" : "";

                    txtHour.setText(hourOfDay + ":" + minutePrefix + customMinute + period);
                    // The field text and hourTime hold the same string, so reopening the picker
                    // starts from the saved slot.
                    this.hourTime = hourOfDay + ":" + minutePrefix + customMinute + period;
                }, mHour, mMinute, false);
        timePickerDialog.setTitle("Selecciona una hora (Rangos de 30 min)");
        timePickerDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Text of the item selected at this position
        String item = parent.getItemAtPosition(position).toString();

        // Shows the text of the selected item as a long toast.
        Toast.makeText(parent.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Saves only when a delivery date is set; the hour, name, phone and notes may be empty. The
     * button is disabled while the write runs, so repeated taps do not start more writes, and it
     * is enabled again only on failure.
     */
    public void store(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (date != null) {
            btnSaveOrder.setEnabled(false);

            if (orderToUpdate != null) {
                // Edit mode writes to the document with the order's own id, so the existing order
                // is replaced rather than duplicated.
                DocumentReference reference = FirebaseAdmin.getFirestoreReference().collection(getString(R.string.ordersCollection)).document(orderToUpdate.getId());
                // Filter list of seller id and place text, in that order; new orders use the same
                // order of entries.
                ArrayList<String> filters = new ArrayList<>();
                filters.add(orderToUpdate.getSellerID());
                filters.add(spinnerPlaces.getText().toString());

                orderToUpdate.setNameClient(txtClientName.getText().toString());
                orderToUpdate.setPhoneClient(txtClientPhone.getText().toString());
                orderToUpdate.setDate(this.date);
                orderToUpdate.setHour(this.hourTime);
                orderToUpdate.setNotes(txtNotes.getText().toString());
                orderToUpdate.setPlaceName(spinnerPlaces.getText().toString());
                orderToUpdate.setOrder(orderProducts);
                orderToUpdate.setTotalOrder(total);
                orderToUpdate.setFilter(filters);
                // The advance is replaced only when the field has text; "$1,250.50" becomes
                // "1250.50" and then 1250.5. An empty field keeps the previous value.
                if (txtAdvance.getText().length() > 0)
                    orderToUpdate.setAdvance(Double.parseDouble(txtAdvance.getText().toString().replaceAll("[$,]", "")));

                // set replaces the whole document with the edited object; success closes the
                // screen, failure shows a red snackbar and re-enables the button.
                reference.set(orderToUpdate).addOnSuccessListener(aVoid -> closeActivity()).addOnFailureListener(e -> {
                    Constant.showSnackbar(txtClientName, "Ocurrió un error al registrar el pedido, inténtalo nuevamente", ContextCompat.getColor(this, R.color.snackBarRed));
                    btnSaveOrder.setEnabled(true);
                });
            } else {
                // document() with no argument makes a new id without contacting the server; the id
                // is also stored in the order, which the edit path later uses to find the
                // document.
                DocumentReference reference = FirebaseAdmin.getFirestoreReference().collection(getString(R.string.ordersCollection)).document();
                ArrayList<String> filters = new ArrayList<>();
                // "N/A" is used when no user id is stored, and the same fallback goes into
                // sellerID below.
                filters.add(preferences.getString("userID", "N/A"));
                filters.add(spinnerPlaces.getText().toString());

                Order order = new Order();
                order.setId(reference.getId());
                order.setNameClient(txtClientName.getText().toString());
                order.setPhoneClient(txtClientPhone.getText().toString());
                order.setDate(this.date);
                order.setHour(this.hourTime);
                order.setNotes(txtNotes.getText().toString());
                order.setPlaceName(spinnerPlaces.getText().toString());
                order.setOrder(orderProducts);
                order.setTotalOrder(total);
                order.setSellerName(preferences.getString("userName", "Dato no disponible"));
                order.setSellerID(preferences.getString("userID", "N/A"));
                order.setFilter(filters);
                // The creation time is set only here, so edits keep the original one.
                order.setOrderCreate(new Date());
                if (txtAdvance.getText().length() > 0)
                    order.setAdvance(Double.parseDouble(txtAdvance.getText().toString().replaceAll("[$,]", "")));

                reference.set(order).addOnSuccessListener(aVoid -> closeActivity()).addOnFailureListener(e -> {
                    Constant.showSnackbar(txtClientName, "Ocurrió un error al registrar el pedido, inténtalo nuevamente", ContextCompat.getColor(this, R.color.snackBarRed));
                    btnSaveOrder.setEnabled(true);
                });
            }
        } else {
            // Nothing is saved and the button stays enabled; the yellow snackbar asks for a
            // delivery date.
            Constant.showSnackbar(txtClientName, "Es necesario registrar una fecha de entrega para el pedido", ContextCompat.getColor(this, R.color.snackBarYellow));
        }
    }

    /**
     * RESULT_OK with an empty intent tells the caller a save finished; called only from the
     * success listeners.
     */
    public void closeActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }


    /**
     * One row per product with a name and a quantity field; typing in a field updates the
     * activity's orderProducts and total.
     */
    public class AdapterProducts extends RecyclerView.Adapter<AdapterProducts.AssignProductViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<Product> products;
        private Context context;

        public AdapterProducts(Context context, ArrayList<Product> products) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.products = products;
        }


        @Override
        public AdapterProducts.AssignProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View mItemView = inflater.inflate(R.layout.item_product_assign_text, parent, false);
            return new AssignProductViewHolder(mItemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AdapterProducts.AssignProductViewHolder holder, int position) {
            Product currentProduct = products.get(position);
            Log.d("Product", "getView: " + currentProduct.getName());
            holder.productName.setText(currentProduct.getName());

            // A recycled row still has the watcher of the product it showed before: it is taken
            // off first, so neither the text set here nor later typing reaches that product.
            if (holder.quantityWatcher != null) holder.txtQuantity.removeTextChangedListener(holder.quantityWatcher);
            // The field is cleared first so a recycled row shows no stale quantity, then filled
            // from the product's existing line if there is one. This happens before the new
            // watcher is added, so filling it does not count as an edit.
            holder.txtQuantity.setText("");
            for (OrderProduct product : orderProducts) {
                if (currentProduct.getId().equals(product.getId())) {
                    holder.txtQuantity.setText(String.valueOf(product.getOrder()));
                    break;
                }
            }


            // The watcher is kept in the holder so the next bind of this row can remove it.
            holder.txtQuantity.addTextChangedListener(holder.quantityWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.d("Texto", "onTextChanged: " + s);
                    // An empty field counts as 0, which removes the product's line.
                    if (s.length() == 0) s = "0";
                    int index = -1;
                    // Finds the product's line; by the one-line-per-id rule at most one matches.
                    for (int i = 0; i < orderProducts.size(); i++) {
                        if (orderProducts.get(i).getId().equals(currentProduct.getId())) index = i;
                    }

                    OrderProduct product = new OrderProduct();

                    product.setId(currentProduct.getId());
                    product.setProduct_name(currentProduct.getName());
                    // The typed text is parsed as an int quantity; the price and orderList are
                    // copied from the catalog product at the time of typing.
                    product.setOrder(Integer.parseInt(s.toString()));
                    product.setPrice(currentProduct.getPrice());
                    product.setOrderList(currentProduct.getOrderList());

                    // One line per product id: an existing line is replaced, or removed when the
                    // quantity is 0; otherwise a new line is appended unless the quantity is 0.
                    if (index >= 0) {
                        if (s.toString().equals("0")) {
                            orderProducts.remove(index);
                        } else {
                            orderProducts.set(index, product);
                        }
                    } else if (!s.toString().equals("0")) {
                        orderProducts.add(product);
                    }

                    // Debug log of the catalog products list.
                    Log.d("Products", "onTextChanged: " + products.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after each edit, including removals. For example, 2 items at 35.0 and 1
                    // at 50.0 give 120.0, shown as Mexican pesos.
                    total = 0;
                    for (OrderProduct product : orderProducts) {
                        total += product.getPrice() * product.getOrder();
                    }
                    lblTotal.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(total));
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per catalog product, whether or not it has an order line.
            return products.size();
        }


        /**
         * quantityWatcher is null until the holder's first bind.
         */
        class AssignProductViewHolder extends RecyclerView.ViewHolder {

            TextView productName;
            EditText txtQuantity;
            TextWatcher quantityWatcher;

            public AssignProductViewHolder(View itemView) {
                super(itemView);
                productName = itemView.findViewById(R.id.tvProductNameText);
                txtQuantity = itemView.findViewById(R.id.txtInputQuantityText);
            }
        }
    }
}
