/*
 * Shows the gateway's reviews of its current venue in a list. onCreate sets up an empty adapter
 * and a loading veil, then asks the gateway for the reviews. The callback moves to the UI thread
 * and hides the veil. It then either shows the error, or appends the reviews to the shared list
 * and refreshes the adapter, which reads that same list for its count and rows.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.DateFormat;
import java.util.ArrayList;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.data.model.Review;
import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow.ui.utils.LoadingView;
import net.melronex.ordernow.ui.utils.ValutationView;
import net.melronex.ordernow_capanno.R;

/**
 * Lists the reviews of the open venue, newest first.
 */
public class ReviewsActivity extends BaseActivity {

    /**
     * Filled only from the fetch callback; it starts empty, so the adapter shows no rows until the
     * reviews arrive.
     */
    private final ArrayList<Review> reviews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_reviews);
        setTitle(getString(R.string.menu_segmented_reviews));
        setUpToolbar();

        CustomRecyclerView list = findViewById(R.id.reviews_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new ReviewsAdapter());

        LoadingView loadingView = findViewById(R.id.reviews_loading);
        loadingView.show();
        OrderGateway.getInstance().fetchUserReviews(this, OrderGateway.getInstance().venue, null, true, (error, result) -> runOnUiThread(() -> {
            loadingView.hide();

            // A null result without an error still takes the message path, passing a null error to
            // showMessage.
            if (error != null || result == null) {
                showMessage(error);
            } else {
                reviews.addAll(result);
                list.getAdapter().notifyDataSetChanged();
            }
        }));
    }

    class ReviewsAdapter extends CustomRecyclerView.BaseAdapter<CustomRecyclerView.ItemViewHolder> {

        private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        @NonNull
        @Override
        public CustomRecyclerView.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CustomRecyclerView.ItemViewHolder(LayoutInflater.from(ReviewsActivity.this).inflate(R.layout.view_menu_review, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CustomRecyclerView.ItemViewHolder holder, int position) {
            // The rating is divided by 10 for the stars, so 45 shows as 4.5; ValutationView clamps
            // to 0 to 5, so anything above 50 shows as 5. A missing date leaves just the author,
            // otherwise the line reads "author - date" in the device's medium date style.
            Review review = reviews.get(position);
            ((TextView) holder.itemView.findViewById(R.id.menu_review_title)).setText(review.title);
            ((TextView) holder.itemView.findViewById(R.id.menu_review_name)).setText(review.date != null ? String.format("%s - %s", review.author, dateFormat.format(review.date)) : review.author);
            ((ValutationView) holder.itemView.findViewById(R.id.menu_review_valutation_view)).setValutation(review.rating / 10f);
            ((TextView) holder.itemView.findViewById(R.id.menu_review_text)).setText(review.text);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }
}
