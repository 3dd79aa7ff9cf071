/*
 * Starts a password reset for the phone number or e-mail typed in a single field. On submit the
 * keyboard is hidden, empty input is rejected, a missing country code is prepended, and
 * OrderGateway.resetConsumerPassword is called while the loading view replaces the button. Success
 * swaps this screen for ResetPasswordConfirmFragment, and failure shows the returned error. The
 * keyboard's Go action in the field runs the same submit path.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class ResetPasswordFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_resetPassword_title);
        homeActivity.setTitle(label);
        View view = inflater.inflate(R.layout.fragment_account_reset_password, container, false);

        final Button submitButton = view.findViewById(R.id.account_resetPassword_submit);
        final EditText phoneField = view.findViewById(R.id.account_login_phone);
        final LoadingView loadingView = view.findViewById(R.id.account_login_loading);

        // Only IME_ACTION_GO submits; any other action is left unhandled by returning false.
        phoneField.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitButton.callOnClick();
                handled = true;
            }
            return handled;
        });

        Drawable bigIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
        int color = ContextCompat.getColor(homeActivity, R.color.colorPrimary);
        bigIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ImageView iconImage = view.findViewById(R.id.account_login_image);
        iconImage.setImageDrawable(bigIcon);

        //==========SUBMIT=============================================

        submitButton.setOnClickListener((clickedView) -> {
            // getCurrentFocus is null when nothing has focus, and then the keyboard is left as it
            // is.
            View currentFocus = homeActivity.getWindow().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            String phone = phoneField.getText().toString();
            if (phone.isEmpty()) {
                homeActivity.showMessageById(R.string.dialog_fillPhone);
            } else {
                // Prepend the country code unless the input already has one or is an e-mail address
                if (phone.indexOf('+') == -1 && phone.indexOf('@') == -1) {
                    // The prefix is written back into the field so the user sees the number that
                    // was sent; if the code contains '+', a second submit finds it and adds
                    // nothing. Input "3331234" with countryCode "+12" becomes "+123331234"; with a
                    // null countryCode the input goes out unchanged.
                    String countryCode = OrderGateway.getInstance().countryCode;
                    if (countryCode != null)
                        phoneField.setText(phone = (countryCode + phone));
                }

                loadingView.show();
                // The button stays hidden during the request, so it cannot be pressed again until
                // the callback restores it.
                submitButton.setVisibility(View.INVISIBLE);
                OrderGateway.getInstance().resetConsumerPassword(homeActivity, phone, (error, success) -> homeActivity.runOnUiThread(() -> {
                    loadingView.hide();
                    submitButton.setVisibility(View.VISIBLE);
                    // Only a null error with a true result counts as success; a null or false
                    // result shows the error instead.
                    if (error == null && success != null && success)
                        homeActivity.replaceFragment(new ResetPasswordConfirmFragment());
                    else
                        homeActivity.showMessage(error);
                }));
            }
        });

        return view;
    }
}
