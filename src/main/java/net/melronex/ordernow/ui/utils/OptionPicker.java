package net.melronex.ordernow.ui.utils;

import android.content.Context;

import com.github.florent37.singledateandtimepicker.widget.WheelPicker;

/**
 * A wheel of text options, of which one is chosen.
 */
public class OptionPicker extends WheelPicker {

    public OptionPicker(Context context) {
        super(context);
    }

    public int getSelectedIndex() {
        return getCurrentItemPosition();
    }
}
