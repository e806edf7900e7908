/*
 * Declares the app's server endpoints as Retrofit calls, which ApiClient turns into working
 * implementations. Every method except the last is a GET, and its options map becomes the query
 * string of a path resolved against the service's base URL; for example, a base ending in
 * "api/v1/" turns login.html into "api/v1/login.html". The type parameter of each Call names the
 * class Gson parses the response body into.
 */
package com.altevo.network;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import com.altevo.network.result.CarTypesResult;
import com.altevo.network.result.ContentResult;
import com.altevo.network.result.NotificationResult;
import com.altevo.network.result.OnRideResult;
import com.altevo.network.result.RequestResult;
import com.altevo.network.result.ReviewResult;
import com.altevo.network.result.RideResult;
import com.altevo.network.result.RideReviewResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.network.result.UserResult;

import java.util.Map;

public interface ApiService {

    // Define all api calls

    /**
     * Common Apis
     **/

    @GET("carTypes.html")
    Call<CarTypesResult> getCarTypes(
            @QueryMap Map<String, String> options
    );

    @GET("updateLanguage.html")
    Call<SimpleResult> updateLanguage(
            @QueryMap Map<String, String> options
    );

    /**
     * requestCode and verifyCode both parse into UserResult, the same type that login returns.
     */
    @GET("requestCode.html")
    Call<UserResult> requestCode(
            @QueryMap Map<String, String> options
    );

    @GET("verifyCode.html")
    Call<UserResult> verifyCode(
            @QueryMap Map<String, String> options
    );

    @GET("submitFeedback.html")
    Call<SimpleResult> submitFeedback(
            @QueryMap Map<String, String> options
    );

    /**
     * NotificationsFragment passes an empty map, so this request carries no query parameters.
     */
    @GET("notifications.html")
    Call<NotificationResult> getNotifications(
            @QueryMap Map<String, String> options
    );

    /**
     * Parses into the same NotificationResult class as the full notification list.
     */
    @GET("notificationsCount.html")
    Call<NotificationResult> getNotificationsCount(
            @QueryMap Map<String, String> options
    );

    /**
     * NotificationsFragment sends the push notification id under the key "id" and only logs the
     * reply.
     */
    @GET("notificationRead.html")
    Call<SimpleResult> markNotificationRead(
            @QueryMap Map<String, String> options
    );

    /**
     * User Apis
     **/

    @GET("registration.html")
    Call<SimpleResult> register(
            @QueryMap Map<String, String> options
    );

    @GET("facebookRegistration.html")
    Call<SimpleResult> registerWithFacebook(
            @QueryMap Map<String, String> options
    );

    @GET("login.html")
    Call<UserResult> login(
            @QueryMap Map<String, String> options
    );

    @GET("facebookLogin.html")
    Call<UserResult> loginWithFacebook(
            @QueryMap Map<String, String> options
    );

    @GET("editProfile.html")
    Call<UserResult> editProfile(
            @QueryMap Map<String, String> options
    );

    @GET("editProfileID.html")
    Call<UserResult> editProfileId(
            @QueryMap Map<String, String> options
    );

    @GET("sendResetPasswordLink.html")
    Call<SimpleResult> sendResetPasswordLink(
            @QueryMap Map<String, String> options
    );

    @GET("changePassword.html")
    Call<SimpleResult> changePassword(
            @QueryMap Map<String, String> options
    );

    @GET("logout.html")
    Call<SimpleResult> logout(
            @QueryMap Map<String, String> options
    );

    /**
     * Ride Apis
     **/

    @GET("addUpdateVehicle.html")
    Call<SimpleResult> addOrUpdateVehicle(
            @QueryMap Map<String, String> options
    );

    @GET("addUpdateDrivingLicense.html")
    Call<SimpleResult> addOrUpdateDrivingLicense(
            @QueryMap Map<String, String> options
    );

    /**
     * Setting a ride preference returns a RequestResult, the same type as the request list below.
     */
    @GET("addUpdateRideSetting.html")
    Call<RequestResult> addOrUpdateRideSetting(
            @QueryMap Map<String, String> options
    );

    @GET("listMyRequest.html")
    Call<RequestResult> getMyRequests(
            @QueryMap Map<String, String> options
    );

    /**
     * matchingRide, myRides and myTransactions all parse into RideResult.
     */
    @GET("matchingRide.html")
    Call<RideResult> getMatchingRide(
            @QueryMap Map<String, String> options
    );

    @GET("myRides.html")
    Call<RideResult> getMyRides(
            @QueryMap Map<String, String> options
    );

    @GET("requestRide.html")
    Call<SimpleResult> requestRide(
            @QueryMap Map<String, String> options
    );

    @GET("driverCancelRide.html")
    Call<SimpleResult> cancelRideByDriver(
            @QueryMap Map<String, String> options
    );

    @GET("riderCancelRide.html")
    Call<SimpleResult> cancelRideByRider(
            @QueryMap Map<String, String> options
    );

    @GET("reportTrip.html")
    Call<SimpleResult> reportTrip(
             @QueryMap Map<String, String> options
    );

    @GET("updateRideStatus.html")
    Call<SimpleResult> updateRideStatus(
            @QueryMap Map<String, String> options
    );

    @GET("acceptDeclineRequest.html")
    Call<SimpleResult> acceptOrDeclineRequest(
            @QueryMap Map<String, String> options
    );

    @GET("startRide.html")
    Call<SimpleResult> startRide(
              @QueryMap Map<String, String> options
    );

    @GET("updateNotification.html")
    Call<SimpleResult> updateNotification(
              @QueryMap Map<String, String> options
    );

    /**
     * ReviewsFragment sends the stored user id under the key "userId".
     */
    @GET("viewReviews.html")
    Call<ReviewResult> getReviews(
               @QueryMap Map<String, String> options
    );

    @GET("reviewsByRide.html")
    Call<RideReviewResult> getReviewsByRide(
               @QueryMap Map<String, String> options
    );

    @GET("rateUser.html")
    Call<SimpleResult> rateUser(
               @QueryMap Map<String, String> options
    );

    @GET("myTransactions.html")
    Call<RideResult> getMyTransactions(
           @QueryMap Map<String, String> options
    );

    @GET("page.html")
    Call<ContentResult> getPage(
        @QueryMap Map<String, String> options
    );

    @GET("onRideStatus.html")
    Call<OnRideResult> getOnRideStatus(
          @QueryMap Map<String, String> options
    );


    @FormUrlEncoded
    @POST("j_spring_security_check")
    Call<Void> springSecurityCheck(
            @FieldMap Map<String, String> options
    );
}
