/*
 * Checks what WarplyManager's callbacks report on failure. Without a login, the coupons request is
 * refused with HTTP 401 and the merchant cache stays empty. With the server stopped, the same call
 * reports -1. The test stops the server itself, since the second half needs it down.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

@RunWith(RobolectricTestRunner.class)
public class WarplyManagerTest {

    /**
     * Zero means no answer yet, a success stores 200, and a failure stores the code it was given.
     */
    private final AtomicInteger errorCode = new AtomicInteger();
    private final CallbackReceiver<CouponList> receiver = new CallbackReceiver<CouponList>() {
        @Override
        public void onSuccess(CouponList result) {
            errorCode.set(200);
        }

        @Override
        public void onFailure(int code) {
            errorCode.set(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void failuresAnswerTheHttpCodeOrMinusOneAndLeaveTheCaches() {
        // The server is stopped in finally because the class has no @After and the next step
        // relies on it being down.
        try {
            WarplyManager.getUserCouponsWithCouponsets(receiver);
            TestHost.await(() -> errorCode.get() != 0);
            assertEquals(401, errorCode.get());
            assertTrue(WarplyManagerHelper.getMerchantList().isEmpty());
        } finally {
            TestHost.stop();
        }

        // Resetting to zero makes the next await wait for a new answer rather than the old 401.
        errorCode.set(0);
        WarplyManager.getUserCouponsWithCouponsets(receiver);
        TestHost.await(() -> errorCode.get() != 0);
        // With nothing listening, no HTTP status comes back and the failure callback receives -1.
        assertEquals(-1, errorCode.get());
    }
}
