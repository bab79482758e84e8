/*
 * Runs MarketPassActivity under Robolectric against the local loyalty server that TestHost starts
 * fresh for each test, so every case begins without SDK caches or a session. Tests that need a
 * user call TestHost.login first, then open the screen and wait for the loading spinner to go
 * before checking views. The cases cover the loaded pass, a reply that lands after the screen is
 * gone, a refused pass, the map button online and offline, and the info screen with its two ways
 * out.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ly.warp.sdk.activities.MarketPassActivity;
import ly.warp.sdk.activities.MarketPassInfoActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.CustomTypefaceSpan;

@RunWith(RobolectricTestRunner.class)
public class MarketPassActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Builds the activity through setup and then runs the main looper until pb_loading is GONE;
     * TestHost.await fails the test after 10 seconds if the pass request never settles.
     */
    private static Activity open() {
        Activity activity = Robolectric.buildActivity(MarketPassActivity.class).setup().get();
        TestHost.await(() -> activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return activity;
    }

    private static String title(Dialog dialog) {
        // Reads the AlertDialog's title from the appcompat alertTitle view, so it applies to
        // dialogs that use the appcompat layout.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void showsTheBarcodeTotalAndSupermarkets() {
        TestHost.login(TestHost.GUID);
        Activity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_market_details).getVisibility());
        assertEquals("5200000000016", ((TextView) activity.findViewById(R.id.tv_barcode_value)).getText().toString());
        Spanned total = (Spanned) ((TextView) activity.findViewById(R.id.tv_total_pass_title)).getText();
        // The amount is the server's total_discount, the sum of the user's redeemed supermarket
        // coupons in the stub data, shown with a decimal comma and a euro sign.
        assertEquals("Your Market Pass has saved you 11,50€ so far", total.toString());
        // Takes the first CustomTypefaceSpan; the index throws if the text carries none. The next
        // check shows that the span covers exactly the amount.
        CustomTypefaceSpan bold = total.getSpans(0, total.length(), CustomTypefaceSpan.class)[0];
        assertEquals("11,50€", total.subSequence(total.getSpanStart(bold), total.getSpanEnd(bold)).toString());
        // One logo view is expected for each of the two supermarkets in the pass.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ll_sm_logos)).getChildCount());
    }

    @Test
    public void aPassThatArrivesAfterLeavingIsDropped() {
        TestHost.login(TestHost.GUID);
        // Only create runs, so the pass request is in flight when the activity is destroyed on the
        // next line.
        ActivityController<MarketPassActivity> controller = Robolectric.buildActivity(MarketPassActivity.class).create();
        View loading = controller.get().findViewById(R.id.pb_loading);
        controller.destroy();
        // The spinner going away marks the moment the late reply has been handled. The assertion
        // after it shows that the reply added no logos to the destroyed screen.
        TestHost.await(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.ll_sm_logos)).getChildCount());
    }

    @Test
    public void aRefusedPassShowsTheErrorDialog() {
        // No login runs here, so the pass request fails and the screen should show only the error
        // dialog.
        Activity activity = open();
        assertEquals("Something went wrong. Please try again later.", title(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, activity.findViewById(R.id.cv_market_details).getVisibility());
    }

    @Test
    public void mapOpensTheSupermarketCampaignWhenOnline() {
        TestHost.login(TestHost.GUID);
        Activity activity = open();
        activity.findViewById(R.id.ll_map).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WarpViewActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content view and is not looked up by id.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8383/campaigns/supermarket", shadowOf(webView).getLastLoadedUrl());

        // A second screen is loaded while the network is still up. Connectivity is removed only
        // afterwards, so the pass loads normally and only the map click sees the offline state.
        Activity offline = open();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.ll_map).performClick();
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals("No internet connection", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void infoOpensThePassInfoWhichClosesBothWays() {
        TestHost.login(TestHost.GUID);
        Activity activity = open();
        // The subscriber is registered only around the click, so posted holds the click's events
        // alone. The finally block takes it off the shared default bus even if the click throws.
        TestHost.Events events = new TestHost.Events();
        EventBus.getDefault().register(events);
        try {
            activity.findViewById(R.id.iv_coupons_info).performClick();
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals(MarketPassInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("did_tap_market_pass_info", events.posted.get(0).getEventName());
        assertEquals("Market Pass Screen", events.posted.get(0).getParameters().get("screen"));

        // Each close control gets a fresh info activity, because the first click already finishes
        // the one it belongs to.
        for (int id : new int[]{R.id.iv_coupons_close, R.id.ll_return_back}) {
            Activity info = Robolectric.buildActivity(MarketPassInfoActivity.class).setup().get();
            assertFalse(info.isFinishing());
            info.findViewById(id).performClick();
            assertTrue(info.isFinishing());
        }
    }
}
