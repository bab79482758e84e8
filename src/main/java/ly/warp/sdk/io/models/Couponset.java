/*
 * Reads a couponset's fields from its JSON object. String fields default to empty strings and
 * final_price defaults to 0. img and extra_fields are null when they are missing or of another
 * JSON type. WarplyManager keys couponsets by uuid so that each coupon can find its set, and then
 * finds the coupon's merchant through merchantUuid.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class Couponset {

    private final String uuid;
    private final String name;
    private final String description;
    private final String shortDescription;
    private final String terms;
    private final String imgPreview;
    /**
     * optJSONArray and optJSONObject return null for a missing or wrongly typed value, so readers
     * of img and extraFields must check for null.
     */
    private final JSONArray img;
    private final JSONObject extraFields;
    private final String couponsetType;
    private final double finalPrice;
    private final String merchantUuid;

    public Couponset(JSONObject json) {
        uuid = json.optString("uuid");
        name = json.optString("name");
        description = json.optString("description");
        shortDescription = json.optString("short_description");
        terms = json.optString("terms");
        imgPreview = json.optString("img_preview");
        img = json.optJSONArray("img");
        extraFields = json.optJSONObject("extra_fields");
        couponsetType = json.optString("couponset_type");
        // The explicit fallback turns a missing or non-numeric final_price into 0.0.
        finalPrice = json.optDouble("final_price", 0);
        merchantUuid = json.optString("merchant_uuid");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getTerms() {
        return terms;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public JSONArray getImg() {
        return img;
    }

    public JSONObject getExtraFields() {
        return extraFields;
    }

    public String getCouponsetType() {
        return couponsetType;
    }

    public double getFinal_price() {
        return finalPrice;
    }

    public String getMerchantUuid() {
        return merchantUuid;
    }
}
