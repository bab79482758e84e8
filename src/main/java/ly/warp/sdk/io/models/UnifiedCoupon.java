/*
 * Parses a barcode and the coupons it covers from one JSON object, building a Coupon for each
 * element of the coupons array. Each Coupon reads its own fields.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Coupons that the user redeems together with one barcode.
 */
public class UnifiedCoupon {

    private final String barcode;
    private final ArrayList<Coupon> coupons = new ArrayList<>();

    public UnifiedCoupon(JSONObject json) {
        barcode = json.optString("barcode");
        JSONArray couponsJson = json.optJSONArray("coupons");
        // When the coupons array is missing, the null check stops the loop at once and the list
        // stays empty.
        for (int i = 0; couponsJson != null && i < couponsJson.length(); i++) {
            coupons.add(new Coupon(couponsJson.optJSONObject(i)));
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }
}
