/*
 * Checks the account tab's order history under Robolectric, with visits produced mostly through
 * the gateway rather than the UI. orderAndLeave logs a new consumer in, checks in at a table,
 * sends one round per named item with a cash or online payment option, checks out and shows the
 * profile; the tests then open the history, read the rows of one visit, and cancel, pay or
 * re-check a round. The rounds page's rows are found by their adapter view types, which rowOfType
 * documents, since row positions shift with the number of lines.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braintreepayments.api.dropin.DropInActivity;

import java.util.ArrayList;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.MenuEntry;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.PaymentOption;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.account.MyOrdersFragment;
import net.melronex.ordernow.ui.scenes.account.OrdersFragment;
import net.melronex.ordernow_capanno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order history of the account tab: visits, their rounds, cancelling and paying a round.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest extends AppTest {

    /**
     * A consumer of this test alone, logged in, who ordered at table a round of each item named
     * (to pay online when online) and left; the app shows its profile. Gives the last round.
     */
    private Order orderAndLeave(String phone, String table, boolean online, String... rounds) {
        // A new phone per test keeps each test's history down to its own single visit.
        newConsumer(phone);
        OrderGateway gateway = OrderGateway.getInstance();
        // Each job call waits for its callback's result before the next gateway step starts.
        this.<Staff>job(callback -> gateway.login(home, phone, PASSWORD, callback));
        // Only the query part matters for checking in, so a bare query with the table name is
        // enough.
        Shop venue = job(callback -> gateway.loadSession(home, Uri.parse("?" + table), callback));
        // The menu is loaded so that the gateway's items list holds the names looked up below.
        this.<ArrayList<MenuEntry>>job(callback -> gateway.fetchMenu(home, venue, callback));

        Order order = null;

        for (String name : rounds) {
            // Adds one unit of the first item with this exact name; get() throws if the menu has
            // no such item.
            gateway.addMenuItem(home, gateway.items.stream().filter(item -> item.name.equals(name)).findFirst().get(), 1, 0, null, new ArrayList<>());
            // Each added item opens a new round after the previous one was submitted, so the last
            // order in the gateway is the round just added.
            order = gateway.orders.get(gateway.orders.size() - 1);

            for (PaymentOption option : gateway.paymentMethods) {
                // Only one option code can match per round; with several options of the same code,
                // the last one wins.
                if (option.code.equals(online ? "paypal" : "cash")) {
                    order.setPaymentOption(option);
                }
            }

            // The lambda below needs a variable that is not reassigned, which order is on each
            // pass of the loop.
            Order round = order;
            this.<Boolean>job(callback -> gateway.submitOrder(home, round, callback));
        }

        // Checking out ends the visit, so it appears in the history as a closed visit.
        this.<Boolean>job(callback -> gateway.checkout(home, callback));
        tab(R.id.navigation_account);
        waitForPage(AccountProfileFragment.class);
        // The last round, or null when no item names are given.
        return order;
    }

    /**
     * Opens the history and the only visit in it, and gives the row of its round's buttons.
     */
    private View openVisit() {
        click(R.id.account_loggedIn_viewHistory);
        waitForPage(MyOrdersFragment.class);
        // The only visit is the first row.
        row(R.id.list, 0).performClick();
        waitForPage(OrdersFragment.class);
        // The rounds page loads asynchronously, so it waits until a button row is bound.
        waitUntil("the rounds", () -> rowOfType(12, 13, 14) != null);
        return rowOfType(12, 13, 14);
    }

    /**
     * The row of the rounds of one of these view types (OrdersFragment's: 8 the paid total, 20
     * the total due, 12 to 14 the round's buttons), if the list has one.
     */
    private View rowOfType(int... types) {
        RecyclerView list = view(R.id.list);

        // Positions are scanned in order and the first row matching any of the types is returned,
        // whatever the order of the types in the argument.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            for (int type : types) {
                if (list.getAdapter().getItemViewType(position) == type) {
                    return row(R.id.list, position);
                }
            }
        }

        return null;
    }

    private String totalTitle() {
        // The first paid-total or total-due row; the test expects one of them to be shown.
        return ((TextView) rowOfType(8, 20).findViewById(R.id.order_item_title)).getText().toString();
    }

    @Test
    public void historyListsAVisitAndOpensItsRounds() {
        orderAndLeave("+393409990101", "T4", false, "Margherita", "Water");
        click(R.id.account_loggedIn_viewHistory);
        waitForPage(MyOrdersFragment.class);
        View visit = row(R.id.list, 0);
        assertEquals("Trattoria Melronex", ((TextView) visit.findViewById(R.id.account_session_bar)).getText().toString());
        assertEquals("Table 4", ((TextView) visit.findViewById(R.id.account_session_table)).getText().toString());
        // Two rounds were sent in the visit, so the count reads two.
        assertEquals("2 " + home.getString(R.string.profile_myOrders_orders), ((TextView) visit.findViewById(R.id.account_session_orders)).getText().toString());

        // the rounds are numbered as the order tab numbered them, the newest first
        visit.performClick();
        waitForPage(OrdersFragment.class);
        // Round 2 and its line come before Round 1, at positions 1 and 2, with Round 1 and its
        // line at 6 and 7.
        assertEquals("Round 2", ((TextView) row(R.id.list, 1).findViewById(R.id.order_item_title)).getText().toString());
        assertEquals("Water", ((TextView) row(R.id.list, 2).findViewById(R.id.order_item_title)).getText().toString());
        assertEquals(home.getString(R.string.order_totalsDue), totalTitle());
        assertEquals("Round 1", ((TextView) row(R.id.list, 6).findViewById(R.id.order_item_title)).getText().toString());
        assertEquals("Margherita", ((TextView) row(R.id.list, 7).findViewById(R.id.order_item_title)).getText().toString());
    }

    @Test
    public void aRejectedLineLeavesTheRestDue() {
        Order round = orderAndLeave("+393409990104", "T2", false, "Margherita");
        // Rejects only the last line of the single round on the server; the other lines of the
        // round keep it due.
        assertTrue(server.setLineStatus(round.uid, round.lines.size() - 1, Order.OrderStatus.Rejected.getValue()));
        openVisit();
        assertEquals(home.getString(R.string.order_totalsDue), totalTitle());
    }

    @Test
    public void cancelARound() {
        orderAndLeave("+393409990102", "T2", false, "Margherita");
        View buttons = openVisit();
        // Cancelling asks for confirmation, and the dialog helper answers it before the cancel
        // button disappears.
        buttons.findViewById(R.id.order_item_cancel).performClick();
        assertEquals(home.getString(R.string.order_cancelConfirm), dialogMessage());
        waitUntil("the round cancelled", () -> rowOfType(12, 13, 14).findViewById(R.id.order_item_cancel).getVisibility() == View.GONE);
        TextView line = row(R.id.list, 2).findViewById(R.id.order_item_title);
        // A cancelled round's line is drawn struck through rather than removed.
        assertTrue((line.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void payARoundOnline() {
        orderAndLeave("+393409990103", "T3", true, "Margherita");
        View buttons = openVisit();

        // the stand-in checkout answers unpaid: the round stays due
        buttons.findViewById(R.id.order_item_pay).performClick();
        // The first payment is started with no payment set for the drop-in, so it returns no
        // nonce.
        returnResult(home, launched(home, DropInActivity.class));
        waitUntil("the payment dropped", () -> view(R.id.orders_loading).getVisibility() == View.GONE);
        assertEquals(home.getString(R.string.order_totalsDue), totalTitle());
        // The pay button stays for another try.
        assertEquals(View.VISIBLE, rowOfType(12, 13, 14).findViewById(R.id.order_item_pay).getVisibility());

        // With a nonce set, the next drop-in run returns a payment, which the app confirms and
        // sends.
        DropInActivity.setNextPayment("fake-valid-nonce");
        rowOfType(12, 13, 14).findViewById(R.id.order_item_pay).performClick();
        returnResult(home, launched(home, DropInActivity.class));
        assertEquals(home.getString(R.string.order_payment_confirm), dialogMessage());
        waitUntil("the round paid", () -> totalTitle().equals(home.getString(R.string.order_paid)));
        assertEquals(View.GONE, rowOfType(12, 13, 14).findViewById(R.id.order_item_pay).getVisibility());
    }
}
