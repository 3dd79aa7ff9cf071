/*
 * Custom view holding a rating from 0 to 5 that may be fractional. setValutation clamps and
 * redraws, and onTouchEvent maps the touch position to a whole star. onDraw paints each of five
 * dots in the empty colour, then covers its filled share in the full colour.
 */
package net.melronex.ordernow.ui.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rating of 0 to 5 stars, drawn as five dots filled up to the rating; touching it sets the
 * rating to the touched star.
 */
public class ValutationView extends View {

    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint full = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float valutation;

    public ValutationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        empty.setColor(0xFFD6D6D6);
        full.setColor(0xFFFFB300);
    }

    public float getValutation() {
        return valutation;
    }

    public void setValutation(float valutation) {
        // Clamps the value: -1 becomes 0 and 7.5 becomes 5.
        this.valutation = Math.max(0, Math.min(5, valutation));
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or unmeasured view ignores touches; the width check avoids dividing by zero.
        if (!isEnabled() || getWidth() == 0) {
            return false;
        }

        // Rounds up to the touched star: width 500 and x 230 give 2.3, so 3 stars. x at 0 gives 0,
        // and x past the right edge clamps to 5.
        setValutation((float) Math.ceil(event.getX() / getWidth() * 5));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 5f;
        float radius = Math.min(step, getHeight()) * 0.4f;

        for (int i = 0; i < 5; i++) {
            float cx = step * i + step / 2;
            canvas.drawCircle(cx, getHeight() / 2f, radius, empty);

            if (valutation > i) {
                canvas.save();
                // The clip runs from the cell's left edge to the dot's left edge plus its diameter
                // times the filled share. At 2.5, dots 0 and 1 are filled fully and dot 2 up to
                // its centre.
                canvas.clipRect(step * i, 0, step * i + step / 2 - radius + 2 * radius * Math.min(1, valutation - i), getHeight());
                canvas.drawCircle(cx, getHeight() / 2f, radius, full);
                canvas.restore();
            }
        }
    }
}
