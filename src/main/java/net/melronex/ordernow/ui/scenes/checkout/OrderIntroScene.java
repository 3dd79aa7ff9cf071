/*
 * Shows the ordering intro screen and sets its title. It makes the intro holder a shortcut that
 * switches the bottom navigation to the menu item. Once venue and consumer data are loaded, it may
 * replace the intro text with the table-selection prompt.
 */
package net.melronex.ordernow.ui.scenes.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;

public class OrderIntroScene extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.order_title);
        homeActivity.setTitle(label);

        View v = inflater.inflate(R.layout.fragment_order_intro, container, false);
        // Any tap on the holder, not only on its text, selects the menu item.
        v.findViewById(R.id.order_intro_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
            }
        });
        // Staff on a shift at the venue with no table picked yet are asked to pick a table.
        if(OrderGateway.getInstance().venue != null && OrderGateway.getInstance().consumer != null && OrderGateway.getInstance().consumer.shiftStaffId != null && OrderGateway.getInstance().consumer.shiftUserId != null && OrderGateway.getInstance().venue.session == null )
        {
            TextView orderIntro = v.findViewById(R.id.order_intro);
            // The null checks come first in the condition, so a missing venue or consumer keeps
            // the default text instead of failing.
            orderIntro.setText( R.string.order_selectTable);
        }
        return v;
    }
}
