/*
 * Holds and edits one order line's choices. The constructor raises quantity and course to at least
 * 1. When no ingredient list is given, it seeds one with copies of every available ingredient
 * marked included, all selected. onCreateView binds these fields to the page, where minus and plus
 * buttons change quantity and course in place. It also opens MenuIngredientsActivity with the
 * current and available lists; that screen's result replaces the list, and showIngredients redraws
 * the summary. The public fields hold the current choices as the buttons change them.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.MenuCategory;
import net.melronex.ordernow.data.model.MenuItem;
import net.melronex.ordernow_capanno.R;

/**
 * One page of QuantityActivity: the quantity, course, notes and ingredients of one item. The
 * ingredients start as those included in the item's category, all kept; the ingredients screen
 * changes them.
 */
public class QuantityFragment extends Fragment {

    /**
     * Request code that lets onActivityResult tell the ingredients screen's result apart from any
     * other.
     */
    private static final int REQUEST_INGREDIENTS = 1301;

    public int measuredWidth, measuredHeight;
    public View rootView;
    public int course;
    public int quantity;
    public EditText notesView;
    public MenuItem item;
    public ArrayList<Ingredient> ingredients;

    private final String notes;

    public QuantityFragment(MenuItem item, int quantity, int course, String notes, ArrayList<Ingredient> ingredients) {
        this.item = item;
        // Values below 1, such as 0 or -2, become 1, the same floor the minus buttons keep.
        this.quantity = Math.max(1, quantity);
        this.course = Math.max(1, course);
        this.notes = notes;
        // A given list is used as the same object; only null starts a fresh list, which is filled
        // below.
        this.ingredients = ingredients != null ? ingredients : new ArrayList<>();

        // Tests the parameter, not the field, so only a null argument seeds the defaults; an empty
        // list passed in stays empty.
        if (ingredients == null) {
            for (Ingredient ingredient : available()) {
                if (ingredient.included) {
                    // copy clears selected, so it is set back to true: an included ingredient
                    // starts kept, which showIngredients treats as unchanged.
                    Ingredient kept = copy(ingredient);
                    kept.selected = true;
                    this.ingredients.add(kept);
                }
            }
        }
    }

    /**
     * The ingredients of the item's category and those of every item.
     */
    private ArrayList<Ingredient> available() {
        // Every entry is a copy made by copy, so the returned list can be changed or sent to
        // another screen without touching the gateway's objects, and each starts unselected. With
        // no categories loaded or a null category, that part adds nothing.
        ArrayList<Ingredient> all = new ArrayList<>();
        OrderGateway gateway = OrderGateway.getInstance();
        MenuCategory category = gateway.categories != null ? gateway.categories.get(item.categoryId) : null;

        for (Ingredient ingredient : category != null ? category.ingredients : new ArrayList<Ingredient>()) {
            all.add(copy(ingredient));
        }

        for (Ingredient ingredient : gateway.ingredients != null ? gateway.ingredients : new ArrayList<Ingredient>()) {
            all.add(copy(ingredient));
        }

        return all;
    }

    private static Ingredient copy(Ingredient source) {
        // Round-trips through JSON to build a separate Ingredient, then clears selected so the
        // caller sets it.
        Ingredient ingredient = Ingredient.fromJson(source.toJson());
        ingredient.selected = false;
        return ingredient;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu_quantity, container, false);
        ((TextView) rootView.findViewById(R.id.quantity_title)).setText(item.name);
        notesView = rootView.findViewById(R.id.quantity_notes);
        notesView.setText(notes);

        TextView quantityView = rootView.findViewById(R.id.quantity_value);
        quantityView.setText(String.valueOf(quantity));
        // Quantity never drops below 1: pressing minus at 1 leaves it at 1, and plus has no upper
        // bound.
        rootView.findViewById(R.id.quantity_minus).setOnClickListener(view -> quantityView.setText(String.valueOf(quantity = Math.max(1, quantity - 1))));
        rootView.findViewById(R.id.quantity_plus).setOnClickListener(view -> quantityView.setText(String.valueOf(++quantity)));

        TextView courseView = rootView.findViewById(R.id.quantity_course);
        courseView.setText(getString(R.string.order_course, course));
        // The course controls show only when the gateway's venue uses courses; course is still
        // held and clamped either way.
        rootView.findViewById(R.id.quantity_courseHolder).setVisibility(OrderGateway.getInstance().venue.usesCourses ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.quantity_courseMinus).setOnClickListener(view -> courseView.setText(getString(R.string.order_course, course = Math.max(1, course - 1))));
        rootView.findViewById(R.id.quantity_coursePlus).setOnClickListener(view -> courseView.setText(getString(R.string.order_course, ++course)));

        // The row hides when the category and the gateway offer no ingredients at all, even if the
        // list already has entries.
        rootView.findViewById(R.id.quantity_ingredients).setVisibility(available().isEmpty() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.quantity_ingredients).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), MenuIngredientsActivity.class);
            intent.putExtra("ingredients", ingredients);
            // The current choices and a fresh list of all available ingredients both go as extras;
            // the result comes back under the same "ingredients" key.
            intent.putExtra("ingredients_all", available());
            startActivityForResult(intent, REQUEST_INGREDIENTS);
        });
        showIngredients();

        return rootView;
    }

    private void showIngredients() {
        StringBuilder text = new StringBuilder();

        for (Ingredient ingredient : ingredients) {
            // Only differences from the default are listed: a selected extra shows as "+ title"
            // and a removed included one as "- title", in list order. For example, dropping
            // included cheese and adding bacon gives "- cheese, + bacon".
            if (ingredient.selected != ingredient.included) {
                text.append(text.length() > 0 ? ", " : "").append(ingredient.selected ? "+ " : "- ").append(ingredient.title);
            }
        }

        // without changes the row keeps its word
        ((TextView) rootView.findViewById(R.id.quantity_ingredientsText)).setText(text.length() > 0 ? text : getString(R.string.menu_quantity_ingredients));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled screen or missing data leaves the current list as it was.
        if (requestCode == REQUEST_INGREDIENTS && resultCode == Activity.RESULT_OK && data != null) {
            ingredients = (ArrayList<Ingredient>) data.getSerializableExtra("ingredients");
            showIngredients();
        }
    }
}
