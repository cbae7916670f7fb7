/*
 * Shows a live list of today's summaries for every seller except the signed-in one. Each row holds
 * the seller's name, place and remaining total, plus a three-column grid of assigned products with
 * their remaining quantities. A FirebaseUI adapter streams the query results: it starts listening
 * in onStart and stops in onDestroyView. Binding a row also records the summary in userResumes by
 * seller ID, and sorts that seller's products by orderList before giving them to a nested adapter.
 */
package com.fenrerio.vendedor;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.Query;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.UserResume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class OtherSellersFragment extends Fragment {

    /**
     * Summaries bound so far, one entry per seller ID; an entry is replaced in place when the same
     * seller is bound again.
     */
    private ArrayList<UserResume> userResumes = new ArrayList<>();
    private String userID;
    private RecyclerView rvWorkDaySellersResume;
    private FirestoreRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_other_sellers, container, false);

        // userID has to be read before the adapter is built, because the query captures its value.
        userID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("userID",null);

        adapter = getFirestoreRecyclerAdapter();

        rvWorkDaySellersResume = fragmentView.findViewById(R.id.rvOtherSellers);
        rvWorkDaySellersResume.setLayoutManager(new LinearLayoutManager(getContext()));
        rvWorkDaySellersResume.setAdapter(adapter);

        return fragmentView;
    }

    /**
     * Reads the collection named by the todayCollection string resource. A Firestore not-equal
     * filter also leaves out documents that have no sellerID field.
     */
    private FirestoreRecyclerAdapter getFirestoreRecyclerAdapter() {
        Query query = FirebaseAdmin.getFirestoreReference()
                .collection(getString(R.string.todayCollection))
                .whereNotEqualTo("sellerID",userID);

        FirestoreRecyclerOptions<UserResume> options = new FirestoreRecyclerOptions.Builder<UserResume>()
                .setQuery(query, UserResume.class)
                .build();

        return new FirestoreRecyclerAdapter<UserResume, SellerViewHolder>(options) {
            @Override
            protected void onBindViewHolder(SellerViewHolder holder, int position, UserResume model) {
                holder.setData(model);
            }

            @NonNull
            @Override
            public SellerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_status_seller, parent, false);
                return new SellerViewHolder(view);
            }
        };
    }

    /**
     * One seller row; its inner list gets a fresh AdapterItems on every bind.
     */
    class SellerViewHolder extends RecyclerView.ViewHolder {
        private View view;
        TextView tvSellerName;
        TextView tvPlace;
        TextView lblRemaining;
        AdapterItems adapterItems;
        RecyclerView rvResumeUserAssignement;

        SellerViewHolder(View itemView){
            super(itemView);
            view = itemView;
            //inicializanos las vistas
            tvSellerName = view.findViewById(R.id.labSellerNameResume);
            tvPlace = view.findViewById(R.id.lblSellerPlace);
            lblRemaining = view.findViewById(R.id.lblRemaining);

            rvResumeUserAssignement = view.findViewById(R.id.listResumeUserAssignement);
            // The layout manager and divider are added once per holder instead of on each bind, so
            // rebinding a recycled row does not stack extra dividers.
            rvResumeUserAssignement.setLayoutManager(new GridLayoutManager(getContext(), 3));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),DividerItemDecoration.HORIZONTAL);
            rvResumeUserAssignement.addItemDecoration(dividerItemDecoration);
        }

        void setData(UserResume userResume){
            // indexItem ends at the last position whose sellerID matches, or stays -1. Example:
            // stored [A, B] with incoming B gives index 1, which is replaced; incoming C gives -1
            // and is appended, making size 3.
            int indexItem = -1;
            for (int counterResume = 0; counterResume < userResumes.size(); counterResume++){
                if(Objects.equals(userResumes.get(counterResume).getSellerID(), userResume.getSellerID())){
                    indexItem = counterResume;
                }
            }

            if(indexItem != -1){
                userResumes.set(indexItem, userResume);
            } else {
                userResumes.add(userResume);
            }

            tvSellerName.setText(userResume.getSeller_name());
            tvPlace.setText(userResume.getPlace());
            lblRemaining.setText(String.valueOf(userResume.getRemaining_total()));

            ArrayList<ProductsSellers> productsSellers = userResume.getAssigned();
            // Sorts the model's own list in place by ascending orderList; values 3, 1, 2 display
            // as 1, 2, 3.
            Collections.sort(productsSellers, (s1, s2) -> Integer.compare(s1.getOrderList(), s2.getOrderList()));
            // A new adapter on each bind, because a recycled holder may have shown another
            // seller's products.
            adapterItems = new AdapterItems(getContext(), productsSellers);
            rvResumeUserAssignement.setAdapter(adapterItems);
        }
    }

    /**
     * Plain adapter over a fixed list; each cell shows a product's name and its remaining
     * quantity.
     */
    public class AdapterItems extends RecyclerView.Adapter<AdapterItems.MainViewHolder> {
        LayoutInflater inflater;
        ArrayList<ProductsSellers> products;

        public AdapterItems(Context context, ArrayList<ProductsSellers> products){
            this.inflater = LayoutInflater.from(context);
            this.products = products;
        }

        @NonNull
        @Override
        public MainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_product_assign_resume, parent, false);
            return new MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MainViewHolder holder, int position) {
            holder.lblProduct1Resume.setText(products.get(position).getProduct_name());
            holder.lblQuantity1Resume.setText(String.valueOf(products.get(position).getRemaining()));

        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        class MainViewHolder extends RecyclerView.ViewHolder{
            TextView lblProduct1Resume;
            TextView lblQuantity1Resume;

            public MainViewHolder(@NonNull View itemView) {
                super(itemView);
                //Initialize views
                lblProduct1Resume = itemView.findViewById(R.id.lblProduct1Resume);
                lblQuantity1Resume = itemView.findViewById(R.id.lblQuantity1Resume);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CICLO VIDA", "onStart");
        // startListening attaches the snapshot listener so rows appear and update live;
        // notifyDataSetChanged redraws rows kept from before.
        adapter.startListening();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("CICLO VIDA", "onDestroyView");
        // The listener is detached together with the view; the next onCreateView builds a new
        // adapter, and the following onStart starts that one.
        adapter.stopListening();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("CICLO VIDA", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
