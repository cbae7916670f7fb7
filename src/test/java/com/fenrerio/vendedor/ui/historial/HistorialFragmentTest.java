/*
 * Drives the seller app under Robolectric against the test store that AppTestBase provides. Sales
 * are either made through CajaActivity or written straight into the "transactions" collection. The
 * history tab of MainActivity is then opened, and its RecyclerView rows are read by view id. A
 * revert goes through the row's overflow button, a popup menu item and a confirmation dialog, and
 * the seller's "today" document is then read back to check which counters moved. The list is
 * forced into a full layout before any row is read, because rows are found only through view
 * holders that exist after layout.
 */
package com.fenrerio.vendedor.ui.historial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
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
import com.fenrerio.vendedor.ui.CajaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** Today's transactions of the signed-in seller: rows by kind, and reverting an own sale. */
public class HistorialFragmentTest extends AppTestBase {

    /**
     * Starts MainActivity, lets pending store answers arrive, switches to the history tab and lays
     * the list out, so every test reads its rows from a fully bound list.
     */
    private static RecyclerView openHistorial() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        openTab(activity, R.id.navigation_messages);
        RecyclerView rv = activity.findViewById(R.id.rvTransactions);
        layout(rv);
        return rv;
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 20000 pixels with EXACTLY specs. The tall
     * height leaves room for all ten rows of the largest test, so findViewHolderForAdapterPosition
     * finds a holder for each position. It is called again after a revert so that the changed rows
     * are rebound.
     */
    private static void layout(RecyclerView rv) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
    }

    /**
     * Fails with the position in the message when no holder exists, which happens if the list was
     * not laid out or the position is past the item count.
     */
    private static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Reverts the row's transaction; meanwhile runs before the revert's answers arrive. */
    private static void revert(RecyclerView rv, int position, Runnable meanwhile) {
        // Clicking the overflow button opens a popup menu, and performing the revert item on the
        // latest popup shows the confirmation dialog checked below.
        row(rv, position).findViewById(R.id.btnTransactionMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.transaction_revert, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Revertir transacción", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (dialog.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
        meanwhile.run();
        // layout idles first, which delivers the revert's answers and any change made by
        // meanwhile, and then rebinds the rows.
        layout(rv);
    }

    private static void sell(String quantity, int product, boolean didiCard) {
        CajaActivity caja = Robolectric.buildActivity(CajaActivity.class).setup().get();
        idle();
        // Each digit presses the keypad button at index c - '0' of the array, so quantities may
        // use only the digits 0 to 5. A higher digit indexes past the six buttons and throws.
        for (char c : quantity.toCharArray()) {
            caja.findViewById(new int[]{R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5}[c - '0']).performClick();
        }
        caja.findViewById(product).performClick();
        // A Didi card sale presses btnDidi before saving, and then accepts the dialog that saving
        // opens in that case.
        if (didiCard) caja.findViewById(R.id.btnDidi).performClick();
        caja.findViewById(R.id.btnSave).performClick();
        if (didiCard) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static UserResume today() {
        return document("today", "seller1", UserResume.class);
    }

    private static ProductsSellers verde(UserResume resume) {
        for (ProductsSellers p : resume.getAssigned()) {
            if (p.getId().equals("verde")) return p;
        }
        // The seller's assigned products must include verde; if it is absent, the test fails here.
        throw new AssertionError();
    }

    @Test
    public void listsTodaysSalesNewestFirstAndRevertsOne() throws Exception {
        signIn("seller1", "Ana López");
        sell("2", R.id.btnProduct1, true);
        // Sales made through CajaActivity take their date from the clock, so a short pause keeps
        // the two dates apart and their order fixed.
        Thread.sleep(5);
        sell("5", R.id.btnProduct1, false);
        UserResume sold = today();
        // Only the 5 cash tamales count toward sold, at $75. The 2 Didi card tamales, $36, are
        // kept out of it.
        assertEquals(58, sold.getRemaining_total());
        assertEquals(75.0, sold.getSold(), 0.001);

        RecyclerView rv = openHistorial();
        assertEquals(2, rv.getAdapter().getItemCount());
        // Adapter positions run oldest first, yet the newest sale at position 1 is drawn above
        // position 0, so the list shows the sales in reverse of adapter order.
        View newest = row(rv, 1);
        View older = row(rv, 0);
        assertTrue("newest on top", newest.getTop() < older.getTop());
        assertEquals("Venta", text(newest, R.id.lblTransactionTitle));
        assertEquals("Vendiste 5 tamales por un total de $75.00", text(newest, R.id.lblTransactionMessage));
        assertEquals("Venta", text(older, R.id.lblTransactionTitle));
        assertEquals("Vendiste 2 tamales por un total de $36.00 para Didi pagado con tarjeta", text(older, R.id.lblTransactionMessage));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.btnTransactionMore).getVisibility());

        // An admin adds stock while the revert is on its way: the revert keeps that change.
        revert(rv, 1, () -> FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").update("assigned_total", 70));
        // Worked figures: the 5 reverted tamales come back, so remaining goes from 58 + 5 = 63 and
        // verde returns to 18. sold drops from 75 to 0, and the Didi card $36 is untouched.
        // assigned_total shows the 70 written in between, not the value read before it.
        UserResume restored = today();
        assertEquals(70, restored.getAssigned_total());
        assertEquals(63, restored.getRemaining_total());
        assertEquals(0.0, restored.getSold(), 0.001);
        assertEquals(36.0, restored.getSoldDidiCard(), 0.001);
        assertEquals(18, verde(restored).getRemaining());
        // The reverted row keeps its position, gains the CANCELADA suffix and loses its overflow
        // button, while the older sale stays a plain Venta.
        assertEquals("Venta - CANCELADA", text(row(rv, 1), R.id.lblTransactionTitle));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.btnTransactionMore).getVisibility());
        assertEquals("Venta", text(row(rv, 0), R.id.lblTransactionTitle));
    }

    /**
     * Shared by every call of write and never reset, so dates keep increasing across tests. It
     * starts from the current time so that the written dates lie just after now.
     */
    private static long clock = System.currentTimeMillis();

    /** A transaction of seller1's list, written as the other writers do; each one a second newer. */
    private static Transaction write(String id, int type, String generatedBy, int totalProducts) {
        Transaction t = new Transaction();
        t.setTransactionID(id);
        t.setType(type);
        t.setGeneratedUserID(generatedBy);
        // Only seller1 is named Ana López; any other generator gets the name Beto Ruiz, matching
        // the seller2 participant.
        t.setGeneratedUserName(generatedBy.equals("seller1") ? "Ana López" : "Beto Ruiz");
        t.setTransactionParticipants(Arrays.asList("seller1", "seller2"));
        t.setTransactionTotalProducts(totalProducts);
        t.setProductsList(new ArrayList<>(Arrays.asList(new TransferProduct("verde", "Verde", totalProducts, 15.0, 18.0, 1))));
        t.setForUserName("Beto Ruiz");
        // Each transaction is dated one second after the previous one, so adapter positions follow
        // the write order.
        clock += 1000;
        t.setDate(new Date(clock));
        return t;
    }

    private static void save(Transaction t) {
        // The document id is the transaction id, so a later read by id, such as didiCard, finds
        // it.
        FirebaseAdmin.getFirestoreReference().collection("transactions").document(t.getTransactionID()).set(t);
        idle();
    }

    private static void sale(String id, int typeSell, double total, int products) {
        // Written with type 3, which the list titles Venta. typeSell picks the payment kind, and
        // the ids cash, didiCash and didiCard name kinds 0, 1 and 2.
        Transaction t = write(id, 3, "seller1", products);
        t.setTransactionTypeSell(typeSell);
        t.setTransactionTotalMoney(total);
        save(t);
    }

    @Test
    public void revertTakesBackOnlyTheFiguresOfItsPaymentKind() {
        signIn("seller1", "Ana López");
        UserResume resume = today();
        // Seeds today's figures as if the three sales below had been made: remaining 57 with verde
        // at 12, and sold $100, from which the cash $75 and the Didi cash $18 are later taken. The
        // Didi card $36 for 2 tamales is kept apart.
        verde(resume).setRemaining(12);
        resume.setRemaining_total(57);
        resume.setSold(100.0);
        resume.setSoldDidi(18.0);
        resume.setProductsSellDidi(1);
        resume.setSoldDidiCard(36.0);
        resume.setProductsSellDidiCard(2);
        FirebaseAdmin.getFirestoreReference().collection("today").document("seller1").set(resume);
        sale("cash", 0, 75.0, 5);
        sale("didiCash", 1, 18.0, 1);
        sale("didiCard", 2, 36.0, 2);
        RecyclerView rv = openHistorial();

        // Cash sale: 5 tamales come back, so remaining becomes 57 + 5 = 62 and verde 12 + 5 = 17.
        // sold falls 100 − 75 = 25, and both Didi figures are untouched.
        revert(rv, 0, () -> {});
        resume = today();
        assertEquals(62, resume.getRemaining_total());
        assertEquals(17, verde(resume).getRemaining());
        assertEquals(25.0, resume.getSold(), 0.001);
        assertEquals(18.0, resume.getSoldDidi(), 0.001);
        assertEquals(1, resume.getProductsSellDidi());
        assertEquals(36.0, resume.getSoldDidiCard(), 0.001);
        assertEquals(2, resume.getProductsSellDidiCard());

        // Didi cash sale: 1 tamal comes back, giving 63 and 18. Its $18 comes off both sold (25 −
        // 18 = 7) and soldDidi, and its product count drops to 0.
        revert(rv, 1, () -> {});
        resume = today();
        assertEquals(63, resume.getRemaining_total());
        assertEquals(18, verde(resume).getRemaining());
        assertEquals(7.0, resume.getSold(), 0.001);
        assertEquals(0.0, resume.getSoldDidi(), 0.001);
        assertEquals(0, resume.getProductsSellDidi());
        assertEquals(36.0, resume.getSoldDidiCard(), 0.001);

        // Didi card sale: 2 tamales come back, giving 65 and 20, and only the card figures fall to
        // zero. sold stays at 7 because card sales were never in it.
        revert(rv, 2, () -> {});
        resume = today();
        assertEquals(65, resume.getRemaining_total());
        assertEquals(20, verde(resume).getRemaining());
        assertEquals(7.0, resume.getSold(), 0.001);
        assertEquals(0.0, resume.getSoldDidiCard(), 0.001);
        assertEquals(0, resume.getProductsSellDidiCard());
        // The revert marks the transaction document itself as canceled, recording the seller who
        // reverted it, rather than deleting it.
        Transaction canceled = document("transactions", "didiCard", Transaction.class);
        assertTrue(canceled.getTransactionCanceled());
        assertEquals("seller1", canceled.getTransactionCanceledUserID());
    }

    @Test
    public void rowsShowTitleMessageStatusAndRevertMenuByKind() {
        signIn("seller1", "Ana López");
        // The initial assignment and the withdrawal carry the admin flag and the admin's name.
        Transaction initial = write("initial", 0, "seller1", 65);
        initial.setTransactionGenerateForAdmin(true);
        initial.setTransactionGenerateAdminName("Don Admin");
        save(initial);
        Transaction withdrawal = write("withdrawal", 2, "seller1", 3);
        withdrawal.setTransactionGenerateForAdmin(true);
        withdrawal.setTransactionGenerateAdminName("Don Admin");
        save(withdrawal);
        Transaction canceled = write("canceled", 3, "seller1", 1);
        canceled.setTransactionTotalMoney(15.0);
        canceled.setTransactionCanceled(true);
        save(canceled);
        // A transfer generated by seller2 appears in seller1's list through the participants list,
        // and reads as received.
        save(write("othersTransfer", 4, "seller2", 2));
        // Type 6 rows differ only by authorization. No authorizer means waiting, an authorizer
        // with authorized true means accepted, and an authorizer alone means denied.
        save(write("waiting", 6, "seller1", 2));
        Transaction authorized = write("authorized", 6, "seller1", 1);
        authorized.setAuthorized(true);
        authorized.setAuthorizedBy("Don Admin");
        save(authorized);
        Transaction denied = write("denied", 6, "seller1", 2);
        denied.setAuthorizedBy("Don Admin");
        save(denied);
        sale("own", 0, 15.0, 1);
        Transaction adminSale = write("adminSale", 3, "seller1", 2);
        adminSale.setTransactionTotalMoney(30.0);
        adminSale.setTransactionGenerateForAdmin(true);
        adminSale.setTransactionGenerateAdminName("Don Admin");
        save(adminSale);
        save(write("ownTransfer", 4, "seller1", 2));
        RecyclerView rv = openHistorial();
        assertEquals(10, rv.getAdapter().getItemCount());

        // One entry per adapter position, in write order: the title, the message, and the date
        // label's text up to its last line break. That leading part is the status line for
        // authorized and denied transfers and is empty otherwise.
        String[][] expected = {
                {"Asignación inicial", "El administrador te asignó 65 tamales a tu cuenta", ""},
                {"Retiro de producto", "El administrador te retiró 3 tamales de tu cuenta", ""},
                {"Venta - CANCELADA", "Vendiste 1 tamal por un total de $15.00", ""},
                {"Transferencia de producto", "Beto Ruiz te transfirió 2 tamales", ""},
                {"Transferencia esperando autorización", "Esperando autorización para transferir 2 tamales a Beto Ruiz", ""},
                {"Transferencia autorizada", "Transferiste 1 tamal a Beto Ruiz", "Autorizada por Don Admin\n"},
                {"Transferencia no autorizada", "Denegaron tu transacción de 2 tamales a Beto Ruiz, los productos se regresaron a tu cuenta", "Denegada por Don Admin\n"},
                {"Venta", "Vendiste 1 tamal por un total de $15.00", ""},
                {"Venta", "Vendiste 2 tamales por un total de $30.00", ""},
                {"Transferencia de producto", "Transferiste 2 tamales a Beto Ruiz", ""},
        };
        for (int i = 0; i < expected.length; i++) {
            View row = row(rv, i);
            assertEquals(expected[i][0], text(row, R.id.lblTransactionTitle));
            assertEquals(expected[i][1], text(row, R.id.lblTransactionMessage).trim());
            String date = text(row, R.id.lblTransactionDate);
            // Only the text before the final newline of the date label is compared, and the whole
            // label serves as the failure message.
            assertEquals(date, expected[i][2], date.substring(0, date.lastIndexOf('\n') + 1));
            // Rows 0, 1 and 8 are the ones written with the admin flag, so only they show the
            // admin name.
            boolean admin = i <= 1 || i == 8;
            assertEquals(expected[i][0], admin ? View.VISIBLE : View.GONE, row.findViewById(R.id.lblTransactionAdminName).getVisibility());
            // Only row 7, seller1's own sale that is neither canceled nor admin-generated, offers
            // the revert menu. The canceled sale, the admin's sale and the transfers do not.
            assertEquals(expected[i][0], i == 7 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btnTransactionMore).getVisibility());
        }
        assertEquals("Operación realizada por Don Admin", text(row(rv, 8), R.id.lblTransactionAdminName));
    }
}
