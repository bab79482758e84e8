/*
 * Shows the static market pass info screen: onCreate sets the layout, applies fonts to the headers
 * and texts, then wires the close icon and the return row. Both of those go back to the previous
 * screen, and every resume logs a screen view.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

/**
 * The market pass info screen
 */

public class MarketPassInfoActivity extends Activity implements View.OnClickListener {

    private ImageView mIvBack;
    private TextView mFontHeader, mTvPassInfoHeader,  mTvBasketTitle, mTvBasketSubtitle,
            mTvEshopTitle, mTvEshopSubtitle, mTvAbTitle, mTvAbSubtitle, mTvPassBack;
    private LinearLayout mLlPassReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_pass_info);

        mIvBack = findViewById(R.id.iv_coupons_close);
        mFontHeader = findViewById(R.id.textView3);
        mTvPassInfoHeader = findViewById(R.id.tv_pass_info_header);
        mTvBasketTitle = findViewById(R.id.tv_pass_info_basket_title);
        mTvBasketSubtitle = findViewById(R.id.tv_pass_info_basket_subtitle);
        mTvEshopTitle = findViewById(R.id.tv_pass_info_eshop_title);
        mTvEshopSubtitle = findViewById(R.id.tv_pass_info_eshop_subtitle);
        mTvAbTitle = findViewById(R.id.tv_pass_info_ab_title);
        mTvAbSubtitle = findViewById(R.id.tv_pass_info_ab_subtitle);
        mTvPassBack = findViewById(R.id.tv_button_back);
        mLlPassReturn = findViewById(R.id.ll_return_back);

        WarpUtils.renderCustomFont(this, R.font.bt_cosmo_bold, mFontHeader, mTvPassInfoHeader);
        WarpUtils.renderCustomFont(this, R.font.peridot_bold, mTvBasketTitle, mTvEshopTitle, mTvAbTitle, mTvPassBack);
        WarpUtils.renderCustomFont(this, R.font.peridot_regular, mTvBasketSubtitle, mTvEshopSubtitle, mTvAbSubtitle);

        // Listeners are attached only after the views are found and styled.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, including each return to this screen, not just on the first
        // display.
        WarplyAnalyticsManager.logTrackersEvent(this, "screen", "MarketPassInfoScreen");
    }

    @Override
    public void onClick(View view) {
        // The close icon and the return row behave the same way, so either one finishes the screen
        // through onBackPressed.
        if (view.getId() == R.id.iv_coupons_close)
            onBackPressed();

        if (view.getId() == R.id.ll_return_back)
            onBackPressed();
    }

    /**
     * Instantiate all the views and add the necessary data
     */
    private void initViews() {
        mIvBack.setOnClickListener(this);
        mLlPassReturn.setOnClickListener(this);
    }
}
