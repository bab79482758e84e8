package ly.warp.sdk.io.models;

import java.util.HashMap;

/**
 * An analytics event that the SDK posts on EventBus for the host app to log.
 */
public class LoyaltySDKFirebaseEventModel {

    private String eventName;
    private final HashMap<String, String> parameters = new HashMap<>();

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }
}
