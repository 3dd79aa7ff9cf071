/*
 * Lists the shops the user can start a shift at and starts the shift for the one tapped. The list
 * lives in employers and is filled by fetchVenues through the empty view's click handler, which
 * onCreateView triggers once with callOnClick and which the user can tap again to reload. Tapping
 * a row starts the shift directly or, when the gateway already holds a venue, first asks to check
 * out of it. EmployerAdapter reads employers on demand and, as a side effect of getItemCount,
 * decides whether the empty view is shown.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import appkit.ui.util.ViewUtils;
import lib.shared.core.images.ImageLoader;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class EmployersFragment extends BaseFragment {
    private EmployerAdapter adapter;
    private CustomRecyclerView recyclerView;
    private LoadingView loadingView;
    private View emptyView;

    /**
     * Backing list for the adapter; it is cleared and refilled in place, so the adapter always
     * reads the same object.
     */
    private ArrayList<Shop> employers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        label = homeActivity.getString(R.string.account_employers);
        homeActivity.setTitle(label);

        View view = inflater.inflate(R.layout.fragment_account_employers, container, false);
        emptyView = view.findViewById(R.id.employers_empty);
        recyclerView = view.findViewById(R.id.employers_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(homeActivity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter = new EmployerAdapter());

        loadingView = view.findViewById(R.id.employers_loading);
        // This handler is both the first load and the retry action of the empty view.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing, showing the loading view and notifying before the request keeps the
                // list empty, and while the loading view is visible getItemCount keeps the empty
                // view hidden.
                employers.clear();
                loadingView.showMessage(R.string.account_employers_loading);
                adapter.notifyDataSetChanged();
                OrderGateway.getInstance().fetchVenues(homeActivity, new OrderGateway.ResultCallback<ArrayList<Shop>>() {
                    @Override
                    public void onResult(final String error, final ArrayList<Shop> shops) {
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loading view is hidden before notifyDataSetChanged so that
                                // getItemCount can show the empty view when the fetch failed or
                                // returned no shops.
                                loadingView.hide();
                                if (error == null && shops != null)
                                    employers.addAll(shops);
                                else
                                    homeActivity.showMessage(error);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });

        // position indexes employers directly, in the same order the adapter binds them.
        recyclerView.setOnItemClickListener((itemView, position) -> {
            Shop shop = employers.get(position);
            OrderGateway gateway = OrderGateway.getInstance();
            // A non-null venue makes the user confirm a checkout from it before the new shift
            // starts; cancelling the dialog changes nothing.
            if (gateway.venue != null) {
                homeActivity.showMessageWithButtons(getString(R.string.profile_shifts_start_confirm_checkout, gateway.venue.title),
                        R.string.label_submit, (dialog, which) -> {
                            loadingView.showMessage(R.string.order_checkingOut);
                            OrderGateway.getInstance().checkout(homeActivity, (error, success) -> {
                                homeActivity.runOnUiThread(() -> {
                                    // startShift runs after the checkout whether or not it failed;
                                    // an error is only shown as a message first.
                                    if (error != null)
                                        homeActivity.showMessage(error);
                                    else {
                                        ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().
                                                findViewById(android.R.id.content));
                                    }
                                    startShift(shop);
                                });
                            });
                        },
                        R.string.label_cancel, new NoopDialogClickListener(this));
            } else
                startShift(shop);
        });

        emptyView.callOnClick();

        return view;
    }

    /**
     * Shows the loading message and asks the gateway to start a shift at the shop's uid. On
     * success it leaves this screen, disables ordering, resets the order and menu tabs and selects
     * the menu tab; on error it only shows the message and the screen stays.
     */
    public void startShift(Shop shop) {
        loadingView.showMessage(R.string.profile_shifts_start_starting);
        OrderGateway.getInstance().startShift(homeActivity, shop.uid, new OrderGateway.ResultCallback<Boolean>() {
            @Override
            public void onResult(final String error, final Boolean success) {
                homeActivity.runOnUiThread(() -> {
                    loadingView.hide();
                    if (error != null)
                        homeActivity.showMessage(error);
                    else {
                        homeActivity.popFragment();
                        homeActivity.orderingEnabled = false;
                        homeActivity.resetTab(R.id.navigation_order);
                        homeActivity.resetTab(R.id.navigation_menu);
                        homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                    }
                });
            }
        });
    }

    /**
     * Binds each shop's title, address and logo; a row whose shop has no cached bitmap loads it
     * asynchronously and shows a spinner meanwhile.
     */
    public class EmployerAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {
        private LayoutInflater inflater = LayoutInflater.from(homeActivity);

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_account_employer, parent, false));
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, final int position) {
            final Shop shop = employers.get(position);
            View item = holder.itemView;

            TextView title = item.findViewById(R.id.menu_header_title);
            title.setText(shop.title);

            TextView subtitle = item.findViewById(R.id.menu_header_subtitle);
            subtitle.setText(shop.address);

            final ImageView logoView = item.findViewById(R.id.menu_header_logo);
            final ProgressBar logoLoading = item.findViewById(R.id.menu_header_logo_loading);
            // Tagging the image view with its bound position lets the async image callback detect
            // that the recycled row now shows another shop.
            logoView.setTag(position);

            String logoUrl = shop.logoUrl;
            // Three cases: no logo URL shows the shop colour, a cached bitmap is shown at once,
            // and otherwise the image is loaded while the spinner stays visible until the
            // callback.
            if (logoUrl != null && !logoUrl.isEmpty()) {
                Bitmap logo = shop.logo;
                if (logo == null) {
                    logoView.setVisibility(View.GONE);
                    logoLoading.setVisibility(View.VISIBLE);

                    // The callback carries only a path; loadBitmap then reads the bitmap, sized to
                    // the view's measured width.
                    ImageLoader.getInstance().load(homeActivity, shop.logoUrl, shop.lastModified, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(String error, String path) {
                            homeActivity.runOnUiThread(new ImageSetTask(error, path));
                        }

                        class ImageSetTask implements Runnable {
                            final String error;
                            final String path;

                            ImageSetTask(String error, String path) {
                                this.error = error;
                                this.path = path;
                            }

                            @Override
                            public void run() {
                                // Verify that the image view has not been re-assigned to another company
                                if ((Integer) logoView.getTag() != position)
                                    return;

                                // isEmpty stays true on a load error or when loadBitmap returns
                                // null, and in both cases the row falls back to the shop colour,
                                // the same as a shop without a logo.
                                boolean isEmpty = true;
                                if (error == null) {
                                    Bitmap image = OrderGateway.getInstance().loadBitmap(homeActivity, path, logoView.getMeasuredWidth());
                                    if (image != null) {
                                        // The background is cleared so a colour fill left from an
                                        // earlier binding of this recycled view does not show
                                        // behind the image.
                                        logoView.setBackground(null);
                                        logoView.setImageBitmap(image);
                                        isEmpty = false;
                                    }
                                }
                                if (isEmpty) {
                                    logoView.setImageBitmap(null);
                                    logoView.setBackgroundColor(shop.color);
                                }
                                logoView.setVisibility(View.VISIBLE);
                                logoLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Returning here skips hiding the spinner at the end; ImageSetTask hides it
                    // when the load finishes.
                    return;
                }
                logoView.setImageBitmap(logo);
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setImageBitmap(null);
                logoView.setBackgroundColor(shop.color);
                logoView.setVisibility(View.VISIBLE);
            }
            logoLoading.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            int count = employers.size();
            // The empty view is shown only when there are no shops and the loading view is not
            // VISIBLE: 0 shops during a fetch keeps it hidden, and 0 shops after the fetch shows
            // it.
            emptyView.setVisibility(count == 0 && loadingView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            return count;
        }
    }
}
