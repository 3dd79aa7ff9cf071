/*
 * Lists the consumer's order sessions as a vertical list loaded once, each time the view is
 * created. onCreateView sets the title, wires the inner OrdersAdapter to a CustomRecyclerView,
 * shows a loading message and asks OrderGateway for the sessions with argument 0. The callback
 * hops to the UI thread, hides the loader, appends the sessions to the shared orders list (or
 * shows the error) and notifies the adapter. The adapter and the row click listener both read the
 * orders and dateFormat fields, and a tapped row pushes an OrdersFragment for the session at that
 * index.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.OrderSession;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

import toolkit.common.core.json.JsonUtils;

public class MyOrdersFragment extends BaseFragment {

    private View rootView;
    /**
     * Adapter data and click lookup share this list, so a clicked index always matches the row it
     * was bound from; it starts empty and is filled only by the fetch callback.
     */
    private ArrayList<OrderSession> orders;
    /**
     * Medium date with short time in the default locale, used for both the session date and the
     * confirm or request date.
     */
    private DateFormat dateFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        label = homeActivity.getString(R.string.profile_myOrdersButton);
        homeActivity.setTitle(label);

        rootView = inflater.inflate(R.layout.fragment_account_my_orders, container, false);
        
        final CustomRecyclerView recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setAdapter(new OrdersAdapter());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The index refers straight into orders, because the adapter draws its rows from that same
        // list.
        recyclerView.setOnItemClickListener((view, index) -> {
            homeActivity.pushFragment(
                    new OrdersFragment(orders.get(index))
            );
        });

        //Loading
        final LoadingView loadingView = rootView.findViewById(R.id.orders_loading);

        // Created here, before the fetch can complete, because rows are bound only after the
        // callback notifies the adapter.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        loadingView.showMessage(R.string.profile_myOrders_loading);
        // Assigning the list after setAdapter works because the adapter reads the orders field at
        // bind and count time instead of holding its own reference.
        orders = new ArrayList<>();

        OrderGateway.getInstance().fetchConsumerSessions(homeActivity, 0, new OrderGateway.ResultCallback<ArrayList<OrderSession>>() {
            @Override
            public void onResult(final String error, final ArrayList<OrderSession> sessions) {
                // The result may arrive off the main thread, so the list change and the view
                // updates both run on the UI thread, where the adapter also reads the list.
                homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.hide();

                        // A null list counts as a failure even without an error string, and the
                        // list is then left empty.
                        if(error != null || sessions == null) {
                            homeActivity.showMessage(error);
                        }
                        else {
                            orders.addAll(sessions);
                        }
                        // Notified in both branches so getItemCount runs again and the empty
                        // placeholder reflects the outcome, failures included.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Inner class that reads the fragment's orders, dateFormat, rootView and homeActivity
     * directly, so it only works inside a created view.
     */
    public class OrdersAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private LayoutInflater inflater;

        public OrdersAdapter() {
            inflater = LayoutInflater.from(homeActivity);
        }

        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
            return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_account_session, parent, false));
        }

        @Override
        public void onBindViewHolder(CustomRecyclerView.ItemViewHolder vh, int index) {
            final OrderSession session = orders.get(index);
            // Every text is set on each bind because row views are reused. For example, a
            // totalCents of 1205 shows the currency followed by "12" and the locale's decimal
            // separator in one view, and "05" in the cents view, using %02d so that 7 cents shows
            // as "07".
            final View itemView = vh.itemView;

            ((TextView)itemView.findViewById(R.id.account_session_bar))
                    .setText((session.barName != null && !session.barName.isEmpty()) ? session.barName : getString(R.string.order_unknownBar));
            ((TextView)itemView.findViewById(R.id.account_session_date)).setText(
                    dateFormat.format(session.date)
            );
            // Labels from the session override the local strings when present
            ((TextView)itemView.findViewById(R.id.account_session_orders))
                    .setText(String.format(Locale.getDefault(), "%d %s", session.orderCount,
                            (session.orderCount == 1 ? (JsonUtils.optString(session.labels, "order_oc").isEmpty() ? getString(R.string.profile_myOrders_order) : JsonUtils.getString(session.labels, "order_oc"))
                                    : (JsonUtils.optString(session.labels, "orders_oc").isEmpty() ? getString(R.string.profile_myOrders_orders) : JsonUtils.getString(session.labels, "orders_oc")))
                    ));
            // Total is kept in cents
            ((TextView)itemView.findViewById(R.id.account_session_price)).setText(
                    String.format(Locale.getDefault(), "%s %d%s", session.currency, session.totalCents / 100,
                            DecimalFormatSymbols.getInstance().getDecimalSeparator())
            );
            ((TextView)itemView.findViewById(R.id.account_session_price_cents)).setText(
                    String.format(Locale.getDefault(), "%02d", session.totalCents % 100)
            );

            itemView.findViewById(R.id.account_session_status).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.account_session_status_dot).setVisibility(View.VISIBLE);

            // Each case sets a dot drawable and a status string. Canceled and CanceledConfirmed
            // share one look, as do New and Unknown.
            switch (session.status) {
                default:
                    break;
                case Rejected:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_rejected);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText(R.string.order_status_rejected);

                    break;
                case Seen:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_seen);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText(R.string.order_status_seen);

                    break;
                case Preparing:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_preparing);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText(R.string.order_status_preparing);

                    break;
                case Canceled:
                case CanceledConfirmed:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_canceled);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText(R.string.order_status_canceled);

                    break;
                // A Done session with no table and a non-null address reads as on its way. With a
                // table, or with no address, it reads as done.
                case Done:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_done);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText((session.tableId == null || session.tableId.isEmpty()) && session.address != null ?
                                    R.string.order_status_onItsWay : R.string.order_status_done);

                    break;
                // Concluded splits on the paid flag, showing either the concluded dot and text or
                // the to-pay dot and text.
                case Concluded:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(session.paid ?
                            R.drawable.status_dot_concluded : R.drawable.status_dot_to_pay);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText(session.paid ? R.string.order_status_concluded : R.string.order_status_toPay);

                    break;
                // A table id marks the session as pending. Without one, the session still needs
                // confirmation.
                case New:
                case Unknown:
                    itemView.findViewById(R.id.account_session_status_dot).setBackgroundResource(R.drawable.status_dot_new);
                    ((TextView)itemView.findViewById(R.id.account_session_status))
                            .setText((session.tableId != null && !session.tableId.isEmpty()) ? R.string.order_status_pending : R.string.order_status_toConfirm);

                    break;
            }

            // A non-empty tableId marks an at-table session. The row shows the position label (or
            // the local table string) and the table name, and hides both the date holder and the
            // address holder. Otherwise the row shows the order type instead.
            if(session.tableId != null && !session.tableId.isEmpty()) {
                ((TextView)itemView.findViewById(R.id.account_session_table_label)).setText(
                        !JsonUtils.optString(session.labels, "position").isEmpty() ? JsonUtils.getString(session.labels, "position") : getString(R.string.order_table)
                );
                ((TextView)itemView.findViewById(R.id.account_session_table)).setText(
                        session.tableName
                );

                itemView.findViewById(R.id.account_session_confirm_date_holder).setVisibility(View.GONE);
                itemView.findViewById(R.id.account_session_confirm_address_holder).setVisibility(View.GONE);
            }
            else {
                // For orders without a table, the date shown is confirmDate, falling back to
                // requestDate while the order is unconfirmed.
                itemView.findViewById(R.id.account_session_confirm_date_holder).setVisibility(View.VISIBLE);

                ((TextView)itemView.findViewById(R.id.account_session_table_label)).setText(
                        String.format(Locale.getDefault(), "%s:", getString(R.string.order_type))
                );

                ((TextView)itemView.findViewById(R.id.account_session_table))
                        .setText(session.address == null ? (JsonUtils.optString(session.labels, "takeAway").isEmpty() ? getString(R.string.order_type_takeAway) : JsonUtils.getString(session.labels, "takeAway"))
                                : (JsonUtils.optString(session.labels, "delivery").isEmpty() ? getString(R.string.order_type_delivery) : JsonUtils.getString(session.labels, "delivery")));

                ((TextView) itemView.findViewById(R.id.account_session_confirm_date)).setText(
                        dateFormat.format(session.confirmDate != null ? session.confirmDate : session.requestDate)
                );
                // A non-null address is what separates delivery from take-away, both here and in
                // the type text above, so the address block appears only for deliveries.
                if(session.address != null) {
                    itemView.findViewById(R.id.account_session_confirm_address_holder).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.account_session_confirm_address_label))
                            .setText(!JsonUtils.optString(session.labels, "destination").isEmpty() ? JsonUtils.getString(session.labels, "destination") : getString(R.string.order_destination));
                    // A null name becomes an empty string, so a reused row never keeps the
                    // previous session's name.
                    final String addressName = session.address.name;
                    ((TextView) itemView.findViewById(R.id.account_session_confirm_address_name)).setText(
                            addressName == null ? "" : addressName
                    );
                    ((TextView)itemView.findViewById(R.id.account_session_confirm_address))
                            .setText(session.address.formatFullAddress(getContext()));
                }
                else {
                    // Hidden explicitly because a reused row may have shown a delivery address
                    // before.
                    itemView.findViewById(R.id.account_session_confirm_address_holder).setVisibility(View.GONE);
                }

            }

        }

        @Override
        public int getItemCount() {
            // Counting also toggles the empty placeholder, so it is visible whenever the list has
            // no sessions, both before the fetch returns and after a failed fetch.
            final int count = orders.size();
            rootView.findViewById(R.id.orders_empty).setVisibility(
                    count == 0 ? View.VISIBLE : View.GONE
            );

            return count;
        }
    }
}
