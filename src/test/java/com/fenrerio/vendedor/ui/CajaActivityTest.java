/*
 * Exercises CajaActivity, the sale screen, for seller1 and seller2 from the sample data. Helpers
 * tap keypad digits and product buttons, read labels, and look up products in the saved summary
 * and transaction. The tests cover the keypad limits and a two-product cash sale saved to today's
 * summary and the transactions collection, followed by a change calculation. They also cover a
 * Didi sale booked as card or cash through a dialog, a sale surviving an activity restart, refused
 * empty or oversized sales, and the low-stock notification flags.
 */
package com.fenrerio.vendedor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fenrerio.admin.models.TransferProduct;
import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.Transaction;
import com.fenrerio.vendedor.models.UserResume;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

/** Cash register: keypad, product buttons, saving a sale to today's summary and transactions, change. */
public class CajaActivityTest extends AppTestBase {

    private static CajaActivity start() {
        // setup brings the activity to resumed; the idle lets it load the seller's summary and
        // label the product buttons.
        CajaActivity activity = Robolectric.buildActivity(CajaActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so this also checks the
        // button is wired; the idle then runs what the click queued.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps a typed character to its key; a character
     * that is not a digit falls outside the array and throws.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            click(activity, DIGITS[c - '0']);
        }
    }

    /** Types the quantity, then taps the product button. */
    private static void add(Activity activity, String quantity, int productButton) {
        type(activity, quantity);
        click(activity, productButton);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the product by id in the summary's assigned list, failing the test instead of
     * returning null when it is absent.
     */
    private static ProductsSellers assigned(UserResume resume, String id) {
        for (ProductsSellers p : resume.getAssigned()) {
            if (p.getId().equals(id)) return p;
        }
        throw new AssertionError("not assigned: " + id);
    }

    /**
     * Quantity of one product in a transaction, or 0 when the product is not in it.
     */
    private static int quantity(List<TransferProduct> products, String id) {
        for (TransferProduct p : products) {
            if (p.getId().equals(id)) return p.getQuantity();
        }
        return 0;
    }

    /**
     * Fails unless exactly one transaction exists, so a sale saved twice is caught as well.
     */
    private static Transaction onlyTransaction() {
        List<Transaction> all = documents("transactions", Transaction.class);
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void sellTwoProductsSavesSummaryAndTransactionThenCountsChange() {
        signIn("seller1", "Ana López");
        CajaActivity activity = start();
        // Each button shows the product's name and its remaining count with a trailing space;
        // seller1 starts at 20, 20, 10 and 5 for these.
        assertEquals("Verde\n(20) ", text(activity, R.id.btnProduct1));
        assertEquals("Rojo\n(20) ", text(activity, R.id.btnProduct2));
        assertEquals("Rajas\n(10) ", text(activity, R.id.btnProduct3));
        assertEquals("Oaxaqueño\n(5) ", text(activity, R.id.btnProduct5));

        // Keypad: leading 0 replaced, at most 6 digits, Borrar deletes one, the last one back to "0".
        type(activity, "01234567");
        // The 0 leaves the display at 0, so 1 replaces it; 7 arrives as the seventh digit and is
        // ignored.
        assertEquals("123456", text(activity, R.id.lblIngresoProducto));
        click(activity, R.id.btnBorrar);
        assertEquals("12345", text(activity, R.id.lblIngresoProducto));
        for (int i = 0; i < 5; i++) click(activity, R.id.btnBorrar);
        assertEquals("0", text(activity, R.id.lblIngresoProducto));

        // 3 Verde and 2 Rojo make 5 items for $75.00, that is $15 each; the keypad returns to 0
        // after each add, and the Verde button already shows 20 - 3 = 17.
        add(activity, "3", R.id.btnProduct1);
        add(activity, "2", R.id.btnProduct2);
        assertEquals("5", text(activity, R.id.lblNumProductos));
        assertEquals("$75.00", text(activity, R.id.lblTotalCaja));
        assertEquals("0", text(activity, R.id.lblIngresoProducto));
        assertEquals("Verde\n(17) ", text(activity, R.id.btnProduct1));

        // Saving lowers remaining_total from 65 to 60 and books $75 as sold with Didi untouched;
        // each product sold loses its quantity, while Rajas keeps 10.
        click(activity, R.id.btnSave);
        UserResume resume = document("today", "seller1", UserResume.class);
        assertEquals(60, resume.getRemaining_total());
        assertEquals(75.0, resume.getSold(), 0.001);
        assertEquals(0.0, resume.getSoldDidi(), 0.001);
        assertEquals(17, assigned(resume, "verde").getRemaining());
        assertEquals(18, assigned(resume, "rojo").getRemaining());
        assertEquals(10, assigned(resume, "rajas").getRemaining());

        // One transaction: type 3, sell type 0 for this plain sale, seller1 as sole participant
        // and generator, $75 for 5 items, one entry per product, and notify off since no product
        // fell low.
        Transaction transaction = onlyTransaction();
        assertEquals(3, transaction.getType());
        assertEquals(0, transaction.getTransactionTypeSell());
        assertEquals(Collections.singletonList("seller1"), transaction.getTransactionParticipants());
        assertEquals("seller1", transaction.getGeneratedUserID());
        assertEquals(75.0, transaction.getTransactionTotalMoney(), 0.001);
        assertEquals(5, transaction.getTransactionTotalProducts());
        assertEquals(2, transaction.getProductsList().size());
        assertEquals(3, quantity(transaction.getProductsList(), "verde"));
        assertEquals(2, quantity(transaction.getProductsList(), "rojo"));
        assertFalse(transaction.getNotify());
        // The screen stays open after the first save to take the client's payment.
        assertFalse(activity.isFinishing());

        // Change: the client pays 100.
        assertEquals("Cliente pagó:", text(activity, R.id.lblIngresoProducto));
        type(activity, "100");
        // Typed digits are appended after the prompt, so the label holds both.
        assertEquals("Cliente pagó:100", text(activity, R.id.lblIngresoProducto));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblCambio).getVisibility());
        // Change is payment minus total: 100 - 75 = 25, shown as $25.00.
        assertEquals("$25.00", text(activity, R.id.lblCambio));

        // The second save closes the screen with RESULT_OK and writes no second transaction.
        click(activity, R.id.btnSave);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, documents("transactions", Transaction.class).size());
    }

    @Test
    public void didiSaleAsksPaymentKindAndBooksCardApartFromCash() {
        signIn("seller1", "Ana López");
        CajaActivity card = start();
        add(card, "2", R.id.btnProduct1);
        assertEquals("$30.00", text(card, R.id.lblTotalCaja));
        click(card, R.id.btnDidi);
        // The Didi price raises 2 Verde from $30.00 to $36.00, $18 each instead of $15.
        assertEquals("$36.00", text(card, R.id.lblTotalCaja));
        click(card, R.id.btnSave);
        // For a Didi sale, saving first asks for the payment kind; nothing is written until a
        // button is chosen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selecciona el tipo de pago", shadowOf(dialog).getMessage().toString());
        assertEquals("Tarjeta", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Tarjeta books the sale only under soldDidiCard and productsSellDidiCard, so sold and
        // soldDidi stay 0, and remaining_total drops from 65 to 63.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        UserResume resume = document("today", "seller1", UserResume.class);
        assertEquals(63, resume.getRemaining_total());
        assertEquals(36.0, resume.getSoldDidiCard(), 0.001);
        assertEquals(2, resume.getProductsSellDidiCard());
        assertEquals(0.0, resume.getSold(), 0.001);
        assertEquals(0.0, resume.getSoldDidi(), 0.001);
        assertEquals(18, assigned(resume, "verde").getRemaining());
        Transaction transaction = onlyTransaction();
        // Sell type 2 marks this card sale in the transaction.
        assertEquals(2, transaction.getTransactionTypeSell());
        assertEquals(36.0, transaction.getTransactionTotalMoney(), 0.001);
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

        // A second screen starts from the saved summary, so Verde now shows 18.
        CajaActivity cash = start();
        assertEquals("Verde\n(18) ", text(cash, R.id.btnProduct1));
        // Here Didi is switched on before the product is added, and the single Rojo still costs
        // $18.
        click(cash, R.id.btnDidi);
        add(cash, "1", R.id.btnProduct2);
        assertEquals("$18.00", text(cash, R.id.lblTotalCaja));
        click(cash, R.id.btnSave);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Efectivo", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Efectivo adds the $18 to both sold and soldDidi and one item to productsSellDidi, keeps
        // the earlier card totals, and lowers remaining_total from 63 to 62.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        resume = document("today", "seller1", UserResume.class);
        assertEquals(62, resume.getRemaining_total());
        assertEquals(18.0, resume.getSold(), 0.001);
        assertEquals(18.0, resume.getSoldDidi(), 0.001);
        assertEquals(1, resume.getProductsSellDidi());
        assertEquals(36.0, resume.getSoldDidiCard(), 0.001);
        assertEquals(2, resume.getProductsSellDidiCard());
        assertTrue(cash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cash).getResultCode());
    }

    @Test
    public void saleStaysOffTheRemainingWhenTheScreenRestartsMidSale() {
        signIn("seller1", "Ana López");
        ActivityController<CajaActivity> controller = Robolectric.buildActivity(CajaActivity.class).setup();
        idle();
        CajaActivity activity = controller.get();
        add(activity, "3", R.id.btnProduct1);
        // The full pause-to-resume cycle must neither give the in-progress quantity back to the
        // button nor take it off twice: Verde shows 17, and the saved count is 20 - 3 = 17.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("Verde\n(17) ", text(activity, R.id.btnProduct1));
        click(activity, R.id.btnSave);
        assertEquals(17, assigned(document("today", "seller1", UserResume.class), "verde").getRemaining());
    }

    @Test
    public void emptySaleAndQuantityAboveRemainingAreRefused() {
        signIn("seller1", "Ana López");
        CajaActivity activity = start();
        click(activity, R.id.btnSave);
        // The refusal message is read from the window's visible texts.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Añade primero un producto a la lista"));

        // Oaxaqueño has 5 left, so 6 is refused: the item count stays 0 and the button keeps 5.
        add(activity, "6", R.id.btnProduct5);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("La venta supera tu restante para este producto"));
        assertEquals("0", text(activity, R.id.lblNumProductos));
        assertEquals("Oaxaqueño\n(5) ", text(activity, R.id.btnProduct5));

        // The list is still empty, so saving writes no transaction and the summary keeps
        // remaining_total at 65.
        click(activity, R.id.btnSave);
        assertFalse(activity.isFinishing());
        assertTrue(documents("transactions", Transaction.class).isEmpty());
        assertEquals(65, document("today", "seller1", UserResume.class).getRemaining_total());
    }

    @Test
    public void saleLeavingAQuarterOrLessNotifiesThatProductOnly() {
        // seller2 has no Dulce: its button is off and Oaxaqueño stays on the fifth button.
        signIn("seller2", "Beto Ruiz");
        CajaActivity activity = start();
        // A product the seller lacks shows (0) without the trailing space, and its button is
        // disabled.
        assertEquals("Dulce\n(0)", text(activity, R.id.btnProduct4));
        assertFalse(activity.findViewById(R.id.btnProduct4).isEnabled());
        assertEquals("Oaxaqueño\n(5) ", text(activity, R.id.btnProduct5));

        add(activity, "4", R.id.btnProduct5); // 5 assigned: 1 left, threshold 5*25/100 = 1
        add(activity, "11", R.id.btnProduct1); // 15 assigned: 4 left, threshold 3
        // Oaxaqueño ends at 1, not above its threshold of 1, so it is flagged; Verde ends at 4,
        // above its threshold of 3, so it is not; Rojo was not sold and stays unflagged.
        click(activity, R.id.btnSave);

        UserResume resume = document("today", "seller2", UserResume.class);
        assertEquals(1, assigned(resume, "oaxaca").getRemaining());
        assertTrue(assigned(resume, "oaxaca").getNotificated());
        assertEquals(4, assigned(resume, "verde").getRemaining());
        assertFalse(assigned(resume, "verde").getNotificated());
        assertFalse(assigned(resume, "rojo").getNotificated());
        Transaction transaction = onlyTransaction();
        // The transaction sets notify and lists only the flagged product.
        assertTrue(transaction.getNotify());
        assertEquals(1, transaction.getProductsNotify().size());
        assertEquals("oaxaca", transaction.getProductsNotify().get(0).getId());
    }
}
