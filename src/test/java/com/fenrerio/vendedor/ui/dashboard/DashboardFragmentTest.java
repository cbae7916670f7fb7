/*
 * Runs MainActivity's dashboard tab for a signed-in seller over the sample data. It checks the
 * summary card and how the card follows live updates to seller1's today document. It also checks
 * the sale and transfer buttons with their success messages, the screen shown when a seller has no
 * summary, and the nearest-place lookup. Helpers sign in and start the activity, read labels and
 * visibility, update fields of seller1's document, and set the last known GPS location that the
 * place lookup reads.
 */
package com.fenrerio.vendedor.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.UserResume;
import com.fenrerio.vendedor.ui.CajaActivity;
import com.fenrerio.vendedor.ui.transfer.TransferProductActiviy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Today's summary and the nearest place: DashboardFragment in MainActivity. */
public class DashboardFragmentTest extends AppTestBase {

    private static MainActivity start(String userID) {
        // The name is fixed; the card shows the name from the summary instead, as the Ana López
        // check proves.
        signIn(userID, "Vendedor");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void update(String field, Object value) {
        // Always targets seller1's document; the idle lets the screen's update run before the
        // caller asserts.
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").update(field, value);
        idle();
    }

    private static void setLocation(double latitude, double longitude) {
        // Stamps the fix with the current time and stores it as the GPS provider's last known
        // location, where the place lookup finds it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void summaryIsShownAndFollowsChanges() {
        MainActivity activity = start("seller1");
        assertEquals("Ana López", text(activity, R.id.labSellerNameResume));
        assertEquals("Mercado Juárez", text(activity, R.id.lblSellerPlace));
        // The sample summary starts with 65 remaining and nothing sold, so the Didi labels and the
        // daily bonus card stay hidden.
        assertEquals("65", text(activity, R.id.lblRemaining));
        assertEquals("0", text(activity, R.id.lblSell));
        assertEquals("$0.00", text(activity, R.id.lblSold));
        assertTrue(!shown(activity, R.id.lblSellDidi) && !shown(activity, R.id.lblSellDidiTarjeta) && !shown(activity, R.id.cvBonoDiario));
        assertTrue(shown(activity, R.id.btnTraspasar) && shown(activity, R.id.fabRegistrarVenta));
        RecyclerView grid = activity.findViewById(R.id.listResumeUserAssignement);
        // Cells read as the name and then remaining/assigned, in the order Verde, Rojo, Rajas,
        // Dulce, Oaxaqueño.
        assertEquals("[Verde, 20/20, Rojo, 20/20, Rajas, 10/10, Dulce, 10/10, Oaxaqueño, 5/5]", texts(grid).toString());

        // Three fields change at once: the sold count shows 65 - 19 = 46, the money shows two
        // decimals, and a nonzero productsSellDidi reveals the Didi cash labels while the card
        // labels stay hidden.
        Map<String, Object> sold = new HashMap<>();
        sold.put("remaining_total", 19);
        sold.put("sold", 690.5);
        sold.put("productsSellDidi", 2);
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").update(sold);
        idle();
        assertEquals("46", text(activity, R.id.lblSell));
        assertEquals("$690.50", text(activity, R.id.lblSold));
        assertTrue(shown(activity, R.id.lblSellDidi) && shown(activity, R.id.lblTitleDidiEfectivo));
        assertTrue(!shown(activity, R.id.lblSellDidiTarjeta) && !shown(activity, R.id.lblTitleDidiTarjeta));
        assertTrue(shown(activity, R.id.cvBonoDiario));
        // Only remaining_total changes between these checks: at 19 the bonus card shows, at 20 it
        // hides.
        update("remaining_total", 20);
        assertTrue(!shown(activity, R.id.cvBonoDiario));
        update("remaining_total", 0);
        // With nothing left, the transfer button hides.
        assertTrue(!shown(activity, R.id.btnTraspasar));
        // Another tab replaces the dashboard's view, which stops following the summary.
        TextView remaining = activity.findViewById(R.id.lblRemaining);
        openTab(activity, R.id.navigation_orders);
        // The label obtained before the tab switch keeps 0 after remaining_total becomes 5.
        update("remaining_total", 5);
        assertEquals("0", remaining.getText().toString());
    }

    @Test
    public void saleAndTransferButtonsOpenTheirScreensAndReportSuccess() {
        MainActivity activity = start("seller1");
        // The sale button starts CajaActivity for a result; RESULT_OK puts the success message
        // among the dashboard's visible texts.
        activity.findViewById(R.id.fabRegistrarVenta).performClick();
        Intent sale = shadowOf(activity).getNextStartedActivity();
        assertEquals(CajaActivity.class.getName(), sale.getComponent().getClassName());
        shadowOf(activity).receiveResult(sale, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Venta registrada exitosamente"));

        activity.findViewById(R.id.btnTraspasar).performClick();
        Intent transfer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransferProductActiviy.class.getName(), transfer.getComponent().getClassName());
        // The transfer screen receives the seller's id in the sellerID extra.
        assertEquals("seller1", transfer.getStringExtra("sellerID"));
        shadowOf(activity).receiveResult(transfer, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Transferencia de producto exitosa"));
    }

    @Test
    public void withoutSummaryOnlyTheNotTodayLabelShows() {
        // nobody has no today document, so only lblNotToday shows and the day card and the sale
        // button stay hidden.
        MainActivity activity = start("nobody");
        assertTrue(shown(activity, R.id.lblNotToday));
        assertTrue(!shown(activity, R.id.cvDay) && !shown(activity, R.id.fabRegistrarVenta));
    }

    @Test
    public void nearestPlaceIsStoredAndWrittenAtMostEveryThreeMinutes() {
        // Permission is granted before start, so the lookup runs during start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setLocation(19.4421, -99.1499);
        MainActivity activity = start("seller1");
        // The place nearest the set location is written to the summary, to the place preference
        // and to the card label, and placeCheck records the time of the check.
        assertEquals("Plaza Centro", document("today", "seller1", UserResume.class).getPlace());
        assertEquals("Plaza Centro", prefs().getString("place", null));
        assertEquals("Plaza Centro", text(activity, R.id.lblSellerPlace));
        long checked = prefs().getLong("placeCheck", 0);
        assertTrue(checked > 0);

        // Moving does not change the place at once: the next summary update still falls within
        // three minutes of placeCheck.
        setLocation(19.3781, -99.1779);
        update("sold", 15.0);
        assertEquals("Plaza Centro", document("today", "seller1", UserResume.class).getPlace());
        // Moving placeCheck back by 180000 ms, three minutes, lets the next update look again and
        // write Parque Hundido.
        prefs().edit().putLong("placeCheck", checked - 180000).commit();
        update("sold", 30.0);
        assertEquals("Parque Hundido", document("today", "seller1", UserResume.class).getPlace());
    }
}
