/*
 * Collects name, phone prefix, phone number and a password typed twice for a new consumer account,
 * requires the terms box to be ticked, and registers through OrderGateway. Focusing the prefix
 * field pushes PhonePrefixFragment with this fragment as its listener; onPrefixSelected stores the
 * choice, and onResume writes it into the field after the pop. A successful registration passes
 * the returned session to PhoneVerificationFragment.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.content.Intent;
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
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.TermsActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class RegisterFragment extends BaseFragment implements PhonePrefixFragment.PrefixSelectListener {

    private EditText nameField;
    private EditText phoneField;
    private EditText prefixField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private LoadingView loadingView;
    /**
     * Holds a prefix picked while this fragment was off screen, until onResume writes it into the
     * field.
     */
    private String pendingPrefix;
    private Button termsTickButton;

    @Override
    public void onResume() {
        super.onResume();

        // onPrefixSelected stores the choice before popping back here, and it is applied once. Any
        // other resume keeps the prefix shown, and fills an empty field with OrderGateway's
        // countryCode.
        if (pendingPrefix != null) {
            prefixField.setText(pendingPrefix);
            pendingPrefix = null;
        } else if (prefixField.getText().length() == 0) {
            prefixField.setText(OrderGateway.getInstance().countryCode);
        }
    }

    @Override
    public void onPrefixSelected(String[] prefix) {
        // Only element 1 of the picked row is kept.
        pendingPrefix = prefix[1];
        homeActivity.popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_register_title);
        homeActivity.setTitle(label);

        View v = inflater.inflate(R.layout.fragment_account_register, viewGroup, false);

        Button submitButton = v.findViewById(R.id.account_register_submit);

        loadingView = v.findViewById(R.id.account_login_loading);
        nameField = v.findViewById(R.id.account_login_name);
        phoneField = v.findViewById(R.id.account_login_phone);
        prefixField = v.findViewById(R.id.account_login_phone_prefix);

        // Each gain of focus pushes a new prefix picker that reports back to this fragment.
        prefixField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                homeActivity.pushFragment(new PhonePrefixFragment(RegisterFragment.this));
            }
        });

        passwordField = v.findViewById(R.id.account_login_password);
        confirmPasswordField = v.findViewById(R.id.account_login_password2);

        // Hides the keyboard on any editor action and returns true, consuming the action.
        confirmPasswordField.setOnEditorActionListener((view, id, event) -> {
            View currentFocus = homeActivity.getWindow().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            return true;
        });

        v.findViewById(R.id.privacy_button).setOnClickListener(x -> {
            startActivity(new Intent(homeActivity, TermsActivity.class));
        });

        Drawable loginIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_checkbox);
        loginIcon.setColorFilter(ContextCompat.getColor(homeActivity, R.color.secondaryLabelColor), PorterDuff.Mode.MULTIPLY);
        // The tick state lives only in the button's selected flag, which the submit check reads.
        termsTickButton = v.findViewById(R.id.privacy_tick);
        termsTickButton.setCompoundDrawablesWithIntrinsicBounds(loginIcon, null, null, null);
        termsTickButton.setOnClickListener(x -> {
            termsTickButton.setSelected(!termsTickButton.isSelected());

            Drawable checkboxIcon = ContextCompat.getDrawable(homeActivity, termsTickButton.isSelected() ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox);
            checkboxIcon.setColorFilter(ContextCompat.getColor(homeActivity, R.color.secondaryLabelColor), PorterDuff.Mode.MULTIPLY);
            termsTickButton.setCompoundDrawablesWithIntrinsicBounds(checkboxIcon, null, null, null);
        });

        loginIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
        loginIcon.setColorFilter(ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) v.findViewById(R.id.account_login_image)).setImageDrawable(loginIcon);

        // Checks run in order and stop at the first failure: phone, prefix and password must be
        // non-empty while the name may be empty, the two passwords must match exactly, and the
        // terms box must be ticked.
        submitButton.setOnClickListener(x -> {
            View view = homeActivity.getWindow().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) homeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            String phone = phoneField.getText().toString();
            String prefix = prefixField.getText().toString();
            String name = nameField.getText().toString();
            String password = passwordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            if (phone.isEmpty() || prefix.isEmpty() || password.isEmpty()) {
                homeActivity.showMessageById(R.string.dialog_fillPhoneAndPassword);
            } else if (password.compareTo(confirmPassword) != 0) {
                homeActivity.showMessageById(R.string.dialog_passwordsNotEqual);
            } else if (!termsTickButton.isSelected()) {
                homeActivity.showMessageById(R.string.error_acceptTerms);
            } else {
                loadingView.show();
                submitButton.setVisibility(View.INVISIBLE);

                // Sends prefix and phone joined with spaces and dashes removed, so "+39" and "333
                // 12-34" become "+393331234".
                OrderGateway.getInstance().registerConsumer(homeActivity, name, (prefix + phone).replace(" ", "").replace("-", ""), password, (error, session) -> {
                    homeActivity.runOnUiThread(() -> {
                        loadingView.hide();
                        submitButton.setVisibility(View.VISIBLE);

                        // Phone verification follows only when the error is null and a session
                        // came back; any other answer shows the error.
                        if (error == null && session != null) {
                            homeActivity.pushFragment(new PhoneVerificationFragment(session));
                        } else {
                            homeActivity.showMessage(error);
                        }
                    });
                });
            }
        });

        return v;
    }
}
