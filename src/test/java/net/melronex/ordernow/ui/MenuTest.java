/*
 * Drives the menu tab under Robolectric through whole user journeys: reaching a venue by a faked
 * camera scan of a QR code, by the order-online button or by a staff check-in, then working
 * through categories, the quantity and ingredient pickers, the contact form, reviews and table
 * areas. Activities the home screen starts for a result are not run by Robolectric, so each test
 * builds them by hand from the recorded intent and feeds their result back with receiveResult. The
 * private helpers read list rows by the id of a text view inside each row, and wait until a row is
 * shown before tapping it.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.OrderLine;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.ui.scenes.account.EmployersFragment;
import net.melronex.ordernow.ui.scenes.account.LoginFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuCategoriesFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuIngredientsActivity;
import net.melronex.ordernow.ui.scenes.menu.QuantityActivity;
import net.melronex.ordernow.ui.scenes.menu.ReviewComposerActivity;
import net.melronex.ordernow.ui.scenes.menu.ReviewsActivity;
import net.melronex.ordernow.ui.scenes.menu.ScannerActivity;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_capanno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The menu tab's jobs: opening a venue, its menu, reviews, contact form and, for staff, its tables.
 * The screen is tall enough for the lists to show all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MenuTest extends AppTest {

    /**
     * Scans text as the menu tab's scan button and the camera would: the scanner gets a preview
     * frame (NV21) with the QR code drawn in its Y plane, and its result goes back to HomeActivity.
     */
    private void scan(String text) throws Exception {
        // The button's listener is set only once the tab is ready, so tapping earlier would do
        // nothing.
        waitUntil("the scan button", () -> view(R.id.menu_scan_scan).hasOnClickListeners());
        click(R.id.menu_scan_scan);
        // Robolectric only records the intent; the test checks that it targets the scanner before
        // building that activity from it.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), request.intent.getComponent().getClassName());

        // Granted before the scanner is built, so that its setup finds the camera permission and
        // opens the camera it keeps in its private camera field.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is a full-size luminance plane followed by half as many bytes of
        // interleaved chroma; a 640x480 preview, for example, needs 640 * 480 * 3 / 2 = 460800
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Fills every byte, chroma included, with 128, the neutral chroma value, so the colour
        // planes carry no tint; the loop below then overwrites only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        // The QR code is drawn as a square as large as the shorter side; a 640x480 preview gets a
        // 480x480 code in its top-left corner.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);

        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Set QR modules become black (0) and everything else white (255, stored as byte
                // -1), so the area right of the square stays a plain white margin.
                frame[y * size.width + x] = x < side && y < side && code.get(x, y) ? 0 : (byte) 255;
            }
        }

        // Hands the frame to the scanner as though the camera delivered it; a decoded code is
        // expected to finish the scanner at once.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());
        // Without this hand-back, the home screen would never learn what was scanned.
        shadowOf(home).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * The texts of the rows the page's list shows.
     */
    private ArrayList<String> rows(int listId, int textId) {
        // The cast assumes the view with listId is a container such as the page's RecyclerView.
        return rows((ViewGroup) view(listId), textId);
    }

    private static ArrayList<String> rows(ViewGroup list, int textId) {
        ArrayList<String> texts = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a textId view, such as headers or buttons, are skipped, so the result
            // may hold fewer entries than the list has children.
            TextView text = list.getChildAt(i).findViewById(textId);

            if (text != null) {
                texts.add(text.getText().toString());
            }
        }

        return texts;
    }

    /**
     * The row of list whose textId view reads text, once the list shows it.
     */
    private static View row(ViewGroup list, int textId, String text) {
        // Waiting first keeps the scan below from missing a row that the adapter has yet to lay
        // out.
        waitUntil(text, () -> rows(list, textId).contains(text));

        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);

            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }

        // Reached only if the row vanished between the wait and the scan.
        return null;
    }

    /**
     * Clicks the row once it is shown and lets the main looper run, so the tap's effects are
     * visible to the next step.
     */
    private static void tapRow(ViewGroup list, int textId, String text) {
        row(list, textId, text).performClick();
        idle();
    }

    @Test
    public void scanOpensTheMenu() throws Exception {
        // The query part of the code names the table, T1 here, at which the scan checks in.
        scan("https://order.melronex.net/qr?T1");
        waitForPage(MenuFragment.class);
        // The header is not counted, because only category rows carry a menu_title view.
        waitUntil("the categories", () -> rows(R.id.menu_list, R.id.menu_title).size() == 3);
        assertEquals(Arrays.asList("Food", "Drinks", "Deli"), rows(R.id.menu_list, R.id.menu_title));
        assertEquals("Trattoria Melronex", text(R.id.menu_header_title));
    }

    @Test
    public void orderOnlineOpensTheStoredVenue() {
        // Like the scan button, this one gets its listener only once the tab is ready.
        waitUntil("the order online button", () -> view(R.id.menu_scan_remote).hasOnClickListeners());
        click(R.id.menu_scan_remote);
        waitForPage(MenuFragment.class);
        assertEquals("Trattoria Melronex", text(R.id.menu_header_title));
        // a visit without table
        assertNull(OrderGateway.getInstance().venue.tableId);
    }

    @Test
    public void addAnItemWithIngredientsAndANote() throws Exception {
        scan("https://order.melronex.net/qr?T2");
        waitForPage(MenuFragment.class);
        // Each tap goes one level deeper: a category, then a subcategory, then an item, which
        // opens the quantity picker for a result.
        tapRow(view(R.id.menu_list), R.id.menu_title, "Food");
        waitForPage(MenuCategoriesFragment.class);
        tapRow(view(R.id.menu_list), R.id.category_title, "Pizza");
        tapRow(view(R.id.menu_list), R.id.category_title, "Margherita");

        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        QuantityActivity quantity = Robolectric.buildActivity(QuantityActivity.class, request.intent).setup().get();
        idle();
        assertEquals("Margherita", ((TextView) quantity.findViewById(R.id.quantity_title)).getText().toString());
        // Before any ingredient is picked, the summary shows the generic ingredients prompt.
        assertEquals(quantity.getString(R.string.menu_quantity_ingredients), ((TextView) quantity.findViewById(R.id.quantity_ingredientsText)).getText().toString());
        // One tap on plus takes the quantity to two, as the badge and the total below show.
        quantity.findViewById(R.id.quantity_plus).performClick();
        ((EditText) quantity.findViewById(R.id.quantity_notes)).setText("Well done");
        quantity.findViewById(R.id.quantity_ingredients).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(quantity).getNextStartedActivityForResult();
        MenuIngredientsActivity ingredients = Robolectric.buildActivity(MenuIngredientsActivity.class, pick.intent).setup().get();
        idle();
        ViewGroup list = ingredients.findViewById(R.id.menu_ingredients_list);
        // Three toppings are tapped against a group that allows two, so the third tap raises the
        // limit alert, and only the first two reach the summary.
        tapRow(list, R.id.ingredient_title, "Olives");
        tapRow(list, R.id.ingredient_title, "Mushrooms");
        tapRow(list, R.id.ingredient_title, "Ham");
        assertEquals(ingredients.getString(R.string.menu_quantity_ingredients_limitAlert, 2, "Toppings, up to 2"), dialogMessage());
        // Leaving the picker asks for confirmation; the dialog text is checked before the picker's
        // result is handed back to the quantity screen.
        ingredients.onBackPressed();
        assertEquals(ingredients.getString(R.string.menu_quantity_ingredients_back), dialogMessage());
        shadowOf(quantity).receiveResult(pick.intent, shadowOf(ingredients).getResultCode(), shadowOf(ingredients).getResultIntent());
        idle();
        assertEquals("+ Olives, + Mushrooms", ((TextView) quantity.findViewById(R.id.quantity_ingredientsText)).getText().toString());

        quantity.findViewById(R.id.quantity_submit).performClick();
        // The quantity screen's result goes back to the home screen, which adds the line to the
        // open round and updates the order badge.
        shadowOf(home).receiveResult(request.intent, shadowOf(quantity).getResultCode(), shadowOf(quantity).getResultIntent());
        idle();
        assertEquals(2, home.bottomNavigation.getBadge(R.id.navigation_order).getNumber());
        // The new line is the first one of the last round in the gateway.
        OrderLine line = OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).lines.get(0);
        assertEquals("Well done", line.note);
        // Two units, each of an 800-cent item with two extras of 100 and 120 cents: 2 * 1020 =
        // 2040 cents.
        assertEquals(2 * (800 + 100 + 120), line.total);

        // left from the account tab and launched again, the app shows the open venue's menu
        tab(R.id.navigation_account);
        // Back from the account tab finishes the home activity rather than switching tab.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        close();
        // The restarted app must reopen the venue still stored as open, not the scan page.
        start();
        waitForPage(MenuFragment.class);
        assertEquals("Trattoria Melronex", text(R.id.menu_header_title));
    }

    @Test
    public void aMembersVenueAsksForTheLoginThenShowsItsHours() throws Exception {
        // The consumer exists beforehand, so the login asked for by the members-only venue
        // succeeds with the shared password.
        newConsumer("+393409990021");
        scan("https://order.melronex.net/qr?L1");
        // The scan itself opens no menu; the login prompt comes first, and the menu loads only
        // after logging in.
        assertEquals(home.getString(R.string.order_loginRequired), dialogMessage());
        waitForPage(LoginFragment.class);
        type(R.id.account_login_phone, "+393409990021");
        type(R.id.account_login_password, PASSWORD);
        click(R.id.account_login_login);
        waitForPage(MenuFragment.class);
        assertEquals("Club Melronex", text(R.id.menu_header_title));

        // open on Friday and Saturday only
        click(R.id.menu_segmented_info);
        // Hours rows are told apart from other info rows by their menu_info_hours_label view; two
        // means two open days.
        waitUntil("the hours", () -> rows(R.id.menu_list, R.id.menu_info_hours_label).size() == 2);
        assertEquals(Arrays.asList("Friday", "Saturday"), rows(R.id.menu_list, R.id.menu_info_hours_label));
    }

    /**
     * Types text into the contact form's field labelled label.
     */
    private void fill(String label, String text) {
        ((EditText) row(view(R.id.menu_list), R.id.text, label).findViewById(R.id.edittext)).setText(text);
    }

    @Test
    public void contactFormChecksThenSends() throws Exception {
        // At this venue the second segment holds a contact form instead of reviews, as the first
        // assertion checks.
        scan("https://order.melronex.net/qr?T4");
        waitForPage(MenuFragment.class);
        assertEquals("Contact us", text(R.id.menu_segmented_reviews));
        click(R.id.menu_segmented_reviews);
        fill("Name", "Anna");
        // An e-mail without a domain is rejected before the form is checked for empty mandatory
        // fields.
        fill("E-mail", "anna@");
        fill("Message", "A table for ten on Friday?");
        click(R.id.button);
        assertEquals(home.getString(R.string.dialog_emailNotValid), dialogMessage());

        fill("E-mail", "anna@example.com");
        // Emptying the name alone makes the form fail the mandatory-fields check, even with a
        // valid e-mail.
        fill("Name", "");
        click(R.id.button);
        assertEquals(home.getString(R.string.dialog_fillMandatoryContactFormFields), dialogMessage());

        fill("Name", "Anna");
        click(R.id.button);
        assertEquals("Thank you, we will get back to you.", dialogMessage());
    }

    @Test
    public void contactFormSendsWithTheOptionalEmailTypedThenCleared() throws Exception {
        scan("https://order.melronex.net/qr?T4");
        waitForPage(MenuFragment.class);
        click(R.id.menu_segmented_reviews);
        fill("Name", "Anna");
        fill("E-mail", "anna@");
        // Clearing the field after an invalid value must leave no stale error, since the e-mail
        // field is optional.
        fill("E-mail", "");
        fill("Message", "A table for ten on Friday?");
        click(R.id.button);
        assertEquals("Thank you, we will get back to you.", dialogMessage());
    }

    @Test
    public void contactFormFieldTakesFocusInTheRowOfADateField() throws Exception {
        scan("https://order.melronex.net/qr?T4");
        waitForPage(MenuFragment.class);
        click(R.id.menu_segmented_reviews);
        RecyclerView list = view(R.id.menu_list);
        // The Day row's view is fetched first, then rebound to the Message row's adapter position,
        // as recycling would do when scrolling.
        View day = row(list, R.id.text, "Day");
        // scrolled away and back, the Day row's view comes back as the Message row
        list.getAdapter().bindViewHolder(list.getChildViewHolder(day), list.getChildAdapterPosition(row(list, R.id.text, "Message")));
        // After the rebind, this EditText belongs to the Message field, and it must take focus
        // even though its view first held a date field.
        EditText message = day.findViewById(R.id.edittext);
        message.requestFocus();
        assertTrue(message.isFocused());
    }

    @Test
    public void reviewsListAndANewReview() throws Exception {
        // two more reviews besides the seed's three, so that with the new one the venue has enough
        // for its rating to show; written through the gateway by consumers of this test
        OrderGateway gateway = OrderGateway.getInstance();

        // Each review is written by its own new consumer, at venue V1, through the gateway.
        for (String phone : new String[]{"+393409990011", "+393409990012"}) {
            gateway.consumer = newConsumer(phone);
            gateway.venue = new Shop();
            gateway.venue.uid = "V1";
            CountDownLatch written = new CountDownLatch(1);
            gateway.submitReview(home, "Fine", "Good pasta.", 4f, (error, review) -> written.countDown());
            // Waits up to 20 seconds for each review's callback before writing the next.
            written.await(20, TimeUnit.SECONDS);
        }

        // Clearing the gateway's consumer and venue makes the scan below start with nobody logged
        // in and no venue open, so the new-review button asks for the login.
        gateway.consumer = null;
        gateway.venue = null;
        newConsumer("+393409990013");
        scan("https://order.melronex.net/qr?T3");
        waitForPage(MenuFragment.class);
        click(R.id.menu_segmented_info);
        tapRow(view(R.id.menu_list), R.id.button, home.getString(R.string.menu_reviewNew));
        waitForPage(LoginFragment.class);
        type(R.id.account_login_phone, "+393409990013");
        type(R.id.account_login_password, PASSWORD);
        click(R.id.account_login_login);

        // After the login, the review form is started for a result; the test waits until that
        // start is recorded.
        waitUntil("the review form", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        ReviewComposerActivity composer = Robolectric.buildActivity(ReviewComposerActivity.class, request.intent).setup().get();
        ((ValutationView) composer.findViewById(R.id.review_valutation_view)).setValutation(5);
        ((EditText) composer.findViewById(R.id.review_user_title)).setText("Lovely evening");
        // A rating and a title alone fail the form check; the text must be filled too.
        composer.findViewById(R.id.review_submit).performClick();
        assertEquals(home.getString(R.string.menu_reviewNew_fillForm), dialogMessage());
        ((EditText) composer.findViewById(R.id.review_user_text)).setText("Great pizza, kind staff.");
        composer.findViewById(R.id.review_submit).performClick();
        // The review is sent in the background, so the test waits for the composer to finish
        // instead of asserting at once.
        waitUntil("the review sent", composer::isFinishing);
        shadowOf(home).receiveResult(request.intent, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
        waitForPage(MenuFragment.class);

        // Six reviews: three seeded, the two written above and the new one.
        tapRow(view(R.id.menu_list), R.id.menu_review_counter, "6 reviews");
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The new review is expected to come first in the list.
        waitUntil("the reviews", () -> rows((ViewGroup) reviews.findViewById(R.id.reviews_list), R.id.menu_review_title).size() == 6);
        assertEquals("Lovely evening", rows((ViewGroup) reviews.findViewById(R.id.reviews_list), R.id.menu_review_title).get(0));
    }

    @Test
    public void staffCheckInShowsTheTablesThenPicksOne() {
        // The shared staff account logs in, and starting a shift lists the venues it works for.
        logIn(PHONE, PASSWORD);
        click(R.id.account_loggedIn_shiftStart_button);
        waitForPage(EmployersFragment.class);
        tapRow(view(R.id.employers_list), R.id.menu_header_title, "Trattoria Melronex");

        waitForPage(MenuFragment.class);
        // Picking a venue switches the bottom navigation to the menu tab.
        assertEquals(R.id.navigation_menu, home.bottomNavigation.getSelectedItemId());
        ViewGroup segments = view(R.id.menu_segmented);
        // For staff, the segmented control shows the venue's table areas instead of the menu's
        // sections.
        assertEquals("Hall", ((TextView) segments.getChildAt(0)).getText().toString());
        assertEquals("Terrace", ((TextView) segments.getChildAt(1)).getText().toString());
        // Table 3 is not listed in the first area, so it must show exactly the three tables that
        // follow.
        waitUntil("the tables", () -> rows(R.id.menu_list, R.id.menu_table).size() == 3);
        assertEquals(Arrays.asList("Table 1", "Table 2", "Table 4"), rows(R.id.menu_list, R.id.menu_table));
        segments.getChildAt(1).performClick();
        idle();
        assertEquals(Arrays.asList("Terrace 1", "Terrace 2"), rows(R.id.menu_list, R.id.menu_table));

        // Tapping a table opens its session, so the header shows the table and the list goes back
        // to the menu's categories.
        tapRow(view(R.id.menu_list), R.id.menu_table, "Terrace 2");
        assertEquals("T5", OrderGateway.getInstance().venue.session.uid);
        assertEquals("Terrace 2", text(R.id.menu_header_table));
        assertEquals(Arrays.asList("Food", "Drinks", "Deli"), rows(R.id.menu_list, R.id.menu_title));
    }
}
