package ly.warp.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WarpJSONParser {

    /**
     * Returns the JSONObject that the string holds, or null when the string is null or not a
     * JSON object.
     */
    public static JSONObject getJSONFromString(String json) {
        if (json == null)
            return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
