/*
 * Lists the payment options given at construction, reusing the delivery-options layout, and
 * reports the chosen option through a listener. A tap may first go through a dialog, depending on
 * the option's inputType and prompt. For "message", the prompt is shown and the option is reported
 * from the dialog callback. For "string", "email" and "currency", a value is asked for, stored in
 * the option's inputValue, and reported on submit. Anything else is reported at once. Rows show
 * the name, a fee line built from fixed and percentage fees, and an icon loaded asynchronously.
 */
package net.melronex.ordernow.ui.scenes.checkout;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.PaymentOption;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow_capanno.R;
import lib.shared.core.images.ImageLoader;

public class PaymentOptionsScene extends BaseFragment
{
	private View rootView;
	private PaymentOptionsAdapter paymentAdapter;

	private ArrayList<PaymentOption> options;
	private OnPaymentOptionSelectedListener listener;

	public PaymentOptionsScene(ArrayList<PaymentOption> payments, OnPaymentOptionSelectedListener listener)
	{
		this.listener = listener;
		this.options = payments;
	}

	public interface OnPaymentOptionSelectedListener
	{
		void onOptionSelected(PaymentOptionsScene scene, PaymentOption option);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		label = homeActivity.getString(R.string.order_payment);
		homeActivity.setTitle(label);

		// Only R.id.list is taken from this shared layout.
		rootView = inflater.inflate(R.layout.fragment_order_delivery_options, container, false);

		CustomRecyclerView list = rootView.findViewById(R.id.list);
		list.setAdapter(paymentAdapter = new PaymentOptionsAdapter());
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(homeActivity);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(linearLayoutManager);

		// With no listener, taps are ignored entirely and no dialog appears.
		list.setOnItemClickListener((v, pos) -> {
			if (listener != null)
			{
				PaymentOption opt = options.get(pos);
				// Both dialog paths require a non-empty prompt. An option with an input type but
				// no prompt falls through to the immediate report below, and its inputValue is
				// left unchanged.
				if (opt.inputType != null && opt.inputType.compareTo("message") == 0 && opt.prompt != null && !opt.prompt.isEmpty())
				{
					// The option is reported only from the dialog's callback, and the return skips
					// the immediate report at the end.
					homeActivity.showMessageWithListener(opt.prompt, (dialog, which) -> listener.onOptionSelected(this, opt));
					return;
				}
				else if (opt.inputType != null && (opt.inputType.compareTo("string") == 0 || opt.inputType.compareTo("email") == 0 || opt.inputType.compareTo("currency") == 0) && opt.prompt != null && !opt.prompt.isEmpty())
				{
					// The fragment's view is passed only as the layout parent; the input view is
					// not attached to it.
					View inputView = LayoutInflater.from(homeActivity).inflate(R.layout.view_alert_input, (ViewGroup) getView(), false);

					// Set up the input
					((TextView) inputView.findViewById(R.id.text)).setText(opt.prompt);
					EditText input = inputView.findViewById(R.id.editText);
					// "string" keeps the layout's own input type. "email" and "currency" switch
					// the keyboard, and currency allows decimals but has no sign flag.
					if (opt.inputType.compareTo("email") == 0) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					else if (opt.inputType.compareTo("currency") == 0) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					// Set up the buttons


					homeActivity.showCustomViewDialog(inputView, R.string.label_submit, (dialog, which) -> {
						// The raw text is written onto the PaymentOption object in the list
						// itself. A later pick of the same option therefore sees this value until
						// it is submitted again. Cancel is given no handler.
						opt.inputValue = input.getText().toString();
						listener.onOptionSelected(this, opt);
					}  , R.string.label_cancel, null);
					return;
				}

				// This is reached for any other inputType, including null.
				listener.onOptionSelected(this, opt);
			}
		});
		return rootView;
	}


	public class PaymentOptionsAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder>
	{
		private LayoutInflater inflater;

		public PaymentOptionsAdapter()
		{
			inflater = LayoutInflater.from(homeActivity);
		}

		@Override
		public CustomRecyclerView.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new CustomRecyclerView.ItemViewHolder(inflater.inflate(R.layout.view_payment_method_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(CustomRecyclerView.ItemViewHolder holder, int position)
		{
			PaymentOption option = options.get(position);
			View itemView = holder.itemView;
			String text = null;

			// Fees are passed scaled: a fee of 150 hundredths becomes 1.5 and a percentFee of
			// 0.025 becomes 2.5. When neither is positive, text stays null.
			if (option.fee > 0 && option.percentFee > 0)
			{
				text = PaymentOptionsScene.this.getString(R.string.order_payment_costs_both, OrderGateway.getInstance().venue.currency, option.fee / 100.0, option.percentFee * 100);
			}
			else if (option.fee > 0)
			{
				text = PaymentOptionsScene.this.getString(R.string.order_payment_costs_abs, OrderGateway.getInstance().venue.currency, option.fee / 100.0);
			}
			else if (option.percentFee > 0)
			{
				text = PaymentOptionsScene.this.getString(R.string.order_payment_costs_rel, option.percentFee * 100);
			}

			TextView title = itemView.findViewById(R.id.title);
			title.setText(option.name);

			// GONE collapses the line for options without fees. Setting VISIBLE again is needed
			// because a recycled row may have been hidden for an earlier option.
			if (text != null)
			{
				itemView.findViewById(R.id.text).setVisibility(View.VISIBLE);
				TextView txt = itemView.findViewById(R.id.text);
				txt.setText(text);
			}
			else
			{
				itemView.findViewById(R.id.text).setVisibility(View.GONE);

			}

			// As in the delivery list, the tag is the URL the row wants now, checked again when
			// the load finishes.
			itemView.findViewById(R.id.icon).setTag(option.iconUrl);
			String iconUrl = option.iconUrl;

			// Both branches clear the previous bitmap so a rebound row does not keep another
			// option's icon.
			if (iconUrl != null && iconUrl.length() > 0)
			{
				((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(null);
				ImageLoader.getInstance().load(homeActivity, option.iconUrl, option.iconKey, new ImageLoader.ImageLoadCallback()
				{
					@Override
					public void onStart()
					{

					}

					@Override
					public void onResult(String error, String filepath)
					{
						ImageView icon = itemView.findViewById(R.id.icon);
						// A result is dropped if the view is gone, untagged, or now tagged with
						// another option's URL.
						if (icon == null || icon.getTag() == null) return;
						if ((
								(String) icon.getTag()).compareTo(option.iconUrl) != 0) return;
						if (filepath != null)
						{
							// Errors are ignored and a null filepath leaves the icon blank. The
							// size is 30 times screen density, which is 60 at density 2.0.
							icon.setImageBitmap(Bitmap.createBitmap(OrderGateway.getInstance().loadBitmap(homeActivity, filepath, (int) (30 * homeActivity.getResources().getDisplayMetrics().density))));
						}
					}
				});

			}
			else
			{
				((ImageView) itemView.findViewById(R.id.icon)).setImageBitmap(null);
			}
		}


		@Override
		public int getItemCount()
		{
			// The row count is taken straight from the options list.
			return options.size();
		}
	}
}
