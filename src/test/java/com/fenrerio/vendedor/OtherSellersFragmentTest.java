/*
 * Verifies that OtherSellersFragment lists the sellers other than the signed-in one from today's
 * summaries and keeps the list live. Each row shows the seller's name, place, remaining total and
 * a product grid. Before the tab opens, the test edits seller2's products: it lowers two remaining
 * counts and reverses their stored order. This shows that the grid keeps its own product order and
 * shows the stored counts. Updating remaining_total afterwards must refresh the same row without
 * adding rows.
 */
package com.fenrerio.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrerio.vendedor.models.UserResume;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The other sellers' live stock: OtherSellersFragment. */
public class OtherSellersFragmentTest extends AppTestBase {

    private static List<String> grid(View row) {
        // Reads each product cell of the row's nested list as "name quantity"; only cells laid out
        // as children are seen, which here means every product.
        RecyclerView products = row.findViewById(R.id.listResumeUserAssignement);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < products.getChildCount(); i++) {
            View cell = products.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.lblProduct1Resume)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.lblQuantity1Resume)).getText());
        }
        return cells;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOtherSellersStockAndFollowsChanges() {
        signIn("seller1", "Ana López");
        // Seller2's products stored out of order, some already sold.
        UserResume seller2 = document("today", "seller2", UserResume.class);
        // Before the reversal, index 0 is Verde and index 2 is Rajas, so the grid should show
        // Verde 12 and Rajas 4.
        seller2.getAssigned().get(0).setRemaining(12);
        seller2.getAssigned().get(2).setRemaining(4);
        Collections.reverse(seller2.getAssigned());
        // 36 = 12 + 15 + 4 + 5, so the stored total agrees with the edited products.
        seller2.setRemaining_total(36);
        // set overwrites the whole document with the edited object; the idle lets the write land
        // before the screen opens.
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller2").set(seller2);
        idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Fragment fragment = openTab(main, R.id.navigation_other_sellers);
        assertTrue(fragment instanceof OtherSellersFragment);
        RecyclerView rv = fragment.getView().findViewById(R.id.rvOtherSellers);

        // Two rows, Beto and Carla; the signed-in seller1 does not appear.
        assertEquals(2, rv.getAdapter().getItemCount());
        View beto = rv.getChildAt(0);
        View carla = rv.getChildAt(1);
        assertEquals("Beto Ruiz", text(beto, R.id.labSellerNameResume));
        assertEquals("Plaza Centro", text(beto, R.id.lblSellerPlace));
        assertEquals("36", text(beto, R.id.lblRemaining));
        // Cells follow the order Verde, Rojo, Rajas, Oaxaqueño even though the stored list was
        // reversed, and Beto has no Dulce cell.
        assertEquals(Arrays.asList("Verde 12", "Rojo 15", "Rajas 4", "Oaxaqueño 5"), grid(beto));
        assertEquals("Carla Díaz", text(carla, R.id.labSellerNameResume));
        assertEquals("Parque Hundido", text(carla, R.id.lblSellerPlace));
        assertEquals("40", text(carla, R.id.lblRemaining));
        assertEquals(Arrays.asList("Verde 10", "Rojo 10", "Rajas 10", "Dulce 10"), grid(carla));

        // Only the total changes; seller2's row must update in place and stay first, and the count
        // staying at two shows that the update added no duplicate row.
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller2").update("remaining_total", 7);
        idle();

        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("7", text(rv.getChildAt(0), R.id.lblRemaining));
        assertEquals("Beto Ruiz", text(rv.getChildAt(0), R.id.labSellerNameResume));
    }
}
