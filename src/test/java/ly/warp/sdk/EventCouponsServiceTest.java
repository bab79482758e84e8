/*
 * Checks that one EventCouponsService run through WorkManager refills the three coupon caches for
 * a logged-in user. The caches are emptied first, the worker is queued, and the test waits until
 * the coupon list holds 8 entries. It then expects 6 redeemed coupons and 4 supermarket coupons.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.warp.sdk.services.EventCouponsService;
import ly.warp.sdk.utils.WarplyManagerHelper;

@RunWith(RobolectricTestRunner.class)
public class EventCouponsServiceTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void aRunRefreshesTheCouponCaches() {
        TestHost.login(TestHost.GUID);
        // The caches are cleared first, so the sizes checked below can only come from the worker's
        // run and not from the login.
        WarplyManagerHelper.getCouponList().clear();
        WarplyManagerHelper.getCouponRedeemedList().clear();
        WarplyManagerHelper.getSmCouponsList().clear();

        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(EventCouponsService.class).build());
        // Only the coupon list is waited on. The redeemed and supermarket counts must already be
        // filled once it reaches 8.
        TestHost.await(() -> WarplyManagerHelper.getCouponList().size() == 8);
        assertEquals(6, WarplyManagerHelper.getCouponRedeemedList().size());
        assertEquals(4, WarplyManagerHelper.getSmCouponsList().size());
    }
}
