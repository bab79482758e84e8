/*
 * Shows one coupon's details screen and routes the user to sharing, shop lists, a merchant website
 * or product pages. onCreate reads intent extras, finds the coupon in one of three cached lists
 * and then calls initViews. initViews fills the text, images and EAN-13 barcode, choosing what to
 * show from the unified, active-unified and from-wallet flags. onClick handles every tappable area
 * and uses per-button boolean guards against repeat taps; onResume, dialog dismissal or the error
 * dialog's button clear those guards again. A share started from the wallet returns through
 * onActivityResult, which enqueues a background coupon-events job and closes the screen.
 */
package ly.warp.sdk.activities;

import static androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.services.EventCouponsService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CouponInfoActivity corresponds to coupon selected of a shop.
 */
public class CouponInfoActivity extends Activity implements View.OnClickListener {

    // UI controls
    private ImageView mIvBack;
    private ImageView mIvCouponPhoto;
    private ImageView mIvBarcode;
    private ImageView mIvActiveBarcode;
    private TextView mTvTerms;
    private TextView mTvCouponCode;
    private TextView mTvCouponTitle;
    private TextView mTvCouponSubtitle;
    private TextView mTvCouponDate;
    private TextView mTvTermsValue;
    private TextView mTvFullBarcode;
    private TextView mTvDescription;
    private TextView mTvCouponCodeTitle;
    private TextView mFontHeader;
    private TextView mFontButtonGiftIt;
    private TextView mFontButtonShops;
    private TextView mFontButtonSite;
    private TextView mTvActiveSmCouponValue;
    private TextView mTvActiveSmExpirationValue;
    private TextView mTvBarcodeTitle;
    private TextView mFontButtonActiveGiftIt;
    private TextView mTvFindIt;

    private LinearLayout mLlGiftIt;
    private LinearLayout mLlShops;
    private LinearLayout mLlBarcodeShown;
    private LinearLayout mLlBarcodeContainer;
    private LinearLayout mLlTerms;
    private LinearLayout mLlWebsite;
    private LinearLayout mLlActiveSmCouponValue;
    private LinearLayout mLlBarcodeActiveContainer;
    private LinearLayout mLlActiveGiftIt;
    private LinearLayout mLlSMFindIt;

    /**
     * Coupon being displayed, resolved once in onCreate. It stays null when no cached coupon
     * matches the intent's code, and initViews checks for that before reading coupon data.
     */
    private Coupon mCoupon;

    // Local variables
    private boolean mIsBarcodeShown = false;
    /**
     * Whether the terms text is currently expanded; each tap on the terms row flips it together
     * with the arrow icon.
     */
    private boolean mIsTermsShown = false;
    /**
     * True when the screen was opened from the wallet. It decides the layout branch in initViews,
     * and whether sharing is started for a result that can end this screen.
     */
    private boolean mIsFromWallet = false;
    /**
     * Repeat-tap guards: each one is set on the first tap of its button, so a second tap cannot
     * open a second screen. onResume clears these four flags when the user comes back to this
     * screen.
     */
    private boolean mShopsPressed = false;
    private boolean mGiftPressed = false;
    private boolean mEshopPressed = false;
    /**
     * Set from the "isUnified" extra; the coupon then comes from the market coupon list and the
     * coupon code and gift row are hidden.
     */
    private boolean mIsUnified = false;
    /**
     * Set from the "isActiveUnified" extra; the coupon comes from the supermarket coupon list and
     * the active value, expiration and barcode views are used.
     */
    private boolean mIsActiveUnified = false;
    /**
     * Guard for the find-shops button; besides onResume, it is also cleared by the merchant
     * sheet's close, dismiss and buy actions and by the error dialog's button.
     */
    private boolean mIsFindItPressed = false;

    // Dialogs
    private AlertDialog mErrorAlertDialog;

    /**
     * Reads the extras, resolves mCoupon from cached helper lists, binds every view, applies
     * fonts, then hands off to initViews. The view lookups must come before initViews, which reads
     * all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_info);

        // Get the selected voucher
        String coupon = getIntent().getStringExtra("coupon");
        // Missing boolean extras default to false, so a bare intent takes the plain coupon-list
        // branch and the non-wallet layout.
        mIsFromWallet = getIntent().getBooleanExtra("isFromWallet", false);
        mIsUnified = getIntent().getBooleanExtra("isUnified", false);
        mIsActiveUnified = getIntent().getBooleanExtra("isActiveUnified", false);

        // Find the Coupon based on the Coupon Item selected
        if (mIsUnified) {
            // For unified coupons the "unifiedCoupon" extra holds a barcode that picks the market
            // coupon group. The plain "coupon" extra then picks the coupon inside that group.
            String couponUnifiedCode = getIntent().getStringExtra("unifiedCoupon");
            // Two-level search: the outer break stops at the first group whose barcode matches,
            // even when no coupon inside it matched. In that case mCoupon stays null.
            for (UnifiedCoupon couponItem : WarplyManagerHelper.getMarketCoupons()) {
                if (couponItem.getBarcode().equals(couponUnifiedCode)) {
                    for (Coupon cpn : couponItem.getCoupons()) {
                        // Once the coupon is found, its couponset is looked up by UUID in the
                        // deals list and attached. initViews later reads the name, description,
                        // terms and images through getCouponsetDetails.
                        if (cpn.getCoupon().equals(coupon)) {
                            mCoupon = cpn;
                            for (Couponset cpns : WarplyManagerHelper.getCouponsetsDeals()) {
                                if (cpns.getUuid().equals(mCoupon.getCouponsetUuid())) {
                                    mCoupon.setCouponsetDetails(cpns);
                                    break;
                                }
                            }
                            // These breaks leave the couponset search and then the coupon search,
                            // so the first match in list order wins.
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (mIsActiveUnified) {
            // Active-unified coupons come from the supermarket coupon list. They get their
            // couponset attached by the same UUID match as unified ones.
            for (Coupon cpn : WarplyManagerHelper.getSmCouponsList()) {
                if (cpn.getCoupon().equals(coupon)) {
                    mCoupon = cpn;
                    for (Couponset cpns : WarplyManagerHelper.getCouponsetsDeals()) {
                        if (cpns.getUuid().equals(mCoupon.getCouponsetUuid())) {
                            mCoupon.setCouponsetDetails(cpns);
                            break;
                        }
                    }
                    break;
                }
            }

        } else {
            // Plain coupons are matched by code only. No couponset is attached here, so initViews
            // relies on whatever couponset details the cached coupon already holds.
            for (Coupon cpn : WarplyManagerHelper.getCouponList()) {
                if (cpn.getCoupon().equals(coupon)) {
                    mCoupon = cpn;
                    break;
                }
            }
        }

        mIvBack = findViewById(R.id.iv_coupon_info_back);
        mTvTerms = findViewById(R.id.tv_terms);
        mLlGiftIt = findViewById(R.id.ll_gift_it);
        mLlActiveGiftIt = findViewById(R.id.ll_active_shops);

        mTvCouponCode = findViewById(R.id.textView16);
        mTvCouponTitle = findViewById(R.id.textView13);
        mTvCouponSubtitle = findViewById(R.id.textView14);
        mTvCouponDate = findViewById(R.id.textView17);

        mIvCouponPhoto = findViewById(R.id.imageView6);
        mIvBarcode = findViewById(R.id.iv_barcode);
        mLlShops = findViewById(R.id.ll_shops);
        mLlWebsite = findViewById(R.id.ll_website);
        mLlBarcodeShown = findViewById(R.id.ll_show_barcode);
        mLlBarcodeContainer = findViewById(R.id.ll_barcode_container_items);
        mLlTerms = findViewById(R.id.ll_terms_inner);
        mTvTermsValue = findViewById(R.id.tv_terms_value);
        mTvFullBarcode = findViewById(R.id.tv_full_barcode);
        mTvDescription = findViewById(R.id.tv_clickable_link);
        mTvCouponCodeTitle = findViewById(R.id.textView15);
        mFontHeader = findViewById(R.id.textView3);
        mFontButtonGiftIt = findViewById(R.id.button_gift_it);
        mFontButtonActiveGiftIt = findViewById(R.id.button_active_shops);
        mFontButtonShops = findViewById(R.id.button_shops);
        mFontButtonSite = findViewById(R.id.button_site);

        mLlActiveSmCouponValue = findViewById(R.id.ll_active_sm_coupon_value);
        // The value text is looked up inside its own container, because the container's visibility
        // is what initViews toggles.
        mTvActiveSmCouponValue = mLlActiveSmCouponValue.findViewById(R.id.tv_active_sm_coupon_value);
        mTvActiveSmExpirationValue = findViewById(R.id.tv_active_sm_coupon_expiration_value);
        mLlBarcodeActiveContainer = findViewById(R.id.ll_barcode_active_container);
        mIvActiveBarcode = findViewById(R.id.iv_barcode_active);
        mTvBarcodeTitle = findViewById(R.id.tv_barcode_title);
        mLlSMFindIt = findViewById(R.id.ll_find_shops);
        // The find-shops label is likewise read from inside its clickable container, which is the
        // view that gets the click listener.
        mTvFindIt = mLlSMFindIt.findViewById(R.id.button_find_shops);

        // Fonts are applied in four groups: bold display, regular body, bold labels and semi-bold
        // buttons. Each call passes every view that shares one typeface.
        WarpUtils.renderCustomFont(this,
                R.font.bt_cosmo_bold,
                mFontHeader,
                mTvCouponTitle,
                mTvActiveSmCouponValue
        );

        WarpUtils.renderCustomFont(this,
                R.font.peridot_regular,
                mTvCouponSubtitle,
                mTvDescription,
                mTvFullBarcode,
                mTvCouponDate,
                mTvTermsValue
        );

        WarpUtils.renderCustomFont(this,
                R.font.peridot_bold,
                mTvCouponCodeTitle,
                mTvCouponCode,
                mFontButtonShops,
                mFontButtonSite,
                mTvTerms,
                mTvActiveSmExpirationValue,
                mTvBarcodeTitle,
                mFontButtonActiveGiftIt
        );

        WarpUtils.renderCustomFont(this,
                R.font.peridot_semi_bold,
                mFontButtonGiftIt,
                mTvFindIt
        );

        // Filling the views has to come last, after mCoupon is resolved and every view field is
        // bound.
        initViews();

    }

    /**
     * Logs a screen event on every return to the foreground, not just on first creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Log Event for Analytics
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "CouponScreen");

        // Clears the repeat-tap guards, so buttons that opened another screen work again after the
        // user comes back.
        mShopsPressed = false;
        mGiftPressed = false;
        mEshopPressed = false;
        mIsFindItPressed = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing would leak the destroyed screen's window.
        if (mErrorAlertDialog != null)
            mErrorAlertDialog.dismiss();
    }

    /**
     * Only the share screen launched for result from the wallet uses request code 1001; other
     * codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

            // A one-time worker runs EventCouponsService in the background through WorkManager, so
            // its work is not tied to this screen. The screen then closes itself.
            OneTimeWorkRequest mywork =
                    new OneTimeWorkRequest.Builder(EventCouponsService.class)
                            .build();
            WorkManager.getInstance(CouponInfoActivity.this).enqueue(mywork);

            onBackPressed();
        }

    }

    /**
     * Dispatches on the clicked view's id. The two gift rows share one branch, and each navigating
     * branch is guarded by its own pressed flag.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_coupon_info_back) {
            onBackPressed();

        } else if (view.getId() == R.id.ll_gift_it || view.getId() == R.id.ll_active_shops) {

            // The share screen receives the coupon code, or an empty string when mCoupon is null,
            // plus both origin flags. A null coupon also makes the analytics label end with a bare
            // colon.
            if (!mGiftPressed) {
                mGiftPressed = true;
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "ShareCoupon".concat(":").concat(mCoupon != null ? mCoupon.getName() : ""));
                Intent intent = new Intent(CouponInfoActivity.this, CouponShareActivity.class);
                intent.putExtra("coupon", mCoupon != null ? mCoupon.getCoupon() : "");
                intent.putExtra("isFromWallet", mIsFromWallet);
                intent.putExtra("isActiveUnified", mIsActiveUnified);
                // Outside the wallet, sharing is fire-and-forget. From the wallet it is started
                // for result, so a successful share can trigger the job enqueued in
                // onActivityResult.
                if (!mIsFromWallet) {
                    startActivity(intent);
                } else {
                    startActivityForResult(intent, 1001);
                }

            }

        } else if (view.getId() == R.id.ll_shops) {

            if (!mShopsPressed) {
                mShopsPressed = true;
                // Log Event for Analytics
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "SeeShops");

                // The map screen is chosen by Google Play Services availability: the standard
                // shops screen when the check reports success, ShopsHuaweiActivity for any other
                // result.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    Intent intent = new Intent(CouponInfoActivity.this, ShopsActivity.class);
                    intent.putExtra("coupon", mCoupon != null ? mCoupon.getCoupon() : "");
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(CouponInfoActivity.this, ShopsHuaweiActivity.class);
                    intent.putExtra("coupon", mCoupon != null ? mCoupon.getCoupon() : "");
                    startActivity(intent);

                }
            }

        } else if (view.getId() == R.id.ll_website) {
            // The guard is set before the website check, so with no merchant or an empty website
            // the tap only logs the event. The button stays inactive until onResume clears the
            // flag.
            if (!mEshopPressed) {
                mEshopPressed = true;
                // Log Event for Analytics
                WarplyAnalyticsManager.logTrackersEvent(this, "click", "SeeShopWebsite");

                // Open website
                if (mCoupon != null && mCoupon.getMerchantDetails() != null && !TextUtils.isEmpty(mCoupon.getMerchantDetails().getWebsite())) {
                    // The merchant's website string is opened with a generic VIEW intent, and the
                    // system picks the handling app.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mCoupon.getMerchantDetails().getWebsite()));
                    startActivity(intent);
                }
            }

        } else if (view.getId() == R.id.ll_show_barcode) {
            // Toggles the barcode panel. The label text and arrow drawable are swapped to match
            // the new state, and the font is reapplied to the looked-up label.
            if (mIsBarcodeShown) {
                mLlBarcodeContainer.setVisibility(View.GONE);
                TextView tvBarcodeTitle = mLlBarcodeShown.findViewById(R.id.tv_barcode);
                WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, tvBarcodeTitle);
                ImageView ivBarcodeArrow = mLlBarcodeShown.findViewById(R.id.iv_barcode_arrow);
                tvBarcodeTitle.setText(getString(R.string.cos_show_barcode));
                ivBarcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
                mIsBarcodeShown = false;
            } else {
                mLlBarcodeContainer.setVisibility(View.VISIBLE);
                TextView tvBarcodeTitle = mLlBarcodeShown.findViewById(R.id.tv_barcode);
                WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, tvBarcodeTitle);
                ImageView ivBarcodeArrow = mLlBarcodeShown.findViewById(R.id.iv_barcode_arrow);
                tvBarcodeTitle.setText(getString(R.string.cos_hide_barcode));
                ivBarcodeArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_up_dark_new));
                mIsBarcodeShown = true;
            }
        } else if (view.getId() == R.id.ll_terms_inner) {
            // Expands or collapses the terms text, and the arrow icon points up while it is shown.
            if (mIsTermsShown) {
                mTvTermsValue.setVisibility(View.GONE);
                ImageView ivTermsArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                ivTermsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_down_dark_new));
                mIsTermsShown = false;
            } else {
                mTvTermsValue.setVisibility(View.VISIBLE);
                ImageView ivTermsArrow = mLlTerms.findViewById(R.id.iv_terms_arrow);
                ivTermsArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_up_dark_new));
                mIsTermsShown = true;
            }
        } else if (view.getId() == R.id.ll_find_shops) {
            if (!mIsFindItPressed) {

                // The guard is cleared on each way out: the sheet's close, dismiss and buy
                // actions, the error dialog's button, or onResume.
                mIsFindItPressed = true;
                // Shop availability is read from the couponset's extra fields under
                // "shop_availability". Its value is a string that is itself parsed as a JSON
                // array.
                JSONObject extraFields = mCoupon.getCouponsetDetails().getExtraFields();
                if (extraFields != null && extraFields.has("shop_availability")) {
                    try {
                        // Each of these cases shows the error dialog instead of the merchant
                        // sheet: a missing key, no extra fields, an empty array or a string that
                        // does not parse.
                        JSONArray supermarkets = new JSONArray(extraFields.optString("shop_availability"));
                        if (supermarkets.length() > 0) {
                            showChooseMerchantDialog(supermarkets);
                        } else {
                            errorDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorDialog();
                    }
                } else {
                    errorDialog();
                }
            }
        }
    }

    // Bottom sheet listing the supermarkets from shop_availability in the extra fields
    private void showChooseMerchantDialog(JSONArray merchants) {

        // Builds the bottom sheet with one row per supermarket entry. The dismiss listener and
        // close icon both clear mIsFindItPressed so the find-shops button can be used again.
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.dl_bottom_sheet_merchants);
        bottomSheetDialog.setOnDismissListener((dialog) -> {
            mIsFindItPressed = false;
            bottomSheetDialog.dismiss();
        });
        TextView tvTitle = bottomSheetDialog.findViewById(R.id.tv_sm_sheet_title);
        TextView tvSubtitle = bottomSheetDialog.findViewById(R.id.tv_sm_sheet_subtitle);
        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, tvTitle);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, tvSubtitle);


        LinearLayout parent = bottomSheetDialog.findViewById(R.id.ll_sm_sheet_view_inner);
        ImageView dialogClose = bottomSheetDialog.findViewById(R.id.iv_sm_sheet_close);

        dialogClose.setOnClickListener(v -> {
            mIsFindItPressed = false;
            bottomSheetDialog.dismiss();
        });

        // Each array element should be a JSON object with "product_url" and "merchant_uuid". The
        // uuid is only used to find the logo in the cached merchant list.
        for (int i = 0; i < merchants.length(); i++) {

            final int tempIndex = i;
            String productUrl = "";
            String merchantUuid = "";
            // When no cached merchant has a matching uuid, or the entry fails to parse, the row
            // keeps this fresh Merchant. Its image preview is what Glide is then given for the
            // logo.
            Merchant tempMerchant = new Merchant();

            try {
                // If reading the entry throws JSONException, productUrl stays empty. The row is
                // still added, and its buy button only dismisses the sheet.
                JSONObject extraFieldsByItem = (JSONObject) merchants.get(tempIndex);
                productUrl = extraFieldsByItem.optString("product_url");
                merchantUuid = extraFieldsByItem.optString("merchant_uuid");

                for (Merchant merc : WarplyManagerHelper.getMerchantList()) {
                    if (merc.getUuid().equals(merchantUuid)) {
                        tempMerchant = merc;
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The lambda below needs an effectively final copy of the URL, because productUrl is
            // reassigned inside the try block.
            final String finalProductUrl = productUrl;
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated with no parent, so the layout params are supplied when the row is
            // added below.
            LinearLayout v = (LinearLayout) vi.inflate(R.layout.item_sheet_merchant, null);

            TextView textView = v.findViewById(R.id.button_sm_buy_it);
            WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, textView);
            ImageView merchantLogo = v.findViewById(R.id.iv_merchant_sheet_logo);
            Glide.with(this).load(tempMerchant.getImgPreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(merchantLogo);
            ConstraintLayout buyButton = v.findViewById(R.id.cl_button_sm_buy_it);
            // Buying dismisses the sheet first and then opens the product URL in a browser, when
            // the URL is non-empty.
            buyButton.setOnClickListener(v1 -> {
                mIsFindItPressed = false;
                bottomSheetDialog.dismiss();
                if (!TextUtils.isEmpty(finalProductUrl)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalProductUrl));
                    startActivity(browserIntent);
                }
            });
            // Adding at the loop index keeps the rows in the same order as the shop_availability
            // array.
            parent.addView(v, tempIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        bottomSheetDialog.show();
    }

    /**
     * Fills the screen from mCoupon and the origin flags, sets click listeners and builds the
     * barcode. Many visibility changes here depend on which flags are set.
     */
    private void initViews() {

        // Unified coupons show no code and cannot be gifted, so the code title, code text and gift
        // row are hidden before anything else runs.
        if(mIsUnified) {
            mTvCouponCodeTitle.setVisibility(View.GONE);
            mTvCouponCode.setVisibility(View.GONE);
            mLlGiftIt.setVisibility(View.GONE);
        }

        // Hide barcode container on open
        mLlBarcodeShown.setVisibility(View.GONE);
        // The barcode toggle and panel start hidden. A later failure in createBarcodeBitmap hides
        // them again.
        mLlBarcodeContainer.setVisibility(View.GONE);
        mIvBarcode.setVisibility(View.GONE);

        // Set coupon data
        if (mCoupon != null) {
            // The title always comes from the attached couponset's name. Only non-unified coupons
            // also show their raw code.
            if(mIsUnified){
                mTvCouponTitle.setText(mCoupon.getCouponsetDetails().getName());
            } else {
                mTvCouponCode.setText(mCoupon.getCoupon());
                mTvCouponTitle.setText(mCoupon.getCouponsetDetails().getName());
            }
        }

        // If coupon is not null
        if (mCoupon != null) {

            // If coupon is from wallet set as coupons wallet code
            if (mIsFromWallet) {
                // Show Shops button if merchantDetails is not null
                if (mCoupon.getMerchantDetails() != null) {
                    // In the wallet, having merchant details swaps the merchant description for
                    // the shops button.
                    mTvDescription.setVisibility(View.GONE);
                    mLlShops.setVisibility(View.VISIBLE);
                }

                // Set description and T&Cs from CouponsetDetails
                if(mIsUnified) {
                    // The subtitle source depends on the origin: unified coupons use the coupon's
                    // own HTML description, active-unified ones the couponset's HTML description,
                    // and others the couponset's plain short description.
                    mTvCouponSubtitle.setText(HtmlCompat.fromHtml(mCoupon.getDescription(), FROM_HTML_MODE_COMPACT));
                } else if(mIsActiveUnified) {
                    mTvCouponSubtitle.setText(HtmlCompat.fromHtml(mCoupon.getCouponsetDetails().getDescription(), FROM_HTML_MODE_COMPACT));
                } else {
                    mTvCouponSubtitle.setText(mCoupon.getCouponsetDetails().getShortDescription());
                }
                // Terms are rendered as HTML with a link movement method, so links inside the
                // terms text can be tapped.
                mTvTermsValue.setText(HtmlCompat.fromHtml(mCoupon.getCouponsetDetails().getTerms(), FROM_HTML_MODE_COMPACT));
                mTvTermsValue.setMovementMethod(LinkMovementMethod.getInstance());

                // Active-unified wallet coupons show a formatted discount. The gift row is
                // replaced by the active gift row, and the shops button by the find-shops button.
                if (mIsActiveUnified) {

                    // The discount text depends on its type. An empty, "value" or unknown type is
                    // shown as money with a comma decimal, so "2.5" becomes "-2,5" followed by the
                    // euro string. "percentage" keeps the raw number, so "10" becomes "-10"
                    // followed by the percentage string.
                    if (TextUtils.isEmpty(mCoupon.getDiscount_type())) {
                        mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                    } else {
                        if (mCoupon.getDiscount_type().equals("value")) {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                        } else if (mCoupon.getDiscount_type().equals("percentage")) {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount() + getString(R.string.percentage));
                        } else if (mCoupon.getDiscount_type().equals("plus_one")) {
                            // "plus_one" has no minus sign: the discount is followed directly by
                            // the plus-one string.
                            mTvActiveSmCouponValue.setText(mCoupon.getDiscount() + getString(R.string.plus_one));
                        } else {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                        }
                    }

                    mLlActiveSmCouponValue.setVisibility(View.VISIBLE);
                    mLlGiftIt.setVisibility(View.GONE);
                    mLlActiveGiftIt.setVisibility(View.VISIBLE);
                    mLlShops.setVisibility(View.GONE);
                    mLlSMFindIt.setVisibility(View.VISIBLE);
                } else if(mIsUnified) {
                    // Unified wallet coupons use the same discount formatting rules but keep the
                    // other rows as they are.
                    if (TextUtils.isEmpty(mCoupon.getDiscount_type())) {
                        mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                    } else {
                        if (mCoupon.getDiscount_type().equals("value")) {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                        } else if (mCoupon.getDiscount_type().equals("percentage")) {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount() + getString(R.string.percentage));
                        } else if (mCoupon.getDiscount_type().equals("plus_one")) {
                            mTvActiveSmCouponValue.setText(mCoupon.getDiscount() + getString(R.string.plus_one));
                        } else {
                            mTvActiveSmCouponValue.setText("-" + mCoupon.getDiscount().replace(".", ",") + getString(R.string.euro));
                        }
                    }
                    mLlActiveSmCouponValue.setVisibility(View.VISIBLE);
                }

            } else {
                // Show Shops button if merchantDetails is not null
                if (mCoupon.getMerchantDetails() != null) {

                    // A merchant body that is empty or is the literal text "null" is treated as
                    // absent, and the description view is hidden.
                    if (mCoupon.getMerchantDetails() != null && !TextUtils.isEmpty(mCoupon.getMerchantDetails().getBody()) && !mCoupon.getMerchantDetails().getBody().equals("null")) {
                        mTvDescription.setText(HtmlCompat.fromHtml(mCoupon.getMerchantDetails().getBody(), FROM_HTML_MODE_COMPACT));
                        mTvDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        mTvDescription.setVisibility(View.GONE);
                    }
                    mLlShops.setVisibility(View.VISIBLE);

                }
                // Set description and T&Cs from CouponsetDetails
                mTvCouponSubtitle.setText(mCoupon.getCouponsetDetails().getShortDescription());
                // Outside the wallet, the subtitle always uses the couponset's short description,
                // with the terms rendered as HTML.
                mTvTermsValue.setText(HtmlCompat.fromHtml(mCoupon.getCouponsetDetails().getTerms(), FROM_HTML_MODE_COMPACT));
                mTvTermsValue.setMovementMethod(LinkMovementMethod.getInstance());

            }

            // Set coupon expiration date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            // newDate starts as the current time. If the stored expiration fails to parse, the
            // current date is what gets shown.
            Date newDate = new Date();
            try {
                // Expiration strings are expected in year-month-day hour:minute form. The hour
                // pattern is the 12-hour "hh" field.
                newDate = simpleDateFormat.parse(mCoupon.getExpiration());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Same parsed date, reformatted as day/month/year for display.
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            if (mIsActiveUnified) {
                mTvCouponDate.setVisibility(View.GONE);
                // Active-unified coupons hide the normal date line and show the expiration in
                // their own field, using a different string template.
                mTvActiveSmExpirationValue.setText(String.format(getResources().getString(R.string.cos_coupon_date), simpleDateFormat.format(newDate != null ? newDate : "")));
                mTvActiveSmExpirationValue.setVisibility(View.VISIBLE);
            } else {
                mTvCouponDate.setText(String.format(getResources().getString(R.string.cos_mycoupon_date), simpleDateFormat.format(newDate != null ? newDate : "")));
            }
        }

        // Set the images
        if (!mIsUnified && !mIsActiveUnified) {
            // Plain coupons show the couponset's preview image, center-cropped. An empty preview
            // or a null coupon falls back to a bundled logo drawable.
            mIvCouponPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (mCoupon != null) {

                if (!TextUtils.isEmpty(mCoupon.getCouponsetDetails().getImgPreview())) {
                    Glide.with(this).load(mCoupon.getCouponsetDetails().getImgPreview()).diskCacheStrategy(DiskCacheStrategy.DATA).into(mIvCouponPhoto);
                } else {
                    Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);
                }

            } else {
                Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);
            }
        } else {
            // Unified and active-unified coupons use the first entry of the couponset's image
            // array, scaled to fit inside the view.
            mIvCouponPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (mCoupon != null) {

                // An image array that is null or empty, an entry that cannot be read, or a null
                // coupon all load the same fallback drawable.
                if (mCoupon.getCouponsetDetails().getImg() != null && mCoupon.getCouponsetDetails().getImg().length() > 0) {
                    try {
                        String couponImage = (String) mCoupon.getCouponsetDetails().getImg().get(0);
                        Glide.with(this).load(couponImage).diskCacheStrategy(DiskCacheStrategy.DATA).into(mIvCouponPhoto);
                    } catch (JSONException e) {
                        Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);
                    }
                } else {
                    Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);
                }
            } else {
                Glide.with(this).load(R.drawable.ic_cosmote_logo_horizontal_grey).into(mIvCouponPhoto);
            }
        }

        // Set click listeners
        mIvBack.setOnClickListener(this);
        // The gift, active gift, shops and find-shops rows get listeners whether or not they are
        // currently visible; visibility alone decides what the user can tap.
        mLlGiftIt.setOnClickListener(this);
        mLlShops.setOnClickListener(this);
        mLlWebsite.setOnClickListener(this);
        mLlBarcodeShown.setOnClickListener(this);
        mLlTerms.setOnClickListener(this);
        mLlActiveGiftIt.setOnClickListener(this);
        mLlSMFindIt.setOnClickListener(this);

        // Create EAN13 coupon barcode
        String tempCoupon = "";
        // Builds a 13-digit EAN-13 string. A code of 13 characters is passed through unchanged. A
        // shorter one is right-padded with zeros to 12 digits and given a computed check digit.
        int result = 0;
        // Thirteen digits is the full EAN-13 length, so a code of that length is taken to already
        // carry its check digit. Without a coupon the code stays empty, which hides the barcode.
        if (mCoupon != null && mCoupon.getCoupon().length() == 13) {
            // The full-length code goes to the encoder as-is.
            tempCoupon = mCoupon.getCoupon();
            try {
                for (int i = mCoupon.getCoupon().length() - 1; i >= 0; i--) {
                    // Digits at odd indexes count three times, digits at even indexes once
                    result += Integer.parseInt(String.valueOf(mCoupon.getCoupon().charAt(i))) * (1 + 2 * (i % 2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mCoupon != null) {
            try {
                tempCoupon = mCoupon.getCoupon();
                // Padding only runs for codes shorter than 12 characters. A code longer than 13
                // keeps its length and still gets a digit appended.
                for (int i = 0; i < 12 - mCoupon.getCoupon().length(); i++) {
                    tempCoupon += "0";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Trailing zeros add nothing to the weighted sum, so summing the unpadded code
                // gives the same result. For example, "12345" gives 1 + 6 + 3 + 12 + 5 = 27.
                for (int i = mCoupon.getCoupon().length() - 1; i >= 0; i--) {
                    // Digits at odd indexes count three times, digits at even indexes once
                    result += Integer.parseInt(String.valueOf(mCoupon.getCoupon().charAt(i))) * (1 + 2 * (i % 2));
                }
                // The check digit rounds the sum up to a multiple of ten: 27 gives (10 - 7) % 10 =
                // 3, so the code becomes "1234500000003". A sum that is already a multiple of ten
                // gives 0. A non-digit character makes parseInt throw, so no digit is appended.
                tempCoupon += (10 - result % 10) % 10;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Create bar code bitmap
        createBarcodeBitmap(tempCoupon);

    }

    /**
     * Encodes the code as an EAN-13 barcode and copies it into a bitmap. Any failure, including an
     * empty or malformed code, lands in the catch block, which hides every barcode view.
     */
    private void createBarcodeBitmap(String couponCode) {

        EAN13Writer writer = new EAN13Writer();
        try {
            // 1024 by 512 are the requested bitmap size; the bitmap below is sized from the matrix
            // the encoder returns.
            BitMatrix bitMatrix = writer.encode(couponCode, BarcodeFormat.EAN_13, 1024, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 is enough here, because every pixel is written as pure black or white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Copies the matrix one pixel at a time: set cells are black and unset cells
                    // white.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            // The same bitmap feeds the hidden barcode panel and, for active-unified coupons, the
            // separate active barcode container. The digits are shown as text below.
            mIvBarcode.setImageBitmap(bmp);
            mTvFullBarcode.setText(couponCode);
            if (mIsActiveUnified) {
                mLlBarcodeActiveContainer.setVisibility(View.VISIBLE);
                mIvActiveBarcode.setImageBitmap(bmp);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Hides the toggle, the panel, the image and the active container together, so no
            // partial barcode area is left visible.
            mLlBarcodeShown.setVisibility(View.GONE);
            mLlBarcodeContainer.setVisibility(View.GONE);
            mIvBarcode.setVisibility(View.GONE);
            mLlBarcodeActiveContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a non-cancelable alert for when no supermarket list can be shown. It keeps the dialog
     * in a field so onDestroy can dismiss it.
     */
    private void errorDialog() {
        // A dialog is not shown when the activity is already finishing.
        if (!isFinishing()) {
            mErrorAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.cos_dlg_error_supermarket)
                    .setPositiveButton(R.string.cos_dlg_positive_button2, (dialog, which) -> {
                        // Because the dialog cannot be cancelled, this button is its only way out,
                        // and it clears the find-shops guard before dismissing.
                        mIsFindItPressed = false;
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
