/*
 * Confirmation screen for phone verification. Tapping its holder runs isAllowed, which reports
 * success to a callback that another screen left in OrderGateway.pendingCallback and then clears
 * it; AccountShopsFragment's login button sets one. With none pending, it resets the account tab
 * instead.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;

public class PhoneVerifyFragment extends BaseFragment {

    @Override
    public boolean isAllowed() {
        // Returns false either way; clearing the callback after use means a later call finds none
        // and resets the tab.
        if (OrderGateway.getInstance().pendingCallback == null) homeActivity.resetTab(R.id.navigation_account);
        else {
            OrderGateway.getInstance().pendingCallback.onResult(null, Boolean.TRUE);
            OrderGateway.getInstance().pendingCallback = null;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        label = homeActivity.getString(R.string.account_verify);
        homeActivity.setTitle(label);

        // inflate root
        View view = inflater.inflate(R.layout.fragment_account_phone_verification_confirm, viewGroup, false);

        // set tint color on signature
        ((TextView) view.findViewById(R.id.account_verify_confirm_signature)).setTextColor(getResources().getColor(R.color.colorPrimary));
        // The account icon is tinted by multiplying with colorPrimary, the same colour given to
        // the signature text.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) view.findViewById(R.id.account_login_image)).setImageDrawable(drawable);

        // accept callback
        view.findViewById(R.id.account_login_holder).setOnClickListener(holder -> isAllowed());

        return view;
    }

}
