/*
 * Runs phone verification for a newly registered Staff session: it asks OrderGateway for an SMS
 * code, counts down the time left, and checks the code once five characters are in the field.
 * Building the view clicks the submit button, which starts the Play services SMS retriever and
 * then requests a code whether or not the retriever started. A broadcast receiver copies the code
 * from an incoming SMS into the field, and the field's watcher then calls verifyCode; success
 * pushes PhoneVerifyFragment. Two countdown loops share remainingSeconds and countdownHandler: one
 * runs while a code is valid, the other while a new request is blocked.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class PhoneVerificationFragment extends BaseFragment {

    private EditText codeField;
    private Button submitButton;
    private TextView countdownText;
    /**
     * Seconds left on whichever countdown is running; each tick decrements before displaying.
     */
    private long remainingSeconds;
    private final Handler countdownHandler = new Handler();
    private LoadingView loadingView;

    private Staff session;
    private BroadcastReceiver smsReceiver;

    public PhoneVerificationFragment(Staff session) {
        super();
        // The session is passed to both the code request and the code check.
        this.session = session;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result for request 1002 repeats the submit click, which starts a new code request.
        switch (requestCode) {
            case 1002: {
                submitButton.performClick();
            }
        }
    }

    /**
     * Countdown while a code is valid, driven through refreshCountdown. Because it decrements
     * before showing, 125 shows 02:04 first; at 3600 or more hours are added, so 3725 shows
     * 01:02:04. At zero the field is disabled and an expiry message is shown, and answering it
     * starts tickCountdown from 61, shown first as 01:00.
     */
    public void tickCountdownUi() {
        remainingSeconds--;

        if (remainingSeconds < 3600) {
            countdownText.setText(String.format(Locale.getDefault(), "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
        } else {
            countdownText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", remainingSeconds / 3600, (remainingSeconds % 3600) / 60, remainingSeconds % 60));
        }

        if (remainingSeconds == 0) {
            codeField.setEnabled(false);
            countdownText.setText("");
            countdownText.setVisibility(View.GONE);
            homeActivity.showMessageWithListener(getString(R.string.account_verify_expired), (dialog, which) -> {
                remainingSeconds = 61;
                tickCountdown();
            });
        } else if (remainingSeconds > 0) {
            countdownText.setVisibility(View.VISIBLE);
            countdownHandler.postDelayed(this::refreshCountdown, 1000);
        }
    }

    public void requestVerificationCode() {
        codeField.setText("");

        submitButton.setVisibility(View.INVISIBLE);
        loadingView.show();

        // Submit is disabled after either answer and only tickCountdown reaching zero enables it
        // again, so a further code can be requested only after that wait.
        OrderGateway.getInstance().requestVerificationCode(homeActivity, session, (error, secs) -> {
            homeActivity.runOnUiThread(() -> {
                // a page left before the answer starts no countdown
                if (!isAdded()) {
                    return;
                }

                loadingView.hide();
                submitButton.setVisibility(View.VISIBLE);

                if (error != null) {
                    codeField.setEnabled(false);
                    countdownText.setText("");
                    // A zero wait from the server is replaced by 61, which tickCountdown shows
                    // first as 01:00.
                    remainingSeconds = (secs == 0 ? 61 : secs);
                    tickCountdown();

                    homeActivity.showMessage(error);
                } else {
                    codeField.setEnabled(true);
                    codeField.requestFocus();
                    // On success the valid-code countdown runs from the server's seconds.
                    remainingSeconds = secs;
                    refreshCountdown();
                }

                submitButton.setEnabled(false);
            });
        });
    }

    /**
     * Countdown while a new request is blocked; the code field stays disabled throughout. At zero
     * it hides the countdown and the loading view and enables submit again.
     */
    public void tickCountdown() {
        remainingSeconds--;

        if (remainingSeconds < 3600) {
            countdownText.setText(String.format(Locale.getDefault(), "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
        } else {
            countdownText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", remainingSeconds / 3600, (remainingSeconds % 3600) / 60, remainingSeconds % 60));
        }

        if (remainingSeconds > 0) {
            countdownText.setVisibility(View.VISIBLE);
            countdownHandler.postDelayed(this::tickCountdown, 1000);
        } else {
            loadingView.hide();
            countdownText.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
    }

    public void refreshCountdown() {
        // Runs tickCountdownUi on the UI thread; tickCountdownUi posts this method again one
        // second later.
        homeActivity.runOnUiThread(this::tickCountdownUi);
    }

    public void verifyCode() {
        homeActivity.hideKeyboard();

        loadingView.show();
        submitButton.setVisibility(View.INVISIBLE);

        // The field's text is sent as typed. On success remainingSeconds becomes 0, so the next
        // pending tick drops below zero and posts no further tick.
        OrderGateway.getInstance().submitVerificationCode(homeActivity, codeField.getText().toString(), session, (error, verified) -> {
            homeActivity.runOnUiThread(() -> {
                loadingView.hide();
                submitButton.setVisibility(View.VISIBLE);

                if (error == null) {
                    remainingSeconds = 0;
                    homeActivity.pushFragment(new PhoneVerifyFragment());
                } else {
                    homeActivity.showMessage(error);
                }
            });
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                    // Only SUCCESS is handled; any other status leaves the field untouched.
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            // The five-character code follows the verification text in the SMS
                            if (message.contains(context.getString(R.string.sms_verification_code))) {
                                // Drops as many leading characters as the verification text has,
                                // trims, and keeps the next five. The field is filled only while
                                // enabled, that is while a code is valid, and reaching five
                                // characters runs verifyCode through the watcher.
                                message = message.substring(context.getString(R.string.sms_verification_code).length()).trim().substring(0, 5);
                                if (codeField.isEnabled()) {
                                    codeField.setText(message);
                                }
                            }
                            break;
                    }
                }
            }
        };

        // Registered for the fragment's lifetime and unregistered in onDestroy; only a sender
        // holding Play services' SMS permission reaches it.
        ContextCompat.registerReceiver(homeActivity, smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_verify);
        homeActivity.setTitle(label);

        View v = inflater.inflate(R.layout.fragment_account_phone_verification, viewGroup, false);

        codeField = v.findViewById(R.id.code);

        Drawable loginIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_account_big);
        loginIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) v.findViewById(R.id.account_login_image)).setImageDrawable(loginIcon);

        loadingView = v.findViewById(R.id.loading);
        codeField = v.findViewById(R.id.code);
        countdownText = v.findViewById(R.id.countdown);
        submitButton = v.findViewById(R.id.submit);

        // Start listening for the verification SMS, then request the code either way
        submitButton.setOnClickListener(x -> {
            Task<Void> task = SmsRetriever.getClient(homeActivity).startSmsRetriever();
            task.addOnSuccessListener(aVoid -> {
                requestVerificationCode();
            });
            task.addOnFailureListener(e -> {
                requestVerificationCode();
            });
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each time the field holds exactly five characters, typed or filled from an SMS,
                // the code is checked.
                if (codeField.getText().toString().length() == 5) {
                    verifyCode();
                }
            }
        });

        // The countdown starts hidden, and the click starts the first code request as soon as the
        // view is built.
        countdownText.setVisibility(View.GONE);
        submitButton.performClick();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulled after unregistering, so a later pass through here does not unregister it again.
        if (smsReceiver != null) {
            homeActivity.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        // the countdowns start again with the code that the page asks for when it shows again
        countdownHandler.removeCallbacksAndMessages(null);
    }
}
