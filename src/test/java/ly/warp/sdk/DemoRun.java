/*
 * Runs HomeActivity once under Robolectric and prints what the screen shows, without asserting
 * anything. It prints the logged-out screen, types the GUID into the login field and clicks login.
 * After waiting for three toasts, it prints the screen again and the text of each toast. The host
 * is stopped in finally, so an exception still shuts it down.
 */
package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import ly.warp.sdk.activities.HomeActivity;

/**
 * The demo: launches HomeActivity against the server stand-in, logs in with a GUID from its data
 * and prints the screen before and after. Run with: mvn -B test -Dtest=DemoRun
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRun {

    @Test
    public void run() throws Exception {
        TestHost.start();
        try {
            Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            print("Logged out", activity);
            ((EditText) activity.findViewById(R.id.et_login)).setText(TestHost.GUID);
            activity.findViewById(R.id.ll_auth_login).performClick();
            // A successful login leads to three toasts, one for each fetch, so reaching that count
            // means the screen has settled.
            TestHost.await(() -> ShadowToast.shownToastCount() == 3);
            print("After login with " + TestHost.GUID, activity);
            // The toast text is read by reflection from ShadowToast's private text field.
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
                System.out.println("  toast: " + text.get(Shadow.extract(toast)));
        } finally {
            TestHost.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        System.out.println("  welcome: " + ((TextView) activity.findViewById(R.id.welcome_user_txt)).getText());
        System.out.println("  login form shown: " + (activity.findViewById(R.id.ll_auth_login).getVisibility() == View.VISIBLE));
        TextView user = activity.findViewById(R.id.tv_login);
        // A hidden label prints as (hidden), so leftover text is not mistaken for the shown user.
        System.out.println("  user label: " + (user.getVisibility() == View.VISIBLE ? user.getText() : "(hidden)"));
    }
}
