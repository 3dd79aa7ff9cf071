/*
 * Lets the user pick extra ingredients for a menu item and hands the chosen list back to the
 * caller. It reads two serialized ingredient lists from the launching intent. It keeps three views
 * of them in step: the chosen ingredients, their names, and the rows currently shown. Row taps
 * toggle selection, enforcing per-group limits along the way. Typing in the search field rebuilds
 * the shown rows from the two source lists. Confirming returns the chosen list with RESULT_OK;
 * backing out without changes returns RESULT_CANCELED.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow_capanno.R;

public class MenuIngredientsActivity
    extends
        BaseActivity
    implements
        TextWatcher
{
    /**
     * Names of the ingredients in selectedIngredients, kept in step with it so that unselected
     * ingredients can be excluded by a quick name lookup.
     */
    private ArrayList<String> selectedNames;
    private ArrayList<Ingredient> allIngredients;
    private ArrayList<Ingredient> selectedIngredients;
    /**
     * Rows backing the adapter: chosen ingredients first, then every other ingredient whose name
     * is not chosen, filtered by the current search text.
     */
    private ArrayList<Ingredient> visibleIngredients;

    private IngredientsAdapter adapter;
    private EditText searchInput;
    private CustomRecyclerView ingredientsList;

    /**
     * Set on any ingredient row tap, so that backing out asks whether to keep the edits.
     */
    private boolean hasChanges = false;

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * With pending edits, shows a dialog. Confirm submits. Close goes through onCancelClick, which
     * clears hasChanges and calls back here, so the second pass takes the cancel branch.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        if (hasChanges) {
            showMessageWithButtons(
                    getString(R.string.menu_quantity_ingredients_back),
                    R.string.label_confirm,
                    (dialog, which) -> this.onSubmitClick(null),
                    R.string.label_close,
                    (dialog, which) -> this.onCancelClick(null)
                );
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    public void onCancelClick(View view) {
        hasChanges = false;
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_ingredients);

        setUpToolbar();
        CustomToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                    OrderGateway.getInstance().venue.color, PorterDuff.Mode.SRC_ATOP
            );
        }

        // Both lists are required; without them the screen closes at once and no result is set.
        Intent intent = getIntent();
        if (
            !intent.hasExtra("ingredients") ||
            !intent.hasExtra("ingredients_all")
        ) {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            return;
        }

        allIngredients = (ArrayList<Ingredient>)intent.getSerializableExtra("ingredients_all");
        selectedIngredients = (ArrayList<Ingredient>)intent.getSerializableExtra("ingredients");
        // Ingredients that are neither addable nor included cannot be toggled, so they are dropped
        // from both lists before any row is built; walking backwards keeps indexes valid while
        // removing.
        for (int i = selectedIngredients.size() - 1; i >= 0; i--) {
            if (!selectedIngredients.get(i).addable &&
                !selectedIngredients.get(i).included
            ) {
                selectedIngredients.remove(i);
            }
        }
        for (int i = allIngredients.size() - 1; i >= 0; i--) {
            if (!allIngredients.get(i).addable &&
                !allIngredients.get(i).included
            ) {
                allIngredients.remove(i);
            }
        }
        selectedNames = new ArrayList<>();
        for (Ingredient ingredient : selectedIngredients) {
            selectedNames.add(ingredient.name);
        }
        // Chosen entries come first as the same objects held in selectedIngredients, so toggling a
        // visible row changes the chosen entry directly.
        visibleIngredients = new ArrayList<>(selectedIngredients);
        for (Ingredient ingredient : allIngredients) {
            if (selectedNames.indexOf(ingredient.name) == -1) {
                visibleIngredients.add(ingredient);
            }
        }

        ingredientsList = findViewById(R.id.menu_ingredients_list);
        ingredientsList.setLayoutManager(
            new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        );
        adapter = new IngredientsAdapter();
        ingredientsList.setAdapter(adapter);

        ingredientsList.setFooterView(
            new CustomRecyclerView.ItemViewHolder(
                LayoutInflater
                    .from(this)
                    .inflate(R.layout.view_ingredients_list_submit, ingredientsList,false)
                )
            );
        // Only rows of view type 0 are ingredients, and their positions index straight into
        // visibleIngredients; other types, such as the submit footer, are ignored.
        ingredientsList.setOnItemClickListener((view, position) -> {
            if (adapter.getItemViewType(position) == 0) {
                hasChanges = true;
                Ingredient ingredient = visibleIngredients.get(position);
                if (ingredient.selected) {
                    ingredient.selected = false;
                    // Deselecting finds the chosen entry by name. Entries that are not included
                    // leave the chosen list entirely. Included ones stay in it, marked unselected,
                    // so they are still returned.
                    for (Ingredient item : selectedIngredients) {
                        if (item.name.compareTo(ingredient.name) == 0) {
                            if (!ingredient.included) {
                                selectedIngredients.remove(item);
                                selectedNames.remove(item.name);
                            } else {
                                item.selected = false;
                            }
                            break;
                        }
                    }
                } else {
                    boolean ok = true;
                    // Enforce the per-group selection limit
                    if (ingredient.group != null &&
                        !ingredient.group.isEmpty() &&
                        ingredient.groupLimit > 0
                    ) {
                        // Starts at 1 to count the ingredient being picked. For example, with a
                        // limit of 2 and two other non-included picks in the same group, count
                        // reaches 3 and the pick is refused.
                        int count = 1;
                        for (int i = selectedIngredients.size() - 1; i >= 0; i--) {
                            Ingredient item = selectedIngredients.get(i);
                            if (item.name.compareTo(ingredient.name) != 0
                                && item.group != null
                                && item.group.compareTo(ingredient.group) == 0
                                && item.selected && !item.included
                            ) {
                                // With a limit of 1 the group behaves like a radio choice: the
                                // other pick is deselected and removed, and its row refreshed,
                                // instead of blocking the new one.
                                if (ingredient.groupLimit == 1) {
                                    item.selected = false;
                                    int idx = visibleIngredients.indexOf(item);
                                    if (idx != -1) {
                                        adapter.notifyItemChanged(idx);
                                    }
                                    if (!item.included) {
                                        selectedIngredients.remove(item);
                                        selectedNames.remove(item.name);
                                    }
                                } else {
                                    count++;
                                }
                            }
                        }
                        if (count > ingredient.groupLimit) {
                            showMessage(getString(
                                    R.string.menu_quantity_ingredients_limitAlert,
                                    ingredient.groupLimit,
                                    ingredient.groupTitle
                                ));
                            ok = false;
                        }
                    }
                    // An entry with the same name may already be in the chosen list, for instance
                    // an included ingredient that was deselected; it is reselected rather than
                    // added twice.
                    if (ok) {
                        boolean found = false;
                        for (Ingredient item : selectedIngredients) {
                            if (item.name.compareTo(ingredient.name) == 0) {
                                item.selected = true;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            ingredient.selected = true;
                            selectedIngredients.add(ingredient);
                            selectedNames.add(ingredient.name);
                        }
                    }
                }
                adapter.notifyItemChanged(position);
            }
        });

        // The search bar's cancel button is relabelled as confirm and submits the selection.
        Button cancelSearchBtn = findViewById(R.id.title_searchCancel);
        cancelSearchBtn.setText(R.string.label_confirm);
        cancelSearchBtn.setTextColor(OrderGateway.getInstance().venue.color);
        cancelSearchBtn.setOnClickListener((view) -> onSubmitClick(null));
        searchInput = findViewById(R.id.title_search);
        searchInput.addTextChangedListener(this);
        // The search key only hides the keyboard; filtering already happens on each keystroke in
        // onTextChanged.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            boolean ret = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this.hideKeyboard();
                ret = true;
            }
            return ret;
        });
    }

    /**
     * Clearing the text fires onTextChanged with an empty query, which restores every row.
     */
    public void onSearchCancel(View view) {
        hideKeyboard();
        searchInput.clearFocus();
        searchInput.setText("");
    }

    /**
     * The whole chosen list is returned, including included ingredients marked unselected.
     */
    public void onSubmitClick(View view) {
        Intent data = new Intent();
        data.putExtra("ingredients", selectedIngredients);
        hideKeyboard();
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The two passes keep chosen ingredients ahead of the rest, matching the order built in
        // onCreate.
        visibleIngredients.clear();
        // Spaces act as wildcards; the rest of the query is matched literally
        String phrase = ".*" + Pattern.quote(s.toString().toLowerCase()).replace(" ", "\\E.*\\Q") + ".*";
        for (Ingredient ingredient : selectedIngredients) {
            if (ingredient.title.toLowerCase().matches(phrase)) {
                visibleIngredients.add(ingredient);
            }
        }
        for (Ingredient ingredient : allIngredients) {
            if (selectedNames.indexOf(ingredient.name) == -1 &&
                ingredient.title.toLowerCase().matches(phrase)
            ) {
                visibleIngredients.add(ingredient);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Inner class so it can read visibleIngredients directly; ingredient rows come from that list
     * and any extra rows come from the base adapter.
     */
    public class IngredientsAdapter
        extends
            CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder>
    {
        private LayoutInflater inflater;

        public IngredientsAdapter() {
            inflater = LayoutInflater.from(MenuIngredientsActivity.this);
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                Ingredient ingredient = visibleIngredients.get(position);

                ImageView icon = holder.itemView.findViewById(R.id.ingredient_icon);
                // Selected rows show the add icon, included but unselected rows the remove icon,
                // and all others no icon.
                icon.setImageResource(
                    (ingredient.selected ? R.drawable.icon_ingredient_add : ingredient.included ? R.drawable.icon_ingredient_remove : 0)
                );
                TextView title = holder.itemView.findViewById(R.id.ingredient_title);
                title.setText(ingredient.title);

                TextView price = holder.itemView.findViewById(R.id.ingredient_price);
                // Price is in hundredths, split across two views. For example, 250 shows the venue
                // currency, 2 and the locale's decimal separator here, and "50" below. Included or
                // free ingredients show nothing.
                price.setText(
                    (ingredient.included || ingredient.price <= 0 ? "" :
                        String.format(
                                Locale.getDefault(), "+ %s %d%s",
                                OrderGateway.getInstance().venue.currency,
                                ingredient.price / 100,
                                DecimalFormatSymbols.getInstance().getDecimalSeparator()
                        )
                    )
                );
                TextView cents = holder.itemView.findViewById(R.id.ingredient_cents);
                cents.setText(
                    (ingredient.included || ingredient.price <= 0) ? "" :
                        String.format(Locale.getDefault(), "%02d", ingredient.price % 100));

                // For a grouped, non-included ingredient with a group title, the info line gets
                // the group title (or the limit text when showLimit is set) as a prefix. For
                // example, title "Sauces" and description "hot" give "Sauces - hot".
                String info = ingredient.description;
                if (!ingredient.included) {
                    if (ingredient.group != null &&
                            !ingredient.group.isEmpty() &&
                            ingredient.groupLimit > 0) {
                        if (ingredient.groupTitle != null &&
                                !ingredient.groupTitle.isEmpty()) {
                            info = String.format(
                                    Locale.getDefault(),
                                    "%s%s%s",
                                    (ingredient.showLimit ?
                                            getString(
                                                R.string.menu_quantity_ingredients_limit,
                                                ingredient.groupTitle, ingredient.groupLimit) :
                                            ingredient.groupTitle
                                    ),
                                    (info == null || info.isEmpty() ? "" : " - "),
                                    (info == null || info.isEmpty() ? "" : info)
                            );
                        }
                    }
                }
                // An empty info line hides the view so the row collapses; rows are recycled, so
                // visibility is set in both branches.
                if (info == null || info.isEmpty()) {
                    holder.itemView.findViewById(R.id.ingredient_info).setVisibility(View.GONE);
                } else {
                    holder.itemView.findViewById(R.id.ingredient_info).setVisibility(View.VISIBLE);
                    ((TextView) holder.itemView.findViewById(R.id.ingredient_info)).setText(info);
                }
            }
        }

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CustomRecyclerView.ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // Type 0 inflates an ingredient row; other types keep the holder built by the base
            // adapter.
            if (viewType == 0)
                holder = new CustomRecyclerView.ItemViewHolder(
                        inflater.inflate(R.layout.view_ingredients_list_item, parent, false)
                    );
            return holder;
        }

        @Override
        public int getItemCount() {
            // Visible ingredients are added to whatever rows the base adapter counts itself, such
            // as the footer.
            return super.getItemCount() + visibleIngredients.size();
        }
    }
}
