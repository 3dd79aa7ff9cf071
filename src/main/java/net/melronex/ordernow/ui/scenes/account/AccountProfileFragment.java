/*
 * Builds the signed-in account screen from OrderGateway's current consumer. It shows a welcome
 * line, a round-cropped avatar, inline name editing and avatar upload or removal through an
 * ImagePicker. It also offers links to other account screens, shift start and end for employed
 * users, and a confirmed logout. Every gateway callback re-posts its work to the UI thread before
 * touching views. onCreateView must create imagePicker and set rootView and user before the
 * permission and activity-result overrides or refreshAccountImage use them.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.text.DateFormat;

import lib.shared.core.images.ImageLoader;
import lib.shared.core.picker.ImagePicker;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Staff;
import net.melronex.ordernow.ui.scenes.BaseFragment;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow_capanno.R;

/**
 * Account screen for a signed-in consumer. rootView and user are kept as fields because
 * refreshAccountImage and the picker callbacks read them after onCreateView returns.
 */
public class AccountProfileFragment extends BaseFragment {

    /**
     * Created only in the signed-in branch of onCreateView; the permission and activity-result
     * overrides forward to it.
     */
    private ImagePicker imagePicker;
    /**
     * Assigned only when a consumer exists, since inflation happens only in that branch; otherwise
     * it stays null.
     */
    private View rootView;
    /**
     * Holds the consumer read at creation. Its image field caches the round avatar bitmap that
     * refreshAccountImage builds and reuses.
     */
    private Staff user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeActivity.setTitle(label = homeActivity.getString(R.string.profile_profile));
        // Turns off clipping on the container so this screen's content can draw past the
        // container's bounds and padding.
        container.setClipChildren(false);
        container.setClipToPadding(false);
        user = OrderGateway.getInstance().consumer;

        // Without a consumer no layout is inflated. The code below resets and reselects the
        // account tab and returns the still-null rootView.
        if (user != null) {

            rootView = inflater.inflate(R.layout.fragment_account, container, false);

            LoadingImageView imageView = rootView.findViewById(R.id.account_loggedIn_image);
            BlurView blurView = rootView.findViewById(R.id.blurView3);
            // The blur view is optional in the layout. When present it blurs the root view's
            // content at radius 25.
            if (blurView != null) {
                blurView.setupWith((ViewGroup) rootView);
                blurView.setBlurAlgorithm(new RenderScriptBlur(homeActivity));
                blurView.setBlurRadius(25f);
                blurView.setHasFixedTransformationMatrix(true);
            }

            // This must follow the rootView assignment, because refreshAccountImage looks the
            // image view up through that field.
            refreshAccountImage();
            ImageButton accountImage = rootView.findViewById(R.id.account_loggedIn_imageButton);
            Drawable editDrawable = ContextCompat.getDrawable(homeActivity, R.drawable.icon_edit);
            editDrawable.setColorFilter(ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            accountImage.setImageDrawable(editDrawable);
            // This parent is the square box that the layout listener below resizes.
            View imageContainer = (View) imageView.getParent();
            // Screen density converts between pixels and dp; at density 3, 1 dp is 3 px.
            final float density = getResources().getDisplayMetrics().density;

            // set name
            ((TextView) rootView.findViewById(R.id.account_loggedIn_welcome)).setText(getString(R.string.profile_title, OrderGateway.getInstance().consumer.name));

            LoadingView loadingView = rootView.findViewById(R.id.account_loggedIn_loading);

            // app version
            String version = "";
            try {
                version = homeActivity.getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            version = getString(R.string.app_name) + (!version.isEmpty() ? " v" + version : "");
            ((TextView) rootView.findViewById(R.id.profile_copyright_name)).setText(version);
            rootView.findViewById(R.id.profile_link).setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.app-vendor.example"));
                homeActivity.startActivity(intent);
            });
            if (OrderGateway.setFlag == OrderGateway.unsetFlag) rootView.findViewById(R.id.profile_copyright_product).setVisibility(View.GONE);

            // logout
            rootView.findViewById(R.id.account_loggedIn_logout).setOnClickListener(view -> {
                // Logout happens only after the dialog is confirmed. The logout callback is
                // moved onto the UI thread before any view is touched.
                homeActivity.showMessageWithButtons(getString(R.string.dialog_logout), R.string.profile_logout, (dialog, which) -> {
                    // The logout callback ignores the error, hides the overlay and resets the
                    // account tab, whatever the outcome.
                    loadingView.showMessage(R.string.profile_loggingOut);
                    OrderGateway.getInstance().logout(homeActivity, (error, flag) -> homeActivity.runOnUiThread(() -> {
                        loadingView.hide();
                        homeActivity.resetTab(R.id.navigation_account);
                    }));
                }, R.string.label_cancel, null);
            });

            // add layout change listener to better size elements
            rootView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Widths are converted to dp. For example, 2160 px at density 3 gives 720 dp,
                // which falls in the wide (over 700) case below.
                float width = (right - left) / density;
                float oldWidth = (oldRight - oldLeft) / density;
                // Backgrounds are recomputed only when the width actually changes, not on every
                // layout pass.
                if (oldWidth != width) {
                    int[] buttons = {
                            R.id.account_loggedIn_changeName,
                            R.id.account_loggedIn_changePassword,
                            R.id.account_loggedIn_viewHistory,
                            R.id.account_loggedIn_viewAddresses,
                            R.id.account_loggedIn_shiftStart_button,
                            R.id.account_loggedIn_shiftEnd_button,
                    };
                    for (int buttonId : buttons) {
                        // Above 700 dp, changeName gets the first-of-group background,
                        // changePassword the last-of-group one, and the rest a standalone round
                        // one. At 700 dp or less, every listed button uses the plain background.
                        rootView.findViewById(buttonId).setBackgroundResource(
                                (width > 700 ? (
                                        buttonId == R.id.account_loggedIn_changeName ? R.drawable.account_profile_button_group_first_background_ground
                                                : buttonId == R.id.account_loggedIn_changePassword ? R.drawable.account_profile_button_group_last_background_round
                                                : R.drawable.account_profile_button_background_round
                                ) : R.drawable.account_profile_button_background));
                    }
                }

                // resize image
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                // The side is the smallest of half the width, 190 dp and half the height, plus 30
                // dp. At density 3 with 1080x1920 px: min(540, 570, 960) = 540, plus 90 gives 630
                // px.
                final int size = (int) (Math.min(Math.min(0.5 * rootView.getMeasuredWidth(), 190 * density), 0.5 * rootView.getMeasuredHeight()) + (30 * density));
                // requestLayout triggers another layout pass and with it this listener. The
                // equality check stops that loop once the size has settled.
                if (params.width != size || params.height != size) {
                    params.height = params.width = size;
                    imageContainer.requestLayout();
                }
            });

            final LinearLayout name = rootView.findViewById(R.id.profile_name);
            final EditText nameField = rootView.findViewById(R.id.profile_name_field);
            final Button nameSubmit = rootView.findViewById(R.id.profile_name_submit);
            final Button nameCancel = rootView.findViewById(R.id.profile_name_cancel);

            // change name
            nameField.setOnEditorActionListener((view, actionId, event) -> {
                boolean handled = false;
                // The keyboard's Go action behaves like pressing submit; other actions are left
                // unhandled so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    nameSubmit.callOnClick();
                    handled = true;
                }
                return handled;
            });
            rootView.findViewById(R.id.account_loggedIn_changeName).setOnClickListener(view -> {
                name.setVisibility(View.VISIBLE);
                // The editor opens pre-filled with the stored name.
                nameField.setText(user.name);
                // The focus request is posted on the current thread's looper and handed to
                // FocusRequestTask 500 ms later.
                new Handler().postDelayed(new FocusRequestTask(this, nameField), 500);
            });
            nameCancel.setOnClickListener(view -> {
                homeActivity.hideKeyboard();
                name.setVisibility(View.GONE);
            });
            nameSubmit.setOnClickListener(view -> {
                homeActivity.hideKeyboard();
                loadingView.showMessage(R.string.profile_loading);
                // Success requires no error and a flag that is non-null and true. The welcome line
                // is then rebuilt from the gateway's consumer rather than the user field.
                OrderGateway.getInstance().updateConsumerName(homeActivity, nameField.getText().toString(), (error, flag) -> homeActivity.runOnUiThread(() -> {
                    loadingView.hide();
                    if (error == null && flag != null && flag) {
                        name.setVisibility(View.GONE);
                        ((TextView) rootView.findViewById(R.id.account_loggedIn_welcome)).setText(getString(R.string.profile_title, OrderGateway.getInstance().consumer.name));
                    } else {
                        // On failure the editor stays open, gets focus back and the error is
                        // shown.
                        nameField.requestFocus();
                        homeActivity.showMessage(error);
                    }
                }));
            });

            // change phone
            rootView.findViewById(R.id.account_loggedIn_changeNumber).setOnClickListener(view -> homeActivity.pushFragment(new ChangePhoneFragment(OrderGateway.getInstance().consumer)));

            // change password
            rootView.findViewById(R.id.account_loggedIn_changePassword).setOnClickListener(view -> homeActivity.pushFragment(new ChangePasswordFragment()));

            // image picker
            imagePicker = new ImagePicker(homeActivity);
            imagePicker.quality = 95;
            imagePicker.maxSize = 2048;
            ImageButton imageButton = rootView.findViewById(R.id.account_loggedIn_imageButton);
            final RingProgressBar progress = rootView.findViewById(R.id.account_loggedIn_imageProgress);
            imageButton.setOnClickListener((view) -> {
                // A removal callback is offered to the picker only when the user has a non-empty
                // image URL; otherwise null is passed.
                imagePicker.pick(1, user.imageUrl != null && !user.imageUrl.isEmpty() ? (result -> {

                    // deleting photo
                    loadingView.showMessage(R.string.profile_loading);
                    // Passing a null path and a null progress callback requests removal. On
                    // success the avatar is redrawn from the user's current state.
                    OrderGateway.getInstance().uploadImage(homeActivity, null, null, (error, url) -> {
                        homeActivity.runOnUiThread(() -> {
                            loadingView.hide();
                            if (error == null) {
                                refreshAccountImage();
                            } else {
                                homeActivity.showMessage(error);
                            }
                        });
                    });

                }) : null);
            });
            // Handles a newly picked image by uploading it. While the upload runs, the progress
            // ring replaces both the edit button and the avatar.
            imagePicker.onImagePicked = result -> {

                // show loading animation
                progress.setProgress(0);
                progress.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);

                // update user image
                OrderGateway.getInstance().uploadImage(homeActivity, result.uri.getPath(), (error, value) -> {
                    homeActivity.runOnUiThread(() -> {
                        // The progress value is treated as a fraction; 0.42 becomes 42 after the
                        // multiply and the truncating cast.
                        progress.setProgress((int) (value * 100f));
                    });
                }, (error, url) -> homeActivity.runOnUiThread(() -> {

                    // hide loading animation
                    imageButton.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);

                    // An upload counts as successful only if a URL came back as well as no error.
                    if (error == null && url != null) {
                        // the bitmap kept for the old image must not stand in for the new one
                        user.image = null;
                        // Clearing the cache first makes refreshAccountImage download and crop the
                        // new image instead of reusing the old bitmap.
                        refreshAccountImage();
                    } else {
                        homeActivity.showMessage(error);
                    }

                    // The avatar is shown again on both success and failure.
                    imageView.setVisibility(View.VISIBLE);
                }));
            };

            // orders history
            rootView.findViewById(R.id.account_loggedIn_viewHistory).setOnClickListener(view -> homeActivity.pushFragment(new MyOrdersFragment()));

            // addresses
            rootView.findViewById(R.id.account_loggedIn_viewAddresses).setOnClickListener(view -> homeActivity.pushFragment(new AddressesFragment()));

            // shops
            if (OrderGateway.setFlag != OrderGateway.unsetFlag) {
                // With the two flags different, both the shops entry and its label are hidden, so
                // no click handler is set.
                rootView.findViewById(R.id.account_loggedIn_viewShops).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_viewShopsLabel).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.account_loggedIn_viewShops).setOnClickListener(view -> homeActivity.pushFragment(new AccountShopsFragment()));
            }

            // shifts
            if (user.isEmployed) {

                // either start or end a shift
                if (user.shiftUserAppname != null && user.shiftStart != null) {
                    // Formats the start time with a long date and a medium time in the default
                    // locale.
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
                    rootView.findViewById(R.id.account_loggedIn_shiftEnd_intro).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.account_loggedIn_shiftEnd_intro)).setText(getString(R.string.profile_shifts_end_desc,
                            user.shiftUserAppname, dateFormat.format(user.shiftStart)));
                    rootView.findViewById(R.id.account_loggedIn_shiftEnd_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_shiftStart_intro).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_shiftStart_button).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_shiftEnd_button).setOnClickListener(view -> {

                        // end shift
                        loadingView.showMessage(R.string.profile_shifts_end_ending);
                        OrderGateway.getInstance().endShift(homeActivity, (error, flag) -> homeActivity.runOnUiThread(() -> {
                            loadingView.hide();
                            if (error != null) {
                                homeActivity.showMessage(error);
                            } else {
                                // On success this fragment is passed to replaceFragment. The
                                // navigation reset below runs whether or not endShift failed.
                                homeActivity.replaceFragment(this);
                            }

                            // Resets the menu and order tabs, restores the primary navigation
                            // colour, turns off automaticScanner and selects the menu tab.
                            homeActivity.resetTab(R.id.navigation_menu);
                            homeActivity.resetTab(R.id.navigation_order);
                            homeActivity.applyNavigationColors(null, ContextCompat.getColor(homeActivity, R.color.colorPrimary));
                            homeActivity.automaticScanner = false;
                            homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_menu);
                        }));
                    });
                } else {
                    rootView.findViewById(R.id.account_loggedIn_shiftStart_intro).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_shiftStart_button).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.account_loggedIn_shiftEnd_intro).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_shiftEnd_button).setVisibility(View.GONE);
                    rootView.findViewById(R.id.account_loggedIn_shiftStart_button).setOnClickListener(view -> {
                        // Starting a shift goes through a separate EmployersFragment screen.
                        EmployersFragment fragment = new EmployersFragment();
                        homeActivity.pushFragment(fragment);
                    });
                }

            } else {
                rootView.findViewById(R.id.account_loggedIn_shiftStart_intro).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_shiftStart_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_shiftEnd_intro).setVisibility(View.GONE);
                rootView.findViewById(R.id.account_loggedIn_shiftEnd_button).setVisibility(View.GONE);
            }

            return rootView;
        }

        homeActivity.resetTab(R.id.navigation_account);
        homeActivity.bottomNavigation.setSelectedItemId(R.id.navigation_account);

        return rootView;
    }

    /**
     * Without an image URL it shows the tinted placeholder icon. With one, it reuses the cached
     * user.image if it is still drawable, or downloads the image and builds a round centre crop
     * that becomes the new cache. It reads rootView and user, so it must only run after
     * onCreateView has set them.
     */
    public void refreshAccountImage() {
        LoadingImageView accountImage = rootView.findViewById(R.id.account_loggedIn_image);
        if (user.imageUrl == null || user.imageUrl.isEmpty()) {
            Drawable drawable = ContextCompat.getDrawable(homeActivity, R.drawable.icon_account_big);
            drawable.setColorFilter(ContextCompat.getColor(homeActivity, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            accountImage.setImageDrawable(drawable);
        } else {
            final float density = homeActivity.getResources().getDisplayMetrics().density;
            Bitmap accountBitmap = user.image;
            // A recycled bitmap can no longer be drawn, so a recycled cache is treated like a
            // missing one.
            if (accountBitmap == null || accountBitmap.isRecycled()) {
                // Clears the view while the download is in progress.
                accountImage.setImageUrl(null);
                ImageLoader.getInstance().load(homeActivity, user.imageUrl, user.lastModified, new ImageLoader.ImageLoadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onResult(String error, String path) {
                        // On any error or a null path the view is left blank and nothing is
                        // cached.
                        if (error == null && path != null) {
                            // The target size is 128 dp in pixels, for example 384 at density 3.
                            Bitmap scaledBitmap = OrderGateway.getInstance().loadBitmap(homeActivity, path, (int) (128f * density));
                            // This is a centre crop to the shorter side. A 384x512 bitmap gives
                            // squareSize 384, imageX 0 and imageY 64, trimming 64 px from top and
                            // bottom.
                            final int squareSize = Math.min(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                            final int imageX = (scaledBitmap.getWidth() - squareSize) / 2;
                            final int imageY = (scaledBitmap.getHeight() - squareSize) / 2;
                            final Bitmap output = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
                            final Canvas canvas = new Canvas(output);
                            final Paint paint = new Paint();
                            final Rect rect = new Rect(0, 0, squareSize, squareSize);
                            final RectF rectF = new RectF(rect);
                            // The corner radius is the view's width. A radius of at least half of
                            // squareSize turns the rounded rectangle into a circle.
                            final float roundPx = accountImage.getWidth();
                            paint.setAntiAlias(true);
                            // Starts from a fully transparent bitmap so that everything outside
                            // the shape stays see-through.
                            canvas.drawARGB(0, 0, 0, 0);
                            // Any opaque colour works here; the shape only serves as an alpha mask
                            // for the next step.
                            paint.setColor(Color.BLUE);
                            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                            // SRC_IN keeps bitmap pixels only where the rounded shape was drawn,
                            // cutting the image to that outline.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(scaledBitmap, new Rect(imageX, imageY, imageX + squareSize, imageY + squareSize), rect, paint);
                            // Caches the cropped result; the scaled source can be recycled once it
                            // has been drawn into output.
                            user.image = output;
                            scaledBitmap.recycle();
                            accountImage.setImageBitmap(Bitmap.createBitmap(user.image));
                        }
                    }
                });
            } else {
                accountImage.setImageBitmap(Bitmap.createBitmap(user.image));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permission result to the picker; imagePicker exists only if the signed-in
        // branch ran.
        imagePicker.handlePermissions(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker gets the result after the superclass has handled it.
        imagePicker.handleResult(requestCode, resultCode, data);
    }
}
