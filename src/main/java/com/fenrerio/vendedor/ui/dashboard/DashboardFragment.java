/*
 * Shows the signed-in seller's summary for today, read live from a Firestore document keyed by the
 * stored user ID, and keeps the seller's place up to date. onCreateView inflates the layout, binds
 * the labels and the sale button, and takes the places list. onViewCreated then reads the user ID
 * from default preferences: with none it signs out and opens login, otherwise it attaches a
 * snapshot listener that redraws the day card, product grid and bonus card on each change. On an
 * existing snapshot, when no place check is stored or the last is three minutes old or more,
 * requestLocation picks the nearest place, saves it and writes it to the summary document when it
 * changed.
 */
package com.fenrerio.vendedor.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.fenrerio.admin.models.Place;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.UserResume;
import com.fenrerio.vendedor.ui.CajaActivity;
import com.fenrerio.vendedor.ui.auth.LoginActivity;
import com.fenrerio.vendedor.ui.transfer.TransferProductActiviy;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the listener, the location client and the latest product list as shared state between the
 * lifecycle callbacks, the snapshot callback and requestLocation.
 */
public class DashboardFragment extends Fragment {

    /**
     * Replaced by a new adapter on every snapshot that has a summary document.
     */
    AdapterItems adapterItems;

    private static final int PERMISSION_REQUEST_CODE = 55;

    private FloatingActionButton fabRegistrarVenta;
    private CardView cvDay;
    private CardView cvBonoDiario;
    private TextView lblNotToday;

    /**
     * Set in onAttach; the snapshot callback builds the location client only when it is not null,
     * and the adapter inflates rows with it.
     */
    private Context context;
    /**
     * Read in onCreateView; requestLocation indexes into it with the position of the smallest
     * distance, so distances and places must keep the same order.
     */
    ArrayList<Place> places;
    /**
     * The assigned products of the latest summary, sorted by orderList; the sale button hands it
     * to CajaActivity, so it holds nothing until a summary document arrives.
     */
    private ArrayList<ProductsSellers> listProducts;
    /**
     * Rebuilt on each snapshot that has a context, always before requestLocation uses it.
     */
    private FusedLocationProviderClient fusedLocationClient;
    // Follows today's summary while the view exists; removed in onDestroyView.
    private ListenerRegistration summaryListener;

    /**
     * Bound in onCreateView and filled from the summary on each snapshot.
     */
    TextView tvSellerName;
    TextView tvPlace;
    TextView lblRemaining;
    TextView lblSell;
    TextView lblSold;
    TextView lblSellDidi;
    TextView lblSellDidiTarjeta;
    TextView lblSoldDidi;
    TextView lblTitleDidiEfectivo;
    TextView lblTitleDidiTarjeta;
    RecyclerView rvResumeUserAssignement;

    /**
     * Runs after onCreateView, so every label the listener writes to is already bound.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Written by the login screen after a successful phone sign-in, together with userName.
        final String userID = preferences.getString("userID", null);

        // Without an ID there is no document to follow, so no listener is attached and
        // summaryListener stays null, which onDestroyView checks.
        if (userID == null) {
            FirebaseAuth.getInstance().signOut();
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else {
            ImageButton btnTraspasar = view.findViewById(R.id.btnTraspasar);

            // The transfer screen returns with request code 22, which onActivityResult turns into
            // a confirmation.
            btnTraspasar.setOnClickListener(view1 -> {
                Intent intent = new Intent(getContext(), TransferProductActiviy.class);
                intent.putExtra("sellerID", userID);
                startActivityForResult(intent, 22);
            });

            // The document ID is the seller ID inside the collection named by the todayCollection
            // string; the callback runs once with the current state and again on each change.
            summaryListener = FirebaseAdmin.getFirestoreReference().collection(getString(R.string.todayCollection)).document(userID)
                    .addSnapshotListener((value, error) -> {
                        // On an error nothing is redrawn, so the screen keeps what it last showed.
                        if (error != null) {
                            return;
                        }

                        if (value != null && value.exists()) {

                            if (context != null) {
                                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                                long lastTimePlace = preferences.getLong("placeCheck", 0);
                                // Zero is the default when placeCheck was never saved, meaning no
                                // location check has happened yet.
                                if (lastTimePlace == 0) {
                                    //Si no hay registro, pedir Location
                                    this.requestLocation();
                                } else {
                                    // For example, a last check at 1,000,000 ms and a current time
                                    // of 1,150,000 ms give 150,000, under the 180,000 ms limit, so
                                    // no check; at 1,180,000 ms the check runs.
                                    long difference = System.currentTimeMillis() - lastTimePlace;

                                    //Si han pasado más de 3 minutos
                                    if (difference >= 180000) {
                                        Log.d("Location", "Han pasado más de 3 min desde la ultima, checar nuevamente");
                                        this.requestLocation();
                                    } else {
                                        Log.d("Location", "Aun no han pasado 3 minutos");
                                    }
                                }
                            }

                            UserResume resume = value.toObject(UserResume.class);

                            lblNotToday.setVisibility(View.GONE);
                            cvDay.setVisibility(View.VISIBLE);
                            fabRegistrarVenta.show();
                            tvSellerName.setText(resume.getSeller_name());
                            tvPlace.setText(resume.getPlace());
                            lblRemaining.setText(String.valueOf(resume.getRemaining_total()));
                            // The transfer button only shows while some stock is left.
                            btnTraspasar.setVisibility(resume.getRemaining_total() > 0 ? View.VISIBLE : View.GONE);
                            // Units sold are assigned minus remaining: 40 assigned and 12
                            // remaining show 28.
                            lblSell.setText(String.valueOf((resume.getAssigned_total() - resume.getRemaining_total())));


                            // Money amounts are shown in the currency format of the es-mx locale.
                            Locale localeMx = new Locale("es", "mx");
                            NumberFormat currency = NumberFormat.getCurrencyInstance(localeMx);
                            lblSold.setText(currency.format(resume.getSold()));

                            lblSellDidi.setText(String.valueOf(resume.getProductsSellDidi()));

                            lblSoldDidi.setText(currency.format(resume.getSoldDidi()));
                            lblSellDidiTarjeta.setText(String.valueOf(resume.getProductsSellDidiCard()));

                            // The Didi cash labels and the Didi card labels are each hidden as a
                            // group when their product count is zero.
                            lblTitleDidiEfectivo.setVisibility(resume.getProductsSellDidi() == 0 ? View.GONE : View.VISIBLE);
                            lblSellDidi.setVisibility(resume.getProductsSellDidi() == 0 ? View.GONE : View.VISIBLE);
                            lblSoldDidi.setVisibility(resume.getProductsSellDidi() == 0 ? View.GONE : View.VISIBLE);

                            lblTitleDidiTarjeta.setVisibility(resume.getProductsSellDidiCard() == 0 ? View.GONE : View.VISIBLE);
                            lblSellDidiTarjeta.setVisibility(resume.getProductsSellDidiCard() == 0 ? View.GONE : View.VISIBLE);

                            listProducts = resume.getAssigned();

                            // Sorts the summary's own list in place, ascending by orderList,
                            // before it reaches the adapter and the sale screen.
                            Collections.sort(listProducts, (o1, o2) -> Integer.compare(o1.getOrderList(), o2.getOrderList()));
                            adapterItems = new AdapterItems(context, listProducts);
                            rvResumeUserAssignement.setAdapter(adapterItems);


                            // The bonus card shows once remaining is 30% of assigned or less: with
                            // 50 assigned the limit is 15.0, so 15 remaining shows it and 16 hides
                            // it.
                            if (resume.getRemaining_total() <= (resume.getAssigned_total() * 0.30)) {
                                cvBonoDiario.setVisibility(View.VISIBLE);
                            } else {
                                cvBonoDiario.setVisibility(View.GONE);
                            }
                        } else {
                            // With no document for today the sale button and day card are hidden
                            // and only the not-today label is shown.
                            fabRegistrarVenta.hide();
                            cvDay.setVisibility(View.GONE);
                            lblNotToday.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // If this list is still empty when a location arrives, requestLocation stores nothing and
        // the next snapshot asks again.
        places = FirebaseAdmin.getPlacesList();

        cvBonoDiario = root.findViewById(R.id.cvBonoDiario);
        fabRegistrarVenta = root.findViewById(R.id.fabRegistrarVenta);

        fabRegistrarVenta.setOnClickListener(view1 -> {
            Intent intent = new Intent(getContext(), CajaActivity.class);
            intent.putExtra("LIST_PRODUCTS", listProducts);
            startActivityForResult(intent, 11);
        });

        cvDay = root.findViewById(R.id.cvDay);
        lblNotToday = root.findViewById(R.id.lblNotToday);

        tvSellerName = root.findViewById(R.id.labSellerNameResume);
        tvPlace = root.findViewById(R.id.lblSellerPlace);
        lblRemaining = root.findViewById(R.id.lblRemaining);
        lblSell = root.findViewById(R.id.lblSell);
        lblSold = root.findViewById(R.id.lblSold);
        lblSellDidi = root.findViewById(R.id.lblSellDidi);
        lblSoldDidi = root.findViewById(R.id.lblSoldDidi);
        lblSellDidiTarjeta = root.findViewById(R.id.lblSellDidiTarjeta);
        lblTitleDidiEfectivo = root.findViewById(R.id.lblTitleDidiEfectivo);
        lblTitleDidiTarjeta = root.findViewById(R.id.lblTitleDidiTarjeta);

        rvResumeUserAssignement = root.findViewById(R.id.listResumeUserAssignement);

        // Products are laid out in a grid of three columns.
        rvResumeUserAssignement.setLayoutManager(new GridLayoutManager(getContext(), 3));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
        rvResumeUserAssignement.addItemDecoration(itemDecorator);

        return root;
    }//Final onCreateView

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops snapshot callbacks from writing into the views of a destroyed view.
        if (summaryListener != null) {
            summaryListener.remove();
        }
    }

    /**
     * Uses the last known location only; when it is null nothing is stored, so placeCheck keeps
     * its old value.
     */
    private void requestLocation() {

        Log.d("Location", "Obtener Location");

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), location -> {
                    if (location != null) {
                        Log.d("Location", "Location: " + location.getLatitude() + " / " + location.getLongitude());

                        if (places.size() != 0) {

                            ArrayList<Float> distances = new ArrayList<>();

                            // Location.distanceTo gives the distance in meters from the device to
                            // each place's stored GeoPoint.
                            for (Place place : places) {
                                GeoPoint geoPoint = place.getPosition();
                                Location endPoint = new Location("UserPosition");
                                endPoint.setLatitude(geoPoint.getLatitude());
                                endPoint.setLongitude(geoPoint.getLongitude());

                                distances.add(location.distanceTo(endPoint));
                            }

                            // indexOf returns the first match, so on a tie the earlier place in
                            // the list wins.
                            int index = distances.indexOf(Collections.min(distances));

                            String closestPlace = places.get(index).getName();

                            //Actualizar en el Sharedpreferences
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            // The place stored before this check, read before it is overwritten.
                            String place = preferences.getString("place", null);
                            // The place name, the same name as placeID and the current time are
                            // saved together; the time restarts the three-minute wait.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("place", closestPlace);
                            editor.putString("placeID", closestPlace);
                            editor.putLong("placeCheck", new Date().getTime());
                            editor.apply();

                            // The Firestore write is skipped only when both the previously stored
                            // place and the on-screen place already equal the nearest one; a
                            // mismatch in either triggers the update.
                            if (Objects.equals(place, closestPlace) && tvPlace.getText().equals(closestPlace)) {
                                Log.d("Location", "Es la misma ubicacion, no hacer nada");
                            } else {
                                //Actualizar en linea
                                final String userID = preferences.getString("userID", null);

                                if (userID != null) {
                                    // Only the place field of today's summary is changed; that
                                    // change then comes back through the snapshot listener and
                                    // updates tvPlace.
                                    FirebaseAdmin.getFirestoreReference().collection(getString(R.string.todayCollection)).document(userID)
                                            .update("place", closestPlace)
                                            .addOnSuccessListener(aVoid -> Log.d("Location", "Ubicacion registrada con exito en la BD!"))
                                            .addOnFailureListener(e -> Constant.showSnackbar(tvPlace, "Ocurrió un error al registrar tu ubicación", ContextCompat.getColor(tvPlace.getContext(), R.color.snackBarRed)));
                                }
                            }
                        } else {
                            // No places yet (not loaded, or none set up): placeCheck stays unset,
                            // so the next summary update looks again, instead of asking for the
                            // location again at once without end.
                            Log.d("Location", "Aún no hay lugares, se buscará en la siguiente actualización");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failures are only logged and placeCheck is not written.
                        Log.d("Location", "Failure: " + e.getMessage());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 comes from the sale button and 22 from the transfer button; results other than
        // OK show nothing.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                Constant.showSnackbar(lblRemaining, "Venta registrada exitosamente", ContextCompat.getColor(getContext(), R.color.snackBarGreen));
            }
        } else if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK) {
                Constant.showSnackbar(lblRemaining, "Transferencia de producto exitosa", ContextCompat.getColor(getContext(), R.color.snackBarGreen));
            }
        }
    }//Final de onActivityResult

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d("Contexto", "Contexto es null: " + (context == null));
        // Kept for the snapshot callback and the adapter, which run after attachment.
        this.context = context;
    }

    /**
     * Binds each assigned product to a grid cell showing its name and its remaining over assigned
     * count.
     */
    public class AdapterItems extends RecyclerView.Adapter<AdapterItems.MainViewHolder> {

        private Context context;
        ArrayList<ProductsSellers> products;
        LayoutInflater mInflater;

        public AdapterItems(Context context, ArrayList<ProductsSellers> products) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.products = products;
        }


        @NonNull
        @Override
        public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_product_assign_resume, parent, false);
            return new AdapterItems.MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AdapterItems.MainViewHolder holder, int position) {
            holder.lblProduct1Resume.setText(products.get(position).getProduct_name());
            // Remaining 7 of 10 assigned shows as "7/10".
            holder.lblQuantity1Resume.setText(products.get(position).getRemaining() + "/" + products.get(position).getAssigned());

        }

        @Override
        public int getItemCount() {
            // Counts the list handed to the constructor, which is the same list object the
            // fragment keeps in listProducts.
            return products.size();
        }

        class MainViewHolder extends RecyclerView.ViewHolder {
            TextView lblProduct1Resume;
            TextView lblQuantity1Resume;

            public MainViewHolder(View itemView) {
                super(itemView);
                lblProduct1Resume = itemView.findViewById(R.id.lblProduct1Resume);
                lblQuantity1Resume = itemView.findViewById(R.id.lblQuantity1Resume);
            }

        }
    }
}
