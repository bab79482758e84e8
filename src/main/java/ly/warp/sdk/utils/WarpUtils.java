/*
 * Small shared helpers: info logging under a single tag, and applying one font resource to several
 * text views.
 */
package ly.warp.sdk.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class WarpUtils {

    private static final String TAG = "WarplySDK";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Sets the font resource on every given view.
     */
    public static void renderCustomFont(Context context, int fontRes, TextView... views) {
        // The font is loaded once and the same Typeface is set on every view. When no views are
        // passed, the loop does nothing.
        Typeface typeface = ResourcesCompat.getFont(context, fontRes);
        for (TextView view : views) {
            view.setTypeface(typeface);
        }
    }
}
