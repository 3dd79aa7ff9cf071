package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import gateway.GatewayServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.account.AccountIntroFragment;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.account.LoginFragment;
import net.melronex.ordernow_capanno.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as Android starts it, HomeActivity from the launcher, against the gateway
 * stand-in (stubs/gateway), which lives as long as the test class.
 */
public abstract class AppTest {

    protected static final String PHONE = "+393331234567";
    protected static final String PASSWORD = "secret";

    protected static GatewayServer server;
    protected HomeActivity home;
    protected ActivityController<HomeActivity> controller;

    @BeforeClass
    public static void startServer() throws IOException {
        server = GatewayServer.start(port());
    }

    /**
     * The port of the gateway the manifest names.
     */
    public static int port() throws IOException {
        Matcher url = Pattern.compile("BaseUrl\"\\s+android:value=\"http://127\\.0\\.0\\.1:(\\d+)").matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        return url.find() ? Integer.parseInt(url.group(1)) : 8765;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() {
        OrderGateway gateway = OrderGateway.getInstance();
        gateway.clearSession(RuntimeEnvironment.getApplication());
        gateway.consumer = null;
        gateway.pendingCallback = null;
        gateway.setLocationServicesEnabled(RuntimeEnvironment.getApplication(), false);
        start();
    }

    /**
     * Starts the app from the launcher, in the process as it is.
     */
    protected void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
    }

    /**
     * Closes the app's window, so that no page of this test is laid out again in the next.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's threads and the main looper run until the condition holds.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;

        while (System.currentTimeMillis() < end) {
            idle();

            if (condition.getAsBoolean()) {
                return;
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fail("waited in vain for " + what + (dialog != null && dialog.isShowing() ? ", the app says: " + shadowOf(dialog).getMessage() : ""));
    }

    protected Fragment page() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends Fragment> T waitForPage(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(page()) && page().getView() != null);
        return type.cast(page());
    }

    protected <T extends View> T view(int id) {
        T view = page().getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tab(int id) {
        home.bottomNavigation.setSelectedItemId(id);
        idle();
    }

    /**
     * The message of the newest dialog once it shows, after closing it with its first button.
     */
    protected String dialogMessage() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    protected void openLogin() {
        tab(R.id.navigation_account);
        waitForPage(AccountIntroFragment.class);
        click(R.id.account_intro_submit);
        waitForPage(LoginFragment.class);
    }

    protected void logIn(String phone, String password) {
        openLogin();
        type(R.id.account_login_phone, phone);
        type(R.id.account_login_password, password);
        click(R.id.account_login_login);
        waitForPage(AccountProfileFragment.class);
    }

    /**
     * Runs a gateway job as the app calls it and gives its result, failing on an error.
     */
    protected static <T> T job(Consumer<OrderGateway.ResultCallback<T>> job) {
        CountDownLatch done = new CountDownLatch(1);
        Object[] answer = new Object[2];
        job.accept((error, result) -> {
            answer[0] = error;
            answer[1] = result;
            done.countDown();
        });

        try {
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            fail("interrupted");
        }

        assertNull((String) answer[0]);
        @SuppressWarnings("unchecked") T result = (T) answer[1];
        return result;
    }

    /**
     * A consumer of this test alone, made through the gateway as registration makes it; not
     * logged in.
     */
    protected Staff newConsumer(String phone) {
        OrderGateway gateway = OrderGateway.getInstance();
        Staff staff = job(callback -> gateway.registerConsumer(home, "Anna", phone, PASSWORD, callback));
        this.<Integer>job(callback -> gateway.requestVerificationCode(home, staff, callback));
        this.<Boolean>job(callback -> gateway.submitVerificationCode(home, server.lastCode(phone), staff, callback));
        gateway.consumer = null;
        return staff;
    }

    /**
     * The row at position of the page's list with id, scrolled into view once the list has it.
     */
    protected View row(int listId, int position) {
        waitUntil("row " + position, () -> {
            RecyclerView list = view(listId);
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Starts the activity that caller started for a result last, as Android would.
     */
    protected static <T extends Activity> T launched(Activity caller, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Hands the result of launched, once it finishes, back to caller.
     */
    protected static void returnResult(Activity caller, Activity launched) {
        waitUntil(launched.getClass().getSimpleName() + " to finish", launched::isFinishing);
        shadowOf(caller).receiveResult(launched.getIntent(), shadowOf(launched).getResultCode(), shadowOf(launched).getResultIntent());
        idle();
    }
}
