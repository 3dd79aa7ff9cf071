/*
 * Shows the account introduction screen and lets the user move on to sign-in. Its submit button
 * pushes a LoginFragment onto the home activity. Its big account icon and the checkmarks on the
 * four feature rows are tinted with the primary colour. When OrderGateway.setFlag differs from
 * OrderGateway.unsetFlag, the title and first three rows get alternate texts and the fourth row is
 * hidden. The footer shows the app name with its version, and its link opens a web page in an
 * external viewer.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

public class AccountIntroFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The assignment stores the title string in the inherited label field and also passes it
        // to setTitle, so both hold the same text.
        homeActivity.setTitle(label = homeActivity.getString(R.string.account_title));

        View rootView = inflater.inflate(R.layout.fragment_account_intro, container, false);

        // login
        rootView.findViewById(R.id.account_intro_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeActivity.pushFragment(new LoginFragment());
            }
        });

        // styling
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_account_big);
        // MULTIPLY blends each icon pixel with the primary colour, so opaque areas take that tint
        // and transparent areas stay transparent.
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView) rootView.findViewById(R.id.account_intro_image)).setImageDrawable(drawable);
        // A single tinted checkmark drawable is handed to all four rows rather than one per row.
        Drawable checkedDrawable = ContextCompat.getDrawable(homeActivity, R.drawable.icon_checkbox_checked);
        checkedDrawable.setColorFilter(ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((TextView) rootView.findViewById(R.id.account_intro_item_1)).setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null);
        ((TextView) rootView.findViewById(R.id.account_intro_item_2)).setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null);
        ((TextView) rootView.findViewById(R.id.account_intro_item_3)).setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null);
        ((TextView) rootView.findViewById(R.id.account_intro_item_4)).setCompoundDrawablesWithIntrinsicBounds(checkedDrawable, null, null, null);

        // Both texts and visibility depend on how the two OrderGateway flags compare. The fourth
        // row already has its checkmark set above, but GONE removes it from layout entirely.
        if (OrderGateway.setFlag != OrderGateway.unsetFlag) {
            ((TextView) rootView.findViewById(R.id.account_intro_title)).setText(R.string.account_intro_custom_title);
            ((TextView) rootView.findViewById(R.id.account_intro_item_1)).setText(R.string.account_intro_custom_items_1);
            ((TextView) rootView.findViewById(R.id.account_intro_item_2)).setText(R.string.account_intro_custom_items_2);
            ((TextView) rootView.findViewById(R.id.account_intro_item_3)).setText(R.string.account_intro_custom_items_3);
            rootView.findViewById(R.id.account_intro_item_4).setVisibility(View.GONE);
        }

        // app version
        String version = "";
        try {
            // Reads the installed version name for this package; if the package manager throws
            // NameNotFoundException, version keeps its empty default.
            version = homeActivity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // With an app name of "App" and versionName "2.3" the label becomes "App v2.3"; an empty
        // version leaves just "App" with no suffix.
        version = getString(R.string.app_name) + (!version.isEmpty() ? " v" + version : "");
        ((TextView) rootView.findViewById(R.id.profile_copyright_name)).setText(version);
        rootView.findViewById(R.id.profile_link).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with an http(s) URI hands the page to whatever app handles web links.
            intent.setData(Uri.parse("https://www.app-vendor.example"));
            homeActivity.startActivity(intent);
        });
        // This is the opposite test to the one above: the product line stays visible only when the
        // two flags differ.
        if (OrderGateway.setFlag == OrderGateway.unsetFlag) rootView.findViewById(R.id.profile_copyright_product).setVisibility(View.GONE);

        return rootView;
    }
}
