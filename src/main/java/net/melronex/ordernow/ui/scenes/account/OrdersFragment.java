/*
 * Shows the rounds of one order session as a list, with a venue header, priced order lines, due
 * and paid totals, and buttons to cancel or pay a round in the app. onCreateView fills the header,
 * starts the logo load and fetches the rounds into the shared rounds list. When the fetch returns,
 * OrderAdapter.rebuildItems flattens the rounds into parallel lists of view types and values, and
 * the adapter's bind and create methods turn those entries into rows. A pay button asks
 * OrderGateway.createPayment for a payment, and startPayment launches the drop-in payment screen,
 * keeping that payment in pendingPayment. onActivityResult then submits or cancels the payment
 * through OrderGateway and, after a submit, refetches the rounds and rebuilds the list.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.braintreepayments.api.t.a0;
import com.braintreepayments.api.t.f0;
import com.braintreepayments.api.t.k0;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import lib.shared.core.images.ImageLoader;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Ingredient;
import net.melronex.ordernow.data.model.Order;
import net.melronex.ordernow.data.model.OrderLine;
import net.melronex.ordernow.data.model.OrderSession;
import net.melronex.ordernow.data.model.Payment;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.scenes.HomeActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

import org.json.JSONException;
import org.json.JSONObject;

import toolkit.common.core.json.JsonUtils;

/**
 * This fragment shows the details of the order and sales totals
 */
public class OrdersFragment extends BaseFragment
{
	/**
	 * Root of the inflated layout that onCreateView returns.
	 */
	private View rootView;
	/**
	 * Read without a null check throughout, for the color, currency, labels and the inAppPayments
	 * switch; the cancel handler writes session.status back into it.
	 */
	private OrderSession session;
	/**
	 * Built from homeActivity in onCreateView, not taken from the parameter; onCreateViewHolder
	 * uses it, so no row can be created before onCreateView has run.
	 */
	private LayoutInflater inflater;
	private CustomRecyclerView recyclerView;
	/**
	 * Rounds in the order the gateway returned them. Each fetch first replaces this with a new
	 * empty list and fills it in the callback. rebuildItems numbers the rounds downward, and the
	 * hide and show buttons index into this list.
	 */
	private ArrayList<Order> rounds;
	private LoadingView loadingView;
	/**
	 * Payment that was passed to the drop-in screen; onActivityResult ignores results while this
	 * is null.
	 */
	private Payment pendingPayment;
	/**
	 * Built in startPayment and sent again as orderDescription with the result, so both steps
	 * carry the same text.
	 */
	private String paymentDescription;

	/**
	 * The session must be non-null, because onCreateView and the adapter read its fields directly.
	 */
	public OrdersFragment(OrderSession session)
	{
		this.session = session;
	}

    /**
     * Does nothing unless the payment method equals "paypal". It builds the drop-in request from
     * the payment's client token and amount, remembers the payment, and starts the screen with
     * request code 322.
     */
    private void startPayment(Order order, Payment payment)
    {
        if (payment.method !=null && payment.method.compareTo("paypal")==0)
        {
            paymentDescription = getString(R.string.order_payment_description, session.barName, payment.reference, payment.number, payment.details);
            k0 paymentRequest = new k0();
            // Locale.ENGLISH keeps the separator a dot on every device: 1250 cents gives "12.50"
            // and 5 cents gives "0.05".
            paymentRequest.c(String.format(Locale.ENGLISH, "%.02f", ((double)payment.amountCents/100.0)));
            f0 paypal = new f0();
            paypal.a(paymentDescription);

            paymentRequest.a(paypal);

            com.braintreepayments.api.dropin.b_2 request = new com.braintreepayments.api.dropin.b_2();
            request.a(payment.clientToken);
            request.u(true);
            request.A(true);
            request.u(true);
            request.z(paymentRequest);

            // Stored before launching so the result handler can act on it; the 322 used here must
            // match the check in onActivityResult.
            this.pendingPayment = payment;
            homeActivity.startActivityForResult(request.i(homeActivity), 322);
        }
    }

    /**
     * On RESULT_OK the result fields are packed into JSON, attached to pendingPayment and
     * submitted. On cancel the payment is cancelled on the server. On any other code, an error
     * extra is logged and shown and the payment is cancelled once the user dismisses the message;
     * without an error extra it is cancelled at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode==322 && pendingPayment !=null)
        {
            if (resultCode == Activity.RESULT_OK)
        	{
                // use the result to update your UI and send the payment method nonce to your server
				com.braintreepayments.api.dropin.c_2 result = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT");
				a0 nonce = result.d();
				com.braintreepayments.api.dropin.n.a_2 paymentType = result.e();
                // With org.json, a null value removes its key, so fields missing from the result
                // are left out of the object.
                JSONObject paymentData=new JSONObject();
                try
                {
                    paymentData.put("deviceData", result.c());
                    paymentData.put("orderDescription", paymentDescription);
                    paymentData.put("nonce", nonce!=null ? nonce.e() : null);
                    paymentData.put("localizedDescription", nonce!=null ? nonce.c() : null);
                    paymentData.put("nonceType", nonce!=null ? nonce.g() : null);
                    paymentData.put("type", paymentType!=null ? paymentType.l() : null);
                }
                catch (JSONException ex)
                {
                    // The failure is only logged, and the payment is still submitted with the keys
                    // that were put before it.
                    Log.e(OrdersFragment.class.getName(), "Unable to encode payment information: " + ex.toString(), ex);
                }

                pendingPayment.data = paymentData;

                loadingView.showMessage(R.string.order_payment_confirming);

                // Gateway callbacks switch to the UI thread with runOnUiThread before any view is
                // touched. The message shows the confirmation text on success or the error text on
                // failure, and the rounds are refetched only after the user dismisses it.
                OrderGateway.getInstance().submitPayment(this.homeActivity, pendingPayment, (error, result2)->homeActivity.runOnUiThread(()->
                    {
                        // update our data
			            loadingView.hide();
						homeActivity.showMessageWithListener(error==null ? getString(R.string.order_payment_confirm) : error, (dClick,Id)->
                            {
                                loadingView.showMessage(R.string.profile_myOrders_loading);
                                // Same reload as in onCreateView: if the fetch fails, rounds stays
                                // empty and the rebuilt list shows only the no-rounds title.
                                rounds = new ArrayList<Order>();

                                OrderGateway.getInstance().fetchSessionOrders(homeActivity, session, (error2, result3)->homeActivity.runOnUiThread(()->
                                    {
                                        loadingView.hide();

                                        if (error2 == null && result3 != null)
                                            rounds.addAll(result3);
                                        else
                                            homeActivity.showMessage(error2);

                                        ((OrderAdapter) recyclerView.getAdapter()).rebuildItems();
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }));
                            });
			        }));
        	}
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // the user canceled
                loadingView.showMessage(R.string.order_payment_canceling);

                // A cancel failure is shown to the user; success only hides the loading overlay.
                OrderGateway.getInstance().cancelPayment(homeActivity, pendingPayment, (error, result)->homeActivity.runOnUiThread(()->
                    {
						loadingView.hide();
						if (error!=null)
							homeActivity.showMessage(error);
                    }));
            }
            else
            {
                // handle errors here, an exception may be available in the result
                Exception error = (Exception) data.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");

                // Without an error extra the payment is cancelled without any message, in the else
                // branch below.
                if(error!=null)
                {
                    Log.e(OrdersFragment.class.getName(), "Unable to process payment: " + error.toString(), error);

                    // show an error message and cancel
                    homeActivity.showMessageWithListener(error.getLocalizedMessage(), (dClick,Id)->
                        {
                            // the user canceled
                            loadingView.showMessage(R.string.order_payment_canceling);

                            OrderGateway.getInstance().cancelPayment(homeActivity, pendingPayment, (error2, result2)->homeActivity.runOnUiThread(()->
                                {
                                    loadingView.hide();
                                    if (error2 != null)
                                        homeActivity.showMessage(error2);
                                }));
                        });
                }
                else
                {
                    loadingView.showMessage(R.string.order_payment_canceling);

                    OrderGateway.getInstance().cancelPayment(homeActivity, pendingPayment, (error3, result3)->homeActivity.runOnUiThread(()->
                        {
		       				loadingView.hide();
		       				if (error3!=null)
		       					homeActivity.showMessage(error3);
        	   			}));
        		}
		    }
    	}
	}

    /**
     * Sets the title, builds the list and its header, starts the logo load and the first fetch. It
     * returns before any data arrives, and the loading overlay covers the list until the fetch
     * callback hides it.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.label = homeActivity.getString(R.string.profile_myOrdersButton);
		homeActivity.setTitle(label);

		this.inflater = LayoutInflater.from(homeActivity);
		this.rootView = inflater.inflate(R.layout.fragment_account_my_orders_session, container, false);

		this.recyclerView = rootView.findViewById(R.id.list);
		recyclerView.setAdapter(new OrderAdapter());

		LinearLayoutManager layoutManager = new LinearLayoutManager(homeActivity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(layoutManager);

		loadingView = rootView.findViewById(R.id.orders_loading);

		// Margins and sizes below are in dp and are scaled by density: at 2.0 the 25 and 15 dp
		// margins become 50 and 30 pixels, and the 70 dp logo is decoded at 140 pixels.
		float density = getResources().getDisplayMetrics().density;

		// set the header contents
		final View headerView = this.inflater.inflate(R.layout.view_account_session_header, recyclerView, false);
		((LinearLayout.LayoutParams)headerView.findViewById(R.id.menu_header_holder).getLayoutParams()).topMargin = (int)(25 * density);
		((LinearLayout.LayoutParams)headerView.findViewById(R.id.menu_header_holder).getLayoutParams()).bottomMargin = (int)(15 * density);
		((TextView) headerView.findViewById(R.id.menu_header_title)).setTextColor(session.color);
		((TextView) headerView.findViewById(R.id.menu_header_title)).setText(session.barName!=null && !session.barName.isEmpty() ? session.barName : getString(R.string.order_unknownBar));
		// A table session shows the "position" label from session.labels, or the order_type
		// string, plus a colon, followed by tableName. Otherwise the value reads take-away when
		// address is null and delivery when it is set; in both cases a non-empty custom label
		// replaces the string resource.
		if (session.tableId!=null && !session.tableId.isEmpty())
		{
			((TextView) headerView.findViewById(R.id.menu_header_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", !JsonUtils.optString(session.labels, "position").isEmpty() ? JsonUtils.getString(session.labels, "position") : getString(R.string.order_type)));
			((TextView) headerView.findViewById(R.id.menu_header_table)).setText(session.tableName);
		}
		else
		{
			((TextView) headerView.findViewById(R.id.menu_header_tableLabel)).setText(String.format(Locale.getDefault(), "%s:", getString(R.string.order_type)));
			((TextView) headerView.findViewById(R.id.menu_header_table)).setText(session.address==null ? (JsonUtils.optString(session.labels, "takeAway").isEmpty() ? getString(R.string.order_type_takeAway) : JsonUtils.getString(session.labels, "takeAway")) : (JsonUtils.optString(session.labels, "delivery").isEmpty() ? getString(R.string.order_type_delivery) : JsonUtils.getString(session.labels, "delivery")));
		}

		// Medium date with short time, in the device locale.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		((TextView) headerView.findViewById(R.id.menu_header_subtitle)).setText(dateFormat.format(session.date));

		recyclerView.setHeaderView(new CustomRecyclerView.ItemViewHolder(headerView));
		recyclerView.getAdapter().notifyDataSetChanged();

		// set the bar icon
		final ProgressBar logoLoading = headerView.findViewById(R.id.menu_header_logo_loading);
		// The spinner stays visible and the logo hidden until the load callback swaps them.
		logoLoading.setVisibility(View.VISIBLE);
		final ImageView logo = headerView.findViewById(R.id.menu_header_logo);
		logo.setVisibility(View.GONE);
		ImageLoader.ImageLoadCallback imageLoadListener = new ImageLoader.ImageLoadCallback()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onResult(String error, String path)
			{
				// set the thumbnail
				homeActivity.runOnUiThread(()->
				{
					// On a failed load, the no_image drawable is tinted with the session color
					// using MULTIPLY.
					if (error==null && path!=null)
						logo.setImageBitmap(OrderGateway.getInstance().loadBitmap(homeActivity, path, (int)(density * 70)));
					else
					{
						Drawable icon = ContextCompat.getDrawable(homeActivity, R.drawable.no_image);
						icon.setColorFilter(session.color, PorterDuff.Mode.MULTIPLY);
						logo.setImageDrawable(icon);
					}

					logo.setVisibility(View.VISIBLE);
					logoLoading.setVisibility(View.GONE);
				});
			}
		};
		ImageLoader.getInstance().load(homeActivity, session.logoUrl, session.logoKey, imageLoadListener);

		// load the order rounds
		loadingView.showMessage(R.string.profile_myOrders_loading);
		// The list is reset before the fetch; the adapter is rebuilt only in the callback.
		rounds = new ArrayList<Order>();

		OrderGateway.getInstance().fetchSessionOrders(homeActivity, session, (error, result)->homeActivity.runOnUiThread(()->
		{
			loadingView.hide();

			// On error the message is shown and rounds stays empty, so rebuildItems adds only the
			// no-rounds title.
			if (error==null && result!=null)
				rounds.addAll(result);
			else
				homeActivity.showMessage(error);

			((OrderAdapter)recyclerView.getAdapter()).rebuildItems();
			recyclerView.getAdapter().notifyDataSetChanged();
		}));

		return rootView;
	}

    /**
     * Entry k of itemTypes and entry k of itemValues describe one row. Type 5 is a round header
     * (String). Types 0, 10 and 11 are lines (OrderLine): 0 is due or part of a paid order, 10 is
     * paid inside an unpaid order, 11 is rejected or canceled. Types 8, 20 and 9 are totals in
     * cents (Integer): paid, due, and paid so far. Types 12, 13 and 14 are action rows (Order).
     */
    public class OrderAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder>
	{
		/**
		 * Must stay the same length as itemValues; getItemViewType reads only this list, and
		 * onBindViewHolder reads only itemValues.
		 */
		private final ArrayList<Integer> itemTypes = new ArrayList<>();
		private final ArrayList<Object> itemValues = new ArrayList<>();

		/**
		 * Also writes to the models: it may set order.paid, and it sets courseStart on every line
		 * it lists. It is called after each fetch, each hide or show toggle, a cancel, and a
		 * change of payment option.
		 */
		public void rebuildItems()
		{
			itemTypes.clear();
			itemValues.clear();

			// number the order rounds in descending order
			int orderSeq = rounds.size();
			// Each round adds a header, its listed lines, one or two total rows and at most one
			// action row. For example, an unpaid round with two unpaid lines gives types 5, 0, 0,
			// 20, 13 when in-app payments are on and cancel is allowed.
			for (int i = 0; i < rounds.size(); i++)
			{
				// Remembers where the header string goes, so it can be replaced once the paid
				// state is known.
				int headerPos = itemTypes.size();
				String orderDescription = OrdersFragment.this.getString(R.string.order_round, orderSeq);

				// A non-empty "order" label replaces the order_title text wherever it appears
				// inside the round string.
				if (!JsonUtils.optString(session.labels, "order").isEmpty())
				{
					orderDescription = orderDescription.replace(OrdersFragment.this.getString(R.string.order_title), JsonUtils.getString(session.labels, "order"));
				}

				itemTypes.add(5);
				itemValues.add(orderDescription);

				Order order = rounds.get(i);

				// lastCourse is a sentinel here. -2 means no course seen yet, another value is the
				// first course found, and -1 means a second, different course was found. Delivery,
				// payment and group lines do not count as a course.
				int lastCourse = -2;
				// Course indexes 1, 1, 2: the first line sets 1, the second is skipped, and the
				// third gives -1. Indexes 1, 1, 1 end at 1 and are reset to -2.
				for (OrderLine line : order.lines)
				{
					// determine whether we should show that this orderline is part of a specific course
					if (line.courseIndex == lastCourse) continue;
					if (line.item.course != null) continue;
					if (line.item.payment != null) continue;
					if (line.item.isCoverCharge) continue;
					if (lastCourse != -2)
					{
						lastCourse = -1;
						break;
					}
					lastCourse = line.courseIndex;
				}

				// courses are only shown when the order spans more than one course
				if (lastCourse != -1)
					lastCourse = -2;

				// determine if the order is paid in full, or not paid at all
				boolean nothingPaid = !order.paid;
				// A line counts as settled when fully paid or when its status is Rejected or
				// above. Quantities 2 and 1 with paid quantities 2 and 0 give nothingPaid false
				// and allPaid false, so the round is partly paid. A quantity 0 line with
				// paidQuantity 0 counts as settled here.
				boolean allPaid = true;
				for (OrderLine line : order.lines)
				{
					nothingPaid = nothingPaid && line.paidQuantity == 0;
					allPaid = allPaid && (line.paidQuantity == line.quantity || line.status.getValue() >= Order.OrderStatus.Rejected.getValue());
				}
				if (allPaid && !order.paid)
				{
					// Written back to the shared Order, so later rebuilds treat the round as paid.
					order.paid = true;
				}

				// add the orderlines
				int dueTotal = 0;
				int paidTotal = 0;
				// Cleared by the check at the end of the loop when any line is past Seen but below
				// Rejected.
				boolean showCancel = true;
				for (OrderLine line : order.lines)
				{
					// With hidePaid set, only lines that still owe something in an unpaid order
					// are listed. The others are left out of both the rows and the totals.
					// the delivery and payment lines (quantity 0) are paid with the order
					if (!order.hidePaid || ((line.quantity == 0 || line.paidQuantity != line.quantity) && !order.paid))
					{
						// In a multi-course order lastCourse starts at -1, so the first shown line
						// always gets a course label and later lines get one only when the course
						// changes. Lines of one course must be adjacent for each course to be
						// labelled once. A value of -2 turns the labels off.
						if (lastCourse !=-2 && lastCourse != line.courseIndex)
						{
							line.courseStart = true;
							lastCourse = line.courseIndex;
						}
						else
							line.courseStart = false;

						if (line.status == Order.OrderStatus.Rejected || line.status == Order.OrderStatus.Canceled || line.status ==Order.OrderStatus.CanceledConfirmed)
						{
							// Type 11 rows are drawn struck through.
							itemTypes.add(11);
						}
						else if (!order.paid && (line.quantity == 0 || line.paidQuantity != line.quantity))
						{
							// Prices are integer cents. dueTotal sums what is still due and paidTotal
							// what is paid; rejected and canceled lines enter neither sum.
							dueTotal += line.total;
							itemTypes.add(0);
						}
						else
						{
							paidTotal += line.total;
							// In a paid order every listed line is type 0 and adds to paidTotal;
							// in an unpaid order a fully paid line is type 10.
							itemTypes.add(order.paid ? 0 : 10);
						}

						itemValues.add(line);
					}

					// A line with a null status never blocks cancelling.
					if (line.status !=null && line.status.getValue() > Order.OrderStatus.Seen.getValue() && line.status.getValue() < Order.OrderStatus.Rejected.getValue())
						showCancel = false;
				}

				// Only a partly paid round gets a marker: "+" when paid lines are hidden and "-"
				// when they are shown. onBindViewHolder strips it and shows the toggle button.
				if (!nothingPaid && !allPaid)
				{
					String header = orderDescription;
					if (order.hidePaid)
						header += "+";
					else
						header += "-";
					// Inserting at headerPos and then removing the next entry replaces the header
					// string in place.
					itemValues.add(headerPos, header);
					itemValues.remove(headerPos + 1);
				}

				// A paid round shows type 8 with paidTotal, otherwise type 20 with dueTotal. With
				// 1250 cents due and 800 paid this gives 20 with 1250 and, when paid lines are
				// shown, 9 with 800.
				itemTypes.add(order.paid ? 8 : 20);
				itemValues.add(order.paid ? paidTotal : dueTotal);

				// The paid-so-far row appears only for a partly paid round whose paid lines are
				// visible.
				if (!order.hidePaid && !nothingPaid && !allPaid)
				{
					itemTypes.add(9);
					itemValues.add(paidTotal);
				}

				// 13 offers cancel and pay, 12 cancel only, and 14 pay only. Pay needs nothingPaid
				// and session.inAppPayments. Cancel needs showCancel and an order status below
				// Rejected.
				if (showCancel && order.status.getValue() < Order.OrderStatus.Rejected.getValue() && nothingPaid && session.inAppPayments)
				{
					itemTypes.add(13);
					itemValues.add(order);
				}
				else if (showCancel && order.status.getValue() < Order.OrderStatus.Rejected.getValue())
				{
					itemTypes.add(12);
					itemValues.add(order);
				}
				else if (nothingPaid && session.inAppPayments)
				{
					itemTypes.add(14);
					itemValues.add(order);
				}

				// Counts down, so the first round in the list gets the highest number.
				orderSeq--;
			}

			// With no rounds, only a header row with the no-rounds title is added.
			if (rounds.size() == 0)
			{
				// the order is still empty, show that
				itemTypes.add(5);
				itemValues.add(OrdersFragment.this.getString(R.string.order_round_noRounds_title));
			}
		}

		/**
		 * The offset of one matches getItemViewType, which reads itemTypes at position - 1 for
		 * data rows.
		 */
		@Override
		public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int position)
		{
			int viewType = getItemViewType(position);
			int itemPos = position - 1;

			if (viewType == 5)
			{
				String orderRoundLabel = (String)itemValues.get(itemPos);
				// Only partly paid headers carry a marker; the others, including the no-rounds
				// title, hide the button.
				if (!orderRoundLabel.endsWith("+") && !orderRoundLabel.endsWith("-"))
				{
					Button button = holder.itemView.findViewById(R.id.order_item_hidePaid);
					button.setVisibility(View.GONE);
				}
				else
				{
					Button button = holder.itemView.findViewById(R.id.order_item_hidePaid);
					button.setTextColor(session.color);
					button.setVisibility(View.VISIBLE);

					if (orderRoundLabel.endsWith("+"))
					{
						orderRoundLabel = orderRoundLabel.substring(0, orderRoundLabel.length() - 1);
						// The round number is read back from the label text after its last space,
						// so the label must end in a plain integer. Numbers run downward, so with
						// 3 rounds the label ending in 3 maps to index 3 - 3 = 0 and the one
						// ending in 1 to index 2.
						final int roundIndex = rounds.size() - Integer.parseInt(orderRoundLabel.substring(orderRoundLabel.lastIndexOf(" ") + 1));
						// A number outside 1 to rounds.size() leaves the button without a
						// listener.
						if (roundIndex >= 0 && roundIndex < rounds.size())
						{
							button.setText(R.string.order_paidShow);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									// Flips the flag on the shared Order and rebuilds the whole
									// list.
									rounds.get(roundIndex).hidePaid = false;
									rebuildItems();
									notifyDataSetChanged();
								}
							});
						}
					}
					else
					{
						orderRoundLabel = orderRoundLabel.substring(0, orderRoundLabel.length() - 1);
						// Same mapping as the "+" branch: the number after the last space gives
						// index rounds.size() minus that number.
						final int roundIndex = rounds.size() - Integer.parseInt(orderRoundLabel.substring(orderRoundLabel.lastIndexOf(" ") + 1));
						if (roundIndex >= 0 && roundIndex < rounds.size())
						{
							button.setText(R.string.order_paidHide);
							button.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									rounds.get(roundIndex).hidePaid = true;
									rebuildItems();
									notifyDataSetChanged();
								}
							});
						}
					}
				}

				// set the title
				TextView title = holder.itemView.findViewById(R.id.order_item_title);
				// The title is set after the marker has been stripped.
				title.setText(orderRoundLabel);
			}
			else if (viewType == 0 || viewType == 10 || viewType == 11)
			{
				// hide the edit controls
				if (holder.itemView.findViewById(R.id.order_item_edit) !=null)
				{
					// Edit, delete and course controls stay hidden because these rows are
					// read-only.
					holder.itemView.findViewById(R.id.order_item_edit).setVisibility(View.GONE);
					holder.itemView.findViewById(R.id.order_item_delete).setVisibility(View.GONE);
				}
				if (holder.itemView.findViewById(R.id.order_item_courseModify) !=null)
					holder.itemView.findViewById(R.id.order_item_courseModify).setVisibility(View.GONE);

				// get the item
				OrderLine line = (OrderLine)itemValues.get(itemPos);
				if (line == null)
				{
					// the item isn't found
					((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(null);
					((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(R.string.order_round_noItems);
					holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.GONE);
					holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.GONE);
					holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.GONE);
				}
				else
				{
					// build the title with the changed ingredients
					String title = line.item.name;
					// Only ingredients whose state differs from the default are listed. A burger
					// with included onion deselected and bacon added reads "Burger - Onion +
					// Bacon", with minus in red and plus in green, and Html.fromHtml renders the
					// markup.
					String extra = "";
					for (Ingredient option : line.ingredients)
					{
						if ((option.included && !option.selected) || (!option.included && option.selected))
						{
							String color = option.selected ? "#22AA00" : "#FF2222";
							extra += "<font color=\"" + color + "\"><b> " + (option.selected ? "+" : "-") + " </b></font>" + option.name;
						}
					}
					if (extra.length() > 0)
						title += extra;

					// With a price unit the quantity is scaled: 3 with factor 0.5 shows "1.5" and
					// the unit, while 3 with factor 2 shows "6" and the unit.
					if (line.item.priceUnit !=null)
					{
						if (line.item.quantityFactor < 1.0)
							((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%.1f%s", line.quantity * line.item.quantityFactor, line.item.priceUnit.symbol));
						else
							((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%d%s", (int)(line.quantity * line.item.quantityFactor), line.item.priceUnit.symbol));
				   }
				   else if (line.item.course != null)
				   {
						((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
						holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
						((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(OrdersFragment.this.getString(R.string.order_delivery));
				   }
				   else if (line.item.payment !=null)
				   {
						((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText("");
						holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
						((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(OrdersFragment.this.getString(R.string.order_payment));
				   }
				   else if (line.item.isCoverCharge)
				   {
						((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", line.quantity));
						holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
						((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(line.item.name);
				   }
				   else
						((TextView) holder.itemView.findViewById(R.id.order_item_quantity)).setText(String.format(Locale.getDefault(), "%dx", line.quantity));

				   ((TextView) holder.itemView.findViewById(R.id.order_item_title)).setText(Html.fromHtml(title));
				   ((TextView) holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s %d%s", session.currency, line.total / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator()));
				   ((TextView) holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(), "%02d", line.total % 100));
				   // The price was split into whole units and cents in the two calls above, the
				   // same way as the totals rows.
				   holder.itemView.findViewById(R.id.order_item_icon).setVisibility(View.VISIBLE);
				   holder.itemView.findViewById(R.id.order_item_price).setVisibility(View.VISIBLE);
				   holder.itemView.findViewById(R.id.order_item_cents).setVisibility(View.VISIBLE);

				   // add the image url to the linked object for future reference
				   holder.itemView.findViewById(R.id.order_item_icon).setTag(line.item.imageUrl);

				   // A bitmap cached on the item by an earlier load is reused as long as it has
				   // not been recycled.
				   if (line.item.image !=null && !line.item.image.isRecycled())
					   ((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(Bitmap.createBitmap(line.item.image));
					else
						if (line.item.imageUrl !=null && !line.item.imageUrl.isEmpty())
					{
						// set empty by default
						((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);

						// asynchronously load the image
						ImageLoader.ImageLoadCallback imageLoadListener = new ImageLoader.ImageLoadCallback()
						{
							@Override
							public void onStart()
							{
							}
							@Override
							public void onResult(String error, String path)
							{
								ImageView imageView = holder.itemView.findViewById(R.id.order_item_icon);
								// The bitmap is applied only if the icon still carries this line's
								// URL. It is also stored on line.item.image so the next bind skips
								// the load. A null path leaves the icon empty.
								if (imageView !=null && imageView.getTag() !=null && ((String)imageView.getTag()).compareTo(line.item.imageUrl)==0)
								{
									if (path !=null)
									{
										Bitmap bitmap = OrderGateway.getInstance().loadBitmap(homeActivity, path, (int) (70 * homeActivity.getResources().getDisplayMetrics().density));
										line.item.image = bitmap;
										imageView.setImageBitmap(Bitmap.createBitmap (bitmap));
									}
								}
							}
						};
						ImageLoader.getInstance().load(homeActivity, line.item.imageUrl, line.item.imageVersion, imageLoadListener);
					}
					else
						((ImageView) holder.itemView.findViewById(R.id.order_item_icon)).setImageBitmap(null);
				}

				// delivery, payment and group lines keep their own course label
				if (line.item.course != null || line.item.payment != null || line.item.isCoverCharge)
					return;

				// courseStart was set by rebuildItems; the label text is order_course with the
				// line's courseIndex.
				if (line == null || !line.courseStart)
				{
					holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.GONE);
				}
				else
				{
					holder.itemView.findViewById(R.id.order_item_courseHolder).setVisibility(View.VISIBLE);
					((TextView) holder.itemView.findViewById(R.id.order_item_course)).setText(OrdersFragment.this.getString(R.string.order_course, line.courseIndex));
				}
			}
			else if (viewType == 8 || viewType == 20 || viewType == 9)
			{
				((TextView)holder.itemView.findViewById(R.id.order_item_title)).setText(viewType == 9 ? R.string.order_totalsPaid : viewType == 20 ? R.string.order_totalsDue : R.string.order_paid);
				// Totals are cents: 1250 shows the currency, "12" and the locale's decimal
				// separator, then "50"; 5 shows "0" and "05".
				int amount = (int)itemValues.get(itemPos);
				((TextView)holder.itemView.findViewById(R.id.order_item_price)).setText(String.format(Locale.getDefault(), "%s %d%s", session.currency, amount / 100, DecimalFormatSymbols.getInstance().getDecimalSeparator()));
				((TextView)holder.itemView.findViewById(R.id.order_item_cents)).setText(String.format(Locale.getDefault(), "%02d", amount % 100));
				// A due total is drawn in red; the others use labelColor.
				int color = (viewType == 20 ? Color.RED : ContextCompat.getColor(homeActivity, R.color.labelColor));
				((TextView)holder.itemView.findViewById(R.id.order_item_title)).setTextColor(color);
				((TextView)holder.itemView.findViewById(R.id.order_item_price)).setTextColor(color);
				((TextView)holder.itemView.findViewById(R.id.order_item_cents)).setTextColor(color);
			}
			else if (viewType == 12 || viewType == 13 ||viewType == 14)
			{
				// Type 12 shows cancel only, 13 shows cancel and pay, and 14 shows pay only.
				final Order order = (Order)itemValues.get(itemPos);

				// cancel the order
				if (viewType == 12 || viewType == 13)
				{
					holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.VISIBLE);
					holder.itemView.findViewById(R.id.order_item_cancel).setOnClickListener(v->
					{
						// Cancelling needs confirmation in a dialog before the gateway call.
						homeActivity.showMessageWithButtons(OrdersFragment.this.getString(R.string.order_cancelConfirm), R.string.order_cancel, (dialog, which)->
						{
							loadingView.showMessage(R.string.order_canceling);

							OrderGateway.getInstance().cancelOrder(OrdersFragment.this.getContext(), order, session, (error, result)->homeActivity.runOnUiThread(()->
							{
								loadingView.hide();
								// Success needs a true result. session.status becomes the lowest
								// status value among the rounds, and the first round seeds it
								// because Unknown serves only as the start marker. For example,
								// rounds with values 2 and 5 give 2. The rounds are not refetched;
								// the list is rebuilt from memory.
								if (error==null && result !=null && result)
								{
									// update our status
									Order.OrderStatus status = Order.OrderStatus.Unknown;
									for (Order o : rounds)
									{
										if (status == Order.OrderStatus.Unknown)
											status = o.status;
										else
											status = Order.OrderStatus.fromValue(Math.min(status.getValue(), o.status.getValue()));
									}
									session.status = status;
									rebuildItems();
									notifyDataSetChanged();
								}
								else
									homeActivity.showMessage(error);
							}));
						}, R.string.label_cancel, null);
					});
				}
				else
					holder.itemView.findViewById(R.id.order_item_cancel).setVisibility(View.GONE);

				// pay the order online
				if (viewType == 14 || viewType == 13)
				{
					holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.VISIBLE);
					holder.itemView.findViewById(R.id.order_item_pay).setOnClickListener(v->
					{
						loadingView.showMessage(R.string.order_payment_preparing);
						// The first attempt passes no retry code.
						OrderGateway.getInstance().createPayment(OrdersFragment.this.getContext(), order, session, null, (error, result) -> homeActivity.runOnUiThread(() ->
						{
							loadingView.hide();
							// A retry is offered only when the gateway returned a payment with an
							// empty number, a non-empty retryCode and an alternative option in
							// second. Accepting sets that option on the order, rebuilds the list
							// and calls createPayment again with the retry code.
							if (error != null || result == null || result.first == null)
							{
								// see if we need to retry with a payment provider
								if (result != null && result.first != null && (result.first.number == null || result.first.number.isEmpty()) && result.first.retryCode != null && !result.first.retryCode.isEmpty() && result.second != null)
								{
									homeActivity.showMessageWithButtons(error, R.string.label_submit, (dialog, which) ->
									{
										order.setPaymentOption(result.second);
										rebuildItems();
										notifyDataSetChanged();

										loadingView.showMessage(R.string.order_payment_preparing);
										OrderGateway.getInstance().createPayment(OrdersFragment.this.getContext(), order, session, result.first.retryCode, (error2, result2) -> homeActivity.runOnUiThread(() ->
										{
											loadingView.hide();
											if (error2 == null && result2 != null && result2.first != null)
												startPayment(order, result2.first);
											else
												homeActivity.showMessage(error2);
										}));
									}, R.string.label_cancel, null);
									// Returns so the plain error message is not shown on top of
									// the retry dialog.
									return;
								}

								homeActivity.showMessage(error);
							}
							else
								startPayment(order, result.first);
						}));
					});
				}
				else
					holder.itemView.findViewById(R.id.order_item_pay).setVisibility(View.GONE);
			}
		}

		/**
		 * Types 0 and 11 share view_order_item and differ only in the strike-through flag. Types 8
		 * and 20 share the totals layout, and 12, 13 and 14 share the cancel layout. Any other
		 * type keeps the holder from the base adapter.
		 */
		@Override
		public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			CustomRecyclerView.ItemViewHolder ih = super.onCreateViewHolder(parent, viewType);
			int[] ids;
			int i;
			TextView tv;

			switch (viewType)
			{
				case 5:
					return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_header, parent, false));
				case 8:
				case 20:
					return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_totals, parent, false));
				case 9:
					return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_totals_paid, parent, false));
				case 0:
					ih = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_item, parent, false));
					ids = new int[] { R.id.order_item_cents, R.id.order_item_price, R.id.order_item_title, R.id.order_item_quantity };
					for (i = 0; i < ids.length; i++)
					{
						tv = ih.itemView.findViewById(ids[i]);
						// AND NOT clears only the strike-through bit and keeps the other paint
						// flags.
						tv.setPaintFlags(tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					break;
				case 10:
					return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_item_paid, parent, false));
				case 11:
					ih = new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_item, parent, false));
					ids = new int[] { R.id.order_item_cents, R.id.order_item_price, R.id.order_item_title, R.id.order_item_quantity };
					for (i = 0; i < ids.length; i++)
					{
						tv = ih.itemView.findViewById(ids[i]);
						// OR sets the strike-through bit for rejected and canceled lines.
						tv.setPaintFlags(tv.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
					}
					break;
				case 12:
				case 13:
				case 14:
					return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_order_cancel, parent, false));
			}
			return ih;
		}

		@Override
		public int getItemCount()
		{
			// The base count plus one per entry in itemTypes.
			int count = super.getItemCount();
			count += itemTypes.size();
			return count;
		}

		@Override
		public int getItemViewType(int position)
		{
			// A nonzero type from the base adapter is returned as is; 0 is replaced by the stored
			// type for position - 1.
			int viewType = super.getItemViewType(position);
			if (viewType == 0)
				viewType = itemTypes.get(position - 1);
			return viewType;
		}
	};
}
