package lib.shared.core.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.melronex.ordernow_capanno.R;

/**
 * Picks an image with the system's picker and hands back a local JPEG copy of it, at most maxSize
 * pixels on its longer side. When removing the current image is offered too, the user chooses
 * between the two first.
 */
public class ImagePicker {

    public interface OnImagePicked {
        void onImagePicked(Result result);
    }

    public static class Result {
        public final Uri uri;

        Result(Uri uri) {
            this.uri = uri;
        }
    }

    public int quality = 90;
    public int maxSize = 1024;
    public OnImagePicked onImagePicked;

    private final Activity activity;
    private int requestCode;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the picker; its result comes back to handleResult under requestCode. With onRemove,
     * the user may remove the current image instead.
     */
    public void pick(int requestCode, final OnImagePicked onRemove) {
        this.requestCode = requestCode;

        if (onRemove == null) {
            startPicker();
            return;
        }

        new AlertDialog.Builder(activity)
            .setItems(new CharSequence[]{activity.getString(R.string.picker_choose), activity.getString(R.string.picker_remove)}, (dialog, which) -> {
                if (which == 0) {
                    startPicker();
                } else {
                    onRemove.onImagePicked(null);
                }
            })
            .show();
    }

    private void startPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.picker_choose)), requestCode);
    }

    /**
     * The system picker needs no permission, so there is no pick waiting for one.
     */
    public void handlePermissions(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null || onImagePicked == null) {
            return;
        }

        File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");

        try (InputStream in = activity.getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);

            if (bitmap == null) {
                return;
            }

            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true).compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(ImagePicker.class.getName(), "Unable to read the picked image: " + e, e);
            return;
        }

        onImagePicked.onImagePicked(new Result(Uri.fromFile(file)));
    }
}
