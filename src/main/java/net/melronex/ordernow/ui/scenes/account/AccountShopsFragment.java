/*
 * Lists the signed-in consumer's shops in a recycler and loads them page by page from
 * OrderGateway. Tapping a shop starts a new session for it by setting sessionUri to "?" plus its
 * qrid and switching to the menu tab. The search field and button arrive through the FieldListener
 * and handleImageButton hooks, and searchActive decides whether a fetch carries the typed query.
 * loadingView's visibility serves as the fetch lock: loadShops runs only while it is GONE, and
 * getItemCount reads it to choose which placeholder to show. The shops list and rootView are kept
 * across view recreation.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import lib.shared.core.images.ImageLoader;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;
import appkit.ui.util.ViewUtils;

public class AccountShopsFragment extends BaseFragment {

    // view elements
    private View rootView;
    private CustomRecyclerView shopsList;
    private ShopsAdapter shopsAdapter;
    private LoadingView loadingView;
    private View emptyView;
    private View emptySearchView;
    private View searchHintView;
    private View loginView;
    private EditText searchField;

    // search button and initiated search flag
    private ImageButton searchButton;
    /**
     * True once the search button has been pressed and cleared when the search field reports null
     * content; it switches loadShops between the typed query and the plain list and steers which
     * placeholder getItemCount shows.
     */
    private boolean searchActive;

    // venues fetching
    private ArrayList<Shop> shops = null;
    /**
     * Set when a fetch returns an empty page, after which onBindViewHolder stops requesting pages;
     * both search reset paths clear it.
     */
    private boolean allLoaded = false;

    public AccountShopsFragment() {
        super();

        // The search field is handed over through validateField, which keeps it and sets its hint;
        // searchField stays null until then, which is why getItemCount checks it for null.
        listener = new FieldListener() {
            @Override
            public boolean validateField(EditText f) {
                searchField = f;
                searchField.setHint(R.string.profile_shops_placeholder);

                return false;
            }

            @Override
            public void onFieldChanged(String content) {
                // Only null content is acted on: search mode ends, the search button comes back,
                // and the plain list is fetched again from offset 0 because shops was just
                // emptied.
                if(content == null) {
                    allLoaded = false;
                    shops.clear();

                    searchActive = false;
                    homeActivity.setSearchMode(false);
                    searchButton.setVisibility(View.VISIBLE);

                    loadShops(true);
                }
            }

            @Override
            public void onFieldSubmitted(String content) {
                homeActivity.hideKeyboard();
                rootView.requestLayout();

                // Clearing before loadShops makes the next fetch start at offset 0, since
                // shops.size() is the offset; with searchActive set the typed text goes along as
                // the query.
                allLoaded = false;
                shops.clear();

                loadShops(true);
            }
        };
    }

    @Override
    public boolean handleImageButton(ImageButton button) {
        // The button is kept even when homeActivity is not set yet; in that case onCreateView
        // fills in the icon later because the button has no drawable.
        searchButton = button;

        if(homeActivity != null) {
            Drawable drawable = ContextCompat.getDrawable(homeActivity, R.drawable.icon_search);
            // Tinted by multiplying with the venue's colour when the bottom navigation is not on
            // the account tab and a venue exists, otherwise with colorPrimary.
            drawable.setColorFilter(homeActivity.bottomNavigation.getSelectedItemId() != R.id.navigation_account && OrderGateway.getInstance().venue != null ? OrderGateway.getInstance().venue.color : ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            searchButton.setImageDrawable(drawable);
        }

        // Entering search hides the button and notifies the adapter so getItemCount swaps
        // placeholders, e.g. with no shops and empty search text the search hint shows instead of
        // the empty view.
        searchButton.setOnClickListener(view -> {
            searchActive = true;
            homeActivity.setSearchMode(true);
            searchField.requestFocus();
            searchButton.setVisibility(View.GONE);
            shopsAdapter.notifyDataSetChanged();
        });

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        label = homeActivity.getString(R.string.profile_shopsButton);
        homeActivity.setTitle(label);
        homeActivity.setSearchMode(false);
        // Covers a button that handleImageButton received while homeActivity was null and so left
        // without an icon.
        if(searchButton != null && searchButton.getDrawable() == null) {
            Drawable drawable = ContextCompat.getDrawable(homeActivity, R.drawable.icon_search);
            drawable.setColorFilter(homeActivity.bottomNavigation.getSelectedItemId() != R.id.navigation_account && OrderGateway.getInstance().venue != null ? OrderGateway.getInstance().venue.color : ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            searchButton.setImageDrawable(drawable);
        }

        // inflate root if required
        if(rootView == null) rootView = inflater.inflate(R.layout.fragment_account_shops, viewGroup, false);

        // get empty and search views
        emptyView = rootView.findViewById(R.id.shops_empty);
        emptySearchView = rootView.findViewById(R.id.shops_emptySearch);
        searchHintView = rootView.findViewById(R.id.shops_searchHint);

        // setup recycler view
        shopsList = rootView.findViewById(R.id.shops_list);
        shopsList.setLayoutManager(new LinearLayoutManager(homeActivity, LinearLayoutManager.VERTICAL, false));
        // A new adapter is created on every view creation, so shopsAdapter refers to the one
        // attached to the current list.
        shopsList.setAdapter(shopsAdapter = new ShopsAdapter());

        // get loading view
        loadingView = rootView.findViewById(R.id.shops_loading);

        // get login button
        loginView = rootView.findViewById(R.id.shops_login);
        // Tapping the empty view leaves this screen and selects the menu tab.
        emptyView.setOnClickListener(view -> {
            homeActivity.goBack();
            homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
        });
        loginView.setOnClickListener(view -> {
            LoginFragment loginFragment = new LoginFragment();
            // The callback is left on the shared gateway for the login flow;
            // PhoneVerifyFragment.isAllowed calls it with a null error and TRUE, which here resets
            // the account tab, goes back and reloads shops from scratch.
            OrderGateway.getInstance().pendingCallback = (error, success) -> {
                if(error == null && success != null && success) {
                    homeActivity.resetTab(R.id.navigation_account);
                    homeActivity.goBack();
                    loadShops(true);
                }
            };
            homeActivity.pushFragment(loginFragment);
        });

        // setup click listener
        shopsList.setOnItemClickListener((view, pos) -> {
            // pos indexes shops directly, matching the positions bound in onBindViewHolder.
            Shop shop = shops.get(pos);
            // With a venue already open the current order is checked out first, and the new
            // session is set only after the confirmation and the checkout callback.
            if(OrderGateway.getInstance().venue != null) {
                homeActivity.showMessageWithButtons(getString(R.string.profile_shops_confirm_checkout, shop.title), R.string.label_submit, (dialogInterface, i) -> {
                    loadingView.showMessage(R.string.order_checkingOut);
                    OrderGateway.getInstance().checkout(homeActivity, (e, success) -> {
                        // View work from the checkout callback is posted with runOnUiThread before
                        // loadingView or dialogs are touched.
                        homeActivity.runOnUiThread(() -> {
                            loadingView.hide();
                            if(e != null) {
                                // On a checkout error the message is shown, and its listener still
                                // sets the shop's session and selects the menu tab, but without
                                // goBack.
                                homeActivity.showMessageWithListener(e, (errorDialog, which) -> {
                                    OrderGateway.getInstance().sessionUri = Uri.parse("?" + shop.qrid);
                                    homeActivity.resetTab(R.id.navigation_menu);
                                    homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                                });
                            } else {
                                ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));

                                OrderGateway.getInstance().sessionUri = Uri.parse("?" + shop.qrid);
                                homeActivity.goBack();
                                homeActivity.resetTab(R.id.navigation_menu);
                                homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                            }
                        });
                    });
                }, R.string.label_cancel, (dialogInterface, i) -> {
                });
            } else {
                homeActivity.showMessageWithButtons(getString(R.string.profile_shops_confirm, shop.title), R.string.label_submit, (dialogInterface, i) -> {
                    // Without an open venue, confirming sets the session from the shop's qrid and
                    // moves to the menu tab; cancel has no listener.
                    OrderGateway.getInstance().sessionUri = Uri.parse("?" + shop.qrid);
                    homeActivity.goBack();
                    homeActivity.resetTab(R.id.navigation_menu);
                    homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                }, R.string.label_cancel, null);
            }
        });

        // check cached shops
        if(shops == null) {
            // On first creation a signed-in consumer triggers the first page; otherwise the list
            // stays empty and the notify lets getItemCount show the login placeholder.
            if(OrderGateway.getInstance().consumer != null) {
                shops = new ArrayList<>();
                loadShops(true);
            } else {
                shops = new ArrayList<>();
                shopsAdapter.notifyDataSetChanged();
            }
        } else {
            // Coming back with shops already held reuses them without a fetch.
            shopsAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    /**
     * reset true shows the loading message for a fresh list; false, used for paging, only makes
     * loadingView INVISIBLE, which still blocks other calls but does not count as VISIBLE for the
     * placeholders.
     */
    public void loadShops(boolean reset) {
        // Only one fetch runs at a time: a non-GONE loadingView means one is in flight, and this
        // call is dropped rather than queued.
        if(loadingView.getVisibility() != View.GONE) return;

        if(reset) {
            loadingView.showMessage(R.string.profile_shops_loading);
            shopsAdapter.notifyDataSetChanged();
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }

        // ensure login
        if(OrderGateway.getInstance().consumer == null && !searchActive) {
            // Without a consumer only a search may fetch, so loading is undone and the
            // placeholders refreshed.
            loadingView.hide();
            shopsAdapter.notifyDataSetChanged();
            return;
        }

        // fetch shops
        OrderGateway.getInstance().fetchConsumerShops(homeActivity, searchActive ? searchField.getText().toString() : null, shops.size(), (e, newShops) -> {
            homeActivity.runOnUiThread(() -> {
                // On failure the list keeps what it had and allLoaded stays unchanged, so a later
                // bind near the end can request the page again.
                if(e != null || newShops == null) {
                    homeActivity.showMessage(e);
                } else {
                    // An empty page marks the end; any non-empty page leaves room for another
                    // request.
                    allLoaded = newShops.size() == 0;
                    shops.addAll(newShops);
                }

                shopsAdapter.notifyDataSetChanged();
                loadingView.hide();
            });
        });
    }

    /**
     * Binds shop rows, requests the next page near the end, and updates the placeholders each time
     * the recycler asks for the count.
     */
    public class ShopsAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private LayoutInflater inflater;

        ShopsAdapter() {
            inflater = LayoutInflater.from(homeActivity);
        }

        /**
         * Near the end it also requests the next page: with 25 shops any position above 15 calls
         * loadShops(false), and with fewer than 10 shops every bind qualifies, still gated by the
         * lock and allLoaded.
         */
        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int pos) {
            Shop shop = shops.get(pos);
            View view = holder.itemView;

            TextView titleView = view.findViewById(R.id.menu_header_title);
            titleView.setText(shop.title);

            TextView subtitleView = view.findViewById(R.id.menu_header_subtitle);
            subtitleView.setText(shop.address);

            ImageView logoView = view.findViewById(R.id.menu_header_logo);
            ProgressBar logoLoadingView = view.findViewById(R.id.menu_header_logo_loading);

            // The position is stored as the tag so a late logo result can tell whether this view
            // has since been bound to another row.
            logoView.setTag(pos);

            // Without a logo URL the shop's colour fills the logo area.
            if(shop.logoUrl == null || shop.logoUrl.isEmpty()) {
                logoView.setImageBitmap(null);
                logoView.setBackgroundColor(shop.color);
                logoView.setVisibility(View.VISIBLE);
                logoLoadingView.setVisibility(View.GONE);
            } else {
                // load shop logo
                Bitmap bitmap = shop.logo;
                // With no bitmap on the shop yet the spinner shows while the loader runs;
                // LogoApplyTask applies the result.
                if(bitmap == null) {
                    logoView.setVisibility(View.GONE);
                    logoLoadingView.setVisibility(View.VISIBLE);

                    ImageLoader.getInstance().load(homeActivity, shop.logoUrl, shop.lastModified, new LogoLoadListener(logoView, pos, shop, logoLoadingView));
                } else {
                    logoView.setImageBitmap(bitmap);
                    logoView.setVisibility(View.VISIBLE);
                    logoLoadingView.setVisibility(View.GONE);
                }
            }

            // load more when within the last 10 items
            if(pos > getItemCount() - 10 && loadingView.getVisibility() == View.GONE && !allLoaded) loadShops(false);
        }

        @NonNull
        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Every row uses the same layout.
            return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_account_employer, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            // Each call also sets the placeholders: empty view for a consumer with no shops
            // outside search, empty-search when search has text and no shops, search hint when
            // search has no text, login with no consumer outside search; all hide while
            // loadingView is VISIBLE or any shop is listed.
            int count = shops.size();

            emptyView.setVisibility(loadingView.getVisibility() == View.VISIBLE || count > 0 || searchActive || OrderGateway.getInstance().consumer == null ? View.GONE : View.VISIBLE);
            emptySearchView.setVisibility(loadingView.getVisibility() == View.VISIBLE || count > 0 || !searchActive || searchField == null || searchField.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            searchHintView.setVisibility(loadingView.getVisibility() == View.VISIBLE || count > 0 || !searchActive || (searchField != null && !searchField.getText().toString().isEmpty()) ? View.GONE : View.VISIBLE);
            loginView.setVisibility(loadingView.getVisibility() == View.VISIBLE || count > 0 || searchActive || OrderGateway.getInstance().consumer != null ? View.GONE : View.VISIBLE);

            return count;
        }

        /**
         * Carries the row's view, the position it was bound to, the shop and the spinner so the
         * loader's result can be applied back to that row.
         */
        class LogoLoadListener implements ImageLoader.ImageLoadCallback {

            final ImageView imageView;
            final int position;
            final Shop shop;
            final ProgressBar progressBar;

            LogoLoadListener(ImageView imageView, int position, Shop shop, ProgressBar progressBar) {
                super();
                this.imageView = imageView;
                this.position = position;
                this.shop = shop;
                this.progressBar = progressBar;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String error, String filename) {
                // The loader's result is posted to the UI thread before any view is changed.
                homeActivity.runOnUiThread(new LogoApplyTask(this, error, filename));
            }

            class LogoApplyTask implements Runnable {

                final LogoLoadListener listener;
                final String error;
                final String path;

                LogoApplyTask(LogoLoadListener listener, String error, String path) {
                    this.listener = listener;
                    this.error = error;
                    this.path = path;
                }

                @Override
                public void run() {
                    // Skips the update when the tag no longer equals the loaded position, meaning
                    // the view now shows another row.
                    if((int) listener.imageView.getTag() == listener.position) {
                        boolean invalid = true;
                        // error comes from the loader; null means the file at path is ready
                        // and is decoded to the view's measured width.
                        if(error == null) {
                            Bitmap bitmap = OrderGateway.getInstance().loadBitmap(homeActivity, path, listener.imageView.getMeasuredWidth());
                            if(bitmap != null) {
                                listener.imageView.setBackground(null);
                                listener.imageView.setImageBitmap(bitmap);
                                invalid = false;
                            }
                        }
                        // Reached on a loader error or when decoding gave no bitmap; the shop
                        // colour then stands in for the logo.
                        if(invalid) {
                            listener.imageView.setImageBitmap(null);
                            listener.imageView.setBackgroundColor(listener.shop.color);
                        }
                        // For a still-matching row the spinner is hidden in every outcome.
                        listener.imageView.setVisibility(View.VISIBLE);
                        listener.progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
