package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * A coupon the user gifted. The name and price come from the matching couponset deal.
 */
public class SharingCoupon {

    private String couponsetUuid;
    private String name;
    private double finalPrice;

    public SharingCoupon(JSONObject json) {
        couponsetUuid = json.optString("couponset_uuid");
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getFinal_price() {
        return finalPrice;
    }

    public void setFinal_price(double finalPrice) {
        this.finalPrice = finalPrice;
    }
}
