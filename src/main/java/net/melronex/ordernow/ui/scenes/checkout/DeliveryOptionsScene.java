/*
 * Shows the delivery options given at construction as a vertical list and reports the tapped one
 * to the caller through a listener. onCreateView sets the title, inflates the layout and attaches
 * an inner adapter. The adapter and the click handler both index the same options list by row
 * position, so the list must stay in step with the rows shown. Each row shows the title, an
 * optional free-delivery threshold, the price split into whole units and two-digit cents, and an
 * icon loaded asynchronously.
 */
package net.melronex.ordernow.ui.scenes.checkout;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.DeliveryOption;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;
import lib.shared.core.images.ImageLoader;

public class DeliveryOptionsScene extends BaseFragment {
    private View rootView;
    private DeliveryOptionsAdapter optionsAdapter;

    /**
     * Only the reference is kept. Both the adapter and the click handler read rows from this list
     * by position.
     */
    private ArrayList<DeliveryOption> options;
    /**
     * May be null, in which case taps do nothing.
     */
    private OnDeliveryOptionSelectedListener listener;

    public DeliveryOptionsScene(ArrayList<DeliveryOption> options, OnDeliveryOptionSelectedListener listener) {
        this.listener = listener;
        this.options = options;
    }

    public interface OnDeliveryOptionSelectedListener {
        void onOptionSelected(DeliveryOptionsScene scene, DeliveryOption option);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.order_delivery);
        homeActivity.setTitle(label);

        rootView = inflater.inflate(R.layout.fragment_order_delivery_options, container, false);

        CustomRecyclerView list = rootView.findViewById(R.id.list);
        list.setAdapter(optionsAdapter = new DeliveryOptionsAdapter());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(homeActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);

        // pos is the adapter position, so it maps directly onto options. The scene itself is
        // passed along so the listener can tell which scene reported the choice.
        list.setOnItemClickListener((v, pos) -> {
            if (listener != null)
                listener.onOptionSelected(this, options.get(pos));
        });
        return rootView;
    }


    /**
     * Declared as an inner class so it can read the scene's options and homeActivity directly.
     */
    public class DeliveryOptionsAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {
        private LayoutInflater inflater;

        public DeliveryOptionsAdapter() {
            inflater = LayoutInflater.from(homeActivity);
        }

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_delivery_options_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int position) {
            DeliveryOption option = options.get(position);
            View itemView = holder.itemView;

            TextView title = itemView.findViewById(R.id.title);
            title.setText(option.title);

            TextView text = itemView.findViewById(R.id.text);
            // Amounts are whole hundredths: a freeLimit of 2500 is passed as 25.0 along with the
            // venue currency. A zero or negative limit leaves the line empty.
            text.setText(option.freeLimit > 0 ? DeliveryOptionsScene.this.getString(R.string.order_delivery_freeLimit, OrderGateway.getInstance().venue.currency, option.freeLimit / 100.0F) : "");

            TextView price = itemView.findViewById(R.id.price);
            // The whole part comes from integer division: a price of 1250 gives 12, followed by
            // the default locale's decimal separator, and the cents view on the next line
            // completes it.
            price.setText(String.format(Locale.getDefault(), "%s %d%s", OrderGateway.getInstance().venue.currency, option.price / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator()));

            TextView cents = itemView.findViewById(R.id.cents);
            // The remainder is zero-padded to two digits, so 1250 shows 50 and 1205 shows 05.
            cents.setText(String.format(Locale.getDefault(), "%02d", option.price % 100));

            // The tag records which URL this possibly recycled row currently wants. The load
            // callback compares against it, so a late result for a row that has since been rebound
            // is dropped.
            itemView.findViewById(R.id.icon).setTag(option.iconUrl);
            String iconUrl = option.iconUrl;

            // Both branches clear the old bitmap so a recycled row never keeps a previous option's
            // icon. Only a non-empty URL starts a load.
            if (iconUrl != null && iconUrl.length() > 0)
            {
                ((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(null);
                ImageLoader.getInstance().load(homeActivity, option.iconUrl, option.iconKey, new ImageLoader.ImageLoadCallback()
                {
                    @Override
                    public void onStart()
                    {

                    }

                    @Override
                    public void onResult(String error, String filepath)
                    {
                        ImageView icon = itemView.findViewById(R.id.icon);
                        // The result is ignored if the icon view is gone, untagged, or now tagged
                        // with a different URL.
                        if (icon == null || icon.getTag() == null) return;
                        if ((
                                (String) icon.getTag()).compareTo(option.iconUrl) != 0) return;
                        if (filepath != null)
                        {
                            // The error argument is ignored, and a null filepath leaves the icon
                            // blank. The requested size is 30 scaled by screen density, which is
                            // 90 at density 3.0.
                            icon.setImageBitmap(Bitmap.createBitmap(OrderGateway.getInstance().loadBitmap(homeActivity, filepath, (int) (30 * homeActivity.getResources().getDisplayMetrics().density))));
                        }
                    }
                });

            } else {
                ((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(null);
            }
        }



        @Override
        public int getItemCount() {
            // The row count follows the options list directly.
            return options.size();
        }
    }
}
