package net.melronex.ordernow.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import localization.strings.core.StringOverrides;
import net.melronex.ordernow.Application;
import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.data.model.Course;
import net.melronex.ordernow.data.model.DeliveryOption;
import net.melronex.ordernow.data.model.Document;
import net.melronex.ordernow.data.model.Form;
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
import net.melronex.ordernow.data.model.PriceUnit;
import net.melronex.ordernow.data.model.Review;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.data.model.TableInfo;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.utils.DeviceSignatures;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;
import toolkit.common.core.manager.BaseManager;
import toolkit.common.core.network.Connector;
import toolkit.common.resources.StringKeys;

public class OrderGateway extends BaseManager {

    private static OrderGateway instance;

    /**
     * Creates the one shared instance on the first call and returns it on every later call, so all
     * screens read and write the same session, menu and consumer fields below.
     */
    public static OrderGateway getInstance() {
        if (instance == null) {
            instance = new OrderGateway();
        }

        return instance;
    }

    /**
     * One-shot receiver used by requestLocation. notifyLocation calls it at most once and then
     * drops it. A null location means none could be obtained, location is switched off, or a newer
     * request replaced this one.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Receives the number of countable lines in the current draft after each change. The counting
     * rule is explained in addMenuItem.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Completion shape shared by every asynchronous call. error is null on success and otherwise a
     * user-facing message, usually from string resources. The result is often null or false on
     * failure, but login and createPayment pass a value even together with an error.
     */
    public interface ResultCallback<T> {
        void onResult(String error, T result);
    }

    /**
     * setFlag and unsetFlag are only ever compared with each other. Their inequality is the
     * boolean passed to Connector.requestWithFlag, and it also decides whether loadSession copies
     * the venue's location interval into fallbackLocationInterval and how requestLocation behaves
     * without a venue. Both are mutable statics, so the comparison is evaluated again at each use.
     */
    public static int unsetFlag = 0xFFFF0029;
    public static int primaryColor = 0xFF3663AD;
    public static int setFlag = 0xFF009EE0;

    /**
     * loadSession and checkInShift block their worker threads until this turns true, polling it
     * every 500 ms.
     */
    public boolean ready;
    /**
     * Menu categories keyed by uid. fetchMenu and checkInShift rebuild this map, and addMenuItem
     * uses it to check an item's category and to copy the category's station onto new lines.
     */
    public HashMap<String, MenuCategory> categories;
    public Uri sessionUri;
    /**
     * Top-level categories (those with no parentId) in sorted order. fetchMenu sets this to null
     * at the start of every response, so it stays null after a failed or incomplete load.
     */
    public ArrayList<MenuEntry> menuEntries;
    /**
     * Every reachable menu item in display order. The list is built depth first from menuEntries,
     * with each category's subcategories and items sorted together.
     */
    public ArrayList<MenuItem> items;
    public ArrayList<DeliveryOption> deliveryOptions;
    public boolean deliveryEnabled;
    public boolean takeAwayEnabled;
    /**
     * The logged-in account, including its plain password, which most account calls send back as
     * credentials. It is null when nobody is logged in. Non-null shiftStaffId and shiftUserId mark
     * a running staff shift, which LogoutTask ends before logging out.
     */
    public Staff consumer;
    /**
     * The checked-in venue, set by loadSession or checkInShift. Its session field holds the table
     * chosen with selectTable, and submitOrder sends that table's uid as tid.
     */
    public Shop venue;
    /**
     * Sent as device_id. It also becomes sessionDeviceId when the check-in response carries no did
     * of its own.
     */
    public String deviceId;
    public Form contactForm;
    /**
     * Device id of the current session as given by the server, persisted as session_device_id.
     * Together with sessionId it identifies the session in order, review, notification and
     * checkout requests.
     */
    public String sessionDeviceId;
    /**
     * Server session id from check-in; null when there is no session. checkout then only clears
     * local state, and submitOrder runs its precondition checks.
     */
    public String sessionId;
    /**
     * Orders of the current session: those received at check-in followed by the local draft. The
     * draft is kept as the last element, and it is what addMenuItem, removeOrderLine and
     * updateOrderLine edit. selectTable points this field at the chosen table's own list, so edits
     * go straight into that table.
     */
    public ArrayList<Order> orders;
    /**
     * Fused location client created by requestLocation. The nested location listeners read it to
     * start and stop updates, so it has to be set before they run.
     */
    FusedLocationProviderClient locationClient;
    /**
     * Guest display name, sent as consumer_name when no consumer is logged in. getUserName loads
     * it lazily from preferences.
     */
    protected String userName;
    public ArrayList<Document> documents;
    public ArrayList<PaymentOption> paymentMethods;
    public boolean optionCodesEnabled;
    public String qrId;
    /**
     * Original resource strings of the keys that a venue may reword, gathered once by
     * ensureInitialized. Each check-in rewrites from these originals, so replacements from one
     * venue never stack on another's, and clearSession puts the originals back.
     */
    private HashMap<String, String> phrases;
    /**
     * Set when a relevant notification arrives while no notificationCallback is registered.
     * Several such notifications collapse into a single call once a callback is registered.
     */
    private boolean notificationPending;
    private ResultCallback<Object> notificationCallback;
    /**
     * Location interval used while no venue is set. It is -1 until loadSession copies a venue's
     * interval, and a negative value makes requestLocation always ask for a fresh fix.
     */
    private long fallbackLocationInterval = -1;
    /**
     * Pending one-shot receiver for requestLocation; notifyLocation clears it after delivering.
     */
    public LocationCallback locationCallback;
    /**
     * Most recent location passed to notifyLocation, possibly null. Its latitude, longitude and
     * accuracy fill the location_* parameters of many requests, and they are sent as null when it
     * is null.
     */
    Location lastLocation;
    /**
     * Single listener for the draft's item count. Methods that change the draft or the session
     * report to it.
     */
    CountListener countListener;
    /**
     * Ingredients with no category or an unknown one. Ingredients of a known category sit in that
     * category's own list instead.
     */
    public ArrayList<Ingredient> ingredients;
    /**
     * Wall-clock expiry of the session in epoch milliseconds, or 0 when the venue sets no timeout.
     * It restarts on check-in and after each successful order.
     */
    private long sessionTimeout;
    /**
     * Rows of {region code, dialing prefix, localized country name}. ensureInitialized fills the
     * names and sorts the rows by name.
     */
    public String[][] countries = null;
    /**
     * Dialing prefix of the region in the default locale, or null when no row matches.
     */
    public String countryCode = null;
    /**
     * Cached location preference. A null value means it has not yet been read from
     * SharedPreferences.
     */
    private Boolean locationServicesEnabled;
    public ResultCallback<Boolean> pendingCallback;

    protected OrderGateway() {
        super();
    }

    /**
     * Stores the location and hands it to the pending LocationCallback on the next turn of the
     * calling thread's Looper. new Handler() binds to that Looper, so callers must be on a thread
     * that has one. The runnable reads lastLocation when it runs, so if two reports land before it
     * runs, the callback gets the newer one. After that the callback is cleared, and later reports
     * only update lastLocation, even with null.
     */
    public void notifyLocation(final Context context, final Location location) {
        ensureInitialized(context);
        lastLocation = location;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (locationCallback != null) {
                    locationCallback.onLocation(lastLocation);
                    locationCallback = null;
                }
            }
        });
    }

    /**
     * Registers the receiver for relevant notifications. If one arrived while none was registered,
     * the new callback fires at once with (null, null). Passing null just unregisters.
     */
    public void setNotificationCallback(ResultCallback<Object> callback) {
        notificationCallback = callback;

        if (callback != null && notificationPending) {
            notificationPending = false;
            notificationCallback.onResult(null, null);
        }
    }

    /**
     * Sends the order together with session, consumer, table and location data. On success it
     * stores the server uid, starts a new empty draft, restarts the session timer and persists the
     * draft. The precondition checks below run on the caller's thread and answer through the
     * callback before any thread starts. venue must be set.
     */
    public void submitOrder(final Context context, final Order order, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        // Without a session, staff on a shift (consumer.shiftStaffId set) skip these checks, and
        // so does a take-away order (the venue allows take-away and the order has no address).
        // Otherwise a venue without take-away fails, and a take-away venue needs the order's
        // address to carry a saved uid. For example, optionTakeAway true with an address whose uid
        // is empty fails with order_error_sessionId.
        if (sessionId == null || sessionDeviceId == null) {
            if ((consumer == null || consumer.shiftStaffId == null) && (!venue.optionTakeAway || order.address != null)) {
                if (!venue.optionTakeAway) {
                    callback.onResult(context.getString(R.string.order_error_sessionId), false);
                    return;
                }

                if (order.address == null) {
                    callback.onResult(context.getString(R.string.order_error_sessionId), false);
                    return;
                }

                if (order.address.uid == null || order.address.uid.isEmpty()) {
                    callback.onResult(context.getString(R.string.order_error_sessionId), false);
                    return;
                }
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_submit");
                params.put("bid", context.getPackageName());
                params.put("sid", sessionId);
                params.put("did", sessionDeviceId);
                // Guests are identified only by name. The consumer id and password are sent as
                // null when nobody is logged in.
                params.put("consumer_name", consumer != null ? consumer.name : OrderGateway.this.userName);
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("device_id", deviceId);
                params.put("device_os", "android");
                // tid is the uid of the table picked with selectTable, or null when no table is
                // selected. uuid below identifies the venue itself.
                params.put("tid", venue.session != null ? venue.session.uid : null);
                params.put("data", order.toJson().toString());
                params.put("uuid", venue.uid);
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                // Turns off the shared Connector's progress display before the request, as every
                // request in this class does first.
                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            // Success requires a result whose order object has a uid. Anything
                            // short of that falls through to the sync and error handling further
                            // down.
                            if (error == null && response != null && response.has("result")) {
                                JSONObject json = response.getJSONObject("result");

                                if (json != null && json.has("order")) {
                                    JSONObject jsonOrder = json.getJSONObject("order");

                                    if (jsonOrder != null && jsonOrder.has("uid")) {
                                        // The passed order takes the server uid and the New
                                        // status.
                                        order.uid = jsonOrder.getString("uid");
                                        order.status = Order.OrderStatus.New;

                                        // A notification bundled with the response is processed as
                                        // if it had been pushed, so it may update orders and fire
                                        // notificationCallback.
                                        if (json.has("notification") && !json.isNull("notification")) {
                                            handleNotification(json.getJSONObject("notification"));
                                        }

                                        // Appending an empty Order restores the rule that the list
                                        // ends with an editable draft. The count below is taken
                                        // from this empty draft, so the listener receives 0.
                                        orders.add(new Order());

                                        if (countListener != null) {
                                            int count = 0;

                                            for (OrderLine line : orders.get(orders.size() - 1).lines) {
                                                if (line.item.optionGroup == null && line.item.extraGroup == null) {
                                                    count += line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity;
                                                }
                                            }

                                            countListener.onCountChanged(count);
                                        }

                                        // Restarts the session expiry from now. A venue
                                        // sessionTimeout of 30 minutes gives now + 30 × 60 × 1000
                                        // = now + 1,800,000 ms; 0 means no expiry and skips the
                                        // timer.
                                        long timeout = venue.sessionTimeout == 0 ? 0 : (new Date()).getTime() + venue.sessionTimeout * 60L * 1000L;

                                        if (timeout > 0) {
                                            sessionTimeout = timeout;
                                            scheduleSessionTimeout(context, timeout - (new Date()).getTime());
                                        }

                                        // Persists the new empty draft as current_order, together
                                        // with the timeout. This replaces the submitted order, so
                                        // loadSession will not restore it as a draft.
                                        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
                                        editor.putLong("session_timeout", timeout);
                                        editor.apply();

                                        callback.onResult(null, true);
                                        return;
                                    }
                                }
                            }

                            // Only a failed request can ask for a sync. The sync value counts when
                            // it is boolean true or a nonzero integer; any other type or value
                            // leads to the plain error branch.
                            if (error != null && response != null && response.has("sync") && (response.get("sync") instanceof Boolean && response.getBoolean("sync") || response.get("sync") instanceof Integer && response.getInt("sync") != 0)) {
                                // The menu changed on the server: reload it and reconcile the order with it
                                fetchMenu(context, venue, new ResultCallback<ArrayList<MenuEntry>>() {
                                    @Override
                                    public void onResult(String menuError, ArrayList<MenuEntry> entries) {
                                        String message;

                                        if (menuError == null) {
                                            StringBuilder changed = new StringBuilder();
                                            StringBuilder removed = new StringBuilder();
                                            // unmatched starts as a copy of every line. Lines
                                            // found in the fresh menu, and lines without a uid,
                                            // are taken out of it, and whatever remains is then
                                            // removed from the order.
                                            ArrayList<OrderLine> unmatched = new ArrayList<>(order.lines);
                                            int total = 0;

                                            // Walking backwards keeps unmatched in step with
                                            // order.lines: removing index i only shifts entries
                                            // above i, which have already been processed, so
                                            // position i still refers to the same line in both
                                            // lists. Inserting each changed price at the front of
                                            // changed restores forward order in the message.
                                            for (int i = order.lines.size() - 1; i >= 0; i--) {
                                                MenuItem item = order.lines.get(i).item;

                                                if (item.uid == null) {
                                                    // the delivery, payment and cover charge lines are no menu items
                                                    unmatched.remove(i);
                                                    continue;
                                                }
                                                // The item's own category is searched first. If that
                                                // category no longer exists, every category is
                                                // scanned for the uid.
                                                MenuCategory category = categories.get(item.categoryId);
                                                ArrayList<MenuCategory> candidates;

                                                if (category != null) {
                                                    candidates = new ArrayList<>();
                                                    candidates.add(category);
                                                } else {
                                                    candidates = new ArrayList<>(categories.values());
                                                }

                                                for (int j = 0; j < candidates.size(); j++) {
                                                    MenuCategory candidate = candidates.get(j);

                                                    for (int k = 0; k < candidate.items.size(); k++) {
                                                        MenuItem current = candidate.items.get(k);

                                                        // Items are matched by uid only, so an item that
                                                        // moved to another category is still found by the
                                                        // full scan.
                                                        if (current.uid.compareTo(item.uid) != 0) {
                                                            continue;
                                                        }

                                                        // Prices are in hundredths, so a new price of 450
                                                        // prints as 4.50 after the venue currency. The line
                                                        // adopts the fresh MenuItem only when the price
                                                        // differs, which also brings in its new name and
                                                        // other fields.
                                                        if (current.price != item.price) {
                                                            changed.insert(0, String.format(Locale.getDefault(), "- %s %.2f %s%s", venue.currency, current.price / 100.0f, current.name, changed.length() > 0 ? "\n" : ""));
                                                            order.lines.get(i).item = current;
                                                        }

                                                        // Adds the line's amount in the same units, scaled
                                                        // by quantityFactor for quantity-unit items. For
                                                        // example, price 450, quantity 2 and factor 0.5 add
                                                        // 450.
                                                        total = (int) (total + order.lines.get(i).item.price * order.lines.get(i).quantity * (order.lines.get(i).item.usesQuantityUnit ? order.lines.get(i).item.quantityFactor : 1.0));
                                                        unmatched.remove(i);
                                                        // Pushing j to the end stops the outer category loop
                                                        // as soon as the item is found, so each line is
                                                        // counted once.
                                                        j = candidates.size();
                                                        break;
                                                    }
                                                }

                                                // Assigned after every line, so once the loop ends
                                                // order.total holds the sum over the lines found in
                                                // the menu; lines without a uid are not included.
                                                order.total = total;
                                            }

                                            // Each leftover line is listed as "- name", one per
                                            // text line, and then removed from the order by
                                            // identity rather than by equals.
                                            for (int i = 0; i < unmatched.size(); i++) {
                                                removed.append(String.format(Locale.getDefault(), "%s- %s", removed.length() == 0 ? "" : "\n", unmatched.get(i).item.name));

                                                for (int j = order.lines.size() - 1; j >= 0; j--) {
                                                    if (order.lines.get(j) == unmatched.get(i)) {
                                                        order.lines.remove(j);
                                                        break;
                                                    }
                                                }
                                            }

                                            // The message contains only the parts that apply: the
                                            // menu-changed title, then the new prices, then the
                                            // removed items. When neither list has anything, it
                                            // falls back to the generic request error.
                                            message = changed.length() > 0 && removed.length() > 0
                                                    ? String.format("%s\n%s\n%s\n\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_newPrice), changed, context.getString(R.string.order_error_menuHasChanged_removed), removed)
                                                    : changed.length() > 0
                                                    ? String.format("%s\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_newPrice), changed)
                                                    : removed.length() > 0
                                                    ? String.format("%s\n%s\n%s", context.getString(R.string.order_error_menuHasChanged), context.getString(R.string.order_error_menuHasChanged_removed), removed)
                                                    : context.getString(R.string.connector_requestError);
                                        } else {
                                            // A failed menu reload reports that error instead; the
                                            // order is left unreconciled.
                                            message = menuError;
                                        }

                                        // Recounts and re-saves the last order (the draft),
                                        // because the reconciliation may have repriced or removed
                                        // its lines.
                                        if (countListener != null) {
                                            int count = 0;

                                            for (OrderLine line : orders.get(orders.size() - 1).lines) {
                                                if (line.item.optionGroup == null && line.item.extraGroup == null) {
                                                    count += line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity;
                                                }
                                            }

                                            countListener.onCountChanged(count);
                                        }

                                        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());
                                        editor.apply();

                                        // This path always reports false. The reconciled order is
                                        // left in place for another submit.
                                        callback.onResult(message, false);
                                    }
                                });
                            } else {
                                String message;

                                // login_required in the response takes priority over the
                                // Connector's error text; a non-null error otherwise goes out
                                // unchanged.
                                if (response != null && JsonUtils.optBoolean(response, "login_required", false)) {
                                    message = context.getString(R.string.order_loginRequired);
                                } else {
                                    if (error != null) {
                                        callback.onResult(error, false);
                                        return;
                                    }

                                    message = context.getString(R.string.connector_requestError);
                                }

                                callback.onResult(message, false);
                            }
                        } catch (JSONException e) {
                            // A malformed response reports a null result rather than false.
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Applies a pushed or bundled notification to the local orders, refreshes the item count, and
     * then fires or queues notificationCallback. It returns whether the notification concerned
     * this device.
     */
    public boolean handleNotification(JSONObject data) {
        boolean isRelevant = false;

        try {
            String type = JsonUtils.optString(data, "type");

            // A notification is relevant when it names this venue and this session, when it is
            // flagged as take-away or delivery, or when its type is a payment confirm, cancel or
            // refund. Anything else changes nothing and returns false.
            if ((venue != null && venue.uid.compareTo(data.getString("user_uid")) == 0 && sessionId != null && sessionId.compareTo(data.getString("session_id")) == 0) ||
                    JsonUtils.optBoolean(data, "is_take_away", false) || JsonUtils.optBoolean(data, "is_delivery", false) ||
                    type != null && (type.compareTo("order_payment_confirmed") == 0 || type.compareTo("order_payment_cancel") == 0 || type.compareTo("order_payment_refund") == 0)) {
                isRelevant = true;

                // order_paid with an array of order uids marks each matching local order as paid.
                // Other payloads of that type go to the status branch below.
                if (orders != null && type.compareTo("order_paid") == 0 && data.has("data") && data.get("data") instanceof JSONArray) {
                    JSONArray items = data.getJSONArray("data");

                    for (int i = 0; i < items.length(); i++) {
                        String uid = items.getString(i);

                        for (Order order : orders) {
                            if (order.uid != null && uid.compareTo(order.uid) == 0) {
                                order.paid = true;
                                break;
                            }
                        }
                    }
                } else if ((type.compareTo("order_cashier") == 0 || type.compareTo("order_cashier_partly") == 0 ||
                        type.compareTo("order_done") == 0 || type.compareTo("order_done_partly") == 0 ||
                        type.compareTo("order_prepare") == 0 || type.compareTo("order_prepare_partly") == 0 ||
                        type.compareTo("order_reject") == 0 || type.compareTo("order_reject_partly") == 0 ||
                        type.compareTo("order_paid") == 0 || type.compareTo("order_paid_partly") == 0 ||
                        type.compareTo("order_new") == 0) && data.has("data") && !data.isNull("data")) {
                    // Status notifications carry either one order object or an array of them. A
                    // single object is wrapped in an array so that both shapes take the same loop.
                    JSONArray jsonOrders;

                    if (data.get("data") instanceof JSONArray) {
                        jsonOrders = data.getJSONArray("data");
                    } else {
                        jsonOrders = new JSONArray();
                        jsonOrders.put(data.getJSONObject("data"));
                    }

                    for (int i = 0; i < jsonOrders.length(); i++) {
                        JSONObject jsonOrder = jsonOrders.getJSONObject(i);

                        String uid = jsonOrder.has("uid") && !jsonOrder.isNull("uid") ? jsonOrder.getString("uid") : null;

                        // Entries without a uid are skipped, and so are uids that match no local
                        // order.
                        if (uid != null) {
                            Order newOrder = Order.fromJson(jsonOrder);

                            if (newOrder != null && orders != null) {
                                for (Order order : orders) {
                                    if (order != null && order.uid != null && uid.compareTo(order.uid) == 0) {
                                        order.paid = newOrder.paid;
                                        order.total = newOrder.total;

                                        for (OrderLine newOrderLine : newOrder.lines) {
                                            if (newOrderLine.item.lineIndex >= 0 && newOrderLine.item.lineIndex < order.lines.size() && (newOrderLine.item.uid != null && newOrderLine.item.uid.compareTo(order.lines.get(newOrderLine.item.lineIndex).item.uid) == 0 || newOrderLine.item.code != null && newOrderLine.item.code.compareTo(order.lines.get(newOrderLine.item.lineIndex).item.code) == 0)) {
                                                order.lines.get(newOrderLine.item.lineIndex).note = newOrderLine.note;
                                                order.lines.get(newOrderLine.item.lineIndex).courseIndex = newOrderLine.courseIndex;
                                                order.lines.get(newOrderLine.item.lineIndex).quantity = newOrderLine.quantity;
                                                order.lines.get(newOrderLine.item.lineIndex).printed = newOrderLine.printed;
                                                order.lines.get(newOrderLine.item.lineIndex).station = newOrderLine.station;
                                                order.lines.get(newOrderLine.item.lineIndex).status = newOrderLine.status;
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // This count adds the raw quantity of every non-option, non-extra line of the last
                // order, without the quantity-unit rule the other counters apply.
                int itemCount = 0;

                if (orders != null && orders.size() > 0) {
                    for (OrderLine orderLine : orders.get(orders.size() - 1).lines) {
                        itemCount += orderLine.item.optionGroup == null && orderLine.item.extraGroup == null ? orderLine.quantity : 0;
                    }
                }

                if (countListener != null) {
                    countListener.onCountChanged(itemCount);
                }
            }
        } catch (JSONException e) {
            // A parse error stops the processing, but a notification already judged relevant is
            // still signalled below.
            Log.e(OrderGateway.class.getName(), "Unable to parse notification info: " + e, e);
        }

        if (isRelevant) {
            if (notificationCallback != null) {
                notificationCallback.onResult(null, null);
            } else {
                notificationPending = true;
            }
        }

        return isRelevant;
    }

    /**
     * Frees the pixel memory of every category image and item image when memory runs low. The
     * Bitmap references stay in place, so code that shows these images after this call must cope
     * with recycled bitmaps.
     */
    public void trimBitmaps(Context context) {
        ensureInitialized(context);
        Log.w(OrderGateway.class.getName(), "Running low on memory!");

        if (categories != null) {
            for (MenuCategory category : categories.values()) {
                for (MenuItem item : category.items) {
                    if (item.image != null) {
                        item.image.recycle();
                    }
                }

                if (category.image != null) {
                    category.image.recycle();
                }
            }
        }
    }

    public String getUserName(Context context) {
        ensureInitialized(context);

        // Read from preferences only while the in-memory value is null, so a stored null is read
        // again on every call.
        if (userName == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            userName = prefs.getString("userName", null);
        }

        return userName;
    }

    /**
     * Sets the guest name in memory and in preferences.
     */
    public void setUserName(Context context, String value) {
        ensureInitialized(context);
        userName = value;

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", value);
        editor.apply();
    }

    /**
     * Downloads the menu for venue.tableId and rebuilds categories, items, ingredients, delivery
     * and payment options, documents and the contact form. Lines of the existing orders are then
     * pointed at the fresh MenuItem objects. The callback receives the new menuEntries, or null
     * when the response lacked the required arrays.
     */
    public void fetchMenu(final Context context, final Shop venue, final ResultCallback<ArrayList<MenuEntry>> callback) {
        ensureInitialized(context);

        // A venue without a uid fails at once on the caller's thread, and no request is sent.
        if (venue.uid == null || venue.uid.isEmpty()) {
            callback.onResult(context.getString(R.string.order_error_tableNotFound), null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_menu");
                params.put("tid", venue.tableId);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        // Cleared first, so a failed or incomplete response leaves menuEntries
                        // null, and that null is what the callback then returns.
                        menuEntries = null;

                        try {
                            if (error == null && response != null && response.has("result")) {
                                JSONObject json = response.getJSONObject("result");

                                // The category, item and ingredient arrays are all required. When
                                // one is missing, the old categories and lists stay as they were
                                // and only menuEntries is lost.
                                if (json != null && json.has("category") && json.get("category") instanceof JSONArray && json.has("item") && json.get("item") instanceof JSONArray && json.has("ingredient") && !json.isNull("ingredient") && json.get("ingredient") instanceof JSONArray) {
                                    // Fresh containers replace the old ones, so screens that still
                                    // hold references to the previous lists keep showing the old
                                    // menu.
                                    categories = new HashMap<>();
                                    contactForm = null;
                                    deliveryOptions = new ArrayList<>();
                                    documents = new ArrayList<>();
                                    menuEntries = new ArrayList<>();
                                    paymentMethods = new ArrayList<>();

                                    JSONArray jsonCategories = json.getJSONArray("category");

                                    // Delivery options, documents, payment methods and quantity
                                    // units are optional; when absent or null they are read as
                                    // empty arrays.
                                    JSONArray jsonDeliveryOptions = json.has("delivery_option") && !json.isNull("delivery_option") ? json.getJSONArray("delivery_option") : new JSONArray();
                                    JSONArray jsonDocuments = json.has("document") && !json.isNull("document") ? json.getJSONArray("document") : new JSONArray();
                                    JSONArray jsonPaymentMethods = json.has("payment_method") && !json.isNull("payment_method") ? json.getJSONArray("payment_method") : new JSONArray();
                                    JSONArray jsonItems = json.getJSONArray("item");
                                    JSONArray jsonIngredients = json.getJSONArray("ingredient");
                                    JSONArray jsonPriceUnits = json.has("quantity_unit") && !json.isNull("quantity_unit") ? json.getJSONArray("quantity_unit") : new JSONArray();

                                    // Categories are parsed first because items and ingredients
                                    // are attached to them by categoryId.
                                    for (int i = 0; i < jsonCategories.length(); i++) {
                                        MenuCategory item = MenuCategory.fromJson(jsonCategories.getJSONObject(i));

                                        if (item != null) {
                                            categories.put(item.uid, item);
                                        }
                                    }

                                    // Quantity units keyed by id, used only to link items to their
                                    // unit below.
                                    HashMap<String, PriceUnit> priceUnitLookup = new HashMap<>();

                                    for (int i = 0; i < jsonPriceUnits.length(); i++) {
                                        PriceUnit item = PriceUnit.fromJson(jsonPriceUnits.getJSONObject(i));

                                        if (item != null) {
                                            priceUnitLookup.put(item.id, item);
                                        }
                                    }

                                    for (int i = 0; i < jsonDeliveryOptions.length(); i++) {
                                        DeliveryOption item = DeliveryOption.fromJson(jsonDeliveryOptions.getJSONObject(i));

                                        if (item != null) {
                                            deliveryOptions.add(item);
                                        }
                                    }

                                    if (json.has("contact_form") && !json.isNull("contact_form") && json.get("contact_form") instanceof JSONObject) {
                                        contactForm = Form.fromJson(json.getJSONObject("contact_form"));
                                    }

                                    for (int i = 0; i < jsonDocuments.length(); i++) {
                                        Document item = Document.fromJson(jsonDocuments.getJSONObject(i));

                                        if (item != null) {
                                            documents.add(item);
                                        }
                                    }

                                    for (int i = 0; i < jsonPaymentMethods.length(); i++) {
                                        PaymentOption item = PaymentOption.fromJson(jsonPaymentMethods.getJSONObject(i));

                                        if (item != null) {
                                            paymentMethods.add(item);
                                        }
                                    }

                                    for (int i = 0; i < jsonItems.length(); i++) {
                                        MenuItem item = MenuItem.fromJson(jsonItems.getJSONObject(i));

                                        // An item whose unit id is unknown loses its priceUnitId.
                                        // That also affects the count rule, where a non-null
                                        // priceUnitId with a factor other than 1.0 counts as one.
                                        if (item != null && item.priceUnitId != null && priceUnitLookup.containsKey(item.priceUnitId)) {
                                            item.priceUnit = priceUnitLookup.get(item.priceUnitId);
                                        } else if (item != null) {
                                            item.priceUnitId = null;
                                        }

                                        // Items with no category or an unknown one are dropped:
                                        // they reach neither a category nor items.
                                        if (item != null && item.categoryId != null && categories.containsKey(item.categoryId)) {
                                            categories.get(item.categoryId).items.add(item);
                                        }
                                    }

                                    ingredients = new ArrayList<>();

                                    for (int i = 0; i < jsonIngredients.length(); i++) {
                                        Ingredient item = Ingredient.fromJson(jsonIngredients.getJSONObject(i));

                                        // An ingredient goes to its category's list when that
                                        // category exists, and to the global ingredients list
                                        // otherwise.
                                        if (item != null && item.categoryId != null && categories.containsKey(item.categoryId)) {
                                            categories.get(item.categoryId).ingredients.add(item);
                                        } else if (item != null) {
                                            ingredients.add(item);
                                        }
                                    }

                                    // Sorting by MenuCategory's natural order before the walk
                                    // fixes the order of menuEntries and of each parent's children
                                    // list.
                                    ArrayList<MenuCategory> categoryList = new ArrayList<>(categories.values());
                                    Collections.sort(categoryList);

                                    Iterator<MenuCategory> iterator = categoryList.iterator();

                                    while (iterator.hasNext()) {
                                        MenuCategory item = iterator.next();

                                        // Root categories become menu entries and the rest are
                                        // attached to their parent. A category whose parent is
                                        // absent is removed from this local list only: it stays in
                                        // the categories map but cannot be reached from any menu
                                        // entry.
                                        if (item.parentId == null || item.parentId.isEmpty()) {
                                            menuEntries.add(item);
                                        } else if (!categories.containsKey(item.parentId)) {
                                            iterator.remove();
                                        } else {
                                            categories.get(item.parentId).children.add(item);
                                        }

                                        // Each category's items are sorted here, before
                                        // flattenCategory reads them.
                                        Collections.sort(item.items);
                                    }

                                    // items is rebuilt from scratch, so it holds only items
                                    // reachable through menuEntries.
                                    items = new ArrayList<>();

                                    for (MenuEntry item : menuEntries) {
                                        if (item instanceof MenuCategory) {
                                            flattenCategory((MenuCategory) item);
                                        } else {
                                            items.add((MenuItem) item);
                                        }
                                    }

                                    // Points the lines of every session order at the freshly
                                    // parsed MenuItem with the same uid, so they share the new
                                    // objects. orders must already exist from loadSession or
                                    // selectTable.
                                    for (int i = 0; i < orders.size(); i++) {
                                        for (int j = 0; j < orders.get(i).lines.size(); j++) {
                                            OrderLine item = orders.get(i).lines.get(j);

                                            if (item.item.categoryId != null) {
                                                MenuCategory category = categories.get(item.item.categoryId);

                                                if (category != null) {
                                                    for (MenuItem child : category.items) {
                                                        if (child.uid.compareTo(item.item.uid) == 0) {
                                                            // a changed price is left for submitOrder's reconciliation to find
                                                            item.item = child.price == item.item.price ? child : item.item;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The count is refreshed even after a failed load. It reads the last
                            // order, so orders must be non-empty at this point.
                            if (countListener != null) {
                                int count = 0;

                                for (OrderLine item : orders.get(orders.size() - 1).lines) {
                                    if (item.item.optionGroup == null && item.item.extraGroup == null) {
                                        count += item.item.priceUnitId != null && item.item.quantityFactor != 1.0 ? 1 : item.quantity;
                                    }
                                }

                                countListener.onCountChanged(count);
                            }

                            // error is passed through unchanged. When error is null but the arrays
                            // were missing, both arguments are null.
                            callback.onResult(error, menuEntries);
                        } catch (JSONException e) {
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Appends a category's items to items in display order, recursing into subcategories at their
     * sorted position among the items. For example, a subcategory sorted between two items has all
     * its own items emitted between those two. items must exist before the first call.
     */
    public void flattenCategory(MenuCategory category) {
        ArrayList<MenuEntry> entries = new ArrayList<>();
        entries.addAll(category.children);
        entries.addAll(category.items);
        Collections.sort(entries);

        for (MenuEntry menuEntry : entries) {
            if (menuEntry instanceof MenuCategory) {
                flattenCategory((MenuCategory) menuEntry);
            } else {
                items.add((MenuItem) menuEntry);
            }
        }
    }

    /**
     * Adds quantity of item to the draft (the last order). It merges into an equal plain line when
     * possible and otherwise inserts a new line in course order. Afterwards it re-applies the
     * delivery and payment choices, updates the count and persists the draft. It always returns
     * null.
     */
    public String addMenuItem(Context context, MenuItem item, int quantity, int courseIndex, String note, ArrayList<Ingredient> ingredients) {
        ensureInitialized(context);

        // Only the last order is touched, so the draft must already have been appended by
        // loadSession, submitOrder or selectTable.
        Order order = orders.get(orders.size() - 1);

        for (OrderLine line : order.lines) {
            // A line merges only when the item uid and course match, neither side has ingredients,
            // and the notes agree: both empty or null, or both non-null and equal. A null note and
            // an empty one merge; "no ice" and null do not, because the note differs.
            if (line.item.uid != null && line.item.uid.compareTo(item.uid) == 0 && line.courseIndex == courseIndex && ingredients.size() == 0 && line.ingredients.size() == 0 && !((line.note != null && !line.note.isEmpty() || note != null && !note.isEmpty()) && (line.note == null || note == null || line.note.compareTo(note) != 0))) {
                // The merged total ignores ingredient prices, which holds because only lines
                // without ingredients merge. quantity drops to 0 so that no new line is created,
                // and any further matching line just gets 0 added.
                line.quantity += quantity;
                line.total = (int) (line.item.price * line.quantity * (line.item.usesQuantityUnit ? line.item.quantityFactor : 1.0));
                quantity = 0;
            }
        }

        // A new line is created only for an item whose category is loaded. For an unknown category
        // the lines stay unchanged, but the updates below still run.
        if (quantity > 0 && categories.containsKey(item.categoryId)) {
            OrderLine orderLine = new OrderLine();
            orderLine.item = item;
            orderLine.courseIndex = courseIndex;
            orderLine.ingredients.addAll(ingredients);
            orderLine.quantity = quantity;
            // The kitchen station comes from the item's category at the time the line is added.
            orderLine.station = categories.get(item.categoryId).station;
            // Line total = (price + every selected, non-included ingredient price) × quantity ×
            // quantityFactor for quantity-unit items. For example, 800 plus a selected extra of
            // 150, with quantity 2, gives 1900; with usesQuantityUnit and factor 0.5 and quantity
            // 2 it gives 950.
            orderLine.total = item.price;

            for (Ingredient ingredient : orderLine.ingredients) {
                orderLine.total += ingredient.included || !ingredient.selected ? 0 : ingredient.price;
            }

            orderLine.total = (int) (orderLine.total * (orderLine.quantity * (orderLine.item.usesQuantityUnit ? orderLine.item.quantityFactor : 1.0)));

            if (note != null && !note.isEmpty()) {
                orderLine.note = note;
            }

            boolean located = false;

            // New lines go before the first line that has a higher course or is an option or extra
            // line. For courses [1, 1, 2], a new course-1 line lands at index 2; if no line stops
            // the scan, it is appended.
            for (int i = 0; i < order.lines.size(); i++) {
                if (order.lines.get(i).courseIndex <= orderLine.courseIndex && order.lines.get(i).item.optionGroup == null && order.lines.get(i).item.extraGroup == null) {
                    continue;
                }

                order.lines.add(i, orderLine);
                located = true;
                break;
            }

            if (!located) {
                order.lines.add(orderLine);
            }
        }

        // The current delivery option is set again after every line change, as removeOrderLine and
        // updateOrderLine also do.
        order.setDeliveryOption(order.getDeliveryOption());

        // Counts how many payment methods serve each mode: table, delivery and take-away.
        if (paymentMethods != null && paymentMethods.size() > 0) {
            int tableCount = 0;
            int deliveryCount = 0;
            int takeAwayCount = 0;
            for (PaymentOption paymentMethod : paymentMethods) {
                tableCount += paymentMethod.forTable ? 1 : 0;
                deliveryCount += paymentMethod.forDelivery ? 1 : 0;
                takeAwayCount += paymentMethod.forTakeAway ? 1 : 0;
            }

            // The draft's payment option is cleared only when none of these holds: a non-empty
            // table id with table methods, an address with delivery methods, or no address with
            // take-away methods.
            if ((venue.tableId == null || venue.tableId.isEmpty() || tableCount <= 0) && (orders.get(orders.size() - 1).address == null || deliveryCount <= 0) && (orders.get(orders.size() - 1).address != null || takeAwayCount <= 0)) {
                orders.get(orders.size() - 1).setPaymentOption(null);
            } else {
                PaymentOption option = orders.get(orders.size() - 1).getPaymentOption();

                // The current option survives if it fits one of those same cases, and otherwise an
                // empty PaymentOption replaces it. For example, with no table, an address, and an
                // option whose forDelivery is true, it is kept; a null option is always replaced.
                if (venue.tableId == null || venue.tableId.isEmpty() || option == null || !option.forTable) {
                    if (orders.get(orders.size() - 1).address == null || option == null || !option.forDelivery) {
                        if (orders.get(orders.size() - 1).address != null || option == null || !option.forTakeAway) {
                            option = new PaymentOption();
                        }
                    }
                }

                order.setPaymentOption(option);
            }
        }

        // Counts the draft for countListener. Option and extra lines add nothing. A line with a
        // price unit and a quantityFactor other than 1.0 adds 1 whatever its quantity. Any other
        // line adds its quantity. For example, 2 coffees plus a unit-priced line with factor 0.3
        // and quantity 3 gives 3.
        if (countListener != null) {
            int count = 0;

            for (OrderLine line : orders.get(orders.size() - 1).lines) {
                if (line.item.optionGroup == null && line.item.extraGroup == null) {
                    count += line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity;
                }
            }

            countListener.onCountChanged(count);
        }

        // The draft is persisted only while venue.courses is null. checkInShift fills courses for
        // staff, whose drafts live in the selected table's orders instead.
        if (venue.courses == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());

            editor.apply();
        }

        return null;
    }

    /**
     * Removes the line from the draft and then clears or refreshes delivery and payment depending
     * on what is left. The count uses the same rule as addMenuItem.
     */
    public void removeOrderLine(Context context, OrderLine item) {
        ensureInitialized(context);

        Order order = orders.get(orders.size() - 1);
        order.lines.remove(item);

        int count = 0;

        for (OrderLine line : order.lines) {
            count += line.item.optionGroup != null || line.item.extraGroup != null ? 0 : line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity;
        }

        // When no countable line is left, delivery and payment are cleared, even if option or
        // extra lines remain. An emptied draft also swaps a saved address (one with a uid) for a
        // blank Address, which keeps the order in delivery mode but drops the saved choice.
        if (count == 0) {
            order.setDeliveryOption(null);
            order.setPaymentOption(null);

            if (order.lines.size() == 0 && order.address != null && order.address.uid != null && !order.address.uid.isEmpty()) {
                order.address = new Address();
            }
        } else {
            order.setDeliveryOption(order.getDeliveryOption());
            order.setPaymentOption(order.getPaymentOption());
        }

        if (countListener != null) {
            countListener.onCountChanged(count);
        }

        if (venue.courses == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());

            editor.apply();
        }
    }

    /**
     * Overwrites the line's quantity, course, note and ingredients with the given values; note may
     * be null here, unlike in addMenuItem. It recomputes the total with the same formula as
     * addMenuItem and restores course order if the course changed.
     */
    public void updateOrderLine(Context context, OrderLine orderLine, int quantity, int courseIndex, String note, ArrayList<Ingredient> ingredients) {
        ensureInitialized(context);
        // The old course is kept only to decide whether the lines need reordering.
        int prevCourseIndex = orderLine.courseIndex;
        orderLine.quantity = quantity;
        orderLine.courseIndex = courseIndex;
        orderLine.note = note;
        orderLine.ingredients.clear();
        orderLine.ingredients.addAll(ingredients);
        orderLine.total = orderLine.item.price;

        for (Ingredient ingredient : orderLine.ingredients) {
            orderLine.total += ingredient.included || !ingredient.selected ? 0 : ingredient.price;
        }

        orderLine.total = (int) (orderLine.total * (orderLine.quantity * (orderLine.item.usesQuantityUnit ? orderLine.item.quantityFactor : 1.0)));

        Order order = orders.get(orders.size() - 1);

        // Moves each line whose course is below the highest course seen so far in front of the
        // first earlier line with a higher course. For example, courses [1, 2, 1]: at index 2 the
        // course-1 line is taken out and reinserted at index 1, giving [1, 1, 2]. Positions after
        // i are not shifted by the move, so i++ continues correctly.
        if (prevCourseIndex != courseIndex) {
            int i = 0;
            int maxCourseIndex = 0;
            while (i < order.lines.size()) {
                if (order.lines.get(i).courseIndex < maxCourseIndex) {
                    OrderLine item = order.lines.get(i);
                    order.lines.remove(item);

                    for (int j = 0; j < i; j++) {
                        if (order.lines.get(j).courseIndex > item.courseIndex) {
                            order.lines.add(j, item);
                            break;
                        }
                    }
                } else if (order.lines.get(i).courseIndex > maxCourseIndex) {
                    maxCourseIndex = order.lines.get(i).courseIndex;
                }

                i++;
            }
        }

        order.setDeliveryOption(order.getDeliveryOption());
        order.setPaymentOption(order.getPaymentOption());

        if (countListener != null) {
            int count = 0;

            for (OrderLine line : orders.get(orders.size() - 1).lines) {
                count += line.item.optionGroup == null && line.item.extraGroup == null ? line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity : 0;
            }

            countListener.onCountChanged(count);
        }

        if (venue.courses == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_order", orders.get(orders.size() - 1).toJson().toString());

            editor.apply();
        }
    }

    /**
     * Needs a logged-in consumer with a uid; otherwise it reports the login prompt with a null
     * result and starts no thread. ShiftStartTask clears any session before it asks the server.
     */
    public void startShift(Context context, String venueId, ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        if (consumer == null || consumer.uid == null) {
            callback.onResult(context.getString(R.string.dialog_loginToStartShift), null);
            return;
        }

        new Thread(new ShiftStartTask(this, context, venueId, callback)).start();
    }

    /**
     * Has no precondition: ShiftEndTask sends null credentials when nobody is logged in.
     */
    public void endShift(Context context, ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new ShiftEndTask(this, context, callback)).start();
    }

    /**
     * Refreshes the tables of one zone. Server tables update local ones with the same uid, unknown
     * ones are appended, none are removed, and the list is sorted again by name. Without a
     * consumer nothing happens and the callback is never called.
     */
    public void updateShiftTables(final Context context, final Course zone, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        if (consumer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cmd", "consumer_shift_table_update");
                    params.put("bid", context.getPackageName());
                    params.put("consumer_id", consumer.uid);
                    params.put("consumer_password", consumer.password);
                    params.put("user_id", consumer.shiftUserId);
                    params.put("device_id", deviceId);
                    params.put("device_os", "android");
                    params.put("zid", zone.uid);
                    params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                    params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                    params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                    Connector.getInstance().setShowProgress(false);

                    Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                        @Override
                        public void onResponse(String error, JSONObject response) {
                            try {
                                JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;

                                // The result must contain a table array; an empty array still
                                // succeeds and only re-sorts the list.
                                if (error == null && json != null && json.has("table") && json.get("table") instanceof JSONArray) {
                                    JSONArray jsonTables = json.getJSONArray("table");

                                    for (int i = 0; i < jsonTables.length(); i++) {
                                        JSONObject jsonTable = jsonTables.getJSONObject(i);

                                        // Server entries without a uid are skipped.
                                        if (jsonTable.has("uid") && !jsonTable.isNull("uid")) {
                                            boolean found = false;

                                            for (TableInfo table : zone.tables) {
                                                if (table.uid.compareTo(jsonTable.getString("uid")) != 0) {
                                                    continue;
                                                }

                                                table.updateFromJson(jsonTable);
                                                found = true;
                                                break;
                                            }

                                            if (!found) {
                                                TableInfo table = TableInfo.fromJson(jsonTable);

                                                if (table != null) {
                                                    zone.tables.add(table);
                                                }
                                            }
                                        }
                                    }

                                    // Sorted by name with String.compareTo, so the order is
                                    // case-sensitive and not locale-aware.
                                    Collections.sort(zone.tables, new Comparator<TableInfo>() {
                                        @Override
                                        public int compare(TableInfo table1, TableInfo table2) {
                                            return table1.name.compareTo(table2.name);
                                        }
                                    });

                                    callback.onResult(null, true);
                                } else {
                                    // A missing table array with no Connector error reports the
                                    // generic request error.
                                    callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                                }
                            } catch (JSONException e) {
                                callback.onResult(e.getMessage(), null);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Sends a rating and review for the current venue. It needs a logged-in consumer, because
     * consumer.uid is read on the worker thread. On success it refreshes the venue's rating
     * counters and stops further reviews.
     */
    public void submitReview(final Context context, final String title, final String text, final float rating, final ResultCallback<Review> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "user_review");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);
                params.put("uuid", venue != null ? venue.uid : null);
                params.put("did", sessionDeviceId);
                params.put("sid", sessionId);
                params.put("title", title);
                params.put("text", text);
                // The rating goes out scaled by ten as a float string: 4.5 is sent as "45.0".
                params.put("rating", String.valueOf(rating * 10.0f));

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;
                            Review review;

                            // Success needs both a user object and a review object in the result.
                            if (error == null && json != null && json.has("user") && json.get("user") instanceof JSONObject && json.has("review") && json.get("review") instanceof JSONObject) {
                                JSONObject userJson = json.getJSONObject("user");
                                // The venue field as it stands when the response arrives is
                                // updated. Missing counters become 0.
                                venue.rating = userJson.has("rating") ? userJson.getInt("rating") : 0.0;
                                venue.ratingCount = userJson.has("rating_count") ? userJson.getInt("rating_count") : 0;
                                venue.canWriteReview = false;

                                review = Review.fromJson(json.getJSONObject("review"));
                            } else {
                                review = null;

                                if (error == null) {
                                    error = context.getString(R.string.connector_requestError);
                                }
                            }

                            callback.onResult(error, review);
                        } catch (JSONException e) {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads one page of reviews for the given venue. nextPage goes out as the uid cursor, and
     * newer is sent as "1" or "0". With no error but no review array, both callback arguments are
     * null.
     */
    public void fetchUserReviews(final Context context, final Shop venue, final String nextPage, final boolean newer, final ResultCallback<ArrayList<Review>> callback) {
        ensureInitialized(context);

        if (venue.uid == null || venue.uid.isEmpty()) {
            callback.onResult(context.getString(R.string.order_error_tableNotFound), null);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "user_reviews");
                params.put("uuid", venue.uid);
                params.put("uid", nextPage);
                params.put("newer", newer ? "1" : "0");

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json;
                            ArrayList<Review> reviews;

                            if (error == null && response != null && response.has("result") && (json = response.getJSONObject("result")) != null && json.has("review") && json.get("review") instanceof JSONArray) {
                                reviews = new ArrayList<>();
                                JSONArray jsonReviews = json.getJSONArray("review");

                                for (int i = 0; i < jsonReviews.length(); i++) {
                                    Review data = Review.fromJson(jsonReviews.getJSONObject(i));

                                    if (data != null) {
                                        reviews.add(data);
                                    }
                                }
                            } else {
                                reviews = null;
                            }

                            callback.onResult(error, reviews);
                        } catch (JSONException e) {
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through the logged-in consumer's past sessions starting at offset. A missing session
     * array without an error becomes the generic request error.
     */
    public void fetchConsumerSessions(final Context context, final int offset, final ResultCallback<ArrayList<OrderSession>> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_sessions");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);
                params.put("offset", String.valueOf(offset));

                Connector.getInstance().setShowProgress(false);

                // Like the other requestWithFlag calls, the flag is whether setFlag and unsetFlag
                // currently differ.
                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;
                            ArrayList<OrderSession> sessions;

                            if (error == null && json != null && json.has("session") && json.get("session") instanceof JSONArray) {
                                sessions = new ArrayList<>();
                                JSONArray jsonSessions = json.getJSONArray("session");

                                for (int i = 0; i < jsonSessions.length(); i++) {
                                    OrderSession data = OrderSession.fromJson(jsonSessions.getJSONObject(i));

                                    if (data != null) {
                                        sessions.add(data);
                                    }
                                }
                            } else {
                                sessions = null;

                                if (error == null) {
                                    error = context.getString(R.string.connector_requestError);
                                }
                            }

                            callback.onResult(error, sessions);
                        } catch (JSONException e) {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the orders of one past session and records on the session object whether in-app
     * payments are allowed. Item images that the Connector already has cached are decoded as
     * thumbnails.
     */
    public void fetchSessionOrders(final Context context, final OrderSession session, final ResultCallback<ArrayList<Order>> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_session_orders");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);
                params.put("session_id", session.sessionUid);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;
                            ArrayList<Order> orders;

                            if (error == null && json != null && json.has("order") && json.get("order") instanceof JSONArray) {
                                // inAppPayments is true only when the result holds a session
                                // object whose in_app_payments is true; it stays false otherwise.
                                session.inAppPayments = json.has("session") && !json.isNull("session") && JsonUtils.optBoolean(json.getJSONObject("session"), "in_app_payments", false);
                                orders = new ArrayList<>();
                                JSONArray jsonOrders = json.getJSONArray("order");
                                // Thumbnails are 30 dp; at a density of 2.0 that is 60 px.
                                float density = context.getResources().getDisplayMetrics().density;

                                for (int i = 0; i < jsonOrders.length(); i++) {
                                    Order data = Order.fromJson(jsonOrders.getJSONObject(i));

                                    if (data != null) {
                                        for (OrderLine line : data.lines) {
                                            // Only images already in the Connector's cache are
                                            // loaded; a null file name leaves the item without an
                                            // image.
                                            if (line.item != null && line.item.imageUrl != null) {
                                                String filename = Connector.getInstance().getCachedFile(context, line.item.imageUrl, line.item.imageVersion);

                                                if (filename != null) {
                                                    line.item.image = OrderGateway.getInstance().loadBitmap(context, filename, (int) (30.0f * density));
                                                }
                                            }
                                        }

                                        orders.add(data);
                                    }
                                }
                            } else {
                                orders = null;

                                if (error == null) {
                                    error = context.getString(R.string.connector_requestError);
                                }
                            }

                            callback.onResult(error, orders);
                        } catch (JSONException e) {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the consumer's saved addresses. ConsumerAddressResponseHandler receives the response
     * together with this gateway and the callback.
     */
    public void fetchConsumerAddresses(final Context context, final ResultCallback<ArrayList<Address>> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_addresses");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new ConsumerAddressResponseHandler(OrderGateway.this, callback, context));
            }
        }).start();
    }

    /**
     * The shop search runs in ShopsFetchTask, with the filter text and the paging offset.
     */
    public void fetchConsumerShops(final Context context, final String filter, final int offset, final ResultCallback<ArrayList<Shop>> callback) {
        ensureInitialized(context);

        new Thread(new ShopsFetchTask(this, filter, offset, context, callback)).start();
    }

    /**
     * PasswordResetTask sends the reset request for the e-mail address; no login is needed.
     */
    public void resetConsumerPassword(Context context, String email, ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new PasswordResetTask(this, email, context, callback)).start();
    }

    /**
     * Logs in with e-mail and password. Only a full success, with a phone present and no
     * verification pending, makes the result the current consumer and stores consumer_data. The
     * parsed Staff goes to the callback in every parsed case, alongside an error when a check
     * fails.
     */
    public void login(final Context context, final String email, final String password, final ResultCallback<Staff> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_login");
                params.put("username", email);
                params.put("password", password);

                // The current session ids go along only when both are known.
                if (sessionId != null && sessionDeviceId != null) {
                    params.put("sid", sessionId);
                    params.put("did", sessionDeviceId);
                }

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            if (error == null && response != null && response.has("result")) {
                                JSONObject json = response.getJSONObject("result");
                                Staff item = Staff.fromJson(json);

                                if (item != null) {
                                    // The typed password is kept on the Staff object because later
                                    // account calls authenticate with consumer.password.
                                    item.password = password;
                                    SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Credentials are written in every branch that parsed a Staff,
                                    // including the two error branches below.
                                    editor.putString("consumer_username", email);
                                    editor.putString("consumer_password", password);
                                    editor.putString("consumer_uid", item.uid);

                                    // A missing phone, or a pending phone verification, returns
                                    // the parsed Staff together with an error and leaves consumer
                                    // unchanged.
                                    if (item.phone == null || item.phone.isEmpty()) {
                                        error = context.getString(R.string.profile_addPhone);
                                    } else if (JsonUtils.optBoolean(json, "phone_verification_required", false)) {
                                        error = context.getString(R.string.account_verify_required);
                                    } else {
                                        consumer = item;
                                        editor.putString("consumer_data", item.toJson().toString());

                                        if (venue != null) {
                                            // can_write_review may be a boolean or a number. A
                                            // value getBoolean rejects, such as 1, is read again
                                            // as an int, and nonzero means true.
                                            try {
                                                venue.canWriteReview = json.has("can_write_review") && !json.isNull("can_write_review") && json.getBoolean("can_write_review");
                                            } catch (JSONException e) {
                                                venue.canWriteReview = json.has("can_write_review") && !json.isNull("can_write_review") && json.getInt("can_write_review") != 0;
                                            }
                                        }
                                    }

                                    editor.apply();
                                }

                                callback.onResult(error, item);
                            } else {
                                // Without a result, a missing Connector error becomes the generic
                                // request error.
                                callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                            }
                        } catch (JSONException e) {
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The lookup runs in NotificationInfoTask with the notification uid, the venue uuid and the
     * device id.
     */
    public void fetchNotificationInfo(final Context context, final String uid, final String uuid, final String deviceId, final ResultCallback<JSONObject> callback) {
        ensureInitialized(context);

        new Thread(new NotificationInfoTask(this, uid, deviceId, uuid, context, callback)).start();
    }

    /**
     * Creates an account. On success the credentials are saved with the phone as username, but
     * consumer is not set here; submitVerificationCode is the call that adopts a Staff as
     * consumer.
     */
    public void registerConsumer(final Context context, final String name, final String phone, final String password, final ResultCallback<Staff> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_register");
                params.put("name", name);
                params.put("phone", phone);
                params.put("password", password);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        Staff item = null;

                        try {
                            JSONObject json;

                            // A result without a consumer object reports the generic request error
                            // with a null Staff.
                            if (error == null && response != null && response.has("result") && (json = response.getJSONObject("result")) != null && json.has("consumer")) {
                                item = Staff.fromJson(json.getJSONObject("consumer"));

                                if (item != null) {
                                    item.password = password;
                                    SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("consumer_username", item.phone);
                                    editor.putString("consumer_password", password);
                                    editor.putString("consumer_uid", item.uid);

                                    editor.apply();
                                }
                            } else if (error == null) {
                                error = context.getString(R.string.connector_requestError);
                            }
                        } catch (JSONException e) {
                            error = context.getString(R.string.connector_noJson);
                        }

                        callback.onResult(error, item);
                    }
                });
            }
        }).start();
    }

    /**
     * Restores the logged-in consumer saved as consumer_data. When the key is absent or cannot be
     * parsed, consumer keeps its current value.
     */
    public void loadConsumer(Context context) {
        ensureInitialized(context);

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        if (prefs.contains("consumer_data")) {
            try {
                consumer = Staff.fromJson(new JSONObject(prefs.getString("consumer_data", "{}")));
            } catch (JSONException e) {
                // Only logged; consumer keeps its current value.
                Log.e(OrderGateway.class.getName(), "Unable to parse consumer information: " + e.toString(), e);
            }
        }
    }

    /**
     * Asks the server to send a verification code to the consumer's phone, sending the app's
     * signatures along. The callback receives the code's validity from code_validity, or 0 on
     * failure.
     */
    public void requestVerificationCode(final Context context, final Staff consumer, final ResultCallback<Integer> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Signatures are joined with commas, e.g. three signatures a, b, c become "a,b,c".
                StringBuilder signatures = new StringBuilder();
                DeviceSignatures deviceSignatures = new DeviceSignatures(context);

                for (String signature : deviceSignatures.getSignatures()) {
                    if (signatures.length() > 0) {
                        signatures.append(",");
                    }

                    signatures.append(signature);
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_verification_code_request");
                params.put("phone", consumer.phone);
                params.put("password", consumer.password);
                params.put("uid", consumer.uid);
                params.put("sig", signatures.toString());
                params.put("os", "android");
                params.put("bid", context.getPackageName());

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        int validity = 0;

                        try {
                            JSONObject json;

                            // code_validity is read with getInt; a non-numeric value ends in the
                            // JSON error branch below.
                            if (error == null && response != null && response.has("result") && (json = response.getJSONObject("result")) != null && json.has("code_validity")) {
                                validity = json.getInt("code_validity");
                            } else if (error == null) {
                                error = context.getString(R.string.connector_requestError);
                            }
                        } catch (JSONException e) {
                            error = context.getString(R.string.connector_noJson);
                        }

                        callback.onResult(error, validity);
                    }
                });
            }
        }).start();
    }

    /**
     * Submits the code. Any answer without an error and with a non-null response counts as
     * success; the given Staff then becomes consumer and is saved as consumer_data.
     */
    public void submitVerificationCode(final Context context, final String code, final Staff consumer, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_verification_code_submission");
                params.put("phone", consumer.phone);
                params.put("password", consumer.password);
                params.put("uid", consumer.uid);
                params.put("code", code);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        if (error == null && response != null) {
                            OrderGateway.this.consumer = consumer;
                            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("consumer_data", OrderGateway.this.consumer.toJson().toString());

                            editor.apply();
                        } else {
                            if (error == null) {
                                error = context.getString(R.string.connector_requestError);
                            }
                        }

                        // The result is simply whether error ended up null.
                        callback.onResult(error, error == null);
                    }
                });
            }
        }).start();
    }

    /**
     * NameUpdateTask sends the new name and updates the stored consumer on success.
     */
    public void updateConsumerName(final Context context, final String name, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new NameUpdateTask(this, name, context, callback)).start();
    }

    /**
     * PasswordChangeTask sends the old and new password and replaces the stored one on success.
     */
    public void updateConsumerPassword(final Context context, final String oldValue, final String newValue, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new PasswordChangeTask(this, oldValue, newValue, context, callback)).start();
    }

    /**
     * Changes the phone of the given Staff. Its record is saved only when it is the same object as
     * the current consumer, compared by identity.
     */
    public void updateConsumerPhone(final Context context, final Staff consumer, final String newValue, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_phone");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);
                params.put("value", newValue);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        // Any non-null response without an error counts as success, and the new
                        // phone is written into the given object.
                        if (error == null && response != null) {
                            consumer.phone = newValue;

                            if (consumer == OrderGateway.this.consumer) {
                                OrderGateway.this.consumer.lastModified = new Date();

                                SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("consumer_data", OrderGateway.this.consumer.toJson().toString());

                                editor.apply();
                            }

                            callback.onResult(null, true);
                        } else {
                            callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Confirms a payment. payment.data is sent as a JSON string, or null when there is none.
     */
    public void submitPayment(final Context context, final Payment payment, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_payment_submit");
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_name", consumer != null ? consumer.name : OrderGateway.this.userName);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("uid", payment.uid);
                params.put("data", payment.data != null ? payment.data.toString() : null);
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        // Success is just the absence of an error; the response body is not read.
                        callback.onResult(error, error == null);
                    }
                });
            }
        }).start();
    }

    /**
     * Cancels a payment; like submitPayment, success is the absence of an error.
     */
    public void cancelPayment(final Context context, final Payment payment, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_payment_cancel");
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_name", consumer != null ? consumer.name : OrderGateway.this.userName);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("uid", payment.uid);
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        callback.onResult(error, error == null);
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes a saved address by its uid. Success needs no error and a non-null response, and
     * nothing local is changed.
     */
    public void deleteAddress(final Context context, final Address address, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_address_delete");
                params.put("password", consumer != null ? consumer.password : null);
                params.put("uid", consumer != null ? consumer.uid : null);
                params.put("aid", address.uid);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        // A missing response without an error becomes the generic request error.
                        boolean success;

                        if (error == null && response != null) {
                            success = true;
                        } else if (error == null) {
                            error = context.getString(R.string.connector_requestError);
                            success = false;
                        } else {
                            success = false;
                        }

                        callback.onResult(error, success);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves an address for the logged-in consumer and writes the server-assigned uid back into the
     * passed Address object.
     */
    public void saveConsumerAddress(final Context context, final Address address, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_address");
                params.put("uid", consumer.uid);
                params.put("password", consumer.password);
                params.put("data", address.toJson().toString());

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;

                            // consumer_address may come as an object or as an array whose first
                            // element is used. An empty array throws inside getJSONObject(0) and
                            // ends in the JSON error branch.
                            if (error == null && json != null && json.has("consumer_address") && (json.get("consumer_address") instanceof JSONObject && json.getJSONObject("consumer_address").has("uid") || json.get("consumer_address") instanceof JSONArray && json.getJSONArray("consumer_address").getJSONObject(0).has("uid"))) {
                                JSONObject jsonAddress = json.get("consumer_address") instanceof JSONObject ? json.getJSONObject("consumer_address") : json.getJSONArray("consumer_address").getJSONObject(0);
                                address.uid = jsonAddress.getString("uid");
                                callback.onResult(null, true);
                            } else {
                                callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                            }
                        } catch (JSONException e) {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Cancels a submitted order. On success the order and all its lines are marked Canceled and
     * its total becomes 0.
     */
    public void cancelOrder(final Context context, final Order order, final OrderSession sessionInfo, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_cancel");
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_name", consumer != null ? consumer.name : OrderGateway.this.userName);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("device_id", deviceId);
                params.put("device_os", "android");
                params.put("uid", order.uid);
                // The ids of a passed session take precedence, so past orders can be cancelled;
                // each one falls back to the current session's value when null.
                params.put("sid", sessionInfo != null && sessionInfo.sessionId != null ? sessionInfo.sessionId : sessionId);
                params.put("did", sessionInfo != null && sessionInfo.deviceId != null ? sessionInfo.deviceId : sessionDeviceId);
                params.put("uuid", sessionInfo != null && sessionInfo.uuid != null ? sessionInfo.uuid : (venue != null ? venue.uid : null));
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            boolean success;
                            JSONObject json;

                            // Any result object counts as success; its contents are only read for
                            // a bundled notification.
                            if (error == null && response != null && response.has("result") && (json = response.getJSONObject("result")) != null) {
                                success = true;

                                order.status = Order.OrderStatus.Canceled;
                                order.total = 0;

                                for (OrderLine line : order.lines) {
                                    line.status = Order.OrderStatus.Canceled;
                                }

                                if (json.has("notification") && !json.isNull("notification")) {
                                    handleNotification(json.getJSONObject("notification"));
                                }
                            } else {
                                success = false;

                                if (error == null) {
                                    error = context.getString(R.string.connector_requestError);
                                }
                            }

                            callback.onResult(error, success);
                        } catch (JSONException e) {
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the server to create a payment for an order with the chosen method. The callback
     * receives a Pair of the payment and its method, either of which may be null.
     */
    public void createPayment(final Context context, final Order order, final OrderSession sessionInfo, final String paymentMethodId, final ResultCallback<Pair<Payment, PaymentOption>> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "order_payment_create");
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_name", consumer != null ? consumer.name : OrderGateway.this.userName);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("device_id", deviceId);
                params.put("device_os", "android");
                params.put("uid", order.uid);
                params.put("payment_method_id", paymentMethodId);
                // As in cancelOrder, the ids of the passed session win over the current session's.
                params.put("sid", sessionInfo != null && sessionInfo.sessionId != null ? sessionInfo.sessionId : sessionId);
                params.put("did", sessionInfo != null && sessionInfo.deviceId != null ? sessionInfo.deviceId : sessionDeviceId);
                params.put("uuid", sessionInfo != null && sessionInfo.uuid != null ? sessionInfo.uuid : (venue != null ? venue.uid : null));
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json;
                            Payment payment;
                            PaymentOption paymentOption;

                            // The payment is read whether or not error is set, as long as the
                            // result contains order_payment.
                            if (response != null && response.has("result") && (json = response.getJSONObject("result")) != null && json.has("order_payment") && !json.isNull("order_payment")) {
                                payment = Payment.fromJson(json.getJSONObject("order_payment"));
                                paymentOption = json.has("payment_method") && !json.isNull("payment_method") ? PaymentOption.fromJson(json.getJSONObject("payment_method")) : null;
                            } else {
                                payment = null;
                                paymentOption = null;

                                // Without a payment, a returned order refreshes the local one and
                                // error stays as it came. The callback can then get a null error
                                // together with a Pair of nulls, so callers need to check the
                                // payment itself.
                                if (response != null && response.has("result") && (json = response.getJSONObject("result")) != null && json.has("order") && !json.isNull("order")) {
                                    order.updateFromJson(json.getJSONObject("order"));
                                } else if (error == null) {
                                    error = context.getString(R.string.connector_requestError);
                                }
                            }

                            callback.onResult(error, new Pair<>(payment, paymentOption));
                        } catch (JSONException e) {
                            callback.onResult(context.getString(R.string.connector_noJson), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Tells whether sessionTimeout has passed. When it has and showMessage is set with a current
     * activity, the session is cleared and an expiry dialog leads to HomeActivity. When it has
     * not, the check is scheduled again for the remaining time. A timeout of 0 never expires.
     */
    public boolean checkSessionExpired(Context context, boolean showMessage) {
        ensureInitialized(context);

        boolean isExpired = false;

        if (sessionTimeout > 0) {
            long delay = sessionTimeout - (new Date()).getTime();

            if (delay <= 0) {
                // currentActivity is read through a reference that may already be empty; the
                // dialog needs a live activity.
                BaseActivity activity = Application.currentActivity != null ? Application.currentActivity.get() : null;

                if (activity != null && showMessage) {
                    // The session is cleared before the dialog appears, so pressing its button
                    // only restarts the UI.
                    clearSession(context);

                    final BaseActivity finalActivity = activity;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finalActivity.showMessageWithListener(finalActivity.getString(R.string.error_sessionExpired), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // NEW_TASK together with CLEAR_TASK replaces the whole back
                                    // stack with HomeActivity.
                                    Intent intent = new Intent(finalActivity, HomeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    finalActivity.startActivity(intent);
                                }
                            }).show();
                        }
                    });
                }

                // Without a live activity, or with showMessage false, expiry is only reported and
                // nothing is cleared.
                isExpired = true;
            } else {
                // Each unexpired call schedules another check for the remaining delay.
                scheduleSessionTimeout(context, delay);
            }
        }

        return isExpired;
    }

    /**
     * Tells whether a stored session can still be resumed: a session_url must be saved, and the
     * timeout must be 0 or in the future. For example, a stored timeout one minute in the future
     * gives true, and one a second in the past gives false.
     */
    public boolean hasActiveSession(Context context) {
        ensureInitialized(context);

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        String sessionUrl = prefs.getString("session_url", null);

        // A zero in-memory timeout is replaced by the stored one, so the check also works right
        // after a restart.
        if (sessionTimeout == 0) {
            long timeout = prefs.getLong("session_timeout", 0);

            if (timeout != 0) {
                sessionTimeout = timeout;
            }
        }

        return (sessionTimeout == 0 || sessionTimeout > (new Date()).getTime()) && sessionUrl != null;
    }

    /**
     * Checks in at a table, or recovers the stored session, on a worker thread. On success it sets
     * venue, the session ids and the timeout, rewrites the phrases, persists the session, and
     * builds orders with the draft last. The callback receives the Shop, or null with an error.
     */
    public void loadSession(final Context context, final Uri sessionUri, final ResultCallback<Shop> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = sessionUri;

                // Blocks this worker until ready, checking every 500 ms. An interrupt is only
                // logged, and the wait goes on.
                while (!ready) {
                    try { Thread.sleep(500); } catch (InterruptedException e) { Log.e(OrderGateway.class.getName(), "Unable to sleep: " + e.toString(), e); }
                }

                String sessionUuid = null;
                String storedDeviceId = null;
                boolean timeoutReached = false;

                // Without a URI the session is recovered from preferences. A stored session id and
                // device id lead to order_recover_session instead of a fresh check-in.
                if (uri == null) {
                    SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                    sessionUuid = prefs.getString("session_id", null);
                    storedDeviceId = prefs.getString("session_device_id", null);

                    long timeout = prefs.getLong("session_timeout", 0);

                    if (timeout != 0) {
                        sessionTimeout = timeout;
                        // An expired stored timeout drops the stored ids and leaves the URI null,
                        // which ends in the expiry error below. checkSessionExpired with false
                        // does not clear anything itself.
                        timeoutReached = checkSessionExpired(context, false);

                        if (timeoutReached) {
                            sessionUuid = null;
                            storedDeviceId = null;
                        }
                    }

                    uri = !timeoutReached && prefs.contains("session_url") && prefs.getString("session_url", null) != null ? Uri.parse(prefs.getString("session_url", null)) : null;
                }

                // The table id is the URI's whole query string when there is one, e.g. a URI
                // ending in "?t42" gives "t42". Without a query the host is used.
                String tid = uri == null ? null : uri.getQuery();

                if (tid == null && uri != null) {
                    tid = uri.getHost();
                }

                if (!timeoutReached) {
                    HashMap<String, String> params = new HashMap<>();

                    // A stored session id selects recovery, which sends only the ids. Otherwise a
                    // check-in sends the consumer or guest name and the device.
                    if (sessionUuid != null) {
                        params.put("cmd", "order_recover_session");
                        params.put("tid", tid);
                        params.put("sid", sessionUuid);
                        params.put("did", storedDeviceId);
                    } else {
                        params.put("cmd", "order_checkin");
                        params.put("tid", tid);
                        params.put("consumer_name", consumer == null ? userName : consumer.name);
                        params.put("consumer_id", consumer == null ? null : consumer.uid);
                        params.put("consumer_password", consumer == null ? null : consumer.password);
                        params.put("device_id", deviceId);
                        params.put("device_os", "android");
                    }

                    // These values go with both commands.
                    params.put("bid", context.getPackageName());
                    params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                    params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                    params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                    Connector.getInstance().setShowProgress(false);

                    // Held in a final local so the response handler can store it as session_url.
                    final Uri finalUri = uri;
                    Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                        @Override
                        public void onResponse(String error, JSONObject response) {
                            // The shared Connector is reset as soon as the answer arrives,
                            // whatever it contains.
                            Connector.getInstance().reset(context);

                            String sid = null;
                            Shop item = null;
                            JSONObject json = null;

                            try {
                                boolean userFound = false;

                                if (error == null && response != null && response.has("result") && !response.isNull("result") && response.get("result") instanceof JSONObject) {
                                    json = response.getJSONObject("result");

                                    if (json != null && json.has("user") && !json.isNull("user") && json.get("user") instanceof JSONObject) {
                                        userFound = true;
                                        item = Shop.fromJson(json.getJSONObject("user"));
                                        sid = JsonUtils.optString(json, "sid");

                                        // An empty sid is treated like a missing one, so sessionId
                                        // becomes null.
                                        if (sid != null && sid.isEmpty()) {
                                            sid = null;
                                        }
                                    }
                                }

                                // login_required is honoured only when no user object came back.
                                if (!userFound && response != null && JsonUtils.optBoolean(response, "login_required", false)) {
                                    error = context.getString(R.string.order_loginRequired);
                                }

                                // A failed check-in clears the stored session, so a later call
                                // without a URI does not retry the same stored ids.
                                if (item == null) {
                                    if (error == null) {
                                        error = context.getString(R.string.connector_requestError);
                                    }

                                    clearSession(context);
                                } else {
                                    venue = item;
                                    sessionId = sid;

                                    // Outside a venue, requestLocation then uses this venue's
                                    // interval instead of -1.
                                    if (setFlag != unsetFlag) {
                                        fallbackLocationInterval = item.locationUpdateInterval;
                                    }

                                    Connector.getInstance().setUserUid(venue.uid);

                                    // The logo is read from the Connector's cache, keyed by the
                                    // venue's lastModified, and decoded with a size argument of
                                    // 1024.
                                    if (venue.logoUrl != null && !venue.logoUrl.isEmpty()) {
                                        String filename = Connector.getInstance().getCachedFile(context, venue.logoUrl, venue.lastModified);
                                        if (filename != null) {
                                            venue.logo = loadBitmap(context, filename, 1024);
                                        }
                                    }

                                    // The server may assign its own device id; otherwise the app's
                                    // deviceId is used.
                                    sessionDeviceId = json.has("did") && !json.isNull("did") && json.get("did") instanceof String ? json.getString("did") : deviceId;

                                    // Venues may reword user-facing texts. Each phrase key gets
                                    // every applicable search-and-replace from the list, starting
                                    // from its original text in phrases.
                                    if (json.getJSONObject("user").has("phrases") && json.getJSONObject("user").get("phrases") instanceof JSONArray) {
                                        JSONArray translations = json.getJSONObject("user").getJSONArray("phrases");
                                        HashMap<String, String> values = new HashMap<>();

                                        for (Map.Entry<String, String> entry : phrases.entrySet()) {
                                            String value = entry.getValue();

                                            for (int i = 0; i < translations.length(); i++) {
                                                JSONObject translation = translations.get(i) instanceof JSONObject ? translations.getJSONObject(i) : null;

                                                if (translation != null) {
                                                    String key = JsonUtils.optString(translation, "key");

                                                    if (key != null && !key.isEmpty()) {
                                                        String search = JsonUtils.optString(translation, "search");

                                                        if (search != null && !search.isEmpty()) {
                                                            String replace = JsonUtils.optString(translation, "replace");

                                                            // Scope rules: a phrase.orderApp entry applies only
                                                            // to order_title, phrase.menuApp only to menu_title
                                                            // and menu_segmented_menu, and phrase.notification*
                                                            // entries only to keys starting with
                                                            // notification_order. Every other entry applies to
                                                            // all keys.
                                                            if (replace != null && !replace.isEmpty() && !(key.compareTo("phrase.orderApp") == 0 && entry.getKey().compareTo("order_title") != 0) && !(key.compareTo("phrase.menuApp") == 0 && (entry.getKey().compareTo("menu_title") != 0 && entry.getKey().compareTo("menu_segmented_menu") != 0)) && !(key.startsWith("phrase.notification") && !entry.getKey().startsWith("notification_order"))) {
                                                                // Replaces in three casings: as written, with the
                                                                // first letter capitalized, and fully upper case.
                                                                // Searching "order" with replacement "request" turns
                                                                // "Order now: ORDER" into "Request now: REQUEST".
                                                                // Both strings were checked non-empty, which
                                                                // substring(0, 1) requires.
                                                                value = value.replace(search, replace).replace(search.substring(0, 1).toUpperCase() + search.substring(1), replace.substring(0, 1).toUpperCase() + replace.substring(1)).replace(search.toUpperCase(), replace.toUpperCase());
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            values.put(entry.getKey(), value);
                                        }

                                        // Installs the rewritten texts for the default locale.
                                        StringOverrides.putStrings(Locale.getDefault(), values);
                                    }

                                    // The table URI, ids and timeout are persisted for
                                    // hasActiveSession and for recovery.
                                    SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("session_url", finalUri.toString());
                                    editor.putString("session_id", sessionId);
                                    editor.putString("session_device_id", sessionDeviceId);

                                    // The timeout counts from this check-in, in minutes: 15 gives
                                    // now + 900,000 ms, and 0 stores 0.
                                    long timeout = venue.sessionTimeout == 0 ? 0 : (new Date()).getTime() + venue.sessionTimeout * 60L * 1000L;
                                    editor.putLong("session_timeout", timeout);
                                    // commit writes synchronously on this worker, so the session
                                    // keys are stored before the callback runs.
                                    editor.commit();

                                    if (timeout > 0) {
                                        sessionTimeout = timeout;
                                        scheduleSessionTimeout(context, timeout - (new Date()).getTime());
                                    }

                                    // The orders list is rebuilt from the server's orders for this
                                    // session.
                                    orders = new ArrayList<>();

                                    if (json.has("order") && json.get("order") instanceof JSONArray) {
                                        JSONArray ordersJson = json.getJSONArray("order");

                                        for (int i = 0; i < ordersJson.length(); i++) {
                                            Order order = Order.fromJson(ordersJson.getJSONObject(i));

                                            if (order != null) {
                                                orders.add(order);
                                            }
                                        }
                                    }

                                    // The unsent draft saved earlier as current_order is restored
                                    // if present.
                                    String currentOrder = prefs.contains("current_order") ? prefs.getString("current_order", null) : null;
                                    Order order = currentOrder != null ? Order.fromJson(new JSONObject(currentOrder)) : null;

                                    if (order == null) {
                                        order = new Order();

                                        // A new draft at a table-less venue takes over the address
                                        // and delivery details of the last server order.
                                        if (venue.tableId == null && orders.size() > 0) {
                                            order.address = orders.get(orders.size() - 1).address;
                                            order.deliveryDetails = orders.get(orders.size() - 1).deliveryDetails;
                                        }
                                    }

                                    // At a table-less venue an address means delivery and no
                                    // address means take-away. A venue without delivery drops the
                                    // address, and a venue without take-away forces a blank
                                    // address, so the draft always uses a mode the venue offers.
                                    if (venue.tableId == null) {
                                        if (order.address != null && !venue.optionDelivery) {
                                            order.address = null;
                                        } else if (order.address == null && !venue.optionTakeAway) {
                                            order.address = new Address();
                                        }
                                    }

                                    // The draft goes last, as the editing methods expect.
                                    orders.add(order);

                                    if (countListener != null) {
                                        int count = 0;

                                        for (OrderLine line : orders.get(orders.size() - 1).lines) {
                                            count += line.item.optionGroup == null && line.item.extraGroup == null ? line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity : 0;
                                        }

                                        countListener.onCountChanged(count);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure reports a null venue; error may still be null
                                // then.
                                Log.e(OrderGateway.class.getName(), "Unable to parse result: " + e.toString(), e);
                                Connector.getInstance().reset(context);
                                item = null;
                            }

                            callback.onResult(error, item);
                        }
                    });
                } else {
                    // Reached only when the stored session has expired.
                    callback.onResult(context.getString(timeoutReached ? R.string.error_sessionExpired : R.string.order_error_tableNotFound), null);
                }
            }
        }).start();
    }

    /**
     * Forgets the current session locally: the stored session keys and the draft are removed, the
     * original phrases are put back, the in-memory session fields are nulled, the count drops to 0
     * and the Connector is reset. Consumer credentials, userName and the location preference are
     * kept.
     */
    public void clearSession(Context context) {
        ensureInitialized(context);

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("session_url");
        editor.remove("session_id");
        editor.remove("session_device_id");
        editor.remove("session_timeout");
        editor.remove("current_order");

        editor.apply();

        // phrases is never null here, because ensureInitialized above fills it.
        StringOverrides.putStrings(Locale.getDefault(), phrases);
        venue = null;
        sessionId = null;
        sessionDeviceId = null;
        sessionTimeout = 0;
        orders = null;

        if (countListener != null) {
            countListener.onCountChanged(0);
        }

        // The shared Connector is reset after the local state is cleared.
        Connector.getInstance().reset(context);
    }

    /**
     * Ends the session. With a session id the server is told first, and local state is cleared
     * only on success; without one, it is cleared at once and success is reported on the caller's
     * thread.
     */
    public void checkout(final Context context, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        if (sessionId != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cmd", "order_checkout");
                    params.put("uuid", venue != null ? venue.uid : null);
                    params.put("did", sessionDeviceId);
                    params.put("sid", sessionId);

                    Connector.getInstance().setShowProgress(false);

                    Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                        @Override
                        public void onResponse(String error, JSONObject response) {
                            // After a failed checkout the session stays active locally.
                            if (error == null) {
                                clearSession(context);
                            }

                            callback.onResult(error, error == null);
                        }
                    });
                }
            }).start();
        } else {
            clearSession(context);
            callback.onResult(null, true);
        }
    }

    /**
     * Sends the contact form's field values for the current venue. On success the field values are
     * emptied for the next use. The callback receives the server's result string.
     */
    public void submitContactForm(final Context context, final Form form, final ResultCallback<String> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();

                try {
                    for (FormField field : form.fields) {
                        // Only fields whose type is set and does not start with "text" are sent,
                        // keyed by field name.
                        if (field.type != null && !field.type.startsWith("text")) {
                            data.put(field.name, field.value);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(OrderGateway.class.getName(), e.toString(), e);
                    // If a value cannot be put into the JSON, the whole data parameter is sent as
                    // null.
                    data = null;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "user_contact_form");
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("uid", form.uid);
                params.put("uuid", venue != null ? venue.uid : null);
                params.put("data", data != null ? data.toString() : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        if (error == null) {
                            for (FormField field : form.fields) {
                                field.value = "";
                            }
                        }

                        // The result may be null when the response has no result string.
                        callback.onResult(error, JsonUtils.optString(response, "result"));
                    }
                });
            }
        }).start();
    }

    /**
     * Persists the draft as current_order under the same rule as the editing methods: only while
     * venue.courses is null.
     */
    public void saveCurrentOrder(Context context) {
        ensureInitialized(context);
        Order order = orders.get(orders.size() - 1);

        if (venue.courses == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_order", order.toJson().toString());

            editor.apply();
        }
    }

    /**
     * Switches the staff view to a table, or back to none. The table's zone supplies the
     * cover-charge fields, the table's order list becomes orders with an empty draft at its end,
     * and the count is reported. venue.courses must be set when a table is given.
     */
    public void selectTable(TableInfo table) {
        venue.session = table;
        int count = 0;

        if (table != null) {
            for (Course zone : venue.courses) {
                // Tables without a zone id keep the previous cover-charge fields.
                if (table.zoneId == null || zone.uid.compareTo(table.zoneId) != 0) {
                    continue;
                }

                venue.zoneCoverCharge = zone.coverCharge;
                venue.zoneCoverChargeLabel = zone.name;
                venue.zoneCoverChargeLabelBl = zone.coverChargeLabelBl;
                venue.zoneCoverChargeHint = zone.coverChargeHint;
                venue.zoneCoverChargeIconUrl = zone.coverChargeIconUrl;
                break;
            }

            ArrayList<Order> tableOrders = table.orders;

            // A new draft is appended when the list is empty or when its last order was already
            // submitted (has a uid). For example, [submitted] becomes [submitted, new], while
            // [submitted, draft] stays as it is.
            if (tableOrders.size() == 0 || tableOrders.get(tableOrders.size() - 1).uid != null) {
                tableOrders.add(new Order());
            }

            for (OrderLine line : tableOrders.get(tableOrders.size() - 1).lines) {
                if (line.item.optionGroup == null && line.item.extraGroup == null) {
                    count += line.item.priceUnitId != null && line.item.quantityFactor != 1.0 ? 1 : line.quantity;
                }
            }

            if (countListener != null) {
                countListener.onCountChanged(count);
            }

            // orders now refers to the table's own list, so later draft edits change the table
            // directly.
            orders = tableOrders;
            return;
        }

        // Deselecting resets the cover charge to 0 with empty labels and drops orders entirely.
        venue.zoneCoverCharge = 0;
        venue.zoneCoverChargeLabel = "";
        venue.zoneCoverChargeLabelBl = "";
        venue.zoneCoverChargeHint = "";
        venue.zoneCoverChargeIconUrl = "";
        orders = null;

        if (countListener != null) {
            countListener.onCountChanged(0);
        }
    }

    /**
     * LogoutTask ends a running shift first, when there is one, and then logs out.
     */
    public void logout(Context context, ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new LogoutTask(this, context, callback)).start();
    }

    /**
     * Returns true when the user has never chosen a location preference. When a choice is stored,
     * it also caches that choice.
     */
    public boolean isLocationPreferenceMissing(Context context) {
        ensureInitialized(context);
        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);

        boolean missing = false;

        if (prefs.contains("location_services_enabled")) {
            locationServicesEnabled = prefs.getBoolean("location_services_enabled", false);
        } else {
            missing = true;
        }

        return missing;
    }

    /**
     * Reads the preference once and caches it; a preference that was never set counts as disabled.
     */
    public boolean isLocationEnabled(Context context) {
        ensureInitialized(context);

        if (locationServicesEnabled == null) {
            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
            locationServicesEnabled = prefs.getBoolean("location_services_enabled", false);
        }

        return locationServicesEnabled;
    }

    /**
     * Stores the choice in preferences and in the cache.
     */
    public void setLocationServicesEnabled(Context context, boolean value) {
        ensureInitialized(context);

        SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("location_services_enabled", value);
        editor.apply();

        locationServicesEnabled = value;
    }

    /**
     * One-time setup that most public methods call first. It fills the country table with
     * localized names and the device's dialing prefix, and it collects the rewritable phrase
     * strings from resources. Each part runs only while its field is still null.
     */
    public void ensureInitialized(Context context) {
        if (countries == null) {
            // Each row starts with an empty third slot, which the loop below fills with the
            // localized country name.
            countries = new String[][]{
                {"AF", "+93", ""},
                {"AL", "+355", ""},
                {"DZ", "+213", ""},
                {"AS", "+1-684", ""},
                {"AD", "+376", ""},
                {"AO", "+244", ""},
                {"AI", "+1-264", ""},
                {"AQ", "+672", ""},
                {"AG", "+1-268", ""},
                {"AR", "+54", ""},
                {"AM", "+374", ""},
                {"AW", "+297", ""},
                {"AU", "+61", ""},
                {"AT", "+43", ""},
                {"AZ", "+994", ""},
                {"BS", "+1-242", ""},
                {"BH", "+973", ""},
                {"BD", "+880", ""},
                {"BB", "+1-246", ""},
                {"BY", "+375", ""},
                {"BE", "+32", ""},
                {"BZ", "+501", ""},
                {"BJ", "+229", ""},
                {"BM", "+1-441", ""},
                {"BT", "+975", ""},
                {"BO", "+591", ""},
                {"BA", "+387", ""},
                {"BW", "+267", ""},
                {"BR", "+55", ""},
                {"BN", "+673", ""},
                {"BG", "+359", ""},
                {"BF", "+226", ""},
                {"BI", "+257", ""},
                {"KH", "+855", ""},
                {"CM", "+237", ""},
                {"CA", "+1", ""},
                {"CV", "+238", ""},
                {"KY", "+1-345", ""},
                {"CF", "+236", ""},
                {"TD", "+235", ""},
                {"CL", "+56", ""},
                {"CN", "+86", ""},
                {"CX", "+61", ""},
                {"CC", "+61", ""},
                {"CO", "+57", ""},
                {"KM", "+269", ""},
                {"CD", "+243", ""},
                {"CG", "+242", ""},
                {"CK", "+682", ""},
                {"CR", "+506", ""},
                {"CI", "+225", ""},
                {"HR", "+385", ""},
                {"CU", "+53", ""},
                {"CY", "+357", ""},
                {"CZ", "+420", ""},
                {"DK", "+45", ""},
                {"DJ", "+253", ""},
                {"DM", "+1-767", ""},
                {"DO", "+1-809", ""},
                {"DO", "+1-829", ""},
                {"TP", "+670", ""},
                {"EC", "+593 ", ""},
                {"EG", "+20", ""},
                {"SV", "+503", ""},
                {"GQ", "+240", ""},
                {"ER", "+291", ""},
                {"EE", "+372", ""},
                {"ET", "+251", ""},
                {"FK", "+500", ""},
                {"FO", "+298", ""},
                {"FJ", "+679", ""},
                {"FI", "+358", ""},
                {"FR", "+33", ""},
                {"GF", "+594", ""},
                {"PF", "+689", ""},
                {"GA", "+241", ""},
                {"GM", "+220", ""},
                {"GE", "+995", ""},
                {"DE", "+49", ""},
                {"GH", "+233", ""},
                {"GI", "+350", ""},
                {"GR", "+30", ""},
                {"GL", "+299", ""},
                {"GD", "+1-473", ""},
                {"GP", "+590", ""},
                {"GU", "+1-671", ""},
                {"GT", "+502", ""},
                {"GN", "+224", ""},
                {"GW", "+245", ""},
                {"GY", "+592", ""},
                {"HT", "+509", ""},
                {"HN", "+504", ""},
                {"HK", "+852", ""},
                {"HU", "+36", ""},
                {"IS", "+354", ""},
                {"IN", "+91", ""},
                {"ID", "+62", ""},
                {"IR", "+98", ""},
                {"IQ", "+964", ""},
                {"IE", "+353", ""},
                {"IL", "+972", ""},
                {"IT", "+39", ""},
                {"JM", "+1-876", ""},
                {"JP", "+81", ""},
                {"JO", "+962", ""},
                {"KZ", "+7", ""},
                {"KE", "+254", ""},
                {"KI", "+686", ""},
                {"KP", "+850", ""},
                {"KR", "+82", ""},
                {"KW", "+965", ""},
                {"KG", "+996", ""},
                {"LA", "+856", ""},
                {"LV", "+371", ""},
                {"LB", "+961", ""},
                {"LS", "+266", ""},
                {"LR", "+231", ""},
                {"LY", "+218", ""},
                {"LI", "+423", ""},
                {"LT", "+370", ""},
                {"LU", "+352", ""},
                {"MO", "+853", ""},
                {"MK", "+389", ""},
                {"MG", "+261", ""},
                {"MW", "+265", ""},
                {"MY", "+60", ""},
                {"MV", "+960", ""},
                {"ML", "+223", ""},
                {"MT", "+356", ""},
                {"MH", "+692", ""},
                {"MQ", "+596", ""},
                {"MR", "+222", ""},
                {"MU", "+230", ""},
                {"YT", "+269", ""},
                {"MX", "+52", ""},
                {"FM", "+691", ""},
                {"MD", "+373", ""},
                {"MC", "+377", ""},
                {"MN", "+976", ""},
                {"MS", "+1-664", ""},
                {"MA", "+212", ""},
                {"MZ", "+258", ""},
                {"MM", "+95", ""},
                {"NA", "+264", ""},
                {"NR", "+674", ""},
                {"NP", "+977", ""},
                {"NL", "+31", ""},
                {"AN", "+599", ""},
                {"NC", "+687", ""},
                {"NZ", "+64", ""},
                {"NI", "+505", ""},
                {"NE", "+227", ""},
                {"NG", "+234", ""},
                {"NU", "+683", ""},
                {"NF", "+672", ""},
                {"MP", "+1-670", ""},
                {"NO", "+47", ""},
                {"OM", "+968", ""},
                {"PK", "+92", ""},
                {"PW", "+680", ""},
                {"PS", "+970", ""},
                {"PA", "+507", ""},
                {"PG", "+675", ""},
                {"PY", "+595", ""},
                {"PE", "+51", ""},
                {"PH", "+63", ""},
                {"PL", "+48", ""},
                {"PT", "+351", ""},
                {"PR", "+1-787", ""},
                {"PR", "+1-939", ""},
                {"QA", "+974 ", ""},
                {"RE", "+262", ""},
                {"RO", "+40", ""},
                {"RU", "+7", ""},
                {"RW", "+250", ""},
                {"SH", "+290", ""},
                {"KN", "+1-869", ""},
                {"LC", "+1-758", ""},
                {"PM", "+508", ""},
                {"VC", "+1-784", ""},
                {"WS", "+685", ""},
                {"SM", "+378", ""},
                {"ST", "+239", ""},
                {"SA", "+966", ""},
                {"SN", "+221", ""},
                {"SC", "+248", ""},
                {"SL", "+232", ""},
                {"SG", "+65", ""},
                {"SK", "+421", ""},
                {"SI", "+386", ""},
                {"SB", "+677", ""},
                {"SO", "+252", ""},
                {"ZA", "+27", ""},
                {"ES", "+34", ""},
                {"LK", "+94", ""},
                {"SD", "+249", ""},
                {"SR", "+597", ""},
                {"SZ", "+268", ""},
                {"SE", "+46", ""},
                {"CH", "+41", ""},
                {"SY", "+963", ""},
                {"TW", "+886", ""},
                {"TJ", "+992", ""},
                {"TZ", "+255", ""},
                {"TH", "+66", ""},
                {"TK", "+690", ""},
                {"TO", "+676", ""},
                {"TT", "+1-868", ""},
                {"TN", "+216", ""},
                {"TR", "+90", ""},
                {"TM", "+993", ""},
                {"TC", "+1-649", ""},
                {"TV", "+688", ""},
                {"UG", "+256", ""},
                {"UA", "+380", ""},
                {"AE", "+971", ""},
                {"GB", "+44", ""},
                {"US", "+1", ""},
                {"UY", "+598", ""},
                {"UZ", "+998", ""},
                {"VU", "+678", ""},
                {"VA", "+418", ""},
                {"VE", "+58", ""},
                {"VN", "+84", ""},
                {"VG", "+1-284", ""},
                {"VI", "+1-340", ""},
                {"WF", "+681", ""},
                {"YE", "+967", ""},
                {"ZM", "+260", ""},
                {"ZW", "+263", ""}
            };

            {
                // Takes the region part of the default locale: "it_IT" gives "IT", which matches
                // the IT row and selects "+39". A locale string without a separator, such as "en",
                // matches no row and leaves countryCode null.
                String language = Locale.getDefault().toString();

                if (language.indexOf('_') > -1) {
                    language = language.substring(language.indexOf('_') + 1);
                }

                if (language.indexOf('-') > -1) {
                    language = language.substring(language.indexOf('-') + 1);
                }

                Resources resources = context.getResources();

                // There is no break: when a region has two rows, as DO and PR do, the later prefix
                // wins, e.g. +1-829 for DO. Every row's name also has to be filled.
                for (String[] country : countries) {
                    if (country[0].compareTo(language) == 0) {
                        countryCode = country[1];
                    }

                    // Every region code needs a country_<code> string resource; getString fails
                    // for a missing one.
                    country[2] = context.getString(resources.getIdentifier("country_" + country[0], "string", context.getPackageName()));
                }

                // Rows are sorted by localized name for display; countryCode has already been
                // picked.
                Arrays.sort(countries, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] item1, String[] item2) {
                        return item1[2].compareTo(item2[2]);
                    }
                });
            }
        }

        if (phrases == null) {
            phrases = new HashMap<>();

            // Each StringKeys field name that also names a string resource is a candidate phrase
            // key.
            for (Field field : StringKeys.class.getDeclaredFields()) {
                int id = context.getResources().getIdentifier(field.getName(), "string", context.getPackageName());

                if (id != 0) {
                    String key = field.getName();

                    // Keeps the texts a venue may reword: a few dialog and label keys, every menu_
                    // and notification_ key, and order_ keys except order_intro, order_paid,
                    // order_shops and any order_status key.
                    if (key.compareTo("dialog_fillMandatoryContactFormFields") == 0 || key.compareTo("dialog_leavePremise") == 0  || key.compareTo("dialog_leaveTable") == 0 || key.compareTo("dialog_modifyItem") == 0 || key.compareTo("label_leave") == 0 || key.startsWith("menu_") || key.startsWith("notification_") || key.startsWith("order_") && key.compareTo("order_intro") != 0 && key.compareTo("order_paid") != 0 && key.compareTo("order_shops") != 0 && !key.startsWith("order_status")) {
                        phrases.put(key, context.getString(id));
                    }
                }
            }

            // Logs the whole phrase map at debug level.
            Log.d(OrderGateway.class.getName(), phrases.toString());
        }
    }

    /**
     * Uploads a profile image, or removes it when filename is null. ImageUploadTask announces the
     * upload, and uploadImageChunk then sends the file in 1024-byte pieces, reporting progress
     * before each piece.
     */
    public void uploadImage(final Context context, final String filename, final ResultCallback<Float> progressCallback, final ResultCallback<String> callback) {
        ensureInitialized(context);

        new Thread(new ImageUploadTask(this, filename, context, callback, progressCallback)).start();
    }

    /**
     * Sends one piece of the file starting at offset and, on success, calls itself for the next
     * piece until size is reached. The final response carries the new image URL, which is saved on
     * the consumer. Needs a logged-in consumer.
     */
    public void uploadImageChunk(final Context context, final String filename, final long offset, final long size, final ResultCallback<Float> progressCallback, final ResultCallback<String> callback) {
        ensureInitialized(context);

        // Progress before this piece, as a fraction of the whole file, so the first report is 0.
        final float progress = (float) offset / size;

        try {
            progressCallback.onResult(null, progress);

            // The file is reopened for each piece, and the stream is skipped forward to that
            // piece's offset.
            InputStream inputStream = new FileInputStream(filename);

            if (offset > 0) {
                inputStream.skip(offset);
            }

            byte[] buffer = new byte[1024];
            // Reads up to 1024 bytes; length holds how many were actually read, and only those are
            // encoded.
            int length = inputStream.read(buffer);
            inputStream.close();

            // Base64.DEFAULT wraps its output into lines, so the data value contains line breaks.
            final String data = new String(Base64.encode(buffer, 0, length, Base64.DEFAULT));

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "consumer_image_upload");
            params.put("uid", consumer.uid);
            params.put("password", consumer.password);
            params.put("data", data);
            // The full path is sent here, while ImageUploadTask sent only the base name.
            params.put("filename", filename);
            params.put("offset", String.valueOf(offset));
            params.put("size", String.valueOf(size));

            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", params, new Connector.ResponseCallback() {
                @Override
                public void onResponse(String error, JSONObject response) {
                    if (error == null) {
                        // For a 2500-byte file the pieces start at 0, 1024 and 2048; the third
                        // reads 452 bytes, and 2048 + 452 = 2500 is not below size, so the upload
                        // finishes with progress reports of 0, 0.41 and 0.82.
                        long nextOffset = offset + length;

                        if (nextOffset < size) {
                            uploadImageChunk(context, filename, nextOffset, size, progressCallback, callback);
                            return;
                        }

                        try {
                            // The response's result string is taken as the new image URL and saved
                            // with the consumer record.
                            consumer.imageUrl = response.getString("result");
                            consumer.lastModified = new Date();

                            SharedPreferences prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("consumer_data", consumer.toJson().toString());
                            editor.apply();

                            callback.onResult(null, consumer.imageUrl);
                            return;
                        } catch (JSONException e) {
                            // A response without a result string is reported as an error with a
                            // null URL.
                            error = e.toString();
                        }
                    }

                    callback.onResult(error, null);
                }
            });
        } catch (IOException e) {
            callback.onResult(e.toString(), null);
        }
    }

    /**
     * Sets the single count listener and reports the current count at once when there is a draft
     * to count.
     */
    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;

        if (countListener != null && orders != null && orders.size() > 0) {
            int count = 0;

            for (OrderLine line : orders.get(orders.size() - 1).lines) {
                // Same count rule as addMenuItem, written the other way round: a line adds its
                // quantity when it has no price unit or a factor of 1.0, and adds 1 otherwise.
                count += line.item.optionGroup == null && line.item.extraGroup == null ? line.item.priceUnitId == null || line.item.quantityFactor == 1.0 ? line.quantity : 1 : 0;
            }

            countListener.onCountChanged(count);
        }
    }

    /**
     * Loads the server's mode switches: option codes, delivery and take-away, plus the QR id. A
     * missing user object reports failure and leaves the fields unchanged.
     */
    public void fetchUserModes(final Context context, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "user_modes");

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            JSONObject json = response != null && response.has("result") && !response.isNull("result") ? response.getJSONObject("result") : null;

                            if (error == null && json != null && json.has("user") && json.get("user") instanceof JSONObject) {
                                JSONObject item = (JSONObject) json.get("user");
                                optionCodesEnabled = JsonUtils.optBoolean(item, "option_codes", false);
                                deliveryEnabled = JsonUtils.optBoolean(item, "option_delivery", false);
                                takeAwayEnabled = JsonUtils.optBoolean(item, "option_take_away", false);
                                qrId = JsonUtils.optString(item, "qrid");

                                callback.onResult(null, true);
                                return;
                            }

                            callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, null);
                        } catch (JSONException e) {
                            callback.onResult(e.getMessage(), null);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Lists the venues the logged-in consumer can work for. EmployerFetchTask does the request;
     * without a consumer uid it fails at once.
     */
    public void fetchVenues(final Context context, final ResultCallback<ArrayList<Shop>> callback) {
        ensureInitialized(context);

        if (consumer == null || consumer.uid == null) {
            callback.onResult(context.getString(R.string.order_error_tableNotFound), null);
            return;
        }

        new Thread(new EmployerFetchTask(this, context, callback)).start();
    }

    /**
     * Staff check-in for a shift. It loads the venue, its zones with their tables, and the full
     * menu in one response, and applies the venue's phrases. Unlike fetchMenu it does not
     * reconcile existing order lines.
     */
    public void checkInShift(final Context context, final ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for ready exactly like loadSession does.
                while (!ready) {
                    try { Thread.sleep(500); } catch (InterruptedException e) { Log.e(OrderGateway.class.getName(), "Unable to sleep: " + e.toString(), e); }
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("cmd", "consumer_shift_checkin");
                params.put("bid", context.getPackageName());
                params.put("consumer_id", consumer != null ? consumer.uid : null);
                params.put("consumer_password", consumer != null ? consumer.password : null);
                params.put("user_id", consumer != null ? consumer.shiftUserId : null);
                params.put("device_id", deviceId);
                params.put("device_os", "android");
                params.put("location_latitude", lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null);
                params.put("location_longitude", lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null);
                params.put("location_accuracy", lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null);

                Connector.getInstance().setShowProgress(false);

                Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", params, OrderGateway.setFlag != OrderGateway.unsetFlag, new Connector.ResponseCallback() {
                    @Override
                    public void onResponse(String error, JSONObject response) {
                        try {
                            if (error == null && response != null && response.has("result") && !response.isNull("result")) {
                                JSONObject json = response.getJSONObject("result");

                                // The user, zone, table, category and item entries are required.
                                // ingredient is read later with getJSONArray, so when it is
                                // missing the JSON error branch reports the request error.
                                if (json != null && json.has("user") && !json.isNull("user") && json.has("zone") && !json.isNull("zone") && json.has("table") && !json.isNull("table") && json.has("category") && !json.isNull("category") && json.has("item") && !json.isNull("item")) {
                                    // venue is replaced before the null check, so a Shop that
                                    // fails to parse leaves venue null.
                                    if ((venue = Shop.fromJson(json.getJSONObject("user"))) == null) {
                                        callback.onResult(context.getString(R.string.connector_requestError), false);
                                        return;
                                    }

                                    // Same phrase rewriting as in loadSession, with the same scope
                                    // rules and casings.
                                    if (json.getJSONObject("user").has("phrases") && json.getJSONObject("user").get("phrases") instanceof JSONArray) {
                                        JSONArray translations = json.getJSONObject("user").getJSONArray("phrases");
                                        HashMap<String, String> values = new HashMap<>();

                                        for (Map.Entry<String, String> entry : phrases.entrySet()) {
                                            String value = entry.getValue();

                                            for (int i = 0; i < translations.length(); i++) {
                                                JSONObject translation = translations.get(i) instanceof JSONObject ? translations.getJSONObject(i) : null;

                                                if (translation != null) {
                                                    String key = JsonUtils.optString(translation, "key");

                                                    if (key != null && !key.isEmpty()) {
                                                        String search = JsonUtils.optString(translation, "search");

                                                        if (search != null && !search.isEmpty()) {
                                                            String replace = JsonUtils.optString(translation, "replace");

                                                            if (replace != null && !replace.isEmpty() && !(key.compareTo("phrase.orderApp") == 0 && entry.getKey().compareTo("order_title") != 0) && !(key.compareTo("phrase.menuApp") == 0 && (entry.getKey().compareTo("menu_title") != 0 && entry.getKey().compareTo("menu_segmented_menu") != 0)) && !(key.startsWith("phrase.notification") && !entry.getKey().startsWith("notification_order"))) {
                                                                value = value.replace(search, replace).replace(search.substring(0, 1).toUpperCase() + search.substring(1), replace.substring(0, 1).toUpperCase() + replace.substring(1)).replace(search.toUpperCase(), replace.toUpperCase());
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            values.put(entry.getKey(), value);
                                        }

                                        StringOverrides.putStrings(Locale.getDefault(), values);
                                    }

                                    Connector.getInstance().setUserUid(venue.uid);

                                    if (venue.logoUrl != null && !venue.logoUrl.isEmpty()) {
                                        String filename = Connector.getInstance().getCachedFile(context, venue.logoUrl, venue.lastModified);
                                        if (filename != null) {
                                            venue.logo = loadBitmap(context, filename, 1024);
                                        }
                                    }

                                    // In this class only this method fills courses, which switches
                                    // the editing methods into staff mode, where the draft is not
                                    // persisted.
                                    venue.courses = new ArrayList<>();
                                    venue.tableUpdateInterval = json.has("table_update_interval") && !json.isNull("table_update_interval") ? json.getInt("table_update_interval") : 0;
                                    // A missing or zero table update interval becomes 20.
                                    venue.tableUpdateInterval = venue.tableUpdateInterval == 0 ? 20 : venue.tableUpdateInterval;

                                    // A zone or table value that is not an array is treated as
                                    // empty.
                                    JSONArray jsonZones = json.get("zone") instanceof JSONArray ? json.getJSONArray("zone") : new JSONArray();

                                    for (int i = 0; i < jsonZones.length(); i++) {
                                        Course zone = Course.fromJson(jsonZones.getJSONObject(i));

                                        if (zone != null) {
                                            venue.courses.add(zone);
                                        }
                                    }

                                    JSONArray jsonTables = json.get("table") instanceof JSONArray ? json.getJSONArray("table") : new JSONArray();

                                    for (int i = 0; i < jsonTables.length(); i++) {
                                        TableInfo table = TableInfo.fromJson(jsonTables.getJSONObject(i));

                                        if (table != null) {
                                            // A table is added to every zone with the same uid as
                                            // its zoneId; tables with no matching zone are
                                            // dropped.
                                            for (Course zone : venue.courses) {
                                                if (zone.uid != null && zone.uid.compareTo(table.zoneId) == 0) {
                                                    zone.tables.add(table);
                                                }
                                            }
                                        }
                                    }

                                    // The menu is rebuilt as in fetchMenu, minus the quantity-unit
                                    // linking, so priceUnitId values stay as parsed.
                                    categories = new HashMap<>();
                                    contactForm = null;
                                    deliveryOptions = new ArrayList<>();
                                    documents = new ArrayList<>();
                                    menuEntries = new ArrayList<>();
                                    paymentMethods = new ArrayList<>();

                                    JSONArray jsonCategories = json.getJSONArray("category");

                                    JSONArray jsonDeliveryOptions = json.has("delivery_option") && !json.isNull("delivery_option") && json.get("delivery_option") instanceof JSONArray ? json.getJSONArray("delivery_option") : new JSONArray();
                                    JSONArray jsonDocuments = json.has("document") && !json.isNull("document") && json.get("document") instanceof JSONArray ? json.getJSONArray("document") : new JSONArray();
                                    JSONArray jsonPaymentMethods = json.has("payment_method") && !json.isNull("payment_method") && json.get("payment_method") instanceof JSONArray ? json.getJSONArray("payment_method") : new JSONArray();
                                    JSONArray jsonItems = json.getJSONArray("item");
                                    JSONArray jsonIngredients = json.getJSONArray("ingredient");

                                    for (int i = 0; i < jsonDeliveryOptions.length(); i++) {
                                        DeliveryOption item = DeliveryOption.fromJson(jsonDeliveryOptions.getJSONObject(i));

                                        if (item != null) {
                                            deliveryOptions.add(item);
                                        }
                                    }

                                    if (json.has("contact_form") && !json.isNull("contact_form") && json.get("contact_form") instanceof JSONObject) {
                                        contactForm = Form.fromJson(json.getJSONObject("contact_form"));
                                    }

                                    for (int i = 0; i < jsonDocuments.length(); i++) {
                                        Document item = Document.fromJson(jsonDocuments.getJSONObject(i));

                                        if (item != null) {
                                            documents.add(item);
                                        }
                                    }

                                    for (int i = 0; i < jsonPaymentMethods.length(); i++) {
                                        PaymentOption item = PaymentOption.fromJson(jsonPaymentMethods.getJSONObject(i));

                                        if (item != null) {
                                            paymentMethods.add(item);
                                        }
                                    }

                                    // Categories are parsed after the options and documents but
                                    // before items and ingredients, which are attached to them by
                                    // categoryId.
                                    for (int i = 0; i < jsonCategories.length(); i++) {
                                        MenuCategory item = MenuCategory.fromJson(jsonCategories.getJSONObject(i));

                                        if (item != null) {
                                            categories.put(item.uid, item);
                                        }
                                    }

                                    for (int i = 0; i < jsonItems.length(); i++) {
                                        MenuItem item = MenuItem.fromJson(jsonItems.getJSONObject(i));

                                        if (item != null && item.categoryId != null && categories.containsKey(item.categoryId)) {
                                            categories.get(item.categoryId).items.add(item);
                                        }
                                    }

                                    ingredients = new ArrayList<>();

                                    for (int i = 0; i < jsonIngredients.length(); i++) {
                                        Ingredient item = Ingredient.fromJson(jsonIngredients.getJSONObject(i));

                                        if (item != null && item.categoryId != null && categories.containsKey(item.categoryId)) {
                                            categories.get(item.categoryId).ingredients.add(item);
                                        } else if (item != null) {
                                            ingredients.add(item);
                                        }
                                    }

                                    // Same sorted walk as fetchMenu: roots go to menuEntries,
                                    // orphans leave only the local list, and children join their
                                    // parent.
                                    ArrayList<MenuCategory> categoryList = new ArrayList<>(categories.values());
                                    Collections.sort(categoryList);

                                    Iterator<MenuCategory> iterator = categoryList.iterator();

                                    while (iterator.hasNext()) {
                                        MenuCategory item = iterator.next();

                                        if (item.parentId == null || item.parentId.isEmpty()) {
                                            menuEntries.add(item);
                                        } else if (!categories.containsKey(item.parentId)) {
                                            iterator.remove();
                                        } else {
                                            categories.get(item.parentId).children.add(item);
                                        }

                                        Collections.sort(item.items);
                                    }

                                    // Flattened as in fetchMenu.
                                    items = new ArrayList<>();

                                    for (MenuEntry item : menuEntries) {
                                        if (item instanceof MenuCategory) {
                                            flattenCategory((MenuCategory) item);
                                        } else {
                                            items.add((MenuItem) item);
                                        }
                                    }

                                    callback.onResult(null, true);
                                    return;
                                }
                            }

                            // A result missing any required entry, with no Connector error,
                            // reports the generic request error.
                            callback.onResult(error == null ? context.getString(R.string.connector_requestError) : error, false);
                        } catch (JSONException e) {
                            Log.e(OrderGateway.class.getName(), "Unable to parse response: " + e, e);
                            callback.onResult(context.getString(R.string.connector_requestError), false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Schedules a session-expiry check after delay milliseconds. The timer is started on the
     * current activity's UI thread, so without a live activity nothing is scheduled.
     */
    public void scheduleSessionTimeout(final Context context, final long delay) {
        ensureInitialized(context);

        BaseActivity activity = Application.currentActivity != null ? Application.currentActivity.get() : null;

        if (activity != null) {
            activity.runOnUiThread(new RetryDelayTask(this, context, delay));
        }
    }

    /**
     * Marks notifications as seen. Nothing is sent, and the callback is never called, without a
     * session device id or with an empty or null id list.
     */
    public void markNotificationsSeen(Context context, ArrayList<String> ids, ResultCallback<Boolean> callback) {
        ensureInitialized(context);

        if (sessionDeviceId != null && ids != null && ids.size() > 0) {
            new Thread(new NotificationSeenTask(this, ids, context, callback)).start();
        }
    }

    /**
     * Delivers a location to callback, either the stored one when it is fresh enough or a new fix
     * from the fused provider. A callback still waiting from an earlier call receives null first
     * and is replaced.
     */
    public void requestLocation(final BaseActivity activity, final LocationCallback callback) {
        if (locationCallback != null) {
            locationCallback.onLocation(null);
        }

        locationCallback = callback;

        // With location switched off, the callback gets null through notifyLocation.
        if (!isLocationEnabled(activity)) {
            notifyLocation(activity, null);
            return;
        }

        Date now = new Date();
        // The interval is in milliseconds: the venue's when one is set, otherwise
        // fallbackLocationInterval, which is -1 until a check-in.
        long locationUpdateInterval = venue != null ? venue.locationUpdateInterval : fallbackLocationInterval;

        // With a venue: interval 0 reports lastLocation, below 0 always fetches, and above 0
        // fetches when there is no stored fix or it is at least the interval old. Without a venue
        // the same holds while setFlag differs from unsetFlag; when they are equal, it always
        // fetches.
        if ((venue == null || locationUpdateInterval != 0) && (venue != null || setFlag == unsetFlag || locationUpdateInterval != 0) && ((venue == null || locationUpdateInterval <= 0) && (venue != null || locationUpdateInterval <= 0 || setFlag == unsetFlag) || lastLocation == null || lastLocation.getTime() + locationUpdateInterval <= now.getTime())) {
            try {
                locationClient = LocationServices.getFusedLocationProviderClient(activity);
                // The listener decides again, with the same interval, whether the provider's last
                // known fix is fresh enough.
                locationClient.getLastLocation().addOnSuccessListener(activity, new LastLocationListener(this, locationUpdateInterval, activity));
            } catch (SecurityException e) {
                Log.e(OrderGateway.class.getName(), "Security exception while requesting location: " + e, e);
            }

            return;
        }

        // The stored fix is fresh enough, or the interval is 0, so it is reported without asking
        // the provider.
        notifyLocation(activity, lastLocation);
    }

    /**
     * First step of uploadImage. It announces the upload, or with a null path the removal, of the
     * profile image by base name; ImageUploadCallback then records the removal or starts
     * uploadImageChunk at offset 0.
     */
    static class ImageUploadTask implements Runnable {
        final OrderGateway gateway;
        final String filePath;
        final Context context;
        final OrderGateway.ResultCallback callback;
        final OrderGateway.ResultCallback progressCallback;

        ImageUploadTask(OrderGateway gateway, String filePath, Context context,
                  OrderGateway.ResultCallback callback, OrderGateway.ResultCallback progressCallback) {
            this.gateway = gateway;
            this.filePath = filePath;
            this.context = context;
            this.callback = callback;
            this.progressCallback = progressCallback;
        }

        @Override
        public void run() {
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_image");
            data.put("uid", gateway.consumer.uid);
            data.put("password", gateway.consumer.password);
            // The base name follows the last slash: "/a/b/photo.jpg" gives "photo.jpg". A path
            // without a slash gives lastIndexOf -1, so the whole string is kept.
            final String lastSlash = "/";
            data.put("filename", filePath == null ? null :
                    filePath.substring(filePath.lastIndexOf(lastSlash) + lastSlash.length()));

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new ImageUploadCallback(this));
        }


        /**
         * Handles the server's answer to the announcement and takes the next step.
         */
        static class ImageUploadCallback implements Connector.ResponseCallback {

            final ImageUploadTask task;

            ImageUploadCallback(ImageUploadTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error != null || result == null)
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, null);

                else if (task.filePath == null) {
                    // A null path means the image was removed: the URL becomes null, lastModified
                    // is bumped, and the record is saved.
                    task.gateway.consumer.imageUrl = null;
                    task.gateway.consumer.lastModified = new Date();

                    // remote profile image was deleted
                    SharedPreferences.Editor sp = task.context.getSharedPreferences(
                            "session", Context.MODE_PRIVATE).edit();
                    sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                    sp.apply();

                    task.callback.onResult(null, task.gateway.consumer.imageUrl);

                } else {
                    // Starts the chunked upload with the file's length. File.length() is 0 for a
                    // file that does not exist.
                    File f = new File(task.filePath);
                    task.gateway.uploadImageChunk(task.context, task.filePath, 0, f.length(),
                            task.progressCallback, task.callback);
                }
            }

        }
    }


    /**
     * Receives a last known location and forwards it, or starts a fresh location request when the
     * location is missing or too old.
     */
    static class LastLocationListener implements OnSuccessListener<Location> {
        final BaseActivity activity;
        final OrderGateway gateway;
        /**
         * Maximum accepted age of a fix in milliseconds, carried over from requestLocation's
         * interval.
         */
        final long maxAgeMs;

        LastLocationListener(OrderGateway gateway, long maxAgeMs, BaseActivity activity) {
            this.gateway = gateway;
            this.maxAgeMs = maxAgeMs;
            this.activity = activity;
        }

        @Override
        public void onSuccess(Location location) {
            // A negative maxAgeMs always forces a fresh request, and zero accepts any non-null
            // location. A positive value rejects a location at least that old: 30000 rejects one taken
            // 30 s or more ago.
            if (location == null ||
                    maxAgeMs < 0 || (maxAgeMs > 0 && location.getTime() + maxAgeMs <= new Date().getTime())) {
                // A fresh fix is requested at high accuracy with 1-second intervals. The location
                // settings are checked first, because the request can only be satisfied when they
                // fit.
                final LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(1000).setFastestInterval(1000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                final LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(activity).checkLocationSettings(settingsBuilder.build());
                // Three paths race to notifyLocation: the settings failure handler, the first
                // location update and the five-second timer. Only the first to run reaches the
                // callback, because notifyLocation clears it, but each later one still overwrites
                // lastLocation.
                settingsTask.addOnSuccessListener(activity, new LocationRequestListener(this, locationRequest));
                settingsTask.addOnFailureListener(activity, new LocationFailureHandler(this));
                // report the gateway's last known location after five seconds
                new Handler().postDelayed(() -> { gateway.notifyLocation(activity, gateway.lastLocation); }, 5000);
            } else {
                // The provider's last known fix is fresh enough and is reported directly.
                gateway.notifyLocation(activity, location);
            }
        }


        /**
         * Handles location settings that do not fit the request.
         */
        static class LocationFailureHandler implements OnFailureListener {
            final LastLocationListener parent;

            LocationFailureHandler(LastLocationListener parent) {
                this.parent = parent;
            }

            /**
             * Only a ResolvableApiException can be fixed by the user. Showing its dialog returns
             * early, and the result goes to the activity under
             * HomeActivity.REQUEST_LOCATION_SETTINGS, so the pending callback is answered by the
             * five-second timer.
             */
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // let the user resolve the location settings problem
                        ((ResolvableApiException) e).startResolutionForResult(
                                parent.activity, HomeActivity.REQUEST_LOCATION_SETTINGS);
                        return;
                    } catch (IntentSender.SendIntentException sendEx) {
                        // fall through and report no location
                    }
                }

                // settings cannot be satisfied or accessed: give up trying to detect location
                parent.gateway.notifyLocation(parent.activity, null);
            }
        }

        /**
         * Starts location updates once the settings fit, using the client that requestLocation
         * stored on the gateway.
         */
        static class LocationRequestListener implements OnSuccessListener<LocationSettingsResponse> {
            final LastLocationListener parent;
            final LocationRequest request;

            LocationRequestListener(LastLocationListener parent, LocationRequest request) {
                this.parent = parent;
                this.request = request;
            }

            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // settings are satisfied: request location updates
                parent.gateway.locationClient.requestLocationUpdates(request,
                        new LocationUpdateCallback(this), null);
            }


            /**
             * One-shot receiver: it stops the updates after the first result and reports it.
             */
            static class LocationUpdateCallback extends com.google.android.gms.location.LocationCallback {
                final LocationRequestListener listener;

                LocationUpdateCallback(LocationRequestListener listener) {
                    this.listener = listener;
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // stop updates after the first result
                    listener.parent.gateway.locationClient.removeLocationUpdates(this);

                    // report the first location received, or null if there is none
                    listener.parent.gateway.notifyLocation(listener.parent.activity,
                            locationResult.getLocations().size() > 0 ?
                                    locationResult.getLocations().get(0) : null);
                }
            }
        }
    }


    /**
     * Logout. With an active shift it ends the shift first and then logs out in
     * LogoutResultHandler; otherwise it logs out directly. In both paths the saved credentials are
     * removed and consumer becomes null before the server call, so the logout holds locally
     * whatever the server answers.
     */
    static class LogoutTask implements Runnable {

        final OrderGateway gateway;
        final Context context;
        final OrderGateway.ResultCallback callback;

        LogoutTask(OrderGateway gateway, Context context, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A shift counts as active only when both shiftStaffId and shiftUserId are set.
            if (gateway.consumer != null && gateway.consumer.shiftStaffId != null && gateway.consumer.shiftUserId != null) {
                // a shift is active: end it first and log out once it reports back
                gateway.endShift(context, new LogoutResultHandler(this));
            } else {
                // no active shift: log out right away
                SharedPreferences.Editor sp = context.getSharedPreferences(
                        "session", Context.MODE_PRIVATE).edit();
                // The saved credentials go first, so a failed request below still leaves the
                // device logged out.
                sp.remove("consumer_username");
                sp.remove("consumer_password");
                sp.remove("consumer_uid");
                sp.remove("consumer_data");
                sp.apply();

                if (gateway.consumer == null) {
                    // nobody is logged in: there is no one to log out at the server
                    callback.onResult(null, true);
                    return;
                }

                // The uid and password are copied into the request before consumer is set to null,
                // which the request needs.
                HashMap<String, String> data = new HashMap<>();
                data.put("cmd", "consumer_logout");
                data.put("uid", gateway.consumer.uid);
                data.put("password", gateway.consumer.password);
                if (gateway.sessionId != null && gateway.sessionDeviceId != null) {
                    data.put("sid", gateway.sessionId);
                    data.put("did", gateway.sessionDeviceId);
                }

                // The profile image memory is freed because the consumer object is being dropped.
                if (gateway.consumer.image != null && ! gateway.consumer.image.isRecycled())
                    gateway.consumer.image.recycle();
                gateway.consumer = null;
                // Flags the current venue for a refresh, since its data may depend on who is
                // logged in.
                if (gateway.venue != null) gateway.venue.needsRefresh = true;

                Connector.getInstance().setShowProgress(false);
                Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                        new LogoutFallbackCallback(this));
            }
        }


        /**
         * Reports the server's answer to the direct logout; local state has already been cleared.
         */
        static class LogoutFallbackCallback implements Connector.ResponseCallback {

            final LogoutTask task;

            LogoutFallbackCallback(LogoutTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error == null && result != null)
                    task.callback.onResult(null, true);
                else
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, false);
            }
        }

        /**
         * Continues the logout after endShift, whatever endShift reported. ShiftEndTask does not
         * null consumer, so its uid and password can still be read here.
         */
        static class LogoutResultHandler implements OrderGateway.ResultCallback<Boolean> {

            final LogoutTask task;

            LogoutResultHandler(LogoutTask task) {
                this.task = task;
            }

            @Override
            public void onResult(String errorMessage, Boolean shiftEnded) {
                SharedPreferences.Editor sp = task.context.getSharedPreferences(
                        "session", Context.MODE_PRIVATE).edit();
                sp.remove("consumer_username");
                sp.remove("consumer_password");
                sp.remove("consumer_uid");
                sp.remove("consumer_data");
                sp.apply();

                HashMap<String, String> data = new HashMap<>();
                data.put("cmd", "consumer_logout");
                data.put("uid", task.gateway.consumer.uid);
                data.put("password", task.gateway.consumer.password);
                if (task.gateway.sessionId != null && task.gateway.sessionDeviceId != null) {
                    data.put("sid", task.gateway.sessionId);
                    data.put("did", task.gateway.sessionDeviceId);
                }

                if (task.gateway.consumer.image != null && ! task.gateway.consumer.image.isRecycled())
                    task.gateway.consumer.image.recycle();
                // consumer is dropped only after its credentials were copied into the request.
                task.gateway.consumer = null;
                if (task.gateway.venue != null) task.gateway.venue.needsRefresh = true;

                Connector.getInstance().setShowProgress(false);
                Connector.getInstance().request(task.context, Connector.Method.POST, "gateway.php", data,
                        new LogoutRequestCallback(this));
            }


            /**
             * Reports the server's answer to the logout that followed the shift end.
             */
            static class LogoutRequestCallback implements Connector.ResponseCallback {

                final LogoutResultHandler handler;

                LogoutRequestCallback(LogoutResultHandler handler) {
                    this.handler = handler;
                }

                @Override
                public void onResponse(String error, JSONObject result) {
                    if (error == null && result != null)
                        handler.task.callback.onResult(null, true);
                    else
                        handler.task.callback.onResult(error == null ?
                                handler.task.context.getString(R.string.connector_requestError) : error, false);
                }
            }
        }
    }


    /**
     * Changes the logged-in consumer's name. It needs a consumer, because its uid and password are
     * read when the task runs.
     */
    static class NameUpdateTask implements Runnable {

        final OrderGateway gateway;
        final String name;
        final Context context;
        final OrderGateway.ResultCallback callback;

        NameUpdateTask(OrderGateway gateway, String name, Context context, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.name = name;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_name");
            data.put("uid", gateway.consumer.uid);
            data.put("password", gateway.consumer.password);
            data.put("name", name);

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new NameUpdateCallback(this));
        }


        /**
         * On success updates the name in memory and in both preference entries.
         */
        static class NameUpdateCallback implements Connector.ResponseCallback {
            final NameUpdateTask task;

            NameUpdateCallback(NameUpdateTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error != null || result == null)
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, false);
                else {
                    task.gateway.consumer.name = task.name;
                    task.gateway.consumer.lastModified = new Date();

                    SharedPreferences.Editor sp = task.context.getSharedPreferences(
                            "session", Context.MODE_PRIVATE).edit();
                    // The name is stored under consumer_name as well as inside consumer_data.
                    sp.putString("consumer_name", task.name);
                    sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                    sp.apply();

                    task.callback.onResult(null, true);
                }
            }
        }
    }


    /**
     * Sends the ids of notifications that were seen, for this device and venue; the venue must be
     * set when the task runs.
     */
    static class NotificationSeenTask implements Runnable {

        final OrderGateway gateway;
        final ArrayList<String> ids;
        final Context context;
        final OrderGateway.ResultCallback callback;

        NotificationSeenTask(OrderGateway gateway, ArrayList<String> ids, Context context, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.ids = ids;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Joins the ids with commas: [a, b, c] becomes "a,b,c".
            String nids = "";
            for (String id : ids)
                nids += (nids == "" ? "" : ",") + id;

            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "notification_seen");
            data.put("nids", nids);
            data.put("did", gateway.sessionDeviceId);
            data.put("uuid", gateway.venue.uid);

            Connector.getInstance().setShowProgress(false);
            // This request passes false as the flag, unlike the setFlag comparison used elsewhere.
            Connector.getInstance().requestWithFlag(context, Connector.Method.POST, "gateway.php", data,
                    false, new NotificationSeenCallback(this));
        }


        /**
         * Reports success only for a non-null response without an error; failure reports a null
         * result.
         */
        static class NotificationSeenCallback implements Connector.ResponseCallback {
            final NotificationSeenTask task;

            NotificationSeenCallback(NotificationSeenTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error == null && result != null)
                    task.callback.onResult(null, true);
                else
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, null);
            }
        }
    }


    /**
     * Changes the password. It authenticates with the stored password and sends the old and new
     * values separately.
     */
    static class PasswordChangeTask implements Runnable {
        final OrderGateway gateway;
        final String oldPassword;
        final String newPassword;
        final Context context;
        final OrderGateway.ResultCallback callback;

        PasswordChangeTask(OrderGateway gateway, String oldPassword, String newPassword, Context context, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_password");
            data.put("uid", gateway.consumer.uid);
            data.put("password", gateway.consumer.password);
            data.put("old_password", oldPassword);
            data.put("new_password", newPassword);

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new PasswordChangeCallback(this));
        }


        /**
         * On success replaces the stored password in memory, in consumer_password and inside
         * consumer_data, so later calls authenticate with the new one.
         */
        static class PasswordChangeCallback implements Connector.ResponseCallback {

            final PasswordChangeTask task;

            PasswordChangeCallback(PasswordChangeTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error != null || result == null)
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, false);
                else {
                    task.gateway.consumer.password = task.newPassword;
                    task.gateway.consumer.lastModified = new Date();

                    SharedPreferences.Editor sp = task.context.getSharedPreferences(
                            "session", Context.MODE_PRIVATE).edit();
                    sp.putString("consumer_password", task.newPassword);
                    sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                    sp.apply();

                    task.callback.onResult(null, true);
                }
            }
        }
    }


    /**
     * Requests a password reset by e-mail. The gateway argument is not kept, because no login
     * state is involved.
     */
    static class PasswordResetTask implements Runnable {

        final String email;
        final Context context;
        final OrderGateway.ResultCallback callback;

        PasswordResetTask(OrderGateway gateway, String email, Context context, OrderGateway.ResultCallback callback) {
            this.email = email;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_reset_password");
            data.put("email", email);

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new PasswordResetCallback(this));
        }


        /**
         * Reports success only for a non-null response without an error.
         */
        static class PasswordResetCallback implements Connector.ResponseCallback {

            final PasswordResetTask task;

            PasswordResetCallback(PasswordResetTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                if (error == null && result != null)
                    task.callback.onResult(null, true);
                else
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, false);
            }
        }
    }


    /**
     * Runs on the UI thread, through runOnUiThread in scheduleSessionTimeout, so its Handler posts
     * the delayed check on the main Looper.
     */
    static class RetryDelayTask implements Runnable {

        final OrderGateway gateway;
        final Context context;
        final long delay;

        RetryDelayTask(OrderGateway gateway, Context context, long delay) {
            this.gateway = gateway;
            this.context = context;
            this.delay = delay;
        }

        @Override
        public void run() {
            // check the session again after the given delay
            new Handler().postDelayed(new RetryTask(this), delay);
        }


        /**
         * After the delay, checkSessionExpired with a message either expires the session and shows
         * the dialog, or schedules the next check.
         */
        static class RetryTask implements Runnable {

            final RetryDelayTask task;

            RetryTask(RetryDelayTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.gateway.checkSessionExpired(task.context, true);
            }
        }
    }


    /**
     * Ends the staff shift. The local session is cleared before the request and again on any
     * answer. Only a successful answer removes the shift fields from the consumer and resets the
     * count.
     */
    static class ShiftEndTask implements Runnable {

        final OrderGateway gateway;
        final Context context;
        final OrderGateway.ResultCallback callback;

        ShiftEndTask(OrderGateway gateway, Context context, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {

            gateway.clearSession(context);
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_shift_end");
            // Credentials are sent as null when nobody is logged in.
            data.put("uid", gateway.consumer != null ? gateway.consumer.uid : null);
            data.put("password", gateway.consumer != null ? gateway.consumer.password : null);
            data.put("eid", gateway.consumer != null ? gateway.consumer.shiftUserId : null);

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new ShiftEndCallback(this));
        }


        static class ShiftEndCallback implements Connector.ResponseCallback {

            final ShiftEndTask task;

            ShiftEndCallback(ShiftEndTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                // The session is cleared again on any answer, including a failure.
                task.gateway.clearSession(task.context);
                if (error != null || result == null)
                    task.callback.onResult(error == null ? task.context.getString(
                            R.string.connector_requestError) : error, false);
                else {
                    Connector.getInstance().reset(task.context);

                    // Removing the shift fields is what LogoutTask and submitOrder check to tell
                    // whether a shift is active.
                    task.gateway.consumer.shiftId = null;
            task.gateway.consumer.shiftStaffId = null;
                    task.gateway.consumer.shiftStart = null;
                    task.gateway.consumer.shiftUserAppname = null;
                    task.gateway.consumer.shiftUserId = null;

                    SharedPreferences.Editor sp = task.context.getSharedPreferences(
                            "session", Context.MODE_PRIVATE).edit();
                    sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                    sp.apply();

                    if (task.gateway.countListener != null) task.gateway.countListener.onCountChanged(0);
                    task.callback.onResult(null, true);
                }
            }
        }
    }


    /**
     * Starts a staff shift for the given employer id. Any current session is cleared before the
     * request. On success the shift fields of the response are stored on the consumer and saved.
     */
    static class ShiftStartTask implements Runnable {
        final OrderGateway gateway;
        final Context context;
        final String eid;
        final OrderGateway.ResultCallback callback;

        ShiftStartTask(OrderGateway gateway, Context context, String eid, OrderGateway.ResultCallback callback) {
            this.gateway = gateway;
            this.context = context;
            this.eid = eid;
            this.callback = callback;
        }

        @Override
        public void run() {

            gateway.clearSession(context);
            HashMap<String, String> data = new HashMap<>();
            data.put("cmd", "consumer_shift_start");
            data.put("uid", gateway.consumer.uid);
            data.put("password", gateway.consumer.password);
            data.put("eid", eid);

            Connector.getInstance().setShowProgress(false);
            Connector.getInstance().request(context, Connector.Method.POST, "gateway.php", data,
                    new ShiftStartCallback(this));
        }


        static class ShiftStartCallback implements Connector.ResponseCallback {
            final ShiftStartTask task;

            ShiftStartCallback(ShiftStartTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(String error, JSONObject result) {
                try {
                    // A missing or null result reports the generic request error, or the
                    // Connector's error when there is one.
                    if (error != null || result == null || ! result.has("result") ||
                            result.isNull("result")) {
                        task.callback.onResult(error == null ? task.context.getString(
                                R.string.connector_requestError) : error, false);
                    } else {
                        JSONObject data = result.getJSONObject("result");
                        if (data == null) {
                            task.callback.onResult(task.context.getString(R.string
                                    .connector_requestError), false);
                        } else {
                            // Each shift field is null when it is absent or null in the response.
                            task.gateway.consumer.shiftId = data.has("shift_id") && ! data.isNull("shift_id") ?
                                    data.getString("shift_id") : null;
                            task.gateway.consumer.shiftStaffId = data.has("shift_staff_id") && ! data.isNull("shift_staff_id") ?
                                    data.getString("shift_staff_id") : null;
                            // shift_start is parsed with the Connector's shared date format; a
                            // mismatch raises a ParseException and ends in the catch below.
                            task.gateway.consumer.shiftStart = data.has("shift_start") && ! data.isNull("shift_start") ?
                                    Connector.dateFormat.parse(data.getString("shift_start")) : null;
                            task.gateway.consumer.shiftUserAppname = data.has("shift_user_appname") && ! data.isNull("shift_user_appname") ?
                                    data.getString("shift_user_appname") : null;
                            task.gateway.consumer.shiftUserId = data.has("shift_user_id") && ! data.isNull("shift_user_id") ?
                                    data.getString("shift_user_id") : null;

                            SharedPreferences.Editor sp = task.context.getSharedPreferences(
                                    "session", Context.MODE_PRIVATE).edit();
                            sp.putString("consumer_data", task.gateway.consumer.toJson().toString());
                            sp.apply();

                            task.callback.onResult(null, true);
                        }
                    }
                } catch (JSONException | ParseException e) {
                    // A JSON or date error reports the generic request error. Fields assigned
                    // before the error stay on the consumer unsaved.
                    Log.e(OrderGateway.class.getName(), "Unable to parse response: " + e, e);
                    task.callback.onResult(task.context.getString(R.string.connector_requestError), false);
                }
            }
        }
    }
}
