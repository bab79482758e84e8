/*
 * Reads one coupon's fields from its JSON object. optString and optInt give an empty string or 0
 * for a missing key. Two links start null and are filled later through the setters: the couponset
 * and the merchant. WarplyManager files the coupon by its status: 1 goes to the active list, 0 to
 * the redeemed list, and any other value to neither.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * A user's coupon as the server sends it. WarplyManager merges in its couponset and that
 * couponset's merchant.
 */
public class Coupon {

    private final String coupon;
    private final String couponsetUuid;
    private final String name;
    private final String description;
    private final String discount;
    private final String discountType;
    private final String expiration;
    private final int status;
    private final JSONObject changesDates;
    /**
     * Null until setCouponsetDetails is called. WarplyManager sets it on every coupon it caches.
     */
    private Couponset couponsetDetails;
    /**
     * Can stay null even after merging, when no fetched merchant has the couponset's merchant
     * uuid.
     */
    private Merchant merchantDetails;

    public Coupon(JSONObject json) {
        coupon = json.optString("coupon");
        couponsetUuid = json.optString("couponset_uuid");
        name = json.optString("name");
        description = json.optString("description");
        discount = json.optString("discount");
        discountType = json.optString("discount_type");
        expiration = json.optString("expiration");
        status = json.optInt("status");
        JSONObject dates = json.optJSONObject("changes_dates");
        // A changes_dates that is missing or is not an object becomes an empty object, so
        // getChangesDates never returns null.
        changesDates = dates != null ? dates : new JSONObject();
    }

    public String getCoupon() {
        return coupon;
    }

    public String getCouponsetUuid() {
        return couponsetUuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public String getDiscount_type() {
        return discountType;
    }

    public String getExpiration() {
        return expiration;
    }

    /**
     * 1 for an active coupon, 0 for a redeemed one.
     */
    public int getStatus() {
        return status;
    }

    public JSONObject getChangesDates() {
        return changesDates;
    }

    public Couponset getCouponsetDetails() {
        return couponsetDetails;
    }

    public void setCouponsetDetails(Couponset couponsetDetails) {
        this.couponsetDetails = couponsetDetails;
    }

    public Merchant getMerchantDetails() {
        return merchantDetails;
    }

    public void setMerchantDetails(Merchant merchantDetails) {
        this.merchantDetails = merchantDetails;
    }
}
