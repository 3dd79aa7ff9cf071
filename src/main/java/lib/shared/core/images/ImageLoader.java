package lib.shared.core.images;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melronex.ordernow_capanno.R;

import toolkit.common.core.network.Connector;

/**
 * Loads images for the screens: fetches the image of url in this version into the cache off the
 * main thread, and calls back on the main thread with the local file's path.
 */
public class ImageLoader {

    public interface ImageLoadCallback {
        void onStart();

        void onResult(String error, String path);
    }

    private static ImageLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }

        return instance;
    }

    public void load(final Context context, final String url, final Date version, final ImageLoadCallback callback) {
        callback.onStart();
        executor.execute(() -> {
            String path = Connector.getInstance().getCachedFile(context, url, version);
            handler.post(() -> callback.onResult(path == null ? context.getString(R.string.connector_requestError) : null, path));
        });
    }
}
