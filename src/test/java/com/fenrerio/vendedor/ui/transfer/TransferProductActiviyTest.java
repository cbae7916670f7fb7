/*
 * Drives the transfer screen end to end against the in-memory Firestore. It signs in seller1,
 * empties Dulce's stock, opens TransferProductActiviy from MainActivity's transfer button and
 * checks the rows and receiver lists it builds. It then picks quantities through the dropdowns'
 * click listeners, saves, and reads back both sellers' summaries and the one new transaction.
 * Last, it checks that a write after the activity is destroyed leaves its adapters in place.
 */
package com.fenrerio.vendedor.ui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrerio.admin.models.TransferProduct;
import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.Transaction;
import com.fenrerio.vendedor.models.UserResume;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Transferring products to another seller: TransferProductActiviy. */
public class TransferProductActiviyTest extends AppTestBase {

    /**
     * Turns each adapter item into text with String.valueOf, in adapter order, so the expected
     * string lists compare whatever type the items are.
     */
    private static List<String> choices(AutoCompleteTextView field) {
        ListAdapter adapter = field.getAdapter();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.add(String.valueOf(adapter.getItem(i)));
        }
        return all;
    }

    /**
     * Calls the dropdown's item click listener directly, with no parent or view and the position
     * also passed as the id, so this only works while the activity's listener reads just the
     * position or id.
     */
    private static void pick(AutoCompleteTextView field, int position) {
        field.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    @Test
    public void transferLowersStockAndWritesPendingTransaction() {
        signIn("seller1", "Ana López");
        // Dulce has none left: it is not offered.
        UserResume seller1 = document("today", "seller1", UserResume.class);
        // Index 3 is Dulce in seller1's sample assignment of 20, 20, 10, 10 and 5; taking its 10
        // from the remaining 65 gives the 55 set below.
        seller1.getAssigned().get(3).setRemaining(0);
        seller1.setRemaining_total(55);
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").set(seller1);
        idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btnTraspasar).performClick();
        // The test takes the intent the button started from the shadow and builds the transfer
        // activity with it, so whatever the intent carries reaches that screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TransferProductActiviy> controller = Robolectric.buildActivity(TransferProductActiviy.class, intent).setup();
        TransferProductActiviy activity = controller.get();
        idle();

        RecyclerView rv = activity.findViewById(R.id.rvProductsTransfer);
        // Four rows, not five: Dulce, with 0 left, is not offered, and the other products keep
        // their sample order.
        assertEquals(4, rv.getChildCount());
        int[] remaining = {20, 20, 10, 5};
        String[] names = {"Verde", "Rojo", "Rajas", "Oaxaqueño"};
        for (int i = 0; i < 4; i++) {
            View row = rv.getChildAt(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.tvProductName)).getText().toString());
            List<String> expected = new ArrayList<>();
            for (int q = 0; q <= remaining[i]; q++) {
                expected.add(String.valueOf(q));
            }
            assertEquals(expected, choices(row.findViewById(R.id.spinnerQuantity)));
        }
        AutoCompleteTextView toSeller = activity.findViewById(R.id.spinnerSellerToTransfer);
        // The two receivers are the other sample sellers, without the signed-in Ana López.
        assertEquals(Arrays.asList("Beto Ruiz", "Carla Díaz"), choices(toSeller));
        assertEquals(Arrays.asList("Beto Ruiz", "Carla Díaz"),
                choices(activity.findViewById(R.id.spinnerTransporteTransferencia)));
        View fab = activity.findViewById(R.id.fabSaveTransfer);
        assertEquals(View.VISIBLE, fab.getVisibility());

        pick(rv.getChildAt(0).findViewById(R.id.spinnerQuantity), 3);
        pick(rv.getChildAt(1).findViewById(R.id.spinnerQuantity), 1);
        // A second pick on the same row replaces the first, so Rojo transfers 2, not 1.
        pick(rv.getChildAt(1).findViewById(R.id.spinnerQuantity), 2);
        // Picking 0 after a quantity takes Rajas out of the transfer.
        pick(rv.getChildAt(2).findViewById(R.id.spinnerQuantity), 4);
        pick(rv.getChildAt(2).findViewById(R.id.spinnerQuantity), 0);
        // A row recycled for Rojo shows Rojo's picked quantity.
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(0));
        // Rebinding the first row's holder to position 1 checks that the picked quantity is kept
        // per product, not only in the row's view.
        rv.getAdapter().bindViewHolder(holder, 1);
        assertEquals("2", ((TextView) holder.itemView.findViewById(R.id.spinnerQuantity)).getText().toString());
        // Saving before choosing who receives writes nothing.
        fab.performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, documents("transactions", Transaction.class).size());
        pick(toSeller, 0);
        fab.performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        UserResume after = document("today", "seller1", UserResume.class);
        // Five tamales leave seller1: assigned 65 - 5 = 60 and remaining 55 - 5 = 50.
        assertEquals(60, after.getAssigned_total());
        assertEquals(50, after.getRemaining_total());
        // Assigned and remaining per product: Verde 20 - 3 = 17, Rojo 20 - 2 = 18, Rajas stays at
        // 10 because its pick went back to 0, Dulce keeps 10 assigned with 0 left, Oaxaqueño stays
        // at 5.
        int[][] expected = {{17, 17}, {18, 18}, {10, 10}, {10, 0}, {5, 5}};
        for (int i = 0; i < 5; i++) {
            ProductsSellers p = after.getAssigned().get(i);
            assertEquals(p.getId(), expected[i][0], p.getAssigned());
            assertEquals(p.getId(), expected[i][1], p.getRemaining());
        }
        // seller2's sample total is 15 + 15 + 10 + 5 = 45, so the receiver is unchanged while the
        // transfer waits for authorization.
        assertEquals(45, document("today", "seller2", UserResume.class).getRemaining_total());

        List<Transaction> transactions = documents("transactions", Transaction.class);
        assertEquals(1, transactions.size());
        Transaction t = transactions.get(0);
        assertEquals(6, t.getType());
        assertEquals(false, t.getAuthorized());
        assertEquals(true, t.getNotify());
        assertEquals(false, t.getTransactionCanceled());
        assertEquals(Arrays.asList("seller1", "seller2"), t.getTransactionParticipants());
        assertEquals("seller1", t.getGeneratedUserID());
        assertEquals("Ana López", t.getGeneratedUserName());
        assertEquals("seller2", t.getForUserID());
        assertEquals("Beto Ruiz", t.getForUserName());
        assertEquals(5, t.getTransactionTotalProducts());
        // Only products picked above 0 are listed, in row order, with quantities 3 and 2.
        assertEquals(Arrays.asList(new TransferProduct("verde", "Verde", 3, 15.0, 18.0, 1),
                new TransferProduct("rojo", "Rojo", 2, 15.0, 18.0, 2)), t.getProductsList());
        assertEquals(t.getTransactionID(),
                document("transactions", t.getTransactionID(), Transaction.class).getTransactionID());

        openTab(main, R.id.navigation_messages);
        List<String> messages = texts(main.findViewById(R.id.rvTransactions));
        assertTrue(messages.contains("Transferencia esperando autorización"));
        assertTrue(messages.contains("Esperando autorización para transferir 5 tamales a Beto Ruiz"));

        // Once the screen is gone, changes no longer reach it.
        controller.pause().stop().destroy();
        // The adapters are kept so the assertSame checks below can tell whether the write makes
        // the destroyed screen build new ones.
        Object products = rv.getAdapter();
        Object sellers = toSeller.getAdapter();
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").update("sold", 15.0);
        idle();
        assertSame(products, rv.getAdapter());
        assertSame(sellers, toSeller.getAdapter());
    }
}
