/*
 * Shared behaviour for the app's activities. Every resource lookup goes through a
 * StringOverrides-wrapped context, and the lifecycle callbacks keep Application.currentActivity
 * pointing at the activity in the foreground. On resume the activity wires up a blur view, found
 * by id only once, and asks OrderGateway to check the session, so each subclass gets that check
 * whenever it returns to the foreground. Subclasses call setUpToolbar after setting their layout
 * and use the dialog helpers, which all build an AlertDialog with the same inflated title layout
 * and show it at once.
 */
package net.melronex.ordernow.ui.scenes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;

import localization.strings.core.StringOverrides;

import net.melronex.ordernow.Application;
import net.melronex.ordernow.data.OrderGateway;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialActivity;
import net.melronex.ordernow.ui.scenes.tutorial.TutorialLocationActivity;
import net.melronex.ordernow_capanno.R;

/**
 * Base for the app's screens. It wraps the context, records the foreground activity in
 * Application.currentActivity, sets up an optional blur view, checks the session on resume and
 * offers alert helpers that share one custom title layout.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Null until onResume finds a view with id blurView; in layouts without one it stays null and
     * is looked up again on every resume.
     */
    protected BlurView blurView;

    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity uses it. getResources reads from the
        // same StringOverrides wrapping, so the two must change together.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(StringOverrides.wrap(newBase)));
    }

    public void hideKeyboard() {
        // Uses the window token of whichever view has focus; nothing happens when no view is
        // focused or the input method service is not returned.
        View view = getWindow().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public Resources getResources() {
        // Resources are taken from the StringOverrides-wrapped base context rather than from the
        // activity itself.
        return StringOverrides.wrap(getBaseContext()).getResources();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held through a WeakReference, so the static field by itself does not keep a destroyed
        // activity reachable.
        Application.currentActivity = new WeakReference<>(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed to onBackPressed, so a subclass that overrides back
        // handling, such as the address editor that asks before discarding edits, gets the same
        // behaviour from the arrow. Other items go to the superclass, but false is returned
        // whatever it decides.
        if (item.getItemId() != android.R.id.home) {
            super.onOptionsItemSelected(item);
            return false;
        } else {
            onBackPressed();
            return true;
        }
    }

    protected void onPause() {
        super.onPause();
        // Application.currentActivity stays null from here until the next onResume.
        Application.currentActivity = null;
    }

    protected void onResume() {
        super.onResume();
        Application.currentActivity = new WeakReference<>(this);

        // The view is searched for only while the field is null, so setup runs at most once per
        // activity: it blurs the window's content root through RenderScript with a radius of 25.
        if (null == blurView) {
            blurView = findViewById(R.id.blurView);

            if (null != blurView) {
                ViewGroup rootView = getWindow().getDecorView().findViewById(android.R.id.content);

                blurView.setupWith(rootView);
                blurView.setBlurAlgorithm(new RenderScriptBlur(this));
                blurView.setBlurRadius(25f);
                blurView.setHasFixedTransformationMatrix(false);
            }
        }

        // Runs on every resume, including the first one after onCreate, so each return to a screen
        // re-checks the session.
        OrderGateway.getInstance().checkSessionExpired(this, true);
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Release cached bitmaps when running low on memory
        OrderGateway.getInstance().trimBitmaps(getApplicationContext());
    }

    public void setUpToolbar() {
        // Tutorial screens are skipped. For the others, the layout must contain a view with id
        // toolbar, because it is used without a null check. The built-in title is hidden and the
        // activity title is copied into the toolbar's own title view when one exists.
        if (!(this instanceof TutorialActivity) && !(this instanceof TutorialLocationActivity)) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView textView = toolbar.findViewById(R.id.title);

            if (null != textView) {
                textView.setText(getTitle());
            }
        }
    }

    public AlertDialog showConfirmDialog(@StringRes int messageId, DialogInterface.OnClickListener onClickListener) {
        // Each helper inflates a fresh copy of view_alert_title with no parent, because a view can
        // have only one parent and so cannot be shared between dialogs. The dialog is returned
        // already shown.
        return new AlertDialog.Builder(this)
            .setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false))
            .setMessage(messageId)
            .setPositiveButton(R.string.label_ok, onClickListener)
            .show();
    }

    public AlertDialog showCustomViewDialog(View view, @StringRes int okLabelId, DialogInterface.OnClickListener onOkClickListener, @StringRes int noLabelId, DialogInterface.OnClickListener onNoClickListener) {
        return new AlertDialog.Builder(this).setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false)).setView(view).setPositiveButton(okLabelId, onOkClickListener).setNegativeButton(noLabelId, onNoClickListener).show();
    }

    public AlertDialog showMessage(String message) {
        // A null listener leaves the OK button to just dismiss the dialog.
        return showMessageWithListener(message, null);
    }

    public AlertDialog showMessageById(int messageId) {
        // getString goes through the overridden getResources, so the StringOverrides texts apply
        // here too.
        return showMessage(getString(messageId));
    }

    public AlertDialog showMessageWithButtons(String message, @StringRes int okLabelId, DialogInterface.OnClickListener onOkClickListener, @StringRes int noLabelId, DialogInterface.OnClickListener onNoClickListener) {
        return new AlertDialog.Builder(this)
            .setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false))
            .setMessage(message)
            .setPositiveButton(okLabelId, onOkClickListener)
            .setNegativeButton(noLabelId, onNoClickListener)
            .show();
    }

    public AlertDialog showMessageWithListener(String message, DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(this)
            .setCustomTitle(LayoutInflater.from(this).inflate(R.layout.view_alert_title, null, false))
            .setMessage(message)
            .setPositiveButton(R.string.label_ok, onClickListener)
            .show();
    }
}
