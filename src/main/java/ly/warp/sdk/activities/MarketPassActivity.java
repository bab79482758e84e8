/*
 * Shows the user's supermarket pass: onCreate binds the views, sets fonts, covers the screen with
 * a loading overlay and requests the pass details asynchronously. The callback hides the overlay,
 * then either fills the barcode, total-discount text and supermarket logos through initViews or,
 * on failure, shows an error dialog. mMarketPassDetails is shared between the callback and
 * initViews and is replaced by the request's result. Two press flags, cleared in onResume, stop
 * repeated taps from opening a second map web view or info screen.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CustomTypefaceSpan;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The supermarket pass screen
 */

public class MarketPassActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack, mIvInfo, mIvBarcode;
    private LinearLayout mLlMap, mLlParentLogosView;
    private TextView mFontHeader, mPassHeader, mPassSubtitle, mTvBarcode, mTvPassCount, mTvButtonMap;
    private CardView mCvMarketDetails;
    private RelativeLayout mPbLoading;
    private AlertDialog mAlertDialog;

    /**
     * Starts as an empty model and is replaced by whatever the callback delivers, which may be
     * null; initViews checks for null before each use.
     */
    private MarketPassDetailsModel mMarketPassDetails = new MarketPassDetailsModel();

    /**
     * Each flag blocks further taps on its control from the first tap until onResume clears it.
     */
    private boolean mMapPressed = false, mPassInfoPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pass);

        mIvBack = findViewById(R.id.iv_coupons_close);
        mFontHeader = findViewById(R.id.textView3);
        mIvInfo = findViewById(R.id.iv_coupons_info);
        mPassHeader = findViewById(R.id.tv_market_header);
        mPassSubtitle = findViewById(R.id.tv_market_subtitle);
        mTvBarcode = findViewById(R.id.tv_barcode_value);
        mIvBarcode = findViewById(R.id.iv_barcode);
        mTvPassCount = findViewById(R.id.tv_total_pass_title);
        mTvButtonMap = findViewById(R.id.tv_button_map);
        mLlMap = findViewById(R.id.ll_map);
        mLlParentLogosView = findViewById(R.id.ll_sm_logos);
        mPbLoading = findViewById(R.id.pb_loading);
        // The overlay consumes every touch, so the views beneath it cannot be tapped while the
        // request runs.
        mPbLoading.setOnTouchListener((v, event) -> true);
        mCvMarketDetails = findViewById(R.id.cv_market_details);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mPassHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mPassSubtitle, mTvBarcode, mTvPassCount);
        WarpUtils.renderCustomFont(this, R.font.peridot_semi_bold, mTvButtonMap);

        mPbLoading.setVisibility(View.VISIBLE);
        // The result arrives through mMarketPassDetailsCallback, which hides the overlay set just
        // above.
        WarplyManager.getMarketPassDetails(mMarketPassDetailsCallback);

    }

    @Override
    public void onResume() {
        super.onResume();
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "MarketPassScreen");
        // Coming back from the map or info screen makes both controls tappable again.
        mMapPressed = false;
        mPassInfoPressed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing would leak the destroyed screen's window.
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than else-if, but the ids differ, so at most one
        // branch runs per click.
        if (view.getId() == R.id.iv_coupons_close)
            onBackPressed();

        // The flag is set before the connectivity check and cleared after a failed one, since the
        // no-internet dialog does not pause the screen and onResume would not clear it.
        if (view.getId() == R.id.ll_map && !mMapPressed) {
            mMapPressed = true;

            // When the two-argument check returns false, the one-argument call is made and the
            // flag is released so a later tap can retry.
            if (!WarplyManagerHelper.noInternetDialog(this, true)) {
                WarplyManagerHelper.noInternetDialog(this);
                mMapPressed = false;
                return;
            }

            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketPassInfoScreen");
            // The web view is opened on the URL returned by openSupermarketCampaign.
            Intent intent = WarpViewActivity.createIntentFromURL(this, WarplyManagerHelper.openSupermarketCampaign(this));
            startActivity(intent);
        }

        if (view.getId() == R.id.iv_coupons_info && !mPassInfoPressed) {
            mPassInfoPressed = true;

            WarplyAnalyticsManager.logTrackersEvent(this, "click", "MarketPassScreen" + ":" + "MarketPassInfo");
            LoyaltySDKFirebaseEventModel event = new LoyaltySDKFirebaseEventModel();
            event.setEventName("did_tap_market_pass_info");
            event.setParameter("screen", "Market Pass Screen");
            // The tap is posted on the default EventBus, wrapped in a WarplyEventBusManager, for
            // any registered subscriber.
            EventBus.getDefault().post(new WarplyEventBusManager(event));

            Intent intent = new Intent(this, MarketPassInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Instantiate all the views and add the necessary data
     */
    private void initViews() {
        // Listeners are attached only after the pass details arrive, so nothing is clickable while
        // loading; after a failed request only the close button is.
        mIvBack.setOnClickListener(this);
        mIvInfo.setOnClickListener(this);
        mLlMap.setOnClickListener(this);
        // Draws the barcode image and its digits; an invalid code leaves both empty.
        if (mMarketPassDetails != null)
            createBarcodeBitmap(mMarketPassDetails.getBarcode());

        if (mMarketPassDetails != null) {
            // Formatting with the German locale gives a comma decimal separator, e.g. 5.5 becomes
            // "5,50"; the text shows it and its length sizes the bold span.
            String passValue = String.format(Locale.GERMAN, "%.02f", mMarketPassDetails.getTotalDiscount());
            SpannableStringBuilder sBuilder = new SpannableStringBuilder();
            sBuilder.append(String.format(getString(R.string.cos_market_pass_coupons_title), passValue));
            Typeface typefaceBold = ResourcesCompat.getFont(this, R.font.peridot_bold);
            CustomTypefaceSpan typefaceBoldSpan = new CustomTypefaceSpan(typefaceBold);
            // The bold span starts at a fixed offset of 31 and covers passValue.length() + 1
            // characters, so "5,50" is bolded from index 31 up to, but not including, 36. The
            // formatted title must be at least that long, or setSpan throws.
            sBuilder.setSpan(typefaceBoldSpan, 31, 31 + passValue.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTvPassCount.setText(sBuilder, TextView.BufferType.SPANNABLE);
        }

        if (mMarketPassDetails != null) {
            // One logo item is inflated per supermarket and inserted at index i, so the logos keep
            // the list's order.
            for (int i = 0; i < mMarketPassDetails.getSupermarkets().size(); i++) {
                LayoutInflater vi = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so no layout params come from the XML; the ones
                // passed to addView below supply them.
                RelativeLayout v = (RelativeLayout) vi.inflate(R.layout.item_sheet_image, null);

                ImageView merchantLogo = v.findViewById(R.id.iv_market_logo);
                Glide.with(this)
                        .load(mMarketPassDetails.getSupermarkets().get(i).getLogo())
                        .diskCacheStrategy(DiskCacheStrategy.DATA).into(merchantLogo);

                mLlParentLogosView.addView(v, i, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // The card appears only once its content has been filled in.
        mCvMarketDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a barcode bitmap out of an EAN code
     * to be shown on the UI screen
     */
    private void createBarcodeBitmap(String barcodeString) {
        EAN13Writer writer = new EAN13Writer();
        BitMatrix bitMatrix;

        try {
            // generate barcode as bitmatrix about a constant size
            bitMatrix = writer.encode(barcodeString, BarcodeFormat.EAN_13, 1024, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough for a black-and-white image.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Every module is copied pixel by pixel, so a 1024 x 512 matrix takes 524,288 setPixel
            // calls.
            for (int x = 0; x < width; x++)
                for (int y = 0; y < height; y++)
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);

            mIvBarcode.setImageBitmap(bmp);
            mTvBarcode.setText(barcodeString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The pass callback that returns information about a user's supermarket pass coupons
     */
    private final CallbackReceiver<MarketPassDetailsModel> mMarketPassDetailsCallback = new CallbackReceiver<MarketPassDetailsModel>() {
        @Override
        public void onSuccess(MarketPassDetailsModel result) {
            // The overlay is hidden on both success and failure.
            mPbLoading.setVisibility(View.GONE);
            mMarketPassDetails = result;
            // A reply that comes after the screen is destroyed has nothing left to show it on.
            if (!isDestroyed())
                initViews();
        }

        @Override
        public void onFailure(int errorCode) {
            mPbLoading.setVisibility(View.GONE);
            // On failure only the close button gets a listener; the info and map controls stay
            // inert.
            mIvBack.setOnClickListener(MarketPassActivity.this);

            // Showing a dialog on a finishing or destroyed activity would fail because its window
            // is going or gone, so the dialog is skipped in that case.
            if (!isFinishing() && !isDestroyed()) {
                // The dialog is kept in a field so onDestroy can dismiss it.
                mAlertDialog = new AlertDialog.Builder(MarketPassActivity.this)
                        .setTitle(R.string.cos_dlg_error_subtitle)
                        .setPositiveButton(R.string.cos_dlg_positive_button2, (dialogPositive, whichPositive) -> dialogPositive.dismiss()).show();
            }
        }
    };
}
