/*
 * Screen that starts an order from a scanned QR code, a session already stored in the gateway, or
 * a shift check-in. onCreateView takes one of two paths. It either calls refreshScanState, which
 * fetches the user's modes and lays out the scan and remote buttons, or it sets up a scanner-only
 * layout. Both paths end in startScanIfNeeded, which picks checkout/check-in, resuming a session,
 * a pending session URI, or a one-time automatic scan. Scanner results return through
 * onActivityResult into handleScannedUri, which chains location, session and menu requests before
 * switching to MenuFragment. State is shared through the OrderGateway singleton (venue, consumer,
 * sessionUri, qrId) and the automaticScanner field, and callback UI work is posted with
 * runOnUiThread.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import appkit.ui.util.ViewUtils;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.account.AccountShopsFragment;
import net.melronex.ordernow.ui.scenes.account.LoginFragment;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

public class MenuScanFragment extends BaseFragment {
	private LoadingView loadingView;
	/**
	 * Request code shared by every startActivityForResult call here and matched in
	 * onActivityResult, so only scanner results are handled.
	 */
	private static int scanRequestCode = 101;

	private TextView nameText;
	private View rootView;
	private TextView titleText;
	/**
	 * Null means not decided yet, and opens no scanner by itself; onCreateView fills it from the
	 * "automatic_scanner" argument only while it is still null.
	 */
	private Boolean automaticScanner = null;
	private View shiftEmptyView;

	/**
	 * Wires the button to push AccountShopsFragment. Returns false when the two gateway flags
	 * differ and true when they are equal, the same comparison onCreateView uses to choose its
	 * layout.
	 */
	@Override
	public boolean handleButton(Button button) {
		button.setText(R.string.order_shops);
		button.setOnClickListener(view -> {
			AccountShopsFragment fragment = new AccountShopsFragment();
			homeActivity.pushFragment(fragment);
		});

		if (OrderGateway.setFlag != OrderGateway.unsetFlag) {
			return false;
		} else {
			return true;
		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled scans and results for other request codes are ignored; data is only read for
		// RESULT_OK.
		if (requestCode == scanRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				Uri sessionUri = data.getData();
				handleScannedUri(sessionUri);
			}
		}
	}

	/**
	 * Runs location, then session, then menu, each started from the previous callback. sessionUri
	 * may be null when startScanIfNeeded resumes an active session. Bottom navigation stays
	 * disabled until one of the exits below re-enables it.
	 */
	public void handleScannedUri(Uri sessionUri) {
		loadingView.setColor(ContextCompat.getColor(homeActivity, R.color.colorPrimary));
		loadingView.show();
		homeActivity.bottomNavigation.setEnabled(false);
		// Captured so every exit can restore the title that was showing before the progress texts
		// replaced it.
		String oldTitle = titleText.getText().toString();
		titleText.setText(R.string.order_gettingLocation);
		titleText.setVisibility(View.VISIBLE);
        OrderGateway.getInstance().requestLocation(homeActivity, firstLocation -> {
			titleText.setText(oldTitle);
			OrderGateway.getInstance().loadSession(homeActivity, sessionUri, (error, venue) -> {
			if (error == null && venue != null) {
				// The venue's title and colour are painted on the UI thread while fetchMenu below
				// starts at once, without waiting for the painting.
				homeActivity.runOnUiThread(() -> {
					// paint top bar
					ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));
					nameText.setText(venue.title);
					titleText.setText(R.string.menu_scan_loading);
					loadingView.setColor(venue.color);
					homeActivity.applyNavigationColors(null, venue.color);
				});
				OrderGateway.getInstance().fetchMenu(homeActivity, venue, (menuError, menu) -> {
					// show next screen.
                    homeActivity.runOnUiThread(() -> {
						homeActivity.bottomNavigation.setEnabled(true);
						nameText.setText(null);
						titleText.setText(oldTitle);
						if (menuError == null && menu != null) {
							MenuFragment newFragment = new MenuFragment();
							homeActivity.showNavigationFragment(newFragment, R.id.navigation_menu);
						} else {
							// No error text but no menu either, so a generic request error is
							// shown; -1 is passed in place of the venue colour.
							if (menuError == null) {
								homeActivity.applyNavigationColors(null, -1);
								homeActivity.showMessageById(R.string.connector_requestError);
							} else {
								homeActivity.applyNavigationColors(null, -1);
								homeActivity.showMessage(menuError);
							}
						}
						loadingView.hide();
					});
				});
			} else {
				// A login requirement is recognised only by the error text equalling the
				// order_loginRequired string exactly.
				if (error != null && error.compareTo(MenuScanFragment.this.getString(R.string.order_loginRequired)) == 0) {
					homeActivity.runOnUiThread(() -> {
						homeActivity.bottomNavigation.setEnabled(true);
						homeActivity.applyNavigationColors(null, -1);
						loadingView.hide();
						nameText.setText(null);
						titleText.setText(oldTitle);
						// Stored on the gateway before the dialog opens. After a successful login
						// it pops the login screen and retries the same URI, so the whole chain
						// restarts from location.
						OrderGateway.getInstance().pendingCallback = (loginError, loggedIn) -> {
							if (loginError == null && loggedIn == true) {
								homeActivity.popFragment();
								homeActivity.overridePendingTransition(R.anim.none, R.anim.slide_out);
								handleScannedUri(sessionUri);
							} else {
								homeActivity.showMessage(loginError);
							}
						};
						// OK pushes LoginFragment; Cancel has no listener, so the screen just
						// stays reset.
						homeActivity.showMessageWithButtons(error, R.string.label_ok, (dialog, which) -> {
							homeActivity.pushFragment(new LoginFragment());
							homeActivity.overridePendingTransition(R.anim.slide_in, R.anim.none);
						}, R.string.label_cancel, null);
					});
				} else {
					// Same flag comparison as handleButton. When the flags differ, dismissing the
					// message reveals menu_scan_error, whose click listener reruns
					// refreshScanState.
					if (OrderGateway.setFlag != OrderGateway.unsetFlag) {
						homeActivity.runOnUiThread(() -> {
							homeActivity.bottomNavigation.setEnabled(true);
							homeActivity.applyNavigationColors(null, -1);
							loadingView.hide();
							nameText.setText(null);
							titleText.setText(oldTitle);
							homeActivity.showMessageWithListener(error, (dialog, which) -> {
								rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
							});
						});
					} else {
						homeActivity.runOnUiThread(() -> {
							homeActivity.bottomNavigation.setEnabled(true);
							homeActivity.applyNavigationColors(null, -1);
							loadingView.hide();
							nameText.setText(null);
							titleText.setText(oldTitle);
							homeActivity.showMessage(error);
						});
					}
				}
			}
		});
		});
	}

	/**
	 * Three cases, decided by the gateway venue. If venue.uid equals consumer.shiftUserId (e.g.
	 * both "A"), the menu is shown directly. With a different venue (e.g. "B" vs "A"), checkout
	 * runs first, then checkInShift. With no venue, only checkInShift runs. Setting
	 * automaticScanner to false keeps startScanIfNeeded from opening the scanner later.
	 */
	public void checkOutOrder() {
		automaticScanner = false;
		shiftEmptyView.setVisibility(View.GONE);
		// When called from startScanIfNeeded, consumer and consumer.shiftUserId are already known to
		// be non-null.
		if (OrderGateway.getInstance().venue != null && OrderGateway.getInstance().venue.uid.compareTo(OrderGateway.getInstance().consumer.shiftUserId) == 0) {
			// order still available. show menu screen
			showMenu();
		} else if (OrderGateway.getInstance().venue != null) {
			titleText.setText(R.string.order_checkingOut);
			loadingView.show();
			OrderGateway.getInstance().checkout(homeActivity, (error, success) -> {
				homeActivity.runOnUiThread(() -> {
							// A checkout error is only shown; check-in is still attempted
							// afterwards.
							if (error != null) {
								homeActivity.showMessage(error);
							}

							titleText.setText(R.string.order_checkingIn);
							OrderGateway.getInstance().checkInShift(homeActivity, (checkInError, checkedIn) -> {
								homeActivity.runOnUiThread(() -> {
									ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));
									loadingView.hide();
									titleText.setText("");
									if (checkInError != null) {
										homeActivity.showMessage(checkInError);
										// On check-in failure the empty-shift view becomes a retry
										// button that reruns the whole checkout decision.
										shiftEmptyView.setVisibility(View.VISIBLE);
										shiftEmptyView.setOnClickListener(view -> checkOutOrder());
									} else {
										showMenu();
									}
								});
							});
						}
				);
			});
		} else {
			loadingView.show();
			titleText.setText(R.string.order_checkingIn);
			OrderGateway.getInstance().checkInShift(homeActivity, new OrderGateway.ResultCallback<Boolean>() {
				@Override
				public void onResult(String error, Boolean checkedIn) {
					homeActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingView.hide();
							titleText.setText("");
							if (error != null) {
								ViewUtils.hideKeyboard(homeActivity.getWindow().getDecorView().findViewById(android.R.id.content));
								homeActivity.showMessage(error);
								shiftEmptyView.setVisibility(View.VISIBLE);
								shiftEmptyView.setOnClickListener(view -> checkOutOrder());
							} else {
								showMenu();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Reads venue.color, so it expects the gateway venue to be set when it runs.
	 */
	public void showMenu() {
		MenuFragment fragment = new MenuFragment();
		homeActivity.applyNavigationColors(null, OrderGateway.getInstance().venue.color);
		homeActivity.showNavigationFragment(fragment, R.id.navigation_menu);
	}

	/**
	 * Hides error and title, then fetches the user modes. An error, a null result or false shows
	 * the error view (tapping it calls this again). Otherwise the layout depends on take-away and
	 * delivery. Neither gives a scanner-only layout with an automatic scan. Either one without
	 * option codes gives a transparent scan through sessionUri. Otherwise the intro text is shown
	 * with a remote button.
	 */
	public void refreshScanState() {
		rootView.findViewById(R.id.menu_scan_error).setVisibility(View.GONE);
		rootView.findViewById(R.id.menu_scan_title).setVisibility(View.GONE);
		loadingView.show();
		OrderGateway.getInstance().fetchUserModes(homeActivity, (error, optionCodesEnabled) -> {
			homeActivity.runOnUiThread(() -> {
				loadingView.hide();
				if (error != null || optionCodesEnabled == null || optionCodesEnabled == false) {
					rootView.findViewById(R.id.menu_scan_error).setVisibility(View.VISIBLE);
				} else {
					// Overrides any value onCreateView took from the arguments; only the
					// no-take-away, no-delivery branch turns it back on.
					automaticScanner = false;

					// With neither take-away nor delivery, only the QR scan is offered and the
					// scanner opens by itself, through the startScanIfNeeded call below.
					if (!OrderGateway.getInstance().takeAwayEnabled && !OrderGateway.getInstance().deliveryEnabled) {
						automaticScanner = true;

						rootView.findViewById(R.id.menu_scan_introLabel).setVisibility(View.GONE);
						rootView.findViewById(R.id.menu_scan_introLabel_divider).setVisibility(View.GONE);
						rootView.findViewById(R.id.menu_scan_introLabel_divider_2).setVisibility(View.GONE);
						rootView.findViewById(R.id.menu_scan_remote).setVisibility(View.GONE);

						Button scanButton = rootView.findViewById(R.id.menu_scan_scan);
						scanButton.setText("");
						scanButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.qr_order_now_big, 0, 0);
						scanButton.setCompoundDrawablePadding(0);

						titleText.setText(R.string.menu_scan_title);
						rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
					} else if (!OrderGateway.getInstance().optionCodesEnabled && (OrderGateway.getInstance().takeAwayEnabled || OrderGateway.getInstance().deliveryEnabled)) {
						// scan is transparent.
						titleText.setText("");
						rootView.findViewById(R.id.menu_scan_intro).setVisibility(View.INVISIBLE);

						// Same "?" + qrId URI the remote button builds. It is left pending for
						// startScanIfNeeded, which loads it without a scan when no shift and no
						// venue are present.
						OrderGateway.getInstance().sessionUri = Uri.parse("?" + OrderGateway.getInstance().qrId);
					} else {
						// Option codes are on here and at least one mode is on. The remote button
						// is labelled with the single enabled mode; with both enabled it keeps its
						// layout label.
						if (!OrderGateway.getInstance().deliveryEnabled) {
							// optionCode + take away
							// show introText
							rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
							((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
							((Button)rootView.findViewById(R.id.menu_scan_remote)).setText(R.string.order_type_takeAway);
						} else if (OrderGateway.getInstance().takeAwayEnabled) {
							rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
							((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
						} else {
							// optionCode + delivery
							// show introText
							rootView.findViewById(R.id.menu_scan_title).setVisibility(View.VISIBLE);
							((TextView)rootView.findViewById(R.id.menu_scan_title)).setText(R.string.menu_scan_introText);
							((Button)rootView.findViewById(R.id.menu_scan_remote)).setText(R.string.order_type_delivery);
						}
					}

						// Wired in every successful branch, including the transparent one where
						// the intro is invisible.
						rootView.findViewById(R.id.menu_scan_scan).setOnClickListener(view -> {
							Intent intent = new Intent(homeActivity, ScannerActivity.class);
							homeActivity.startActivityForResult(intent, scanRequestCode);
						});

					rootView.findViewById(R.id.menu_scan_remote).setOnClickListener(view -> {
						// simulate the same scanned qr
						handleScannedUri(Uri.parse("?" + OrderGateway.getInstance().qrId));
					});
					// Runs after the layout is set so the automatic scan or pending URI reflects
					// the flags chosen above.
					startScanIfNeeded();
				}
			});
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// label is inherited from BaseFragment and set before the view is built.
		label = homeActivity.getString(R.string.app_name);
		homeActivity.setTitle(label);
		rootView = inflater.inflate(R.layout.fragment_menu_scan, container, false);

		loadingView = rootView.findViewById(R.id.menu_scan_loading);
		loadingView.setColor(ContextCompat.getColor(homeActivity, R.color.colorPrimary));

		nameText = rootView.findViewById(R.id.menu_scan_name);
		titleText = rootView.findViewById(R.id.menu_scan_title);
		nameText.setText(null);
		shiftEmptyView = rootView.findViewById(R.id.menu_scan_shiftEmpty);



		Bundle args = getArguments();
		// Taken from the arguments only while still null, so a value already set by
		// refreshScanState or startScanIfNeeded is kept when the view is recreated.
		if (args != null && args.containsKey("automatic_scanner") && automaticScanner == null) {
			automaticScanner = args.getBoolean("automatic_scanner");
		}

		rootView.findViewById(R.id.menu_scan_error).setOnClickListener(view -> {
			refreshScanState();
		});

		if (OrderGateway.setFlag != OrderGateway.unsetFlag) {
			refreshScanState();
		} else {
			// Flags equal: the same scanner-only layout as refreshScanState's first branch, built
			// without fetching user modes and without changing automaticScanner.
			rootView.findViewById(R.id.menu_scan_introLabel).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_scan_introLabel_divider).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_scan_introLabel_divider_2).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_scan_remote).setVisibility(View.GONE);


			Button scanButton = rootView.findViewById(R.id.menu_scan_scan);
			scanButton.setText("");
			scanButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.qr_order_now_big, 0, 0);
			scanButton.setCompoundDrawablePadding(0);

			titleText.setText(R.string.menu_scan_title);

			rootView.findViewById(R.id.menu_scan_scan).setOnClickListener(view -> {
				Intent intent = new Intent(homeActivity, ScannerActivity.class);
				homeActivity.startActivityForResult(intent, scanRequestCode);
			});
			startScanIfNeeded();
		}

		return rootView;
	}

	/**
	 * Order of precedence: a shift on the consumer always goes to checkOutOrder first. Only when
	 * there is no venue, a stored active session resumes with a null URI, or else an enabled
	 * automatic scanner opens once. A pending sessionUri skips both and is loaded directly. With a
	 * venue and no shift, nothing happens.
	 */
	public void startScanIfNeeded() {
		if (OrderGateway.getInstance().consumer != null && OrderGateway.getInstance().consumer.shiftStaffId != null && OrderGateway.getInstance().consumer.shiftUserId != null) {
			// a check out is needed.
			checkOutOrder();
			automaticScanner = false;

		} else if (OrderGateway.getInstance().venue == null) {
			if (OrderGateway.getInstance().sessionUri == null) {
				if (OrderGateway.getInstance().hasActiveSession(homeActivity)) {
					// do not scan automatically.
					handleScannedUri(null);
				} else if (Boolean.TRUE.equals(automaticScanner)) {
					// the automatic scan runs only once.
					automaticScanner = false;
					Intent intent = new Intent(homeActivity, ScannerActivity.class);
					homeActivity.startActivityForResult(intent, scanRequestCode);
				}
			} else {
				handleScannedUri(OrderGateway.getInstance().sessionUri);
				// Cleared after being passed on so a later call does not load the same session
				// again.
				OrderGateway.getInstance().sessionUri = null;
			}
		}

	}
}
