/*
 * Runs the checkout screen as one list that shows either the round being built (segment 1) or
 * earlier rounds (segment 0). The current round is the last entry of the gateway's orders. The
 * inner adapter's rebuildItems refreshes delivery and payment options and then fills parallel
 * lists of view types and items. onBindViewHolder and onItemClick switch on those types.
 * Submitting sends the order through OrderGateway, may first ask for a cover charge or a login,
 * and may then start a payment activity whose outcome returns to onActivityResult under request
 * code 322; line edits return under code 143.
 */
package net.melronex.ordernow.ui.scenes.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.braintreepayments.api.dropin.b_2;
import com.braintreepayments.api.t.a0;
import com.braintreepayments.api.t.f0;
import com.braintreepayments.api.t.k0;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.widget.WheelPicker;

import appkit.ui.util.ViewUtils;
import lib.shared.core.images.ImageLoader;

import java.lang.reflect.Field;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Address;
import net.melronex.ordernow.data.model.DeliveryOption;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.OrderLine;
import net.melronex.ordernow.data.model.Payment;
import net.melronex.ordernow.data.model.PaymentOption;
import net.melronex.ordernow.data.model.TableInfo;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.account.AddressesFragment;
import net.melronex.ordernow.ui.scenes.account.LoginFragment;
import net.melronex.ordernow.ui.scenes.account.OrdersFragment;
import net.melronex.ordernow.ui.scenes.menu.QuantityActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener, OrderGateway.ResultCallback<Object> {

    /**
     * Shows the table name, or whether the order is take-away or delivery. The order-type dialog
     * updates it, and its text size also sets the size of the date picker's wheels.
     */
    private TextView typeLabel;
    /**
     * Index into segmentButtons: 1 lists the current round and is the only segment whose rows
     * react to clicks, while 0 lists previous rounds. The starting value 1 shows the current round
     * first. getItemCount, getItemViewType and several bind cases read it to pick between the
     * adapter's two list pairs.
     */
    private int segmentIndex = 1;
    /**
     * Holds the previous and current buttons in that order, so each position equals the
     * segmentIndex it selects. Button 0 is hidden for take-away and delivery. The submit and
     * payment flows test its visibility to decide between switching to previous rounds and leaving
     * the order.
     */
    private Button[] segmentButtons;
    /**
     * Payment options that fit the venue mode and the current order, rebuilt by
     * refreshPayableItems on every list rebuild. When it is non-empty, submitting needs a chosen
     * option with a code, and the previous-rounds actions look in it for a paypal option.
     */
    private ArrayList<PaymentOption> payableItems;
    /**
     * Options filtered by filterDeliveryOptions. null means no address with a uid was given or the
     * gateway has no options; an empty list means options exist but none fits the address, zone
     * and cart total, which rebuildItems and the address listener treat as an error state.
     */
    private ArrayList<DeliveryOption> deliveryOptions;

    /**
     * Toggled by the modify button. Binding reads it to show or hide the edit and delete controls
     * on current-round item rows; the list is only redrawn, not rebuilt.
     */
    private boolean editMode;
    private Button modifyButton;
    private LoadingView loadingView;
    /**
     * Set by startPaypalPayment just before the payment activity starts. The 322 branch of
     * onActivityResult reads it to submit or cancel that payment, and ignores the result when it
     * is null.
     */
    private Payment pendingPayment;
    /**
     * Round handed to startPaypalPayment. It is marked paid locally when submitPayment reports no
     * error, so the next rebuild lists it as paid.
     */
    private Order paymentRound;
    /**
     * Text built in startPaypalPayment from venue and payment fields. It is sent back with the
     * payment result as orderDescription.
     */
    private String paymentDescription;
    private OrderAdapter adapter;
    private CustomRecyclerView recyclerView;

    public int getSegmentIndex(){ return this.segmentIndex; }

    @Override
    public void onResume(){
        super.onResume();
        OrderGateway.getInstance().setNotificationCallback(this);
    }

    @Override
    public boolean handleButton(Button button){
        this.modifyButton = button;
        if(button != null) {
            button.setVisibility(View.GONE);
            this.modifyButton.setOnClickListener(view -> {
                // Flipping edit mode only redraws the rows, because bound item rows read editMode
                // to show their edit and delete controls; no data changed, so no rebuild is
                // needed.
                editMode = !editMode;
                this.modifyButton.setText(editMode ? R.string.label_done : R.string.label_modify);
                adapter.notifyDataSetChanged();
            });
        }
        return false;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if(this.segmentIndex != 1)
            return;
        switch (this.adapter.getItemViewType(position)){
            default: return;
            // submit button
            case 7:{
                // The order being built is always the last entry of the gateway's orders; earlier
                // entries are previous rounds.
                Order currentOrder = OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1);

                // When the venue skips the date step, the order is stamped with the current time
                // so the date check below cannot fail.
                if(OrderGateway.getInstance().venue.deliverySkipDate)
                    currentOrder.date = new Date();

                // Counts rounds whose status comes before Rejected in the enum, the current one
                // included. The cover-charge prompt below appears only when the count is 1, for
                // example on the first round with no earlier live rounds.
                int liveOrders = 0;
                for(Order itemOrder : OrderGateway.getInstance().orders) {
                    if(itemOrder.status.ordinal() < Order.OrderStatus.Rejected.ordinal())
                        liveOrders++;
                }

                // The flags were set by rebuildItems on regular lines not allowed for the chosen
                // take-away or delivery mode.
                boolean invalidItems = false;
                for(OrderLine itemLine : currentOrder.lines) {
                    if (itemLine.item.flagged) {
                        invalidItems = true;
                        break;
                    }
                }

                PaymentOption payment = currentOrder.getPaymentOption();
                // The checks run in this order, and the first failure shows its message and stops:
                // flagged items; no date outside a table or session; no payment code while options
                // exist; a delivery address without uid; then the cover-charge prompt. Only when
                // all pass is the order submitted.
                if(invalidItems)
                    this.homeActivity.showMessageById(R.string.order_error_invalidItems);
                else if(OrderGateway.getInstance().venue.tableId == null && OrderGateway.getInstance().venue.session == null && currentOrder.date == null)
                    this.homeActivity.showMessageById(R.string.order_selectDate);
                else if(this.payableItems != null && this.payableItems.size() > 0 && (payment == null || payment.code == null || payment.code.isEmpty()))
                        this.homeActivity.showMessageById(R.string.order_selectPaymentMethod);
                else if(OrderGateway.getInstance().venue.tableId == null && OrderGateway.getInstance().venue.session == null && currentOrder.address != null && (currentOrder.address.uid == null || currentOrder.address.uid.isEmpty()))
                    this.homeActivity.showMessageById(R.string.order_selectAddress);
                else if(OrderGateway.getInstance().venue.zoneCoverCharge > 0 && currentOrder.findCoverCharge() == null && liveOrders == 1){
                    // The cover-charge prompt reuses the alert input layout: the venue hint is
                    // shown without a line limit and a centered numeric field asks for the number
                    // of covers.
                    LinearLayout alertLayout = (LinearLayout) LayoutInflater.from(this.homeActivity).inflate(R.layout.view_alert_input, null);
                    TextView messageLabel = alertLayout.findViewById(R.id.text);
                    messageLabel.setText(OrderGateway.getInstance().venue.zoneCoverChargeHint);
                    messageLabel.setMaxLines(Integer.MAX_VALUE);
                    EditText numberField = alertLayout.findViewById(R.id.editText);
                    numberField.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    numberField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    this.homeActivity.showCustomViewDialog(alertLayout,
                        R.string.label_submit, (dialogInterface, which) -> {
                            // Builds a synthetic cover-charge line from venue fields, so it draws
                            // with the cover-charge heading and is skipped by course and
                            // delivery-total logic.
                            OrderLine coverCharge = new OrderLine();
                            coverCharge.item = new MenuItem();
                            coverCharge.item.imageUrl = OrderGateway.getInstance().venue.zoneCoverChargeIconUrl;
                            coverCharge.item.isCoverCharge = true;
                            coverCharge.item.name = OrderGateway.getInstance().venue.zoneCoverChargeLabel;
                            coverCharge.item.altLabel = OrderGateway.getInstance().venue.zoneCoverChargeLabelBl;
                            coverCharge.item.coverCharge = OrderGateway.getInstance().venue.zoneCoverCharge;
                            // A blank or non-numeric entry becomes 0 covers instead of aborting
                            // the dialog.
                            try {
                                coverCharge.quantity = Integer.parseInt(numberField.getText().toString());
                            }catch(NumberFormatException e){
                                coverCharge.quantity = 0;
                            }
                            // Total is covers times unit charge, for example 3 covers at 250 cents
                            // gives 750.
                            coverCharge.total = coverCharge.quantity*coverCharge.item.coverCharge;
                            // After the line is set and the list rebuilt, the submit case is
                            // entered again at the submit row's current position, which the
                            // rebuild may have moved.
                            currentOrder.setCoverCharge(coverCharge);
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                            onItemClick(itemView, adapter.types.indexOf(7));
                        },
                        R.string.label_cancel, (dialogInterface, which) -> {
                            // Cancel removes any cover charge, so the next submit asks again.
                            currentOrder.setCoverCharge(null);
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                        }
                    );
                }else{
                    // Submission starts only when requestLocation calls back; the loading message
                    // stays up until submitOrder answers.
                    this.loadingView.showMessage(R.string.order_submitting);
                    OrderGateway.getInstance().requestLocation(this.homeActivity,location ->
                        OrderGateway.getInstance().submitOrder(this.homeActivity, currentOrder, (httpError, httpObject) -> this.homeActivity.runOnUiThread(() -> {
                            this.loadingView.hide();
                            // Failure is an error string, a null result or a false Boolean. Every
                            // failure path drops the cover charge and rebuilds, so the next
                            // attempt prompts for it again.
                            if (httpError != null || httpObject == null || !(boolean) httpObject) {
                                // A login-required error is recognised only by matching the
                                // localized message text exactly.
                                if (httpError != null && httpError.compareTo(this.homeActivity.getString(R.string.order_loginRequired)) == 0) {
                                    currentOrder.setCoverCharge(null);
                                    this.adapter.rebuildItems();
                                    this.adapter.notifyDataSetChanged();
                                    // Stored for the login screen: after a successful login it
                                    // closes that screen and enters the submit case again; a
                                    // failed login shows its error.
                                    OrderGateway.getInstance().pendingCallback = (loginError, loginResult) -> {
                                        if (loginError == null && ((boolean) loginResult)) {
                                            this.homeActivity.goBack();
                                            this.homeActivity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                                            this.onItemClick(itemView, this.adapter.types.indexOf(7));
                                        } else
                                            this.homeActivity.showMessage(loginError);
                                    };
                                    // OK opens the login screen with a slide-in; cancel leaves the
                                    // order unsubmitted.
                                    this.homeActivity.showMessageWithButtons(httpError, R.string.label_ok, (dialogInterface, which) -> {
                                        this.homeActivity.pushFragment(new LoginFragment());
                                        this.homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                                    }, R.string.label_cancel, null);
                                } else {
                                    currentOrder.setCoverCharge(null);
                                    this.adapter.rebuildItems();
                                    this.adapter.notifyDataSetChanged();
                                    this.homeActivity.showMessage(httpError);
                                }
                                return;
                            }
                            // Only a chosen option of type paypal leads into payment.
                            // createPayment answers with a Pair whose first is the Payment and
                            // whose second is an alternative PaymentOption used for a retry.
                            if (payment != null && payment.code != null && !payment.code.isEmpty() && payment.type != null && payment.type.compareTo("paypal") == 0) {
                                this.loadingView.showMessage(R.string.order_payment_preparing);
                                OrderGateway.getInstance().createPayment(this.getContext(), currentOrder, null, null, (paymentError, paymentResult) -> this.homeActivity.runOnUiThread(() -> {
                                    this.loadingView.hide();
                                    // Three outcomes: a Payment without error starts the payment
                                    // activity; an error whose Payment has details only shows the
                                    // message; an error with a retry code and an alternative
                                    // option offers a retry. Anything else shows the error.
                                    if (paymentError == null && paymentResult != null && ((Pair) paymentResult).first != null)
                                        this.startPaypalPayment(currentOrder, (Payment) ((Pair) paymentResult).first);
                                    else if (paymentError != null && paymentResult != null && ((Pair) paymentResult).first != null && ((Payment) ((Pair) paymentResult).first).details != null && !((Payment) ((Pair) paymentResult).first).details.isEmpty())
                                        this.homeActivity.showMessage(paymentError);
                                    else if (paymentError != null && paymentResult != null && ((Pair) paymentResult).first != null && ((Payment) ((Pair) paymentResult).first).retryCode != null && !((Payment) ((Pair) paymentResult).first).retryCode.isEmpty() && ((Pair) paymentResult).second != null) {
                                        // Submit switches the order to the alternative option,
                                        // rebuilds so the payment row shows it, and calls
                                        // createPayment again with the retry code; the second
                                        // answer either starts the payment or shows its error.
                                        this.homeActivity.showMessageWithButtons(paymentError, R.string.label_submit, (dialogInterface, which) -> {
                                            currentOrder.setPaymentOption((PaymentOption) ((Pair) paymentResult).second);
                                            this.adapter.rebuildItems();
                                            this.adapter.notifyDataSetChanged();
                                            this.loadingView.showMessage(R.string.order_payment_preparing);
                                            OrderGateway.getInstance().createPayment(this.getContext(), currentOrder, null, ((Payment) ((Pair) paymentResult).first).retryCode, (retryError, retryResult) -> this.homeActivity.runOnUiThread(() -> {
                                                this.loadingView.hide();
                                                if (retryError == null && retryResult != null && ((Pair) retryResult).first != null)
                                                    this.startPaypalPayment(currentOrder, (Payment) ((Pair) retryResult).first);
                                                else
                                                    this.homeActivity.showMessage(retryError);
                                            }));
                                        }, R.string.label_cancel, null);
                                    }else
                                        this.homeActivity.showMessage(paymentError);
                                }));
                            }else if (this.segmentButtons[0].getVisibility() == View.VISIBLE)
                                this.segmentButtons[0].callOnClick();
                            else
                                this.homeActivity.showMessageWithListener(this.homeActivity.getString(OrderGateway.setFlag == OrderGateway.unsetFlag ? R.string.order_submitted : R.string.order_submitted_custom),(dialogInterface, which) -> leaveOrder(false));
                        }))
                    );
                }
                return;
            }
            // leave button
            case 6:
                // Passing true asks for confirmation before leaving.
                this.leaveOrder(true);
                return;
            // payment method row
            case 22: {
                // Rows of this type hold the current Order as their item.
                Order currentOrder = (Order) this.adapter.items.get(position);
                // The picker writes the choice into the order, rebuilds so the payment rows
                // update, saves the order and pops itself with a slide-out.
                PaymentOptionsScene paymentOptionsFragment = new PaymentOptionsScene(this.payableItems, (fragment, option) -> {
                    currentOrder.setPaymentOption(option);
                    this.adapter.rebuildItems();
                    this.adapter.notifyDataSetChanged();
                    OrderGateway.getInstance().saveCurrentOrder(this.homeActivity);
                    this.homeActivity.goBack();
                    this.homeActivity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                });
                this.homeActivity.pushFragment(paymentOptionsFragment);
                this.homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                return;
            }
            // date row
            case 14:{
                // 20dp converted to pixels, used as wheel spacing and as top and bottom padding;
                // at density 2.0 it is 40px.
                int labelHeight = (int) (20*this.homeActivity.getResources().getDisplayMetrics().density);
                Order currentOrder = (Order) this.adapter.items.get(position);
                SingleDateAndTimePicker picker = new SingleDateAndTimePicker(this.homeActivity);
                // the picker exposes no API for alignment and font, so its wheels are reached by reflection
                for(String fieldName : new String[]{"yearsPicker","monthPicker","daysOfMonthPicker","daysPicker","minutesPicker","hoursPicker","amPmPicker"}){
                    try {
                        // Each wheel field is looked up by name. The catch sits inside the loop,
                        // so a missing or inaccessible field is logged and the remaining wheels
                        // are still styled.
                        Field fieldPart = SingleDateAndTimePicker.class.getDeclaredField(fieldName);
                        fieldPart.setAccessible(true);
                        WheelPicker part = (WheelPicker) fieldPart.get(picker);
                        if(part != null)
                            part.setItemAlign(4);

                        // A second reflective read on the wheel yields the Paint that gets the
                        // regular custom font; for a null wheel this read throws
                        // NullPointerException, which the catch below logs.
                        fieldPart = WheelPicker.class.getDeclaredField("i");
                        fieldPart.setAccessible(true);
                        Paint textPaint = (Paint) fieldPart.get(part);
                        textPaint.setTypeface(ResourcesCompat.getFont(this.homeActivity, R.font.custom_regular));
                    } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
                        Log.e(OrderFragment.class.getName(), e.getLocalizedMessage(), e);
                    }
                }
                // The earliest time is now plus the venue's delivery lead time when an address is
                // set, otherwise its take-away lead time, both in minutes.
                Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.MINUTE, currentOrder.address != null ? OrderGateway.getInstance().venue.deliveryMinTime : OrderGateway.getInstance().venue.takeAwayMinTime);
                // Rounds up to the next whole minute: 12:07:20 gains 40 seconds to become
                // 12:08:00, and at exactly 0 seconds a full minute is still added.
                minDate.add(Calendar.SECOND, 60-minDate.get(Calendar.SECOND));
                // Rounds minutes up to the next multiple of timePrec, which must not be 0 as it is
                // the divisor: with timePrec 15, minute 8 gains 7 and becomes 12:15.
                if(minDate.get(Calendar.MINUTE)%OrderGateway.getInstance().venue.timePrec != 0)
                    minDate.add(Calendar.MINUTE, OrderGateway.getInstance().venue.timePrec-minDate.get(Calendar.MINUTE)%OrderGateway.getInstance().venue.timePrec);
                picker.setItemSpacing(labelHeight);
                picker.setVisibleItemCount(5);
                picker.setSelectorColor(OrderGateway.getInstance().venue.color);
                picker.setMinDate(minDate.getTime());
                picker.setDefaultDate(minDate.getTime());
                // The step equals the rounding above, so the default and minimum fall on a
                // selectable step.
                picker.setStepSizeMinutes(OrderGateway.getInstance().venue.timePrec);
                picker.setDisplayDays(true);
                picker.setPadding(0, labelHeight, 0, labelHeight);
                picker.setSelectedTextColor(Color.WHITE);
                picker.setTextSize((int)this.typeLabel.getTextSize());
                picker.setTextColor(ContextCompat.getColor(this.homeActivity, R.color.labelColor));

                // Submit stores the picked date and saves the order; the row is redrawn without a
                // rebuild because only its text changes. Cancel keeps the old date.
                AlertDialog alertDialog = this.homeActivity.showCustomViewDialog(picker,
                    R.string.label_submit, (dialogInterface, which) -> {
                        currentOrder.date = picker.getDate();
                        OrderGateway.getInstance().saveCurrentOrder(this.homeActivity);
                        this.adapter.notifyDataSetChanged();
                    },
                    R.string.label_cancel, null
                );
                // The dialog buttons are coloured with the venue colour once the dialog has been
                // created.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                return;
            }
            // delivery address row
            case 15: {
                Order currentOrder = (Order) this.adapter.items.get(position);
                // Passed to the address list and run when an address is picked there; errors keep
                // the address list open and show a message.
                AddressesFragment.OnAddressClickListener listener = (fragment, address) -> {
                    String errorMessage = null;
                    // Options are refiltered for the picked address first, so the empty-list check
                    // below reflects that address.
                    this.filterDeliveryOptions(address);

                    // A maximum distance of 0 or less turns the distance check off.
                    if(address != null && OrderGateway.getInstance().venue.deliveryMaxDistance > 0) {
                        Location venueLocation = new Location("");
                        venueLocation.setLatitude(OrderGateway.getInstance().venue.latitude);
                        venueLocation.setLongitude(OrderGateway.getInstance().venue.longitude);
                        Location addressLocation = new Location("");
                        addressLocation.setLatitude(address.latitude);
                        addressLocation.setLongitude(address.longitude);
                        // distanceTo gives metres. Under 1000 it is shown as whole metres, such as
                        // 850m, otherwise in km with one decimal, so 2300 becomes 2.3 km; the
                        // venue limit is formatted the same way in the message.
                        float distance = venueLocation.distanceTo(addressLocation);
                        if(OrderGateway.getInstance().venue.deliveryMaxDistance < distance)
                            errorMessage = fragment.getString((OrderGateway.setFlag == OrderGateway.unsetFlag ? R.string.order_error_distanceLimit : R.string.order_error_distanceLimit_custom), String.format(Locale.getDefault(), (distance<1000 ? "%.0fm" : "%.1f km"), (distance<1000 ? distance : (distance/1000.0f))), OrderGateway.getInstance().venue.title, String.format(Locale.getDefault(), (OrderGateway.getInstance().venue.deliveryMaxDistance<1000.0 ? "%.0fm" : "%.1f km"), (OrderGateway.getInstance().venue.deliveryMaxDistance<1000.0 ? OrderGateway.getInstance().venue.deliveryMaxDistance : (OrderGateway.getInstance().venue.deliveryMaxDistance/1000.0))));
                    }
                    // An empty list means options exist but none fits this address and cart; null
                    // means nothing to check, so the address is accepted.
                    if(errorMessage == null && this.deliveryOptions != null && this.deliveryOptions.isEmpty())
                        errorMessage = fragment.getString((OrderGateway.setFlag == OrderGateway.unsetFlag ? R.string.order_error_deliveryOption : R.string.order_error_deliveryOption_custom), OrderGateway.getInstance().venue.title);
                    if(errorMessage == null) {
                        // Only an accepted address is stored; the first fitting option, or none,
                        // becomes the delivery option, and the order is saved before the address
                        // list closes.
                        currentOrder.address = address;
                        currentOrder.setDeliveryOption(this.deliveryOptions != null && !this.deliveryOptions.isEmpty() ? this.deliveryOptions.get(0) : null);
                        OrderGateway.getInstance().saveCurrentOrder(this.homeActivity);
                        this.adapter.notifyDataSetChanged();
                        this.homeActivity.goBack();
                        this.homeActivity.overridePendingTransition(R.anim.none, R.anim.slide_out);
                    }else
                        this.homeActivity.showMessage(errorMessage);
                };

                // Without a signed-in consumer the login screen comes first; the pending callback
                // then replaces it with the address list using the same listener.
                if (OrderGateway.getInstance().consumer == null) {
                    OrderGateway.getInstance().pendingCallback = (httpError, httpObject) -> {
                        if (httpError == null && ((boolean) httpObject)) {
                            this.homeActivity.goBack();
                            this.homeActivity.pushFragment( new AddressesFragment(listener));
                            this.homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    };
                    LoginFragment loginFragment = new LoginFragment();
                    this.homeActivity.pushFragment(loginFragment);
                }else
                    this.homeActivity.pushFragment(new AddressesFragment(listener));
                // Applies the slide-in to whichever screen was just pushed.
                this.homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                return;
            }
        }
    }

    /**
     * Any notification, with or without error, rebuilds the whole list on the UI thread.
     */
    @Override
    public void onResult(String error, Object result) {
        this.homeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 143) {
            if (resultCode == Activity.RESULT_OK) {
                String notes = null;
                ArrayList<Ingredient> ingredients;
                // index is the line's position within the current round; the editor was given the
                // row position minus one, so the header row is skipped.
                int index = intent.getIntExtra("index", 0);
                int course = intent.getIntExtra("course", 1);
                int quantity = intent.getIntExtra("quantity", 0);
                notes = intent.getStringExtra("notes");
                ingredients = (ArrayList<Ingredient>) intent.getSerializableExtra("ingredients");
                // The edited line is taken by that position from the last round's lines.
                OrderLine currentLine = OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).lines.get(index);

                // A positive quantity updates the line with course, notes and ingredients; a
                // quantity of 0 asks before removing it, and cancel keeps the line as it was.
                if (quantity > 0) {
                    OrderGateway.getInstance().updateOrderLine(this.homeActivity, currentLine, quantity, course, notes, ingredients);
                    adapter.rebuildItems();
                    adapter.notifyDataSetChanged();
                } else {
                    AlertDialog alertDialog = this.homeActivity.showMessageWithButtons(this.homeActivity.getString(R.string.dialog_removeItem), R.string.label_remove, (dialog, which) -> {
                        OrderGateway.getInstance().removeOrderLine(this.homeActivity, currentLine);
                        adapter.rebuildItems();
                        adapter.notifyDataSetChanged();
                    }, R.string.label_cancel, null);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                }
            }
        } else if (requestCode == 322) {
            // With no payment pending the result is dropped.
            if (this.pendingPayment != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // The payment result is read from the intent extra; each derived value is
                    // guarded, so a missing result or nonce yields nulls rather than an exception.
                    com.braintreepayments.api.dropin.c_2 result = (com.braintreepayments.api.dropin.c_2) intent.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
                    a0 paymentMethodNonce = result != null ? result.d() : null;
                    com.braintreepayments.api.dropin.n.a_2 paymentType = result != null ? result.e() : null;
                    // Builds the JSON attached to the pending payment: device data, the stored
                    // description, and nonce and type values. JSONObject.put with a null value
                    // leaves that key out.
                    JSONObject nonceData = new JSONObject();
                    try {
                        nonceData.put("deviceData", result != null ? result.c() : null);
                        nonceData.put("orderDescription", this.paymentDescription);
                        nonceData.put("nonce", paymentMethodNonce != null ? paymentMethodNonce.e() : null);
                        nonceData.put("localizedDescription", paymentMethodNonce != null ? paymentMethodNonce.c() : null);
                        nonceData.put("nonceType", paymentMethodNonce != null ? paymentMethodNonce.g() : null);
                        nonceData.put("type", paymentType != null ? paymentType.l() : null);
                    } catch (JSONException e) {
                        Log.e(OrdersFragment.class.getName(), "Unable to encode payment information: " + e.toString(), e);
                    }
                    // The data is attached to the pending payment before submitPayment sends it;
                    // the following message is the error, or a confirmation worded by whether the
                    // previous-rounds button exists.
                    this.pendingPayment.data = nonceData;
                    this.loadingView.showMessage(R.string.order_payment_confirming);
                    OrderGateway.getInstance().submitPayment(this.homeActivity, this.pendingPayment, (httpError, httpObject) -> this.homeActivity.runOnUiThread(() -> {
                        this.loadingView.hide();
                        this.homeActivity.showMessageWithListener(httpError != null ? httpError : this.homeActivity.getString(segmentButtons[0].getVisibility() == View.VISIBLE ? R.string.order_payment_confirm : R.string.order_payment_confirmOrder), (dialogInterface, which) -> {
                            // On error, in the current segment a notice says the order went in
                            // without payment, and then table orders switch to previous rounds
                            // while others leave; in the previous segment the list is only
                            // rebuilt.
                            if(httpError != null) {
                                if(this.segmentIndex == 1)
                                    this.homeActivity.showConfirmDialog((OrderGateway.getInstance().venue.tableId == null || OrderGateway.getInstance().venue.tableId.isEmpty()) && OrderGateway.getInstance().venue.session == null ? R.string.order_submitted_noPayment : R.string.order_submitted_noPayment_table, (noticeDialog, noticeWhich) -> {
                                        this.loadingView.hide();
                                        if(this.segmentButtons[0].getVisibility() == View.VISIBLE) {
                                            if(this.segmentIndex != 0)
                                                this.selectSegment(0);
                                            this.adapter.rebuildItems();
                                            this.adapter.notifyDataSetChanged();
                                        }else
                                            this.leaveOrder(false);
                                    });
                                else {
                                    this.loadingView.hide();
                                    this.adapter.rebuildItems();
                                    this.adapter.notifyDataSetChanged();
                                }
                            }else{
                                // Success marks the round paid locally so the rebuild lists it as
                                // paid.
                                this.paymentRound.paid = true;
                                this.loadingView.hide();
                                // Without the previous-rounds button (take-away or delivery) the
                                // order is left; table orders switch to previous rounds and
                                // rebuild.
                                if(this.segmentButtons[0].getVisibility() != View.VISIBLE)
                                    this.leaveOrder(false);
                                else {
                                    if(this.segmentIndex != 0)
                                        this.selectSegment(0);
                                    this.adapter.rebuildItems();
                                    this.adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled activity also cancels the payment with the gateway, then shows
                    // the same notice and navigation as a failed payment.
                    this.loadingView.showMessage(R.string.order_payment_canceling);
                    OrderGateway.getInstance().cancelPayment(this.homeActivity, this.pendingPayment, (httpError, httpObject) -> this.homeActivity.runOnUiThread(() -> {
                        this.loadingView.hide();
                        if(this.segmentIndex == 1)
                            this.homeActivity.showConfirmDialog((OrderGateway.getInstance().venue.tableId == null || OrderGateway.getInstance().venue.tableId.isEmpty()) && OrderGateway.getInstance().venue.session == null  ? R.string.order_submitted_noPayment : R.string.order_submitted_noPayment_table, (dialogInterface, which) -> {
                                this.loadingView.hide();
                                if(this.segmentButtons[0].getVisibility() == View.VISIBLE) {
                                    if(this.segmentIndex != 0)
                                        this.selectSegment(0);
                                    this.adapter.rebuildItems();
                                    this.adapter.notifyDataSetChanged();
                                }else
                                    this.leaveOrder(false);
                            });
                        else {
                            this.loadingView.hide();
                            this.adapter.rebuildItems();
                            this.adapter.notifyDataSetChanged();
                        }
                    }));
                } else {
                    // Any other result code is handled as an error; the error extra may be absent.
                    Exception error = (Exception) intent.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
                    // Shared cancel path for errors, matching the user-cancel branch: cancel the
                    // payment, then show the notice and navigate.
                    DialogInterface.OnClickListener cancellationListener = (dialog, which) -> {
                        this.loadingView.showMessage(R.string.order_payment_canceling);
                        OrderGateway.getInstance().cancelPayment(this.homeActivity, this.pendingPayment, (httpError, httpObject) -> this.homeActivity.runOnUiThread(() -> {
                            this.loadingView.hide();
                            if(this.segmentIndex == 1)
                                this.homeActivity.showConfirmDialog((OrderGateway.getInstance().venue.tableId == null || OrderGateway.getInstance().venue.tableId.isEmpty()) &&  OrderGateway.getInstance().venue.session == null ? R.string.order_submitted_noPayment : R.string.order_submitted_noPayment_table, (noticeDialog, noticeWhich) -> {
                                    this.loadingView.hide();
                                    if(this.segmentButtons[0].getVisibility() == View.VISIBLE) {
                                        if(this.segmentIndex != 0)
                                            this.selectSegment(0);
                                        this.adapter.rebuildItems();
                                        this.adapter.notifyDataSetChanged();
                                    }else
                                        this.leaveOrder(false);
                                });
                            else {
                                this.loadingView.hide();
                                this.adapter.rebuildItems();
                                this.adapter.notifyDataSetChanged();
                            }
                        }));
                    };
                    // With an error its message is shown and cancelling runs when it is dismissed;
                    // without one, cancelling runs at once with a null dialog.
                    if(error != null) {
                        Log.e(OrdersFragment.class.getName(), "Unable to process payment: " + error.toString(), error);
                        this.homeActivity.showMessageWithListener(error.getLocalizedMessage(), cancellationListener);
                    }else
                        cancellationListener.onClick(null, 0);
                }
            }
        }
    }

    @Override
    public boolean isAllowed() {
        if (OrderGateway.getInstance().venue.courses == null || OrderGateway.getInstance().venue.session == null)
            this.homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
        else {
            OrderGateway.getInstance().selectTable(null);
            this.homeActivity.resetTab(R.id.navigation_menu);
            this.homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
            this.homeActivity.resetTab(R.id.navigation_order);
        }
        return false;
    }

    /**
     * Without courses or a session, leaving means checking out with the gateway, after a confirm
     * dialog when asked; otherwise it only clears the table and resets the tabs as isAllowed does.
     */
    public void leaveOrder(boolean confirmation){
        if (OrderGateway.getInstance().venue.courses == null || OrderGateway.getInstance().venue.session == null) {
            if (confirmation) {
                // The dialog text and confirm label depend on whether a table is set; confirming
                // shows the checkout message and calls this method again without confirmation.
                AlertDialog alertDialog = this.homeActivity.showMessageWithButtons(this.homeActivity.getString(OrderGateway.getInstance().venue.tableId != null ? R.string.dialog_leaveTable : R.string.dialog_leavePremise), OrderGateway.getInstance().venue.tableId != null ? R.string.label_leave : R.string.order_leavePremise, (dialog, which) -> {
                    this.loadingView.showMessage(R.string.menu_checkoutLoading);
                    this.leaveOrder(false);
                }, R.string.label_cancel, null);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
            } else {
                this.loadingView.show();
                // Success needs no error and a true result. No error with a false or null result
                // shows the generic request error; otherwise the error text is shown.
                OrderGateway.getInstance().checkout(this.homeActivity, (error, success) -> this.homeActivity.runOnUiThread(() -> {
                    this.loadingView.hide();
                    if (error == null && success != null && success) {
                        // On success the keyboard is hidden, navigation colours return to the
                        // app's primary colour, both tabs are reset and the menu tab is selected.
                        ViewUtils.hideKeyboard(this.homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));
                        this.homeActivity.applyNavigationColors(null, ContextCompat.getColor(this.homeActivity, R.color.colorPrimary));
                        this.homeActivity.resetTab(R.id.navigation_order);
                        this.homeActivity.resetTab(R.id.navigation_menu);
                        this.homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                    } else if (error == null)
                        this.homeActivity.showMessageById(R.string.connector_requestError);
                    else
                        this.homeActivity.showMessage(error);
                }));
            }
        }else {
            OrderGateway.getInstance().selectTable(null);
            this.homeActivity.resetTab(R.id.navigation_menu);
            this.homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
            this.homeActivity.resetTab(R.id.navigation_order);
        }
    }

    /**
     * Only a payment whose method is paypal goes on; for any other method nothing starts, so no
     * 322 result follows.
     */
    private void startPaypalPayment(Order order, Payment payment){
        if(payment.method != null && payment.method.compareTo("paypal") == 0) {
            // The description joins venue title, reference, number and details, and is kept for
            // the JSON sent when the result returns.
            this.paymentDescription = this.homeActivity.getString(R.string.order_payment_description, OrderGateway.getInstance().venue.title, payment.reference, payment.number, payment.details);
            this.paymentRound = order;
            k0 payPalRequest = new k0();
            // amountCents is formatted in English locale with two decimals, so 1250 becomes 12.50
            // with a dot whatever the device locale.
            payPalRequest.c(String.format(Locale.ENGLISH, "%.02f", (payment.amountCents/100.0)));
            f0 item = new f0();
            item.a(this.paymentDescription);
            payPalRequest.a(item);
            // The request receives the payment's client token and payPalRequest before an intent
            // is built from it.
            b_2 request = new b_2();
            request.a(payment.clientToken);
            request.u(true);
            request.A(true);
            request.u(true);
            request.z(payPalRequest);
            // pendingPayment must be set before the activity result arrives, since the 322 branch
            // reads it.
            this.pendingPayment = payment;
            this.homeActivity.startActivityForResult(request.i(this.homeActivity), 322);
        }
    }

    /**
     * Rebuilds payableItems from the gateway's methods and brings the current order's payment
     * selection in line with them: an empty option when nothing fitting is chosen, the existing
     * one when it still fits, null when nothing fits.
     */
    public void refreshPayableItems(){
        this.payableItems = new ArrayList<>();
        PaymentOption payment = OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).getPaymentOption();
        boolean found = false;
        for(PaymentOption paymentOption : OrderGateway.getInstance().paymentMethods){
            // An option fits when the venue has a table or session and it is for tables; otherwise
            // it must be for take-away with no address, or for delivery with an address.
            if((((OrderGateway.getInstance().venue.tableId != null && !OrderGateway.getInstance().venue.tableId.isEmpty()) || OrderGateway.getInstance().venue.session != null) && paymentOption.forTable) ||
               ((OrderGateway.getInstance().venue.tableId == null || OrderGateway.getInstance().venue.tableId.isEmpty()) && OrderGateway.getInstance().venue.session == null && ( (OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).address == null && paymentOption.forTakeAway) || (OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).address != null && paymentOption.forDelivery) ))
            ) {
                this.payableItems.add(paymentOption);
                // found records that the order's chosen code is among the fitting options; a null
                // or empty chosen code never counts as a stale choice.
                if(payment != null && payment.code != null && paymentOption.code.compareTo(payment.code) == 0)
                    found = true;
            }
        }
        // a selected option that is no longer offered is replaced by an empty one
        if(this.payableItems.size() > 0 && (payment == null || (payment.code != null && !payment.code.isEmpty() && !found)))
            OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).setPaymentOption(new PaymentOption());
        else if(this.payableItems.size() > 0)
            OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).setPaymentOption(payment);
        else
            OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1).setPaymentOption(null);
    }

    /**
     * Sets deliveryOptions to the gateway options that fit both address and cart. null means no
     * address uid or no gateway options; an empty list means none fit.
     */
    public void filterDeliveryOptions(Address address) {
        if (address == null || address.uid == null || address.uid.isEmpty())
            this.deliveryOptions = null;
        else {
            this.deliveryOptions = OrderGateway.getInstance().deliveryOptions == null || OrderGateway.getInstance().deliveryOptions.isEmpty() ? null : new ArrayList<>();
            if (this.deliveryOptions != null) {
                for (DeliveryOption deliveryOption : OrderGateway.getInstance().deliveryOptions) {
                    // An option with a zone applies only when the zone equals the address country;
                    // an option without a zone applies to every address.
                    if (deliveryOption.zoneId != null && !deliveryOption.zoneId.isEmpty() && (address.country == null || deliveryOption.zoneId.compareTo(address.country) != 0))
                        continue;
                    // The cart total counts regular lines only, skipping delivery and payment
                    // lines, and is recomputed for every option.
                    int total = 0;
                    for (OrderLine itemLine : OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).lines) {
                        if (itemLine.item.course != null && !itemLine.item.course.isEmpty())
                            continue;
                        if (itemLine.item.payment != null && !itemLine.item.payment.isEmpty())
                            continue;
                        total += itemLine.total;
                    }
                    // minTotal is inclusive and a maxTotal of 0 means no upper bound: with minimum
                    // 1500 and maximum 0 a cart of 1500 fits and 1499 does not.
                    if (total >= deliveryOption.minTotal) {
                        if (deliveryOption.maxTotal != 0 && total > deliveryOption.maxTotal)
                            continue;
                        // With zip ranges the zip must fall within at least one range, bounds
                        // lowercased and inclusive, by string comparison: 20100 to 20199 accepts
                        // 20150. The comparison is character by character, so lengths matter.
                        if (deliveryOption.zipRanges != null && deliveryOption.zipRanges.size() > 0) {
                            boolean found = false;
                            for (Pair<String, String> range : deliveryOption.zipRanges) {
                                String lowValue = range.first.toLowerCase();
                                String highValue = range.second.toLowerCase();
                                if (lowValue.compareTo(address.zipCode) <= 0 && address.zipCode.compareTo(highValue) <= 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                                continue;
                        }
                        this.deliveryOptions.add(deliveryOption);
                    }
                }
            }
        }
    }

    /**
     * Keeps two pairs of parallel lists: types and items for the current round, paidTypes and
     * paidItems for previous rounds. segmentIndex picks the pair for count, type and binding, and
     * each item belongs to the type at the same index, so both lists of a pair must grow together.
     */
    public class OrderAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        /**
         * Medium date with short time in the default locale, used by the date row.
         */
        private java.text.DateFormat dateFormat;
        private ArrayList<Integer> types;
        private ArrayList<Integer> paidTypes;
        private ArrayList<Object> items;
        private ArrayList<Object> paidItems;
        private LayoutInflater inflater;

        public OrderAdapter() {
            this.dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
            this.inflater = LayoutInflater.from(OrderFragment.this.homeActivity);
            this.types = new ArrayList<>();
            this.items = new ArrayList<>();
            this.paidTypes = new ArrayList<>();
            this.paidItems = new ArrayList<>();
        }

        /**
         * Clears and refills all four lists. It also refilters delivery and payment options and
         * can change the current order's address, delivery option, line flags and course starts,
         * and mark previous rounds paid, so it changes data as well as rows.
         */
        public void rebuildItems() {
            this.types.clear();
            this.items.clear();
            this.paidTypes.clear();
            this.paidItems.clear();

            // Without a venue all lists stay empty.
            if (OrderGateway.getInstance().venue == null)
                return;

            // course is -2 for no course headings and -1 for several courses found; other values
            // hold the last course seen.
            int course = -2;
            Order currentOrder = OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size()-1);
            // Filtering and payment refresh run first because the steps below read deliveryOptions
            // and the payment option they set.
            OrderFragment.this.filterDeliveryOptions(currentOrder.address);
            OrderFragment.this.refreshPayableItems();
            DeliveryOption deliveryOption = currentOrder.getDeliveryOption();
            // An address was given but no delivery option fits it. The order stays in delivery
            // mode, but the blank Address has no uid, so the address row shows "select".
            if (OrderFragment.this.deliveryOptions != null && OrderFragment.this.deliveryOptions.isEmpty()) {
                // Dropping the delivery option keeps one that no longer fits from showing.
                currentOrder.address = new Address();
                currentOrder.setDeliveryOption(null);
            } else if (deliveryOption != null && OrderFragment.this.deliveryOptions != null) {
                // with no options to filter by (null), the chosen one stays
                boolean found = false;
                // Matches the chosen option by key in the refreshed list, so the order holds the
                // current object with its fees.
                if (OrderFragment.this.deliveryOptions != null) {
                    for (DeliveryOption itemDeliveryOption : OrderFragment.this.deliveryOptions) {
                        if (deliveryOption.key != null && deliveryOption.key.compareTo(itemDeliveryOption.key) == 0) {
                            currentOrder.setDeliveryOption(itemDeliveryOption);
                            found = true;
                        }
                    }
                }
                // Falls back to the first fitting option; the list is not empty here, as that case
                // was handled above.
                if (!found)
                    currentOrder.setDeliveryOption(OrderFragment.this.deliveryOptions.get(0));
            }

            // The first row is the current round's header, numbered with the orders count: three
            // orders give round 3.
            this.types.add(5);
            this.items.add(OrderFragment.this.homeActivity.getString(R.string.order_round, OrderGateway.getInstance().orders.size()));

            // course headers are shown only when the regular items span more than one course
            for (OrderLine line : currentOrder.lines) {
                // Same-course lines and special lines are skipped; a second distinct course sets
                // -1 and stops. Any other end value becomes -2 below.
                if (line.courseIndex == course) {
                } else if (line.item.course != null || line.item.payment != null || line.item.isCoverCharge) {
                } else if (course != -2) {
                    course = -1;
                    break;
                } else
                    course = line.courseIndex;
            }
            // Courses 1, 1, 2 end the scan at -1 and keep headings; lines all in course 1 leave 1,
            // which becomes -2 with no headings.
            if (course != -1)
                course = -2;

            boolean invalidItems = false;
            Integer currentTotal = 0;

            for (OrderLine line : currentOrder.lines) {
                int currentCourse = line.courseIndex;

                // With headings on, a regular line starts a heading when its course differs from
                // the last seen, so courses 1, 1, 2 mark the first and third lines; special lines
                // never start one.
                if (course != -2 && (currentCourse == course || line.item.course != null || line.item.payment != null || line.item.isCoverCharge))
                    line.courseStart = false;
                else if (course != -2) {
                    line.courseStart = true;
                    course = currentCourse;
                } else
                    line.courseStart = false;

                // Every line gets an item row, and courseStart is reset for each line on every
                // rebuild.
                this.types.add(0);
                this.items.add(line);

                // Outside a table or session, a regular line not allowed for the chosen take-away
                // or delivery mode is flagged; submit refuses flagged lines and binding draws them
                // red with a mark.
                if (OrderGateway.getInstance().venue.tableId == null && OrderGateway.getInstance().venue.session == null && ((currentOrder.address != null && !line.item.deliveryAllowed) || (currentOrder.address == null && !line.item.takeAwayAllowed)) &&
                    line.item.course == null && line.item.payment == null && !line.item.isCoverCharge
                ) {
                    line.item.flagged = true;
                    invalidItems = true;
                }else
                    line.item.flagged = false;

                // The total in cents includes every line, special lines too.
                currentTotal += line.total;
            }
            // Only the header so far means no lines: a null item row shows the no-items text, then
            // a leave row under the same condition as after the submit row.
            if (this.types.size() == 1) {
                this.types.add(0);
                this.items.add(null);
                if (OrderGateway.getInstance().venue.tableId != null || OrderGateway.getInstance().venue.session != null || OrderGateway.setFlag == OrderGateway.unsetFlag || OrderGateway.getInstance().optionCodesEnabled) {
                    this.types.add(6);
                    this.items.add(null);
                }
            } else {
                // The totals row carries the summed cents; a note row follows when any line is
                // flagged, worded for delivery or take-away.
                this.types.add(8);
                this.items.add(currentTotal);

                if(invalidItems) {
                    this.types.add(23);
                    this.items.add(OrderFragment.this.homeActivity.getString(currentOrder.address != null ? R.string.order_error_invalidItems_delivery : R.string.order_error_invalidItems_takeaway));
                }

                // Only without table or session: an order-type row, a date row unless delivery
                // skips dates, and an address row in delivery mode.
                if (OrderGateway.getInstance().venue.tableId == null && OrderGateway.getInstance().venue.session == null) {
                    this.types.add(13);
                    this.items.add(currentOrder);
                    if(currentOrder.address == null || !OrderGateway.getInstance().venue.deliverySkipDate) {
                        this.types.add(14);
                        this.items.add(currentOrder);
                    }
                    if(currentOrder.address != null) {
                        this.types.add(15);
                        this.items.add(currentOrder);
                    }
                }
                // The payment rows appear only when refreshPayableItems left a non-null option,
                // which happens only when some option fits.
                if (currentOrder.getPaymentOption() != null) {
                    this.types.add(21);
                    this.items.add(currentOrder);
                    this.types.add(22);
                    this.items.add(currentOrder);
                }
                // The submit row follows, then the leave row when there is a table or session,
                // setFlag equals unsetFlag, or option codes are enabled.
                this.types.add(7);
                this.items.add(null);
                if (OrderGateway.getInstance().venue.tableId != null || OrderGateway.getInstance().venue.session != null ||
                    OrderGateway.setFlag == OrderGateway.unsetFlag || OrderGateway.getInstance().optionCodesEnabled
                ) {
                    this.types.add(6);
                    this.items.add(null);
                }
            }

            // Previous rounds are listed newest first, from the second-to-last order down to the
            // first, each titled with its one-based number.
            for (int index = OrderGateway.getInstance().orders.size() - 2; index >= 0; index--) {
                // Remembers the position of this round's header so it can be swapped for a marked
                // title below.
                int courseIndex = this.paidTypes.size();
                Integer paidSubTotal = 0;
                Integer paidTotal = 0;
                Order round = OrderGateway.getInstance().orders.get(index);
                String roundTitle = OrderFragment.this.homeActivity.getString(R.string.order_round, index+1);
                this.paidItems.add(roundTitle);
                this.paidTypes.add(5);

                // The same course scan as the current round decides whether this round shows
                // headings.
                course = -2;
                for (OrderLine line : round.lines) {
                    int currentCourse = line.courseIndex;
                    if (course == currentCourse)
                        continue;
                    if(line.item.course != null || line.item.payment != null || line.item.isCoverCharge)
                        continue;
                    if (course != -2) {
                        course = -1;
                        break;
                    } else
                        course = currentCourse;
                }
                if (course != -1)
                    course = -2;

                // roundCompleted starts as not paid and stays true only while every line has
                // paidQuantity 0. cancelled is recomputed per line: true when it was true and the
                // line is fully paid, or when the line is Rejected or later.
                boolean roundCompleted = !round.paid;
                boolean cancelled = true;
                for (OrderLine line : round.lines) {
                    if (roundCompleted && line.paidQuantity == 0)
                        roundCompleted = true;
                    else
                        roundCompleted = false;
                    if ((cancelled && line.paidQuantity == line.quantity) || line.status.getValue() >= Order.OrderStatus.Rejected.getValue())
                        cancelled = true;
                    else
                        cancelled = false;
                }
                // A cancelled round is marked paid locally from here on.
                if(cancelled && !round.paid)
                    round.paid = true;

                // pending stays true until some line's status lies strictly between Seen and
                // Rejected.
                boolean pending = true;
                for (OrderLine line : round.lines) {
                    // the delivery and payment lines (quantity 0) are paid with the round
                    if(round.hidePaid && (line.quantity > 0 && line.paidQuantity == line.quantity || round.paid)) {
                    } else {
                        // Only regular lines whose course differs from the last seen start a
                        // heading.
                        if (course != -2 && course != line.courseIndex && line.item.course == null && line.item.payment == null && !line.item.isCoverCharge) {
                            line.courseStart = true;
                            course = line.courseIndex;
                        }

                        // Rejected or cancelled lines use the struck-through row. Paid lines add
                        // to paidSubTotal and use the paid row unless the whole round is paid. The
                        // rest add to paidTotal as due.
                        if (line.status == Order.OrderStatus.Rejected || line.status == Order.OrderStatus.Canceled || line.status == Order.OrderStatus.CanceledConfirmed) {
                            this.paidTypes.add(12);
                            this.paidItems.add(line);
                        }else if (round.paid || line.quantity > 0 && line.paidQuantity == line.quantity) {
                            paidSubTotal += line.total;
                            this.paidTypes.add(round.paid ? 0 : 11);
                            this.paidItems.add(line);
                        } else {
                            paidTotal += line.total;
                            this.paidTypes.add(0);
                            this.paidItems.add(line);
                        }
                    }
                    if(line.status != null && line.status.getValue() > Order.OrderStatus.Seen.getValue() && line.status.getValue() < Order.OrderStatus.Rejected.getValue())
                        pending = false;
                }
                // the trailing "+" or "-" marks a header whose paid lines can be shown or hidden
                if(!roundCompleted && !cancelled && !round.paid) {
                    // Swaps the plain header at the remembered position for the title plus + or -,
                    // keeping both lists the same size; rounds not yet completed, cancelled or
                    // paid get the mark.
                    this.paidItems.add(courseIndex, roundTitle+(round.hidePaid ? "+" : "-"));
                    this.paidItems.remove(courseIndex+1);
                }
                // A paid round's total row shows the paid subtotal, any other round the amount
                // due; a paid-so-far row follows when paid lines are shown and the round is not
                // completed, cancelled or paid.
                this.paidTypes.add(round.paid ? 8 : 10);
                this.paidItems.add(round.paid ? paidSubTotal : paidTotal);
                if(!round.hidePaid && !roundCompleted && !cancelled && !round.paid) {
                    this.paidTypes.add(9);
                    this.paidItems.add(paidSubTotal);
                }

                // paypal is true when any fitting option has type paypal.
                boolean paypal = false;
                if(OrderFragment.this.payableItems != null){
                    for(PaymentOption payment : OrderFragment.this.payableItems){
                        if (payment.type.compareTo("paypal") == 0) {
                            paypal = true;
                            break;
                        }
                    }
                }
                // The action row offers cancel and pay (17), cancel only (16) or pay only (18);
                // cancelling needs pending and a status before Rejected, paying needs
                // roundCompleted and a paypal option.
                if(pending && round.status.getValue() < Order.OrderStatus.Rejected.getValue() && roundCompleted && paypal) {
                    this.paidTypes.add(17);
                    this.paidItems.add(round);
                }else if(pending && round.status.getValue() < Order.OrderStatus.Rejected.getValue()) {
                    this.paidTypes.add(16);
                    this.paidItems.add(round);
                }else if(roundCompleted && paypal) {
                    this.paidTypes.add(18);
                    this.paidItems.add(round);
                }
            }
            // With only the current order, the previous-rounds list gets a header saying there are
            // no rounds.
            if(OrderGateway.getInstance().orders.size() == 1) {
                this.paidTypes.add(5);
                this.paidItems.add(OrderFragment.this.homeActivity.getString(R.string.order_round_noRounds_title));
            }

            // Both lists end with a spacer row that uses the submit layout with its button hidden.
            this.paidItems.add(null);
            this.paidTypes.add(20);
            this.items.add(null);
            this.types.add(20);
        }

        /**
         * Binds rows by view type. Several cases read items or paidItems depending on
         * segmentIndex, which must match the list getItemViewType used for the same index.
         */
        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int index) {
            int viewType = this.getItemViewType(index);
            switch (viewType){
                default:
                    return;
                case 23: {
                    ((TextView) holder.itemView.findViewById(R.id.order_item_error)).setText(String.format(Locale.getDefault(), "(*) %s", (String) this.items.get(index)));
                    return;
                }
                case 20: {
                    holder.itemView.findViewById(R.id.order_item_submit).setVisibility(View.INVISIBLE);
                    return;
                }
                case 13:{
                    // The order-type row allows switching only when the venue offers both
                    // take-away and delivery; the positive button keeps the current type and the
                    // negative one switches.
                    Order currentOrder = (Order) items.get(index);
                    ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(String.format(Locale.getDefault(), "%s:", OrderFragment.this.homeActivity.getString(R.string.order_type)));
                    ((TextView) holder.itemView.findViewById(R.id.order_item_subtitle)).setText(currentOrder.address == null ? R.string.order_type_takeAway : R.string.order_type_delivery);
                    if(OrderGateway.getInstance().venue.optionTakeAway && OrderGateway.getInstance().venue.optionDelivery) {
                        ((Button) holder.itemView.findViewById(R.id.order_item_modify)).setTextColor(OrderGateway.getInstance().venue.color);
                        holder.itemView.findViewById(R.id.order_item_modify).setOnClickListener((View v) -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderFragment.this.homeActivity).setTitle(R.string.app_name).setMessage(R.string.order_type_dialog);
                            if(currentOrder.address != null)
                                builder.setPositiveButton(R.string.order_type_delivery, null).setNegativeButton(R.string.order_type_takeAway, (dialog, which) -> {
                                    // Switching to take-away clears the address; refiltering with
                                    // no address sets the options to null, so no delivery option
                                    // remains.
                                    currentOrder.address = null;
                                    typeLabel.setText(R.string.order_type_takeAway);
                                    filterDeliveryOptions(currentOrder.address);
                                    currentOrder.setDeliveryOption(deliveryOptions != null && !deliveryOptions.isEmpty() ? deliveryOptions.get(0) : null);
                                    OrderGateway.getInstance().saveCurrentOrder(OrderFragment.this.homeActivity);
                                    this.rebuildItems();
                                    this.notifyDataSetChanged();
                                });
                            else
                                builder.setPositiveButton(R.string.order_type_takeAway, null).setNegativeButton(R.string.order_type_delivery, (dialog, which) -> {
                                    // Delivery starts with a blank Address without uid, so the
                                    // address row asks for a selection; rebuildItems then
                                    // refilters the options for it.
                                    currentOrder.address = new Address();
                                    typeLabel.setText(R.string.order_type_delivery);
                                    currentOrder.setDeliveryOption(deliveryOptions != null && !deliveryOptions.isEmpty() ? deliveryOptions.get(0) : null);
                                    OrderGateway.getInstance().saveCurrentOrder(OrderFragment.this.homeActivity);
                                    this.rebuildItems();
                                    this.notifyDataSetChanged();
                                });
                            AlertDialog alertDialog = builder.show();
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                        });
                    }else
                        holder.itemView.findViewById(R.id.order_item_modify).setVisibility(View.GONE);
                    return;
                }
                case 14: {
                    // Without a date the row shows the select text; street, address and notes
                    // views are hidden because this layout is shared with the address row.
                    Order data = (Order) this.items.get(index);
                    ((TextView) holder.itemView.findViewById(R.id.title)).setText(R.string.order_date);
                    ((TextView) holder.itemView.findViewById(R.id.subtitle)).setText(data.date == null ? OrderFragment.this.homeActivity.getString(R.string.order_date_select) : this.dateFormat.format(data.date));
                    holder.itemView.findViewById(R.id.street).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.address).setVisibility(View.GONE);
                    holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                    return;
                }
                case 15:{
                    Order data = (Order) this.items.get(index);
                    // Only an address with a uid counts; a blank one shows the select text and
                    // hides the detail views.
                    Address address = data.address != null && data.address.uid != null && !data.address.uid.isEmpty() ? data.address : null;
                    ((TextView) holder.itemView.findViewById(R.id.title)).setText(String.format(Locale.getDefault(), "%s:", OrderFragment.this.homeActivity.getString(R.string.order_address)));
                    ((TextView) holder.itemView.findViewById(R.id.subtitle)).setText(address == null ? OrderFragment.this.homeActivity.getString(R.string.order_address_select) : (address.name == null || address.name.isEmpty() ? "" : address.name));
                    if(address != null) {
                        holder.itemView.findViewById(R.id.street).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.address).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.street)).setText(address.address);
                        ((TextView) holder.itemView.findViewById(R.id.address)).setText(OrderFragment.this.homeActivity.getString(address.province != null && !address.province.isEmpty() ? R.string.profile_address_noStreet : R.string.profile_address_noStreetNoProvince, address.city, address.zipCode, address.province, address.getCountryName()));
                        if(address.notes == null || address.notes.isEmpty()) {
                            holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                        }else {
                            holder.itemView.findViewById(R.id.notes).setVisibility(View.VISIBLE);
                            ((TextView) holder.itemView.findViewById(R.id.notes)).setText(address.notes);
                        }
                    }else {
                        holder.itemView.findViewById(R.id.street).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.address).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.notes).setVisibility(View.GONE);
                    }
                    return;
                }
                case 0:
                case 11:
                case 12: {
                    // Current-round item rows are made clickable; the line comes from the list of
                    // the active segment and may be null for the no-items row.
                    if(OrderFragment.this.segmentIndex == 1 && viewType == 0)
                        holder.itemView.findViewById(R.id.order_item_holder).setClickable(true);
                    OrderLine orderLine = (OrderLine) (OrderFragment.this.segmentIndex == 1 ? items : paidItems).get(index);
                    if(orderLine != null) {
                        // Flagged lines draw quantity, title and price in red, others in the label
                        // colour.
                        int textColor = orderLine.item.flagged ? 0xFFFF2222 : ContextCompat.getColor(OrderFragment.this.homeActivity, R.color.labelColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setTextColor(textColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setTextColor(textColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setTextColor(textColor);
                        ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setTextColor(textColor);

                        // The title is HTML: each ingredient whose selection differs from its
                        // default adds a green + or red - and its name, so a removed default
                        // ingredient shows a red minus.
                        String title = orderLine.item.name;
                        String tags = "";
                        for(Ingredient ingredient : orderLine.ingredients)
                            if((ingredient.included && !ingredient.selected) || (!ingredient.included && ingredient.selected))
                                tags += "<font color=\""+(ingredient.selected ? "#22AA00" : "#FF2222")+"\"><b> "+(ingredient.selected ? "+" : "-")+" </b></font>"+ingredient.name;
                        if(tags.length() > 0)
                            title += tags;
                        if(orderLine.item.flagged)
                            title += " (*)";

                        // Items sold by unit show quantity times factor with the unit symbol: a
                        // factor below 1 gives one decimal, so 3 times 0.5 shows 1.5, otherwise a
                        // whole number.
                        if(orderLine.item.priceUnit != null) {
                            holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            if(orderLine.item.quantityFactor < 1)
                                ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%.1f%s", (orderLine.quantity*orderLine.item.quantityFactor), orderLine.item.priceUnit.symbol));
                            else
                                ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%d%s", (int)(orderLine.quantity*orderLine.item.quantityFactor), orderLine.item.priceUnit.symbol));
                        }else if(orderLine.item.course != null){
                            // The delivery line offers changing its option only when more than one
                            // fits; the picker sets it on the current round, saves and redraws
                            // without a rebuild.
                            holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                            ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
                            ((TextView)holder.itemView.findViewById(R.id.order_item_course)).setText(R.string.order_delivery);
                            if(OrderFragment.this.deliveryOptions == null || OrderFragment.this.deliveryOptions.size() <= 1){
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            }else{
                                ((Button)holder.itemView.findViewById(R.id.order_item_courseModify)).setTextColor(OrderGateway.getInstance().venue.color);
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.VISIBLE);
                                View.OnClickListener courseModifyListener = (View v) -> OrderFragment.this.homeActivity.pushFragment(new DeliveryOptionsScene(OrderFragment.this.deliveryOptions, (fragment, option) -> {
                                    OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).setDeliveryOption(option);
                                    OrderFragment.this.homeActivity.goBack();
                                    OrderGateway.getInstance().saveCurrentOrder(OrderFragment.this.homeActivity);
                                    notifyDataSetChanged();
                                }));
                                holder.itemView.findViewById(R.id.order_item_courseModify).setOnClickListener(courseModifyListener);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(courseModifyListener);
                            }
                        }else if(orderLine.item.payment != null){
                            // The payment line offers changing only in the current segment with
                            // options available; the choice is saved and the list rebuilt, because
                            // the payment rows depend on it.
                            holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                            ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
                            ((TextView)holder.itemView.findViewById(R.id.order_item_course)).setText(R.string.order_payment);
                            if(OrderFragment.this.payableItems == null || OrderFragment.this.payableItems.size() <= 0 || OrderFragment.this.segmentIndex != 1){
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            }else{
                                ((Button)holder.itemView.findViewById(R.id.order_item_courseModify)).setTextColor(OrderGateway.getInstance().venue.color);
                                holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.VISIBLE);
                                View.OnClickListener courseModifyListener = (View v) -> {
                                    PaymentOptionsScene paymentOptionsFragment = new PaymentOptionsScene(OrderFragment.this.payableItems, (fragment, option) -> {
                                        OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).setPaymentOption(option);
                                        OrderFragment.this.homeActivity.goBack();
                                        OrderGateway.getInstance().saveCurrentOrder(OrderFragment.this.homeActivity);
                                        rebuildItems();
                                        notifyDataSetChanged();
                                    });
                                    OrderFragment.this.homeActivity.pushFragment(paymentOptionsFragment);
                                };
                                holder.itemView.findViewById(R.id.order_item_courseModify).setOnClickListener(courseModifyListener);
                                holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(courseModifyListener);
                            }
                        }else if(orderLine.item.isCoverCharge){
                            // The cover-charge line shows its name as heading, no modify button,
                            // and its count as quantity.
                            holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                            holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                            ((TextView)holder.itemView.findViewById(R.id.order_item_course)).setText(orderLine.item.name);
                            holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", orderLine.quantity));
                        }else{
                            holder.itemView.findViewById(R.id.order_item_holder).setOnClickListener(null);
                            ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", orderLine.quantity));
                        }

                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(Html.fromHtml(title));
                        ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s %d%s", OrderGateway.getInstance().venue.currency, orderLine.total / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                        ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(), "%02d", orderLine.total % 100));

                        // The price is split: total 1250 shows 12 with the locale separator, then
                        // 50. These views are shown again because the no-items branch hides them
                        // on recycled rows.
                        holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.VISIBLE);

                        // Edit and delete appear only on current-round regular lines in plain or
                        // struck rows, only in edit mode, and only when the layout has them.
                        if(viewType == 0 || viewType == 12){
                            if(OrderFragment.this.segmentIndex == 1 && orderLine.item.course == null && orderLine.item.payment == null) {
                                if (holder.itemView.findViewById(R.id.order_item_edit) != null){
                                    holder.itemView.findViewById(R.id.order_item_edit).setVisibility(OrderFragment.this.editMode ? View.VISIBLE : View.GONE);
                                    holder.itemView.findViewById(R.id.order_item_delete).setVisibility(OrderFragment.this.editMode ? View.VISIBLE : View.GONE);
                                    holder.itemView.findViewById(R.id.order_item_edit).setOnClickListener((View v) -> {
                                        Intent quantityActivity = new Intent(OrderFragment.this.homeActivity, QuantityActivity.class);
                                        // Position minus one skips the round header, giving the
                                        // line's index within the round that onActivityResult
                                        // reads back.
                                        quantityActivity.putExtra("index", index - 1);
                                        quantityActivity.putExtra("item", orderLine.item);
                                        quantityActivity.putExtra("notes", orderLine.note);
                                        quantityActivity.putExtra("quantity", orderLine.quantity);
                                        quantityActivity.putExtra("course", orderLine.courseIndex);
                                        quantityActivity.putExtra("ingredients", orderLine.ingredients);

                                        // Request code 143 routes the editor's result to the
                                        // line-update branch of onActivityResult.
                                        OrderFragment.this.homeActivity.startActivityForResult(quantityActivity, 143);
                                        OrderFragment.this.homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
                                    });
                                    // Delete asks first, then removes the line through the gateway
                                    // and rebuilds.
                                    holder.itemView.findViewById(R.id.order_item_delete).setOnClickListener((View v) -> {
                                        AlertDialog alertDialog = OrderFragment.this.homeActivity.showMessageWithButtons(OrderFragment.this.homeActivity.getString(R.string.dialog_removeItem), R.string.label_remove, (dialog, which) -> {
                                            OrderGateway.getInstance().removeOrderLine(OrderFragment.this.homeActivity, orderLine);
                                            OrderFragment.this.adapter.rebuildItems();
                                            OrderFragment.this.adapter.notifyDataSetChanged();
                                        }, R.string.label_cancel, null);
                                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                                    });
                                }
                            }else if(holder.itemView.findViewById(R.id.order_item_edit) != null){
                                holder.itemView.findViewById(R.id.order_item_edit).setVisibility(View.GONE);
                                holder.itemView.findViewById(R.id.order_item_delete).setVisibility(View.GONE);
                            }
                        }
                        // the tag lets an asynchronous load detect that the row was recycled meanwhile
                        holder.itemView.findViewById(R.id.order_item_icon).setTag(orderLine.item.imageUrl);
                        // A cached bitmap that is not recycled is drawn as a copy; otherwise the
                        // image is loaded by URL and cached on the item once it arrives.
                        if(orderLine.item.image != null && !orderLine.item.image.isRecycled())
                            ((ImageView)holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(Bitmap.createBitmap(orderLine.item.image));
                        else if(orderLine.item.imageUrl != null && !orderLine.item.imageUrl.isEmpty()) {
                            ((ImageView)holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                            ImageLoader.getInstance().load(OrderFragment.this.homeActivity, orderLine.item.imageUrl, orderLine.item.imageVersion, new ImageLoader.ImageLoadCallback() {
                                @Override
                                public void onStart() {}
                                @Override
                                public void onResult(String httpError, String fileName) {
                                    ImageView view = holder.itemView.findViewById(R.id.order_item_icon);
                                    // The image is applied only when the row still carries this
                                    // item's URL and a file came back; the bitmap is loaded for a
                                    // 70dp size.
                                    if(view != null && view.getTag() != null && ((String)view.getTag()).compareTo(orderLine.item.imageUrl) == 0 && fileName != null) {
                                        Bitmap image = OrderGateway.getInstance().loadBitmap(OrderFragment.this.homeActivity, fileName, (int) (70*OrderFragment.this.homeActivity.getResources().getDisplayMetrics().density));
                                        orderLine.item.image = image;
                                        view.setImageBitmap(Bitmap.createBitmap(image));
                                    }
                                }
                            });
                            return;
                        }else
                            ((ImageView)holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
                    }else {
                        ((TextView)holder.itemView.findViewById(R.id.order_item_quantity)).setText(null);
                        ((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_round_noItems);
                        // The no-items row hides icon, price, cents and edit controls.
                        holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.GONE);
                        if (holder.itemView.findViewById(R.id.order_item_edit) != null) {
                            holder.itemView.findViewById(R.id.order_item_edit).setVisibility(View.GONE);
                            holder.itemView.findViewById(R.id.order_item_delete).setVisibility(View.GONE);
                        }
                    }
                    // A regular line that starts a course shows its heading without modify; other
                    // regular lines and the no-items row hide it, while special lines keep the
                    // heading set above.
                    if(orderLine != null && orderLine.courseStart && orderLine.item.course == null && orderLine.item.payment == null && !orderLine.item.isCoverCharge){
                        holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
                        ((TextView)holder.itemView.findViewById(R.id.order_item_course)).setText(OrderFragment.this.homeActivity.getString(R.string.order_course, orderLine.courseIndex));
                    }else if(orderLine == null || (orderLine.item.course == null && orderLine.item.payment == null && !orderLine.item.isCoverCharge))
                        holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.GONE);
                    return;
                }
                case 8:
                case 9:
                // In the current segment the label reads totals; for previous rounds 9 reads paid,
                // 10 due and 8 paid. The cents are split as for lines.
                case 10: {
                    ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(OrderFragment.this.segmentIndex == 1 ? R.string.order_totals : (viewType == 9 ? R.string.order_totalsPaid : (viewType == 10 ? R.string.order_totalsDue : R.string.order_paid)));
                    Integer total = (Integer) (OrderFragment.this.segmentIndex == 1 ? this.items : this.paidItems).get(index);
                    ((TextView)holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s %d%s", OrderGateway.getInstance().venue.currency, total / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                    ((TextView)holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(), "%02d", total % 100));
                    return;
                }
                case 22:{
                    // Without a chosen code the row shows the select text; a hint, when present,
                    // is shown after an optional prefix.
                    PaymentOption payment = ((Order)this.items.get(index)).getPaymentOption();
                    String text = (payment == null || payment.code == null || payment.code.isEmpty()) ? OrderFragment.this.homeActivity.getString(R.string.order_payment_select) : payment.name;
                    ((TextView) holder.itemView.findViewById(R.id.subtitle)).setText(text);
                    if(payment == null || payment.hint == null || payment.hint.isEmpty())
                        holder.itemView.findViewById(R.id.hint).setVisibility(View.GONE);
                    else {
                        holder.itemView.findViewById(R.id.hint).setVisibility(View.VISIBLE);
                        ((TextView) holder.itemView.findViewById(R.id.hint)).setText(String.format(Locale.getDefault(), "%s%s", (payment.prefix != null ? payment.prefix : ""), payment.hint));
                    }
                    return;
                }
                // The label is a table change when the consumer has shift staff and user ids,
                // otherwise leave for a table or leave premise.
                case 6: {
                    ((TextView)holder.itemView.findViewById(R.id.order_item_submit)).setText(OrderGateway.getInstance().venue != null && OrderGateway.getInstance().consumer != null && OrderGateway.getInstance().consumer.shiftStaffId != null && OrderGateway.getInstance().consumer.shiftUserId != null ? R.string.order_table_change : (OrderGateway.getInstance().venue != null && OrderGateway.getInstance().venue.tableId != null ? R.string.label_leave : R.string.order_leavePremise));
                    return;
                }
                case 16:
                case 17:
                case 18:
                {
                    // Action rows hold their round. Cancel asks first and calls cancelOrder,
                    // rebuilding on success; pay runs the same createPayment and retry flow as
                    // submit.
                    Order currentOrder = (Order) this.paidItems.get(index);
                    if(viewType == 16 || viewType == 17) {
                        holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_cancel).setOnClickListener((View v) -> {
                            OrderFragment.this.homeActivity.showMessageWithButtons(OrderFragment.this.homeActivity.getString(R.string.order_cancelConfirm), R.string.order_cancel, (dialogInterface, which) -> {
                                OrderFragment.this.loadingView.showMessage(R.string.order_canceling);
                                OrderGateway.getInstance().cancelOrder(getContext(), currentOrder, null, (httpError, httpObject) -> OrderFragment.this.homeActivity.runOnUiThread(() -> {
                                    OrderFragment.this.loadingView.hide();
                                    if (httpError == null && httpObject != null && (boolean) httpObject) {
                                        this.rebuildItems();
                                        this.notifyDataSetChanged();
                                    } else
                                        OrderFragment.this.homeActivity.showMessage(httpError);
                                }));
                            }, R.string.label_cancel, null);
                        });
                    }else
                        holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.GONE);
                    if(viewType == 18 || viewType == 17) {
                        holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.order_item_pay).setOnClickListener((View v) -> {
                            OrderFragment.this.loadingView.showMessage(R.string.order_payment_preparing);
                            OrderGateway.getInstance().createPayment(getContext(), currentOrder, null, null, (httpError, httpObject) -> OrderFragment.this.homeActivity.runOnUiThread(() -> {
                                OrderFragment.this.loadingView.hide();
                                if (httpError == null && httpObject != null && ((Pair) httpObject).first != null)
                                    OrderFragment.this.startPaypalPayment(currentOrder, (Payment) ((Pair) httpObject).first);
                                else if (httpError != null && httpObject != null && ((Pair) httpObject).first != null && ((Payment) ((Pair) httpObject).first).details != null && !((Payment) ((Pair) httpObject).first).details.isEmpty())
                                    OrderFragment.this.homeActivity.showMessage(httpError);
                                else if (httpError != null && httpObject != null && ((Pair) httpObject).first != null && ((Payment) ((Pair) httpObject).first).retryCode != null && !((Payment) ((Pair) httpObject).first).retryCode.isEmpty() && ((Pair) httpObject).second != null) {
                                    // Submit switches the round to the alternative option,
                                    // rebuilds and retries createPayment with the retry code.
                                    OrderFragment.this.homeActivity.showMessageWithButtons(httpError, R.string.label_submit, (dialogInterface, which) -> {
                                        currentOrder.setPaymentOption((PaymentOption) ((Pair) httpObject).second);
                                        rebuildItems();
                                        notifyDataSetChanged();
                                        OrderFragment.this.loadingView.showMessage(R.string.order_payment_preparing);
                                        OrderGateway.getInstance().createPayment(getContext(), currentOrder, null, ((Payment) ((Pair) httpObject).first).retryCode, (retryError, retryResult) -> OrderFragment.this.homeActivity.runOnUiThread(() -> {
                                            OrderFragment.this.loadingView.hide();
                                            if (retryError == null && retryResult != null && ((Pair) retryResult).first != null)
                                                OrderFragment.this.startPaypalPayment(currentOrder, (Payment) ((Pair) retryResult).first);
                                            else
                                                OrderFragment.this.homeActivity.showMessage(retryError);
                                        }));
                                    }, R.string.label_cancel, null);
                                } else
                                    OrderFragment.this.homeActivity.showMessage(httpError);
                            }));
                        });
                    }else
                        holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.GONE);
                    return;
                }
                case 5:{
                    // In the current segment the header shows its title without the hide button.
                    if(OrderFragment.this.segmentIndex == 1) {
                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText((String) this.items.get(index));
                        holder.itemView.findViewById(R.id.order_item_hidePaid).setVisibility(View.GONE);
                    }else{
                        String roundTitle = (String) this.paidItems.get(index);
                        // A marked title toggles hidePaid for its round: the number after the
                        // first space, minus one, is the orders index, so title ending 3+ gives
                        // index 2 and a show button.
                        if(roundTitle.endsWith("+") || roundTitle.endsWith("-")) {
                            Button hideButton = holder.itemView.findViewById(R.id.order_item_hidePaid);
                            hideButton.setTextColor(OrderGateway.getInstance().venue.color);
                            hideButton.setVisibility(View.VISIBLE);

                            View.OnClickListener listener;
                            if(roundTitle.endsWith("+")) {
                                roundTitle = roundTitle.substring(0, roundTitle.length() - 1);
                                int roundIndex = Integer.parseInt(roundTitle.substring(roundTitle.indexOf(" ") + 1))-1;
                                hideButton.setText(R.string.order_paidShow);
                                listener = v -> {
                                    OrderGateway.getInstance().orders.get(roundIndex).hidePaid = false;
                                    this.rebuildItems();
                                    this.notifyDataSetChanged();
                                };
                            }else {
                                roundTitle = roundTitle.substring(0, roundTitle.length() - 1);
                                int roundIndex = Integer.parseInt(roundTitle.substring(roundTitle.indexOf(" ") + 1))-1;
                                hideButton.setText(R.string.order_paidHide);
                                listener = v -> {
                                    OrderGateway.getInstance().orders.get(roundIndex).hidePaid = true;
                                    this.rebuildItems();
                                    this.notifyDataSetChanged();
                                };
                            }
                            hideButton.setOnClickListener(listener);
                        }else
                            holder.itemView.findViewById(R.id.order_item_hidePaid).setVisibility(View.GONE);

                        ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(roundTitle);
                    }
                }
            }
        }

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CustomRecyclerView.ItemViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            switch (viewType){
                default: break;
                case 21:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_payment_header, parent, false));
                    break;
                }
                case 5:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_header, parent, false));
                    break;
                }
                case 13:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_remote_header, parent, false));
                    break;
                }
                case 14:
                case 15:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_remote, parent, false));
                    break;
                }
                case 7:
                case 20:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_submit, parent, false));
                    break;
                }
                case 6:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_leave, parent, false));
                    break;
                }
                case 8:
                case 10:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_totals, parent, false));
                    break;
                }
                case 9:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_totals_paid, parent, false));
                    break;
                }
                case 22:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_payment, parent, false));
                    break;
                }
                case 23:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_item_error, parent, false));
                    break;
                }
                case 16:
                case 17:
                case 18:
                {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_cancel, parent, false));
                    break;
                }
                case 11:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_item_paid, parent, false));
                    break;
                }
                case 12:{
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_item, parent, false));
                    for(int id : new int[]{R.id.order_item_cents, R.id.order_item_price, R.id.order_item_title, R.id.order_item_quantity}){
                        TextView view = viewHolder.itemView.findViewById(id);
                        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    break;
                }
                case 0: {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(this.inflater.inflate(R.layout.view_order_item, parent, false));
                    for(int id : new int[]{R.id.order_item_cents, R.id.order_item_price, R.id.order_item_title, R.id.order_item_quantity}){
                        TextView view = viewHolder.itemView.findViewById(id);
                        view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Adds the active segment's list size to the base adapter's count.
            return super.getItemCount() + (segmentIndex == 1 ? this.types : this.paidTypes).size();
        }

        @Override
        public int getItemViewType(int index) {
            // When the base reports 0, the type comes from the active list at the same index.
            int viewType = super.getItemViewType(index);
            if(viewType == 0) {
                viewType = (segmentIndex == 1 ? this.types : this.paidTypes).get(index);
            }
            return viewType;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.label = OrderFragment.this.homeActivity.getString(R.string.order_title);
        this.homeActivity.setTitle(this.label);
        View view = inflater.inflate(R.layout.fragment_order_home, container, false);
        if(OrderGateway.getInstance().venue == null)
            OrderFragment.this.homeActivity.resetTab(R.id.navigation_order);
        else {
            this.loadingView = view.findViewById(R.id.order_loading);
            this.loadingView.setColor(OrderGateway.getInstance().venue.color);

            this.recyclerView = view.findViewById(R.id.order_list);
            // The adapter is filled before it is attached, so the first layout already has rows.
            this.adapter = new OrderAdapter();
            this.adapter.rebuildItems();
            this.recyclerView.setAdapter(this.adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.homeActivity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setOnItemClickListener(this);

            this.segmentButtons = new Button[]{view.findViewById(R.id.order_segmented_previous), view.findViewById(R.id.order_segmented_current)};
            // Each button looks for its own position in the array; a miss ends at -1 and max turns
            // it into 0.
            for (Button button : this.segmentButtons)
                button.setOnClickListener(v -> {
                    int index = this.segmentButtons.length - 1;
                    for (; index >= 0; index--)
                        if (v.getId() == this.segmentButtons[index].getId())
                            break;
                    selectSegment(Math.max(0, index));
                });

            this.typeLabel = view.findViewById(R.id.order_table);
            // A session or table shows its name; otherwise the label shows take-away or delivery
            // and the previous-rounds button is hidden, which other code reads as the mode.
            if(OrderGateway.getInstance().venue.session != null || OrderGateway.getInstance().venue.tableId != null) {
                ((TextView) view.findViewById(R.id.order_tableLabel)).setText(R.string.order_table);
                TableInfo table = OrderGateway.getInstance().venue.session;
                this.typeLabel.setText(table != null ? table.name : OrderGateway.getInstance().venue.tableName);
            } else {
                ((TextView) view.findViewById(R.id.order_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", OrderFragment.this.homeActivity.getString(R.string.order_type)));
                this.typeLabel.setText(OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).address == null ? R.string.order_type_takeAway : R.string.order_type_delivery);
                this.segmentButtons[0].setVisibility(View.GONE);
            }
        }
        // Applies the starting segment, which also styles the buttons and rebuilds the list.
        this.selectSegment(this.segmentIndex);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        OrderGateway.getInstance().setNotificationCallback(null);
    }

    /**
     * Does nothing until onCreateView sets the buttons. An index past the end becomes 0; styling
     * runs only when the index changes or its button lost selection, but the modify button and
     * list always refresh.
     */
    public void selectSegment(int index){
        if (this.segmentButtons != null) {
            if (index >= this.segmentButtons.length)
                index = 0;
            if (this.segmentIndex != index || !this.segmentButtons[index].isSelected()) {
                this.segmentIndex = index;
                for (int i = 0; i < this.segmentButtons.length; i++) {
                    if (i == this.segmentIndex) {
                        this.segmentButtons[i].setSelected(true);
                        Typeface face = ResourcesCompat.getFont(this.homeActivity, R.font.custom_regular);
                        this.segmentButtons[i].setTypeface(face);
                        // When the selected button's background state is a layer list whose first
                        // layer is a gradient, that layer gets a 3dp stroke in the venue colour.
                        StateListDrawable stateListDrawable = (StateListDrawable) this.segmentButtons[i].getBackground();
                        if (stateListDrawable.getCurrent() instanceof LayerDrawable) {
                            LayerDrawable layerDrawable = (LayerDrawable) stateListDrawable.getCurrent();
                            if (layerDrawable.getDrawable(0) instanceof GradientDrawable) {
                                GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
                                gradientDrawable.setStroke((int) (3 * this.homeActivity.getResources().getDisplayMetrics().density), OrderGateway.getInstance().venue.color);
                            }
                        }
                    } else {
                        this.segmentButtons[i].setSelected(false);
                        Typeface face = ResourcesCompat.getFont(this.homeActivity, R.font.custom_light);
                        this.segmentButtons[i].setTypeface(face);
                    }
                }
            }
            if (this.modifyButton != null) {
                // The modify button shows only on the current round with at least one line.
                if (this.segmentIndex != 1 || OrderGateway.getInstance().orders.get(OrderGateway.getInstance().orders.size() - 1).lines.isEmpty())
                    this.modifyButton.setVisibility(View.GONE);
                else {
                    this.modifyButton.setText(this.editMode ? R.string.label_done : R.string.label_modify);
                    this.modifyButton.setTextColor(OrderGateway.getInstance().venue.color);
                    this.modifyButton.setVisibility(View.VISIBLE);
                }
            }
            // Rebuilding is needed because count, types and bound data depend on segmentIndex.
            this.adapter.rebuildItems();
            this.adapter.notifyDataSetChanged();
        }
    }
}
