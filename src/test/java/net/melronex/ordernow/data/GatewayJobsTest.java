/*
 * Integration tests that drive the OrderGateway singleton through real HTTP calls to a local
 * gateway server shared by the whole class. setUp resets the gateway's session and login before
 * each test, and leave checks out any session a test left open. Accounts, addresses and rounds
 * stay on the server across tests, so tests that register use their own phone numbers and undo
 * shared changes such as saved addresses. call turns each callback-based job into a blocking call,
 * and the helpers build the usual preconditions: a verified, logged-in consumer, a checked-in
 * visit with its menu, and a submitted round.
 */
package net.melronex.ordernow.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import gateway.GatewayServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.data.model.Course;
import net.melronex.ordernow.data.model.FormField;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.MenuCategory;
import net.melronex.ordernow.data.model.MenuEntry;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.OrderLine;
import net.melronex.ordernow.data.model.OrderSession;
import net.melronex.ordernow.data.model.Payment;
import net.melronex.ordernow.data.model.PaymentOption;
import net.melronex.ordernow.data.model.Review;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.data.model.TableInfo;
import net.melronex.ordernow.ui.AppTest;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each gateway job through OrderGateway, as the app calls it, against the stand-in server
 * (stubs/gateway), which lives only as long as this class.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /**
     * An account the server already knows, used by tests that need a login without registering.
     * Because every such test shares it, an address saved on it must be deleted again.
     */
    private static final String PHONE = "+393331234567";
    private static final String PASSWORD = "secret";

    private static GatewayServer server;
    private Context context;
    private OrderGateway gateway;

    /**
     * Written on the job's thread and read after the latch await; countDown and await order those
     * writes, so plain fields are enough.
     */
    private static class Answer<T> {
        String error;
        T result;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        server = GatewayServer.start(AppTest.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        gateway = OrderGateway.getInstance();
        gateway.ready = true;
        // Clears the session, the count listener and the logged-in consumer that the singleton
        // kept from the previous test, so each test starts logged out with no visit.
        gateway.clearSession(context);
        gateway.setCountListener(null);
        gateway.consumer = null;
    }

    @After
    public void leave() throws Exception {
        // Checks out a visit the test left open so that it does not stay open on the server for
        // later tests; a successful checkout leaves sessionId null.
        if (gateway.sessionId != null) {
            assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.checkout(context, callback)).error);
        }
    }

    /**
     * Runs a job and waits for its callback, which comes on the job's own thread.
     */
    private <T> Answer<T> call(Consumer<OrderGateway.ResultCallback<T>> job) throws InterruptedException {
        // Counts down once when the callback arrives. If no callback comes within 20 s, the test
        // fails with "no answer" instead of hanging.
        CountDownLatch done = new CountDownLatch(1);
        Answer<T> answer = new Answer<>();
        job.accept((error, result) -> {
            answer.error = error;
            answer.result = result;
            done.countDown();
        });
        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        return answer;
    }

    private Staff login(String phone, String password) throws Exception {
        Answer<Staff> answer = call(callback -> gateway.login(context, phone, password, callback));
        assertNull(answer.error);
        return answer.result;
    }

    private Staff newConsumer(String name, String phone, String password) throws Exception {
        // A login needs a verified phone, so the helper registers, asks for a code, and submits
        // the code the server last issued for that phone before logging in.
        Staff staff = call((OrderGateway.ResultCallback<Staff> callback) -> gateway.registerConsumer(context, name, phone, password, callback)).result;
        assertNull(call((OrderGateway.ResultCallback<Integer> callback) -> gateway.requestVerificationCode(context, staff, callback)).error);
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitVerificationCode(context, server.lastCode(phone), staff, callback)).error);
        return login(phone, password);
    }

    private Shop checkIn(String tid) throws Exception {
        // The table or venue id travels as the URI's query, so "?T1" checks into table T1. The
        // menu is fetched next because item, paymentOption and the category lookups read what
        // fetchMenu stores.
        Answer<Shop> answer = call(callback -> gateway.loadSession(context, Uri.parse("?" + tid), callback));
        assertNull(answer.error);
        assertNull(call((OrderGateway.ResultCallback<ArrayList<MenuEntry>> callback) -> gateway.fetchMenu(context, gateway.venue, callback)).error);
        return answer.result;
    }

    private MenuItem item(String name) {
        // Linear search by exact name over the items loaded by fetchMenu; returns null when no
        // item matches.
        for (MenuItem item : gateway.items) {
            if (item.name.equals(name)) {
                return item;
            }
        }

        return null;
    }

    private PaymentOption paymentOption(String code) {
        for (PaymentOption option : gateway.paymentMethods) {
            if (option.code.equals(code)) {
                return option;
            }
        }

        return null;
    }

    private Order current() {
        // The last order is the open round that addMenuItem fills. A submit appends a fresh one,
        // so after one submit the list holds 2 orders.
        return gateway.orders.get(gateway.orders.size() - 1);
    }

    private Order submit() throws Exception {
        Order order = current();
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitOrder(context, order, callback)).error);
        return order;
    }

    private JSONArray pendingNotifications() throws Exception {
        // Needs both a logged-in consumer and a checked-in venue, since it passes both uids.
        Answer<JSONObject> answer = call(callback -> gateway.fetchNotificationInfo(context, gateway.consumer.uid, gateway.venue.uid, null, callback));
        assertNull(answer.error);
        return answer.result.getJSONArray("notification");
    }

    @Test
    public void registerVerifyAndLogIn() throws Exception {
        String phone = "+393470000001";
        Answer<Staff> registered = call(callback -> gateway.registerConsumer(context, "Anna", phone, "anna-pw", callback));
        assertNull(registered.error);
        assertEquals("Anna", registered.result.name);
        // Registering the same phone a second time, even with another password, is refused.
        assertNotNull(call((OrderGateway.ResultCallback<Staff> callback) -> gateway.registerConsumer(context, "Anna", phone, "x", callback)).error);

        // an unverified phone cannot log in yet
        Answer<Staff> early = call(callback -> gateway.login(context, phone, "anna-pw", callback));
        assertEquals(context.getString(R.string.account_verify_required), early.error);
        assertNull(gateway.consumer);

        Staff staff = registered.result;
        assertEquals(300, (int) call((OrderGateway.ResultCallback<Integer> callback) -> gateway.requestVerificationCode(context, staff, callback)).result);
        String code = server.lastCode(phone);
        // Picks a code that always differs from the real one: "111111" if the issued code is
        // "000000", otherwise "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals("Wrong verification code.", call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitVerificationCode(context, wrong, staff, callback)).error);
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitVerificationCode(context, code, staff, callback)).error);

        assertEquals("Wrong phone number or password.", call((OrderGateway.ResultCallback<Staff> callback) -> gateway.login(context, phone, "bad", callback)).error);
        assertEquals(staff.uid, login(phone, "anna-pw").uid);
        assertEquals(staff.uid, gateway.consumer.uid);
        // logout answers true and clears the gateway's consumer.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.logout(context, callback)).result);
        assertNull(gateway.consumer);

        // a second logout, with nobody logged in, answers too
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.logout(context, callback)).result);
    }

    @Test
    public void resetPassword() throws Exception {
        String phone = "+393470000002";
        newConsumer("Bruno", phone, "old-pw");
        // An unknown phone is refused, while a known one gets a new password, which is the last
        // code the server sent to that phone.
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.resetConsumerPassword(context, "+390000", callback)).error);
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.resetConsumerPassword(context, phone, callback)).result);
        assertNotNull(call((OrderGateway.ResultCallback<Staff> callback) -> gateway.login(context, phone, "old-pw", callback)).error);
        assertEquals("Bruno", login(phone, server.lastCode(phone)).name);
    }

    @Test
    public void profileChangesAndPicture() throws Exception {
        newConsumer("Carla", "+393470000003", "pw1");
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateConsumerName(context, "Carla Bianchi", callback)).error);
        assertEquals("Carla Bianchi", gateway.consumer.name);
        // The wrong old password is refused, and the right one changes it to pw2, which the
        // re-login further down uses.
        assertEquals("The old password is wrong.", call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateConsumerPassword(context, "nope", "pw2", callback)).error);
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateConsumerPassword(context, "pw1", "pw2", callback)).error);

        // a picture of three chunks comes back from the URL the upload answers
        File file = File.createTempFile("picture", ".jpg");
        byte[] bytes = new byte[2500];
        // A fixed seed gives the same 2500 bytes on every run, so any mismatch can be reproduced.
        new java.util.Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        Answer<String> upload = call(callback -> gateway.uploadImage(context, file.getPath(), (error, progress) -> { }, callback));
        assertNull(upload.error);
        assertTrue(upload.result.startsWith("http://127.0.0.1:" + AppTest.port() + "/uploads/"));

        try (InputStream in = new URL(upload.result).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // no chunk keeps the file open
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(file.getCanonicalPath()));
        }

        // A null path removes the picture: the call succeeds and the consumer's imageUrl becomes
        // null.
        assertNull(call((OrderGateway.ResultCallback<String> callback) -> gateway.uploadImage(context, null, (error, progress) -> { }, callback)).error);
        assertNull(gateway.consumer.imageUrl);

        // a new phone must be verified again
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateConsumerPhone(context, gateway.consumer, "+393470000004", callback)).error);
        Answer<Staff> relogin = call(callback -> gateway.login(context, "+393470000004", "pw2", callback));
        assertEquals(context.getString(R.string.account_verify_required), relogin.error);
        assertEquals("Carla Bianchi", relogin.result.name);
    }

    @Test
    public void addresses() throws Exception {
        login(PHONE, PASSWORD);
        Address address = new Address();
        address.address = "Via Roma 1";
        address.zipCode = "20121";
        address.country = "IT";
        // The first save lacks a city and is refused. The second succeeds and gives the address a
        // uid, and the third, with that uid, updates the same record, so the list holds one entry.
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.saveConsumerAddress(context, address, callback)).error);

        address.city = "Milano";
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.saveConsumerAddress(context, address, callback)).error);
        String uid = address.uid;
        address.notes = "Ring twice";
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.saveConsumerAddress(context, address, callback)).error);
        assertEquals(uid, address.uid);

        ArrayList<Address> list = call((OrderGateway.ResultCallback<ArrayList<Address>> callback) -> gateway.fetchConsumerAddresses(context, callback)).result;
        assertEquals(1, list.size());
        assertEquals("Ring twice", list.get(0).notes);

        // Deleting leaves the shared account with no addresses, which the size-1 check above
        // depends on the next time the test runs against the same server.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.deleteAddress(context, address, callback)).result);
        assertEquals(0, call((OrderGateway.ResultCallback<ArrayList<Address>> callback) -> gateway.fetchConsumerAddresses(context, callback)).result.size());
    }

    @Test
    public void checkInAndMenu() throws Exception {
        // An unknown id is refused, and L1 is refused with order_loginRequired while nobody is
        // logged in.
        assertNotNull(call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, Uri.parse("?XX"), callback)).error);
        assertEquals(context.getString(R.string.order_loginRequired), call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, Uri.parse("?L1"), callback)).error);

        Shop venue = checkIn("T1");
        assertEquals("Trattoria Melronex", venue.title);
        assertEquals("T1", venue.tableId);
        // The zone's cover charge, 200, is later used as the price of each cover.
        assertEquals(200, venue.zoneCoverCharge);
        assertEquals(0xffb03a2e, venue.color);
        assertNotNull("logo fetched from the stand-in", venue.logo);
        assertNotNull(gateway.sessionId);

        // Food holds Pizza; Parmesan is sold by the kilo; pizzas take the toppings group
        assertEquals(3, gateway.menuEntries.size());
        MenuCategory food = (MenuCategory) gateway.menuEntries.get(0);
        assertEquals("Pizza", food.children.get(0).name);
        // There are three top-level menu entries, while items counts 5 dishes across all
        // categories.
        assertEquals(5, gateway.items.size());
        assertEquals("kg", item("Parmesan").priceUnit.symbol);
        assertTrue(food.children.get(0).ingredients.stream().anyMatch(ingredient -> ingredient.groupLimit == 2));
        assertEquals("paypal", paymentOption("paypal").type);
        assertEquals("20121", gateway.deliveryOptions.get(0).zipRanges.get(0).first);
        assertEquals(5, gateway.contactForm.fields.size());
        assertTrue(gateway.documents.get(0).url.startsWith("http://127.0.0.1:" + AppTest.port() + "/gateway.php?cmd=terms"));

        // the login the venue asks for lets one in
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.checkout(context, callback)).error);
        login(PHONE, PASSWORD);
        assertEquals("Club Melronex", call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, Uri.parse("?L1"), callback)).result.title);
    }

    @Test
    public void submitRoundAndStalePrice() throws Exception {
        checkIn("T2");
        Ingredient olives = null;

        // Categories are keyed by id. olives is marked selected before it is passed to
        // addMenuItem; if the category had no olives, null would be passed.
        for (Ingredient ingredient : gateway.categories.get("K2").ingredients) {
            if (ingredient.name.equals("olives")) {
                olives = ingredient;
                olives.selected = true;
            }
        }

        gateway.addMenuItem(context, item("Margherita"), 2, 1, null, new ArrayList<>(Arrays.asList(olives)));
        gateway.addMenuItem(context, item("Parmesan"), 3, 2, null, new ArrayList<>());
        // A hand-built cover line for 2 covers at the zone's 200 each, totalling 400.
        OrderLine cover = new OrderLine();
        cover.item = new MenuItem();
        cover.item.isCoverCharge = true;
        cover.item.coverCharge = gateway.venue.zoneCoverCharge;
        cover.quantity = 2;
        cover.total = cover.quantity * cover.item.coverCharge;
        current().setCoverCharge(cover);
        current().setPaymentOption(paymentOption("paypal"));
        Order order = submit();

        // (800 + 100) x 2 + 2400 x 3 x 0.1 + 2 x 200 cover = 2920, plus PayPal's 20 + 2 % = 78
        assertNotNull(order.uid);
        assertEquals(2998, order.total);
        // The submitted round plus the new open round.
        assertEquals(2, gateway.orders.size());

        // a price or an item the menu no longer has: the app reloads the menu, reprices the line
        // and drops the item
        OrderLine line = new OrderLine();
        // The JSON round trip gives a separate copy, so the price of 150 differs from the menu's
        // 200 without touching the menu item.
        line.item = MenuItem.fromJson(item("Water").toJson());
        line.item.price = 150;
        line.quantity = 1;
        current().lines.add(line);
        // The submit is refused, and the app reloads the menu and reprices the line to the current
        // 200.
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitOrder(context, current(), callback)).error);
        assertEquals(200, current().lines.get(0).item.price);

        OrderLine gone = new OrderLine();
        gone.item = MenuItem.fromJson(item("Beer").toJson());
        // An id the menu does not have.
        gone.item.uid = "I99";
        gone.quantity = 1;
        current().lines.add(gone);
        Answer<Boolean> stale = call(callback -> gateway.submitOrder(context, current(), callback));
        // The error begins with the order_error_menuHasChanged text; the unknown line is dropped,
        // which leaves only the repriced water.
        assertTrue(stale.error.startsWith(context.getString(R.string.order_error_menuHasChanged)));
        assertEquals(1, current().lines.size());
        // One water at 200 gives a total of 200.
        assertEquals(200, submit().total);
    }

    @Test
    public void deliveryRound() throws Exception {
        // Uses the shared account, so the address saved here is deleted at the end of the test.
        login(PHONE, PASSWORD);
        Address address = new Address();
        address.address = "Via Verdi 3";
        address.zipCode = "20122";
        address.city = "Milano";
        address.country = "IT";
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.saveConsumerAddress(context, address, callback)).error);

        // a visit without a table, opened by the venue's own code
        assertNull(checkIn("V1").tableId);

        current().address = address;
        gateway.addMenuItem(context, item("Margherita"), 2, 0, null, new ArrayList<>());
        current().setDeliveryOption(gateway.deliveryOptions.get(0));
        current().setPaymentOption(paymentOption("cash"));
        assertEquals(1900, submit().total);

        // an address outside the zip range
        Address far = Address.fromJson(address.toJson());
        far.zipCode = "30100";
        current().address = far;
        // A new line is needed because the previous round has been submitted and the open round is
        // empty.
        gateway.addMenuItem(context, item("Margherita"), 2, 0, null, new ArrayList<>());
        current().setDeliveryOption(gateway.deliveryOptions.get(0));
        assertEquals("We do not deliver to this address.", call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitOrder(context, current(), callback)).error);
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.deleteAddress(context, address, callback)).result);
    }

    @Test
    public void cancelRound() throws Exception {
        checkIn("T3");
        gateway.addMenuItem(context, item("Water"), 1, 0, null, new ArrayList<>());
        Order first = submit();
        // The first cancel succeeds and sets the status to Canceled, and cancelling the same round
        // again is refused.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.cancelOrder(context, first, null, callback)).result);
        assertEquals(Order.OrderStatus.Canceled, first.status);
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.cancelOrder(context, first, null, callback)).error);

        // once the kitchen prepares it, a round stays
        gateway.addMenuItem(context, item("Beer"), 1, 0, null, new ArrayList<>());
        Order second = submit();
        // Moves the round on the server as the kitchen would; it returns true when the round
        // exists.
        assertTrue(server.setRoundStatus(second.uid, Order.OrderStatus.Preparing.getValue()));
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.cancelOrder(context, second, null, callback)).error);
    }

    @Test
    public void checkoutEndsTheSession() throws Exception {
        checkIn("T1");
        String sid = gateway.sessionId;

        // a stored session is recovered (the app's start), and is gone after the checkout
        assertNull(call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, null, callback)).error);
        assertEquals(sid, gateway.sessionId);
        // Read before checkout, because checkout clears them.
        String url = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("session_url", null);
        String did = gateway.sessionDeviceId;
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.checkout(context, callback)).result);
        assertNull(gateway.sessionId);

        // Puts the stored values back exactly as they were, but the server has ended that session,
        // so recovering it fails.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session_url", url).putString("session_id", sid).putString("session_device_id", did).commit();
        assertNotNull(call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, null, callback)).error);
    }

    @Test
    public void expiredSessionIsNotRecovered() throws Exception {
        checkIn("T1");
        // Overwrites the stored timeout with 1, so loading the stored visit fails with
        // error_sessionExpired.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putLong("session_timeout", 1).commit();
        assertEquals(context.getString(R.string.error_sessionExpired), call((OrderGateway.ResultCallback<Shop> callback) -> gateway.loadSession(context, null, callback)).error);
    }

    @Test
    public void history() throws Exception {
        login(PHONE, PASSWORD);
        checkIn("T4");
        gateway.addMenuItem(context, item("Diavola"), 1, 0, null, new ArrayList<>());
        Order order = submit();
        String sid = gateway.sessionId;

        // Finds the visit by its session id, because the shared account also has visits from other
        // tests.
        ArrayList<OrderSession> sessions = call((OrderGateway.ResultCallback<ArrayList<OrderSession>> callback) -> gateway.fetchConsumerSessions(context, 0, callback)).result;
        OrderSession session = sessions.stream().filter(visit -> sid.equals(visit.sessionId)).findFirst().get();
        assertEquals("Trattoria Melronex", session.barName);
        assertEquals("Table 4", session.tableName);
        // One Diavola, priced by the server at 950.
        assertEquals(950, session.totalCents);

        ArrayList<Order> orders = call((OrderGateway.ResultCallback<ArrayList<Order>> callback) -> gateway.fetchSessionOrders(context, session, callback)).result;
        assertEquals(1, orders.size());
        assertEquals(order.uid, orders.get(0).uid);
        assertTrue(session.inAppPayments);

        // the venues of one's rounds are one's shops
        assertEquals("V1", call((OrderGateway.ResultCallback<ArrayList<Shop>> callback) -> gateway.fetchConsumerShops(context, null, 0, callback)).result.get(0).uid);
    }

    @Test
    public void shopsAndModes() throws Exception {
        // The call answers true and stores the app's qr id, V1, and all three mode flags.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.fetchUserModes(context, callback)).result);
        assertEquals("V1", gateway.qrId);
        assertTrue(gateway.deliveryEnabled && gateway.takeAwayEnabled && gateway.optionCodesEnabled);

        ArrayList<Shop> found = call((OrderGateway.ResultCallback<ArrayList<Shop>> callback) -> gateway.fetchConsumerShops(context, "club", 0, callback)).result;
        assertEquals(1, found.size());
        assertEquals("V2", found.get(0).qrid);
        assertNotNull(found.get(0).logo);
        // "Melronex" matches two venues, and the later call with 20 instead of 0 gets none.
        assertEquals(2, call((OrderGateway.ResultCallback<ArrayList<Shop>> callback) -> gateway.fetchConsumerShops(context, "Melronex", 0, callback)).result.size());
        assertEquals(0, call((OrderGateway.ResultCallback<ArrayList<Shop>> callback) -> gateway.fetchConsumerShops(context, "Melronex", 20, callback)).result.size());
    }

    @Test
    public void reviews() throws Exception {
        newConsumer("Dario", "+393470000005", "pw");
        checkIn("T1");
        ArrayList<Review> before = call((OrderGateway.ResultCallback<ArrayList<Review>> callback) -> gateway.fetchUserReviews(context, gateway.venue, null, false, callback)).result;
        assertEquals(3, before.size());
        // The venue starts with three reviews, and the first is rated 50.
        assertEquals(50, before.get(0).rating);

        Answer<Review> written = call(callback -> gateway.submitReview(context, "Lovely", "Great crust.", 4.5f, callback));
        assertNull(written.error);
        // 4.5 stars is stored as 45, the count grows from 3 to 4, and a second review from the
        // same consumer is refused.
        assertEquals(45, written.result.rating);
        assertEquals("Dario", written.result.author);
        assertEquals(4, gateway.venue.ratingCount);
        assertFalse(gateway.venue.canWriteReview);
        assertNotNull(call((OrderGateway.ResultCallback<Review> callback) -> gateway.submitReview(context, "Again", "", 5f, callback)).error);
        // The new review now comes first in the list.
        assertEquals("Lovely", call((OrderGateway.ResultCallback<ArrayList<Review>> callback) -> gateway.fetchUserReviews(context, gateway.venue, null, false, callback)).result.get(0).title);
    }

    @Test
    public void contactForm() throws Exception {
        checkIn("T1");

        for (FormField field : gateway.contactForm.fields) {
            field.value = field.name.equals("email") ? "not an address" : "Hello";
        }

        assertEquals("Please enter a valid e-mail address.", call((OrderGateway.ResultCallback<String> callback) -> gateway.submitContactForm(context, gateway.contactForm, callback)).error);
        // Fixing field 2 clears the e-mail error, so field 2 is the e-mail field. Emptying field 3
        // then gives the Message error.
        gateway.contactForm.fields.get(2).value = "anna@example.com";
        gateway.contactForm.fields.get(3).value = "";
        assertEquals("Please fill in Message.", call((OrderGateway.ResultCallback<String> callback) -> gateway.submitContactForm(context, gateway.contactForm, callback)).error);
        gateway.contactForm.fields.get(3).value = "A table for 12 on Friday?";

        Answer<String> sent = call(callback -> gateway.submitContactForm(context, gateway.contactForm, callback));
        assertNull(sent.error);
        assertEquals("Thank you, we will get back to you.", sent.result);
        // After a successful send the form's values are reset, as field 1 shows.
        assertEquals("", gateway.contactForm.fields.get(1).value);
    }

    @Test
    public void onlinePayment() throws Exception {
        checkIn("T5");
        gateway.addMenuItem(context, item("Margherita"), 1, 0, null, new ArrayList<>());
        current().setPaymentOption(paymentOption("paypal"));
        Order order = submit();

        Pair<Payment, PaymentOption> created = call((OrderGateway.ResultCallback<Pair<Payment, PaymentOption>> callback) -> gateway.createPayment(context, order, null, null, callback)).result;
        // A new payment asks for the round's whole total and comes with a client token.
        assertEquals(order.total, created.first.amountCents);
        assertEquals("paypal", created.second.type);
        assertNotNull(created.first.clientToken);
        created.first.data = new JSONObject().put("nonce", "");
        // An empty nonce is refused, and the payment can then be cancelled.
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitPayment(context, created.first, callback)).error);
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.cancelPayment(context, created.first, callback)).result);

        Payment payment = call((OrderGateway.ResultCallback<Pair<Payment, PaymentOption>> callback) -> gateway.createPayment(context, order, null, null, callback)).result.first;
        payment.data = new JSONObject().put("nonce", "fake-valid-nonce").put("type", "PayPalAccount");
        // A fresh payment with a valid nonce and type succeeds.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.submitPayment(context, payment, callback)).result);

        // a paid round answers the round itself
        Answer<Pair<Payment, PaymentOption>> again = call(callback -> gateway.createPayment(context, order, null, null, callback));
        // A round already paid gives no new payment and is marked paid.
        assertNull(again.result.first);
        assertTrue(order.paid);
    }

    @Test
    public void staffShift() throws Exception {
        login(PHONE, PASSWORD);
        ArrayList<Shop> employers = call((OrderGateway.ResultCallback<ArrayList<Shop>> callback) -> gateway.fetchVenues(context, callback)).result;
        assertEquals("V1", employers.get(0).uid);
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.startShift(context, "V1", callback)).error);
        // Starting the shift stores the venue's uid as the consumer's shiftUserId.
        assertEquals("V1", gateway.consumer.shiftUserId);
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.checkInShift(context, callback)).error);
        // checkInShift loads the venue's 2 courses and a table update interval of 20.
        assertEquals(2, gateway.venue.courses.size());
        assertEquals(20, gateway.venue.tableUpdateInterval);

        // staff order for a table, then follow its state
        Course hall = gateway.venue.courses.get(0);
        TableInfo table = hall.tables.stream().filter(candidate -> candidate.uid.equals("T1")).findFirst().get();
        // Points the next round at table T1 instead of a guest's visit.
        gateway.selectTable(table);
        gateway.addMenuItem(context, item("Water"), 2, 0, null, new ArrayList<>());
        Order order = submit();
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateShiftTables(context, hall, callback)).error);
        assertEquals(Order.OrderStatus.New, table.status);
        // The submitted round is second to last in the table's list, not last.
        assertEquals(order.uid, table.orders.get(table.orders.size() - 2).uid);

        // After the round is set to Done on the server, the next table update shows Done.
        server.setRoundStatus(order.uid, Order.OrderStatus.Done.getValue());
        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.updateShiftTables(context, hall, callback)).error);
        assertEquals(Order.OrderStatus.Done, table.status);

        assertNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.endShift(context, callback)).error);
        assertNull(gateway.consumer.shiftUserId);
        // Ending the shift clears shiftUserId, after which checkInShift is refused.
        assertNotNull(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.checkInShift(context, callback)).error);
    }

    @Test
    public void notifications() throws Exception {
        login(PHONE, PASSWORD);
        checkIn("T5");
        gateway.addMenuItem(context, item("Water"), 1, 0, null, new ArrayList<>());
        Order order = submit();
        assertTrue(server.setRoundStatus(order.uid, Order.OrderStatus.Preparing.getValue()));

        JSONArray pending = pendingNotifications();
        // Two notifications are pending, and the one for the change to Preparing is at index 1.
        assertEquals(2, pending.length());
        JSONObject latest = pending.getJSONObject(1);
        assertEquals("order_prepare", latest.getString("type"));
        // handleNotification accepts it and sets the round's line to Preparing.
        assertTrue(gateway.handleNotification(latest));
        assertEquals(Order.OrderStatus.Preparing, order.lines.get(0).status);

        ArrayList<String> nids = new ArrayList<>(Arrays.asList(pending.getJSONObject(0).getString("nid"), latest.getString("nid")));
        // Marking both ids as seen leaves none pending.
        assertTrue(call((OrderGateway.ResultCallback<Boolean> callback) -> gateway.markNotificationsSeen(context, nids, callback)).result);
        assertEquals(0, pendingNotifications().length());
    }
}
