/*
 * Robolectric tests of HomeActivity's login, logout and refresh flows and of its two driving
 * tiles. The login helper types a GUID, clicks login and checks that the spinner shows at once.
 * Tests then wait on toast counts through TestHost.await, because each request answers
 * asynchronously. loggedIn checks whether the auth table holds a row, so the tests can tell a
 * stored session apart from what the screen shows.
 */
package ly.warp.sdk;

import static ly.warp.sdk.TestHost.shown;
import static ly.warp.sdk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ly.warp.sdk.activities.HomeActivity;
import ly.warp.sdk.activities.TelematicsActivity;
import ly.warp.sdk.activities.TelematicsHistoryActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.fragments.HomeFragment;
import ly.warp.sdk.utils.WarplyManagerHelper;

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

    private static boolean loggedIn() {
        return WarplyDBHelper.getInstance(RuntimeEnvironment.getApplication()).isTableNotEmpty("auth");
    }

    private static void login(Activity activity, String guid) {
        ((EditText) activity.findViewById(R.id.et_login)).setText(guid);
        activity.findViewById(R.id.ll_auth_login).performClick();
        // The spinner must be visible right after the click, before any reply has arrived.
        assertTrue(shown(activity, R.id.pb_loading));
    }

    @Test
    public void loginShowsTheGuidAndFetchesTheCoupons() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shown(activity, R.id.ll_auth_login) && shown(activity, R.id.et_login));
        assertFalse(shown(activity, R.id.ll_auth_logout) || shown(activity, R.id.tv_login));

        login(activity, TestHost.GUID);
        // A successful login shows three toasts: coupons with their count, campaigns, and unified
        // coupons with theirs.
        TestHost.await(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(loggedIn());
        assertFalse(shown(activity, R.id.pb_loading) || shown(activity, R.id.ll_auth_login) || shown(activity, R.id.et_login));
        assertTrue(shown(activity, R.id.ll_auth_logout));
        assertEquals(TestHost.GUID, text(activity, R.id.tv_login));
        assertTrue(ShadowToast.showedToast("Coupons Success 8"));
        assertTrue(ShadowToast.showedToast("Campaigns Success"));
        assertTrue(ShadowToast.showedToast("Unified Coupons Success 2"));
    }

    @Test
    public void anEmptyGuidIsRefused() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // An empty GUID fails with a single LOGIN ERROR toast, stores no session and shows the
        // login form again.
        login(activity, "");
        TestHost.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("LOGIN ERROR", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn() || shown(activity, R.id.pb_loading));
        assertTrue(shown(activity, R.id.ll_auth_login));
    }

    @Test
    public void aReplyAfterLeavingTheScreenShowsNoToast() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The spinner is captured before the activity is destroyed, so the await can still watch
        // it afterwards.
        View loading = controller.get().findViewById(R.id.pb_loading);
        login(controller.get(), "");
        // The reply arrives only after destroy. The spinner still goes away, but no toast appears.
        controller.pause().stop().destroy();
        TestHost.await(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void opensLoggedInFromTheCacheThenLogsOut() {
        // Logging in before the screen is built means the activity starts with a stored session
        // and opens logged in, with the cached consumer's name.
        TestHost.login(TestHost.GUID);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Welcome, Maria Papadaki", text(activity, R.id.welcome_user_txt));
        assertEquals(TestHost.GUID, text(activity, R.id.tv_login));
        assertTrue(shown(activity, R.id.ll_auth_logout) && !shown(activity, R.id.ll_auth_login));

        // Logout empties the auth table and clears the cached consumer, then brings back the login
        // form.
        activity.findViewById(R.id.ll_auth_logout).performClick();
        TestHost.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("LOGOUT SUCCESS", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn());
        assertEquals(null, WarplyManagerHelper.getConsumer());
        assertTrue(shown(activity, R.id.ll_auth_login) && shown(activity, R.id.et_login));
        assertFalse(shown(activity, R.id.ll_auth_logout) || shown(activity, R.id.tv_login) || shown(activity, R.id.pb_loading));

        // The server revoked the tokens: a second logout is refused.
        activity.findViewById(R.id.ll_auth_logout).performClick();
        TestHost.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("LOGOUT ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFetchesOnlyWhenLoggedIn() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment fragment = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
        // Without a session, the refresh sends nothing: no toast appears and the swipe spinner
        // stops.
        fragment.onRefresh();
        TestHost.await(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.sw_refresh)).isRefreshing());

        TestHost.login(TestHost.GUID);
        // The coupon list is cleared, so a size of 8 afterwards shows that the refresh fetched the
        // coupons again.
        WarplyManagerHelper.getCouponList().clear();
        fragment.onRefresh();
        TestHost.await(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.showedToast("Coupons Success 8"));
        assertEquals(8, WarplyManagerHelper.getCouponList().size());
        assertEquals(TestHost.GUID, text(activity, R.id.tv_login));
    }

    @Test
    public void theDrivingTilesOpenTheTelematicsScreens() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each tile starts its own telematics screen with a direct intent.
        activity.findViewById(R.id.rl_driving).performClick();
        assertEquals(TelematicsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_driving_history).performClick();
        assertEquals(TelematicsHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
