package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The logged-in user's profile. profile_metadata is a JSON string (it holds the user's "guid").
 */
public class Consumer {

    private final String firstName;
    private final String lastName;
    private final String profileMetadata;

    public Consumer(JSONObject json) {
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        profileMetadata = json.optString("profile_metadata");
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getProfileMetadata() {
        return profileMetadata;
    }
}
