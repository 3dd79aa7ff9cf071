/*
 * Lets the user pick a country from OrderGateway's countries table, narrowed by a search field,
 * and returns the chosen row's column 0 to the caller as the "country" extra with RESULT_OK. Each
 * edit to the search field runs onTextChanged, which rebuilds two parallel lists and refreshes the
 * adapter that reads them: the shown (column 1, column 2) pairs and their row indices into the
 * table. A click maps the row position back to the table through the index list. An incoming
 * "country" extra fills the search field with that country's column 2.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow_capanno.R;

/**
 * Acts as the TextWatcher of its own search field, so every edit refilters the list, including
 * setText calls made in onCreate and the cancel handlers.
 */
public class CountriesActivity extends BaseActivity implements TextWatcher {
    private EditText searchEditText;
    private Button searchCancelButton;

    private CountriesAdapter adapter;
    private CustomRecyclerView countriesList;

    /**
     * Read by onBindViewHolder to show or hide each row's prefix text; false hides it.
     */
    private boolean showPrefix = false;

    /**
     * Kept in step with filteredIndices: entry i is shown at row i and came from table row
     * filteredIndices.get(i).
     */
    private ArrayList<Pair<String, String>> filteredCountries = new ArrayList<>();
    private ArrayList<Integer> filteredIndices = new ArrayList<>();

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Both lists are rebuilt from the full table on every change, so a shorter query widens
        // the result again.
        filteredCountries.clear();
        filteredIndices.clear();
        String filter = null;

        // A null sequence skips the pattern and keeps every country; onCreate passes null when the
        // field starts empty. An empty string builds ".*\Q\E.*", which also matches everything.
        if (charSequence != null) {
            // Each space becomes a wildcard, the rest is matched as typed, case-insensitively, so
            // "uni ki" becomes ".*\Quni\E.*\Qki\E.*" and matches words in order with anything
            // between them.
            filter = ".*" + Pattern.quote(charSequence.toString().toLowerCase()).replace(" ", "\\E.*\\Q") + ".*";
        }

        int j = 0;
        // j counts every table row, skipped or not, so each stored index is the row's position in
        // the countries array. A row is kept if any of its first three columns, lowercased,
        // matches the whole pattern.
        for (String[] c : OrderGateway.getInstance().countries) {
            if (charSequence == null ||
                    c[0].toLowerCase().matches(filter) ||
                    c[1].toLowerCase().matches(filter) ||
                    c[2].toLowerCase().matches(filter)) {
                filteredCountries.add(new Pair(c[1], c[2]));
                filteredIndices.add(j);
            }
            j++;
        }

        // While the query is empty the cancel button is greyed and disabled; once text is present
        // it takes the OrderGateway.setFlag colour and is enabled.
        if (charSequence == null || charSequence.toString().isEmpty()) {
            searchCancelButton.setTextColor(ContextCompat.getColor(this, R.color.secondaryLabelColor));
            searchCancelButton.setEnabled(false);
        } else {
            searchCancelButton.setTextColor(OrderGateway.setFlag);
            searchCancelButton.setEnabled(true);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no country.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_out, R.anim.none);
    }

    public class CountriesAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {
        private LayoutInflater inflater;
        public CountriesAdapter() {
            inflater = LayoutInflater.from(CountriesActivity.this);
        }

        @Override
        public int getItemCount() {
            return super.getItemCount() + filteredCountries.size();
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                // Type 0 rows read filteredCountries directly by adapter position.
                Pair<String, String> c = filteredCountries.get(position);

                holder.itemView.findViewById(R.id.country_prefix).setVisibility(showPrefix ? View.VISIBLE : View.GONE);
                ((TextView) holder.itemView.findViewById(R.id.country_prefix)).setText(c.first);
                ((TextView) holder.itemView.findViewById(R.id.country_name)).setText(c.second);
            }
        }

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The base holder is always created first, and it is returned for every view type
            // except 0, which gets the country row layout.
            CustomRecyclerView.ItemViewHolder superHolder = super.onCreateViewHolder(parent, viewType);
            if (viewType == 0) {
                return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_phone_prefix_list_item, parent, false));
            }

            return superHolder;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);
        setUpToolbar();

        CustomToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon().setColorFilter(OrderGateway.unsetFlag, PorterDuff.Mode.SRC_ATOP);
            }
        }

        countriesList = findViewById(R.id.menu_countries_list);
        countriesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CountriesAdapter();
        countriesList.setAdapter(adapter);

        // Non-country rows are ignored. The position is checked against filteredIndices, and the
        // mapped index against the table length, before indexing; a position that fails either
        // check finishes nothing.
        countriesList.setOnItemClickListener((view, position) -> {
            if (adapter.getItemViewType(position) == 0) {
                hideKeyboard();
                if (position < filteredIndices.size() && filteredIndices.get(position) < OrderGateway.getInstance().countries.length) {
                    Intent intent = new Intent();
                    intent.putExtra("country", OrderGateway.getInstance().countries[filteredIndices.get(position)][0]);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.slide_out, R.anim.none);
                }
            }
        });

        searchCancelButton = findViewById(R.id.title_searchCancel);
        searchEditText = findViewById(R.id.title_search);
        searchEditText.setHint(R.string.account_register_phonePrefix_search);
        // the shared toolbar hides its search field and cancel button until a screen shows them
        searchEditText.setVisibility(View.VISIBLE);
        searchCancelButton.setVisibility(View.VISIBLE);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                return true;
            }
            return false;
        });

        Intent intent = getIntent();
        // Compares codes case-insensitively against column 0 and writes the first match's column 2
        // into the search field, which filters the list to it through the listener added above.
        // With no match the field stays empty.
        if (intent.hasExtra("country")) {
            String countryCode = intent.getStringExtra("country");
            for (String[] country: OrderGateway.getInstance().countries) {
                if (country[0].toLowerCase().compareTo(countryCode.toLowerCase()) == 0) {
                    searchEditText.setText(country[2]);
                    break;
                }
            }
        }

        // An empty field fires no text change, so the full list is built here with a null query.
        if (searchEditText.getText().toString().isEmpty()) {
            onTextChanged(null, 0, 0, 0);
        }

        adapter.notifyDataSetChanged();

        Button cancelBtn = findViewById(R.id.title_searchCancel);
        // Clearing the text refilters through onTextChanged to the full list and disables this
        // button again.
        cancelBtn.setOnClickListener(view -> {
            searchEditText.setText("");
            hideKeyboard();
        });

    }

    /**
     * Clears focus, then the text, so the list resets to all countries with the field no longer
     * focused.
     */
    public void onSearchCancel(View view) {
        hideKeyboard();
        searchEditText.clearFocus();
        searchEditText.setText("");
    }

}
