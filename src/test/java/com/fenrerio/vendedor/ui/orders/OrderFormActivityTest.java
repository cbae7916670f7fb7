/*
 * Exercises the order form under Robolectric. The form is opened either from the orders tab's
 * floating button or with a direct intent, and its fields are filled through their views and
 * picker dialogs. Saving writes to the "orders" collection of the test store, which is then read
 * back. Product rows come from the products list and place choices from the places list that
 * FirebaseAdmin loads, so those lists are loaded before the form starts in the direct-intent
 * tests. An intent carrying an "order" extra opens the form on that document, and saving then
 * updates it.
 */
package com.fenrerio.vendedor.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrerio.vendedor.AppTestBase;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.MainActivity;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.Order;
import com.fenrerio.vendedor.models.OrderProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Creating and editing an order: OrderFormActivity. */
public class OrderFormActivityTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers as typing would, which the advance formatting and
     * total checks rely on.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Uses the row's child index as the product position, which holds while all five rows are on
     * screen.
     */
    private static EditText quantity(Activity activity, int row) {
        RecyclerView rv = activity.findViewById(R.id.rvProductsOrderAssign);
        return rv.getChildAt(row).findViewById(R.id.txtInputQuantityText);
    }

    private static OrderFormActivity start(Intent intent) {
        OrderFormActivity form = Robolectric.buildActivity(OrderFormActivity.class, intent).setup().get();
        idle();
        return form;
    }

    /**
     * Asks FirebaseAdmin for the products and places lists and idles, so their answers arrive
     * before the form reads them.
     */
    private static Intent formIntent() {
        FirebaseAdmin.getProductsList();
        FirebaseAdmin.getPlacesList();
        idle();
        return new Intent(RuntimeEnvironment.getApplication(), OrderFormActivity.class);
    }

    /**
     * Tomorrow at the current time of day, which the date picker's minimum of now allows.
     */
    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    /**
     * Returns the hour field's text after confirming the picker, so the caller sees how the picked
     * time was rounded.
     */
    private static String pickHour(Activity form, int hour, int minute) {
        form.findViewById(R.id.txtHour).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text(form, R.id.txtHour);
    }

    /** Saves the form, which closes with RESULT_OK, and reads back the one order in the store. */
    private static Order saveTheOnlyOrder(OrderFormActivity form) {
        form.findViewById(R.id.btnSaveOrder).performClick();
        idle();
        // Requires the form to finish with RESULT_OK and the store to hold exactly one order, so
        // an edit that created a second document fails here.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        List<Order> saved = documents("orders", Order.class);
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    @Test
    public void newOrderFromTheOrdersTabIsSavedWithItsLinesAndTotals() {
        // The advance is in pesos whatever the phone's language.
        Locale.setDefault(Locale.GERMANY);
        signIn("seller1", "Ana López");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The floating button starts the form through an intent, which Robolectric records instead
        // of launching. The test then starts the form itself with that intent.
        openTab(main, R.id.navigation_orders).getView().findViewById(R.id.fabOrderForm).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderFormActivity.class.getName(), started.getComponent().getClassName());
        OrderFormActivity form = start(started);

        RecyclerView rv = form.findViewById(R.id.rvProductsOrderAssign);
        // One row for each of the five products, in the order of the products list.
        assertEquals(5, rv.getChildCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvProductNameText)).getText().toString());
        }
        assertEquals(Arrays.asList("Verde", "Rojo", "Rajas", "Dulce", "Oaxaqueño"), names);
        assertEquals("Guardar", text(form, R.id.btnSaveOrder));

        type(form, R.id.txtClientName, "Doña Rosa");
        type(form, R.id.txtClientPhone, "5599887766");

        form.findViewById(R.id.txtDate).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's minimum date is within a minute of now, so days before today cannot be
        // picked.
        assertTrue(Math.abs(datePicker.getDatePicker().getMinDate() - System.currentTimeMillis()) < 60_000);
        Calendar day = tomorrow();
        datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The date field shows day-month-year without padding, with a one-based month.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR),
                text(form, R.id.txtDate));

        // Minutes are rounded down to the half hour, so 19:44 shows as 7:30 PM and 9:05 as 9:00
        // AM.
        assertEquals("7:30 PM", pickHour(form, 19, 44));
        // Reopening starts from the hour picked.
        form.findViewById(R.id.txtHour).performClick();
        ShadowTimePickerDialog reopened = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        // The reopened picker starts at 19:30, the rounded time, not the 44 minutes that were
        // dialed.
        assertEquals(19, reopened.getHourOfDay());
        assertEquals(30, reopened.getMinute());
        assertEquals("9:00 AM", pickHour(form, 9, 5));

        type(form, R.id.txtOrderAdvance, "15000");
        // Typed digits are read as cents, so 15000 shows as $150.00 and is saved as an advance of
        // 150.0.
        assertEquals("$150.00", text(form, R.id.txtOrderAdvance));
        type(form, R.id.txtOrderNotes, "Sin cebolla");
        AutoCompleteTextView places = form.findViewById(R.id.spinnerPlaces);
        ListAdapter placeChoices = places.getAdapter();
        // There are three place choices. The one at index 1 is set as the text, as choosing it
        // from the dropdown would.
        assertEquals(3, placeChoices.getCount());
        assertEquals("Plaza Centro", placeChoices.getItem(1));
        places.setText((String) placeChoices.getItem(1));

        quantity(form, 0).setText("3");
        // Totals are quantity × price: 3 Verde at 15 gives $45. Then 2 Oaxaqueño at 25 and 1 Rajas
        // add 50 and 17, for $112.
        assertEquals("$45.00", text(form, R.id.lblOrderTotal));
        quantity(form, 4).setText("2");
        quantity(form, 2).setText("1");
        assertEquals("$112.00", text(form, R.id.lblOrderTotal));
        // Emptying a quantity takes the product out of the order.
        quantity(form, 2).setText("");
        // Once the Rajas quantity is empty, the total is 112 − 17 = 95, and Rajas is absent from
        // the saved lines.
        assertEquals("$95.00", text(form, R.id.lblOrderTotal));

        Order order = saveTheOnlyOrder(form);
        assertNotNull(document("orders", order.getId(), Order.class));
        assertEquals("seller1", order.getSellerID());
        assertEquals("Ana López", order.getSellerName());
        // The filter pairs the seller id with the place name.
        assertEquals(Arrays.asList("seller1", "Plaza Centro"), order.getFilter());
        assertEquals("Plaza Centro", order.getPlaceName());
        assertEquals("Doña Rosa", order.getNameClient());
        assertEquals("5599887766", order.getPhoneClient());
        assertEquals("Sin cebolla", order.getNotes());
        assertEquals("9:00 AM", order.getHour());
        assertTrue(order.getVisible());
        assertTrue(Math.abs(order.getOrderCreate().getTime() - System.currentTimeMillis()) < 60_000);
        Calendar date = Calendar.getInstance();
        date.setTime(order.getDate());
        assertEquals(day.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
        // The stored date keeps the picked day but carries the time 23:55, whatever hour was
        // picked; the hour is kept only as text.
        assertEquals(23, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(55, date.get(Calendar.MINUTE));
        assertEquals(150.0, order.getAdvance(), 0.001);
        assertEquals(95.0, order.getTotalOrder(), 0.001);
        // Only products with a quantity are saved, in product order.
        assertEquals(Arrays.asList(new OrderProduct("verde", "Verde", 3, 15.0, 1),
                new OrderProduct("oaxaca", "Oaxaqueño", 2, 25.0, 5)), order.getOrder());
    }

    @Test
    public void saveWithoutDateWarnsAndWritesNothing() {
        signIn("seller1", "Ana López");
        OrderFormActivity form = start(formIntent());
        type(form, R.id.txtClientName, "Doña Rosa");
        quantity(form, 0).setText("3");

        // Without a date, saving shows the warning and leaves the form open, its button enabled
        // and the store empty.
        form.findViewById(R.id.btnSaveOrder).performClick();
        idle();

        assertTrue(texts(form.getWindow().getDecorView())
                .contains("Es necesario registrar una fecha de entrega para el pedido"));
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.btnSaveOrder).isEnabled());
        assertEquals(0, documents("orders", Order.class).size());
    }

    @Test
    public void editShowsTheOrderAndUpdatesTheSameDocument() {
        signIn("seller1", "Ana López");
        Calendar day = tomorrow();
        // Dated the way the form saves orders, at 23:55 of the chosen day.
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 55);
        Order stored = new Order("order1", "Doña Rosa", "5599887766", day.getTime(), "7:30 PM", "Plaza Centro",
                "Sin cebolla", 95.0, new ArrayList<>(Arrays.asList(new OrderProduct("verde", "Verde", 3, 15.0, 1),
                new OrderProduct("oaxaca", "Oaxaqueño", 2, 25.0, 5))), "Ana López", "seller1", day.getTime(), 150.0,
                true, new ArrayList<>(Arrays.asList("seller1", "Plaza Centro")));
        FirebaseAdmin.getFirestoreReference().collection("orders").document("order1").set(stored);
        // Reads the order back so the extra holds the order as the store returns it.
        Order order = document("orders", "order1", Order.class);

        OrderFormActivity form = start(formIntent().putExtra("order", order));
        assertEquals("Doña Rosa", text(form, R.id.txtClientName));
        assertEquals("5599887766", text(form, R.id.txtClientPhone));
        assertEquals(day.get(Calendar.DAY_OF_MONTH) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.YEAR),
                text(form, R.id.txtDate));
        assertEquals("7:30 PM", text(form, R.id.txtHour));
        assertEquals("$150.00", text(form, R.id.txtOrderAdvance));
        assertEquals("Sin cebolla", text(form, R.id.txtOrderNotes));
        assertEquals("Plaza Centro", text(form, R.id.spinnerPlaces));
        assertEquals("$95.00", text(form, R.id.lblOrderTotal));
        // The order extra switches the button label from Guardar to Actualizar.
        assertEquals("Actualizar", text(form, R.id.btnSaveOrder));
        assertEquals("3", quantity(form, 0).getText().toString());
        // Products missing from the order show an empty quantity rather than 0.
        assertEquals("", quantity(form, 1).getText().toString());
        assertEquals("2", quantity(form, 4).getText().toString());
        // A row recycled for another product shows that product's quantity and edits only it.
        RecyclerView.Adapter adapter = ((RecyclerView) form.findViewById(R.id.rvProductsOrderAssign)).getAdapter();
        // Binds one new holder to position 0 and then to position 1, as the list does when it
        // recycles a row, to check that rebinding switches the field to the new product.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(form.findViewById(R.id.rvProductsOrderAssign), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        EditText rojo = holder.itemView.findViewById(R.id.txtInputQuantityText);
        assertEquals("", rojo.getText().toString());
        rojo.setText("4");
        // Typing 4 on the rebound row adds 4 Rojo at 15 to the 95 total, giving 155, so the edit
        // went to Rojo and not to the Verde row the holder was first bound to.
        assertEquals("$155.00", text(form, R.id.lblOrderTotal));
        // Clearing it takes Rojo out again, so the saved lines match the original products.
        rojo.setText("");

        quantity(form, 0).setText("5");
        type(form, R.id.txtOrderNotes, "Con salsa");
        Order updated = saveTheOnlyOrder(form);
        assertEquals("order1", updated.getId());
        assertEquals("Con salsa", updated.getNotes());
        // 5 × 15 + 2 × 25 = 125. The advance, date, hour and filter keep their stored values, and
        // the id stays order1.
        assertEquals(125.0, updated.getTotalOrder(), 0.001);
        assertEquals(150.0, updated.getAdvance(), 0.001);
        assertEquals(Arrays.asList(new OrderProduct("verde", "Verde", 5, 15.0, 1),
                new OrderProduct("oaxaca", "Oaxaqueño", 2, 25.0, 5)), updated.getOrder());
        assertEquals("seller1", updated.getSellerID());
        assertEquals(Arrays.asList("seller1", "Plaza Centro"), updated.getFilter());
        assertEquals(day.getTime(), updated.getDate());
        assertEquals("7:30 PM", updated.getHour());
    }
}
