/*
 * Shows a live list of orders dated at or after the moment the list was built, read from a
 * Firestore collection, and lets the user create, edit, call about or hide an order. onCreateView
 * reads the user ID and place from the default shared preferences, builds the adapter's query from
 * them and attaches the adapter to the RecyclerView. onStart and onStop start and stop the
 * adapter's listening, so rows update only while the fragment is started. Each row is filled by
 * OrdersViewHolder.setData, which formats dates and amounts for Spanish (Mexico) and wires a popup
 * menu for editing and hiding. The create and edit screens are opened for a result with request
 * codes 33 and 3333, which onActivityResult matches to show a confirmation snackbar.
 */
package com.fenrerio.vendedor.ui.orders;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.Query;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.Order;
import com.fenrerio.vendedor.models.OrderProduct;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrdersFragment extends Fragment {

    /**
     * Both come from shared preferences and are null when the key is absent; whether both are set
     * decides which query getFirestoreRecyclerAdapter builds.
     */
    private String userID, userPlace;
    /**
     * Created in onCreateView; onStart calls startListening on it, so the view must have been
     * created before the fragment starts.
     */
    private FirestoreRecyclerAdapter adapterOrders;
    /**
     * Kept as a field so snackbars shown later, from Firestore callbacks and activity results,
     * have a view to anchor to.
     */
    private RecyclerView rvOrders;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        userID = prefs.getString("userID", null);
        userPlace = prefs.getString("userPlace", null);

        FirebaseAdmin.getPlacesList();
        FirebaseAdmin.getProductsList();

        // Must run after userID and userPlace are read, because the query is built from them.
        adapterOrders = getFirestoreRecyclerAdapter();
        rvOrders = view.findViewById(R.id.rvOrders);
        rvOrders.setLayoutManager(new LinearLayoutManager(getContext()));
        rvOrders.setAdapter(adapterOrders);

        FloatingActionButton fabOrderForm = view.findViewById(R.id.fabOrderForm);
        fabOrderForm.setOnClickListener(view1 -> formOrder());

        return view;
    }


    public void formOrder(){
        Intent intent = new Intent(getContext(), OrderFormActivity.class);
        // Request code 33 is the one onActivityResult matches to report a newly registered order.
        startActivityForResult(intent, 33);
    }


    private FirestoreRecyclerAdapter getFirestoreRecyclerAdapter() {

        Query query;
        // The cutoff is taken once, when the adapter is built, so it stays fixed for as long as
        // this adapter lives and does not advance with the clock.
        Date date = new Date();

        // With both values known, arrayContainsAny matches any order whose "filter" array holds
        // either one: for filter ["u1", "p2"], a user with ID u1 sees it, and so does anyone whose
        // place is p2.
        if (userID != null && userPlace != null) {

            List<String> filter = new ArrayList<>();
            filter.add(userID);
            filter.add(userPlace);

            Log.d("Lifecycle", "ID: "+ userID+" User Place: "+ userPlace +" Date: " + date.toString());

            query = FirebaseAdmin.getFirestoreReference()
                    .collection(getString(R.string.ordersCollection))
                    .whereGreaterThanOrEqualTo("date", date)
                    .whereArrayContainsAny("filter", filter)
                    .whereEqualTo("visible", true);

        } else {

            // Without both preference values, only orders whose sellerID equals userID are listed.
            query = FirebaseAdmin.getFirestoreReference()
                    .collection(getString(R.string.ordersCollection))
                    .whereGreaterThanOrEqualTo("date", date)
                    .whereEqualTo("sellerID", userID)
                    .whereEqualTo("visible", true);

        }


        // Each document snapshot is mapped to an Order by Firestore's class mapping; the adapter
        // keeps the list in step with the query while listening.
        FirestoreRecyclerOptions<Order> options = new FirestoreRecyclerOptions.Builder<Order>().setQuery(query, Order.class).build();

        return new FirestoreRecyclerAdapter<Order, OrdersFragment.OrdersViewHolder>(options) {

            @NonNull
            @Override
            public OrdersFragment.OrdersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated without attaching, since the RecyclerView adds the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orders, parent, false);
                return new OrdersFragment.OrdersViewHolder(view);
            }


            @Override
            protected void onBindViewHolder(@NonNull OrdersFragment.OrdersViewHolder holder, int position, @NonNull Order model) {
                Log.d("SAda", "onBindViewHolder: sad");
                // All row formatting is delegated to the holder, so this runs on every bind,
                // including for recycled holders.
                holder.setData(model);
            }
        };

    }


    /**
     * An inner class, not static, so it can call the fragment's getContext, getString,
     * startActivity and startActivityForResult from row listeners.
     */
    class OrdersViewHolder extends RecyclerView.ViewHolder {

        TextView lblDate, lblPlaceName, lblPlaceNameTitle, lblClientName, lblOrder, lblTotalOrder, lblNotasTitulo, lblNotes, lblHourTitle, lblHour, lblRegistradoPor;
        TextView lblAnticipo, lblPorLiquidar, lblAnticipoTitle, lblPorLiquidarTitle, lblTotalProducts;
        ImageButton imgBtnItemPhone, btnMoreOrder;

        private View view;


        /**
         * Views are looked up once per holder; the holder is reused for other orders, so setData
         * has to reset every field and visibility it touches.
         */
        OrdersViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            btnMoreOrder = view.findViewById(R.id.btnMoreOrder);
            lblDate = view.findViewById(R.id.lblDateOrder);

            lblHourTitle = view.findViewById(R.id.lblHourTitle);
            lblHour = view.findViewById(R.id.lblHour);

            lblClientName = itemView.findViewById(R.id.lblClientOrderName);
            lblPlaceName = itemView.findViewById(R.id.lblPlaceOrder);
            lblPlaceNameTitle = itemView.findViewById(R.id.lblPlaceName);
            lblNotes = itemView.findViewById(R.id.lblNotesOrder);
            lblTotalOrder = itemView.findViewById(R.id.lblTotalOrder);
            lblOrder = itemView.findViewById(R.id.lblProductsOrder);
            lblNotasTitulo = itemView.findViewById(R.id.lblNotasTitulo);
            imgBtnItemPhone = itemView.findViewById(R.id.imgBtnItemPhone);
            lblRegistradoPor = itemView.findViewById(R.id.lblRegistradoPor);

            lblAnticipoTitle = itemView.findViewById(R.id.lblAnticipoTitle);
            lblPorLiquidarTitle = itemView.findViewById(R.id.lblPorLiquidarTitle);
            lblAnticipo = itemView.findViewById(R.id.lblAnticipo);
            lblPorLiquidar = itemView.findViewById(R.id.lblPorLiquidarItem);

            lblTotalProducts = itemView.findViewById(R.id.txtTotalProducts);

        }


        /**
         * Each optional section is set explicitly to VISIBLE or GONE on every call, so a recycled
         * row never keeps labels from the order it showed before.
         */
        void setData(Order order) {

            Log.d("Order", order.toString());

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd MMM", Locale.forLanguageTag("es-MX"));
            String date = dateFormat.format(order.getDate());
            // Upper-cases only the first character and lower-cases the rest, so "abc DEF" becomes
            // "Abc def".
            String capitalizedDate = date.substring(0, 1).toUpperCase() + date.substring(1).toLowerCase();

            // The registration date uses the same format but is left without the capitalization.
            String fechaRegistro = dateFormat.format(order.getOrderCreate());


            lblDate.setText(capitalizedDate);
            lblClientName.setText(order.getNameClient());
            lblRegistradoPor.setText(order.getSellerName()+" el "+ fechaRegistro);

            // The hour section is shown only when the hour is non-null and non-empty.
            if (order.getHour() != null && order.getHour().length() != 0) {
                lblHourTitle.setVisibility(View.VISIBLE);
                lblHour.setVisibility(View.VISIBLE);
                lblHour.setText(order.getHour());
            } else {
                lblHourTitle.setVisibility(View.GONE);
                lblHour.setVisibility(View.GONE);
            }

            if (order.getPlaceName() != null && order.getPlaceName().length() != 0) {
                lblPlaceNameTitle.setVisibility(View.VISIBLE);
                lblPlaceName.setVisibility(View.VISIBLE);
                lblPlaceName.setText(order.getPlaceName());
            } else {
                lblPlaceNameTitle.setVisibility(View.GONE);
                lblPlaceName.setVisibility(View.GONE);
            }

            // With no advance (zero or negative), all four advance and balance labels are hidden.
            if (order.getAdvance() <= 0) {
                lblAnticipoTitle.setVisibility(View.GONE);
                lblPorLiquidarTitle.setVisibility(View.GONE);
                lblAnticipo.setVisibility(View.GONE);
                lblPorLiquidar.setVisibility(View.GONE);

            } else {
                lblAnticipoTitle.setVisibility(View.VISIBLE);
                lblPorLiquidarTitle.setVisibility(View.VISIBLE);
                lblAnticipo.setVisibility(View.VISIBLE);
                lblPorLiquidar.setVisibility(View.VISIBLE);

                lblAnticipo.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(order.getAdvance()));
                // The balance is total minus advance: a total of 500 with an advance of 200 shows
                // 200 paid and 300 left, both as Mexican currency.
                lblPorLiquidar.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(order.getTotalOrder() - order.getAdvance()));

            }

            // Notes and their title are shown only when the notes text is non-empty.
            if (order.getNotes().length() > 0) {
                lblNotes.setText(order.getNotes());
                lblNotes.setVisibility(View.VISIBLE);
                lblNotasTitulo.setVisibility(View.VISIBLE);
            } else {
                lblNotasTitulo.setVisibility(View.GONE);
                lblNotes.setVisibility(View.GONE);
            }

            lblTotalOrder.setText(NumberFormat.getCurrencyInstance(new Locale("es", "mx")).format(order.getTotalOrder()));

            // ACTION_DIAL opens the dialer with the client's number filled in; the user still
            // places the call.
            if (order.getPhoneClient().length() > 0) {
                imgBtnItemPhone.setVisibility(View.VISIBLE);
                imgBtnItemPhone.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + order.getPhoneClient()));
                    startActivity(intent);
                });
            } else {
                imgBtnItemPhone.setVisibility(View.GONE);
            }


            // A new popup is built on each bind, and its listener captures this row's order, so
            // edit and hide act on the order currently bound, not on an earlier one.
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.popUp), btnMoreOrder, Gravity.LEFT);
            MenuInflater popupInflater = popup.getMenuInflater();
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.resource_item_edit:
                        Intent intent = new Intent(getActivity(), OrderFormActivity.class);
                        // The whole order travels as an extra; request code 3333 is matched in
                        // onActivityResult to report the update.
                        intent.putExtra("order", order);
                        startActivityForResult(intent, 3333);
                        break;

                    case R.id.resource_item_delete:

                        // Orders are hidden rather than removed from the collection
                        Map<String, Object> updates = new HashMap<>();
                        // The list query only keeps orders where visible is true, so after this
                        // write the order drops out of the live list.
                        updates.put("visible", false);

                        // Nothing is written until the user confirms; the negative button just
                        // closes the dialog.
                        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DialogTheme))
                                .setTitle("Alerta")
                                .setMessage("¿Estás seguro de que quieres eliminar este pedido?")
                                .setIcon(R.drawable.ic_alert)
                                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> FirebaseAdmin.getFirestoreReference().collection(getString(R.string.ordersCollection))
                                        .document(order.getId())
                                        .update(updates)
                                        // The answer may come after the user left; the list's own context outlives the fragment's.
                                        .addOnSuccessListener(aVoid -> Constant.showSnackbar(rvOrders,
                                                "Pedido eliminado correctamente",
                                                ContextCompat.getColor(rvOrders.getContext(), R.color.snackBarGreen)))
                                        .addOnFailureListener(e -> Constant.showSnackbar(rvOrders,
                                                "Ocurrió un error eliminando el pedido, inténtalo nuevamente",
                                                ContextCompat.getColor(rvOrders.getContext(), R.color.snackBarRed)))
                                )
                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(R.drawable.ic_alert)
                                .show();

                        break;

                    default:
                        break;
                }
                return false;
            });
            popupInflater.inflate(R.menu.resources_options, popup.getMenu());

            btnMoreOrder.setOnClickListener(view1 -> popup.show());

            // Builds one line per product as quantity, dash, name, and sums the quantities:
            // quantities 2 and 3 give two lines and a total of 5.
            String productLines = "";
            int total = 0;
            for (OrderProduct o : order.getOrder()) {
                productLines += o.getOrder() + " - " + o.getProduct_name() + "\n";
                total += o.getOrder();
            }

            lblTotalProducts.setText(String.valueOf(total));
            lblOrder.setText(productLines);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here the adapter receives query updates and fills the list.
        adapterOrders.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops updates while the fragment is not visible; onStart starts them again.
        if (adapterOrders != null)
            adapterOrders.stopListening();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 33 and 3333 match the requests for creating and editing an order; any result other
        // than RESULT_OK shows nothing.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK)
                Constant.showSnackbar(rvOrders, "Pedido registrado exitosamente", ContextCompat.getColor(getContext(), R.color.snackBarGreen));
        } else if (requestCode == 3333) {
            if (resultCode == Activity.RESULT_OK)
                Constant.showSnackbar(rvOrders, "Pedido actualizado exitosamente", ContextCompat.getColor(getContext(), R.color.snackBarGreen));
        }

    }
}
