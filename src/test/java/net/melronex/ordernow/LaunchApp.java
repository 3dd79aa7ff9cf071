/*
 * Starts the local gateway server, launches the activity that the manifest marks as launcher, and
 * lets the app's background work settle. It then lays the window out at 1080×1920, prints every
 * visible non-empty text depth-first, and saves the drawn screen as a PNG.
 */
package net.melronex.ordernow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gateway.GatewayServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.melronex.ordernow.ui.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program for a person to look at (README: how to start): the gateway stand-in, then the
 * manifest's launcher activity as Android launches it; prints the texts on the screen and writes
 * its picture to target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Started before the activity so that its first requests find a server; the finally block
        // stops it even if the launch throws.
        GatewayServer server = GatewayServer.start(AppTest.port());

        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Takes the class name from the launch intent, so whichever activity the manifest
            // declares is started. setup() takes it through create, start and resume.
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();

            // 100 rounds of 20 ms, about 2 s in all. The sleep gives request threads time to
            // finish, and idle runs whatever they posted to the main looper.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            View root = activity.getWindow().getDecorView();
            // The sizes are fixed by hand because there is no real display; measure and layout
            // must run before printTexts and draw so the views have sizes and positions.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            printTexts(root);

            // Drawing gives real pixels only because the class runs in NATIVE graphics mode.
            Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));

            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Skips both GONE and INVISIBLE views together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }

        // The loop condition is false at once for views that are not groups; children are visited
        // in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
