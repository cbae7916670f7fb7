/*
 * Checks the orders tab of MainActivity under Robolectric, using orders written straight into the
 * "orders" collection the way the form saves them. The seller's place comes from the "userPlace"
 * preference that starting MainActivity stores. In these samples the list shows visible, not yet
 * past orders that belong either to the seller or to that place. Row buttons dial the client, open
 * the form for editing or hide an order after a confirmation, and the store is read back to check
 * the result.
 */
package com.fenrerio.vendedor.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.Order;
import com.fenrerio.vendedor.models.OrderProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Today's and coming orders of the seller and the seller's place: OrdersFragment. */
public class OrdersFragmentTest extends AppTestBase {

    /**
     * Kept so the second test can pause, stop and destroy the activity while a write is pending.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * A day relative to today at 23:55, the time the form gives every stored order.
     */
    private static Date inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 55);
        return day.getTime();
    }

    /** An order as the form stores it. */
    private static void order(String id, String sellerID, String place, Date date, String phone, String notes,
            double advance, boolean visible, OrderProduct... lines) {
        // The total is price × quantity summed over the lines; for mine that is 3 × 15 + 2 × 25 =
        // 95.
        double total = 0;
        for (OrderProduct line : lines) {
            total += line.getPrice() * line.getOrder();
        }
        // The filter is the seller id followed by the place, as the form writes it.
        FirebaseAdmin.getFirestoreReference().collection("orders").document(id).set(new Order(id, "Cliente " + id,
                phone, date, "7:30 PM", place, notes, total, new ArrayList<>(Arrays.asList(lines)),
                sellerID.equals("seller1") ? "Ana López" : "Beto Ruiz", sellerID, new Date(), advance, visible,
                new ArrayList<>(Arrays.asList(sellerID, place))));
    }

    private void sampleOrders() {
        // Five orders, of which only mine (own, tomorrow) and atMyPlace (another seller at Mercado
        // Juárez) should be listed. elsewhere belongs to another seller at another place,
        // yesterday is past, and deleted is not visible.
        OrderProduct verde = new OrderProduct("verde", "Verde", 3, 15.0, 1);
        OrderProduct oaxaca = new OrderProduct("oaxaca", "Oaxaqueño", 2, 25.0, 5);
        order("mine", "seller1", "Plaza Centro", inDays(1), "5599887766", "Sin cebolla", 50.0, true, verde, oaxaca);
        order("atMyPlace", "seller2", "Mercado Juárez", inDays(2), "", "", 0.0, true, verde);
        order("elsewhere", "seller2", "Plaza Centro", inDays(1), "5511", "", 0.0, true, verde);
        order("yesterday", "seller1", "Mercado Juárez", inDays(-1), "5511", "", 0.0, true, verde);
        order("deleted", "seller1", "Mercado Juárez", inDays(1), "5511", "", 0.0, false, verde);
        idle();
    }

    private RecyclerView openOrders() {
        Fragment fragment = openTab(main, R.id.navigation_orders);
        assertTrue(fragment instanceof OrdersFragment);
        return fragment.getView().findViewById(R.id.rvOrders);
    }

    private void startSignedIn() {
        signIn("seller1", "Ana López");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        // Starting MainActivity stores the seller's place, Mercado Juárez, in the preferences that
        // decide which other sellers' orders are listed.
        assertEquals("Mercado Juárez", prefs().getString("userPlace", null));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsOwnAndPlaceOrdersAndDeletesAndEdits() {
        startSignedIn();
        sampleOrders();
        RecyclerView rv = openOrders();

        assertEquals(2, rv.getAdapter().getItemCount());
        // Both the adapter count and the laid-out children are checked, with tomorrow's order
        // drawn above the one due in two days.
        assertEquals(2, rv.getChildCount());
        View mine = rv.getChildAt(0);
        View other = rv.getChildAt(1);
        // The date label is the es-MX day of week, day and month, with only its first letter
        // capitalized.
        String day = new SimpleDateFormat("EEE dd MMM", Locale.forLanguageTag("es-MX")).format(inDays(1));
        assertEquals(day.substring(0, 1).toUpperCase() + day.substring(1).toLowerCase(), text(mine, R.id.lblDateOrder));
        assertEquals("7:30 PM", text(mine, R.id.lblHour));
        assertEquals("Plaza Centro", text(mine, R.id.lblPlaceOrder));
        assertEquals("Cliente mine", text(mine, R.id.lblClientOrderName));
        assertEquals("3 - Verde\n2 - Oaxaqueño\n", text(mine, R.id.lblProductsOrder));
        assertEquals("5", text(mine, R.id.txtTotalProducts));
        assertEquals("$95.00", text(mine, R.id.lblTotalOrder));
        // mine has an advance of 50 on a total of 95, so both amounts show, leaving 95 − 50 = 45
        // to pay.
        assertTrue(shown(mine, R.id.lblAnticipo) && shown(mine, R.id.lblPorLiquidarItem));
        assertEquals("$50.00", text(mine, R.id.lblAnticipo));
        assertEquals("$45.00", text(mine, R.id.lblPorLiquidarItem));
        assertTrue(shown(mine, R.id.lblNotesOrder));
        assertEquals("Sin cebolla", text(mine, R.id.lblNotesOrder));
        assertTrue(shown(mine, R.id.imgBtnItemPhone));

        assertEquals("Cliente atMyPlace", text(other, R.id.lblClientOrderName));
        assertEquals("Mercado Juárez", text(other, R.id.lblPlaceOrder));
        assertEquals("3 - Verde\n", text(other, R.id.lblProductsOrder));
        // An advance of 0 hides the amounts and their titles, and empty notes and an empty phone
        // hide those parts too.
        assertFalse(shown(other, R.id.lblAnticipo) || shown(other, R.id.lblPorLiquidarItem)
                || shown(other, R.id.lblAnticipoTitle) || shown(other, R.id.lblPorLiquidarTitle));
        assertFalse(shown(other, R.id.lblNotesOrder) || shown(other, R.id.lblNotasTitulo));
        assertFalse(shown(other, R.id.imgBtnItemPhone));

        mine.findViewById(R.id.imgBtnItemPhone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button opens the dialer with the stored phone rather than placing the call.
        assertEquals("tel:5599887766", dial.getDataString());

        other.findViewById(R.id.btnMoreOrder).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.resource_item_edit, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderFormActivity.class.getName(), edit.getComponent().getClassName());
        // Editing passes the order as a serializable extra equal to the stored document.
        assertEquals(document("orders", "atMyPlace", Order.class), edit.getSerializableExtra("order"));

        mine.findViewById(R.id.btnMoreOrder).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.resource_item_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deleting only sets visible to false; the document stays in the store, and the list drops
        // the row at once.
        assertFalse(document("orders", "mine", Order.class).getVisible());
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(1, rv.getChildCount());
        assertEquals("Cliente atMyPlace", text(rv.getChildAt(0), R.id.lblClientOrderName));
    }

    @Test
    public void withoutStoredPlaceOnlyOwnOrdersAreListed() {
        startSignedIn();
        // With no stored place, only the seller's own orders are listed, so the other seller's
        // order at Mercado Juárez no longer appears.
        prefs().edit().remove("userPlace").commit();
        sampleOrders();
        RecyclerView rv = openOrders();

        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Cliente mine", text(rv.getChildAt(0), R.id.lblClientOrderName));

        // Deleting, then leaving the app before the update answers.
        rv.getChildAt(0).findViewById(R.id.btnMoreOrder).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.resource_item_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().destroy();
        idle();
        // The hide still reaches the store after the activity is gone.
        assertFalse(document("orders", "mine", Order.class).getVisible());
    }
}
