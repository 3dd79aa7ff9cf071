/*
 * Shows the confirmation screen after a password change. It sets the activity title, tints the
 * large account icon and the signature text with the primary colour, and closes itself when the
 * holder view is tapped.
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

import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;

public class ChangePasswordConfirmFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.profile_changePassword_title);
        homeActivity.setTitle(label);
        View view = inflater.inflate(R.layout.fragment_account_change_password_confirm, container, false);

        TextView confirmSignature = view.findViewById(R.id.account_changePassword_confirm_signature);
        confirmSignature.setTextColor(getResources().getColor(R.color.colorPrimary));

        Drawable bigIcon = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
        int color = ContextCompat.getColor(homeActivity, R.color.colorPrimary);
        // MULTIPLY keeps the icon's shape and shading while blending in the primary colour; the
        // password and phone screens tint the same icon the same way.
        bigIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        ImageView iconImage = view.findViewById(R.id.account_login_image);
        iconImage.setImageDrawable(bigIcon);

        View holder = view.findViewById(R.id.account_login_holder);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the holder removes this screen through the activity's back
                // stack instead of opening another one.
                homeActivity.popFragment();
            }
        });

        return view;
    }
}
