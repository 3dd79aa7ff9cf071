/*
 * Lets a diner write a rating with an optional title and text and submit it through OrderGateway.
 * The layout is tinted with the venue's colour, logo and subtitle. A tap on submit validates the
 * form, swaps the button for a loading view, and waits for the gateway callback. On success, the
 * review's serialized form is returned with RESULT_OK. On failure, the error is shown and the
 * button comes back for another try.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Review;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.CustomToolbar;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_capanno.R;

public class ReviewComposerActivity
    extends
        BaseActivity
    implements
        View.OnClickListener
{
    /**
     * Tints the dialog's positive button with the venue colour, so every message from this screen,
     * including validation and gateway errors, matches the theme.
     */
    @Override
    public AlertDialog showMessage(String message) {
        AlertDialog alert = super.showMessage(message);
        alert.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(OrderGateway.getInstance().venue.color);
        return alert;
    }

    /**
     * Handles only the submit button, the single view registered in onCreate.
     */
    @Override
    public void onClick(View view) {
        ValutationView valutation = findViewById(R.id.review_valutation_view);
        EditText reviewTitle = findViewById(R.id.review_user_title);
        EditText reviewText = findViewById(R.id.review_user_text);
        // A rating is required; title and text must be both filled or both empty
        if (!(valutation.getValutation() > 0 &&
              (!reviewTitle.getText().toString().isEmpty() &&
               !reviewText.getText().toString().isEmpty() ||
               reviewTitle.getText().toString().isEmpty() &&
               reviewText.getText().toString().isEmpty()))
        )
            showMessage(getString(R.string.menu_reviewNew_fillForm));
        else {
            Button submit = findViewById(R.id.review_submit);
            LoadingView loading = findViewById(R.id.review_loading);
            // Hiding the button while loading keeps a second tap from sending a duplicate review.
            submit.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.show();

            OrderGateway.getInstance().submitReview(
                    this,
                    reviewTitle.getText().toString(),
                    reviewText.getText().toString(),
                    valutation.getValutation(),
                    new OrderGateway.ResultCallback<Review>() {
                        @Override
                        public void onResult(String error, Review review) {
                            // The callback may arrive off the main thread, so all view changes are
                            // posted to the UI thread.
                            ReviewComposerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.hide();
                                    loading.setVisibility(View.GONE);
                                    submit.setVisibility(View.VISIBLE);
                                    // Success needs both no error and a review; the review goes
                                    // back as its serialized string under "review".
                                    if (error == null && review != null) {
                                        Intent data = new Intent();
                                        data.putExtra("review", review.serialize().toString());
                                        setResult(Activity.RESULT_OK, data);
                                        finish();
                                    } else {
                                        // Any other outcome keeps the screen open with the button
                                        // restored, so the user can resubmit.
                                        showMessage(error);
                                    }
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_review_composer);
        setTitle(R.string.menu_reviewNew);

        setUpToolbar();
        CustomToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                OrderGateway.getInstance().venue.color,
                PorterDuff.Mode.SRC_ATOP
            );
        }

        ((ImageView)findViewById(R.id.review_image)).setImageBitmap(
                OrderGateway.getInstance().venue.logo
        );
        ((TextView)findViewById(R.id.review_title)).setTextColor(
                OrderGateway.getInstance().venue.color
        );
        ((TextView)findViewById(R.id.review_subtitle)).setTextColor(
                OrderGateway.getInstance().venue.color
        );
        ((TextView)findViewById(R.id.review_subtitle)).setText(
                OrderGateway.getInstance().venue.subtitle
        );
        ((Button)findViewById(R.id.review_submit)).setTextColor(
                OrderGateway.getInstance().venue.color
        );
        ((LoadingView)findViewById(R.id.review_loading)).setColor(
                OrderGateway.getInstance().venue.color
        );

        // The activity itself is the listener, so onClick runs the validation and submit flow.
        findViewById(R.id.review_submit).setOnClickListener(this);
    }

    /**
     * Delegates only; no extra teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delegates only; a pending submit callback still runs after pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
    }
}
