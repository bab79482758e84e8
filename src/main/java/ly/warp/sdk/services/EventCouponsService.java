/*
 * A WorkManager worker that starts a refresh of the user's coupons through WarplyManager. That
 * refresh replaces the coupon, redeemed, supermarket and merchant caches in WarplyManagerHelper.
 * The outcome is only logged: the coupon count or the error code.
 */
package ly.warp.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Refreshes the user's coupons in the background, e.g. after a coupon was gifted from the wallet.
 */
public class EventCouponsService extends Worker {

    public EventCouponsService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // This call only queues the request on WarplyManager's executor and returns. The reply
        // arrives later on the main thread.
        WarplyManager.getUserCouponsWithCouponsets(new CallbackReceiver<CouponList>() {
            @Override
            public void onSuccess(CouponList result) {
                WarpUtils.log("EVENT_COUPONS_SUCCESS " + result.size());
            }

            @Override
            public void onFailure(int errorCode) {
                WarpUtils.log("EVENT_COUPONS_ERROR " + errorCode);
            }
        });
        // Success is reported as soon as the request is queued, before the server answers and
        // whatever the answer is.
        return Result.success();
    }
}
