/*
 * Shows a history screen with two tabs: supermarket coupons the user has redeemed, with a line
 * giving their total value and count, and coupons the user has shared. onCreate binds the views
 * and, when market coupons exist, filters and sorts the redeemed list on one background thread
 * before posting initViews to the main looper; otherwise it calls initViews at once. It then
 * requests the sharing history, whose callback matches each entry to a couponset deal and fills
 * the shared tab on the UI thread. Each list first shows at most three items, and a show-more row
 * swaps in an adapter over the full list. onResume starts a seconds counter that onPause stops and
 * reports on the EventBus as time spent.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.R;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CustomTypefaceSpan;
import ly.warp.sdk.io.models.LoyaltySDKFirebaseEventModel;
import ly.warp.sdk.io.models.SharingCoupon;
import ly.warp.sdk.io.models.SharingList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplyEventBusManager;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.views.adapters.ExpiredCouponAdapter;
import ly.warp.sdk.views.adapters.SharedCouponAdapter;

import org.greenrobot.eventbus.EventBus;

public class LoyaltyMarketAnalysisActivity extends Activity implements View.OnClickListener{

    private ImageView mIvBack;
    private TextView mTvCouponsValueAll;
    private TextView mTvSharedEmpty;
    private TextView mTvExpiredEmpty;
    private TextView mFontHeader;
    private TextView mFontExpired;
    private TextView mFontExpiredMore;
    private TextView mFontShared;
    private TextView mFontSharedMore;
    private RecyclerView mRvExpiredCoupons;
    private RecyclerView mRvSharedCoupons;
    private ExpiredCouponAdapter mAdapterExpiredCoupons;
    private SharedCouponAdapter mAdapterSharedCoupons;
    private LinearLayout mLlExpiredTab;
    private LinearLayout mLlSharedTab;
    private LinearLayout mLlShowMoreExpired;
    private LinearLayout mLlShowMoreShared;
    private RelativeLayout mRlExpiredView;
    private CardView mRlSharedView;
    private CardView mCvExpiredInfoView;
    /**
     * Only shared entries whose couponset uuid matched a deal are added here, with that deal's
     * name and final price copied in.
     */
    private SharingList mSharedCoupons = new SharingList();

    /**
     * Seconds counted since the last onResume; it is reset there and reported in onPause.
     */
    private int mTimer = 0;
    /**
     * Created in onCreate without a Looper argument, so it is bound to the thread that runs
     * onCreate, the main thread; it drives the ticking runnable.
     */
    private Handler mSecondsHandler;

    /**
     * Redeemed coupons whose couponset type is "supermarket", newest redemption first. The
     * background task fills it, and initViews reads it only after the post that follows the fill.
     */
    private ArrayList<Coupon> mExpiredMarketCoupons = new ArrayList<>();

    /**
     * Sum of the parsed discounts of the coupons in mExpiredMarketCoupons; initViews shows it with
     * two decimals.
     */
    private float countValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_market_analysis);

        // Created before any code can call onResume or onPause, which both use it.
        mSecondsHandler = new Handler();

        mIvBack = findViewById(R.id.iv_loyalty_analysis_close);
        mTvCouponsValueAll = findViewById(R.id.tv_expired_coupons_title);
        mRvExpiredCoupons = findViewById(R.id.rv_expired_coupons);
        mLlExpiredTab = findViewById(R.id.cl_tab_coupon_analysis).findViewById(R.id.ll_tab_expired);
        mLlSharedTab = findViewById(R.id.cl_tab_coupon_analysis).findViewById(R.id.ll_tab_shared);
        mRlExpiredView = findViewById(R.id.rl_expired_view);
        mRlSharedView = findViewById(R.id.rl_shared_view);
        mRvSharedCoupons = findViewById(R.id.rv_shared_coupons);
        mTvSharedEmpty = findViewById(R.id.tv_shared_empty);
        mTvExpiredEmpty = findViewById(R.id.tv_expired_empty);
        mLlShowMoreExpired = findViewById(R.id.ll_show_more_expired);
        mLlShowMoreShared = findViewById(R.id.ll_show_more_shared);
        mCvExpiredInfoView = findViewById(R.id.cv_expired_coupons_inner_title);

        mFontHeader = findViewById(R.id.textView3);
        mFontExpired = findViewById(R.id.tv_expired_title);
        mFontExpiredMore = findViewById(R.id.tv_expired_more);
        mFontShared = findViewById(R.id.tv_shared_title);
        mFontSharedMore = findViewById(R.id.tv_shared_more);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mFontExpired, mFontShared);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvCouponsValueAll, mTvExpiredEmpty, mTvSharedEmpty);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mFontExpiredMore, mFontSharedMore);

        // The redeemed list is scanned only when market coupons exist; otherwise the expired list
        // stays empty, the sum stays 0 and initViews shows the empty state.
        if (WarplyManagerHelper.getMarketCoupons() != null && WarplyManagerHelper.getMarketCoupons().size() > 0) {

            // A single worker thread does the filtering and sorting, off the main thread.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(() -> {

                if (WarplyManagerHelper.getCouponRedeemedList().size() > 0) {

                    for(Coupon cou : WarplyManagerHelper.getCouponRedeemedList()) {
                        if (cou.getCouponsetDetails().getCouponsetType().equals("supermarket")) {
                            // A discount that is not numeric adds nothing to the total; the
                            // coupon is still listed.
                            try {
                                countValue = countValue + Float.valueOf(cou.getDiscount());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            mExpiredMarketCoupons.add(cou);
                        }
                    }

                }

                // Sorts in descending order of the "redeemed" strings, compared by character. This
                // gives newest first only when the dates share a fixed-width, year-first format.
                // optString yields an empty string when the key is missing, and an empty string
                // sorts after any non-empty one, so such coupons end up last.
                Collections.sort(mExpiredMarketCoupons, (coupon1, coupon2) -> coupon2.getChangesDates()
                        .optString("redeemed")
                        .compareTo(coupon1.getChangesDates()
                                .optString("redeemed")));

                // initViews touches views, so it must run on the main thread; posting it from the
                // end of the task also ensures the list and the sum are complete before they are
                // shown.
                new Handler(Looper.getMainLooper()).post(this::initViews);
            });
            // The executor is never reused: shutting it down lets its thread end once the task
            // is done, even when the task throws.
            executor.shutdown();
        } else {
            // With no market coupons the lists are empty, so the header shows "0.00" and a count
            // of 0, and the expired empty state appears.
            initViews();
        }

        // The request runs regardless of which branch ran above, so its callback may land before
        // or after initViews; it touches only the shared-tab views.
        WarplyManager.getSharingHistory(mSharingHistoryCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "LoyaltyMarketHistoryScreen");

        // The runnable increments before it reschedules itself, so the first tick comes right
        // away. Ticks land at 0 s, 1 s and 2 s, so leaving after 2.5 seconds reports 3.
        mTimer = 0;
        mSecondsHandler.post(new Runnable() {
            @Override
            public void run() {
                mTimer ++;
                mSecondsHandler.postDelayed(this, 1000);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


        if (mSecondsHandler != null) {
            // A null token removes every pending callback, which ends the self-reposting chain
            // started in onResume before the count is read.
            mSecondsHandler.removeCallbacksAndMessages(null);
            LoyaltySDKFirebaseEventModel analyticsEvent = new LoyaltySDKFirebaseEventModel();
            analyticsEvent.setEventName("time_spent_on_loyalty_sdk");
            analyticsEvent.setParameter("name", "MarketCalculator");
            analyticsEvent.setParameter("seconds", String.valueOf(mTimer));

            WarplyEventBusManager eventBusMessage = new WarplyEventBusManager(analyticsEvent);
            // The timing event goes to the default EventBus for whatever subscribers are
            // registered there.
            EventBus.getDefault().post(eventBusMessage);

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_loyalty_analysis_close) {
            // Handles the close icon, which initViews registers for clicks.
            onBackPressed();
        }
        else if (view.getId() == R.id.ll_tab_expired) {

            WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyHistoryScreen".concat(":").concat("TabExpired"));

            // Selecting the expired tab gives it a blue bottom border, dark text and a bold span.
            // The shared tab gets a transparent border, grey text and a semi-bold span. The
            // expired view is then shown and the shared view hidden.
            mLlExpiredTab.setBackgroundResource(R.drawable.bottom_border_light_blue);

            TextView expiredTab = findViewById(R.id.tv_expired_tab);
            expiredTab.setTextColor(ContextCompat.getColor(this, R.color.cos_light_black));
            Typeface typefaceBold = ResourcesCompat.getFont(this, R.font.peridot_bold);
            CustomTypefaceSpan typefaceBoldSpan = new CustomTypefaceSpan(typefaceBold);
            SpannableStringBuilder sBuilderExpired = new SpannableStringBuilder();
            sBuilderExpired.append(getString(R.string.cos_redeemed_coupons_tab));
            sBuilderExpired.setSpan(typefaceBoldSpan, 0, getString(R.string.cos_redeemed_coupons_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            expiredTab.setText(sBuilderExpired, TextView.BufferType.SPANNABLE);

            mLlSharedTab.setBackgroundResource(R.drawable.bottom_border_transparent);

            TextView sharedTab = findViewById(R.id.tv_shared_tab);
            sharedTab.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
            Typeface typefaceSemiBold = ResourcesCompat.getFont(this, R.font.peridot_semi_bold);
            CustomTypefaceSpan typefaceSemiBoldSpan = new CustomTypefaceSpan(typefaceSemiBold);
            SpannableStringBuilder sBuilderShared = new SpannableStringBuilder();
            sBuilderShared.append(getString(R.string.cos_shared_gifts_tab));
            sBuilderShared.setSpan(typefaceSemiBoldSpan, 0, getString(R.string.cos_shared_gifts_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sharedTab.setText(sBuilderShared, TextView.BufferType.SPANNABLE);

            mRlSharedView.setVisibility(View.GONE);
            mRlExpiredView.setVisibility(View.VISIBLE);

        }
        else if (view.getId() == R.id.ll_tab_shared) {

            WarplyAnalyticsManager.logTrackersEvent(this, "click", "LoyaltyHistoryScreen".concat(":").concat("TabShared"));

            // Mirror of the expired-tab branch with the roles swapped, so exactly one tab is
            // styled as selected and one content view is visible.
            mLlSharedTab.setBackgroundResource(R.drawable.bottom_border_light_blue);
            TextView sharedTab = findViewById(R.id.tv_shared_tab);
            sharedTab.setTextColor(ContextCompat.getColor(this, R.color.cos_light_black));

            Typeface typefaceBold = ResourcesCompat.getFont(this, R.font.peridot_bold);
            CustomTypefaceSpan typefaceBoldSpan = new CustomTypefaceSpan(typefaceBold);
            SpannableStringBuilder sBuilderShared = new SpannableStringBuilder();
            sBuilderShared.append(getString(R.string.cos_shared_gifts_tab));
            sBuilderShared.setSpan(typefaceBoldSpan, 0, getString(R.string.cos_shared_gifts_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sharedTab.setText(sBuilderShared, TextView.BufferType.SPANNABLE);

            mLlExpiredTab.setBackgroundResource(R.drawable.bottom_border_transparent);
            TextView expiredTab = findViewById(R.id.tv_expired_tab);
            expiredTab.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
            Typeface typefaceSemiBold = ResourcesCompat.getFont(this, R.font.peridot_semi_bold);
            CustomTypefaceSpan typefaceSemiBoldSpan = new CustomTypefaceSpan(typefaceSemiBold);
            SpannableStringBuilder sBuilderExpired = new SpannableStringBuilder();
            sBuilderExpired.append(getString(R.string.cos_redeemed_coupons_tab));
            sBuilderExpired.setSpan(typefaceSemiBoldSpan, 0, getString(R.string.cos_redeemed_coupons_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            expiredTab.setText(sBuilderExpired, TextView.BufferType.SPANNABLE);

            mRlExpiredView.setVisibility(View.GONE);
            mRlSharedView.setVisibility(View.VISIBLE);
        }
        else if (view.getId() == R.id.ll_show_more_expired) {

            // The button hides itself and the recycler gets a new adapter over the full list. The
            // layout manager set in initViews is kept.
            mLlShowMoreExpired.setVisibility(View.GONE);

            mAdapterExpiredCoupons = new ExpiredCouponAdapter(this, mExpiredMarketCoupons, true);
            mRvExpiredCoupons.setAdapter(mAdapterExpiredCoupons);
            mAdapterExpiredCoupons.notifyDataSetChanged();

        }
        else if (view.getId() == R.id.ll_show_more_shared) {
            // Like the expired case, this replaces the three-item preview with the whole of
            // mSharedCoupons.
            mLlShowMoreShared.setVisibility(View.GONE);

            mAdapterSharedCoupons = new SharedCouponAdapter(this, mSharedCoupons);
            mRvSharedCoupons.setAdapter(mAdapterSharedCoupons);
            mAdapterSharedCoupons.notifyDataSetChanged();
        }
    }

    private void initViews() {
        // Click listeners are attached only here, so when the background path is taken, taps on
        // the tabs, the close icon or show-more do nothing until the posted call runs.
        mIvBack.setOnClickListener(this);
        mLlExpiredTab.setOnClickListener(this);
        mLlSharedTab.setOnClickListener(this);
        mLlShowMoreExpired.setOnClickListener(this);
        mLlShowMoreShared.setOnClickListener(this);

        // The initial state has the expired tab selected, with the same styling the expired-tab
        // branch of onClick applies.
        mLlExpiredTab.setBackgroundResource(R.drawable.bottom_border_light_blue);
        TextView expiredTab = findViewById(R.id.tv_expired_tab);
        expiredTab.setTextColor(ContextCompat.getColor(this, R.color.cos_light_black));
        Typeface typefaceBold = ResourcesCompat.getFont(this, R.font.peridot_bold);
        CustomTypefaceSpan typefaceBoldExpiredSpan = new CustomTypefaceSpan(typefaceBold);
        SpannableStringBuilder sBuilderExpired = new SpannableStringBuilder();
        sBuilderExpired.append(getString(R.string.cos_redeemed_coupons_tab));
        sBuilderExpired.setSpan(typefaceBoldExpiredSpan, 0, getString(R.string.cos_redeemed_coupons_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        expiredTab.setText(sBuilderExpired, TextView.BufferType.SPANNABLE);

        mLlSharedTab.setBackgroundResource(R.drawable.bottom_border_transparent);
        TextView sharedTab = findViewById(R.id.tv_shared_tab);
        sharedTab.setTextColor(ContextCompat.getColor(this, R.color.cos_dark_grey));
        Typeface typefaceSemiBold = ResourcesCompat.getFont(this, R.font.peridot_semi_bold);
        CustomTypefaceSpan typefaceSemiBoldSharedSpan = new CustomTypefaceSpan(typefaceSemiBold);
        SpannableStringBuilder sBuilderShared = new SpannableStringBuilder();
        sBuilderShared.append(getString(R.string.cos_shared_gifts_tab));
        sBuilderShared.setSpan(typefaceSemiBoldSharedSpan, 0, getString(R.string.cos_shared_gifts_tab).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sharedTab.setText(sBuilderShared, TextView.BufferType.SPANNABLE);

        // Two decimal places in the default locale, e.g. 12.5 becomes "12.50" (or "12,50" where a
        // comma is the decimal mark); both have length 5.
        String badgeValue = String.format("%.02f", countValue);

        SpannableStringBuilder sBuilder = new SpannableStringBuilder();
        sBuilder.append(String.format(getString(R.string.cos_supermarket_history), badgeValue, String.valueOf(mExpiredMarketCoupons.size())));
        CustomTypefaceSpan typefaceBoldSpan = new CustomTypefaceSpan(typefaceBold);
        CustomTypefaceSpan typefaceBoldSpan2 = new CustomTypefaceSpan(typefaceBold);
        // Offsets match the fixed text around the placeholders of cos_supermarket_history
        sBuilder.setSpan(typefaceBoldSpan, 26, 26 + badgeValue.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sBuilder.setSpan(typefaceBoldSpan2, 26 + (badgeValue.length() + 1) + 18, 26 + (badgeValue.length() + 1) + 18 + String.valueOf(mExpiredMarketCoupons.size()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvCouponsValueAll.setText(sBuilder, TextView.BufferType.SPANNABLE);


        // The field is initialised at declaration, so only the size test decides between showing
        // the list and showing the empty state.
        if (mExpiredMarketCoupons != null && mExpiredMarketCoupons.size() > 0) {

            if (mExpiredMarketCoupons.size() > 3) {
                // Only the first three, the three most recent after the sort, are copied into the
                // preview; with 5 coupons, 3 are shown and show-more reveals all 5.
                ArrayList<Coupon> tempList = new ArrayList<>(mExpiredMarketCoupons.subList(0, 3));

                mRvExpiredCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                mAdapterExpiredCoupons = new ExpiredCouponAdapter(this, tempList, true);
                mRvExpiredCoupons.setAdapter(mAdapterExpiredCoupons);
                mLlShowMoreExpired.setVisibility(View.VISIBLE);

            } else {

                mRvExpiredCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                mAdapterExpiredCoupons = new ExpiredCouponAdapter(this, mExpiredMarketCoupons, true);
                mRvExpiredCoupons.setAdapter(mAdapterExpiredCoupons);

            }
        } else {
            // With no coupons, the info card holding the total is hidden and the empty-state text
            // is shown.
            mCvExpiredInfoView.setVisibility(View.GONE);
            mTvExpiredEmpty.setVisibility(View.VISIBLE);
        }
    }

    private CallbackReceiver<SharingList> mSharingHistoryCallback = new CallbackReceiver<SharingList>() {
        @Override
        public void onSuccess(SharingList result) {

            // Matching needs both a non-empty result and the cached deals; if either is missing,
            // nothing is added and the empty state is shown below.
            if (result != null && result.size() > 0 && WarplyManagerHelper.getCouponsetsDeals() != null && WarplyManagerHelper.getCouponsetsDeals().size() > 0 ) {

                // Each shared entry is compared by couponset uuid against every deal. The first
                // match copies the name and final price and adds the entry, and the break stops a
                // second add when deals repeat a uuid. Entries without a match are dropped.
                for(SharingCoupon shCoupon : result) {
                    for(Couponset cpnset : WarplyManagerHelper.getCouponsetsDeals()) {
                        if (shCoupon.getCouponsetUuid().equals(cpnset.getUuid())) {
                            shCoupon.setName(cpnset.getName());
                            shCoupon.setFinal_price(cpnset.getFinal_price());

                            mSharedCoupons.add(shCoupon);
                            break;
                        }
                    }
                }
            }

            // runOnUiThread runs the block at once on the main thread, or posts it there from any
            // other thread, so the views are touched safely either way.
            runOnUiThread(() -> {
                if (mSharedCoupons != null && mSharedCoupons.size() > 0) {

                    // Same three-item preview rule as the expired list; more than three entries
                    // make the show-more row visible.
                    if (mSharedCoupons.size() > 3) {
                        ArrayList<SharingCoupon> tempList = new ArrayList<>(mSharedCoupons.subList(0, 3));

                        mRvSharedCoupons.setLayoutManager(new LinearLayoutManager(LoyaltyMarketAnalysisActivity.this, LinearLayoutManager.VERTICAL, false));
                        mAdapterSharedCoupons = new SharedCouponAdapter(LoyaltyMarketAnalysisActivity.this, tempList);
                        mRvSharedCoupons.setAdapter(mAdapterSharedCoupons);
                        mLlShowMoreShared.setVisibility(View.VISIBLE);

                    } else {

                        mRvSharedCoupons.setLayoutManager(new LinearLayoutManager(LoyaltyMarketAnalysisActivity.this, LinearLayoutManager.VERTICAL, false));
                        mAdapterSharedCoupons = new SharedCouponAdapter(LoyaltyMarketAnalysisActivity.this, mSharedCoupons);
                        mRvSharedCoupons.setAdapter(mAdapterSharedCoupons);

                    }
                } else {
                    // Reached when the matching above added nothing.
                    mTvSharedEmpty.setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public void onFailure(int errorCode) {
            // On failure the error is only logged; the shared tab shows neither a list nor the
            // empty text.
            WarpUtils.log("SHARED_COUPONS_ERROR " + errorCode);
        }
    };
}
