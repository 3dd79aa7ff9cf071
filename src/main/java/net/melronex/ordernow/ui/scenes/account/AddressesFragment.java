/*
 * Shows the consumer's saved addresses in a list, passes a tapped address to a listener, and in
 * editing mode lets the user add, edit or delete addresses or start one from the device's current
 * location. onCreateView loads the list through OrderGateway, builds the adapter, and checks the
 * location settings before startLocationUpdates starts fused location updates that feed
 * lastLocation. Tapping the location row sets awaitingLocation, and then either a fix within 10 m
 * or a 5 second timer calls onLocalizeClick, which reverse-geocodes through
 * pickAddressFromLocation and opens AccountAddressActivity. A request 9834 result that reaches
 * onActivityResult updates the address at editIndex or appends a new one. The editing flag,
 * toggled by the button set up in handleButton, decides whether the adapter shows the two extra
 * rows and the edit and delete controls.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressesFragment extends BaseFragment {

    /**
     * Receives the address tapped while not editing, together with this fragment.
     */
    public interface OnAddressClickListener {
        void onAddressSelected(AddressesFragment fragment, Address address);
    }
    /**
     * Stays null with the no-argument constructor, and then taps outside editing mode do nothing.
     */
    private OnAddressClickListener addressListener;
    private LoadingView loadingView;
    private View rootView;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Backs the adapter: positions below size() are saved addresses, position size() is the
     * current-location row and size()+1 is the add row, the last two only while editing.
     */
    private ArrayList<Address> addresses;
    /**
     * True from the tap on the location row until onLocalizeClick consumes it, so the callback
     * only records fixes during that wait and only the first of the accurate fix or the timer
     * acts.
     */
    private boolean awaitingLocation;
    /**
     * Index of the address whose edit result should overwrite it in place; -1 means a result is
     * appended as a new address.
     */
    private int editIndex;
    private boolean editing;
    /**
     * Latest fix recorded while awaiting a location; cleared when the user cancels an inaccurate
     * one.
     */
    private Location lastLocation;
    private LocationRequest locationRequest;
    private AddressAdapter adapter;

    public AddressesFragment() {

    }
    public AddressesFragment(OnAddressClickListener listener) {
        addressListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 9837 is the code of the permission request in startLocationUpdates, which checks the
        // grant again before requesting updates.
        if (requestCode == 9837) {
            startLocationUpdates();
        }
    }
    @Override
    public boolean handleButton(Button button) {
        // Start with the label that matches the current mode.
        button.setText(editing ? R.string.label_done : R.string.label_modify);
        button.setOnClickListener(v -> {
            // XOR with true flips the mode; notifyDataSetChanged then re-runs getItemCount and
            // binding, so the two extra rows and the edit and delete buttons appear or disappear.
            editing ^= true;
            button.setText(editing ? R.string.label_done : R.string.label_modify);
            adapter.notifyDataSetChanged();
        });
        return true;
    }

    /**
     * Does nothing until a location has been recorded.
     */
    public void pickAddressFromLocation() {
        if (lastLocation != null) {
            Address address = null;

            try {
                Geocoder geocoder = new Geocoder(homeActivity);
                // At most one result is asked for, and only the first is used.
                List<android.location.Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    android.location.Address a = addresses.get(0);
                    address = new Address();
                    address.latitude = a.getLatitude();
                    address.longitude = a.getLongitude();
                    // With a house number the street and number are combined through a formatted
                    // string resource; otherwise only the street is used.
                    address.address = (a.getSubThoroughfare() != null && !a.getSubThoroughfare().isEmpty()) ? getString(R.string.profile_address_street, a.getThoroughfare(), a.getSubThoroughfare()) : a.getThoroughfare();
                    address.city = a.getLocality();
                    address.country = a.getCountryCode();
                    address.province = a.getAdminArea();
                    address.zipCode = a.getPostalCode();
                }
            }
            catch (IOException ex) {
                // On a geocoder failure address stays null and the coordinate-only fallback below
                // is used.
                Log.e(AddressesFragment.class.getName(), "Unable to geocode location: "+ex.toString(), ex);
            }
            Intent intent;
            // Fallback address carries only the coordinates of the fix.
            if (address == null) {
                address = new Address();
                address.latitude = lastLocation.getLatitude();
                address.longitude = lastLocation.getLongitude();
                intent = new Intent(homeActivity, AccountAddressActivity.class);
            }
            else {
                intent = new Intent(homeActivity, AccountAddressActivity.class);
            }
            // The address travels as a JSON string under the "address" extra; request code 9834 is
            // the one onActivityResult handles.
            intent.putExtra("address", address.toJson().toString());
            startActivityForResult(intent, 9834);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other codes, such as 9835 from the location settings resolution, only reach super.
        if (requestCode == 9834 && resultCode == Activity.RESULT_OK) {
            String addressJson = data != null && data.hasExtra("address") ? data.getStringExtra("address") : null;
            if (addressJson != null && !addressJson.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(addressJson);
                    // An editIndex inside the list updates that object in place; anything else
                    // appends. With 3 addresses, editIndex 1 rewrites the second one, while -1
                    // adds a fourth.
                    if (editIndex >= 0 && editIndex < addresses.size()) {
                        addresses.get(editIndex).readJson(json);
                    } else {
                        addresses.add(Address.fromJson(json));
                    }
                }
                catch (JSONException ex) {
                    Log.e(AddressesFragment.class.getName(), "Unable to parse address: "+ex.toString(), ex);
                }
            }
            // Reset even when the extra was missing or unparsable, so the next result appends
            // unless a row edit sets the index again.
            editIndex = -1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with a null view by the timer and by the location callback; the view is not read. The
     * second caller finds awaitingLocation false and returns.
     */
    public void onLocalizeClick(View view) {
        if (awaitingLocation) {
            awaitingLocation = false;
            loadingView.hide();
            if (lastLocation != null) {
                // Locations within 10 m are used directly, less accurate ones need confirmation
                if (lastLocation.hasAccuracy() && lastLocation.getAccuracy() <= 10) {
                    pickAddressFromLocation();
                }
                else {
                    // A fix reporting 35 m accuracy shows a dialog with that value; OK geocodes it
                    // anyway and Cancel drops it.
                    homeActivity.showMessageWithButtons(
                            getString(R.string.profile_myAddresses_localizeInaccurate, lastLocation.getAccuracy()),
                            R.string.label_ok, (dialog, which) -> pickAddressFromLocation(),
                            R.string.label_cancel, (dialog, which) -> lastLocation = null
                    );
                }
            }
            else {
                // No fix arrived at all during the wait.
                homeActivity.showMessage(getString(R.string.profile_myAddresses_localizeFailed));
            }
        }
    }
    public void startLocationUpdates() {
        // Either coarse or fine permission is enough; locationClient is null until onCreateView
        // has run.
        if (locationClient != null && (ContextCompat.checkSelfPermission(homeActivity,"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(homeActivity,"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } else {
            // The answer comes back to onRequestPermissionsResult with code 9837.
            ActivityCompat.requestPermissions(
                    homeActivity,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                    9837
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.profile_myAddressesButton);
        homeActivity.setTitle(label);

        rootView = inflater.inflate(R.layout.fragment_account_my_addresses, container, false);
        loadingView = rootView.findViewById(R.id.orders_loading);
        CustomRecyclerView list = rootView.findViewById(R.id.list);
        list.setAdapter(adapter = new AddressAdapter());
        LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        // With 3 addresses in editing mode, positions 0 to 2 are addresses, 3 is the location row
        // and 4 is the add row.
        list.setOnItemClickListener((v, position) -> {
            // Add row opens the form with an empty address, and its result is appended.
            if (editing && position == addresses.size() + 1) {
                editIndex = -1;
                Intent intent = new Intent(homeActivity, AccountAddressActivity.class);
                intent.putExtra("address", new Address().toJson().toString());
                startActivityForResult(intent, 9834);
            }
            else if (editing && position == addresses.size()) {
                editIndex = -1;
                loadingView.showMessage(R.string.profile_myAddresses_localizing);
                awaitingLocation = true;
                Handler handler = new Handler();
                handler.postDelayed(() -> onLocalizeClick(null), 5000);
            }
            else if (!editing && addressListener != null) {
                addressListener.onAddressSelected(this, addresses.get(position));
            }
        });

        loadingView.showMessage(R.string.profile_myOrders_loading);
        // A fresh list on each view creation keeps an earlier fetch from being added twice.
        addresses = new ArrayList<>();
        OrderGateway.getInstance().fetchConsumerAddresses(homeActivity, (error, addresses) ->
                homeActivity.runOnUiThread(() -> {
                    loadingView.hide();
                    if (error == null && addresses != null) {
                        // The qualified name targets the field, since the lambda parameter has the
                        // same name.
                        AddressesFragment.this.addresses.addAll(addresses);
                    } else {
                        homeActivity.showMessage(error);
                    }
                    ((CustomRecyclerView)rootView.findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
                })
        );
        locationClient = LocationServices.getFusedLocationProviderClient(homeActivity);
        locationRequest = LocationRequest.create();
        // Updates requested every 5 s, accepted as often as every 1 s, at high accuracy.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(homeActivity);
        // Success starts the updates; a resolvable failure shows the system dialog with request
        // code 9835; other failures leave updates off.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(homeActivity, locationSettingsResponse -> {
            if (locationSettingsResponse != null) {
                startLocationUpdates();
            }
        });
        task.addOnFailureListener(homeActivity, e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    ((ResolvableApiException)e).startResolutionForResult(homeActivity, 9835);
                }
                catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                if (awaitingLocation) {
                    // Only the first reported location is considered
                    for (Location location : locationResult.getLocations()) {
                        lastLocation = location;
                        // Only a fix within 10 m ends the wait early; a less accurate one is kept
                        // for the timer's decision.
                        if (location.hasAccuracy() && location.getAccuracy() <= 10) {
                            onLocalizeClick(null);
                        }
                        // Returning inside the loop stops after the first location of the batch.
                        return;
                    }
                }
            }
        };

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Leaving the page ends a localizing in progress, whose timeout then does nothing, and the
        // location updates, which the page starts again when it shows.
        awaitingLocation = false;
        locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Reads addresses, editing and editIndex of the enclosing fragment directly, so it needs no
     * copy of the data.
     */
    public class AddressAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private LayoutInflater inflater;

        public AddressAdapter() {
            inflater = LayoutInflater.from(homeActivity);
        }

        @Override
        public void onBindViewHolder(@NonNull CustomRecyclerView.ItemViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                // Only type 1 positions index the address list; the other two rows have no data to
                // bind.
                Address address = addresses.get(position);
                View v = holder.itemView;
                // A named address shows its name over the full address; otherwise the street line
                // is the title over the shorter formatted address.
                if (address.name != null && !address.name.isEmpty()) {
                    ((TextView) v.findViewById(R.id.title)).setText(address.name);
                    ((TextView) v.findViewById(R.id.text)).setText(address.formatFullAddress(getContext()));
                } else {
                    ((TextView) v.findViewById(R.id.title)).setText(address.address);
                    ((TextView) v.findViewById(R.id.text)).setText(address.formatAddress(getContext(), false));
                }
                if (address.notes != null && !address.notes.isEmpty()) {
                    holder.itemView.findViewById(R.id.notes).setVisibility(View.VISIBLE);
                    ((TextView) holder.itemView.findViewById(R.id.notes)).setText(address.notes);
                } else {
                    holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                }
                holder.itemView.findViewById(R.id.edit).setVisibility(editing ? View.VISIBLE : View.GONE);
                holder.itemView.findViewById(R.id.delete).setVisibility(editing ? View.VISIBLE : View.GONE);
                // The form is started through homeActivity with code 9834 and a slide-in
                // animation.
                holder.itemView.findViewById(R.id.edit).setOnClickListener(editButton -> {
                    // the result updates the address of this row
                    editIndex = position;
                    Intent intent = new Intent(homeActivity, AccountAddressActivity.class);
                    intent.putExtra("address", address.toJson().toString());
                    homeActivity.startActivityForResult(intent, 9834);
                    homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                });
                holder.itemView.findViewById(R.id.delete).setOnClickListener(deleteButton ->
                    homeActivity.showMessageWithButtons(
                        getString(R.string.profile_myAddresses_deleteConfirm),
                        R.string.label_remove, (dialog, which) -> {
                            loadingView.showMessage(R.string.profile_myAddresses_deleting);
                            // The row is removed locally only when the server reports removed as
                            // true; otherwise the error is shown and the list stays as it was.
                            OrderGateway.getInstance().deleteAddress(homeActivity, address, (error, removed) ->
                                    homeActivity.runOnUiThread(() -> {
                                        loadingView.hide();
                                        if (error == null && removed != null && removed) {
                                            // Removal is by object, so it holds even if positions
                                            // moved since binding.
                                            addresses.remove(address);
                                            notifyDataSetChanged();
                                        } else {
                                            homeActivity.showMessage(error);
                                        }
                                    })
                            );
                    }, R.string.label_cancel, null)
                );
            }
        }

        @NonNull
        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is an address row and 3 the add row; any other type gets the
            // current-location layout.
            return new CustomRecyclerView.ItemViewHolder(inflater.inflate(
                    viewType == 1 ? R.layout.view_account_address : (viewType == 3 ? R.layout.view_account_address_add_address : R.layout.view_account_address_add_location),
                    parent, false
            ));
        }

        @Override
        public int getItemCount() {
            // Also shows the empty view when the count is 0. With no addresses and not editing it
            // returns 0 and shows it; in editing mode it returns 2 and hides it.
            int n = addresses.size();
            if (editing) {
                n += 2;
            }
            rootView.findViewById(R.id.orders_empty).setVisibility(n != 0 ? View.GONE : View.VISIBLE);
            return n;
        }

        // 1: saved address, 2: "use current location" row, 3: "add address" row
        @Override
        public int getItemViewType(int position) {
            // With 3 addresses: positions 0 to 2 give 1, 3 gives 2 and 4 gives 3.
            return position < addresses.size() ? 1 : (position == addresses.size() ? 2 : 3);
        }
    }
}
