package ly.warp.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ly.warp.sdk.activities.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void loginShowsTheGuidAndFetchesTheCoupons() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_auth_login).getVisibility());
        ((EditText) activity.findViewById(R.id.et_login)).setText(TestHost.GUID);
        activity.findViewById(R.id.ll_auth_login).performClick();
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Unified"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_auth_logout).getVisibility());
        assertEquals(TestHost.GUID, ((TextView) activity.findViewById(R.id.tv_login)).getText().toString());
    }
}
