package com.altevo.network;

import b.b_2;
import b.b.d;
import b.b.e;
import b.b.f;
import b.b.n;
import b.b.t;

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

/**
 * Every endpoint takes its parameters as one String-to-String map, so callers convert numbers to
 * text first, as ReviewsFragment does with userId. The paths are relative and resolve against the
 * base URL the service was built with.
 */
public interface ApiService {

    // Define all api calls

    /**
     * Common Apis
     **/

    @f(a = "carTypes.html")
    b_2<CarTypesResult> getCarTypes(
            @t Map<String, String> options
    );

    @f(a = "updateLanguage.html")
    b_2<SimpleResult> updateLanguage(
            @t Map<String, String> options
    );

    @f(a = "requestCode.html")
    b_2<UserResult> requestCode(
            @t Map<String, String> options
    );

    @f(a = "verifyCode.html")
    b_2<UserResult> verifyCode(
            @t Map<String, String> options
    );

    @f(a = "submitFeedback.html")
    b_2<SimpleResult> submitFeedback(
            @t Map<String, String> options
    );

    @f(a = "notifications.html")
    b_2<NotificationResult> getNotifications(
            @t Map<String, String> options
    );

    /**
     * Shares NotificationResult with getNotifications, so both responses are parsed into the same
     * model.
     */
    @f(a = "notificationsCount.html")
    b_2<NotificationResult> getNotificationsCount(
            @t Map<String, String> options
    );

    /**
     * Expects the push notification id under the "id" key, which is how
     * NotificationsFragment.markAsRead sends it.
     */
    @f(a = "notificationRead.html")
    b_2<SimpleResult> markNotificationRead(
            @t Map<String, String> options
    );

    /**
     * User Apis
     **/

    @f(a = "registration.html")
    b_2<SimpleResult> register(
            @t Map<String, String> options
    );

    @f(a = "facebookRegistration.html")
    b_2<SimpleResult> registerWithFacebook(
            @t Map<String, String> options
    );

    @f(a = "login.html")
    b_2<UserResult> login(
            @t Map<String, String> options
    );

    @f(a = "facebookLogin.html")
    b_2<UserResult> loginWithFacebook(
            @t Map<String, String> options
    );

    @f(a = "editProfile.html")
    b_2<UserResult> editProfile(
            @t Map<String, String> options
    );

    @f(a = "editProfileID.html")
    b_2<UserResult> editProfileId(
            @t Map<String, String> options
    );

    @f(a = "sendResetPasswordLink.html")
    b_2<SimpleResult> sendResetPasswordLink(
            @t Map<String, String> options
    );

    @f(a = "changePassword.html")
    b_2<SimpleResult> changePassword(
            @t Map<String, String> options
    );

    @f(a = "logout.html")
    b_2<SimpleResult> logout(
            @t Map<String, String> options
    );

    /**
     * Ride Apis
     **/

    @f(a = "addUpdateVehicle.html")
    b_2<SimpleResult> addOrUpdateVehicle(
            @t Map<String, String> options
    );

    @f(a = "addUpdateDrivingLicense.html")
    b_2<SimpleResult> addOrUpdateDrivingLicense(
            @t Map<String, String> options
    );

    @f(a = "addUpdateRideSetting.html")
    b_2<RequestResult> addOrUpdateRideSetting(
            @t Map<String, String> options
    );

    @f(a = "listMyRequest.html")
    b_2<RequestResult> getMyRequests(
            @t Map<String, String> options
    );

    @f(a = "matchingRide.html")
    b_2<RideResult> getMatchingRide(
            @t Map<String, String> options
    );

    @f(a = "myRides.html")
    b_2<RideResult> getMyRides(
            @t Map<String, String> options
    );

    @f(a = "requestRide.html")
    b_2<SimpleResult> requestRide(
            @t Map<String, String> options
    );

    @f(a = "driverCancelRide.html")
    b_2<SimpleResult> cancelRideByDriver(
            @t Map<String, String> options
    );

    @f(a = "riderCancelRide.html")
    b_2<SimpleResult> cancelRideByRider(
            @t Map<String, String> options
    );

    @f(a = "reportTrip.html")
    b_2<SimpleResult> reportTrip(
             @t Map<String, String> options
    );

    @f(a = "updateRideStatus.html")
    b_2<SimpleResult> updateRideStatus(
            @t Map<String, String> options
    );

    @f(a = "acceptDeclineRequest.html")
    b_2<SimpleResult> acceptOrDeclineRequest(
            @t Map<String, String> options
    );

    @f(a = "startRide.html")
    b_2<SimpleResult> startRide(
              @t Map<String, String> options
    );

    @f(a = "updateNotification.html")
    b_2<SimpleResult> updateNotification(
              @t Map<String, String> options
    );

    /**
     * ReviewsFragment calls this with a "userId" entry only.
     */
    @f(a = "viewReviews.html")
    b_2<ReviewResult> getReviews(
               @t Map<String, String> options
    );

    @f(a = "reviewsByRide.html")
    b_2<RideReviewResult> getReviewsByRide(
               @t Map<String, String> options
    );

    @f(a = "rateUser.html")
    b_2<SimpleResult> rateUser(
               @t Map<String, String> options
    );

    /**
     * Transactions are parsed as RideResult, the same model used by the ride lists.
     */
    @f(a = "myTransactions.html")
    b_2<RideResult> getMyTransactions(
           @t Map<String, String> options
    );

    @f(a = "page.html")
    b_2<ContentResult> getPage(
        @t Map<String, String> options
    );

    @f(a = "onRideStatus.html")
    b_2<OnRideResult> getOnRideStatus(
          @t Map<String, String> options
    );


    /**
     * The only endpoint here with different method and parameter annotations and no ".html"
     * suffix. Its Void type means no response model is parsed.
     */
    @e
    @n(a = "j_spring_security_check")
    b_2<Void> springSecurityCheck(
            @d Map<String, String> options
    );
}
