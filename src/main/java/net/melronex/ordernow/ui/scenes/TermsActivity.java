/*
 * Shows the terms document in a WebView through a bundled pdf.js viewer. onCreate builds the
 * document URL from the manifest's base-URL meta-data and the device language, and copies the
 * viewer files from the pdfviewer asset folder into private app storage. loadPdf then opens the
 * copied index.html, passing the URL, a page size and a margin as query parameters. Under memory
 * pressure the page is dropped, caches are cleared and the viewer is reloaded at three quarters of
 * the previous scale.
 */
package net.melronex.ordernow.ui.scenes;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import net.melronex.ordernow_capanno.R;

public class TermsActivity extends BaseActivity {

    private String url;
    /**
     * Multiplier on the shorter screen side that sets the page size. It must be set before loadPdf
     * runs: at 0 both page size and margin are 0, and the initial-scale division would divide by
     * zero.
     */
    private float scale;
    private WebView webView;
    /**
     * Copied under these names into app storage; index.html comes first because loadPdf opens
     * element 0.
     */
    private String[] assetFiles = {
        "index.html",
        "compatibility.js",
        "pdf.js",
        "pdf.worker.js"
    };

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void loadPdf() {
        try {
            // getFileStreamPath points at the private-storage copy made in onCreate, not at the
            // asset itself.
            File pdfViewerPath = getFileStreamPath(assetFiles[0]);
            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Lets scripts in a page loaded from a file URL read content from other origins,
                // such as the remote document.
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            // Page size is the shorter screen side times scale, capped at 1000, and the margin is
            // 5% of pageSize*10/9. For example, with a 1080x1920 display and scale 2, the size is
            // min(1000, 2160) = 1000 and the margin is (int)(1000/9*10*0.05) = 55.
            int pageSize = (int) Math.min(1000, Math.min(size.x, size.y) * scale);
            int extraMargin = (int) (pageSize / 9d * 10d * 0.05);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setNeedInitialFocus(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            webView.setWebChromeClient(new WebChromeClient());
            webView.loadUrl("file://" + pdfViewerPath.getAbsolutePath() + "?file=" + URLEncoder.encode(url, "UTF-8") + "&size=" + pageSize + "&margin=" + extraMargin);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Initial zoom, in percent, fits the page plus both margins to the screen width:
            // 100*1080/(1000+110) = 97 in the example above.
            webView.setInitialScale(100 * size.x / (pageSize + extraMargin * 2));
        } catch (IOException e) {
            // URLEncoder.encode can throw UnsupportedEncodingException, which is an IOException;
            // it lands here and closes the screen with the slide-out animation.
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // The document URL is the manifest base URL followed by the terms command and the
            // two-letter device language code.
            url = (String) ai.metaData.get("net.melronex.appcore.BaseUrl") + "/gateway.php?cmd=terms&lang=" + Locale.getDefault().getLanguage();

            Toolbar toolbar = findViewById(R.id.toolbar);

            if (null != toolbar) {
                setSupportActionBar(toolbar);

                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            try {
                for (String filename : assetFiles) {
                    File pdfFilePath = getFileStreamPath(filename);

                    // Files already in app storage are left as they are, so each file is copied
                    // only when it is not there yet.
                    if (!pdfFilePath.exists()) {
                        try (InputStream in = getAssets().open("pdfviewer/" + filename);
                             OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                            byte[] buffer = new byte[2048];
                            int read;

                            // Copies in 2048-byte chunks until read returns no more bytes;
                            // try-with-resources closes both streams even when a read or write
                            // fails.
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                }

                webView = findViewById(R.id.webview);
                scale = 2;

                loadPdf();
            } catch (IOException e) {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_out);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves the screen open, showing only an error dialog.
            showMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TermsActivity.class.getName(), "Running low on memory: " + level);

        // Unload the current page immediately
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        }

        // Free WebView memory on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.freeMemory();
        }

        // Clear history and caches
        webView.clearHistory();
        webView.clearCache(true);

        // Reduce the scale of the pdfjs viewer and reload the page
        scale *= 0.75f;

        // Successive calls shrink scale from 2 to 1.5, 1.125 and then 0.84. The page size drops
        // below the 1000 cap only once the shorter side times scale does: a 720 px side at 0.84375
        // gives 607.
        loadPdf();
    }
}
