package com.github.florent37.singledateandtimepicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wheel view of the date/time wheel picker library, written from how the app
 * calls it. A vertical list of text items with one selected item in the middle; dragging up or
 * down changes the selection by one item per item height. The text is drawn with the Paint held
 * in the field "i", which the app reaches by reflection to set its typeface. Item alignment 1 is
 * left and 2 is right; any other value centres the items.
 */
public class WheelPicker extends View {

    /**
     * Told when a drag ends on another item.
     */
    public interface OnWheelChangeListener {
        void onWheelSelected(WheelPicker picker, int position);
    }

    /** The text paint. Its name is fixed: the app looks the field up by reflection. */
    private final Paint i;
    private final Paint curtainPaint;

    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private int visibleItemCount = 5;
    private int itemSpace;
    private int itemAlign;
    private boolean curtain;
    private int itemTextColor = Color.GRAY;
    private int selectedItemTextColor = Color.BLACK;

    private float downY;
    private int downPosition;
    private float dragOffset;
    private OnWheelChangeListener listener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        i = new Paint(Paint.ANTI_ALIAS_FLAG);
        i.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        curtainPaint = new Paint();
        curtainPaint.setColor(0x22000000);
        itemSpace = (int) (12 * getResources().getDisplayMetrics().density);
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
    }

    public void setItemAlign(int align) {
        itemAlign = align;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = Math.max(0, space);
        requestLayout();
        invalidate();
    }

    public void setCurtain(boolean curtain) {
        this.curtain = curtain;
        invalidate();
    }

    public void setCurtainColor(int color) {
        curtainPaint.setColor(color);
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        invalidate();
    }

    public void setItemTextSize(int size) {
        i.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setData(List<?> data) {
        this.data = data != null ? data : new ArrayList<>();
        setSelectedItemPosition(selectedPosition);
        requestLayout();
    }

    public List<?> getData() {
        return data;
    }

    public void setSelectedItemPosition(int position) {
        selectedPosition = data.isEmpty() ? 0 : Math.max(0, Math.min(position, data.size() - 1));
        dragOffset = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    private int getItemHeight() {
        Paint.FontMetrics metrics = i.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent) + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (Object item : data) {
            textWidth = Math.max(textWidth, i.measureText(String.valueOf(item)));
        }
        int width = (int) textWidth + getPaddingLeft() + getPaddingRight() + itemSpace;
        int height = visibleItemCount * getItemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2f;
        canvas.save();
        canvas.clipRect(0, top, getWidth(), bottom);
        if (curtain) {
            canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, curtainPaint);
        }

        float x;
        if (itemAlign == 1) {
            i.setTextAlign(Paint.Align.LEFT);
            x = getPaddingLeft();
        } else if (itemAlign == 2) {
            i.setTextAlign(Paint.Align.RIGHT);
            x = getWidth() - getPaddingRight();
        } else {
            i.setTextAlign(Paint.Align.CENTER);
            x = getWidth() / 2f;
        }
        Paint.FontMetrics metrics = i.getFontMetrics();
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        int half = visibleItemCount / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = selectedPosition + k;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + k * itemHeight + dragOffset;
            boolean selected = k == 0 && Math.abs(dragOffset) < itemHeight / 2f;
            i.setColor(selected ? selectedItemTextColor : itemTextColor);
            canvas.drawText(String.valueOf(data.get(index)), x, y + baselineShift, i);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        int itemHeight = Math.max(1, getItemHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downPosition = selectedPosition;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float moved = event.getY() - downY;
                int target = Math.max(0, Math.min(data.size() - 1, downPosition - Math.round(moved / itemHeight)));
                selectedPosition = target;
                dragOffset = moved + (target - downPosition) * itemHeight;
                dragOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, dragOffset));
                invalidate();
                return true;
            }
            // The wheel stops where the finger leaves it, with no fling and no settle animation,
            // unlike the library's wheel, which keeps scrolling with the release velocity and then
            // snaps to an item.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                if (selectedPosition != downPosition && listener != null) {
                    listener.onWheelSelected(this, selectedPosition);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
