/*
 * Lets the user change their password. The three fields are checked locally, then the old and new
 * passwords go to OrderGateway.updateConsumerPassword, and the loading view replaces the submit
 * button while the request runs. On success this screen is swapped for
 * ChangePasswordConfirmFragment; otherwise the returned error is shown. Pressing the keyboard's Go
 * action in the confirm field runs the same submit path as the button.
 */
package net.melronex.ordernow.ui.scenes.account;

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

public class ChangePasswordFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.profile_changePassword_title);
        homeActivity.setTitle(label);
        View view = inflater.inflate(R.layout.fragment_account_change_password, container, false);

        final Button submitButton = view.findViewById(R.id.account_changePassword_submit);
        final LoadingView loadingView = view.findViewById(R.id.account_login_loading);
        final EditText oldPasswordField = view.findViewById(R.id.account_login_oldPassword);
        final EditText newPasswordField = view.findViewById(R.id.account_login_newPassword);
        final EditText confirmPasswordField = view.findViewById(R.id.account_login_newPassword2);

        // Only IME_ACTION_GO is treated as submit; returning false for any other action leaves it
        // to the field's default handling.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitButton.callOnClick();
                    handled = true;
                }
                return handled;
            }
        });

        Drawable bigIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
        int color = ContextCompat.getColor(homeActivity, R.color.colorPrimary);
        bigIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ImageView iconImage = view.findViewById(R.id.account_login_image);
        iconImage.setImageDrawable(bigIcon);

        //==========SUBMIT=============================================

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before validation, so it is already down when a message
                // or the loading view appears.
                homeActivity.hideKeyboard();
                String oldPassword = oldPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                // The confirm field is not checked for emptiness here; an empty confirm with a
                // non-empty new password fails the equality test below instead.
                if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                    homeActivity.showMessageById(R.string.dialog_fillPasswords);
                    return;
                }
                // compareTo returns 0 only for identical strings, so this is an exact,
                // case-sensitive match: new "abc" against confirm "Abc" gives a non-zero result
                // and the mismatch message.
                if (newPassword.compareTo(confirmPassword) != 0) {
                    homeActivity.showMessageById(R.string.dialog_passwordsNotEqual);
                    return;
                }

                loadingView.show();
                // INVISIBLE rather than GONE keeps the button's space so the layout does not
                // shift, and the hidden button cannot be pressed again while the request is
                // pending.
                submitButton.setVisibility(View.INVISIBLE);
                OrderGateway.getInstance().updateConsumerPassword(homeActivity, oldPassword, newPassword, new OrderGateway.ResultCallback<Boolean>() {
                    @Override
                    public void onResult(final String error, final Boolean success) {
                        // The gateway callback may arrive off the main thread, so all view changes
                        // are posted through runOnUiThread.
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.hide();
                                submitButton.setVisibility(View.VISIBLE);
                                // Success needs a null error and a non-null true result; a null
                                // Boolean is treated as failure instead of being unboxed.
                                if (error == null && success != null && success)
                                    homeActivity.replaceFragment(new ChangePasswordConfirmFragment());
                                else
                                    homeActivity.showMessage(error);
                            }
                        });
                    }
                });
            }
        });

        return view;
    }
}
