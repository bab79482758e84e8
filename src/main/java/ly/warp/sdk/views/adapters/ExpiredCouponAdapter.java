/*
 * Binds a caller-owned list of Coupon objects to item_expired_coupon rows, one row per entry. Each
 * row shows the couponset name, the discount as a euro amount with a comma decimal, and the redeem
 * date converted from the server's timestamp into day/month/year. RecyclerView calls
 * onCreateViewHolder to inflate a row and look up its views once, then calls onBindViewHolder to
 * fill them for a position.
 */
package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Coupon;

/**
 * Rows of redeemed coupons: name, amount saved and the date redeemed.
 */
public class ExpiredCouponAdapter extends RecyclerView.Adapter<ExpiredCouponAdapter.ExpiredCouponViewHolder> {

    private final Context mContext;
    private final ArrayList<Coupon> mCoupons;

    /**
     * @param isMarket every caller shows supermarket coupons and passes true
     */
    public ExpiredCouponAdapter(Context context, ArrayList<Coupon> coupons, boolean isMarket) {
        mContext = context;
        // The list is held by reference, not copied. getItemCount reads its size on every call, so
        // entries the caller adds appear once the adapter is notified.
        mCoupons = coupons;
    }

    @NonNull
    @Override
    public ExpiredCouponViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ExpiredCouponViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_expired_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ExpiredCouponViewHolder holder, int position) {
        Coupon coupon = mCoupons.get(position);
        holder.tvName.setText(coupon.getCouponsetDetails().getName());
        // Every dot is swapped for a comma and nothing is rounded or padded, so a discount of
        // "4.00" shows as "4,00" followed by the euro string.
        holder.tvValue.setText(coupon.getDiscount().replace(".", ",") + mContext.getString(R.string.euro));
        String redeemed = coupon.getChangesDates().optString("redeemed");
        try {
            // For example, "2026-06-11 09:30:00" becomes "11/06/2026". If parsing fails, including
            // on an empty value, redeemed keeps the text it had.
            redeemed = new SimpleDateFormat("dd/MM/yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(redeemed));
        } catch (ParseException e) {
            // An unknown format is shown as the server sent it.
        }
        holder.tvDate.setText(redeemed);
    }

    @Override
    public int getItemCount() {
        return mCoupons.size();
    }

    /**
     * Looks up the row's three text views once per inflated row, so binding does not search the
     * view tree again.
     */
    static class ExpiredCouponViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvValue, tvDate;

        ExpiredCouponViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_expired_name);
            tvValue = view.findViewById(R.id.tv_expired_value);
            tvDate = view.findViewById(R.id.tv_expired_date);
        }
    }
}
