package ly.warp.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.UnifiedCoupon;

/**
 * What WarplyManager last fetched, for the screens to read. The lists are never null: they stay
 * empty until WarplyManager fills them.
 */
public class WarplyManagerHelper {

    private static final CouponList mCouponList = new CouponList();
    private static final CouponList mCouponRedeemedList = new CouponList();
    private static final CouponList mSmCouponsList = new CouponList();
    private static final ArrayList<Merchant> mMerchantList = new ArrayList<>();
    private static final ArrayList<UnifiedCoupon> mMarketCoupons = new ArrayList<>();
    private static final ArrayList<Couponset> mCouponsetsDeals = new ArrayList<>();
    private static final ArrayList<Campaign> mCampaignList = new ArrayList<>();
    private static Consumer mConsumer;

    /**
     * The user's active coupons, each with its couponset and merchant.
     */
    public static CouponList getCouponList() {
        return mCouponList;
    }

    public static CouponList getCouponRedeemedList() {
        return mCouponRedeemedList;
    }

    /**
     * The active coupons whose couponset type is "supermarket".
     */
    public static CouponList getSmCouponsList() {
        return mSmCouponsList;
    }

    public static ArrayList<Merchant> getMerchantList() {
        return mMerchantList;
    }

    public static ArrayList<UnifiedCoupon> getMarketCoupons() {
        return mMarketCoupons;
    }

    /**
     * The supermarket couponsets, for the unified and active supermarket coupons.
     */
    public static ArrayList<Couponset> getCouponsetsDeals() {
        return mCouponsetsDeals;
    }

    public static ArrayList<Campaign> getCampaignList() {
        return mCampaignList;
    }

    public static Consumer getConsumer() {
        return mConsumer;
    }

    public static Consumer getConsumerInternal() {
        return mConsumer;
    }

    public static void setConsumer(Consumer consumer) {
        mConsumer = consumer;
    }

    /**
     * Answers whether the device is online; the flag only selects this form of the call.
     */
    public static boolean noInternetDialog(Context context, boolean isCheckOnly) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void noInternetDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cos_no_internet_title)
                .setMessage(R.string.cos_no_internet_subtitle)
                .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The URL of the cached supermarket campaign, or an empty string before the campaigns load.
     */
    public static String openSupermarketCampaign(Context context) {
        for (Campaign campaign : mCampaignList) {
            if (campaign.getCampaignType().equals("supermarket"))
                return campaign.getIndexUrl();
        }
        return "";
    }
}
