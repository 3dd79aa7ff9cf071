/*
 * Drives the account tab through the whole app, on top of AppTest. AppTest launches HomeActivity
 * before each test and runs a GatewayServer on the port named in the manifest for the whole class.
 * Tests move between pages with helpers that type, click and wait until a fragment shows.
 * dialogMessage both reads a dialog and closes it with its positive button. Tests that need an
 * account create it with newConsumer under a phone number that no other test uses, so the accounts
 * that tests leave on the server don't collide.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.TermsActivity;
import net.melronex.ordernow.ui.scenes.account.AccountIntroFragment;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.account.ChangePasswordConfirmFragment;
import net.melronex.ordernow.ui.scenes.account.ChangePasswordFragment;
import net.melronex.ordernow.ui.scenes.account.ChangePhoneFragment;
import net.melronex.ordernow.ui.scenes.account.PhonePrefixFragment;
import net.melronex.ordernow.ui.scenes.account.PhoneVerificationFragment;
import net.melronex.ordernow.ui.scenes.account.PhoneVerifyFragment;
import net.melronex.ordernow.ui.scenes.account.RegisterFragment;
import net.melronex.ordernow.ui.scenes.account.ResetPasswordConfirmFragment;
import net.melronex.ordernow.ui.scenes.account.ResetPasswordFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialLocationActivity;
import net.melronex.ordernow_capanno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account tab's jobs, from the intro to the profile and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * PHONE and PASSWORD are not registered here, so the server must already know them as the
     * account named Mario Rossi. The empty form fails first, then the wrong password, with the
     * message the server sends back.
     */
    @Test
    public void introThenLogIn() {
        openLogin();
        click(R.id.account_login_login);
        assertEquals(home.getString(R.string.dialog_fillPhoneAndPassword), dialogMessage());

        type(R.id.account_login_phone, PHONE);
        type(R.id.account_login_password, "wrong");
        click(R.id.account_login_login);
        assertEquals("Wrong phone number or password.", dialogMessage());

        type(R.id.account_login_password, PASSWORD);
        click(R.id.account_login_login);
        waitForPage(AccountProfileFragment.class);
        assertEquals("Hello, Mario Rossi!", text(R.id.account_loggedIn_welcome));
    }

    @Test
    public void firstStartAsksAboutLocation() {
        // AppTest.launch stores a location setting before each test; with this key removed, the
        // HomeActivity built next starts TutorialLocationActivity, as the assertion checks.
        home.getSharedPreferences("session", 0).edit().remove("location_services_enabled").commit();
        // A second HomeActivity, next to the base class's home, so that its own shadow shows the
        // activity its first start launched.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent question = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialLocationActivity.class.getName(), question.getComponent().getClassName());

        TutorialLocationActivity tutorial = Robolectric.buildActivity(TutorialLocationActivity.class, question).setup().get();
        // Allowing turns location on in the gateway and asks for the fine location permission.
        tutorial.findViewById(R.id.tutorial_location_allow).performClick();
        assertTrue(OrderGateway.getInstance().isLocationEnabled(tutorial));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void registerAndVerify() {
        openLogin();
        click(R.id.account_login_register);
        waitForPage(RegisterFragment.class);
        type(R.id.account_login_name, "Luca");
        type(R.id.account_login_phone_prefix, "+39");
        type(R.id.account_login_phone, "340 111-2233");
        type(R.id.account_login_password, "pass1");
        type(R.id.account_login_password2, "pass1");
        click(R.id.account_register_submit);
        // Without the privacy tick, submitting stops at the terms dialog.
        assertEquals(home.getString(R.string.error_acceptTerms), dialogMessage());

        click(R.id.privacy_tick);
        click(R.id.account_register_submit);
        waitForPage(PhoneVerificationFragment.class);
        // The number is sent as +393401112233, without spaces or dash, since the server's code is
        // looked up under that key. The field must also be enabled before it takes the code.
        waitUntil("the code", () -> server.lastCode("+393401112233") != null && view(R.id.code).isEnabled());
        // Typing the whole code moves on to PhoneVerifyFragment with no submit click.
        type(R.id.code, server.lastCode("+393401112233"));
        waitForPage(PhoneVerifyFragment.class);
        click(R.id.account_login_holder);
        waitForPage(AccountProfileFragment.class);
        assertEquals("Hello, Luca!", text(R.id.account_loggedIn_welcome));
    }

    @Test
    public void aRecreatedWindowLeavesTheVerification() {
        OrderGateway gateway = OrderGateway.getInstance();
        // Registers an account but never verifies it, then clears consumer so that the app is
        // logged out. Logging in then asks for verification.
        this.<Staff>job(callback -> gateway.registerConsumer(home, "Anna", "+393409990005", PASSWORD, callback));
        gateway.consumer = null;
        openLogin();
        type(R.id.account_login_phone, "+393409990005");
        type(R.id.account_login_password, PASSWORD);
        click(R.id.account_login_login);
        assertEquals(home.getString(R.string.account_verify_required), dialogMessage());
        waitForPage(PhoneVerificationFragment.class);
        waitUntil("the countdown", () -> view(R.id.countdown).getVisibility() == android.view.View.VISIBLE);

        // the window built anew shows the menu tab, and the page left counts down no more
        controller.recreate();
        // recreate gives a new HomeActivity, and page() reads from home, so home must be
        // reassigned.
        home = controller.get();
        // Running 300 seconds of the main looper lets any countdown left behind fire. The page
        // must still be the menu tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(page() instanceof MenuScanFragment);
    }

    @Test
    public void termsOpenFromRegistration() throws IOException {
        openLogin();
        click(R.id.account_login_register);
        waitForPage(RegisterFragment.class);
        type(R.id.account_login_phone_prefix, "+39");
        click(R.id.privacy_button);
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());

        // the bundled pdf viewer page shows the gateway's terms document
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file://") && page.contains("index.html?file=http%3A%2F%2F127.0.0.1%3A" + port() + "%2Fgateway.php%3Fcmd%3Dterms%26lang%3Den&size="));
        // The viewer's pdf.js must have been written to the app's files, at more than 100000
        // bytes.
        assertTrue(activity.getFileStreamPath("pdf.js").length() > 100000);

        // back from the terms, the form keeps the prefix given
        activity.finish();
        // Pausing and resuming home acts out the return from the terms page.
        controller.pause().resume();
        assertEquals("+39", text(R.id.account_login_phone_prefix));
    }

    @Test
    public void resetThenChangePassword() throws InterruptedException {
        newConsumer("+393409990001");
        openLogin();
        click(R.id.account_login_resetPassword);
        waitForPage(ResetPasswordFragment.class);
        type(R.id.account_login_phone, "+393409990001");
        click(R.id.account_resetPassword_submit);
        waitForPage(ResetPasswordConfirmFragment.class);

        // Going back from the confirmation, the test logs in with the last code sent to that phone
        // as the password. The reset must leave that code as the password.
        home.popFragment();
        logIn("+393409990001", server.lastCode("+393409990001"));
        click(R.id.account_loggedIn_changePassword);
        waitForPage(ChangePasswordFragment.class);
        // The old password is that same code.
        type(R.id.account_login_oldPassword, server.lastCode("+393409990001"));
        type(R.id.account_login_newPassword, "new1");
        type(R.id.account_login_newPassword2, "new2");
        click(R.id.account_changePassword_submit);
        assertEquals(home.getString(R.string.dialog_passwordsNotEqual), dialogMessage());
        type(R.id.account_login_newPassword2, "new1");
        click(R.id.account_changePassword_submit);
        waitForPage(ChangePasswordConfirmFragment.class);
        // After the change, the logged-in consumer holds the new password.
        assertEquals("new1", OrderGateway.getInstance().consumer.password);
    }

    @Test
    public void changeNameAndPhone() throws InterruptedException {
        newConsumer("+393409990002");
        logIn("+393409990002", PASSWORD);
        click(R.id.account_loggedIn_changeName);
        type(R.id.profile_name_field, "Anna Bianchi");
        click(R.id.profile_name_submit);
        waitUntil("the new name", () -> text(R.id.account_loggedIn_welcome).equals("Hello, Anna Bianchi!"));

        click(R.id.account_loggedIn_changeNumber);
        waitForPage(ChangePhoneFragment.class);
        // Focusing the prefix field opens the prefix page instead of taking typed text; the search
        // "+39" leaves the wanted prefix in row 0.
        view(R.id.account_login_phone_prefix).requestFocus();
        waitForPage(PhonePrefixFragment.class);
        ((EditText) home.findViewById(R.id.title_search)).setText("+39");
        row(R.id.list, 0).performClick();
        waitForPage(ChangePhoneFragment.class);
        assertEquals("+39", text(R.id.account_login_phone_prefix));
        type(R.id.account_login_phone, "3409990003");
        click(R.id.account_register_submit);
        waitForPage(PhoneVerificationFragment.class);
        // The consumer already holds the new number when the verification page opens, before any
        // code is typed.
        assertEquals("+393409990003", OrderGateway.getInstance().consumer.phone);
        waitUntil("the code", () -> server.lastCode("+393409990003") != null && view(R.id.code).isEnabled());
        type(R.id.code, server.lastCode("+393409990003"));
        waitForPage(PhoneVerifyFragment.class);
    }

    @Test
    public void uploadPhotoThenLogOut() throws InterruptedException {
        newConsumer("+393409990004");
        logIn("+393409990004", PASSWORD);
        click(R.id.account_loggedIn_imageButton);
        // The photo button starts a chooser for a result, which the test answers itself.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        Uri photo = Uri.parse("content://photos/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8 × 8 PNG is registered under a content URI and handed back as the chosen photo, so
        // the upload has real image bytes to read.
        shadowOf(home.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The upload has ended once the consumer has an image URL and the button shows again.
        waitUntil("the uploaded photo", () -> OrderGateway.getInstance().consumer.imageUrl != null && view(R.id.account_loggedIn_imageButton).getVisibility() == android.view.View.VISIBLE);

        click(R.id.account_loggedIn_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Logging out asks first; the positive button confirms, the intro page returns and
        // consumer is cleared.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForPage(AccountIntroFragment.class);
        assertNull(OrderGateway.getInstance().consumer);
    }
}
