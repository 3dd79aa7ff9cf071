package toolkit.common.core.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Base of the app's managers: decodes cached images scaled to the size they are shown at.
 */
public class BaseManager {

    protected BaseManager() {
    }

    /**
     * Decodes the image at filePath so that its longer side is at most maxSize pixels, or returns
     * null when the file is no image.
     */
    public Bitmap loadBitmap(Context context, String filePath, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int size = Math.max(options.outWidth, options.outHeight);

        if (size <= 0) {
            return null;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        while (maxSize > 0 && size / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        if (bitmap == null || maxSize <= 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSize) {
            return bitmap;
        }

        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
