package ly.warp.sdk.utils.managers;

import android.content.Context;

import ly.warp.sdk.utils.WarpUtils;

public class WarplyAnalyticsManager {

    /**
     * Logs a screen view or click, e.g. type "screen" and name "CouponScreen".
     */
    public static void logTrackersEvent(Context context, String eventType, String eventName) {
        WarpUtils.log("TRACKERS_EVENT " + eventType + ":" + eventName);
    }
}
