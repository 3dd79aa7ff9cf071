/*
 * Robolectric tests that drive the account tab's venue pages through AppTest's helpers, against
 * the gateway server shared by the class. Ordering tests register a consumer under a phone number
 * of their own, log in and order through the gateway, then open the shops list. Shift tests log in
 * as the staff number PHONE and pick the first employer row. Counts from server.asked are read
 * before and after a step to check how many requests of one command the app sent.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.MenuEntry;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.account.AccountShopsFragment;
import net.melronex.ordernow.ui.scenes.account.EmployersFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow_capanno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The venues of the account tab: choosing one to order from, and starting and ending a shift at
 * one's employer.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsAndShiftsTest extends AppTest {

    /**
     * Logs in and opens a visit of the venue without table; the app shows the profile.
     */
    private Shop logInAtTheVenue(String phone) {
        // Login and session go through gateway jobs rather than the screens, and each job fails
        // the test on a gateway error.
        OrderGateway gateway = OrderGateway.getInstance();
        this.<Staff>job(callback -> gateway.login(home, phone, PASSWORD, callback));
        Shop venue = job(callback -> gateway.loadSession(home, Uri.parse("?V1"), callback));
        // The tab is chosen only after the session is loaded, so the profile is built with the
        // venue already set.
        tab(R.id.navigation_account);
        waitForPage(AccountProfileFragment.class);
        return venue;
    }

    /**
     * Logs in as the venue's staff and starts a shift there from the account tab.
     */
    private void startShift() {
        // Unlike logInAtTheVenue, this logs in through the login page and opens no venue session
        // first.
        logIn(PHONE, PASSWORD);
        click(R.id.account_loggedIn_shiftStart_button);
        waitForPage(EmployersFragment.class);
        row(R.id.employers_list, 0).performClick();
    }

    /**
     * Ends the shift through the gateway, as the other tests start without one.
     */
    private void endShift() {
        // job asserts a null error, so a gateway that refuses to end the shift fails the test
        // here.
        this.<Boolean>job(callback -> OrderGateway.getInstance().endShift(home, callback));
    }

    /**
     * row waits until the list has the row at position, so the title is read only from a bound
     * row.
     */
    private String title(int listId, int position) {
        return ((TextView) row(listId, position).findViewById(R.id.menu_header_title)).getText().toString();
    }

    /**
     * Logs in and orders a round at the venue without table, then opens the shops page, which
     * lists the venue.
     */
    private void orderAndOpenTheShops(String phone) {
        // Each test passes its own phone number, so the account and its order are not shared with
        // other tests.
        newConsumer(phone);
        Shop venue = logInAtTheVenue(phone);
        OrderGateway gateway = OrderGateway.getInstance();
        this.<ArrayList<MenuEntry>>job(callback -> gateway.fetchMenu(home, venue, callback));
        gateway.addMenuItem(home, gateway.items.get(0), 1, 0, null, new ArrayList<>());
        // The order sent is the last entry of gateway.orders.
        this.<Boolean>job(callback -> gateway.submitOrder(home, gateway.orders.get(gateway.orders.size() - 1), callback));

        // the profile's shops row, which this app's flavour hides, opens the page
        home.pushFragment(new AccountShopsFragment());
        waitForPage(AccountShopsFragment.class);
        assertEquals("Trattoria Melronex", title(R.id.shops_list, 0));
        // Waiting for the loading row to hide keeps later taps from racing the list's next load.
        waitUntil("the next page", () -> view(R.id.shops_loading).getVisibility() == View.GONE);
    }

    @Test
    public void searchTheShopsAndOrderFromOne() {
        orderAndOpenTheShops("+393409990301");
        OrderGateway gateway = OrderGateway.getInstance();
        // The toolbar's image button shows the search field in place of the title.
        home.findViewById(R.id.toolbar_imageButton).performClick();
        EditText search = home.findViewById(R.id.title_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("club");
        // The search runs from the keyboard's search action, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list must narrow to exactly one row, and that row must be the club.
        waitUntil("the club", () -> ((RecyclerView) view(R.id.shops_list)).getAdapter().getItemCount() == 1 && title(R.id.shops_list, 0).equals("Club Melronex"));

        row(R.id.shops_list, 0).performClick();
        // dialogMessage also confirms with the positive button, so the checkout goes ahead and the
        // app moves to the menu of venue V2.
        assertEquals(home.getString(R.string.profile_shops_confirm_checkout, "Club Melronex"), dialogMessage());
        waitUntil("the club's menu", () -> home.bottomNavigation.getSelectedItemId() == R.id.navigation_menu && gateway.venue != null && gateway.venue.uid.equals("V2"));
        waitForPage(MenuFragment.class);
    }

    @Test
    public void aFailedCheckoutLeavesTheShopsUsable() throws IOException {
        orderAndOpenTheShops("+393409990302");

        // the visit ends at the gateway while the app still holds it
        OrderGateway gateway = OrderGateway.getInstance();
        // A form-encoded POST to the gateway, using the app's own session and device ids;
        // getResponseCode is what sends it.
        HttpURLConnection checkout = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/gateway.php").openConnection();
        checkout.setDoOutput(true);
        checkout.getOutputStream().write(("cmd=order_checkout&sid=" + gateway.sessionId + "&did=" + gateway.sessionDeviceId).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, checkout.getResponseCode());

        row(R.id.shops_list, 0).performClick();
        assertEquals(home.getString(R.string.profile_shops_confirm_checkout, "Trattoria Melronex"), dialogMessage());
        // The second dialog is the app's error for the checkout the gateway refused; reading it
        // also closes it.
        assertEquals("Your visit has ended. Please scan the code on your table again.", dialogMessage());
        waitUntil("the menu tab", () -> home.bottomNavigation.getSelectedItemId() == R.id.navigation_menu);

        tab(R.id.navigation_account);
        waitForPage(AccountShopsFragment.class);
        // The hidden loading row shows that the failed checkout left the page usable.
        assertEquals(View.GONE, view(R.id.shops_loading).getVisibility());
    }

    @Test
    public void startAndEndAShift() {
        logInAtTheVenue(PHONE);
        click(R.id.account_loggedIn_shiftStart_button);
        waitForPage(EmployersFragment.class);
        assertEquals("Trattoria Melronex", title(R.id.employers_list, 0));

        row(R.id.employers_list, 0).performClick();
        assertEquals(home.getString(R.string.profile_shifts_start_confirm_checkout, "Trattoria Melronex"), dialogMessage());
        // The shift counts as started only when the consumer holds a shift user id and the app has
        // switched to the menu tab.
        waitUntil("the shift", () -> OrderGateway.getInstance().consumer.shiftUserId != null && home.bottomNavigation.getSelectedItemId() == R.id.navigation_menu);
        waitForPage(MenuFragment.class);

        tab(R.id.navigation_account);
        waitForPage(AccountProfileFragment.class);
        assertTrue(text(R.id.account_loggedIn_shiftEnd_intro).startsWith("You are on shift at Trattoria Melronex since "));
        click(R.id.account_loggedIn_shiftEnd_button);
        waitUntil("the shift's end", () -> OrderGateway.getInstance().consumer.shiftUserId == null && home.bottomNavigation.getSelectedItemId() == R.id.navigation_menu);

        tab(R.id.navigation_account);
        waitForPage(AccountProfileFragment.class);
        // After the shift ends, the profile offers the start button again.
        assertEquals(View.VISIBLE, view(R.id.account_loggedIn_shiftStart_button).getVisibility());
    }

    @Test
    public void aShiftsTablesRefreshOncePerIntervalAfterAVisitToAnotherTab() throws InterruptedException {
        startShift();
        waitForPage(MenuFragment.class);
        tab(R.id.navigation_account);
        tab(R.id.navigation_menu);
        waitForPage(MenuFragment.class);
        // Taken before the clock moves, so only refreshes caused by the idle below are counted.
        int asked = server.asked("consumer_shift_table_update");
        // the venue's interval is 20 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitUntil("the refresh", () -> server.asked("consumer_shift_table_update") > asked);
        // The pause leaves time for a second refresh to arrive: with asked at 3 the count must be
        // 4, and a timer doubled by the tab visit would give 5.
        Thread.sleep(500);
        assertEquals(asked + 1, server.asked("consumer_shift_table_update"));
        endShift();
    }

    @Test
    public void aShiftAtAVenueOfTableOrdersOnlyChecksInOnceIntoTheMenuTab() throws Exception {
        // The server offers no remote orders for this test; the finally block turns them back on
        // for the other tests.
        server.offerRemoteOrders(false);
        int starts = server.asked("consumer_shift_start");
        int checkIns = server.asked("consumer_shift_checkin");

        try {
            startShift();

            // the gateway answers the menu tab's next requests once the account tab shows
            while (server.asked("consumer_shift_start") == starts) {
                Thread.sleep(10);
            }

            // The scan-page wait and the tab change run while this thread holds the server
            // object's monitor, so server code synchronized on it waits until the account tab is
            // chosen.
            synchronized (server) {
                waitForPage(MenuScanFragment.class);
                tab(R.id.navigation_account);
            }

            waitUntil("the check-in", () -> server.asked("consumer_shift_checkin") > checkIns && OrderGateway.getInstance().venue != null);
            Thread.sleep(500);
            idle();
            // The check-in must not pull the app away from the account tab the user chose.
            assertTrue(page() instanceof AccountProfileFragment);
            tab(R.id.navigation_menu);
            waitForPage(MenuFragment.class);
            // Returning to the menu tab must not send a second check-in.
            assertEquals(checkIns + 1, server.asked("consumer_shift_checkin"));
        } finally {
            server.offerRemoteOrders(true);
        }

        endShift();
    }
}
