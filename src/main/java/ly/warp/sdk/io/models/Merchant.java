/*
 * Holds a merchant's uuid, preview image, website and body text read from its JSON, with empty
 * strings for missing keys. The no-argument constructor leaves all four null. WarplyManager
 * matches couponsets to merchants through this uuid.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

public class Merchant {

    private String uuid;
    private String imgPreview;
    private String website;
    private String body;

    public Merchant() {
    }

    public Merchant(JSONObject json) {
        uuid = json.optString("uuid");
        imgPreview = json.optString("img_preview");
        website = json.optString("website");
        body = json.optString("body");
    }

    public String getUuid() {
        return uuid;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public String getWebsite() {
        return website;
    }

    public String getBody() {
        return body;
    }
}
