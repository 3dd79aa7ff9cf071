/*
 * Joins a country prefix and a local number and sends them to OrderGateway.updateConsumerPhone for
 * the consumer passed to the constructor. Focusing the prefix field pushes PhonePrefixFragment;
 * its choice arrives in onPrefixSelected, is parked in pendingPrefix and is written to the field
 * in onResume once the picker is popped. The views are kept in fields because onResume and
 * onPrefixSelected run outside onCreateView.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

/**
 * Changes the phone number registered for the given consumer. The prefix comes from
 * PhonePrefixFragment through onPrefixSelected.
 */
public class ChangePhoneFragment extends BaseFragment implements PhonePrefixFragment.PrefixSelectListener {
    /**
     * The consumer whose number is changed; the same object is handed on to
     * PhoneVerificationFragment after success.
     */
    private Staff consumer;
    private EditText phoneField;
    private EditText prefixField;
    private LoadingView loadingView;
    /**
     * Prefix picked in PhonePrefixFragment but not yet written to prefixField; null when nothing
     * is waiting.
     */
    private String pendingPrefix;

    public ChangePhoneFragment(Staff consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on first display and again after the picker closes. A pending pick wins;
        // otherwise an empty field gets the gateway country code, and an earlier pick stays.
        if (pendingPrefix != null) {
            // Cleared right after use so the pick is applied only once.
            prefixField.setText(pendingPrefix);
            pendingPrefix = null;
        } else if (prefixField.getText().length() == 0)
            prefixField.setText(OrderGateway.getInstance().countryCode);
    }

    @Override
    public void onPrefixSelected(String[] prefix) {
        // Only element 1 of the picked array is used as the prefix text.
        pendingPrefix = prefix[1];
        // Popping the picker brings this fragment back through onResume, which applies
        // pendingPrefix.
        homeActivity.popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.profile_changeNumber_title);
        homeActivity.setTitle(label);
        View view = inflater.inflate(R.layout.fragment_account_change_phone, container, false);

        final Button submitButton = view.findViewById(R.id.account_register_submit);
        loadingView = view.findViewById(R.id.account_login_loading);
        phoneField = view.findViewById(R.id.account_login_phone);
        prefixField = view.findViewById(R.id.account_login_phone_prefix);

        // Each time the prefix field gains focus the picker is pushed, with this fragment as the
        // listener that receives the choice.
        prefixField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                homeActivity.pushFragment(new PhonePrefixFragment(ChangePhoneFragment.this));
        });

        // Any editor action only hides the keyboard; returning true consumes it, so the action key
        // never submits the form.
        phoneField.setOnEditorActionListener((v, actionId, event) -> {
            View currentFocus = homeActivity.getWindow().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            return true;
        });

        Drawable bigIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
        int color = ContextCompat.getColor(homeActivity, R.color.colorPrimary);
        bigIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ImageView iconImage = view.findViewById(R.id.account_login_image);
        iconImage.setImageDrawable(bigIcon);

        //=========SUBMIT============================================

        submitButton.setOnClickListener((clickedView) -> {
            // The same keyboard hiding as the editor action handler, done before validation.
            View currentFocus = homeActivity.getWindow().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            String phone = phoneField.getText().toString();
            String prefix = prefixField.getText().toString();
            // Both parts must be non-empty before anything is sent.
            if (phone.isEmpty() || prefix.isEmpty()) {
                homeActivity.showMessageById(R.string.dialog_fillPhoneAndPassword);
                return;
            }

            // Spaces and dashes are removed after joining, so they are stripped from both parts:
            // prefix "+12" and number "345 67-8" become "+12345678".
            phone = prefix + phone;
            phone = phone.replace(" ", "")
                    .replace("-", "");
            loadingView.show();
            // The button stays hidden while the request runs and is shown again in the callback
            // whatever the outcome.
            submitButton.setVisibility(View.INVISIBLE);
            OrderGateway.getInstance().updateConsumerPhone(homeActivity, consumer, phone, (error, success) -> {
                // Gateway results are posted to the UI thread before the loading view and the
                // button are touched.
                homeActivity.runOnUiThread(() -> {
                    loadingView.hide();
                    submitButton.setVisibility(View.VISIBLE);
                    // On success the flow moves to PhoneVerificationFragment for the same
                    // consumer.
                    if (error == null && success != null && success)
                        homeActivity.replaceFragment(new PhoneVerificationFragment(consumer));
                    else
                        homeActivity.showMessage(error);
                });
            });
        });

        return view;
    }
}
