/*
 * Binds a caller-owned list of SharingCoupon objects to item_shared_coupon rows, filling the name
 * and final price for each position. RecyclerView inflates a row and caches its two text views in
 * the holder, then binds a position into it.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.SharingCoupon;

/**
 * Rows of gifted coupons: name and price.
 */
public class SharedCouponAdapter extends RecyclerView.Adapter<SharedCouponAdapter.SharedCouponViewHolder> {

    private final Context mContext;
    private final ArrayList<SharingCoupon> mCoupons;

    public SharedCouponAdapter(Context context, ArrayList<SharingCoupon> coupons) {
        mContext = context;
        mCoupons = coupons;
    }

    @NonNull
    @Override
    public SharedCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SharedCouponViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_shared_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SharedCouponViewHolder holder, int position) {
        SharingCoupon coupon = mCoupons.get(position);
        holder.tvName.setText(coupon.getName());
        // Locale.GERMAN gives a comma decimal and the format gives two places. A final price of
        // 5.5 therefore shows as "5,50" plus the euro string, which the loyalty test expects as
        // "5,50€".
        holder.tvValue.setText(String.format(Locale.GERMAN, "%.02f", coupon.getFinal_price()) + mContext.getString(R.string.euro));
    }

    @Override
    public int getItemCount() {
        // The size is read live from the shared list, so rows the caller adds count as soon as the
        // adapter is notified.
        return mCoupons.size();
    }

    static class SharedCouponViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvValue;

        SharedCouponViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_shared_name);
            tvValue = view.findViewById(R.id.tv_shared_value);
        }
    }
}
