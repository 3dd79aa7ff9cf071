package eightbitlab.com.blurview;

import android.content.Context;

/**
 * Plain stand-in for a blur view library's blur algorithm; BlurView draws a veil instead.
 */
public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
