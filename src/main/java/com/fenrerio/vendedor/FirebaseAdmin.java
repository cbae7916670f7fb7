/*
 * Keeps one process-wide Firestore instance with local persistence turned off, and caches the
 * places and products collections in static lists. getFirestoreReference builds the instance on
 * first use, and the list getters go through it. Each getter starts an asynchronous query only
 * while its list is empty and returns at once, so an early caller gets an empty list that is
 * filled when the query completes.
 */
package com.fenrerio.vendedor;

import android.util.Log;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.fenrerio.admin.models.Place;
import com.fenrerio.admin.models.Product;

import java.util.ArrayList;

public class FirebaseAdmin {
    static FirebaseFirestore firebaseFirestore;
    private static int inWorkingDay;
    private static ArrayList<Place> places = new ArrayList<>();
    private static ArrayList<Product> products = new ArrayList<>();

    /**
     * Creates and configures the instance on the first call, so callers get a ready instance
     * instead of null.
     */
    public static FirebaseFirestore getFirestoreReference(){
        if (firebaseFirestore == null){
            setUpDataBase();
        }
        return firebaseFirestore;
    }

    /**
     * Settings must be applied before the instance runs any read or write; Firestore throws if
     * settings change after it has been used, so this belongs before the first query.
     */
    public static void setUpDataBase(){
        firebaseFirestore =  FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();

        firebaseFirestore.setFirestoreSettings(settings);
    }

    public static ArrayList<Place> getPlacesList(){
        if (places.isEmpty()){
            getFirestoreReference().collection("places").get()
                    .addOnCompleteListener(task->{
                        if (task.isSuccessful()){
                            // Clearing first means two loads started before either finished don't
                            // leave duplicate places: each completion rebuilds the list from its
                            // own result.
                            places.clear();
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Place place = document.toObject(Place.class);
                                places.add(place);
                            }
                        } else {
                            Log.d("Error", "Error getting documents: ", task.getException());
                        }
                    });
        }
        return  places;
    }

    public static ArrayList<Product> getProductsList(){
        if (products.isEmpty()){
            getFirestoreReference().collection("products").orderBy("orderList", Query.Direction.ASCENDING).get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Swaps in a new list object ordered by orderList instead of filling
                            // the old one, so only calls made after completion return the loaded
                            // products.
                            products = (ArrayList) task.getResult().toObjects(Product.class);
                        } else {
                            Log.d("On", "Error getting documents: ", task.getException());
                        }
                    });
        }
        return  products;
    }
}
