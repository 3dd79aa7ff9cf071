/*
 * Shows a venue's page as one RecyclerView grid under a venue header with segment buttons, all
 * read from the shared OrderGateway singleton. When the venue has no courses, the segments are the
 * menu categories, reviews (or a contact form in their place) and an info page with map, hours and
 * documents. With courses, for a consumer holding both shift ids, there is one segment per course
 * listing its tables, refreshed by a polling loop on the handler, and the menu once a table
 * session is set. MenuAdapter derives counts and view types from that state and selectedSegment,
 * so its three list methods must agree on offsets. Clicks return through onItemClick via tags set
 * while binding, and isAllowed keeps the user here until a checkout leaves the table.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.github.florent37.singledateandtimepicker.widget.WheelPicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import appkit.ui.util.ViewUtils;
import lib.shared.core.images.ImageLoader;
import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Course;
import net.melronex.ordernow.data.model.Document;
import net.melronex.ordernow.data.model.FormField;
import net.melronex.ordernow.data.model.MenuCategory;
import net.melronex.ordernow.data.model.MenuEntry;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.Review;
import net.melronex.ordernow.data.model.Shop;
import net.melronex.ordernow.data.model.TableInfo;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.scenes.account.LoginFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.OptionPicker;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_capanno.R;

import org.json.JSONObject;

import toolkit.common.core.network.Connector;

/**
 * Fields outlive onDestroyView, so selectedSegment, reviews, reviewsLoading and tableLeft carry
 * over to a rebuilt view. Views, adapter and layout manager are replaced in every onCreateView.
 */
public class MenuFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener {

    private CustomRecyclerView menuList;
    private GridLayoutManager layoutManager;
    private FrameLayout tableHolder;
    private LinearLayout segmentLayout;
    private Button[] segmentButtons;
    private LoadingView loadingView;

    /**
     * Set only after a successful checkout and not cleared anywhere in this class, so once true
     * every later isAllowed call lets navigation go on.
     */
    private boolean tableLeft = false;

    /**
     * Index into segmentButtons, -1 until the first view picks one. For the course setup it is
     * also the course index, so bindings read venue.courses.get(selectedSegment).
     */
    int selectedSegment = -1;
    MenuAdapter adapter;
    /**
     * Reviews for the reviews segment: filled by the fetch in selectSegment, and onActivityResult
     * puts a newly written one in front.
     */
    private ArrayList<Review> reviews = new ArrayList<>();
    /**
     * True while a review fetch is pending. getItemCount and getItemViewType then add a loading
     * row, and selectSegment won't start a second fetch.
     */
    private boolean reviewsLoading;
    /**
     * Runs the staff polling's delayed loads, so that they end with the view (onDestroyView).
     */
    final Handler handler = new Handler();

    /**
     * Returns tableLeft, which stays false until a checkout succeeds. On the menu segment it asks
     * to confirm leaving and checks out in the background, so this call still returns false and
     * the user must navigate again afterwards. On any other segment it only switches back to the
     * menu.
     */
    @Override
    public boolean isAllowed() {
        if(!tableLeft) {
            if(selectedSegment==0)
                homeActivity.showMessageWithButtons(getString(R.string.dialog_leaveTable), R.string.label_leave, (d,w)->{
                    loadingView.showMessage(R.string.menu_checkoutLoading);
                    // The checkout result is handled inside runOnUiThread because it hides the
                    // loading view, resets tabs and shows dialogs.
                    OrderGateway.getInstance().checkout(homeActivity, (error,success)->{
                        homeActivity.runOnUiThread(()->{
                            loadingView.hide();
                            // success must be non-null and true. A null error with a false or null
                            // success shows the generic request error instead.
                            if(error==null && success!=null && success) {
                                ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));
                                // From here on isAllowed returns true. Both tabs are reset and the
                                // navigation goes back to the app's primary colour instead of the
                                // venue's.
                                tableLeft = true;
                                homeActivity.resetTab(R.id.navigation_menu);
                                homeActivity.resetTab(R.id.navigation_order);
                                homeActivity.applyNavigationColors(null, ContextCompat.getColor(homeActivity, R.color.colorPrimary));
                            }
                            else if(error==null)
                                homeActivity.showMessageById(R.string.connector_requestError);
                            else
                                homeActivity.showMessage(error);
                        });
                    });
                },R.string.label_cancel,null);
            else selectSegment(0);
        }
        return tableLeft;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Row tags were set while binding: the index into menuEntries for categories, and the
        // table's index in the selected course for tables.
        int viewType = adapter.getItemViewType(position);

        if(viewType==101) {
            // category view
            MenuCategoriesFragment productsFragment = new MenuCategoriesFragment();
            Bundle bundle = new Bundle();
            // The tag is the menuEntries index, already past any categories hidden for the
            // session, not the adapter position.
            MenuEntry entry = OrderGateway.getInstance().menuEntries.get((int) view.getTag());
            bundle.putString("category_id", entry.uid);
            productsFragment.setArguments(bundle);
            homeActivity.pushFragment(productsFragment);
        }
        else if(viewType==121) {
            // table view
            TableInfo tableInfo = OrderGateway.getInstance().venue.courses.get(selectedSegment).tables.get((int) view.getTag());
            // The header's table holder gets the table's name. getItemCount shows that holder only
            // while venue.session is set, and the redraw lets count and view types follow whatever
            // selectTable changed.
            OrderGateway.getInstance().selectTable(tableInfo);
            ((TextView)tableHolder.findViewById(R.id.menu_header_table)).setText(tableInfo.name);

            adapter.notifyDataSetChanged();
        }
        else if(viewType==114 || viewType == 104) {
            // compose review view
            if(OrderGateway.getInstance().consumer==null) {
                // Without a consumer, login comes first. pendingCallback acts only on a login with
                // no error and a true result. If the venue still allows a review, the composer
                // opens with request code 10; otherwise a notice is shown and the second segment
                // is selected.
                OrderGateway.getInstance().pendingCallback = (loginError,loggedIn)->{
                    if(loginError==null && loggedIn) {
                        if(OrderGateway.getInstance().venue.canWriteReview) {
                            homeActivity.startActivityForResult(new Intent(homeActivity, ReviewComposerActivity.class), 10);
                            homeActivity.goBack();
                        }
                        else {
                            homeActivity.goBack();
                            homeActivity.showMessageById(R.string.menu_review_alreadySubmitted);
                            selectSegment(1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                LoginFragment loginFragment = new LoginFragment();
                homeActivity.pushFragment(loginFragment);
            }
            else startActivityForResult(new Intent(homeActivity, ReviewComposerActivity.class), 10);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with a "review" extra is used. The extra is a JSON string parsed by
        // Review.fromJson and put at the head of reviews, so it shows first. Any parse failure
        // shows the exception message instead.
        if(requestCode==10 && resultCode== Activity.RESULT_OK && data!=null && data.hasExtra("review")) {
            try {
                reviews.add(0, Review.fromJson(new JSONObject(data.getStringExtra("review"))));
                adapter.notifyDataSetChanged();
            }
            catch (Exception e) {
                homeActivity.showMessage(e.getMessage());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds list, header and segment buttons from OrderGateway.venue each time the view is
     * created, so the venue must already be loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // label belongs to BaseFragment; it and the activity title are set again for every new
        // view.
        label = homeActivity.getString(R.string.menu_title);
        homeActivity.setTitle(label);

        View view = inflater.inflate(R.layout.fragment_menu_home, container, false);

        loadingView = view.findViewById(R.id.menu_loading);
        menuList = view.findViewById(R.id.menu_list);
        // A new adapter per view, so its mapShown starts false and the map is added to the new
        // view too.
        adapter = new MenuAdapter();
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();

        // The initial 4 columns only last until the first layout pass, where the width-based count
        // below replaces them.
        layoutManager = new GridLayoutManager(homeActivity, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header row takes the full width. Every row of the non-menu segments also
                // takes it when the venue has no courses. Menu categories and tables take one cell
                // each.
                return position==0 || (OrderGateway.getInstance().venue.courses==null && selectedSegment!=0)?layoutManager.getSpanCount():1;
            }
        });
        menuList.setLayoutManager(layoutManager);
        float density = homeActivity.getResources().getDisplayMetrics().density;
        // Listening on the root view keeps the column count in step with rotation and size
        // changes.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = right-left;
                // One column per 110 dp, truncated. Example: a 1080 px wide view at density 3
                // gives 1080 / 330 = 3.27, so 3 columns; the count is only set when it differs.
                int spanCount = (int) (width/(density*110));
                if(layoutManager.getSpanCount()!=spanCount)
                    layoutManager.setSpanCount(spanCount);
            }
        });

        // The header is inflated against the list without attaching, then given to the list as its
        // header row below.
        LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.view_menu_header,menuList, false);

        Shop venue = OrderGateway.getInstance().venue;
        ((ImageView)headerView.findViewById(R.id.menu_header_logo))
                .setImageBitmap(venue.logo!=null? Bitmap.createBitmap(venue.logo):null);
        ((TextView) headerView.findViewById(R.id.menu_header_title)).setText(venue.title);
        ((TextView) headerView.findViewById(R.id.menu_header_title)).setTextColor(venue.color);
        ((TextView) headerView.findViewById(R.id.menu_header_subtitle)).setText(venue.subtitle);
        // The full-screen loading view, used while checking out, takes the venue colour like the
        // title.
        loadingView.setColor(venue.color);

        segmentLayout = headerView.findViewById(R.id.menu_segmented);
        tableHolder = headerView.findViewById(R.id.menu_header_tableHolder);
        // The back arrow next to the table name passes null to selectTable, resets the order tab
        // and recounts the list.
        tableHolder.findViewById(R.id.menu_header_tableBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderGateway.getInstance().selectTable(null);
                homeActivity.resetTab(R.id.navigation_order);
                adapter.notifyDataSetChanged();
            }
        });

        // Without a consumer holding both shift ids, the three fixed buttons from the header
        // layout are used. With both ids, the buttons are rebuilt from venue.courses and table
        // polling starts.
        if(OrderGateway.getInstance().consumer==null || OrderGateway.getInstance().consumer.shiftStaffId==null || OrderGateway.getInstance().consumer.shiftUserId==null) {
            segmentButtons = new Button[]{
                    headerView.findViewById(R.id.menu_segmented_menu),
                    headerView.findViewById(R.id.menu_segmented_reviews),
                    headerView.findViewById(R.id.menu_segmented_info)};
            // With a contact form the second button carries the form's name. That segment then
            // shows the form, and the reviews block moves into the info segment.
            if(OrderGateway.getInstance().contactForm !=null) {
                segmentButtons[1].setText(OrderGateway.getInstance().contactForm.name);
            }
        }
        else {
            // One equally weighted button per course. Each is tagged with the course uid so the
            // click handler can match it by tag when it has no id.
            segmentButtons = new Button[venue.courses.size()];
            segmentLayout.removeAllViews();
            int i=0;
            for(Course course : venue.courses) {
                Button button = (Button) inflater.inflate(R.layout.view_menu_segmented_control_button, segmentLayout, false);
                button.setTag(course.uid);
                button.setText(course.name);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                segmentLayout.addView(button, layoutParams);
                segmentButtons[i++] = button;
            }

            // Table polling starts after venue.tableUpdateInterval seconds (5 gives 5000 ms). Each
            // load schedules the next one.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadSelectedSegment();
                }
            }, OrderGateway.getInstance().venue.tableUpdateInterval*1000);
        }

        // Each click searches the buttons from the last down to the first. The match is by id when
        // the clicked view has one, otherwise by tag; tags compare by reference, which works
        // because the clicked view is itself one of the buttons. No match leaves i at -1, and
        // Math.max turns that into the first segment.
        for(Button button : segmentButtons) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = segmentButtons.length-1;
                    while(i>=0 &&
                            ((view.getId()!=View.NO_ID && view.getId()!=segmentButtons[i].getId()) ||
                            (view.getId()==View.NO_ID && view.getTag()!=segmentButtons[i].getTag())))
                        i--;
                    selectSegment(Math.max(0, i));
                }
            });
        }

        // The header becomes adapter row 0, which is why bindings and view types subtract one from
        // the position.
        menuList.setHeaderView(new CustomRecyclerView.ItemViewHolder(headerView));
        // selectedSegment survives a rebuilt view, so this restores the last segment; on first
        // creation -1 becomes 0. The new buttons start unselected, so selectSegment restyles them
        // even when the index is unchanged.
        selectSegment(Math.max(selectedSegment, 0));

        return view;
    }

    @Override
    public void onDestroyView() {
        // the polling ends with the view; the next view starts it again
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Row layout, counts and bindings all come from OrderGateway state and selectedSegment.
     * getItemCount, getItemViewType and onBindViewHolder each walk the same sections with the same
     * offsets, so adding or moving a section means changing all three together.
     */
    public class MenuAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private LayoutInflater inflater = LayoutInflater.from(homeActivity);
        /**
         * Medium local date for review bylines and plain date fields. The format below adds a
         * short time for date_time fields.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        private DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        /**
         * Keeps the map fragment from being added more than once per adapter. The map row is set
         * up only on its first binding.
         */
        private boolean mapShown;

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The base class's holder is kept for any view type not handled in this switch.
            CustomRecyclerView.ItemViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
            switch (viewType) {
                case 121 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_table, parent, false));
                    break;
                }
                case 101 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_item, parent, false));
                    break;
                }
                // The hours title (110), the reviews title (111) and the closing spacer (122)
                // share one layout; binding sets their text.
                case 110 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                }
                case 111 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                }
                case 122 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                }
                // 113 and 103 are the rating summary for 5 or fewer ratings, in the info and
                // reviews segments respectively.
                case 113:
                case 103 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review_no_rating, parent, false));
                    break;
                }
                case 105 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review_loading, parent, false));
                    break;
                }
                case 114 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review_compose_2, parent, false));
                    break;
                }
                case 104 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review_compose, parent, false));
                    break;
                }
                // 112 and 102 are the full rating summary for more than 5 ratings, in the info and
                // reviews segments respectively.
                case 112:
                case 102 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review_summary, parent, false));
                    break;
                }
                case 106 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_review, parent, false));
                    break;
                }
                case 107 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_map, parent, false));
                    break;
                }
                case 108 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_text, parent, false));
                    break;
                }
                case 109 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_hours, parent, false));
                    break;
                }
                case 115 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_title, parent, false));
                    break;
                }
                case 116 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_info_document, parent, false));
                    break;
                }
                case 117 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_contact_form_text, parent, false));
                    break;
                }
                case 118 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_contact_form_text_small, parent, false));
                    break;
                }
                case 119 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_contact_form_edittext, parent, false));
                    break;
                }
                case 120 : {
                    viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_menu_contact_form_submit, parent, false));
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomRecyclerView.ItemViewHolder holder, int adapterPosition) {
            // View type 1 keeps the adapter position. Every other type drops one for the header,
            // so position counts from the first row after it.
            int position = adapterPosition;
            int itemViewType = getItemViewType(position);

            position = itemViewType==1?position:position-1; // remove shop header

            if(itemViewType==121) {
                // position is the table's index in the selected course; it is also stored as the
                // row tag for onItemClick.
                TableInfo tableInfo = OrderGateway.getInstance().venue.courses.get(selectedSegment).tables.get(position);
                TextView textView = holder.itemView.findViewById(R.id.menu_table);

                int resource;
                // Concluded and paid shows as paid; new, seen or preparing as an open order; done,
                // or concluded but unpaid, as done; any other status as no order.
                if(tableInfo.status== Order.OrderStatus.Concluded && tableInfo.paid)
                    resource = R.drawable.menu_table_paid;
                else if (tableInfo.status== Order.OrderStatus.New ||
                        tableInfo.status==Order.OrderStatus.Seen ||
                        tableInfo.status== Order.OrderStatus.Preparing)
                    resource = R.drawable.menu_table_new;
                else {
                    resource = tableInfo.status== Order.OrderStatus.Done ||
                            tableInfo.status==Order.OrderStatus.Concluded ?
                            R.drawable.menu_table_done:R.drawable.menu_table_none;
                }

                textView.setBackground(ContextCompat.getDrawable(homeActivity,resource));
                textView.setText(tableInfo.name);
                holder.itemView.setTag(position);
            }
            else if(itemViewType==101) {
                int entryIndex = position;
                // Without a session the visible position is used directly as the entry index.
                if (OrderGateway.getInstance().venue.session != null) {
                    // map the visible position to the entry index, skipping categories hidden for the session
                    int index = 0;
                    while (index < OrderGateway.getInstance().menuEntries.size()) {
                        MenuEntry item = OrderGateway.getInstance().menuEntries.get(index);
                        // Example: entries A, B (excluded for this session) and C with visible
                        // position 1. A takes position to 0, B is skipped, C takes it to -1, so
                        // index 2 (C) is shown.
                        if (!(item instanceof MenuCategory) ||
                                ((MenuCategory) item).excludedSessions.indexOf(OrderGateway.getInstance()
                                        .venue.session.uid) == -1)
                            position--;
                        if (position == -1) {
                            entryIndex = index;
                            break;
                        }
                        index++;
                    }
                }

                final MenuEntry menuEntry = OrderGateway.getInstance().menuEntries.get(entryIndex);
                // The entry index, read back by onItemClick, replaces any tag the recycled row
                // had.
                holder.itemView.setTag(entryIndex);
                ((TextView)holder.itemView.findViewById(R.id.menu_title)).setText(menuEntry.name);
                // The image view is tagged with the URL so a late load result can check that this
                // recycled row still shows the same entry.
                holder.itemView.findViewById(R.id.menu_image).setTag(menuEntry.imageUrl);
                String url = menuEntry.imageUrl;

                // A cached bitmap that is not recycled is shown at once. Otherwise the view is
                // cleared and the image loaded by URL and version, or left blank when there is no
                // URL.
                if(menuEntry.image!=null && !menuEntry.image.isRecycled())
                    ((ImageView)holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(menuEntry.image!=null?
                        Bitmap.createBitmap(menuEntry.image):null);
                else if(url!=null && !url.isEmpty()) {
                    ((ImageView) holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(null);

                    ImageLoader.getInstance().load(homeActivity, menuEntry.imageUrl, menuEntry.imageVersion,
                        new ImageLoader.ImageLoadCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onResult(String error, String path) {
                                ImageView imageView = holder.itemView.findViewById(R.id.menu_image);
                                // A result is dropped when the row now shows another entry's URL
                                // or when no path came back.
                                if (imageView != null && imageView.getTag() != null &&
                                        ((String) imageView.getTag()).compareTo(menuEntry.imageUrl) == 0
                                        && path != null) {
                                    // Decoded at 70 dp (210 px at density 3) and cached on the
                                    // entry, so later bindings skip the load.
                                    int dp = 70;
                                    float density = homeActivity.getResources().getDisplayMetrics().density;
                                    menuEntry.image = OrderGateway.getInstance()
                                            .loadBitmap(homeActivity, path, (int) (dp * density));
                                    imageView.setImageBitmap(menuEntry.image != null ?
                                            Bitmap.createBitmap(menuEntry.image) : null);
                                }
                            }
                        });
                }
                else
                    ((ImageView) holder.itemView.findViewById(R.id.menu_image)).setImageBitmap(null);
            }
            else if(itemViewType==113) {
                // Only the info-segment variant hides its divider; the reviews-segment 103 keeps
                // it.
                holder.itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            else if(itemViewType==105) {
                // review loading view
                ((LoadingView) holder.itemView.findViewById(R.id.menu_review_loading))
                        .setColor(OrderGateway.getInstance().venue.color);
                ((LoadingView) holder.itemView.findViewById(R.id.menu_review_loading)).show();
            }
            else if(itemViewType==111) {
                ((TextView) holder.itemView.findViewById(R.id.text))
                        .setText(R.string.menu_segmented_reviews);
            }
            else if(itemViewType==114) {
                ((TextView) holder.itemView.findViewById(R.id.button))
                        .setTextColor(OrderGateway.getInstance().venue.color);
            }
            else if(itemViewType==110) {
                ((TextView) holder.itemView.findViewById(R.id.text))
                        .setText(R.string.menu_info_hours);
            }
            else if(itemViewType==122) {
                ((TextView) holder.itemView.findViewById(R.id.text))
                        .setText("\n\n");
            }
            else if(itemViewType==115) {
                ((TextView) holder.itemView.findViewById(R.id.text))
                        .setText(R.string.menu_info_documents);
            }
            else if(itemViewType==116) {
                // Undoes the info sections in order: map and text, then the reviews block that a
                // contact form moves here, then the hours title and rows.
                position -= 2;
                if(OrderGateway.getInstance().contactForm !=null)
                    position -= (OrderGateway.getInstance().venue.canWriteReview?1:0) + 2;
                if(OrderGateway.getInstance().venue.openingHours.length>0)
                    position -= OrderGateway.getInstance().venue.openingHours.length + 1;

                // Drops the documents title; a position past the documents leaves the row unbound.
                // Example with a contact form, composing allowed and two hours rows: adapter row
                // 10 gives 9, then 7, 4, 1 and finally 0, the first document.
                position--;
                if(position>=OrderGateway.getInstance().documents.size())
                    return;

                final Document document = OrderGateway.getInstance().documents.get(position);
                Button button = holder.itemView.findViewById(R.id.button);
                button.setTextColor(OrderGateway.getInstance().venue.color);
                button.setText(document.title);
                // The document URL is handed to whatever app handles ACTION_VIEW.
                button.setOnClickListener((v)->{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(document.url));
                    startActivity(intent);
                });
            }
            else if(itemViewType==109) {
                // Same offsets as for documents, stopping at the hours title, so position becomes
                // the row's index in openingHours, and then the weekday of its hours.
                position -= 2;

                if(OrderGateway.getInstance().contactForm !=null)
                    position -= (OrderGateway.getInstance().venue.canWriteReview?1:0) + 2;

                // Drops the hours title. With a contact form and composing allowed, adapter row 7
                // gives 6, then 4, 1 and 0, the first hours row.
                position--;
                String openingHours = OrderGateway.getInstance().venue.openingHours[position];
                // openingDays turns the row into a weekday index. 0 to 6 pick a weekday name; any
                // other value leaves the label empty.
                position = OrderGateway.getInstance().venue.openingDays.get(position);
                String hours = null;
                if(position==0)
                    hours = getString(R.string.weekday_0);
                else if(position==1)
                    hours = getString(R.string.weekday_1);
                else if(position==2)
                    hours = getString(R.string.weekday_2);
                else if(position==3)
                    hours = getString(R.string.weekday_3);
                else if(position==4)
                    hours = getString(R.string.weekday_4);
                else if(position==5)
                    hours = getString(R.string.weekday_5);
                else if(position==6)
                    hours = getString(R.string.weekday_6);

                ((TextView) holder.itemView.findViewById(R.id.menu_info_hours_label))
                        .setText(hours);
                ((TextView) holder.itemView.findViewById(R.id.menu_info_hours))
                        .setText(openingHours);
            }
            else if(itemViewType==108) {
                ((TextView) holder.itemView.findViewById(R.id.menu_info_text))
                        .setText(OrderGateway.getInstance().venue.text);
            }
            else if(itemViewType==107 && !mapShown) {
                // Set before anything else, so a later binding of a map row adds no second map
                // fragment.
                mapShown = true;

                final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The map goes into the row's holder through this fragment's child fragment
                // manager.
                transaction.replace(R.id.menu_info_mapHolder, mapFragment);
                transaction.commit();

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        holder.itemView.findViewById(R.id.menu_info_mapHolder).getLayoutParams();
                // Height is the smaller of half the list height and a 16:9 height for the width
                // capped at 500 dp. Example: a 1080 x 1800 list at density 3 gives min(900, 1080 /
                // 16 * 9 = 607.5), so 607 px.
                int maxHeight = menuList.getMeasuredHeight()/2;
                int maxWidth = menuList.getMeasuredWidth();
                float maxMapWidth = Math.min(maxWidth,
                        homeActivity.getResources().getDisplayMetrics().density*500);
                float maxMapHeight = maxMapWidth/16*9;
                params.height = (int) Math.min(maxHeight, maxMapHeight);

                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        Bitmap logo = OrderGateway.getInstance().venue.logo;
                        Bitmap marker = BitmapFactory.decodeResource(homeActivity.getResources(), R.drawable.map_marker);

                        Bitmap resultBitmap = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), marker.getConfig());
                        // The marker is treated as 50 units wide, and the logo is scaled into the
                        // square from 5 to 45 units. On a 100 px marker that is 10 to 90 px.
                        float logosize = marker.getWidth()/50f;
                        Canvas canvas = new Canvas(resultBitmap);
                        canvas.drawBitmap(marker, new Matrix(), null);
                        if(logo!=null)
                            canvas.drawBitmap(logo,
                                    new Rect(0, 0, logo.getWidth(), logo.getHeight()),
                                    new Rect((int)(5*logosize), (int)(5*logosize), (int)(45*logosize), (int)(45*logosize)),
                                    null);

                        LatLng venueLatLng = new LatLng(OrderGateway.getInstance().venue.latitude,
                                OrderGateway.getInstance().venue.longitude);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(venueLatLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resultBitmap));
                        googleMap.addMarker(markerOptions);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(venueLatLng, 14));
                    }
                });

                ((TextView)holder.itemView.findViewById(R.id.menu_info_address)).setText(
                        OrderGateway.getInstance().venue.address);
            }
            else if(itemViewType==120) {
                // contact form send view
                holder.itemView.findViewById(R.id.button).setOnClickListener(MenuFragment.this::onContactSubmit);
            }
            else if(itemViewType==119) {
                // contact form edit text view
                FormField field = OrderGateway.getInstance().contactForm.fields.get(position);

                float density = getResources().getDisplayMetrics().density;

                TextView textView = holder.itemView.findViewById(R.id.text);
                // Fields flagged by onContactSubmit get a red label until their first edit.
                textView.setTextColor(field.invalid ?
                        0xffff2222 : ContextCompat.getColor(homeActivity, R.color.secondaryLabelColor));
                textView.setText(field.label);

                EditText editText = holder.itemView.findViewById(R.id.edittext);
                editText.setHint(field.hint);

                // A recycled EditText still carries the watcher of the field it showed before. It
                // is removed so typing here does not write into that field.
                if(editText.getTag()!=null)
                    editText.removeTextChangedListener((TextWatcher) editText.getTag());
                editText.setTag(null);
                // A date or select field's focus listener goes too; those fields set their own.
                editText.setOnFocusChangeListener(null);

                // Multiline fields get no keyboard action, unlimited lines, a height of at least
                // 60 dp and none of the picker listeners.
                if(field.type!=null && field.type.compareTo("string_multiline")==0) {
                    editText.setImeOptions(EditorInfo.IME_ACTION_NONE);

                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMaxLines(Integer.MAX_VALUE);
                    editText.setMinHeight((int) (60*density));
                    editText.setOnClickListener(null);
                    editText.setOnEditorActionListener(null);
                    editText.setText(field.value);
                }
                else {
                    editText.setMinHeight(0);

                    // The keyboard action is Next only when a following field exists whose type is
                    // set and does not start with "text", that is another input; otherwise it is
                    // Done.
                    FormField nextField = position<OrderGateway.getInstance().contactForm.fields.size()-1?
                            OrderGateway.getInstance().contactForm.fields.get(position+1):null;
                    editText.setMaxLines(1);
                    editText.setImeOptions(nextField!=null && nextField.type!=null && !nextField.type.startsWith("text")?
                            android.view.inputmethod.EditorInfo.IME_ACTION_NEXT:android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

                    // Types starting with "date" use a picker dialog instead of typing.
                    // "date_time..." types show a days wheel with hours and minutes; the rest show
                    // year, month and day wheels.
                    if(field.type!=null && field.type.startsWith("date")) {
                        boolean calendar = field.type.startsWith("date_time");
                        // field.value holds the date in Connector.dateFormat and is shown in the
                        // local format. A value that fails to parse is cleared both on screen and
                        // in the field.
                        try {
                            Date date = null;
                            if(field.value!=null && !field.value.isEmpty())
                                date = Connector.dateFormat.parse(field.value);
                            editText.setText(date!=null?(calendar?dateTimeFormat:dateFormat).format(date):"");
                        }
                        catch (ParseException e) {
                            Log.e(MenuFragment.class.getName(), e.toString(), e);
                            editText.setText("");
                            field.value = "";
                        }
                        // Gaining focus drops it at once, hides the keyboard and fires the click,
                        // so the field opens the picker instead of taking typed text.
                        editText.setOnFocusChangeListener((focusedView, hasFocus) -> {
                            if(focusedView==editText && hasFocus) {
                                editText.clearFocus();
                                editText.requestLayout();

                                homeActivity.hideKeyboard();
                                editText.callOnClick();
                            }
                        });
                        editText.setOnClickListener(v -> {
                            int padding = (int) (20*density);

                            final SingleDateAndTimePicker singleDateAndTimePicker = new SingleDateAndTimePicker(homeActivity);

                            // Each wheel is read by reflection and given item align 4, and the
                            // Paint in WheelPicker's private field "i" gets the app font. Any
                            // missing field or null wheel is logged and that wheel skipped.
                            for(String fieldName : new String[]{"yearsPicker", "monthPicker", "daysOfMonthPicker", "daysPicker", "minutesPicker", "hoursPicker", "amPmPicker"})
                                try {
                                    Field wheelField = SingleDateAndTimePicker.class.getDeclaredField(fieldName);
                                    wheelField.setAccessible(true);
                                    WheelPicker picker = (WheelPicker) wheelField.get(singleDateAndTimePicker);
                                    if(picker!=null)
                                        picker.setItemAlign(4);
                                    Field paintField = WheelPicker.class.getDeclaredField("i");
                                    paintField.setAccessible(true);
                                    ((Paint)paintField.get(picker)).setTypeface(ResourcesCompat.getFont(homeActivity, R.font.custom_regular));
                                } catch (NoSuchFieldException | NullPointerException | IllegalAccessException e) {
                                    Log.e(MenuFragment.class.getName(), e.getLocalizedMessage(), e);
                                }

                            // Types that only start with "date_time" allow nothing before now and
                            // open on now; plain "date_time" has no such limit.
                            if(field.type.compareTo("date_time")!=0 && field.type.startsWith("date_time")) {
                                singleDateAndTimePicker.setMinDate(new Date());
                                singleDateAndTimePicker.setDefaultDate(new Date());
                            }

                            singleDateAndTimePicker.setVisibleItemCount(5);
                            singleDateAndTimePicker.setItemSpacing(padding);
                            singleDateAndTimePicker.setSelectorColor(OrderGateway.getInstance().venue.color);
                            // Minute steps follow the venue's timePrec.
                            singleDateAndTimePicker.setStepSizeMinutes(OrderGateway.getInstance().venue.timePrec);
                            singleDateAndTimePicker.setDisplayDays(calendar);
                            singleDateAndTimePicker.setDisplayDaysOfMonth(!calendar);
                            singleDateAndTimePicker.setDisplayYears(!calendar);
                            singleDateAndTimePicker.setDisplayMonths(!calendar);
                            singleDateAndTimePicker.setDisplayHours(calendar);
                            singleDateAndTimePicker.setDisplayMinutes(calendar);
                            singleDateAndTimePicker.setPadding(0, padding, 0, padding);
                            singleDateAndTimePicker.setSelectedTextColor(Color.WHITE);
                            singleDateAndTimePicker.setTextSize((int) editText.getTextSize());
                            singleDateAndTimePicker.setTextColor(ContextCompat.getColor(homeActivity, R.color.labelColor));
                            // Submit stores the picked date in Connector.dateFormat and rebinds
                            // this row to show it; cancel also rebinds. The dialog can't be
                            // dismissed otherwise. adapterPosition is the position at bind time.
                            AlertDialog dialog = homeActivity.showCustomViewDialog(singleDateAndTimePicker,R.string.label_submit, (d, w)->{
                                Date newDate = singleDateAndTimePicker.getDate();
                                field.value = Connector.dateFormat.format(newDate);
                                notifyItemChanged(adapterPosition);
                            }, R.string.label_cancel, (d, w)-> notifyItemChanged(adapterPosition));
                            dialog.setCancelable(false);

                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                        });
                    }
                    else if (field.type!=null && field.type.compareTo("select")==0) {
                        // field.content lists the options one per line. field.value is the chosen
                        // option's index as a string.
                        String values = field.content;
                        String entries[] = values!=null?values.split("\n"):new String[0];

                        editText.setOnClickListener(null);
                        // A null, empty or out-of-range index shows nothing. Example: with options
                        // "a\nb", value "1" shows b and value "2" shows empty.
                        editText.setText(field.value==null||field.value.isEmpty()||Integer.parseInt(field.value)<0||
                                Integer.parseInt(field.value)>=entries.length?"":entries[Integer.parseInt(field.value)]);
                        editText.setOnFocusChangeListener((focusedView, hasFocus) -> {
                            if(focusedView==editText && hasFocus) {
                                editText.clearFocus();
                                editText.requestLayout();

                                homeActivity.hideKeyboard();
                                editText.callOnClick();
                            }
                        });
                        editText.setOnClickListener(v -> {
                            int padding = (int) (20*density);

                            List<String> list = new ArrayList<>();
                            Collections.addAll(list, entries);

                            final OptionPicker optionPicker = new OptionPicker(homeActivity);
                            optionPicker.setData(list);
                            optionPicker.setVisibleItemCount(5);
                            optionPicker.setItemSpace(padding);
                            optionPicker.setCurtain(true);
                            // & binds before |, so this keeps the venue colour's RGB with alpha
                            // 0x34. Example: 0xFF3366CC becomes 0x343366CC.
                            optionPicker.setCurtainColor(0x34000000 | OrderGateway.getInstance().venue.color & 0x00ffffff);
                            optionPicker.setPadding(0, padding, 0, padding);
                            optionPicker.setSelectedItemTextColor(Color.WHITE);
                            optionPicker.setItemTextSize((int) editText.getTextSize());
                            optionPicker.setItemTextColor(ContextCompat.getColor(homeActivity, R.color.labelColor));

                            try {
                                Field paintField = WheelPicker.class.getDeclaredField("i");
                                paintField.setAccessible(true);
                                ((Paint)paintField.get(optionPicker)).setTypeface(ResourcesCompat.getFont(homeActivity, R.font.custom_regular));
                            }
                            catch (NoSuchFieldException | NullPointerException | IllegalAccessException e) {
                                Log.e(MenuFragment.class.getName(), e.getLocalizedMessage(), e);
                            }

                            optionPicker.setVisibleItemCount(5);
                            AlertDialog dialog = homeActivity.showCustomViewDialog(optionPicker,R.string.label_submit, (d, w)->{
                                // Stores the chosen index, the same form the text above is rebuilt
                                // from.
                                field.value = String.valueOf(optionPicker.getSelectedIndex());
                                notifyItemChanged(adapterPosition);
                            }, R.string.label_cancel, (d, w)->notifyItemChanged(adapterPosition));
                            dialog.setCancelable(false);

                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(OrderGateway.getInstance().venue.color);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(OrderGateway.getInstance().venue.color);
                        });
                    }
                    else {
                        // Other types are typed freely, with the keyboard suited to email, numeric
                        // or phone types.
                        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                        if(field.type!=null) {
                            if(field.type.compareTo("email")==0)
                                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            else if(field.type.compareTo("numeric")==0)
                                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            else if(field.type.compareTo("phone")==0)
                                inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_PHONE;
                        }
                        editText.setInputType(inputType);
                        editText.setOnClickListener(null);
                        editText.setText(field.value);
                    }
                }

                // Added only after the text is set, so binding fires neither method and keeps the
                // invalid flag and value as they were. The first edit clears the red label, and
                // every edit stores the trimmed text in field.value.
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        if(field.invalid) {
                            field.invalid = false;
                            textView.setTextColor(ContextCompat.getColor(homeActivity, R.color.secondaryLabelColor));
                        }
                    }
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        field.value = editable.toString().trim();
                    }
                };
                editText.addTextChangedListener(textWatcher);
                // Kept in the tag so the next binding of this EditText can remove it.
                editText.setTag(textWatcher);
            }
            else if(itemViewType==118 || itemViewType==117) {
                // contact form text view
                FormField field = OrderGateway.getInstance().contactForm.fields.get(position);
                ((TextView)holder.itemView.findViewById(R.id.text)).setText(field.content);
            }
            else if(itemViewType==106) {
                // review view
                Review review = reviews.get(position-1-(OrderGateway.getInstance().venue.canWriteReview?1:0));
                String name = String.format("%s - %s", review.author, dateFormat.format(review.date));
                ((TextView)holder.itemView.findViewById(R.id.menu_review_title)).setText(review.title);
                ((TextView)holder.itemView.findViewById(R.id.menu_review_name)).setText(name);
                ((ValutationView)holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(review.rating/10f);
                ((TextView)holder.itemView.findViewById(R.id.menu_review_text)).setText(review.text);
            }
            else if(itemViewType==112 || itemViewType==102) {
                // review summary view
                float rating = (float) (OrderGateway.getInstance().venue.rating/10f);
                ((TextView)holder.itemView.findViewById(R.id.menu_review_rating)).setText(String.format(Locale.getDefault(),"%.1f", rating));
                ((TextView)holder.itemView.findViewById(R.id.menu_review_counter)).setText(homeActivity.getString(R.string.menu_reviews_counter, OrderGateway.getInstance().venue.ratingCount));
                ((ValutationView)holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(rating);
                // The divider shows only in the reviews segment (102). Tapping opens
                // ReviewsActivity only from the info segment (112).
                holder.itemView.findViewById(R.id.divider).setVisibility(itemViewType!=102?View.GONE:View.VISIBLE);
                holder.itemView.setOnClickListener(itemViewType==112?
                        (View v)-> homeActivity.startActivity(new Intent(homeActivity, ReviewsActivity.class)):null);
            }
        }

        @Override
        public int getItemCount() {
            // Starts from the base count and adds this segment's rows. As a side effect it
            // switches the header between segment bar and table holder for venues with courses.
            int count = super.getItemCount();
            // Venues without courses and venues with a table session take this branch; courses
            // without a session get the table grid below. Without courses: the menu segment counts
            // entries, a contact form counts its fields plus submit, and reviews count summary,
            // compose row if allowed, reviews and a trailing loading row while fetching. While
            // fetching with no reviews yet, only summary and loading row remain.
            if(OrderGateway.getInstance().venue.courses==null || OrderGateway.getInstance().venue.session!=null) {
                // With a table session the segment bar is hidden and the table name shown. There
                // is one row per menu entry, less each category excluded for this session.
                if(OrderGateway.getInstance().venue.courses!=null) {
                    segmentLayout.setVisibility(View.GONE);
                    tableHolder.setVisibility(View.VISIBLE);
                    count += OrderGateway.getInstance().menuEntries.size();
                    for(MenuEntry item : OrderGateway.getInstance().menuEntries)
                        if(item instanceof MenuCategory &&
                                ((MenuCategory) item).excludedSessions.indexOf(OrderGateway.getInstance().venue.session.uid)!=-1)
                            count--;
                }
                else if(selectedSegment==0)
                    count += OrderGateway.getInstance().menuEntries.size();
                else if(selectedSegment==1 && OrderGateway.getInstance().contactForm !=null)
                    count += 1 + OrderGateway.getInstance().contactForm.fields.size();
                else if(selectedSegment==1) {
                    // review summary +
                    // review compose +
                    // review loading
                    if(!reviewsLoading)
                        count += 1 + (OrderGateway.getInstance().venue.canWriteReview?1:0) + reviews.size();
                    else count += reviews.isEmpty()?2:1+(OrderGateway.getInstance().venue.canWriteReview?1:0) + reviews.size() + 1;
                }
                else {
                    // map +
                    // address +
                    // reviews section +
                    // reviews summary +
                    // compose review
                    count += 2;
                    // Info segment: map and text rows are already counted. A contact form moves
                    // the reviews title, summary and compose row here, for example 2 + 1 = 3 when
                    // composing is allowed.
                    if(OrderGateway.getInstance().contactForm !=null)
                        count += 2 + (OrderGateway.getInstance().venue.canWriteReview ?1:0);

                    // Hours and documents each add a title plus one row per item, and nothing when
                    // empty.
                    if(OrderGateway.getInstance().venue.openingHours.length>0)
                        count += 1 + OrderGateway.getInstance().venue.openingHours.length;

                    if(OrderGateway.getInstance().documents.size()>0)
                        count += 1 + OrderGateway.getInstance().documents.size();

                    // The closing spacer row, type 122.
                    count += 1;
                }
            }
            else {
                segmentLayout.setVisibility(View.VISIBLE);
                tableHolder.setVisibility(View.GONE);
                // Table grid: one cell per table of the selected course, none if the index is past
                // the course list.
                count += OrderGateway.getInstance().venue.courses.size()>selectedSegment?OrderGateway.getInstance().venue.courses.get(selectedSegment).tables.size():0;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Only rows the base class reports as 0 are typed here; any other value it returns is
            // kept as is.
            int viewType = super.getItemViewType(position);

            if(viewType==0) {
                position--; // remove shop header
                // Order matters: courses without a session give tables; courses with a session, or
                // the menu segment, give categories.
                if(OrderGateway.getInstance().venue.courses!=null && OrderGateway.getInstance().venue.session==null)
                    viewType = 121;
                else if((OrderGateway.getInstance().venue.courses!=null && OrderGateway.getInstance().venue.session!=null) || selectedSegment==0)
                    viewType = 101;
                else if(selectedSegment==1 && OrderGateway.getInstance().contactForm !=null) {
                    // Past the last field comes the submit row. "text" and "text_small" fields are
                    // static text, and every other type, null included, is an input.
                    String fieldType = position<OrderGateway.getInstance().contactForm.fields.size()?
                        OrderGateway.getInstance().contactForm.fields.get(position).type:null;
                    viewType = fieldType!=null?
                            (fieldType.compareTo("text")==0?117:
                                    (fieldType.compareTo("text_small")==0?118:119)):120;
                }
                else if(selectedSegment==1) {
                    // Reviews segment: the summary comes first (the full one above 5 ratings).
                    // Next comes the compose row when allowed, hidden while a first fetch has
                    // nothing yet. Then the reviews follow, and anything left is the loading row.
                    if(position==0)
                        viewType = OrderGateway.getInstance().venue.ratingCount>5?102:103;
                    else if(position==1 && OrderGateway.getInstance().venue.canWriteReview && (reviews.size()>0 || !reviewsLoading))
                        viewType = 104;
                    else if(((OrderGateway.getInstance().venue.canWriteReview && position>1) || (!OrderGateway.getInstance().venue.canWriteReview && position>=1)) &&
                            position < reviews.size() + 1 + (OrderGateway.getInstance().venue.canWriteReview ?1:0))
                        viewType = 106;
                    else viewType = 105;
                }
                else {
                    if(position==0)
                        viewType = 107;
                    else if(position==1)
                        viewType = 108;
                    else {
                        // With a contact form the reviews block takes rows 2 to 4. Later rows
                        // shift back so the next section again starts at 2; with composing
                        // allowed, row 5 becomes 2. Setting position to -1 keeps the checks below
                        // from matching.
                        if (OrderGateway.getInstance().contactForm != null) {
                            if (position == 2) {
                                viewType = 111;
                                position = -1;
                            } else if (position == 3) {
                                viewType = OrderGateway.getInstance().venue.ratingCount > 5 ? 112 : 113;
                                position = -1;
                            } else if (position == 4 && OrderGateway.getInstance().venue.canWriteReview) {
                                viewType = 114;
                                position = -1;
                            } else
                                position -= 2 + (OrderGateway.getInstance().venue.canWriteReview ?1:0);
                        }

                        // Hours use the same pattern: row 2 is the title, then one row per entry,
                        // and later rows shift past them.
                        if (position > 1 && OrderGateway.getInstance().venue.openingHours.length > 0) {
                            if (position == 2) {
                                viewType = 110;
                                position = -1;
                            } else if (position - 3 < OrderGateway.getInstance().venue.openingHours.length) {
                                viewType = 109;
                                position = -1;
                            } else
                                position -= 1 + OrderGateway.getInstance().venue.openingHours.length;
                        }

                        // Documents follow the same pattern after the hours.
                        if (position > 1 && OrderGateway.getInstance().documents.size() > 0) {
                            if (position == 2) {
                                viewType = 115;
                                position = -1;
                            } else if (position - 3 < OrderGateway.getInstance().documents.size()) {
                                viewType = 116;
                                position = -1;
                            } else
                                position -= 1 + OrderGateway.getInstance().documents.size();
                        }

                        // Whatever is still past the sections is the closing spacer.
                        if (position > 1) {
                            viewType = 122;
                        }
                    }
                }
            }

            return viewType;
        }
    }

    /**
     * Checks fields in order. An empty mandatory input is flagged and the loop goes on, so all of
     * them turn red. An email that fails Patterns.EMAIL_ADDRESS is flagged and ends the loop, and
     * its message replaces any earlier one.
     */
    public void onContactSubmit(View view) {
        homeActivity.hideKeyboard();
        int messageId = 0;

        for(FormField field : OrderGateway.getInstance().contactForm.fields) {
            // Mandatory rows whose type is null or starts with "text" are static text that holds
            // no value, so they are skipped.
            if(field.mandatory && (field.value==null || field.value.isEmpty()) && (field.type==null || field.type.startsWith("text")))
                continue;
            if(field.mandatory && (field.value==null || field.value.isEmpty()) && (field.type!=null && !field.type.startsWith("text"))) {
                messageId = R.string.dialog_fillMandatoryContactFormFields;
                field.invalid = true;
            }
            else if(field.type!=null && field.type.compareTo("email")==0
                    && field.value!=null && !field.value.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(field.value).matches()) {
                messageId = R.string.dialog_emailNotValid;
                field.invalid = true;
                break;
            }
        }

        // On any failure one message is shown and the list redrawn so flagged labels turn red;
        // nothing is sent.
        if(messageId!=0) {
            homeActivity.showMessageById(messageId);
            adapter.notifyDataSetChanged();
        }
        else {
            // The spinner sits in the submit row next to the button. The button becomes INVISIBLE
            // rather than GONE, so the row keeps its size.
            LoadingView buttonLoading = ((ViewGroup) view.getParent()).findViewById(R.id.loading);
            buttonLoading.setColor(OrderGateway.getInstance().venue.color);
            buttonLoading.show();
            view.setVisibility(View.INVISIBLE);

            // The result is handled on the UI thread. An error is shown. A message is shown and
            // the list redrawn from its dialog's listener; with neither, the list is redrawn at
            // once.
            OrderGateway.getInstance().submitContactForm(homeActivity, OrderGateway.getInstance().contactForm, (error, message) -> {
                homeActivity.runOnUiThread(()->{
                    buttonLoading.hide();
                    view.setVisibility(View.VISIBLE);

                    if(error!=null)
                        homeActivity.showMessage(error);
                    else if(message!=null)
                        homeActivity.showMessageWithListener(message, (dialog,which)-> adapter.notifyDataSetChanged());
                    else adapter.notifyDataSetChanged();
                });
            });
        }
    }

    /**
     * Selects a segment, restyles the buttons and redraws; for venues without courses it may also
     * start the review fetch.
     */
    public void selectSegment(int position) {
        homeActivity.hideKeyboard();
        // An index past the buttons falls back to the first; for example a kept index of 3 with
        // only 2 buttons gives 0.
        if(position>=segmentButtons.length)
            position = 0;
        // Restyles only when the index changes or its button isn't selected yet, as with the fresh
        // buttons of a rebuilt view.
        if(selectedSegment!=position || (segmentButtons.length>position && !segmentButtons[position].isSelected())) {
            selectedSegment = position;
            for(int i=0; i<segmentButtons.length; i++)
                if(i==selectedSegment) {
                    segmentButtons[i].setSelected(true);
                    Typeface typeFace = ResourcesCompat.getFont(homeActivity, R.font.custom_regular);
                    segmentButtons[i].setTypeface(typeFace);
                    // The background must be a StateListDrawable. After setSelected, its current
                    // state's first layer, when it is a GradientDrawable, gets a 3 dp stroke (9 px
                    // at density 3) in the venue colour.
                    StateListDrawable stateListDrawable = (StateListDrawable) segmentButtons[i].getBackground();
                    if (stateListDrawable.getCurrent() instanceof LayerDrawable &&
                            ((LayerDrawable) stateListDrawable.getCurrent()).getDrawable(0) instanceof GradientDrawable) {
                        LayerDrawable layerDrawable = (LayerDrawable) stateListDrawable.getCurrent();
                        ((GradientDrawable) layerDrawable.getDrawable(0)).setStroke((int) (3 * getResources().getDisplayMetrics().density),
                                OrderGateway.getInstance().venue.color);
                    }
                }
                else {
                    segmentButtons[i].setSelected(false);
                    Typeface typeFace = ResourcesCompat.getFont(homeActivity, R.font.custom_light);
                    segmentButtons[i].setTypeface(typeFace);
                }

            // Reviews are fetched only while the list is empty and no fetch is pending. The fetch
            // runs only for customers on the reviews segment, with no contact form, and with more
            // than 5 reviews. With 5 or fewer, the summary stands alone.
            if(OrderGateway.getInstance().venue.courses==null && selectedSegment==1 &&
                    OrderGateway.getInstance().contactForm ==null && reviews.size()==0 && !reviewsLoading && OrderGateway.getInstance().venue.ratingCount>5) {
                reviewsLoading = true;
                OrderGateway.getInstance().fetchUserReviews(homeActivity, OrderGateway.getInstance().venue, null, false,
                        new OrderGateway.ResultCallback<ArrayList<Review>>() {
                    @Override
                    public void onResult(final String error, final ArrayList<Review> reviewList) {
                        homeActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reviewsLoading = false;
                                // reviewsLoading drops in every case, so the loading row goes. An
                                // error or a null list shows the error text instead of adding
                                // reviews.
                                if(error!=null || reviewList==null)
                                    homeActivity.showMessage(error);
                                else reviews.addAll(reviewList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
            // Redraws for the new segment; the fetch callback redraws again when its reviews
            // arrive.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Staff polling loop. It stops when the venue or the staff credentials are gone, when the
     * selected segment has no course, or with the view.
     */
    public void loadSelectedSegment() {
        // Without a session, an update of the selected course's tables is requested, and
        // SegmentLoadCallback posts the next round. With a session no request is made; the check
        // repeats after the interval.
        if (OrderGateway.getInstance().venue != null &&
                OrderGateway.getInstance().consumer != null && OrderGateway.getInstance().consumer.shiftStaffId != null &&
                OrderGateway.getInstance().consumer.shiftUserId != null) {
            if(OrderGateway.getInstance().venue.session == null) {
                if (OrderGateway.getInstance().venue.courses.size() > selectedSegment) {
                    final Course selectedCourse = OrderGateway.getInstance().venue.courses.get(selectedSegment);
                    // The course is passed along so the answer can be matched against whichever
                    // course is selected when it arrives.
                    OrderGateway.getInstance().updateShiftTables(homeActivity,
                            selectedCourse, new SegmentLoadCallback(this, selectedCourse));
                }
            }
            else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSelectedSegment();
                    }
                }, OrderGateway.getInstance().venue.tableUpdateInterval*1000);
            }
        }
    }
}
