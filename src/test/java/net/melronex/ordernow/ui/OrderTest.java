/*
 * Exercises the order tab under Robolectric against a venue checked in to through the gateway,
 * with items added by uid as the menu adds them. openVenue loads the session and then the menu and
 * waits for both callbacks; the tests then switch to the order tab and work it through rows found
 * by adapter view type, taking the last row of a type when there are several. Helpers pick a
 * payment option, send a round with its number of covers and read amounts, while the tests cover
 * editing lines, payment, cancelling, leaving the table, delivery zones and pushed status changes
 * replayed against the test server.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.dropin.DropInActivity;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.ui.scenes.account.AddressesFragment;
import net.melronex.ordernow.ui.scenes.checkout.DeliveryOptionsScene;
import net.melronex.ordernow.ui.scenes.checkout.OrderFragment;
import net.melronex.ordernow.ui.scenes.checkout.OrderIntroScene;
import net.melronex.ordernow.ui.scenes.checkout.PaymentOptionsScene;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow.ui.scenes.menu.QuantityActivity;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import push.PushMessaging;

/**
 * The order tab's jobs, at a venue checked in to as a scanned code does, with items added as the
 * menu adds them: the round reviewed, edited and submitted, delivery checked, rounds paid and
 * cancelled, the table left, and pushed notifications shown.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTest {

    /**
     * Checks in at a table (or, with the venue's qrid, without one) and loads its menu, as a
     * scanned code does.
     */
    private void openVenue(String code) throws InterruptedException {
        // The session's venue feeds straight into the menu fetch, so the menu is loaded only once
        // the check-in has succeeded.
        OrderGateway gateway = OrderGateway.getInstance();
        CountDownLatch loaded = new CountDownLatch(1);
        // A one-element array so the callbacks can store the last error seen; a plain local
        // variable could not be assigned inside them.
        String[] error = new String[1];
        gateway.loadSession(home, Uri.parse("ordernow://order?" + code), (sessionError, venue) -> {
            error[0] = sessionError;

            // With no venue, there is no menu to fetch, so the wait ends at once with the session
            // error left for the assertion.
            if (venue == null) {
                loaded.countDown();
            } else {
                gateway.fetchMenu(home, venue, (menuError, menu) -> {
                    error[0] = menuError;
                    loaded.countDown();
                });
            }
        });
        // Waits until one of the two callbacks counts the latch down.
        waitUntil("the venue", () -> loaded.getCount() == 0);
        assertNull(error[0]);
    }

    private void add(String uid, int quantity) {
        // Adds every item with this uid, without stopping at the first match.
        for (MenuItem item : OrderGateway.getInstance().items) {
            if (item.uid.equals(uid)) {
                OrderGateway.getInstance().addMenuItem(home, item, quantity, 1, null, new ArrayList<>());
            }
        }
    }

    /**
     * The row of the order list with this view type (the last one when several), on screen.
     */
    private View row(int type) {
        // Fails with the type in its message when no such row exists, instead of passing -1 to the
        // row lookup.
        assertTrue("a row of type " + type, position(type) >= 0);
        return row(R.id.order_list, position(type));
    }

    /**
     * The position of the last row of the order list with this view type, or -1.
     */
    private int position(int type) {
        CustomRecyclerView list = view(R.id.order_list);
        int position = -1;

        // Walks the whole list and keeps overwriting the position, so the last match wins; with no
        // match it stays -1.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            position = list.getAdapter().getItemViewType(i) == type ? i : position;
        }

        return position;
    }

    /**
     * Picks the payment option at position from the order's payment row.
     */
    private void pay(int position) {
        // Type 22 is the row that opens the payment options.
        row(22).performClick();
        waitForPage(PaymentOptionsScene.class);
        row(R.id.list, position).performClick();
        idle();
        // Picking an option returns to the order page.
        waitForPage(OrderFragment.class);
    }

    private String rowText(int type, int id) {
        return ((TextView) row(type).findViewById(id)).getText().toString();
    }

    /**
     * The amount the row of this type shows, and cents as the app would show them.
     */
    private String amountOf(int type) {
        // The price view holds the units with the decimal separator and the cents view the digits
        // after it, so joining them gives the whole amount.
        return rowText(type, R.id.order_item_price) + rowText(type, R.id.order_item_cents);
    }

    private static String amount(int cents) {
        // Formats with the default locale's decimal separator, as the app does; 2250 cents, for
        // example, gives the euro sign, a space, then "22", the separator and "50", and 5 cents
        // gives "0" and "05".
        return String.format(Locale.getDefault(), "\u20ac %d%s%02d", cents / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator(), cents % 100);
    }

    /**
     * Sends the round from the order tab, giving the number of covers when the venue asks.
     */
    private void submit(int covers) {
        // The send row prompts for the number of covers before the round is sent.
        row(7).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.editText)).setText(String.valueOf(covers));
        // Confirming the prompt sends the round, and idle lets its callbacks run.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A table's order tab with a pizza and a water in the round, its payment option picked.
     */
    private void orderAt(String table, int payment) throws InterruptedException {
        openVenue(table);
        // Items I1 and I3 are added once each, making one round with two lines.
        add("I1", 1);
        add("I3", 1);
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        pay(payment);
    }

    private void showPreviousRounds() {
        // The round just sent shows once the page switches itself to the previous-rounds segment.
        waitUntil("the previous rounds", () -> view(R.id.order_segmented_previous).isSelected());
    }

    @Test
    public void submitAtTheTable() throws InterruptedException {
        openVenue("T1");
        add("I1", 2);
        add("I3", 1);
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        assertEquals("Table 1", text(R.id.order_table));

        // Sending before any payment option is picked is refused with a prompt to pick one.
        row(7).performClick();
        assertEquals(home.getString(R.string.order_selectPaymentMethod), dialogMessage());
        pay(0);
        assertEquals("Cash", rowText(22, R.id.subtitle));

        submit(2);
        showPreviousRounds();
        assertEquals("Round 1", rowText(5, R.id.order_item_title));
        // The round's price row shows the units and the separator; the cents are in a separate
        // view.
        assertEquals("\u20ac 22.", rowText(10, R.id.order_item_price));
    }

    @Test
    public void editAndRemoveLines() throws InterruptedException {
        openVenue("V1");
        add("I1", 1);
        add("I3", 1);
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        // The toolbar button makes the round's lines show their edit and delete buttons, used
        // below.
        home.findViewById(R.id.toolbar_button).performClick();
        idle();

        // Row 1 is the first line; its edit button reopens the quantity picker with that line.
        row(R.id.order_list, 1).findViewById(R.id.order_item_edit).performClick();
        QuantityActivity quantity = launched(home, QuantityActivity.class);
        idle();
        quantity.findViewById(R.id.quantity_plus).performClick();
        quantity.findViewById(R.id.quantity_submit).performClick();
        // The picker's result replaces the line's quantity, here from one to two.
        returnResult(home, quantity);
        assertEquals("2x", ((TextView) row(R.id.order_list, 1).findViewById(R.id.order_item_quantity)).getText().toString());

        row(R.id.order_list, 2).findViewById(R.id.order_item_delete).performClick();
        // Confirming the dialog removes the line at row 2, leaving two lines in the round.
        assertEquals(home.getString(R.string.dialog_removeItem), dialogMessage());
        assertEquals(2, OrderGateway.getInstance().orders.get(0).lines.size());
        assertEquals("\u20ac 16.", rowText(8, R.id.order_item_price));
    }

    @Test
    public void payARound() throws InterruptedException {
        orderAt("T2", 1);
        // With the online option at position 1, sending the round also starts the drop-in payment,
        // which returns here with no payment.
        submit(1);
        returnResult(home, launched(home, DropInActivity.class));
        // The round is still sent, only without payment.
        assertEquals(home.getString(R.string.order_submitted_noPayment_table), dialogMessage());
        showPreviousRounds();
        Order round = OrderGateway.getInstance().orders.get(0);
        assertFalse(round.paid);
        // the PayPal fee is due with the round
        assertTrue(round.lines.get(round.lines.size() - 1).total > 0);
        // The amount due shown must equal the round's total, fee line included.
        assertEquals(amount(round.total), amountOf(10));

        DropInActivity.setNextPayment("nonce-1");
        // The pay button sits in the row of the round's buttons.
        row(17).findViewById(R.id.order_item_pay).performClick();
        returnResult(home, launched(home, DropInActivity.class));
        assertEquals(home.getString(R.string.order_payment_confirm), dialogMessage());
        assertTrue(round.paid);
        assertEquals(home.getString(R.string.order_paid), rowText(8, R.id.order_item_title));
    }

    @Test
    public void cancelARound() throws InterruptedException {
        orderAt("T3", 0);
        submit(1);
        showPreviousRounds();
        row(17).findViewById(R.id.order_item_cancel).performClick();
        assertEquals(home.getString(R.string.order_cancelConfirm), dialogMessage());
        // The status changes through the gateway in the background, so the test waits for both the
        // model and the cancelled row.
        waitUntil("the cancelled round", () -> OrderGateway.getInstance().orders.get(0).status == Order.OrderStatus.Canceled && position(12) >= 0);
    }

    @Test
    public void leaveTheTable() throws InterruptedException {
        openVenue("T4");
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        // Leaving the table is confirmed through the dialog, which closes the session and returns
        // to the scan page.
        row(6).performClick();
        assertEquals(home.getString(R.string.dialog_leaveTable), dialogMessage());
        waitForPage(MenuScanFragment.class);
        assertNull(OrderGateway.getInstance().venue);
        tab(R.id.navigation_order);
        // With no venue open, the order tab shows its intro page instead of an order.
        waitForPage(OrderIntroScene.class);
    }

    @Test
    public void deliveryOutsideThenInsideTheZone() throws InterruptedException {
        OrderGateway gateway = OrderGateway.getInstance();
        CountDownLatch saved = new CountDownLatch(1);
        Address rome = new Address();
        rome.name = "Office";
        rome.address = "Via del Corso 1";
        rome.zipCode = "00186";
        rome.city = "Roma";
        rome.country = "IT";
        rome.latitude = 41.9;
        rome.longitude = 12.48;
        // A JSON round trip copies the first address, country included, before its other fields
        // are replaced.
        Address milan = Address.fromJson(rome.toJson());
        milan.name = "Home";
        milan.address = "Via Dante 1";
        milan.zipCode = "20121";
        milan.city = "Milano";
        milan.latitude = 45.465;
        milan.longitude = 9.187;
        // The saves are chained in callbacks so the second address is stored only after the first;
        // the latch is counted down after the second.
        gateway.login(home, PHONE, PASSWORD, (error, consumer) -> gateway.saveConsumerAddress(home, rome, (error1, done) -> gateway.saveConsumerAddress(home, milan, (error2, done2) -> saved.countDown())));
        waitUntil("the saved addresses", () -> saved.getCount() == 0);

        openVenue("V1");
        add("I1", 2);
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        // A venue reached by its own code starts the order as take-away.
        assertEquals(home.getString(R.string.order_type_takeAway), rowText(13, R.id.order_item_subtitle));
        row(13).findViewById(R.id.order_item_modify).performClick();
        // The negative answer of the order-type dialog switches the order to delivery, which then
        // asks for an address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.order_address_select), rowText(15, R.id.subtitle));

        row(15).performClick();
        waitForPage(AddressesFragment.class);
        waitUntil("the addresses", () -> ((CustomRecyclerView) view(R.id.list)).getAdapter().getItemCount() > 0);
        row(R.id.list, 0).performClick();
        // The first address lies outside the venue's delivery radius, so it is refused with the
        // distance and the radius.
        String message = dialogMessage();
        assertTrue(message, message.endsWith("away; Trattoria Melronex delivers only within 5.0 km."));

        // in the zone of both options, the guest picks the second
        row(R.id.list, 1).performClick();
        idle();
        waitForPage(OrderFragment.class);
        assertEquals("\u20ac 19.", rowText(8, R.id.order_item_price));
        row(R.id.order_list, 2).findViewById(R.id.order_item_courseModify).performClick();
        waitForPage(DeliveryOptionsScene.class);
        // The second delivery option costs two euros more, raising the total from 19 to 21.
        row(R.id.list, 1).performClick();
        idle();
        waitForPage(OrderFragment.class);
        assertEquals("Express delivery", ((TextView) row(R.id.order_list, 2).findViewById(R.id.order_item_title)).getText().toString());
        assertEquals("\u20ac 21.", rowText(8, R.id.order_item_price));
    }

    @Test
    public void paymentOptionsAskingForAnAmountOrAnAddressOfferTheirKeyboard() throws InterruptedException {
        openVenue("T1");
        add("I1", 1);
        tab(R.id.navigation_order);
        waitForPage(OrderFragment.class);
        row(22).performClick();
        waitForPage(PaymentOptionsScene.class);

        // Option 2 asks for an amount, so its field takes decimal numbers.
        row(R.id.list, 2).performClick();
        AlertDialog voucher = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) voucher.findViewById(R.id.editText)).getInputType());
        // Cancelling the amount dialog leaves the list ready for the next pick.
        voucher.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Option 3 asks for an e-mail address, so its field offers the e-mail keyboard.
        row(R.id.list, 3).performClick();
        EditText invoice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, invoice.getInputType());
    }

    @Test
    public void pushedNotificationUpdatesTheRound() throws InterruptedException, JSONException {
        orderAt("T5", 0);
        submit(1);
        showPreviousRounds();
        Order round = OrderGateway.getInstance().orders.get(0);
        // Used as an assertion: fails unless the round's button row is shown.
        row(17);

        // The server's state changes first, so the push only tells the app to reload and finds the
        // new status.
        assertTrue(server.setRoundStatus(round.uid, Order.OrderStatus.Done.getValue()));
        // The push names the venue and the current session, which the app uses to pick the rounds
        // to refresh.
        PushMessaging.push(new JSONObject().put("type", "order_done").put("user_uid", "V1").put("session_id", OrderGateway.getInstance().sessionId));
        // The model and the list update asynchronously, so both are waited for.
        waitUntil("the round done", () -> round.lines.get(0).status == Order.OrderStatus.Done && position(18) >= 0);
        row(18);

        // rejected, the round with its cover line is no longer due
        assertTrue(server.setRoundStatus(round.uid, Order.OrderStatus.Rejected.getValue()));
        PushMessaging.push(new JSONObject().put("type", "order_reject").put("user_uid", "V1").put("session_id", OrderGateway.getInstance().sessionId));
        waitUntil("the round rejected", () -> round.lines.get(0).status == Order.OrderStatus.Rejected && position(10) == -1);
        // The cover charge line follows the round into the rejected status.
        assertEquals(Order.OrderStatus.Rejected, round.findCoverCharge().status);
        assertEquals(-1, position(10));
    }
}
