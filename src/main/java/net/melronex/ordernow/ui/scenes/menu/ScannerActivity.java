/*
 * Runs a camera preview and reads QR codes from it. onResume opens the camera when the camera
 * permission is held, asking for it otherwise, and onPause releases it. The preview starts only
 * when both the camera and the surface holder exist, so showPreview is called from startCamera and
 * from surfaceCreated, and whichever runs second starts it. Every preview frame goes to
 * onPreviewFrame. The first decoded text ends the activity with RESULT_OK and that text as the
 * Intent's Uri; a denied permission or a camera failure ends it with RESULT_CANCELED.
 */
package net.melronex.ordernow.ui.scenes.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import net.melronex.ordernow.ui.scenes.BaseActivity;
import net.melronex.ordernow_capanno.R;

/**
 * Scans a table's QR code with the camera: each preview frame is searched for a QR code, and the
 * first one found is returned as the result's Uri.
 */
@SuppressWarnings("deprecation")
public class ScannerActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1201;

    private Camera camera;
    private SurfaceHolder holder;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_scanner);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        ((FrameLayout) findViewById(R.id.scanner_preview)).addView(preview, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, since onPause releases the camera each time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, as when the request is interrupted, counts as a denial and
        // cancels the scan.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == REQUEST_CAMERA) {
            onCancelClick(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (camera != null) {
            // The callback is removed before release so no frame reaches a released camera, and
            // camera is nulled so startCamera opens it again on the next resume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startCamera() {
        // Stops a second open, for example when a permission result follows a resume that already
        // started the camera.
        if (camera != null) {
            return;
        }

        try {
            camera = Camera.open();
            camera.setPreviewCallback(this);
            showPreview();
        } catch (RuntimeException e) {
            Log.e(ScannerActivity.class.getName(), "Unable to open the camera: " + e, e);
            onCancelClick(null);
        }
    }

    private void showPreview() {
        // Does nothing until both exist; the second of startCamera and surfaceCreated to run gets
        // past this check.
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(ScannerActivity.class.getName(), "Unable to show the camera preview: " + e, e);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();

        try {
            // Reads the whole uncropped frame as luminance from its first width times height
            // bytes, which in the preview's YUV layout are the brightness plane.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // Detaching the callback first keeps later frames from setting a second result while
            // finish takes effect.
            camera.setPreviewCallback(null);
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(result.getText())));
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        } finally {
            // The reader is reset after every attempt, found or not, so no state from one frame
            // carries into the next.
            reader.reset();
        }
    }

    /**
     * Ends with RESULT_CANCELED; the code itself calls it with a null view on a permission denial
     * or camera failure.
     */
    public void onCancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps showPreview from using a destroyed surface after a later
        // startCamera.
        this.holder = null;
    }
}
