/*
 * Shows a home screen that switches between a login panel (a GUID text field and a login button)
 * and a logout panel (the signed-in GUID and a logout button), picking the starting panel by
 * whether the local "auth" table has rows. Login, logout and pull-to-refresh call WarplyManager
 * asynchronously and hand it receivers held as final fields. The login and logout receivers swap
 * the two panels and hide the loading overlay, while the coupon, campaign and unified-coupon
 * receivers only report a size or an error by toast. The receivers reach views assigned in
 * onViewCreated, so they depend on that method having run first.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.TelematicsActivity;
import ly.warp.sdk.activities.TelematicsHistoryActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyManagerHelper;
import ly.warp.sdk.utils.managers.WarplyManager;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RelativeLayout mOptionOne;
    private RelativeLayout mOptionTwo;
    private RelativeLayout mOptionThree;
    private TextView mTvUsername;
    private RelativeLayout mRlDriving;
    private RelativeLayout mRlDrivingHistory;
    /**
     * Full-screen loading overlay, shown before each login or logout request and hidden again by
     * that request's receiver on success or failure.
     */
    private RelativeLayout mPbLoading;
    private TextView mTvUser;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Holds the GUID typed for login; its text is read at click time and copied into mTvUser after
     * a successful login.
     */
    private EditText mEtGuid;
    private LinearLayout mLlAuthLogin;
    private LinearLayout mLlAuthLogout;

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefresh = view.findViewById(R.id.sw_refresh);
        // A pull gesture on this layout calls onRefresh.
        mSwipeRefresh.setOnRefreshListener(this);

        // The three option tiles use the same child ids, so each lookup is scoped to its own
        // container to reach the right text and icon; the labels are fixed strings.
        mOptionOne = view.findViewById(R.id.info_button);
        TextView mOptionOneText = mOptionOne.findViewById(R.id.option_text);
        ImageView mOptionOneImage = mOptionOne.findViewById(R.id.option_icon);
        mOptionOneText.setText("2");
        mOptionOneImage.setImageResource(R.drawable.mobile_option);

        mOptionTwo = view.findViewById(R.id.info_button2);
        TextView mOptionTwoText = mOptionTwo.findViewById(R.id.option_text);
        ImageView mOptionTwoImage = mOptionTwo.findViewById(R.id.option_icon);
        mOptionTwoText.setText("1");
        mOptionTwoImage.setImageResource(R.drawable.phone_option);

        mOptionThree = view.findViewById(R.id.info_button3);
        TextView mOptionThreeText = mOptionThree.findViewById(R.id.option_text);
        ImageView mOptionThreeImage = mOptionThree.findViewById(R.id.option_icon);
        mOptionThreeText.setText("1");
        mOptionThreeImage.setImageResource(R.drawable.tv_option);

        mTvUsername = view.findViewById(R.id.welcome_user_txt);

        // With no consumer the greeting keeps its layout text; with first name "Ana" and last name
        // "Lee" the welcome_user format receives "Ana Lee".
        if(WarplyManagerHelper.getConsumer() != null) {
            mTvUsername.setText(String.format(
                    getResources().getString(R.string.welcome_user),
                    WarplyManagerHelper.getConsumer().getFirstName() + " " +
                           WarplyManagerHelper.getConsumer().getLastName()));
        }

        mRlDriving = view.findViewById(R.id.rl_driving);
        mRlDriving.setOnClickListener(this);

        mRlDrivingHistory = view.findViewById(R.id.rl_driving_history);
        mRlDrivingHistory.setOnClickListener(this);

        mPbLoading = view.findViewById(R.id.pb_loading);
        // Returning true consumes every touch, so while the overlay is visible taps never reach
        // the controls behind it.
        mPbLoading.setOnTouchListener((v, event) -> true);

        mEtGuid = view.findViewById(R.id.et_login);
        mLlAuthLogin = view.findViewById(R.id.ll_auth_login);
        mLlAuthLogin.setOnClickListener(this);
        mLlAuthLogout = view.findViewById(R.id.ll_auth_logout);
        mLlAuthLogout.setOnClickListener(this);
        mTvUser = view.findViewById(R.id.tv_login);

        // An empty "auth" table means nobody is signed in, so the login field and button are shown
        // and the logout panel is hidden.
        if (!WarplyDBHelper.getInstance(getActivity()).isTableNotEmpty("auth")) {
            mTvUser.setVisibility(View.GONE);
            mLlAuthLogout.setVisibility(View.GONE);
            mLlAuthLogin.setVisibility(View.VISIBLE);
            mEtGuid.setVisibility(View.VISIBLE);
        } else {
            mEtGuid.setVisibility(View.GONE);
            mLlAuthLogin.setVisibility(View.GONE);
            mLlAuthLogout.setVisibility(View.VISIBLE);
            mTvUser.setVisibility(View.VISIBLE);

            // The GUID comes from the profile metadata JSON; if the consumer, the JSON or its
            // "guid" key is missing, mTvUser keeps whatever text it already had.
            if(WarplyManagerHelper.getConsumerInternal() != null) {
                JSONObject profMetadata = WarpJSONParser.getJSONFromString(WarplyManagerHelper.getConsumerInternal().getProfileMetadata());
                if (profMetadata != null && profMetadata.has("guid")) {
                    String userGuid = profMetadata.optString("guid", "");
                    mTvUser.setText(userGuid);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Updates the shown GUID from the profile metadata first, by the same steps as in
        // onViewCreated.
        if(WarplyManagerHelper.getConsumerInternal() != null) {
            JSONObject profMetadata = WarpJSONParser.getJSONFromString(WarplyManagerHelper.getConsumerInternal().getProfileMetadata());
            if (profMetadata != null && profMetadata.has("guid")) {
                String userGuid = profMetadata.optString("guid", "");
                mTvUser.setText(userGuid);
            }
        }

        // Only a signed-in user triggers the three fetches; they run in parallel, finish in any
        // order and report only through toasts.
        if (WarplyDBHelper.getInstance(getActivity()).isTableNotEmpty("auth")) {
            WarplyManager.getUserCouponsWithCouponsets(mUserCouponsReceiver);
            WarplyManager.getCampaigns(mCampaignsCallback);
            WarplyManager.getUnifiedCouponsDeals(mUnifiedCallback);
            // The spinner is stopped at once instead of waiting for replies, so it shows the
            // gesture was handled, not that data has arrived.
            mSwipeRefresh.setRefreshing(false);
        } else {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves four views, so the click is dispatched by view id; any other id does
        // nothing.
        if (v.getId() == R.id.rl_driving) {
            Intent intent = new Intent(getContext(), TelematicsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.rl_driving_history) {
            Intent intent = new Intent(getContext(), TelematicsHistoryActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_auth_login) {
            mPbLoading.setVisibility(View.VISIBLE);
            // The field's current text is sent as typed, an empty string included.
            WarplyManager.getCosmoteUser(mEtGuid.getText().toString(), mLoginReceiver);
        } else if (v.getId() == R.id.ll_auth_logout) {
            mPbLoading.setVisibility(View.VISIBLE);
            WarplyManager.logout(mLogoutReceiver);
        }
    }

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    /**
     * getActivity() returns null once the fragment is detached, so a reply that arrives after
     * leaving the screen shows no toast.
     */
    private void showToast(String text) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The campaign list is not used; only success or failure is reported.
     */
    private final CallbackReceiver<ArrayList<Campaign>> mCampaignsCallback = new CallbackReceiver<ArrayList<Campaign>>() {
        @Override
        public void onSuccess(ArrayList<Campaign> result) {
            showToast("Campaigns Success");
        }

        @Override
        public void onFailure(int errorCode) {
            showToast("Campaigns Error");
        }
    };

    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>() {
        @Override
        public void onSuccess(CouponList result) {
            // Reports how many coupons the reply held.
            showToast("Coupons Success " + result.size());
        }

        @Override
        public void onFailure(int errorCode) {
            showToast("Coupons Error");
        }
    };

    private final CallbackReceiver<ArrayList<UnifiedCoupon>> mUnifiedCallback = new CallbackReceiver<ArrayList<UnifiedCoupon>>() {
        @Override
        public void onSuccess(ArrayList<UnifiedCoupon> result) {
            showToast("Unified Coupons Success " + result.size());
        }

        @Override
        public void onFailure(int errorCode) {
            showToast("Unified Coupons Error");
        }
    };

    private final CallbackReceiver<JSONObject> mLogoutReceiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {

            // Restores the same logged-out layout that onViewCreated shows when the "auth" table
            // is empty.
            mTvUser.setVisibility(View.GONE);
            mPbLoading.setVisibility(View.GONE);
            mLlAuthLogout.setVisibility(View.GONE);
            mLlAuthLogin.setVisibility(View.VISIBLE);
            mEtGuid.setVisibility(View.VISIBLE);

            showToast("LOGOUT SUCCESS");
        }

        @Override
        public void onFailure(int errorCode) {
            // On failure the panels stay as they were, so the user still appears signed in.
            mPbLoading.setVisibility(View.GONE);
            showToast("LOGOUT ERROR");
        }
    };

    private final CallbackReceiver<JSONObject> mLoginReceiver = new CallbackReceiver<JSONObject>() {
        @Override
        public void onSuccess(JSONObject result) {

            mPbLoading.setVisibility(View.GONE);
            mLlAuthLogin.setVisibility(View.GONE);
            mEtGuid.setVisibility(View.GONE);


            mLlAuthLogout.setVisibility(View.VISIBLE);
            mTvUser.setVisibility(View.VISIBLE);

            // The hidden field still holds the GUID typed before the click, so it becomes the
            // shown user name.
            mTvUser.setText(mEtGuid.getText().toString());

            // After login, fires the same three fetches that a refresh does when signed in.
            WarplyManager.getUserCouponsWithCouponsets(mUserCouponsReceiver);
            WarplyManager.getCampaigns(mCampaignsCallback);
            WarplyManager.getUnifiedCouponsDeals(mUnifiedCallback);
        }

        @Override
        public void onFailure(int errorCode) {
            // Only the overlay is hidden, leaving the login panel and typed GUID in place for
            // another try.
            mPbLoading.setVisibility(View.GONE);
            showToast("LOGIN ERROR");
        }
    };
}
