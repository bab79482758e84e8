/*
 * Declares an activity that adds no members to the platform Activity.
 */
package ly.warp.sdk.activities;

import android.app.Activity;

public class TelematicsHistoryActivity extends Activity {
}
