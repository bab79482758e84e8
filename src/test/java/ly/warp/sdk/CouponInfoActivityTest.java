/*
 * Robolectric tests for CouponInfoActivity. Each test starts the test host, logs in with the
 * shared GUID and opens the screen for a coupon code through open. It then checks the texts,
 * visibility, started intents and dialogs that follow. The optional extra flag decides whether a
 * code is treated as a wallet, unified or active supermarket coupon. tearDown stops the host after
 * each test, so no state carries over to the next one.
 */
package ly.warp.sdk;

import static ly.warp.sdk.TestHost.shown;
import static ly.warp.sdk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ly.warp.sdk.activities.CouponInfoActivity;
import ly.warp.sdk.activities.CouponShareActivity;
import ly.warp.sdk.activities.ShopsHuaweiActivity;
import ly.warp.sdk.services.EventCouponsService;

@RunWith(RobolectricTestRunner.class)
public class CouponInfoActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        // Login must return 0 here, because every assertion below depends on a logged-in user's
        // wallet.
        assertEquals(0, TestHost.login(TestHost.GUID));
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * isFromWallet is set to true on every call. extra, when not null, names one more boolean
     * extra set to true, such as isUnified or isActiveUnified. unifiedCoupon may be null. setup()
     * takes the activity through create, start and resume before it is returned.
     */
    private Activity open(String coupon, String extra, String unifiedCoupon) {
        Intent intent = new Intent(context, CouponInfoActivity.class)
                .putExtra("coupon", coupon).putExtra("isFromWallet", true).putExtra("unifiedCoupon", unifiedCoupon);
        if (extra != null)
            intent.putExtra(extra, true);
        return Robolectric.buildActivity(CouponInfoActivity.class, intent).setup().get();
    }

    @Test
    public void walletCouponShowsItsDetailsAndTogglesBarcodeAndTerms() {
        Activity activity = open("12345", null, null);
        assertEquals("Cinema ticket", text(activity, R.id.textView13));
        assertEquals("12345", text(activity, R.id.textView16));
        assertEquals("Cinema ticket", text(activity, R.id.textView14));
        assertEquals("Expires on 30/06/2027", text(activity, R.id.textView17));
        assertEquals("One ticket per visit. Not valid on holidays.", text(activity, R.id.tv_terms_value));
        assertTrue(shown(activity, R.id.ll_shops) && shown(activity, R.id.ll_gift_it));
        assertFalse(shown(activity, R.id.tv_clickable_link) || shown(activity, R.id.ll_active_sm_coupon_value));
        // Seven zeros pad the code to twelve digits, then the check digit follows.
        assertEquals("1234500000003", text(activity, R.id.tv_full_barcode));

        // The same view toggles both ways. The first click shows the barcode items and changes the
        // label to Hide, and the second click hides them and restores Show.
        View toggle = activity.findViewById(R.id.ll_show_barcode);
        toggle.performClick();
        assertTrue(shown(activity, R.id.ll_barcode_container_items));
        assertEquals("Hide barcode", text(activity, R.id.tv_barcode));
        toggle.performClick();
        assertFalse(shown(activity, R.id.ll_barcode_container_items));
        assertEquals("Show barcode", text(activity, R.id.tv_barcode));

        // The first click on the terms header shows the terms text, and the second click hides it
        // again.
        activity.findViewById(R.id.ll_terms_inner).performClick();
        assertTrue(shown(activity, R.id.tv_terms_value));
        activity.findViewById(R.id.ll_terms_inner).performClick();
        assertFalse(shown(activity, R.id.tv_terms_value));
    }

    @Test
    public void barcodeKeepsAThirteenDigitCodeAndHidesANonNumericOrMissingOne() {
        // A code that already has thirteen digits is shown unchanged.
        assertEquals("5901234123457", text(open("5901234123457", null, null), R.id.tv_full_barcode));

        // A code containing letters gets no barcode. The text is empty, and the image, the toggle
        // and the active container are all hidden.
        Activity activity = open("GIFT-ABC", null, null);
        assertEquals("", text(activity, R.id.tv_full_barcode));
        assertFalse(shown(activity, R.id.iv_barcode) || shown(activity, R.id.ll_show_barcode)
                || shown(activity, R.id.ll_barcode_active_container));

        // A code that is not in the wallet opens the screen without a coupon or a barcode.
        Activity unknown = open("999", null, null);
        assertEquals("", text(unknown, R.id.tv_full_barcode));
        assertFalse(shown(unknown, R.id.iv_barcode) || shown(unknown, R.id.ll_barcode_active_container));
    }

    @Test
    public void unifiedCouponTakesItsCouponsetFromTheDeals() {
        // With isUnified and a unifiedCoupon value, the title and description come from a deal's
        // couponset. The value box shows a comma-formatted amount, and the code line, extra text
        // line and gift action are hidden.
        Activity activity = open("U1001", "isUnified", "1234567890128");
        assertEquals("Fresh fruit", text(activity, R.id.textView13));
        assertEquals("2.00 off fresh fruit", text(activity, R.id.textView14));
        assertEquals("-2,00€", text(activity, R.id.tv_active_sm_coupon_value));
        assertTrue(shown(activity, R.id.ll_active_sm_coupon_value));
        assertFalse(shown(activity, R.id.textView16) || shown(activity, R.id.textView15) || shown(activity, R.id.ll_gift_it));
    }

    @Test
    public void activeSupermarketCouponShowsEachDiscountType() {
        // Each pair maps a twelve-digit code to the value text expected for one discount type: a
        // euro amount, a percentage, a one-plus-one offer and a second euro amount.
        String[][] cases = {{"200000000011", "-5,50€"}, {"200000000022", "-10%"}, {"200000000033", "1+1"}, {"200000000044", "-3,00€"}};
        for (String[] c : cases) {
            // A fresh activity is built for each case, so each value comes from its own bind and
            // not from an update of the previous screen.
            Activity activity = open(c[0], "isActiveUnified", null);
            assertEquals(c[1], text(activity, R.id.tv_active_sm_coupon_value));
        }
        Activity activity = open("200000000011", "isActiveUnified", null);
        assertEquals("Money off fresh fruit at partner supermarkets.", text(activity, R.id.textView14));
        assertEquals("Valid until 30/06/2027", text(activity, R.id.tv_active_sm_coupon_expiration_value));
        assertFalse(shown(activity, R.id.textView17) || shown(activity, R.id.ll_gift_it) || shown(activity, R.id.ll_shops));
        assertTrue(shown(activity, R.id.ll_active_shops) && shown(activity, R.id.ll_find_shops));
        assertTrue(shown(activity, R.id.ll_barcode_active_container));
        // Twelve digits plus a check digit. With weights 1 and 3 over 2,0,…,0,1,1 the sum is
        // 2+1+3=6, giving check digit 4. In the wallet case, 1,2,3,4,5 weighted give 27, giving
        // check digit 3.
        assertEquals("2000000000114", text(activity, R.id.tv_full_barcode));
    }

    @Test
    public void giftFromTheWalletRefreshesTheCouponsAndCloses() throws Exception {
        Activity activity = open("12345", null, null);
        // Gifting starts CouponShareActivity for a result, with request code 1001 and the coupon
        // code in the coupon extra.
        activity.findViewById(R.id.ll_gift_it).performClick();
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CouponShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(1001, share.requestCode);
        assertEquals("12345", share.intent.getStringExtra("coupon"));

        // WorkManager's database outlives a Robolectric test, so only the new work counts.
        WorkManager workManager = WorkManager.getInstance(context);
        // The count is taken before the result arrives, so the await below can wait for exactly
        // one new tagged work item.
        int before = workManager.getWorkInfosByTag(EventCouponsService.class.getName()).get().size();
        // An OK result from the share screen makes the activity finish at once and queue one
        // EventCouponsService run.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        TestHost.await(() -> {
            try {
                List<WorkInfo> works = workManager.getWorkInfosByTag(EventCouponsService.class.getName()).get();
                // Passes only when the one new item exists and every tagged item, older ones
                // included, has succeeded.
                return works.size() == before + 1 && works.stream().allMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void shopsAndWebsiteOpenWhatTheMerchantHas() {
        Activity activity = open("12345", null, null);
        // The shops action starts a separate screen and passes the coupon code in the coupon
        // extra.
        activity.findViewById(R.id.ll_shops).performClick();
        Intent shops = shadowOf(activity).getNextStartedActivity();
        // Robolectric has no Play Services, so the screen for devices without them opens.
        assertEquals(ShopsHuaweiActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals("12345", shops.getStringExtra("coupon"));
        // The website action fires an ACTION_VIEW intent for the merchant's address. For a coupon
        // whose merchant has no address, nothing starts and getNextStartedActivity returns null.
        activity.findViewById(R.id.ll_website).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://localhost:8383/m/cinema", site.getDataString());

        Activity noWebsite = open("400638133393", null, null);
        noWebsite.findViewById(R.id.ll_website).performClick();
        assertNull(shadowOf(noWebsite).getNextStartedActivity());
    }

    @Test
    public void findItListsTheSupermarketsOrShowsTheError() {
        Activity activity = open("200000000011", "isActiveUnified", null);
        // When supermarkets carry the coupon, Find it opens a bottom sheet with one row per
        // supermarket, two rows here.
        activity.findViewById(R.id.ll_find_shops).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        ViewGroup rows = sheet.findViewById(R.id.ll_sm_sheet_view_inner);
        assertEquals(2, rows.getChildCount());
        // Buying from the second row closes the sheet and opens that row's own link.
        rows.getChildAt(1).findViewById(R.id.cl_button_sm_buy_it).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("http://localhost:8383/p/2", shadowOf(activity).getNextStartedActivity().getDataString());

        // This coupon has no supermarkets, so an AlertDialog appears instead of the sheet.
        Activity noShops = open("200000000033", "isActiveUnified", null);
        noShops.findViewById(R.id.ll_find_shops).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof AlertDialog && error.isShowing());
        // The message is set as the dialog's title, so it is read from the appcompat title view.
        TextView title = error.findViewById(androidx.appcompat.R.id.alertTitle);
        assertNotNull(title);
        assertEquals("No supermarket offers this coupon right now.", title.getText().toString());
    }
}
