/*
 * Shows the reset-password confirmation page with its title, a primary-coloured signature text and
 * account icon, and goes back when the holder view is tapped.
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

public class ResetPasswordConfirmFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup viewGroup, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_resetPassword_title);
        homeActivity.setTitle(label);

        View v = inflater.inflate(R.layout.fragment_account_reset_password_confirm, viewGroup, false);
        TextView title = v.findViewById(R.id.account_resetPassword_confirm_signature);
        title.setTextColor(getResources().getColor(R.color.colorPrimary));

        Drawable loginIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_account_big);
        // The icon is tinted by multiplying it with the primary colour.
        loginIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) v.findViewById(R.id.account_login_image)).setImageDrawable(loginIcon);

        // Tapping the holder pops this fragment, returning to the fragment pushed before it.
        v.findViewById(R.id.account_login_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeActivity.popFragment();
            }
        });

        return v;
    }
}
