/*
 * Declares the loyalty HTTP endpoints for Retrofit, each returning an unexecuted
 * Call<ResponseBody> whose raw body the caller must parse. Most are POSTs that take the app UUID
 * as a path segment, a JSON RequestBody and the same six headers: loyalty-date, loyalty-bundle-id,
 * unique-device-id, channel, loyalty-web-id and loyalty-signature. The /oauth variants add an
 * Authorization header for a signed-in user, while the /api/mobile/v2 ones carry none. Many
 * methods post to one shared context path, so the operation each performs is set only by the body
 * its caller builds. getMapData is the only GET and sends no loyalty headers.
 */
package ly.warp.sdk.io.volley;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    // Get couponsets
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCouponsets(@Path("appUuid") String appUuid, @Body RequestBody data,
                                     @Header("loyalty-date") String loyaltyDate,
                                     @Header("loyalty-bundle-id") String loyaltyBundleId,
                                     @Header("unique-device-id") String uniqueDeviceId,
                                     @Header("channel") String channel,
                                     @Header("loyalty-web-id") String loyaltyWebId,
                                     @Header("loyalty-signature") String loyaltySignature);

    // Get user using partner credentials
    @Headers("Content-Type: application/json")
    @POST("/partners/oauth/{appUuid}/token")
    Call<ResponseBody> cosmoteUser(@Path("appUuid") String appUuid, @Body RequestBody data,
                                   @Header("loyalty-date") String loyaltyDate,
                                   @Header("loyalty-bundle-id") String loyaltyBundleId,
                                   @Header("unique-device-id") String uniqueDeviceId,
                                   @Header("channel") String channel,
                                   @Header("loyalty-web-id") String loyaltyWebId,
                                   @Header("loyalty-signature") String loyaltySignature,
                                   @Header("Authorization") String accessToken);

    // Verify partner user
    @Headers("Content-Type: application/json")
    @POST("/partners/cosmote/verify")
    Call<ResponseBody> verifyUser(@Body RequestBody data,
                                  @Header("loyalty-date") String loyaltyDate,
                                  @Header("loyalty-bundle-id") String loyaltyBundleId,
                                  @Header("unique-device-id") String uniqueDeviceId,
                                  @Header("channel") String channel,
                                  @Header("loyalty-web-id") String loyaltyWebId,
                                  @Header("loyalty-signature") String loyaltySignature);

    // Logout user
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/logout")
    Call<ResponseBody> logoutUser(@Path("appUuid") String appUuid, @Body RequestBody data,
                                  @Header("loyalty-date") String loyaltyDate,
                                  @Header("loyalty-bundle-id") String loyaltyBundleId,
                                  @Header("unique-device-id") String uniqueDeviceId,
                                  @Header("channel") String channel,
                                  @Header("loyalty-web-id") String loyaltyWebId,
                                  @Header("loyalty-signature") String loyaltySignature);

    // Logout user JWT
    @Headers("Content-Type: application/json")
    @POST("/user/v5/{appUuid}/logout")
    Call<ResponseBody> logoutUserJwt(@Path("appUuid") String appUuid, @Body RequestBody data,
                                     @Header("loyalty-date") String loyaltyDate,
                                     @Header("loyalty-bundle-id") String loyaltyBundleId,
                                     @Header("unique-device-id") String uniqueDeviceId,
                                     @Header("channel") String channel,
                                     @Header("loyalty-web-id") String loyaltyWebId,
                                     @Header("loyalty-signature") String loyaltySignature);

    // Get couponsets for an authorized user
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCouponsets(@Path("appUuid") String appUuid, @Body RequestBody data,
                                     @Header("loyalty-date") String loyaltyDate,
                                     @Header("loyalty-bundle-id") String loyaltyBundleId,
                                     @Header("unique-device-id") String uniqueDeviceId,
                                     @Header("channel") String channel,
                                     @Header("loyalty-web-id") String loyaltyWebId,
                                     @Header("loyalty-signature") String loyaltySignature,
                                     @Header("Authorization") String accessToken);

    // Get user coupons
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUserCoupons(@Path("appUuid") String appUuid, @Body RequestBody data,
                                      @Header("loyalty-date") String loyaltyDate,
                                      @Header("loyalty-bundle-id") String loyaltyBundleId,
                                      @Header("unique-device-id") String uniqueDeviceId,
                                      @Header("channel") String channel,
                                      @Header("loyalty-web-id") String loyaltyWebId,
                                      @Header("loyalty-signature") String loyaltySignature,
                                      @Header("Authorization") String accessToken);

    // Get the consumer's profile
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getConsumer(@Path("appUuid") String appUuid, @Body RequestBody data,
                                   @Header("loyalty-date") String loyaltyDate,
                                   @Header("loyalty-bundle-id") String loyaltyBundleId,
                                   @Header("unique-device-id") String uniqueDeviceId,
                                   @Header("channel") String channel,
                                   @Header("loyalty-web-id") String loyaltyWebId,
                                   @Header("loyalty-signature") String loyaltySignature,
                                   @Header("Authorization") String accessToken);

    // Get sharing history
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getSharingHistory(@Path("appUuid") String appUuid, @Body RequestBody data,
                                         @Header("loyalty-date") String loyaltyDate,
                                         @Header("loyalty-bundle-id") String loyaltyBundleId,
                                         @Header("unique-device-id") String uniqueDeviceId,
                                         @Header("channel") String channel,
                                         @Header("loyalty-web-id") String loyaltyWebId,
                                         @Header("loyalty-signature") String loyaltySignature,
                                         @Header("Authorization") String accessToken);

    // Get unified coupons and deal
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getUnifiedCoupons(@Path("appUuid") String appUuid, @Body RequestBody data,
                                         @Header("loyalty-date") String loyaltyDate,
                                         @Header("loyalty-bundle-id") String loyaltyBundleId,
                                         @Header("unique-device-id") String uniqueDeviceId,
                                         @Header("channel") String channel,
                                         @Header("loyalty-web-id") String loyaltyWebId,
                                         @Header("loyalty-signature") String loyaltySignature,
                                         @Header("Authorization") String accessToken);

    // Get merchants
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getMerchants(@Path("appUuid") String appUuid, @Body RequestBody data,
                                    @Header("loyalty-date") String loyaltyDate,
                                    @Header("loyalty-bundle-id") String loyaltyBundleId,
                                    @Header("unique-device-id") String uniqueDeviceId,
                                    @Header("channel") String channel,
                                    @Header("loyalty-web-id") String loyaltyWebId,
                                    @Header("loyalty-signature") String loyaltySignature);

    // Get campaigns
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCampaigns(@Path("appUuid") String appUuid, @Body RequestBody data,
                                    @Header("loyalty-date") String loyaltyDate,
                                    @Header("loyalty-bundle-id") String loyaltyBundleId,
                                    @Header("unique-device-id") String uniqueDeviceId,
                                    @Header("channel") String channel,
                                    @Header("loyalty-web-id") String loyaltyWebId,
                                    @Header("loyalty-signature") String loyaltySignature);

    // Get map data
    @GET("/partners/cosmote/{env}/map_data/")
    Call<ResponseBody> getMapData(@Path("env") String env, @Query("language") String language);

    /**
     * Posts to the same public context path with the same headers as getCampaigns and getMerchants
     * and no Authorization, so the body alone decides that availability is requested.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/mobile/v2/{appUuid}/context/")
    Call<ResponseBody> getCampaignsAvailability(@Path("appUuid") String appUuid,
                                                @Body RequestBody data,
                                                @Header("loyalty-date") String loyaltyDate,
                                                @Header("loyalty-bundle-id") String loyaltyBundleId,
                                                @Header("unique-device-id") String uniqueDeviceId,
                                                @Header("channel") String channel,
                                                @Header("loyalty-web-id") String loyaltyWebId,
                                                @Header("loyalty-signature") String loyaltySignature);

    /**
     * Counterpart of getCampaigns for a signed-in user: it posts to the /oauth context path, which
     * has no trailing slash, and adds the Authorization header.
     */
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getCampaignsPersonalized(@Path("appUuid") String appUuid, @Body RequestBody data,
                                                @Header("loyalty-date") String loyaltyDate,
                                                @Header("loyalty-bundle-id") String loyaltyBundleId,
                                                @Header("unique-device-id") String uniqueDeviceId,
                                                @Header("channel") String channel,
                                                @Header("loyalty-web-id") String loyaltyWebId,
                                                @Header("loyalty-signature") String loyaltySignature,
                                                @Header("Authorization") String accessToken);


    /**
     * Shares its path and headers with every other /oauth context call, so the market pass request
     * differs from them only by its JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getMarketPassDetails(@Path("appUuid") String appUuid, @Body RequestBody data,
                                            @Header("loyalty-date") String loyaltyDate,
                                            @Header("loyalty-bundle-id") String loyaltyBundleId,
                                            @Header("unique-device-id") String uniqueDeviceId,
                                            @Header("channel") String channel,
                                            @Header("loyalty-web-id") String loyaltyWebId,
                                            @Header("loyalty-signature") String loyaltySignature,
                                            @Header("Authorization") String accessToken);


    // Send telematics data
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> sendTelematicsData(@Path("appUuid") String appUuid, @Body RequestBody data,
                                          @Header("loyalty-date") String loyaltyDate,
                                          @Header("loyalty-bundle-id") String loyaltyBundleId,
                                          @Header("unique-device-id") String uniqueDeviceId,
                                          @Header("channel") String channel,
                                          @Header("loyalty-web-id") String loyaltyWebId,
                                          @Header("loyalty-signature") String loyaltySignature,
                                          @Header("Authorization") String accessToken);

    // Cancel unified coupon
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> cancelUnifiedCoupon(@Path("appUuid") String appUuid, @Body RequestBody data,
                                           @Header("loyalty-date") String loyaltyDate,
                                           @Header("loyalty-bundle-id") String loyaltyBundleId,
                                           @Header("unique-device-id") String uniqueDeviceId,
                                           @Header("channel") String channel,
                                           @Header("loyalty-web-id") String loyaltyWebId,
                                           @Header("loyalty-signature") String loyaltySignature,
                                           @Header("Authorization") String accessToken);

    // Get Telematics history
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getTelematicsHistory(@Path("appUuid") String appUuid, @Body RequestBody data,
                                            @Header("loyalty-date") String loyaltyDate,
                                            @Header("loyalty-bundle-id") String loyaltyBundleId,
                                            @Header("unique-device-id") String uniqueDeviceId,
                                            @Header("channel") String channel,
                                            @Header("loyalty-web-id") String loyaltyWebId,
                                            @Header("loyalty-signature") String loyaltySignature,
                                            @Header("Authorization") String accessToken);

    // Get Trip metrics
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> getTripMetrics(@Path("appUuid") String appUuid, @Body RequestBody data,
                                      @Header("loyalty-date") String loyaltyDate,
                                      @Header("loyalty-bundle-id") String loyaltyBundleId,
                                      @Header("unique-device-id") String uniqueDeviceId,
                                      @Header("channel") String channel,
                                      @Header("loyalty-web-id") String loyaltyWebId,
                                      @Header("loyalty-signature") String loyaltySignature,
                                      @Header("Authorization") String accessToken);

    // Rate trip
    @Headers("Content-Type: application/json")
    @POST("/oauth/{appUuid}/context")
    Call<ResponseBody> rateTrip(@Path("appUuid") String appUuid, @Body RequestBody data,
                                @Header("loyalty-date") String loyaltyDate,
                                @Header("loyalty-bundle-id") String loyaltyBundleId,
                                @Header("unique-device-id") String uniqueDeviceId,
                                @Header("channel") String channel,
                                @Header("loyalty-web-id") String loyaltyWebId,
                                @Header("loyalty-signature") String loyaltySignature,
                                @Header("Authorization") String accessToken);
}
