/*
 * Shows a remote image: the view is cleared, ImageLoader fetches the URL into the cache off the
 * main thread, and the cached file is decoded through OrderGateway at a size bound taken from the
 * view.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import lib.shared.core.images.ImageLoader;
import net.melronex.ordernow.data.OrderGateway;

/**
 * An image view that shows the image at a URL once it is loaded; no URL clears it.
 */
public class LoadingImageView extends ImageView {

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url) {
        // Clearing first keeps the previous image from showing while the new one loads, and leaves
        // the view empty for a null URL.
        setImageDrawable(null);

        if (url != null) {
            ImageLoader.getInstance().load(getContext(), url, null, new ImageLoader.ImageLoadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(String error, String path) {
                    // The error text is ignored; a failed load gives a null path and the view
                    // stays empty.
                    if (path != null) {
                        // ImageLoader posts results on the main thread, so the bitmap can be set
                        // here; the bound is the view's larger side, which is 0 before layout.
                        setImageBitmap(OrderGateway.getInstance().loadBitmap(getContext(), path, Math.max(getWidth(), getHeight())));
                    }
                }
            });
        }
    }
}
