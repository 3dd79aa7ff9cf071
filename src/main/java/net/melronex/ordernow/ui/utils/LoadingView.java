/*
 * Overlay built in code: a clickable, tinted frame centred on a vertical stack of a spinner and a
 * line of text. show displays the spinner alone and clears any earlier text. showMessage adds a
 * string resource below the spinner. hide only turns the whole view GONE, and setColor tints the
 * spinner.
 */
package net.melronex.ordernow.ui.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * A veil with a spinner and an optional message over the screen it covers. It starts hidden
 * (GONE); show and showMessage make it visible, hide makes it GONE again.
 */
public class LoadingView extends FrameLayout {

    private final ProgressBar spinner;
    private final TextView message;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        // Because it is clickable, the veil takes the taps meant for the views beneath it while
        // shown.
        setClickable(true);
        setBackgroundColor(0xCCFFFFFF);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        spinner = new ProgressBar(context);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setTextColor(0xFF333333);
        content.addView(spinner);
        content.addView(message);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        // Clears text left by an earlier showMessage, since hide leaves it in place.
        message.setText(null);
        message.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showMessage(@StringRes int messageId) {
        message.setText(messageId);
        message.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setColor(int color) {
        // Tints only the spinner; the message colour stays as set in the constructor.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
