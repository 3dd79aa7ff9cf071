/*
 * Shows a swipeable pager of quantity pages for menu items and returns the current page's choices
 * to the caller. When the intent's quantity is 0, the pager spans every item from OrderGateway.
 * Otherwise it holds only the passed item, seeded with its course, notes and ingredients. Pages
 * are built through a position-keyed cache, which onSubmitClick later reads to find the page on
 * screen. The result carries that page's fields plus the original index and the submit view's
 * window position.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow_capanno.R;

public class QuantityActivity
    extends
        BaseActivity
{
    private int itemIndex;
    private ArrayList<MenuItem> items;
    /**
     * Pages by pager position; onSubmitClick relies on the current page being present here.
     */
    protected HashMap<Integer, QuantityFragment> fragmentCache;

    private ViewPager2 viewPager;
    private FragmentStateAdapter pagerAdapter;

    public QuantityActivity() {
        items = new ArrayList<>();
        fragmentCache = new HashMap<>();
    }

    public void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_quantity);

        getWindow().setStatusBarColor(OrderGateway.getInstance().venue.color);

        Intent intent = getIntent();
        // Without an "item" extra the screen closes with no result.
        if (intent != null && intent.hasExtra("item")) {
            itemIndex = intent.getIntExtra("index", 0);
            int course = intent.getIntExtra("course", 0);
            int quantity = intent.getIntExtra("quantity", 0);
            String notes = intent.getStringExtra("notes");

            MenuItem item = (MenuItem) intent.getSerializableExtra("item");

            @SuppressWarnings("unchecked")
            ArrayList<Ingredient> ingredients = (ArrayList<Ingredient>) intent.getSerializableExtra("ingredients");
            // Quantity 0 pages through all items, to add a new one; any other quantity edits just
            // the passed item.
            if (quantity == 0)
                items.addAll(OrderGateway.getInstance().items);
            else
                items.add(item);

            pagerAdapter = new FragmentStateAdapter(this) {
                @NonNull
                @Override
                public Fragment createFragment(int position) {
                    QuantityFragment page;
                    if (fragmentCache.containsKey(position)) {
                        page = fragmentCache.get(position);
                    } else {
                        // Only a single-item pager receives the passed quantity, course, notes and
                        // ingredients; in the full list each page starts at quantity 1, course 1,
                        // no notes and null ingredients.
                        page = new QuantityFragment(
                                items.get(position),
                                items.size() == 1 ? quantity : 1,
                                items.size() == 1 ? course : 1,
                                items.size() == 1 ? notes : "",
                                items.size() == 1 ? ingredients : null
                        );
                    }
                    // Keep only the cached pages closest to the current one
                    ArrayList<Integer> keys = new ArrayList<>(fragmentCache.keySet());
                    int cursor = viewPager.getCurrentItem();
                    // Sorted nearest first. The loop removes every key after the 11th, so with the
                    // cursor at 20 and keys 0 to 30, only 15 to 25 remain before the new page is
                    // added.
                    Collections.sort(keys, (first, second) -> Math.abs(cursor - first) - Math.abs(cursor - second));
                    for (int i = keys.size() - 1; i > 10; i--) {
                        fragmentCache.remove(keys.get(i));
                    }
                    if (!fragmentCache.containsKey(position)) {
                        fragmentCache.put(position, page);
                    }
                    // Each page gets the pager's current size, and a page whose view already
                    // exists is re-laid out with it.
                    page.measuredWidth = viewPager.getMeasuredWidth();
                    page.measuredHeight = viewPager.getMeasuredHeight();
                    if (page.rootView != null) {
                        page.rootView.requestLayout();
                    }
                    return page;
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };

            viewPager = findViewById(R.id.viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Hides the keyboard while a swipe moves away from the current page, so notes
                    // input does not stay open over another item.
                    if (position != viewPager.getCurrentItem()) {
                        hideKeyboard();
                    }
                }
            });

            // Opens on the page whose item name matches the passed item, without animation; if
            // none matches, the pager stays on page 0.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).name.compareTo(item.name) == 0) {
                    viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onSubmitClick(View view) {
        // A current page missing from the cache ends the screen without setting a result.
        QuantityFragment page = fragmentCache.get(viewPager.getCurrentItem());
        if (page != null) {
            Intent results = new Intent();
            results.putExtra("course", page.course);
            results.putExtra("index", itemIndex);
            results.putExtra("quantity", page.quantity);
            results.putExtra("notes", page.notesView.getText().toString());
            results.putExtra("item", page.item);
            results.putExtra("ingredients", page.ingredients);
            // The submit view must be non-null, since its window position is sent as
            // "src_position".
            int[] location = new int[2];
            view.getLocationInWindow(location);
            results.putExtra("src_position", location);
            setResult(Activity.RESULT_OK, results);
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else {
            finish();
        }
    }
}
