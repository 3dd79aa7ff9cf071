package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with an optional header row (view type 1) above and footer row (view type 2)
 * below the adapter's own rows, and a listener for taps on rows. Adapters extend BaseAdapter,
 * whose counts and types cover the header and footer; their own rows have type 0 from it.
 */
public class CustomRecyclerView extends RecyclerView {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private ItemViewHolder header, footer;
    private OnItemClickListener itemClickListener;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // rows that bind no click listener of their own report taps to the item click listener
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (!view.hasOnClickListeners()) {
                    view.setOnClickListener(v -> {
                        int position = getChildAdapterPosition(v);

                        if (itemClickListener != null && position != NO_POSITION) {
                            itemClickListener.onItemClick(v, position);
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setHeaderView(ItemViewHolder holder) {
        header = holder;
        holder.setIsRecyclable(false);
        linkAdapter();
    }

    public void setFooterView(ItemViewHolder holder) {
        footer = holder;
        holder.setIsRecyclable(false);
        linkAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        linkAdapter();
    }

    private void linkAdapter() {
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter<?>) getAdapter()).header = header;
            ((BaseAdapter<?>) getAdapter()).footer = footer;
            getAdapter().notifyDataSetChanged();
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public abstract static class BaseAdapter<VH extends ItemViewHolder> extends RecyclerView.Adapter<VH> {

        ItemViewHolder header, footer;

        /**
         * The header and footer rows; subclasses add their own rows.
         */
        @Override
        public int getItemCount() {
            return (header != null ? 1 : 0) + (footer != null ? 1 : 0);
        }

        /**
         * TYPE_HEADER and TYPE_FOOTER for those rows, 0 for the subclass's rows.
         */
        @Override
        public int getItemViewType(int position) {
            if (header != null && position == 0) {
                return TYPE_HEADER;
            }

            return footer != null && position == getItemCount() - 1 ? TYPE_FOOTER : 0;
        }

        /**
         * The header or footer holder for their types, null for the subclass's types.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return (VH) (viewType == TYPE_HEADER ? header : viewType == TYPE_FOOTER ? footer : null);
        }
    }
}
