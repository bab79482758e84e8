/*
 * Runs every loyalty request in two stages. The Request's send makes the blocking Retrofit calls
 * on a background thread and returns a Callable. enqueue posts that Callable to the main thread,
 * where it parses the replies, updates the database and the WarplyManagerHelper caches, and builds
 * the result for the receiver. init must run first, because every request reads the context,
 * service, app uuid, web id and api key that it stores. Each request signs fresh headers with
 * loyaltyHeaders, and the calls that act for the user add the stored access token through bearer.
 */
package ly.warp.sdk.utils.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.MarketPassDetailsModel;
import ly.warp.sdk.io.models.Merchant;
import ly.warp.sdk.io.models.SharingCoupon;
import ly.warp.sdk.io.models.SharingList;
import ly.warp.sdk.io.models.UnifiedCoupon;
import ly.warp.sdk.io.volley.ApiService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyManagerHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one place that calls the loyalty server. The host calls init once; each request then runs
 * its server calls off the main thread, and the replies are parsed, cached in
 * WarplyManagerHelper and handed to the CallbackReceiver on the main thread. A refused request
 * answers onFailure with its HTTP code, one with no usable reply with -1.
 */
public class WarplyManager {

    /**
     * The media type of every request body that body() builds.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * With one worker thread, the server calls of different requests run one after another in
     * queue order, never at the same time.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by init and read by every request. A request queued before init throws inside send and
     * is answered with onFailure(-1).
     */
    private static Context mContext;
    private static ApiService mApiService;
    private static String mAppUuid;
    private static String mWebId;
    private static String mApiKey;

    /**
     * Reads the settings in assets/warply.properties (base_url, app_uuid, web_id, api_key) and
     * opens the database.
     */
    public static void init(Context context) {
        // Keeping the application context stops the static field from holding on to the calling
        // activity.
        mContext = context.getApplicationContext();
        Properties settings = new Properties();
        try (InputStream in = mContext.getAssets().open("warply.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // Without the settings file no request could be built, so init fails with an unchecked
            // exception.
            throw new IllegalStateException("assets/warply.properties is missing", e);
        }
        mAppUuid = settings.getProperty("app_uuid");
        mWebId = settings.getProperty("web_id");
        mApiKey = settings.getProperty("api_key");
        // No converter is added, so each ApiService call yields a raw ResponseBody that result()
        // parses itself. Retrofit rejects a base_url that does not end in a slash.
        mApiService = new Retrofit.Builder().baseUrl(settings.getProperty("base_url")).build()
                .create(ApiService.class);
        // Opening a writable database here makes SQLiteOpenHelper create the auth table during
        // init instead of on the first request.
        WarplyDBHelper.getInstance(mContext).getWritableDatabase();
    }

    /**
     * Logs in with the partner's GUID: stores the tokens in "auth" and caches the consumer.
     */
    public static void getCosmoteUser(String guid, CallbackReceiver<JSONObject> receiver) {
        // The two calls run in sequence inside send. The profile call needs the access token from
        // the first reply, so it passes that token directly rather than through bearer(), because
        // nothing new is stored yet.
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            JSONObject tokens = result(mApiService.cosmoteUser(mAppUuid, body(new JSONObject().put("guid", guid)),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            // getString throws JSONException when a key is missing, and enqueue turns that into
            // onFailure(-1).
            String accessToken = tokens.getString("access_token");
            JSONObject profile = result(mApiService.getConsumer(mAppUuid, action("consumer_data", "get_profile"),
                    h[0], h[1], h[2], h[3], h[4], h[5], "Bearer " + accessToken));
            // Storing the tokens and caching the consumer wait for the main-thread step, so a
            // failed profile call leaves the previous login untouched. refresh_token is read
            // before saveAuthAccess runs, so a reply without it fails with -1 and stores nothing.
            return () -> {
                WarplyDBHelper.getInstance(mContext).saveAuthAccess(accessToken, tokens.getString("refresh_token"));
                WarplyManagerHelper.setConsumer(new Consumer(profile));
                return tokens;
            };
        }, receiver);
    }

    public static void logout(CallbackReceiver<JSONObject> receiver) {
        enqueue(() -> {
            WarplyDBHelper db = WarplyDBHelper.getInstance(mContext);
            // Sends the stored pair back to the server. When the user is logged out, both values
            // are null and JSONObject.put with null leaves the key out, so the body is an empty
            // object.
            JSONObject tokens = new JSONObject()
                    .put(WarplyDBHelper.KEY_ACCESS_TOKEN, db.getAuthValue(WarplyDBHelper.KEY_ACCESS_TOKEN))
                    .put(WarplyDBHelper.KEY_REFRESH_TOKEN, db.getAuthValue(WarplyDBHelper.KEY_REFRESH_TOKEN));
            String[] h = loyaltyHeaders();
            JSONObject result = result(mApiService.logoutUser(mAppUuid, body(tokens),
                    h[0], h[1], h[2], h[3], h[4], h[5]));
            // The local tokens and the cached consumer are cleared only after the server has
            // accepted the logout. A refused call keeps the user logged in locally.
            return () -> {
                db.clearAuth();
                WarplyManagerHelper.setConsumer(null);
                return result;
            };
        }, receiver);
    }

    /**
     * Fetches the user's coupons, the couponsets and the merchants, merges them and fills the
     * coupon, redeemed, supermarket and merchant caches. Answers the active coupons.
     */
    public static void getUserCouponsWithCouponsets(CallbackReceiver<CouponList> receiver) {
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            // Three calls run in sequence. A failure in any of them ends the request before the
            // main-thread step exists, so no cache changes.
            JSONArray coupons = result(mApiService.getUserCoupons(mAppUuid, action("coupon", "user_coupons"),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            JSONArray couponsets = result(mApiService.getCouponsets(mAppUuid, action("coupon", "couponsets"),
                    h[0], h[1], h[2], h[3], h[4], h[5]));
            JSONArray merchants = result(mApiService.getMerchants(mAppUuid, action("merchants", "get_merchants"),
                    h[0], h[1], h[2], h[3], h[4], h[5]));
            return () -> {
                HashMap<String, Couponset> couponsetsByUuid = new HashMap<>();
                // The maps are keyed by uuid. A later couponset or merchant with the same uuid
                // replaces an earlier one.
                for (Couponset couponset : parse(couponsets, Couponset::new)) {
                    couponsetsByUuid.put(couponset.getUuid(), couponset);
                }
                HashMap<String, Merchant> merchantsByUuid = new HashMap<>();
                ArrayList<Merchant> merchantList = parse(merchants, Merchant::new);
                for (Merchant merchant : merchantList) {
                    merchantsByUuid.put(merchant.getUuid(), merchant);
                }

                CouponList active = new CouponList();
                CouponList redeemed = new CouponList();
                CouponList supermarket = new CouponList();
                // For example, a status-1 coupon whose couponset type is "supermarket" goes into
                // both active and supermarket, a status-0 coupon goes into redeemed, and any other
                // status goes into neither.
                for (Coupon coupon : parse(coupons, Coupon::new)) {
                    Couponset couponset = couponsetsByUuid.get(coupon.getCouponsetUuid());
                    // The screens read every coupon's couponset, so one without it is left out.
                    if (couponset == null)
                        continue;
                    coupon.setCouponsetDetails(couponset);
                    // get returns null when no merchant has that uuid, so the coupon's
                    // merchantDetails stays null.
                    coupon.setMerchantDetails(merchantsByUuid.get(couponset.getMerchantUuid()));
                    if (coupon.getStatus() == 1) {
                        active.add(coupon);
                        // getCouponsetType comes from optString and is never null, so equals
                        // cannot throw here.
                        if (couponset.getCouponsetType().equals("supermarket"))
                            supermarket.add(coupon);
                    } else if (coupon.getStatus() == 0) {
                        redeemed.add(coupon);
                    }
                }

                // The caches change only after every coupon has been sorted, so a parse error
                // leaves all four as they were. replace refills each list in place, so screens
                // holding the list object see the new contents.
                replace(WarplyManagerHelper.getMerchantList(), merchantList);
                replace(WarplyManagerHelper.getCouponList(), active);
                replace(WarplyManagerHelper.getCouponRedeemedList(), redeemed);
                replace(WarplyManagerHelper.getSmCouponsList(), supermarket);
                return active;
            };
        }, receiver);
    }

    /**
     * Fetches the unified coupons and the supermarket couponsets (the deals) and caches both.
     */
    public static void getUnifiedCouponsDeals(CallbackReceiver<ArrayList<UnifiedCoupon>> receiver) {
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            JSONArray unified = result(mApiService.getUnifiedCoupons(mAppUuid, action("coupon", "unified_coupons"),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            // Builds {"coupon": {"action": "couponsets", "couponset_type": "supermarket"}}, the
            // usual action body plus a type filter that action() cannot express.
            JSONObject dealsRequest = new JSONObject().put("coupon",
                    new JSONObject().put("action", "couponsets").put("couponset_type", "supermarket"));
            // The same endpoint as the full couponset list in getUserCouponsWithCouponsets, here
            // sent with the user's token.
            JSONArray deals = result(mApiService.getCouponsets(mAppUuid, body(dealsRequest),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            return () -> {
                ArrayList<UnifiedCoupon> unifiedCoupons = parse(unified, UnifiedCoupon::new);
                replace(WarplyManagerHelper.getMarketCoupons(), unifiedCoupons);
                replace(WarplyManagerHelper.getCouponsetsDeals(), parse(deals, Couponset::new));
                return unifiedCoupons;
            };
        }, receiver);
    }

    public static void getCampaigns(CallbackReceiver<ArrayList<Campaign>> receiver) {
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            JSONArray campaigns = result(mApiService.getCampaigns(mAppUuid, action("campaigns", "get_campaigns"),
                    h[0], h[1], h[2], h[3], h[4], h[5]));
            return () -> {
                ArrayList<Campaign> campaignList = parse(campaigns, Campaign::new);
                // Once this cache is filled, WarplyManagerHelper.openSupermarketCampaign can find
                // the supermarket campaign's URL.
                replace(WarplyManagerHelper.getCampaignList(), campaignList);
                return campaignList;
            };
        }, receiver);
    }

    public static void getMarketPassDetails(CallbackReceiver<MarketPassDetailsModel> receiver) {
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            JSONObject details = result(mApiService.getMarketPassDetails(mAppUuid, action("consumer_data", "market_pass"),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            // Nothing is cached. The model is built on the main thread from the reply's result
            // object.
            return () -> new MarketPassDetailsModel(details);
        }, receiver);
    }

    /**
     * The coupons the user gifted; each names its couponset only.
     */
    public static void getSharingHistory(CallbackReceiver<SharingList> receiver) {
        enqueue(() -> {
            String[] h = loyaltyHeaders();
            JSONArray shared = result(mApiService.getSharingHistory(mAppUuid, action("coupon", "sharing_history"),
                    h[0], h[1], h[2], h[3], h[4], h[5], bearer()));
            return () -> {
                SharingList sharingList = new SharingList();
                // Each SharingCoupon carries only its couponset uuid. Its name stays null and its
                // final price stays 0 here.
                sharingList.addAll(parse(shared, SharingCoupon::new));
                return sharingList;
            };
        }, receiver);
    }

    /**
     * A request's server calls, run off the main thread. The step it returns parses and caches
     * the replies on the main thread.
     */
    private interface Request<T> {
        /**
         * An exception thrown from send, including RequestFailure, means no step is returned and
         * the receiver gets onFailure.
         */
        Callable<T> send() throws Exception;
    }

    /**
     * Carries the HTTP status of a refused reply, so that enqueue passes that status to onFailure
     * instead of -1.
     */
    private static class RequestFailure extends Exception {
        final int code;

        RequestFailure(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Runs send on the executor, then posts one main-thread task. That task either reports the
     * failure code or calls the step and hands its value to onSuccess. Any Exception from send or
     * from the step becomes an onFailure.
     */
    private static <T> void enqueue(Request<T> request, CallbackReceiver<T> receiver) {
        mExecutor.execute(() -> {
            Callable<T> step = null;
            // -1 remains the code for every failure that is not a RequestFailure, for example an
            // IOException when no reply came or a JSONException from a malformed body.
            int errorCode = -1;
            try {
                step = request.send();
            } catch (RequestFailure e) {
                errorCode = e.code;
            } catch (Exception e) {
                WarpUtils.log("WARPLY_REQUEST_ERROR " + e);
            }
            // The posted lambda can capture only effectively final locals, so step and errorCode
            // are copied first.
            Callable<T> parse = step;
            int code = errorCode;
            // Posting through a Handler on the main looper makes the step, and therefore every
            // cache update and every receiver callback, run on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (parse == null) {
                    receiver.onFailure(code);
                    return;
                }
                T result;
                try {
                    // A JSON or database error inside the step is reported as -1, even though the
                    // server answered successfully.
                    result = parse.call();
                } catch (Exception e) {
                    WarpUtils.log("WARPLY_PARSE_ERROR " + e);
                    receiver.onFailure(-1);
                    return;
                }
                receiver.onSuccess(result);
            });
        });
    }

    /**
     * The "result" of the server's reply; a refused call throws its HTTP code.
     */
    @SuppressWarnings("unchecked")
    private static <J> J result(Call<ResponseBody> call) throws IOException, JSONException, RequestFailure {
        // A blocking call on the executor thread. For example, a 401 reply throws
        // RequestFailure(401), and a 200 reply with body {"result": [...]} returns that array.
        Response<ResponseBody> response = call.execute();
        if (!response.isSuccessful() || response.body() == null)
            throw new RequestFailure(response.code());
        // The unchecked cast is only checked where the caller assigns the value. A result of
        // another type throws ClassCastException inside send, which enqueue reports as -1, and a
        // body without "result" throws JSONException.
        return (J) new JSONObject(response.body().string()).get("result");
    }

    private static RequestBody body(JSONObject json) {
        return RequestBody.create(JSON, json.toString());
    }

    /**
     * The body of a context call, e.g. {"coupon": {"action": "user_coupons"}}.
     */
    private static RequestBody action(String key, String action) throws JSONException {
        return body(new JSONObject().put(key, new JSONObject().put("action", action)));
    }

    private static String bearer() {
        // The token is read on every call, so each request uses the pair stored last. The result
        // is null when the user is logged out.
        String accessToken = WarplyDBHelper.getInstance(mContext).getAuthValue(WarplyDBHelper.KEY_ACCESS_TOKEN);
        return accessToken != null ? "Bearer " + accessToken : null;
    }

    /**
     * The six loyalty headers in ApiService's order: date, bundle id, device id, channel, web id
     * and the signature, the SHA-256 of the api key and the date.
     */
    private static String[] loyaltyHeaders() throws Exception {
        // Seconds since the epoch. The same string goes into the date header and into the
        // signature, so the two always agree.
        String date = String.valueOf(System.currentTimeMillis() / 1000);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((mApiKey + date).getBytes(StandardCharsets.UTF_8));
        // %064x pads the positive BigInteger to 64 hex digits, keeping the leading zeros that a
        // plain toString(16) would drop. For example, a digest that starts with byte 0x0a still
        // starts with "0a".
        String signature = String.format("%064x", new BigInteger(1, digest));
        // The bundle id is "android:" followed by the package name, for example
        // "android:com.example.app". The array order must match the order of ApiService's
        // parameters.
        return new String[]{date, "android:" + mContext.getPackageName(),
                Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID),
                "mobile", mWebId, signature};
    }

    private interface Parser<T> {
        T parse(JSONObject json);
    }

    /**
     * One model for each object of the array.
     */
    private static <T> ArrayList<T> parse(JSONArray array, Parser<T> parser) throws JSONException {
        ArrayList<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws on any element that is not an object. That fails the whole
            // request with -1 rather than skipping the element.
            items.add(parser.parse(array.getJSONObject(i)));
        }
        return items;
    }

    private static <E> void replace(ArrayList<E> cache, ArrayList<E> items) {
        // Clearing and refilling in place keeps the list object that WarplyManagerHelper hands
        // out, so holders of that reference see the new contents.
        cache.clear();
        cache.addAll(items);
    }
}
