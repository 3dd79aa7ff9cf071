package net.melronex.ordernow.ui.scenes;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.account.AccountIntroFragment;
import net.melronex.ordernow.ui.scenes.account.AccountProfileFragment;
import net.melronex.ordernow.ui.scenes.checkout.OrderFragment;
import net.melronex.ordernow.ui.scenes.checkout.OrderIntroScene;
import net.melronex.ordernow.ui.scenes.menu.MenuFragment;
import net.melronex.ordernow.ui.scenes.menu.MenuScanFragment;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialLocationActivity;
import net.melronex.ordernow_capanno.R;

import org.json.JSONArray;
import org.json.JSONObject;

import push.PushMessaging;

/**
 * The app's host: a toolbar, the page of the selected tab and the bottom navigation with the menu,
 * order and account tabs. Each tab keeps its own stack of pages; the toolbar's search field, text
 * button and image button are offered to the page on top.
 */
public class HomeActivity extends BaseActivity {

    public static final int REQUEST_LOCATION_SETTINGS = 7001;

    public BottomNavigationView bottomNavigation;
    public View rootView;
    public boolean automaticScanner = true;
    public boolean orderingEnabled = true;

    private final HashMap<Integer, ArrayList<BaseFragment>> stacks = new HashMap<>();
    private int currentTab;
    private Toolbar toolbar;
    private TextView titleView;
    private EditText searchField;
    private Button button;
    private ImageButton imageButton;
    private boolean switchingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the pages live in the tabs' stacks, which are built anew here, so the fragment manager
        // restores none of them from a saved state
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        setUpToolbar();

        rootView = findViewById(R.id.home_root);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);
        searchField = findViewById(R.id.title_search);
        button = findViewById(R.id.toolbar_button);
        imageButton = findViewById(R.id.toolbar_imageButton);
        bottomNavigation = findViewById(R.id.navigation);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                BaseFragment page = topPage();

                if (!switchingPage && searchField.getVisibility() == View.VISIBLE && page != null && page.listener != null) {
                    page.listener.onFieldChanged(s.toString());
                }
            }
        });
        searchField.setOnEditorActionListener((view, actionId, event) -> {
            BaseFragment page = topPage();

            if (actionId == EditorInfo.IME_ACTION_SEARCH && page != null && page.listener != null) {
                page.listener.onFieldSubmitted(searchField.getText().toString());
                return true;
            }

            return false;
        });
        findViewById(R.id.title_searchCancel).setOnClickListener(view -> {
            BaseFragment page = topPage();
            setSearchMode(false);

            if (page != null && page.listener != null) {
                page.listener.onFieldChanged(null);
            }
        });

        OrderGateway gateway = OrderGateway.getInstance();
        gateway.ensureInitialized(this);
        gateway.loadConsumer(this);
        gateway.setCountListener(count -> runOnUiThread(() -> {
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.navigation_order);
            badge.setNumber(count);
            badge.setVisible(count > 0);
        }));
        // the push service's token names this device to the gateway
        gateway.deviceId = PushMessaging.getToken(this);
        PushMessaging.setReceiver(this::onPushMessage);
        // the gateway's requests may go out from here on
        gateway.ready = true;

        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        bottomNavigation.setSelectedItemId(R.id.navigation_menu);
        applyNavigationColors(null, gateway.venue != null ? gateway.venue.color : -1);

        if (gateway.isLocationPreferenceMissing(this)) {
            startActivity(new Intent(this, TutorialLocationActivity.class));
        }
    }

    /**
     * A pushed order notification goes to the gateway; when it concerns the open visit, the
     * device's unseen notifications of the venue are fetched, handled and marked seen. The gateway
     * tells the open order screen.
     */
    private void onPushMessage(JSONObject payload) {
        OrderGateway gateway = OrderGateway.getInstance();

        if (!gateway.handleNotification(payload) || gateway.venue == null) {
            return;
        }

        gateway.fetchNotificationInfo(this, gateway.consumer != null ? gateway.consumer.uid : null, gateway.venue.uid, null, (error, result) -> runOnUiThread(() -> {
            JSONArray notifications = result != null ? result.optJSONArray("notification") : null;
            ArrayList<String> seen = new ArrayList<>();

            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject notification = notifications.optJSONObject(i);

                if (notification != null && gateway.handleNotification(notification)) {
                    seen.add(notification.optString("nid"));
                }
            }

            gateway.markNotificationsSeen(this, seen, (sendError, done) -> {
            });
        }));
    }

    private BaseFragment createRoot(int tab) {
        if (tab == R.id.navigation_account) {
            return OrderGateway.getInstance().consumer != null ? new AccountProfileFragment() : new AccountIntroFragment();
        }

        if (tab == R.id.navigation_order) {
            return OrderGateway.getInstance().venue != null ? new OrderFragment() : new OrderIntroScene();
        }

        // a held venue shows its menu, as after its scan; on a shift the scan page checks in first
        Staff consumer = OrderGateway.getInstance().consumer;

        if (OrderGateway.getInstance().venue != null && (consumer == null || consumer.shiftStaffId == null || consumer.shiftUserId == null)) {
            return new MenuFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putBoolean("automatic_scanner", automaticScanner);
        BaseFragment scanner = new MenuScanFragment();
        scanner.setArguments(arguments);
        return scanner;
    }

    private ArrayList<BaseFragment> stack(int tab) {
        ArrayList<BaseFragment> stack = stacks.get(tab);

        if (stack == null) {
            stacks.put(tab, stack = new ArrayList<>());
            BaseFragment root = createRoot(tab);

            if (root != null) {
                stack.add(root);
            }
        }

        return stack;
    }

    private BaseFragment topPage() {
        ArrayList<BaseFragment> stack = stacks.get(currentTab);
        return stack != null && stack.size() > 0 ? stack.get(stack.size() - 1) : null;
    }

    private void showTab(int tab) {
        currentTab = tab;
        show(stack(tab).size() > 0 ? stack(tab).get(stack(tab).size() - 1) : null, false);
    }

    /**
     * Shows page in the container, offering it the toolbar's buttons and search field; with
     * rebuild a page already shown builds its view again.
     */
    private void show(BaseFragment page, boolean rebuild) {
        switchingPage = true;
        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
        imageButton.setVisibility(View.GONE);
        imageButton.setOnClickListener(null);
        setSearchMode(false);

        if (page != null) {
            if (page.handleButton(button)) {
                button.setVisibility(View.VISIBLE);
            }

            if (page.handleImageButton(imageButton)) {
                imageButton.setVisibility(View.VISIBLE);
            }

            if (page.listener != null) {
                setSearchMode(page.listener.validateField(searchField));
            }

            if (page.label != null) {
                setTitle(page.label);
            }
        }

        switchingPage = false;

        if (page == null) {
            androidx.fragment.app.Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);

            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            }

            setTitle(R.string.app_name);
        } else if (rebuild) {
            getSupportFragmentManager().beginTransaction().detach(page).commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(page).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitAllowingStateLoss();
        }
    }

    public void pushFragment(BaseFragment page) {
        stack(currentTab).add(page);
        show(page, false);
    }

    /**
     * Puts page in place of the page on top, or builds the page on top again when it is the same.
     */
    public void replaceFragment(BaseFragment page) {
        ArrayList<BaseFragment> stack = stack(currentTab);
        boolean same = stack.size() > 0 && stack.get(stack.size() - 1) == page;

        if (!same) {
            if (stack.size() > 0) {
                stack.remove(stack.size() - 1);
            }

            stack.add(page);
        }

        show(page, same);
    }

    public void popFragment() {
        ArrayList<BaseFragment> stack = stack(currentTab);

        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            show(stack.get(stack.size() - 1), false);
        }
    }

    /**
     * Leaves the page on top, as Back does, when the page allows it.
     */
    public void goBack() {
        BaseFragment page = topPage();

        if (page != null && !page.isAllowed()) {
            return;
        }

        if (stack(currentTab).size() > 1) {
            popFragment();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Drops the pages of tab; its root page is built anew when the tab shows.
     */
    public void resetTab(int tab) {
        stacks.remove(tab);

        if (tab == currentTab) {
            showTab(tab);
        }
    }

    /**
     * Makes page the root page of tab.
     */
    public void showNavigationFragment(BaseFragment page, int tab) {
        ArrayList<BaseFragment> stack = new ArrayList<>();
        stack.add(page);
        stacks.put(tab, stack);

        if (tab == currentTab) {
            show(page, false);
        }
    }

    public void setSearchMode(boolean searchMode) {
        titleView.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        searchField.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.title_searchCancel).setVisibility(searchMode ? View.VISIBLE : View.GONE);

        if (searchMode) {
            searchField.requestFocus();
        } else {
            // clearing the field is no search the page asked for
            boolean switching = switchingPage;
            switchingPage = true;
            searchField.setText("");
            switchingPage = switching;
        }
    }

    public void setSearchHint(String hint) {
        searchField.setHint(hint);
    }

    public void setSearchText(String text) {
        searchField.setText(text);
    }

    /**
     * Colours the bars for a venue: its logo, if any, in the toolbar, and its colour on the title
     * and the selected tab; -1 is the app's own colour.
     */
    public void applyNavigationColors(Drawable logo, int color) {
        int tint = color == -1 ? ContextCompat.getColor(this, R.color.colorPrimary) : color;
        toolbar.setLogo(logo);
        titleView.setTextColor(tint);
        ColorStateList states = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{tint, ContextCompat.getColor(this, R.color.secondaryLabelColor)});
        bottomNavigation.setItemIconTintList(states);
        bottomNavigation.setItemTextColor(states);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment page = topPage();

        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment page = topPage();

        if (page != null) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
