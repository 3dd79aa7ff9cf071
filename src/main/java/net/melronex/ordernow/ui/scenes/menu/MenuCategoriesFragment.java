/*
 * Shows one menu category as a list whose top-level rows are its subcategories and items, sorted
 * together; tapping a subcategory row expands that subcategory's own children and items inline
 * beneath it. The adapter maps each list position onto either the top-level list or the expanded
 * sublist, using the shared expandedPosition and subItems state that onItemClick changes before
 * forcing a full refresh. Tapping a nested subcategory opens a new instance of this fragment for
 * it. Tapping an item starts a quantity screen whose result adds the item to the order through
 * OrderGateway and flies copies of its icon toward the order tab. Icons are loaded on demand,
 * cached on the entries and released again in isAllowed.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.MenuCategory;
import net.melronex.ordernow.data.model.MenuEntry;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.data.model.PriceUnit;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;
import lib.shared.core.images.ImageLoader;

public class MenuCategoriesFragment extends BaseFragment implements CustomRecyclerView.OnItemClickListener {

    /**
     * Non-zero view types, because getItemViewType treats a base type of 0 as a plain row to
     * classify here, and any other base type as belonging to the base adapter.
     */
    private static final int VIEW_TYPE_ROOT = 11;
    private static final int VIEW_TYPE_SUB = 12;

    private CustomRecyclerView recyclerView;
    private CategoryAdapter adapter;
    private MenuCategory category;
    private ArrayList<MenuEntry> items;
    /**
     * Null while nothing is expanded. When the expanded category has no entries, it holds a single
     * null so that one placeholder row is shown.
     */
    private ArrayList<MenuEntry> subItems;
    /**
     * -1 means collapsed. Otherwise this is the index in items of the expanded category, which is
     * also its adapter position, since its sub rows come only after it.
     */
    private int expandedPosition = -1;
    /**
     * Set when an item row is tapped and read in onActivityResult to find the icon that the fly-in
     * animation starts from.
     */
    private View selectedView;
    private MenuItem selectedItem;

    /**
     * Builds rows from items plus the inline subItems block, so every position must be translated
     * with expandedPosition before indexing either list.
     */
    public class CategoryAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder>  {

        /**
         * Uses homeActivity at construction time; the adapter is only created in onCreateView,
         * once the fragment is attached.
         */
        private LayoutInflater inflater = LayoutInflater.from(homeActivity);

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Base holder is kept for any view type other than the two handled below.
            CustomRecyclerView.ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
            switch (viewType){
                case VIEW_TYPE_ROOT:
                    holder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_categories_root, parent, false));
                    break;
                case VIEW_TYPE_SUB:
                    holder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_categories_sub, parent, false));
                    break;
                default:
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final CustomRecyclerView.ItemViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            MenuEntry item = null;

            switch (viewType){
                case VIEW_TYPE_ROOT:
                    // Top-level rows after the expanded block are shifted down by the sub rows.
                    // With expandedPosition 2 and 3 sub rows, position 6 maps to items index 3.
                    if ((subItems != null) && (position > expandedPosition))
                        position -= subItems.size();
                    item = items.get(position);
                    break;
                case VIEW_TYPE_SUB:
                    // With expandedPosition 2, positions 3, 4 and 5 give sub indices 0, 1 and 2.
                    // The range check leaves item null for anything outside.
                    int subPosition = position - expandedPosition - 1;
                    if ((subPosition >= 0) && (subPosition < subItems.size()))
                        item = subItems.get(subPosition);
                    break;
                default:
                    break;
            }

            switch (viewType) {
                case VIEW_TYPE_ROOT:
                case VIEW_TYPE_SUB:
                    // A null item only comes from the placeholder added for an empty expanded
                    // category, and is shown as the "no items" message in the else branch.
                    if (item != null) {
                        ((TextView) holder.itemView.findViewById(R.id.category_title)).setText(item.name);
                        ((TextView) holder.itemView.findViewById(R.id.category_info)).setText(item.info);

                        // Tagging the icon with the URL before loading lets the callback detect
                        // that the view was rebound to another entry.
                        holder.itemView.findViewById(R.id.category_icon).setTag(item.imageUrl);
                        // A copy is displayed, so that recycling the cached bitmap in isAllowed
                        // does not affect a bitmap already on screen.
                        if (item.image != null && !item.image.isRecycled()) {
                            ((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(item.image.copy(Bitmap.Config.ARGB_8888, false));
                        } else if ((item.imageUrl != null) && (item.imageUrl.length() > 0)) {
                            ((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(null);
                            final MenuEntry finalItem = item;
                            ImageLoader.getInstance().load(homeActivity, item.imageUrl, item.imageVersion, new ImageLoader.ImageLoadCallback() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onResult(String error, String filePath) {
                                    ImageView iconView = holder.itemView.findViewById(R.id.category_icon);
                                    // The holder may have been rebound to another entry while loading
                                    if ((iconView != null) && (iconView.getTag() != null) && (((String) iconView.getTag()).compareTo(finalItem.imageUrl) == 0) && (filePath != null)) {
                                        // Decodes at 70 dp in pixels; on a density of 2.0 that is
                                        // 140. The result is cached on the entry, so later binds
                                        // skip the loader.
                                        finalItem.image = OrderGateway.getInstance().loadBitmap(homeActivity, filePath, (int) (homeActivity.getResources().getDisplayMetrics().density * 70.0f));
                                        iconView.setImageBitmap(finalItem.image.copy(Bitmap.Config.ARGB_8888, false));
                                    }
                                }
                            });
                        } else {
                            ((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageBitmap(null);
                        }

                        // Hides the info line for null or empty text so the title takes the space.
                        holder.itemView.findViewById(R.id.category_info).setVisibility(((item.info != null) && (!item.info.isEmpty())) ? View.VISIBLE : View.GONE);

                        if (item instanceof MenuCategory) {
                            ((TextView) holder.itemView.findViewById(R.id.category_price)).setText(null);
                            ((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(null);

                            // Only top-level category rows show the expand button. Here position
                            // is already the items index, so it matches the expanded row.
                            if (viewType == VIEW_TYPE_ROOT) {
                                holder.itemView.findViewById(R.id.category_expandButton).setVisibility(View.VISIBLE);
                                holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.GONE);
                                holder.itemView.setSelected(position == expandedPosition);
                                holder.itemView.findViewById(R.id.category_expandButton).setSelected(position == expandedPosition);
                            }
                            else {
                                holder.itemView.setSelected(false);
                                holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.GONE);
                            }
                        }
                        else {
                            // Any entry that is not a category is treated as a menu item.
                            MenuItem subItem = (MenuItem) item;

                            // price is split into whole units and a two-digit cents part.
                            // 1250 shows as the currency, "12" and the locale's decimal separator,
                            // followed by "50".
                            int price = subItem.price;
                            String unitLabel = "";

                            holder.itemView.setSelected(false);
                            // a row that showed a category before hid the price
                            holder.itemView.findViewById(R.id.category_priceHolder).setVisibility(View.VISIBLE);

                            // A unit is shown only when the item has a unit id set.
                            PriceUnit priceUnit = subItem.priceUnitId != null ? subItem.priceUnit : null;

                            // The quantity prefix is empty for a factor of 1 or when the item uses
                            // a quantity unit. A factor of 0.5 gives "0.5", and a factor of 2
                            // gives "2", so the unit label reads " / 2" followed by the unit
                            // symbol.
                            String unitQuantity = subItem.quantityFactor != 1 && !subItem.usesQuantityUnit ? (subItem.quantityFactor < 1 ? String.format(Locale.getDefault(), "%.1f", subItem.quantityFactor) : String.format(Locale.getDefault(), "%d", (long) subItem.quantityFactor)) : "";

                            if (priceUnit != null)
                                unitLabel = String.format(Locale.getDefault(), " / %s%s", unitQuantity, priceUnit.symbol);

                            ((TextView) holder.itemView.findViewById(R.id.category_price)).setText(String.format(Locale.getDefault(), "%s %d%c", OrderGateway.getInstance().venue.currency, (int) (price / 100.0f), new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator()));
                            ((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(String.format(Locale.getDefault(), "%02d%s", price % 100, unitLabel));

                            // The root layout is shared with category rows, so the expand button
                            // must be hidden again for items.
                            if (viewType == VIEW_TYPE_ROOT)
                                holder.itemView.findViewById(R.id.category_expandButton).setVisibility(View.GONE);
                        }

                    } else {
                        ((TextView) holder.itemView.findViewById(R.id.category_title)).setText(R.string.order_error_noItems);
                        ((TextView) holder.itemView.findViewById(R.id.category_price)).setText(null);
                        ((TextView) holder.itemView.findViewById(R.id.category_cents)).setText(null);
                        ((ImageView) holder.itemView.findViewById(R.id.category_icon)).setImageDrawable(null);
                        holder.itemView.findViewById(R.id.category_info).setVisibility(View.GONE);
                    }

                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Starts from the base adapter's own row count, then adds the top-level entries and
            // the expanded block, including the single null placeholder.
            int count = super.getItemCount();
            count += items.size();
            if (subItems != null) count += subItems.size();
            return count;
        }

        /**
         * A row is a sub row when it lies in the range expandedPosition + 1 through
         * expandedPosition + subItems.size(). Every other row with base type 0 is a top-level row.
         */
        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type == 0) {
                if ((expandedPosition >= 0) && (expandedPosition < items.size()) && (position > expandedPosition) && ((position - expandedPosition) <= subItems.size()))
                    type = VIEW_TYPE_SUB;
                else
                    type = VIEW_TYPE_ROOT;
            }

            return type;
        }

    }

    @Override
    public boolean isAllowed() {
        // Recycles the cached icons of this category's direct items and subcategories and clears
        // the references, so a later bind reloads them from ImageLoader. It returns true after
        // doing so.
        for (MenuItem item : category.items) {
            if (item.image != null && !item.image.isRecycled()) {
                Bitmap icon = item.image;
                item.image = null;
                icon.recycle();
            }
        }

        for (MenuCategory subcategory: category.children) {
            if (subcategory.image != null && !subcategory.image.isRecycled()) {
                Bitmap icon = subcategory.image;
                subcategory.image = null;
                icon.recycle();
            }
        }

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Uses the same position mapping as onBindViewHolder, so the tapped row resolves to the
        // entry it displays.
        int viewType = adapter.getItemViewType(position);
        MenuEntry item = null;

        switch (viewType){
            case VIEW_TYPE_ROOT:
                if ((subItems != null) && (position > expandedPosition))
                    position -= subItems.size();
                item = items.get(position);
                break;
            case VIEW_TYPE_SUB:
                // Turns the adapter position into an index into subItems. The null placeholder
                // yields a null item and the tap is ignored.
                position -= expandedPosition + 1;
                if ((position >= 0) && (position < subItems.size()))
                    item = subItems.get(position);
                break;
            default:
                break;
        }

        if (item != null) {
            if (item instanceof MenuCategory) {
                // Nested categories open in their own fragment, keyed by uid. Top-level categories
                // toggle inline expansion instead.
                if (viewType == VIEW_TYPE_SUB) {
                    MenuCategoriesFragment next = new MenuCategoriesFragment();
                    Bundle data = new Bundle();
                    data.putString("category_id", item.uid);
                    next.setArguments(data);
                    homeActivity.pushFragment(next);
                }
                else {
                    // Position is the items index here, so tapping the already expanded category
                    // collapses it.
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                        subItems = null;
                    }
                    else {
                        // Expanding another category replaces the previous block. The new
                        // category's items index equals its adapter position once the old sub rows
                        // are gone.
                        expandedPosition = position;
                        subItems = new ArrayList<>();
                        subItems.addAll(((MenuCategory) item).children);
                        subItems.addAll(((MenuCategory) item).items);
                        Collections.sort(subItems);
                        // Keeps one row for an empty category so it can show the "no items"
                        // message.
                        if (subItems.isEmpty()) subItems.add(null);
                    }

                    // Rows are inserted and removed at several places, so the whole list is
                    // rebound.
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // The tapped item and row are kept for onActivityResult. Request code 101 is
                // matched there.
                selectedItem = (MenuItem) item;
                selectedView = view;

                Intent intent = new Intent(homeActivity, QuantityActivity.class);
                intent.putExtra("item", selectedItem);
                homeActivity.startActivityForResult(intent, 101);
                homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Defaults apply when the result omits a value. Quantity defaults to 0, so nothing is
            // added.
            int course = data.getIntExtra("course", 1);
            int quantity = data.getIntExtra("quantity", 0);
            String notes = data.getStringExtra("notes");
            int[] location = data.getIntArrayExtra("src_position");
            ArrayList ingredients = (ArrayList) data.getSerializableExtra("ingredients");
            MenuItem item = (MenuItem) data.getSerializableExtra("item");
            // Looks up the entry with the same uid in the gateway's category, so addMenuItem
            // receives that instance rather than the one read from the result. If there is no
            // match, the returned one is used.
            MenuCategory category = OrderGateway.getInstance().categories.get(item.categoryId);
            if (category != null) {
                for (MenuItem source : category.items) {
                    if (source.uid.compareTo(item.uid) == 0) {
                        item = source;
                        break;
                    }
                }
            }

            // A quantity of 0 adds nothing and plays no animation.
            if (quantity > 0) {
                OrderGateway.getInstance().addMenuItem(homeActivity, item, quantity, course, notes, ingredients);

                ImageView categoryIcon = selectedView.findViewById(R.id.category_icon);

                // A reported source position is used only when the returned item differs from the
                // tapped one. Otherwise the animation starts at the tapped row's icon.
                if ((location == null) || (item.uid.compareTo(selectedItem.uid) == 0)) {
                    location = new int[2];
                    categoryIcon.getLocationInWindow(location);
                }

                final GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                // A corner radius of half the icon width turns a square icon's background into a
                // circle. The same drawable is shared by every flying copy.
                background.setCornerRadius(categoryIcon.getMeasuredWidth()/2);
                background.setColor(ContextCompat.getColor(homeActivity, R.color.systemBackground));

                // Breadth-first search for the order tab, the target of the fly-in animation
                final int[] destination = {0, 0};
                // Used as a FIFO queue: index 0 is scanned and then removed, and child groups are
                // appended at the end.
                ArrayList<ViewGroup> viewStack = new ArrayList<>();

                viewStack.add((ViewGroup) homeActivity.rootView);
                while (viewStack.size() > 0) {
                    View child;
                    for (int i = 0; i < viewStack.get(0).getChildCount(); i++) {
                        child = viewStack.get(0).getChildAt(i);
                        if (child.getId() == R.id.navigation_order) {
                            child.getLocationInWindow(destination);
                            // Clearing the queue ends the outer loop once the tab is found. If it
                            // is never found, destination stays at 0, 0.
                            viewStack.clear();
                            // Offsets the target so the icon's centre lands on the tab's centre.
                            destination[0] += child.getMeasuredWidth()/2 - categoryIcon.getMeasuredWidth()/2;
                            destination[1] += child.getMeasuredHeight()/2 - categoryIcon.getMeasuredHeight()/2;
                            break;
                        }
                        else if (child instanceof ViewGroup)
                            viewStack.add((ViewGroup) child);
                    }
                    // Guards against removing from the queue just cleared on a match.
                    if (!viewStack.isEmpty()) viewStack.remove(0);
                }

                final FrameLayout container = homeActivity.findViewById(R.id.container);
                int[] containerLocation = new int[2];
                // Copies are placed by margins inside this container, so each window position is
                // converted by subtracting the container's position.
                container.getLocationOnScreen(containerLocation);

                // Items with a unit factor other than 1, or quantities above 5, fly a single icon
                // instead of one per unit.
                if ((item.priceUnitId != null && item.quantityFactor != 1) || quantity > 5)
                    quantity = 1;

                // Each unit gets its own ImageView copy of the icon, laid over the list at the
                // start position.
                for (int i=0; i<quantity; i++) {
                    final ImageView imageView = new ImageView(homeActivity);
                    imageView.setBackground(background);
                    imageView.setImageDrawable(categoryIcon.getDrawable());
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(categoryIcon.getWidth(), categoryIcon.getHeight());
                    params.leftMargin = location[0] - containerLocation[0];
                    params.topMargin = location[1] - containerLocation[1];

                    container.addView(imageView, params);

                    final int[] finalLocation = location;
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // Moves linearly from the start to the destination, re-applying the
                            // margins on each frame. At interpolatedTime 0.5 the icon is halfway.
                            params.leftMargin = (int) (finalLocation[0] - containerLocation[0] + (destination[0] - finalLocation[0]) * interpolatedTime);
                            params.topMargin = (int) (finalLocation[1] - containerLocation[1] + (destination[1] - finalLocation[1]) * interpolatedTime);

                            imageView.requestLayout();
                        }
                    };
                    animation.setDuration(300);
                    // Copies start one after another. For quantity 3, the offsets are 500, 800 and
                    // 1100 ms, and each flight lasts 300 ms.
                    animation.setStartOffset(i * 300 + 500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // After arriving, the copy shrinks from full size to 0 over 300 ms.
                            Animation disposeAnimation = new Animation() {

                                @Override
                                protected void applyTransformation(float interpolatedTime, Transformation t) {
                                    float scale = 1.0f - interpolatedTime;
                                    imageView.setScaleX(scale);
                                    imageView.setScaleY(scale);

                                    imageView.requestLayout();
                                }
                            };
                            disposeAnimation.setDuration(300);
                            disposeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The copy is detached only after shrinking, so each added
                                    // view is removed again.
                                    container.removeView(imageView);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            imageView.startAnimation(disposeAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    imageView.startAnimation(animation);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first, so the view can be returned even when the fragment pops itself.
        View view = inflater.inflate(R.layout.fragment_menu_categories, container, false);

        Bundle data = getArguments();
        // Without a category id, or with an id the gateway does not know, the fragment pops itself
        // and returns the inflated view without setting up the list.
        if ((data == null) || (!data.containsKey("category_id"))) {
            homeActivity.popFragment();
            return view;
        }

        category = OrderGateway.getInstance().categories.get(data.getString("category_id"));
        if (category == null) {
            homeActivity.popFragment();
            return view;
        }

        // Stores the category name in the base fragment's label and shows it as the activity
        // title.
        String title = label = category.name;
        homeActivity.setTitle(title);

        items = new ArrayList<>();
        items.addAll(category.children);
        items.addAll(category.items);
        // Subcategories and items are merged and sorted with the entries' own ordering, so they
        // can interleave.
        Collections.sort(items);

        if (OrderGateway.getInstance().venue.session != null) {
            // Iterates backwards so removals do not shift indices that are still to be checked.
            // Only subcategories excluded for the venue's current session are dropped.
            for (int index = items.size() -1; index>=0; index--) {
                if ((items.get(index) instanceof MenuCategory) && (((MenuCategory) items.get(index)).excludedSessions.indexOf(OrderGateway.getInstance().venue.session.uid) != -1))
                    items.remove(index);
            }
        }

        // With nothing to show, the empty message replaces the list and no adapter is created.
        if (items.isEmpty()) {
            view.findViewById(R.id.menu_empty).setVisibility(View.VISIBLE);
            view.findViewById(R.id.menu_list).setVisibility(View.GONE);
        }
        else {
            recyclerView = view.findViewById(R.id.menu_list);
            adapter = new CategoryAdapter();
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
            recyclerView.setLayoutManager(layoutManager);
            // Routes row taps to onItemClick.
            recyclerView.setOnItemClickListener(this);
        }

        return view;
    }

}
