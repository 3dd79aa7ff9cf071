/*
 * Builds the login screen with a phone or e-mail field, a password field, and login, register and
 * reset-password buttons. Login checks both fields, may prefix the default country code, then
 * calls OrderGateway.login and routes the outcome on the UI thread. A verification-required
 * message leads to PhoneVerificationFragment and an add-phone message to ChangePhoneFragment,
 * while success either resets the account tab or completes the pending callback kept on
 * OrderGateway. Any other outcome is shown as a message, and the two remaining buttons replace
 * this fragment with their own screens.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class LoginFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_login_title);
        homeActivity.setTitle(label);

        View rootView = inflater.inflate(R.layout.fragment_account_login, container, false);

        Button loginButton = rootView.findViewById(R.id.account_login_login);
        Button registerButton = rootView.findViewById(R.id.account_login_register);
        Button resetPasswordButton = rootView.findViewById(R.id.account_login_resetPassword);
        EditText phoneEdit = rootView.findViewById(R.id.account_login_phone);
        LoadingView loading = rootView.findViewById(R.id.account_login_loading);
        EditText passwordEdit = rootView.findViewById(R.id.account_login_password);
        // The keyboard's Go action runs the same path as tapping the login button; other actions
        // are left to the system.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginButton.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        // The account icon is tinted with the primary color through a multiply filter.
        icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)rootView.findViewById(R.id.account_login_image)).setImageDrawable(icon);

        loginButton.setOnClickListener(v -> {
            homeActivity.hideKeyboard();
            String phone = phoneEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            // Both fields are required; the request is not sent otherwise.
            if (phone.isEmpty() || password.isEmpty()) {
                homeActivity.showMessageById(R.string.dialog_fillPhoneAndPassword);
                return;
            }
            // Neither an international number nor an e-mail: prefix the default country code
            if (phone.indexOf('+') == -1 && phone.indexOf('@') == -1 && OrderGateway.getInstance().countryCode != null) {
                // The prefixed value is written back into the field, and login reads it from
                // there. With a country code "+1" and input "5550100", "+15550100" is sent, and
                // since it now has a '+', a second tap does not prefix it again.
                phoneEdit.setText(OrderGateway.getInstance().countryCode + phone);
            }
            loading.show();
            // Hiding the button keeps a second request from starting while this one is pending.
            loginButton.setVisibility(View.INVISIBLE);
            OrderGateway.getInstance().login(homeActivity, phoneEdit.getText().toString(), passwordEdit.getText().toString(), (error, session) ->
                    homeActivity.runOnUiThread(() -> {
                        loading.hide();
                        loginButton.setVisibility(View.VISIBLE);
                        // The special cases are recognized by comparing the error text with string
                        // resources, so the texts must match exactly; both cases need the returned
                        // session to open the next screen.
                        if (session != null && error != null && error.compareTo(getString(R.string.account_verify_required)) == 0) {
                            homeActivity.showMessageWithListener(error, (dialog, which) -> homeActivity.replaceFragment(new PhoneVerificationFragment(session)));
                        } else if (session != null && error != null && error.compareTo(getString(R.string.profile_addPhone)) == 0) {
                            new AlertDialog.Builder(homeActivity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(error)
                                    .setPositiveButton(R.string.label_ok, (dialog, which) -> homeActivity.replaceFragment(new ChangePhoneFragment(session)))
                                    .show();
                        } else if (error == null && session != null) {
                            // When another flow is waiting for login, it is told of success and
                            // the callback is cleared so it fires only once.
                            if (OrderGateway.getInstance().pendingCallback == null) {
                                homeActivity.resetTab(R.id.navigation_account);
                            }
                            else {
                                OrderGateway.getInstance().pendingCallback.onResult(null, true);
                                OrderGateway.getInstance().pendingCallback = null;
                            }
                        }
                        else {
                            // Covers an error without one of the special texts, and a missing
                            // session.
                            homeActivity.showMessage(error);
                        }
                    })
            );
        });
        registerButton.setOnClickListener(v -> {
            homeActivity.hideKeyboard();
            homeActivity.replaceFragment(new RegisterFragment());
        });
        resetPasswordButton.setOnClickListener(v -> {
            homeActivity.hideKeyboard();
            homeActivity.replaceFragment(new ResetPasswordFragment());
        });

        return rootView;
    }
}
