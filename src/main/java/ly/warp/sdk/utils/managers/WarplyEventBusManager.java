package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;

/**
 * The message the SDK posts on EventBus, for the host app's subscriber to log.
 */
public class WarplyEventBusManager {

    private final LoyaltySDKFirebaseEventModel firebaseEvent;

    public WarplyEventBusManager(LoyaltySDKFirebaseEventModel firebaseEvent) {
        this.firebaseEvent = firebaseEvent;
    }

    public LoyaltySDKFirebaseEventModel getFirebaseEvent() {
        return firebaseEvent;
    }
}
