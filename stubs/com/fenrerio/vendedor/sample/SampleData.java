// Sample data for the start and the tests (stand-in for what the admin program writes to Firestore): three
// sellers, three places, five products and today's summaries of the three sellers, written through the
// Firestore stand-in's own API.
package com.fenrerio.vendedor.sample;

import com.fenrerio.admin.models.Place;
import com.fenrerio.admin.models.Product;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.User;
import com.fenrerio.vendedor.models.UserResume;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.Date;

public class SampleData {
    public static final String[][] USERS = {
            {"seller1", "Ana López", "5512345678", "Mercado Juárez"},
            {"seller2", "Beto Ruiz", "5523456789", "Plaza Centro"},
            {"seller3", "Carla Díaz", "5534567890", "Parque Hundido"},
    };
    public static final Object[][] PLACES = {
            {"place1", "Mercado Juárez", "Calle Juárez 10", 19.4326, -99.1332},
            {"place2", "Plaza Centro", "Av. Central 200", 19.4420, -99.1500},
            {"place3", "Parque Hundido", "Av. Insurgentes 1300", 19.3780, -99.1780},
    };
    public static final Object[][] PRODUCTS = {
            {"verde", "Verde", 15.0, 18.0, 1},
            {"rojo", "Rojo", 15.0, 18.0, 2},
            {"rajas", "Rajas", 17.0, 20.0, 3},
            {"dulce", "Dulce", 14.0, 16.0, 4},
            {"oaxaca", "Oaxaqueño", 25.0, 30.0, 5},
    };
    /** Today's assignment of each seller, product by product in PRODUCTS order (0 = not assigned). */
    public static final int[][] ASSIGNED = {
            {20, 20, 10, 10, 5},
            {15, 15, 10, 0, 5},
            {10, 10, 10, 10, 0},
    };

    /** Writes the sample documents; they are there once the main looper has run the writes. */
    public static void load() {
        FirebaseFirestore db = FirebaseAdmin.getFirestoreReference();
        for (String[] u : USERS) {
            db.collection("users").document(u[0]).set(new User(u[0], u[1], u[2], u[3]));
        }
        for (Object[] p : PLACES) {
            db.collection("places").document((String) p[0]).set(new Place((String) p[0], (String) p[1], (String) p[2],
                    new GeoPoint((Double) p[3], (Double) p[4])));
        }
        for (Object[] p : PRODUCTS) {
            db.collection("products").document((String) p[0]).set(product(p));
        }
        for (int s = 0; s < USERS.length; s++) {
            ArrayList<ProductsSellers> assigned = new ArrayList<>();
            int total = 0;
            for (int p = 0; p < PRODUCTS.length; p++) {
                if (ASSIGNED[s][p] > 0) {
                    Product product = product(PRODUCTS[p]);
                    assigned.add(new ProductsSellers(product.getId(), product.getName(), ASSIGNED[s][p], ASSIGNED[s][p],
                            product.getPrice(), product.getPriceDidi(), product.getOrderList()));
                    total += ASSIGNED[s][p];
                }
            }
            db.collection("today").document(USERS[s][0]).set(new UserResume(USERS[s][0], total, total, USERS[s][1],
                    "", USERS[s][3], 0.0, assigned, 0.0, 0.0, 0, 0, new Date()));
        }
    }

    private static Product product(Object[] p) {
        return new Product((String) p[0], (String) p[1], (Double) p[2], (Double) p[3], (Integer) p[4]);
    }
}
