/*
 * Checks the address book of the account tab, with its map editor and its country picker.
 * openAddresses makes a fresh consumer, logs it in through the gateway and walks the profile page
 * to AddressesFragment. launched builds each activity that the app starts for a result, and
 * returnResult hands its result back to the caller, the round trip Android would make. The single
 * test first grants fine location and enables GPS on the shadow LocationManager. It then feeds in
 * a fix, saves, edits and deletes an address, and leaves while localizing.
 */
package net.melronex.ordernow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.account.AccountAddressActivity;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.account.AddressesFragment;
import net.melronex.ordernow.ui.scenes.account.CountriesActivity;
import net.melronex.ordernow_capanno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The address book of the account tab, with its map editor and country picker.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest extends AppTest {

    /**
     * newConsumer leaves the account logged out, so the login runs as a gateway job here rather
     * than through the form.
     */
    private void openAddresses(String phone) {
        newConsumer(phone);
        OrderGateway gateway = OrderGateway.getInstance();
        this.<Staff>job(callback -> gateway.login(home, phone, PASSWORD, callback));
        tab(R.id.navigation_account);
        waitForPage(AccountProfileFragment.class);
        click(R.id.account_loggedIn_viewAddresses);
        waitForPage(AddressesFragment.class);
    }

    /**
     * AppTest.type searches the current page of home, while the editor is a separate activity, so
     * this overload looks up the view in the editor itself.
     */
    private static void type(AccountAddressActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    @Test
    public void addTheCurrentLocationInTheEditorThenDeleteIt() {
        // Permission and providers are set before the page opens, so the location request can
        // reach GPS.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openAddresses("+393409990201");
        waitUntil("the empty book", () -> view(R.id.orders_empty).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.toolbar_button).performClick();
        // Row 0 of the choice shown after the toolbar button starts localizing, as the fix and
        // dialog below show.
        row(R.id.list, 0).performClick();

        // a fix worse than 10 m, used once the wait for a better one ends and the user agrees
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        here.setAccuracy(40);
        shadowOf(locations).simulateLocation(here);
        // Five seconds of the main looper end the wait for a better fix. The dialog then shows the
        // accuracy, 40, and dialogMessage presses its positive button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(home.getString(R.string.profile_myAddresses_localizeInaccurate, 40f), dialogMessage());

        AccountAddressActivity editor = launched(home, AccountAddressActivity.class);
        ((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> assertEquals(45.4642, map.getCameraPosition().target.latitude, 0.0001));
        type(editor, R.id.address_name, "Home");
        type(editor, R.id.address_address, "Via Roma 1");
        type(editor, R.id.address_zipCode, "20121");
        type(editor, R.id.address_city, "Milano");
        type(editor, R.id.address_province, "MI");
        editor.findViewById(R.id.address_submit).performClick();
        // With the country still empty, the form is refused.
        assertEquals(home.getString(R.string.error_fillForm), dialogMessage());

        // the country comes from the picker, searched in its toolbar
        editor.findViewById(R.id.address_country).requestFocus();
        CountriesActivity picker = launched(editor, CountriesActivity.class);
        EditText search = picker.findViewById(R.id.title_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        RecyclerView countries = picker.findViewById(R.id.menu_countries_list);
        search.setText("+39");
        idle();
        // The dialing code "+39" and the name part "ital" each leave a single country.
        assertEquals(1, countries.getAdapter().getItemCount());
        search.setText("ital");
        idle();
        assertEquals(1, countries.getAdapter().getItemCount());
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The picker's result reaches the editor only through returnResult, and only then does the
        // country field read Italy.
        returnResult(editor, picker);
        assertEquals("Italy", ((TextView) editor.findViewById(R.id.address_country)).getText().toString());

        editor.findViewById(R.id.address_submit).performClick();
        returnResult(home, editor);
        assertEquals("Home", ((TextView) row(R.id.list, 0).findViewById(R.id.title)).getText().toString());

        // an edited address keeps its row
        row(R.id.list, 0).findViewById(R.id.edit).performClick();
        editor = launched(home, AccountAddressActivity.class);
        type(editor, R.id.address_name, "Work");
        editor.findViewById(R.id.address_submit).performClick();
        returnResult(home, editor);
        assertEquals("Work", ((TextView) row(R.id.list, 0).findViewById(R.id.title)).getText().toString());
        // The list counts 3 rows with one address saved, and 2 after the delete below.
        assertEquals(3, ((RecyclerView) view(R.id.list)).getAdapter().getItemCount());

        row(R.id.list, 0).findViewById(R.id.delete).performClick();
        // dialogMessage confirms the delete with the positive button; the row goes once the list
        // is updated.
        assertEquals(home.getString(R.string.profile_myAddresses_deleteConfirm), dialogMessage());
        waitUntil("the address gone", () -> ((RecyclerView) view(R.id.list)).getAdapter().getItemCount() == 2);

        // leaving while it localizes ends the wait and the location updates
        row(R.id.list, 0).performClick();
        home.goBack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after leaving, the GPS provider holds no location request.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
