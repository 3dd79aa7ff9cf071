/*
 * Edits or creates one address on a form with a map. onCreate parses the address passed as JSON in
 * the intent into originalAddress, fills the fields and keeps a separate copy in address. The text
 * watcher, the country picker and the map camera update that copy as the user works. After the
 * first layout the map is sized and, once ready, centred on the stored location; for a new address
 * without coordinates, the lookup button geocodes the typed text on a background thread.
 * updateAddressChanged compares the two objects to decide whether leaving needs confirmation, and
 * submit validates the required fields, saves through OrderGateway and returns the saved address
 * as JSON.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAddressActivity extends BaseActivity implements TextWatcher {

    /**
     * Set only by updateAddressChanged; when true, cancelling asks for confirmation.
     */
    private boolean addressChanged;
    private GoogleMap map;
    private Button lookupButton;
    private View infoHolder;
    private SupportMapFragment mapFragment;
    /**
     * Working copy edited by the form and the map. originalAddress holds the state loaded from the
     * intent, and only the geocoder lookup writes coordinates into both objects.
     */
    private Address address;
    private Address originalAddress;
    private EditText nameField;
    private EditText addressField;
    private EditText zipField;
    private EditText cityField;
    private EditText provinceField;
    private EditText countryField;
    private EditText notesField;
    private Button submitButton;
    private LoadingView loadingView;
    private TextView statusText;
    /**
     * A row from OrderGateway.countries. Index 0 holds the code that is matched against country
     * codes and stored in the address, and index 2 the text shown in the country field. It is null
     * until a country is known.
     */
    private String[] selectedCountry;

    @Override
    public void afterTextChanged(Editable editable) {
        // The Editable is compared by identity with each field's own buffer to tell which field
        // changed. The country field has no watcher, so country changes arrive through
        // onActivityResult instead.
        if (editable == nameField.getText()) {
            address.name = editable.toString();
        } else if (editable == addressField.getText()) {
            address.address = editable.toString();
        } else if (editable == zipField.getText()) {
            address.zipCode = editable.toString();
        } else if (editable == cityField.getText()) {
            address.city = editable.toString();
        } else if (editable == provinceField.getText()) {
            address.province = editable.toString();
        } else if (editable == notesField.getText()) {
            address.notes = editable.toString();
        }

        updateAddressChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Both objects' coordinates are briefly replaced by floor(value * 10000), so moves smaller
     * than a ten-thousandth of a degree do not count: 45.12341 and 45.12349 both become 451234.
     * The JSON strings are then compared and the real coordinates restored, leaving both objects
     * as they were.
     */
    public void updateAddressChanged() {
        // Make temporary location insignificant
        double originalLatitude = originalAddress.latitude;
        double originalLongitude = originalAddress.longitude;
        double editedLatitude = address.latitude;
        double editedLongitude = address.longitude;

        originalAddress.latitude = Math.floor(originalAddress.latitude * 10000);
        originalAddress.longitude = Math.floor(originalAddress.longitude * 10000);
        address.latitude = Math.floor(address.latitude * 10000);
        address.longitude = Math.floor(address.longitude * 10000);

        // If original json is different from new one, address is changed
        addressChanged = originalAddress.toJson().toString().compareTo(address.toJson().toString()) != 0;

        // Restore locations
        originalAddress.latitude = originalLatitude;
        originalAddress.longitude = originalLongitude;
        address.latitude = editedLatitude;
        address.longitude = editedLongitude;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 433 is the request code used when the country field opens CountriesActivity.
        if (requestCode == 433 && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("country")) {
                String extra = data.getStringExtra("country");

                // Codes are matched ignoring case, and the loop does not stop at a match, so if
                // two rows share a code the last one is kept.
                for (String[] country : OrderGateway.getInstance().countries) {
                    if (country[0].toLowerCase().compareTo(extra.toLowerCase()) == 0) {
                        selectedCountry = country;
                        countryField.setText(country[2]);
                        address.country = country[0];

                        updateAddressChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        onCancelClick(null);
    }

    public void onCancelClick(View view) {
        // A changed address, or a new one without a uid, needs confirmation. In the dialog, the
        // close button discards the edits and leaves, while the cancel button has no listener and
        // only dismisses the dialog.
        if (addressChanged || null == originalAddress.uid || originalAddress.uid.isEmpty()) {
            showMessageWithButtons(getString(R.string.profile_myAddresses_cancelConfirm), R.string.label_close, (dialog, buttonId) -> {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_out);
            }, R.string.label_cancel, null);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_address);

        Intent intent = getIntent();

        // Without an address extra there is nothing to edit, so the screen closes before any view
        // is looked up.
        if (intent == null || !intent.hasExtra("address")) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
            return;
        }

        try {
            // JSON parse errors and null-pointer failures anywhere in this block are caught below,
            // logged and shown in a dialog whose OK button closes the screen.
            originalAddress = Address.fromJson(new JSONObject(intent.getStringExtra("address")));

            LinearLayout addressHolder = findViewById(R.id.address_holder);

            loadingView = findViewById(R.id.address_loading);

            submitButton = findViewById(R.id.address_submit);
            lookupButton = findViewById(R.id.address_lookup);
            infoHolder = findViewById(R.id.address_infoHolder);
            statusText = findViewById(R.id.address_infoText);

            if (null != originalAddress) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((FrameLayout) findViewById(R.id.address_map_holder)).getLayoutParams();

                // Set marker drawable icon
                Drawable centerMap = ContextCompat.getDrawable(this, R.drawable.icon_map_center);

                // The marker icon is tinted by multiplying it with the primary colour; the close
                // arrow below is tinted black the same way.
                centerMap.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

                ((ImageView) findViewById(R.id.address_marker)).setImageDrawable(centerMap);

                Drawable infoClose = ContextCompat.getDrawable(this, R.drawable.icon_down);

                infoClose.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

                ((ImageView) findViewById(R.id.address_close)).setImageDrawable(infoClose);

                nameField = findViewById(R.id.address_name);
                addressField = findViewById(R.id.address_address);
                zipField = findViewById(R.id.address_zipCode);
                cityField = findViewById(R.id.address_city);
                provinceField = findViewById(R.id.address_province);
                countryField = findViewById(R.id.address_country);
                notesField = findViewById(R.id.address_notes);

                nameField.setText(originalAddress.name);
                addressField.setText(originalAddress.address);
                zipField.setText(originalAddress.zipCode);
                cityField.setText(originalAddress.city);
                provinceField.setText(originalAddress.province);
                countryField.setText(originalAddress.getCountryName());
                notesField.setText(originalAddress.notes);

                // The country field is written twice: first with getCountryName, then with the
                // matching row's display text, or emptied when findCountryData finds no row.
                selectedCountry = originalAddress.findCountryData();
                countryField.setText(null != selectedCountry ? selectedCountry[2] : "");
                // Watchers are attached only after the initial setText calls, because
                // afterTextChanged writes into address, which stays null until the copy made
                // below.
                nameField.addTextChangedListener(this);
                addressField.addTextChangedListener(this);
                zipField.addTextChangedListener(this);
                cityField.addTextChangedListener(this);
                provinceField.addTextChangedListener(this);
                // The country field is not typed into. Gaining focus opens the country list, and
                // focus is cleared first so a later tap focuses the field again and reopens the
                // list.
                countryField.setOnFocusChangeListener((view, isFocused) -> {
                    if (isFocused) {
                        countryField.clearFocus();

                        Intent countryIntent = new Intent(this, CountriesActivity.class);

                        if (null != selectedCountry) {
                            countryIntent.putExtra("country", selectedCountry[0]);
                        }

                        startActivityForResult(countryIntent, 433);
                        overridePendingTransition(R.anim.none, R.anim.slide_in);
                    }
                });
                notesField.addTextChangedListener(this);

                // Copy made by a JSON round trip, so edits to address leave originalAddress
                // untouched.
                address = Address.fromJson(originalAddress.toJson());

                ViewGroup scrollView = findViewById(R.id.scrollView);

                // Launch map as soon as layout has completed
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    // The global layout listener fires on every layout pass and is never removed;
                    // the null check on mapFragment limits the setup to the first pass, when
                    // measured sizes are known.
                    if (null == mapFragment) {
                        // The map height set next is the smaller of half the scroll view's height
                        // and 9/16 of its width capped at 500 dp. For example, a 1080x1600 px view
                        // at density 3 gives min(800, 1080/16*9 = 607.5), so 607 px.
                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

                        // Compute map height
                        ((FrameLayout.LayoutParams) findViewById(R.id.map).getLayoutParams()).height = (int) Math.min(scrollView.getMeasuredHeight() / 2, Math.min(scrollView.getMeasuredWidth(), 500 * getResources().getDisplayMetrics().density) / 16 * 9);

                        // Every map setup step waits for this asynchronous callback, so map stays
                        // null until it runs.
                        mapFragment.getMapAsync(googleMap -> {
                            map = googleMap;

                            // Coordinates of 0,0 mean there is no location yet. An existing
                            // address is centred anyway, and resetMapCenter then shows the lookup
                            // button; a new address only shows the lookup button and hides submit.
                            if (address.latitude == 0 && address.longitude == 0) {
                                if (null != originalAddress.uid && !originalAddress.uid.isEmpty()) {
                                    // User is editing an existing address, no lookup is needed
                                    resetMapCenter(null);
                                } else {
                                    // User is adding a new address, show lookup button
                                    lookupButton.setVisibility(View.VISIBLE);
                                    submitButton.setVisibility(View.GONE);
                                }
                            } else {
                                resetMapCenter(null);
                            }

                            // Moving the map hides the coordinate box. When the camera stops, its
                            // target becomes the address location, the changed flag is recomputed,
                            // and the reset button shows only if the position differs from
                            // originalAddress at four-decimal resolution.
                            map.setOnCameraMoveStartedListener(reason -> infoHolder.setVisibility(View.GONE));
                            map.setOnCameraIdleListener(() -> {
                                address.latitude = map.getCameraPosition().target.latitude;
                                address.longitude = map.getCameraPosition().target.longitude;

                                updateAddressChanged();

                                findViewById(R.id.address_reset).setVisibility(Math.floor(originalAddress.latitude * 10000) != Math.floor(address.latitude * 10000) || Math.floor(originalAddress.longitude * 10000) != Math.floor(address.longitude * 10000) ? View.VISIBLE : View.GONE);
                            });
                        });
                    }
                });
            } else {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_out);
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(AccountAddressActivity.class.getName(), e.getLocalizedMessage(), e);
            showMessageWithListener(e.getLocalizedMessage(), (dialogInterface, which) -> {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_out);
            });
        }
    }

    public void onLookupClick(View view) {
        loadingView.show();

        hideKeyboard();

        // The query lists street, zip and city, province, and country name in that order; empty
        // fields leave empty slots between the commas.
        String addressToLookup = String.format(Locale.getDefault(), "%s, %s %s, %s, %s", address.address, address.zipCode, address.city, address.province, address.getCountryName());

        // Start a background thread so that UI is not blocked anymore
        Thread thread = new Thread(() -> {
            // The Geocoder call blocks, so it runs on a plain thread and posts every UI change
            // back with runOnUiThread. Only one result is requested, and only the first is used.
            Geocoder geocoder = new Geocoder(this);
            android.location.Address loc = null;

            try {
                List<android.location.Address> locations = geocoder.getFromLocationName(addressToLookup, 1);

                if (locations != null && locations.size() > 0) {
                    loc = locations.get(0);
                }

                if (loc != null) {
                    address.latitude = loc.getLatitude();
                    address.longitude = loc.getLongitude();
                    // Writing the result into originalAddress as well makes it the centre used by
                    // resetMapCenter and the reference for the reset button. It also lets the
                    // final step below tell whether a location was found.
                    originalAddress.latitude = address.latitude;
                    originalAddress.longitude = address.longitude;

                    android.location.Address finalLoc = loc;

                    // Back into main thread to update UI elements
                    runOnUiThread(() -> {
                        // Geocoded parts fill only fields that are still empty, so typed text is
                        // never replaced; the street uses the profile_address_street format when a
                        // house number is present. Each setText fires the watcher, which copies
                        // the value into address.
                        if (finalLoc.getThoroughfare() != null && !finalLoc.getThoroughfare().isEmpty() && addressField.getText().length() == 0) {
                            addressField.setText(finalLoc.getSubThoroughfare() != null && !finalLoc.getSubThoroughfare().isEmpty() ? getString(R.string.profile_address_street, finalLoc.getThoroughfare(), finalLoc.getSubThoroughfare()) : finalLoc.getThoroughfare());
                        }

                        if (finalLoc.getPostalCode() != null && !finalLoc.getPostalCode().isEmpty() && zipField.getText().length() == 0) {
                            zipField.setText(finalLoc.getPostalCode());
                        }

                        if (finalLoc.getLocality() != null && !finalLoc.getLocality().isEmpty() && cityField.getText().length() == 0) {
                            cityField.setText(finalLoc.getLocality());
                        }

                        if (finalLoc.getAdminArea() != null && !finalLoc.getAdminArea().isEmpty() && provinceField.getText().length() == 0) {
                            provinceField.setText(finalLoc.getAdminArea());
                        }

                        // The country is taken from the geocoder only when none is selected yet,
                        // matching its code against index 0 ignoring case and stopping at the
                        // first row found. address.country is not set here; onSubmitClick reads
                        // the country from selectedCountry.
                        if (finalLoc.getCountryCode() != null && !finalLoc.getCountryCode().isEmpty() && null == selectedCountry) {
                            // Find country data from country code
                            for (String[] country : OrderGateway.getInstance().countries) {
                                if (country[0].toLowerCase().compareTo(finalLoc.getCountryCode().toLowerCase()) == 0) {
                                    selectedCountry = country;
                                    countryField.setText(country[2]);
                                    break;
                                }
                            }
                        }
                    });
                }
            } catch (IOException e) {
                // On an I/O failure the error is shown, and the final step below still runs
                // afterwards.
                Log.e(AccountAddressActivity.class.getName(), "Unable to geocode location: " + e.toString(), e);

                // Unable to geocode location, report this
                runOnUiThread(() -> showMessage(e.getLocalizedMessage()));
            }

            // Back into main thread again to conclude the task and check if latitude and
            // longitude are valid, so that we can enable submit button
            runOnUiThread(() -> {
                // Runs after both success and failure. Coordinates still at 0,0 in originalAddress
                // mean nothing was found, so the geocode-failed message is shown, possibly after
                // the I/O error dialog. Otherwise the map is centred on the found location and
                // submit replaces the lookup button.
                loadingView.hide();

                if (originalAddress.latitude == 0 && originalAddress.longitude == 0) {
                    // Unable to geocode location, report this
                    showMessage(getString(R.string.profile_myAddresses_geocodeFailed));
                } else {
                    resetMapCenter(null);
                }
            });
        });

        thread.start();
    }

    public void onMarkerClick(View view) {
        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, giving
        // text such as 45.123400, 9.187600.
        statusText.setText(String.format(Locale.ENGLISH, "%f, %f", address.latitude, address.longitude));

        if (infoHolder.getVisibility() != View.VISIBLE) {
            infoHolder.setVisibility(View.VISIBLE);
        } else {
            infoHolder.setVisibility(View.GONE);
        }
    }

    public void onSubmitClick(View view) {
        // Build address from fields and submit it to server
        address.name = nameField.getText().toString();
        address.address = addressField.getText().toString();
        address.zipCode = zipField.getText().toString();
        address.city = cityField.getText().toString();
        address.province = provinceField.getText().toString();
        address.country = null != selectedCountry ? selectedCountry[0].toLowerCase() : "";
        address.notes = notesField.getText().toString();

        // Name and notes may be empty; street, zip code, city, province and country are required.
        if (address.address.isEmpty() || address.zipCode.isEmpty() || address.city.isEmpty() || address.province.isEmpty() || address.country.isEmpty()) {
            showMessageById(R.string.error_fillForm);
            return;
        }

        // Send address back to server
        loadingView.showMessage(R.string.profile_myAddresses_submitting);

        // The callback is posted to the UI thread. A non-null error message, a null status or a
        // false status counts as failure and shows the message; otherwise the saved address is
        // returned as JSON under the same address extra that carried the input.
        OrderGateway.getInstance().saveConsumerAddress(this, address, (errorMessage, status) -> runOnUiThread(() -> {
            loadingView.hide();

            if (null != errorMessage || null == status || !status) {
                showMessage(errorMessage);
            } else {
                Intent intent = new Intent();

                intent.putExtra("address", address.toJson().toString());
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_out);
            }
        }));
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    public void resetMapCenter(View view) {
        // Centres on originalAddress rather than on address, so any dragging of the map is undone.
        LatLng center = new LatLng(originalAddress.latitude, originalAddress.longitude);

        // Corners 500*sqrt(2), about 707 m, away at bearings 225 and 45 degrees lie 500 m south
        // and west and 500 m north and east of the centre, giving bounds about 1 km on a side.
        double radius = 500;

        // Compute southwest and northeast corners around the address so that the map
        // can be zoomed out to show them
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45.0);

        // The buttons follow the working copy: without coordinates only lookup is shown, otherwise
        // only submit.
        if (address.latitude == 0 && address.longitude == 0) {
            lookupButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        } else {
            lookupButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        }

        // The bounds are padded by 20 dp converted to pixels, for example 60 px at density 3.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), (int) (20 * getResources().getDisplayMetrics().density)));
    }
}
