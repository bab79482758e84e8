/*
 * Robolectric tests of LoyaltyMarketAnalysisActivity, which shows redeemed supermarket coupons
 * under a savings header, with a second tab for gifted coupons. open logs in, builds the activity
 * and waits until each list has an adapter or shows its empty message, because both load after
 * create. row binds one position into a new holder, so any row's text can be read without the list
 * laying it out. The last test listens on the default EventBus and checks what pause posts.
 */
package ly.warp.sdk;

import static ly.warp.sdk.TestHost.shown;
import static ly.warp.sdk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ly.warp.sdk.activities.LoyaltyMarketAnalysisActivity;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CustomTypefaceSpan;
import ly.warp.sdk.utils.WarplyManagerHelper;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyMarketAnalysisActivityTest {


    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * The text of one row as the list binds it.
     */
    private static String row(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each call creates a new holder, so rows outside the visible area can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private Activity open(String guid) {
        TestHost.login(guid);
        Activity activity = Robolectric.buildActivity(LoyaltyMarketAnalysisActivity.class).setup().get();
        TestHost.await(() -> shown(activity, R.id.tv_shared_empty) || ((RecyclerView) activity.findViewById(R.id.rv_shared_coupons)).getAdapter() != null);
        TestHost.await(() -> ((RecyclerView) activity.findViewById(R.id.rv_expired_coupons)).getAdapter() != null || shown(activity, R.id.tv_expired_empty));
        return activity;
    }

    @Test
    public void redeemedSupermarketCouponsShowTotalNewestFirstAndMore() {
        Activity activity = open(TestHost.GUID);
        TextView header = activity.findViewById(R.id.tv_expired_coupons_title);
        // Five coupons saving 11.50 in total. The header uses a dot decimal, while the rows below
        // use a comma.
        assertEquals("Your supermarket savings: 11.50€ total, thanks to 5 redeemed coupons", header.getText().toString());
        Spanned spanned = (Spanned) header.getText();
        // The test expects two CustomTypefaceSpan ranges in this order: the first covers the total
        // with its euro sign, the second the coupon count.
        CustomTypefaceSpan[] bold = spanned.getSpans(0, spanned.length(), CustomTypefaceSpan.class);
        assertEquals("11.50€", spanned.subSequence(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])).toString());
        assertEquals("5", spanned.subSequence(spanned.getSpanStart(bold[1]), spanned.getSpanEnd(bold[1])).toString());

        RecyclerView list = activity.findViewById(R.id.rv_expired_coupons);
        // Three of the five rows show at first, newest redeem date first: 11/06/2026 at the top
        // and 14/03/2026 third.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Cleaning products", row(list, 0, R.id.tv_expired_name));
        assertEquals("4,00€", row(list, 0, R.id.tv_expired_value));
        assertEquals("11/06/2026", row(list, 0, R.id.tv_expired_date));
        assertEquals("14/03/2026", row(list, 2, R.id.tv_expired_date));
        // Show more reveals all five rows and hides its own button. The oldest row, 20/01/2026, is
        // then last.
        activity.findViewById(R.id.ll_show_more_expired).performClick();
        assertFalse(shown(activity, R.id.ll_show_more_expired));
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("20/01/2026", row(list, 4, R.id.tv_expired_date));
    }

    @Test
    public void aCouponWithoutADiscountAddsNothingToTheTotal() throws Exception {
        TestHost.login(TestHost.GUID);
        CouponList redeemed = WarplyManagerHelper.getCouponRedeemedList();
        // A coupon with no discount field gets an existing couponset so it can bind. The count in
        // the header rises to 6 while the total stays at 11.50.
        Coupon noDiscount = new Coupon(new JSONObject("{\"coupon\": \"300000000066\", \"status\": 0, \"changes_dates\": {\"redeemed\": \"2026-07-01 10:00:00\"}}"));
        noDiscount.setCouponsetDetails(redeemed.get(0).getCouponsetDetails());
        // The coupon is added to the cached redeemed list after login and before the activity is
        // built, so the screen counts six redeemed coupons.
        redeemed.add(noDiscount);
        Activity activity = Robolectric.buildActivity(LoyaltyMarketAnalysisActivity.class).setup().get();
        TestHost.await(() -> ((RecyclerView) activity.findViewById(R.id.rv_expired_coupons)).getAdapter() != null);
        assertEquals("Your supermarket savings: 11.50€ total, thanks to 6 redeemed coupons", text(activity, R.id.tv_expired_coupons_title));
    }

    @Test
    public void sharedTabListsTheGiftsOfKnownDeals() {
        Activity activity = open(TestHost.GUID);
        // The redeemed tab is selected at start. Switching tabs swaps the two panels and the text
        // colours of the two tab labels.
        assertTrue(shown(activity, R.id.rl_expired_view) && !shown(activity, R.id.rl_shared_view));
        activity.findViewById(R.id.ll_tab_shared).performClick();
        assertTrue(shown(activity, R.id.rl_shared_view) && !shown(activity, R.id.rl_expired_view));
        assertEquals(activity.getColor(R.color.cos_light_black), ((TextView) activity.findViewById(R.id.tv_shared_tab)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.cos_dark_grey), ((TextView) activity.findViewById(R.id.tv_expired_tab)).getCurrentTextColor());

        RecyclerView list = activity.findViewById(R.id.rv_shared_coupons);
        // Three gift rows show before show more, and the first has a comma-formatted price.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Fresh fruit", row(list, 0, R.id.tv_shared_name));
        assertEquals("5,50€", row(list, 0, R.id.tv_shared_value));
        activity.findViewById(R.id.ll_show_more_shared).performClick();
        // Five gifts, one of a couponset that is not among the deals.
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(shown(activity, R.id.tv_shared_empty));

        activity.findViewById(R.id.ll_tab_expired).performClick();
        assertTrue(shown(activity, R.id.rl_expired_view) && !shown(activity, R.id.rl_shared_view));
    }

    @Test
    public void aUserWithNoCouponsSeesTheEmptyMessages() {
        // A user with no coupons sees both empty messages and no inner title card. The header
        // reads 0.00€ and 0 coupons.
        Activity activity = open(TestHost.GUID_EMPTY);
        assertTrue(shown(activity, R.id.tv_expired_empty) && shown(activity, R.id.tv_shared_empty));
        assertFalse(shown(activity, R.id.cv_expired_coupons_inner_title));
        assertEquals("Your supermarket savings: 0.00€ total, thanks to 0 redeemed coupons", text(activity, R.id.tv_expired_coupons_title));
    }

    @Test
    public void pausePostsTheSecondsSpent() {
        TestHost.Events events = new TestHost.Events();
        EventBus.getDefault().register(events);
        try {
            ActivityController<LoyaltyMarketAnalysisActivity> controller = Robolectric.buildActivity(LoyaltyMarketAnalysisActivity.class).setup();
            // After two seconds of main-looper time, pause posts exactly one event. The test
            // expects its seconds parameter to be the string "3".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            controller.pause();
            assertEquals(1, events.posted.size());
            assertEquals("time_spent_on_loyalty_sdk", events.posted.get(0).getEventName());
            assertEquals("MarketCalculator", events.posted.get(0).getParameters().get("name"));
            assertEquals("3", events.posted.get(0).getParameters().get("seconds"));
        } finally {
            // The listener is unregistered in finally, so it receives no events from later tests
            // even if an assertion fails.
            EventBus.getDefault().unregister(events);
        }
    }
}
