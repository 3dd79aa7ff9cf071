/*
 * Shows a searchable list of OrderGateway.countries and hands the tapped country's full array to
 * the PrefixSelectListener given at construction. Each change of the search text rebuilds two
 * parallel lists: prefixes, the shown pairs of country[1] and country[2], and prefixIndexes, each
 * row's index into countries, so a tap maps back to the original entry. onCreateView sets the
 * search hint and, when a country code is known, pre-fills the search text with country[2] of the
 * entry whose country[1] equals that code.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;

public class PhonePrefixFragment extends BaseFragment {

    public interface PrefixSelectListener {
        void onPrefixSelected(String[] prefix);
    }

    private PrefixSelectListener prefixListener;
    /**
     * When false, each row hides its prefix view and shows only country[2].
     */
    private boolean showPrefixCode;
    private ArrayList<Pair<String, String>> prefixes = new ArrayList<>();
    private PrefixAdapter prefixAdapter;
    /**
     * Parallel to prefixes: entry n holds the countries index of row n.
     */
    private ArrayList<Integer> prefixIndexes = new ArrayList<>();

    public PhonePrefixFragment(PrefixSelectListener listener) {
        this(listener, true);
    }

    public PhonePrefixFragment(PrefixSelectListener listener, boolean showPrefixCode) {
        super();
        prefixListener = listener;
        this.showPrefixCode = showPrefixCode;

        this.listener = new FieldListener() {
            @Override
            public boolean validateField(EditText f) {
                return true;
            }

            @Override
            public void onFieldChanged(String content) {
                // Both lists are rebuilt from scratch on every change, so they keep the same
                // length and order.
                prefixes.clear();
                prefixIndexes.clear();
                // Spaces become wildcards, the rest is matched as typed, in lowercase: "new z"
                // gives ".*\Qnew\E.*\Qz\E.*". Null content lists every country.
                String pattern = content == null ? null : (".*" + Pattern.quote(content.toLowerCase()).replace(" ", "\\E.*\\Q") + ".*");
                int i= 0;
                for(String[] country : OrderGateway.getInstance().countries) {
                    // A country matches if any of its first three fields matches when lowercased;
                    // matches needs the whole string, and the surrounding .* let the typed parts
                    // sit anywhere in it.
                    if(content == null || country[0].toLowerCase().matches(pattern) || country[1].toLowerCase().matches(pattern) || country[2].toLowerCase().matches(pattern)) {
                        prefixes.add(new Pair<>(country[1], country[2]));
                        prefixIndexes.add(i);
                    }
                    i++;
                }
                // prefixAdapter, created in onCreateView, must exist before the first change
                // arrives.
                prefixAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFieldSubmitted(String content) {
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden whenever this fragment stops.
        homeActivity.hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        label = homeActivity.getString(R.string.account_register_phonePrefix);
        homeActivity.setTitle(label);

        // inflate root
        View view = inflater.inflate(R.layout.fragment_account_phone_prefix, viewGroup, false);

        // setup countries
        CustomRecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(prefixAdapter = new PrefixAdapter());
        list.setOnItemClickListener((v, position) -> {
            // Only country rows, view type 0, respond; the position goes through prefixIndexes to
            // reach the countries entry.
            if(prefixAdapter.getItemViewType(position) == 0) {
                homeActivity.hideKeyboard();
                prefixListener.onPrefixSelected(OrderGateway.getInstance().countries[prefixIndexes.get(position)]);
            }
        });

        // setup search hint and text
        homeActivity.setSearchHint(getString(R.string.account_register_phonePrefix_search));
        // A known country code pre-fills the search text from the first country whose country[1]
        // equals it; with no code or no match the text is left alone.
        if(OrderGateway.getInstance().countryCode != null && !OrderGateway.getInstance().countryCode.isEmpty()) {
            for(String[] country : OrderGateway.getInstance().countries) {
                if(country[1].compareTo(OrderGateway.getInstance().countryCode) == 0) {
                    homeActivity.setSearchText(country[2]);
                    break;
                }
            }
        }

        return view;
    }

    // PREFIX RECYCLER VIEW ADAPTER

    public class PrefixAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private LayoutInflater inflater;

        PrefixAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int pos) {
            // prefixes.get(pos) requires type-0 rows to occupy positions 0 to prefixes.size() - 1.
            if(getItemViewType(pos) == 0) {
                Pair<String, String> item = prefixes.get(pos);

                holder.itemView.findViewById(R.id.country_prefix).setVisibility(showPrefixCode ? View.VISIBLE : View.GONE);
                ((TextView) holder.itemView.findViewById(R.id.country_prefix)).setText(item.first);
                ((TextView) holder.itemView.findViewById(R.id.country_name)).setText(item.second);
            }
        }

        @NonNull
        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // The base adapter's holder is kept for any other view type; type 0 gets the country
            // row layout.
            CustomRecyclerView.ItemViewHolder viewHolder = super.onCreateViewHolder(viewGroup, viewType);
            if(viewType == 0)
                viewHolder = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_phone_prefix_list_item, viewGroup, false));
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Rows from the base adapter are counted on top of the country rows.
            return super.getItemCount() + prefixes.size();
        }
    }
}
