/*
 * Part of the stand-in for the app's backend, live-tracking socket, media store and Google Maps
 * web services (see StubServer). This class is the backend: the API under /api/v1/ and /api/ that
 * ApiService and ApiClient talk to. Not the real service: it keeps users, rides, bookings,
 * requests, reviews and notifications in memory and answers each call from what the app sent and
 * what it holds. StubServer routes the HTTP requests here.
 */
package com.altevo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public method is synchronized on the instance, so the lists, the session map and nextId are
 * touched by one call at a time. One counter, nextId, numbers users, vehicles, licences, settings,
 * rides, bookings, requests and notifications alike, so no two of these objects share an id. The
 * test accessors return new lists that hold the same live objects.
 */
public class Backend {

    /** An answer: HTTP status, JSON body (null for none) and an optional Set-Cookie value. */
    public static class Reply {
        public final int status;
        public final JsonObject body;
        /**
         * Only securityCheck sets a cookie; every other reply passes null here.
         */
        public final String setCookie;

        Reply(int status, JsonObject body, String setCookie) {
            this.status = status;
            this.body = body;
            this.setCookie = setCookie;
        }
    }

    /**
     * hasPassword stays false for an account made only through Facebook sign-up. facebookTokens
     * gathers every token registered for the account, and securityCheck and facebookLogin accept
     * any one of them.
     */
    public static class User {
        public int id;
        public String email = "", password = "";
        public final Set<String> facebookTokens = new LinkedHashSet<>();
        public boolean hasPassword;
        public String firstName = "", lastName = "", gender = "", dob = "";
        public String profilePic = "NO_PIC.png";
        public String contactNumber = "", countryCode = "";
        public boolean phoneVerified;
        /**
         * verificationCode is the pending code and is cleared once verifyCode succeeds.
         * lastVerificationCode keeps the latest code issued so tests can read it after
         * verification.
         */
        public String verificationCode, lastVerificationCode;
        public String idCard = "NO_IMG.png", idCardNumber = "", idCardExpiryDate = "";
        public String nationality = "", city = "", state = "";
        public String lang = "en", deviceId = "", notificationToken = "";
        /**
         * These are running totals kept by rateUser; ratingValue divides one by the other to get
         * the average.
         */
        public int ratingSum, reviewCount;
        public License license;
        public Vehicle vehicle;
    }

    public static class License {
        public int id;
        public String image = "", fullName = "", number = "", expirationDate = "";
    }

    public static class Vehicle {
        public int id, capacity, carTypeId, makeYear;
        public String model = "", brandName = "", plateNumber = "";
        public String frontImage = "", fullImage = "", backImage = "", sideImage = "";
    }

    /**
     * match sums the prices of the points after the pickup index up to the dropoff index. A
     * point's price is therefore what is charged for travelling into that point from the one
     * before it.
     */
    public static class MapPoint {
        public String address;
        public double latitude, longitude;
        public String distance, minutes;
        public double price;
    }

    /**
     * rideType "O" is a driver's offer and "R" a rider's request. flexibility is in minutes.
     * leavingDate and leavingTime are kept as strings: the date as sent or ISO year-month-day, the
     * time normalised to HH:mm:ss by time().
     */
    public static class RideSetting {
        public int id, userId, seats, flexibility;
        public String rideType;
        public String pickupAddress, dropoffAddress;
        public double pickupLatitude, pickupLongitude, dropoffLatitude, dropoffLongitude;
        public String leavingDate, leavingTime;
        public String acPreference, musicPreference, genderPreference;
        public final List<MapPoint> mapPoints = new ArrayList<>();
    }

    /** A driver's offer. */
    public static class Ride {
        /**
         * occupiedSeats rises when a request is accepted and falls when an on-board rider cancels.
         * status is SCHEDULED, STARTED, COMPLETED or CANCELLED; live() treats only the first two
         * as open.
         */
        public int id, driverId, totalSeats, occupiedSeats;
        public RideSetting setting;
        public String status = "SCHEDULED";
    }

    /** A rider's trip (rideRiderId): a request looking for a ride, or a booking on one. */
    public static class Booking {
        /**
         * rideId stays 0 until a driver accepts. Ids start at 1, so 0 names no ride. status moves
         * through PENDING, ACCEPTED, PICKED and DROPPED, or ends in CANCELLED; a driver's cancel
         * returns it to PENDING.
         */
        public int id, riderId, seats;
        public RideSetting setting;
        public int rideId;
        public String estimatedCost = "0";
        public String status = "PENDING";
    }

    /** A rider's request to join a ride. */
    public static class RideRequest {
        /**
         * bookingId points to the rider's Booking. The status is PENDING, ACCEPTED, DECLINED or
         * CANCELLED.
         */
        public int id, rideId, bookingId;
        public String estimatedCost;
        public String status = "PENDING";
    }

    public static class Review {
        /**
         * reviewer and reviewee are user ids, and rating is 1 to 5 as checked by rateUser.
         */
        public int rideId, reviewer, reviewee, rating;
        public String comment;
        public LocalDateTime createdAt;
    }

    /**
     * type copies the payload's notificationId, so notificationList can filter without parsing the
     * payload. viewed is set only by markRead.
     */
    public static class Notification {
        public int id, userId;
        public String type;
        public JsonObject payload;
        public LocalDateTime createdAt;
        public boolean viewed;
    }

    /**
     * Each row is id, name and seat capacity, kept as strings and parsed by carTypes.
     */
    private static final String[][] CAR_TYPES = {
            {"1", "Sedan", "4"}, {"2", "Hatchback", "4"}, {"3", "SUV", "6"}, {"4", "Van", "8"}};
    /**
     * Each row is page id, language and HTML. The English row of each id comes before its Spanish
     * row, and page() relies on that order for its fallback.
     */
    private static final String[][] PAGES = {
            {"1", "en", "<h2>About us</h2><p>Share your ride with people going your way.</p>"},
            {"1", "es", "<h2>Sobre nosotros</h2><p>Comparte tu viaje con quien va en tu misma direccion.</p>"},
            {"2", "en", "<h2>Terms and conditions</h2><p>Drivers offer seats on their own trips and riders share the cost. Be on time, be polite, and rate each other honestly.</p>"},
            {"2", "es", "<h2>Terminos y condiciones</h2><p>Los conductores ofrecen asientos en sus propios viajes y los pasajeros comparten el costo. Sea puntual, amable y califique con honestidad.</p>"},
            {"3", "en", "<h2>Privacy policy</h2><p>Your profile and trips are shown only to the people you ride with.</p>"},
            {"3", "es", "<h2>Politica de privacidad</h2><p>Su perfil y sus viajes solo se muestran a las personas con quienes viaja.</p>"}};
    /**
     * The same radius bounds both the pickup search and the dropoff search in match.
     */
    private static final double MATCH_RADIUS_KM = 5.0;
    /**
     * Captures the session value up to the next semicolon or whitespace, wherever JSESSIONID
     * appears in the Cookie header.
     */
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");
    /**
     * These names are answered without a session, so their handlers may get a null user.
     * updateLanguage and updateNotification check for that, and logout works with only a deviceId.
     */
    private static final Set<String> PUBLIC = new LinkedHashSet<>(java.util.Arrays.asList(
            "login", "facebookLogin", "registration", "facebookRegistration", "sendResetPasswordLink",
            "page", "carTypes", "updateLanguage", "logout", "updateNotification", "j_spring_security_check"));
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    /**
     * Maps a session id to a user id. Only logout removes an entry, so one user may hold several
     * live sessions.
     */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<RideSetting> settings = new ArrayList<>();
    private final List<Ride> rides = new ArrayList<>();
    private final List<Booking> bookings = new ArrayList<>();
    private final List<RideRequest> requests = new ArrayList<>();
    private final List<Review> reviews = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    /**
     * Reports and feedback are stored as plain string maps that only the test accessors read.
     */
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /**
     * Starts at 1, so 0 can serve as "none" (Booking.rideId, markRead with no id).
     */
    private int nextId = 1;

    // ---------------------------------------------------------------- accessors for tests

    public synchronized String lastVerificationCode(String phone) {
        // Matches by digits only. The queried phone must end with a user's stored number, so a
        // number sent with its country code still finds a user stored without it. For example,
        // "+34 600-111-222" becomes "34600111222", which ends with "600111222". Users without a
        // stored number are skipped, and the first match in registration order wins.
        String digits = phone.replaceAll("\\D", "");
        for (User u : users) {
            String own = u.contactNumber.replaceAll("\\D", "");
            if (!own.isEmpty() && digits.endsWith(own)) {
                return u.lastVerificationCode;
            }
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized List<Ride> rides() {
        return new ArrayList<>(rides);
    }

    public synchronized List<Booking> bookings() {
        return new ArrayList<>(bookings);
    }

    public synchronized List<RideRequest> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Review> reviews() {
        return new ArrayList<>(reviews);
    }

    public synchronized List<Notification> notifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---------------------------------------------------------------- dispatch

    /**
     * Answers one API call. name is the path after /api/ or /api/v1/ without ".html", params the
     * decoded query (or form) parameters, cookie the Cookie header (may be null).
     */
    public synchronized Reply handle(String name, Map<String, String> params, String cookie) {
        // A cookie that names an unknown or logged-out session counts as no session.
        String sessionId = sessionId(cookie);
        User me = null;
        if (sessionId != null && sessions.containsKey(sessionId)) {
            me = user(sessions.get(sessionId));
        }
        // This refusal comes before the switch, so every handler outside PUBLIC can assume me is
        // non-null. The 401 still carries a JSON failure body.
        if (me == null && !PUBLIC.contains(name)) {
            return new Reply(401, fail("Session expired, please sign in again"), null);
        }
        // notifications and notificationsCount share one handler. myTransactions reuses myRides
        // with a null date, which selects history instead of upcoming trips.
        switch (name) {
            case "j_spring_security_check": return securityCheck(params);
            case "registration": return json(register(params, false));
            case "facebookRegistration": return json(register(params, true));
            case "login": return json(login(params));
            case "facebookLogin": return json(facebookLogin(params));
            case "requestCode": return json(requestCode(me, params));
            case "verifyCode": return json(verifyCode(me, params));
            case "editProfile": return json(editProfile(me, params));
            case "editProfileID": return json(editProfileId(me, params));
            case "addUpdateVehicle": return json(updateVehicle(me, params));
            case "addUpdateDrivingLicense": return json(updateLicense(me, params));
            case "carTypes": return json(carTypes());
            case "sendResetPasswordLink": return json(resetPassword(params));
            case "changePassword": return json(changePassword(me, params));
            case "logout": return json(logout(me, sessionId, params));
            case "updateLanguage": return json(updateLanguage(me, params));
            case "updateNotification": return json(updateNotification(me, params));
            case "page": return json(page(params));
            case "submitFeedback": return json(submitFeedback(me, params));
            case "addUpdateRideSetting": return json(saveRideSetting(me, params));
            case "matchingRide": return json(matchingRides(me, params));
            case "requestRide": return json(requestRide(me, params));
            case "listMyRequest": return json(myRequests(me));
            case "acceptDeclineRequest": return json(acceptDecline(me, params));
            case "myRides": return json(myRides(me, params.get("date")));
            case "myTransactions": return json(myRides(me, null));
            case "startRide": return json(startRide(me, params));
            case "onRideStatus": return json(onRideStatus(me, params));
            case "updateRideStatus": return json(updateRideStatus(me, params));
            case "driverCancelRide": return json(driverCancel(me, params));
            case "riderCancelRide": return json(riderCancel(me, params));
            case "reportTrip": return json(report(me, params));
            case "rateUser": return json(rateUser(me, params));
            case "viewReviews": return json(viewReviews(params));
            case "reviewsByRide": return json(reviewsByRide(params));
            case "notifications":
            case "notificationsCount": return json(notificationList(me, params));
            case "notificationRead": return json(notificationRead(me, params));
            // Names not listed get HTTP 404 with a failure body; every listed name answers HTTP
            // 200.
            default: return new Reply(404, fail("Unknown endpoint " + name), null);
        }
    }

    // ---------------------------------------------------------------- account

    private Reply securityCheck(Map<String, String> params) {
        // j_password is accepted if it equals the stored password of an account that has one, or
        // any Facebook token registered to that account. The answer is always HTTP 200 with no
        // body, so the only sign of success is the Set-Cookie value.
        User u = byEmail(params.get("j_username"));
        String secret = str(params.get("j_password"));
        if (u == null || secret.isEmpty()
                || !((u.hasPassword && u.password.equals(secret)) || u.facebookTokens.contains(secret))) {
            log("cookie login refused for " + params.get("j_username"));
            return new Reply(200, null, null);
        }
        // The id is two random longs in hex. Long.toHexString drops leading zeros, so the length
        // can vary. Sessions already held by the user are kept.
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(id, u.id);
        log("session for user " + u.id + " (" + u.email + ")");
        // Path=/ makes the client send the cookie on every path, covering both /api/ and /api/v1/.
        return new Reply(200, null, "JSESSIONID=" + id + "; Path=/");
    }

    /**
     * Handles both plain and Facebook sign-up. The checks run in order (email shape, phone, then
     * the rules for the mode), and the first failure returns before anything is stored. A Facebook
     * sign-up for an existing email with no password reuses that account: it adds the new token
     * and overwrites the names and gender. A plain sign-up never reuses an account. Either way the
     * phone is reset to unverified and a fresh code is issued, so login answers code 12 until
     * verifyCode succeeds.
     */
    private JsonObject register(Map<String, String> p, boolean facebook) {
        String email = str(p.get("email")).trim();
        String token = str(p.get("accessToken"));
        // The lookup runs before the email is validated. byEmail ignores case, but the stored
        // email keeps the case it was sent in, trimmed.
        User u = byEmail(email);
        if (email.isEmpty() || !email.contains("@")) {
            return fail("Please enter a valid email address");
        }
        if (str(p.get("contactNumber")).isEmpty()) {
            return fail("Please enter your mobile number");
        }
        if (facebook) {
            if (token.isEmpty()) {
                return fail("Facebook sign-in failed");
            }
            // the same Facebook user coming back with a new token
            if (u != null && u.hasPassword) {
                return fail("This email is already registered");
            }
        } else {
            if (u != null) {
                return fail("This email is already registered");
            }
            // Length is counted on the raw value, spaces included. A missing verifyPassword never
            // equals the password, so the check fails.
            if (str(p.get("password")).length() < 6) {
                return fail("The password must have at least 6 characters");
            }
            if (!str(p.get("password")).equals(p.get("verifyPassword"))) {
                return fail("The passwords do not match");
            }
        }
        if (u == null) {
            u = new User();
            u.id = nextId++;
            u.email = email;
            users.add(u);
        }
        if (facebook) {
            u.facebookTokens.add(token);
            u.firstName = str(p.get("firstName"));
            u.lastName = str(p.get("lastName"));
            u.gender = str(p.get("gender"));
            if (!str(p.get("profilePic")).isEmpty()) {
                u.profilePic = p.get("profilePic");
            }
        } else {
            // The password is stored exactly as sent, without trimming, and login compares it
            // exactly.
            u.password = p.get("password");
            u.hasPassword = true;
        }
        u.contactNumber = str(p.get("contactNumber"));
        u.countryCode = str(p.get("countryCode"));
        u.phoneVerified = false;
        // device() overwrites deviceId, the push token and the language only with non-blank
        // values.
        device(u, p);
        newVerificationCode(u);
        log("registered user " + u.id + " " + u.email + (facebook ? " (Facebook)" : ""));
        return success("Registration successful. Please verify your mobile number.");
    }

    private JsonObject login(Map<String, String> p) {
        User u = byEmail(p.get("email"));
        // A Facebook-only account has hasPassword false and is refused here even with a matching
        // email.
        if (u == null || !u.hasPassword || !u.password.equals(p.get("password"))) {
            return fail("Invalid email or password");
        }
        return loggedIn(u, p);
    }

    private JsonObject facebookLogin(Map<String, String> p) {
        String token = str(p.get("accessToken"));
        User found = null;
        // Scans every user and keeps the last match. An empty token matches nobody. A miss answers
        // code 17, unlike the code 0 of other failures.
        for (User u : users) {
            if (!token.isEmpty() && u.facebookTokens.contains(token)) {
                found = u;
            }
        }
        if (found == null) {
            return fail(17, "This Facebook account is not registered yet");
        }
        return loggedIn(found, p);
    }

    /**
     * Device details are recorded even when the phone is unverified. An unverified account gets
     * success false and code 12 but still receives its data. No session is made here: sessions
     * come only from j_spring_security_check.
     */
    private JsonObject loggedIn(User u, Map<String, String> p) {
        device(u, p);
        if (!u.phoneVerified) {
            JsonObject r = fail(12, "Please verify your mobile number");
            r.add("data", userJson(u));
            return r;
        }
        JsonObject r = success("Welcome back");
        r.add("data", userJson(u));
        return r;
    }

    private JsonObject requestCode(User me, Map<String, String> p) {
        // The new code replaces the pending one, so any earlier code stops working. The phone
        // parameter is only echoed in the message and is not stored.
        newVerificationCode(me);
        JsonObject r = success("A verification code was sent to " + str(p.get("phone")));
        r.add("data", userJson(me));
        return r;
    }

    private JsonObject verifyCode(User me, Map<String, String> p) {
        String code = str(p.get("code")).trim();
        // The input is trimmed before the compare. With no pending code (never issued or already
        // used) every input fails.
        if (me.verificationCode == null || !me.verificationCode.equals(code)) {
            return fail("Invalid verification code");
        }
        me.phoneVerified = true;
        // Clearing the code means it cannot verify twice. A non-blank phone parameter then
        // replaces the stored number.
        me.verificationCode = null;
        me.contactNumber = or(p.get("phone"), me.contactNumber);
        JsonObject r = success("Mobile number verified");
        r.add("data", userJson(me));
        return r;
    }

    private JsonObject editProfile(User me, Map<String, String> p) {
        // or() keeps the old value when a parameter is missing or blank, so these fields can be
        // changed but never cleared, and new values are stored trimmed.
        me.firstName = or(p.get("firstName"), me.firstName);
        me.lastName = or(p.get("lastName"), me.lastName);
        me.gender = or(p.get("gender"), me.gender);
        me.profilePic = or(p.get("profilePic"), me.profilePic);
        me.dob = or(p.get("dob"), me.dob);
        JsonObject r = success("Profile updated");
        r.add("data", userJson(me));
        return r;
    }

    private JsonObject editProfileId(User me, Map<String, String> p) {
        // The request's photo, number and expiryDate parameters fill the ID card fields.
        me.idCard = or(p.get("photo"), me.idCard);
        me.idCardNumber = or(p.get("number"), me.idCardNumber);
        me.idCardExpiryDate = or(p.get("expiryDate"), me.idCardExpiryDate);
        JsonObject r = success("ID card details updated");
        r.add("data", userJson(me));
        return r;
    }

    private JsonObject updateVehicle(User me, Map<String, String> p) {
        // The vehicle is created with a fresh id on the first call, and later calls update that
        // same object.
        boolean isNew = me.vehicle == null;
        if (isNew) {
            me.vehicle = new Vehicle();
            me.vehicle.id = nextId++;
        }
        Vehicle v = me.vehicle;
        // num keeps the old value when the parameter is missing or not a number. A decimal is
        // truncated: "4.0" gives 4.
        v.capacity = num(p.get("capacity"), v.capacity);
        v.carTypeId = num(p.get("carTypeId"), v.carTypeId);
        v.frontImage = or(p.get("frontImage"), v.frontImage);
        v.backImage = or(p.get("backImage"), v.backImage);
        v.sideImage = or(p.get("sideImage"), v.sideImage);
        v.fullImage = or(p.get("fullImage"), v.fullImage);
        v.plateNumber = or(p.get("plateNumber"), v.plateNumber);
        v.model = or(p.get("model"), v.model);
        v.brandName = or(p.get("brandName"), v.brandName);
        v.makeYear = num(p.get("makeYear"), v.makeYear);
        // Unlike editProfile, the reply carries no user data.
        return success(isNew ? "Vehicle added" : "Vehicle updated");
    }

    private JsonObject updateLicense(User me, Map<String, String> p) {
        // Same create-then-update pattern as the vehicle. Unknown parameters leave their fields
        // unchanged.
        boolean isNew = me.license == null;
        if (isNew) {
            me.license = new License();
            me.license.id = nextId++;
        }
        License l = me.license;
        l.image = or(p.get("drivingLicenceImage"), l.image);
        l.number = or(p.get("licenceNumber"), l.number);
        l.fullName = or(p.get("fullName"), l.fullName);
        l.expirationDate = or(p.get("expirationDate"), l.expirationDate);
        return success(isNew ? "Driving licence added" : "Driving licence updated");
    }

    private JsonObject carTypes() {
        JsonArray list = new JsonArray();
        for (String[] t : CAR_TYPES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Integer.parseInt(t[0]));
            o.addProperty("name", t[1]);
            o.addProperty("capacity", Integer.parseInt(t[2]));
            list.add(o);
        }
        // success("") gives an empty message on success.
        JsonObject r = success("");
        r.add("data", list);
        return r;
    }

    private JsonObject resetPassword(Map<String, String> p) {
        User u = byEmail(p.get("email"));
        if (u == null) {
            return fail("This email is not registered");
        }
        // No link is sent. The account gets a temporary password "tmp" followed by six digits from
        // 100000 to 999999 (for example "tmp123456"), and it appears only in the server log.
        // Setting hasPassword opens password login even for a Facebook-only account, and existing
        // sessions stay valid.
        String temporary = "tmp" + (100000 + random.nextInt(900000));
        u.password = temporary;
        u.hasPassword = true;
        log("password reset for " + u.email + ": temporary password " + temporary);
        return success("A password reset link was sent to " + u.email);
    }

    private JsonObject changePassword(User me, Map<String, String> p) {
        // The old password is compared exactly. A Facebook-only account always gets this failure.
        if (!me.hasPassword || !me.password.equals(p.get("oldPassword"))) {
            return fail("The old password is wrong");
        }
        // Only the new password's length is checked, with no confirmation field, and it is stored
        // untrimmed.
        if (str(p.get("newPassword")).length() < 6) {
            return fail("The password must have at least 6 characters");
        }
        me.password = p.get("newPassword");
        return success("Password changed");
    }

    private JsonObject logout(User me, String sessionId, Map<String, String> p) {
        // Clears the device and push token of the caller and of every user whose deviceId equals
        // the one sent. A device shared by several accounts therefore stops getting their
        // notifications. Without a session only the deviceId match applies.
        String device = str(p.get("deviceId"));
        for (User u : users) {
            if (u == me || (!device.isEmpty() && device.equals(u.deviceId))) {
                u.deviceId = "";
                u.notificationToken = "";
            }
        }
        // The cookie's session is dropped even if it was unknown. The reply is success in every
        // case.
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
        return success("Logged out");
    }

    private JsonObject updateLanguage(User me, Map<String, String> p) {
        // Public, so a call without a session succeeds but stores nothing.
        if (me != null) {
            me.lang = or(p.get("lang"), me.lang);
        }
        return success("Language updated");
    }

    private JsonObject updateNotification(User me, Map<String, String> p) {
        // Although public, this fails without a session. The token is stored as sent, so a blank
        // value clears it, unlike device().
        if (me == null) {
            return fail("Not signed in");
        }
        me.notificationToken = str(p.get("notificationToken"));
        return success("Notification token updated");
    }

    private JsonObject page(Map<String, String> p) {
        String id = str(p.get("id"));
        String lang = str(p.get("lang"));
        String content = "";
        for (String[] page : PAGES) {
            // An exact language match wins. English is taken only while nothing has been picked
            // yet. For id "1" and lang "es", the English row is taken first and the Spanish row
            // then replaces it. For lang "fr" the English row stays. An unknown id leaves the
            // content empty: the reply is still success, with the message "Page not found".
            if (page[0].equals(id) && (page[1].equals(lang) || (content.isEmpty() && page[1].equals("en")))) {
                content = page[2];
            }
        }
        JsonObject r = success(content.isEmpty() ? "Page not found" : "");
        r.addProperty("content", content);
        return r;
    }

    private JsonObject submitFeedback(User me, Map<String, String> p) {
        Map<String, String> f = new HashMap<>();
        // The user id is stored with the free-text fields. Nothing is validated.
        f.put("userId", "" + me.id);
        f.put("name", str(p.get("name")));
        f.put("message", str(p.get("message")));
        feedback.add(f);
        log("feedback from " + me.email + ": " + f.get("message"));
        return success("Thank you for your feedback");
    }

    // ---------------------------------------------------------------- ride settings, matching

    private JsonObject saveRideSetting(User me, Map<String, String> p) {
        // Each call stores a new setting with a new id, and no earlier setting is changed. An
        // offer also makes a Ride, and a request makes a Booking; the setting object is shared
        // with that Ride or Booking.
        RideSetting s = new RideSetting();
        s.id = nextId++;
        s.userId = me.id;
        // Any value other than "O", including a missing one, counts as a rider request.
        s.rideType = "O".equals(p.get("rideType")) ? "O" : "R";
        // Addresses can arrive URL-encoded one or two extra times; decodeMore peels those layers
        // before storing.
        s.pickupAddress = decodeMore(str(p.get("pickupAddress")));
        s.dropoffAddress = decodeMore(str(p.get("dropoffAddress")));
        s.pickupLatitude = dbl(p.get("pickupLatitude"));
        s.pickupLongitude = dbl(p.get("pickupLongitude"));
        s.dropoffLatitude = dbl(p.get("dropoffLatitude"));
        s.dropoffLongitude = dbl(p.get("dropoffLongitude"));
        // A missing date becomes today in the server's zone, in ISO form, so it compares with ISO
        // dates sent by the app.
        s.leavingDate = or(p.get("leavingDate"), LocalDate.now().toString());
        // time() turns HH:mm into HH:mm:ss and turns anything it cannot parse into 00:00:00. match
        // parses these strings, so they must stay in this form.
        s.leavingTime = time(or(p.get("leavingTime"), LocalTime.now().withNano(0).toString()));
        // The parameter is read under the name flexiblityTime. A blank or non-numeric value gives
        // 30 minutes.
        s.flexibility = num(str(p.get("flexiblityTime")).trim(), 30);
        // Non-digits are stripped first, so "2 seats" gives 2. Empty or 0 becomes 1.
        s.seats = Math.max(1, num(str(p.get("seats")).replaceAll("\\D", ""), 1));
        s.acPreference = str(p.get("acPreference"));
        s.musicPreference = str(p.get("musicPreference"));
        s.genderPreference = or(p.get("genderPreference"), "A");
        // Reads mapPoint[0], mapPoint[1] and so on, and stops at the first missing index, so
        // points after a gap are ignored.
        for (int i = 0; p.containsKey("mapPoint[" + i + "]"); i++) {
            s.mapPoints.add(mapPoint(p.get("mapPoint[" + i + "]")));
        }
        // Without points the route is pickup then dropoff, both priced 0. Such a ride can still
        // match, with a fare of 0.
        if (s.mapPoints.isEmpty()) {
            s.mapPoints.add(point(s.pickupAddress, s.pickupLatitude, s.pickupLongitude));
            s.mapPoints.add(point(s.dropoffAddress, s.dropoffLatitude, s.dropoffLongitude));
        }
        settings.add(s);
        if (s.rideType.equals("O")) {
            Ride ride = new Ride();
            ride.id = nextId++;
            ride.driverId = me.id;
            ride.setting = s;
            ride.totalSeats = s.seats;
            rides.add(ride);
            log("ride " + ride.id + " offered by user " + me.id + " on " + s.leavingDate + " " + s.leavingTime);
            // riders waiting for such a ride hear about it
            for (Booking b : bookings) {
                if (b.status.equals("PENDING") && requestFor(ride.id, b.id) == null) {
                    // Each pending booking that the new ride fits gets a type 9 notification with
                    // its fare. match itself rejects the driver's own bookings and those on other
                    // dates.
                    double[] fare = match(b, ride);
                    if (fare != null) {
                        notifyMatch(b, ride, fare[0]);
                    }
                }
            }
        } else {
            // No driver is notified of a new request. Riders find rides through matchingRides, or
            // through type 9 notifications when a ride is offered later.
            Booking b = new Booking();
            b.id = nextId++;
            b.riderId = me.id;
            b.setting = s;
            b.seats = s.seats;
            bookings.add(b);
            log("ride request " + b.id + " by user " + me.id + " on " + s.leavingDate + " " + s.leavingTime);
        }
        JsonObject r = success(s.rideType.equals("O") ? "Your ride has been offered" : "Your ride request has been saved");
        // The setting id is returned as a string. matchingRides looks the booking up by this id.
        r.addProperty("rideSettingId", "" + s.id);
        return r;
    }

    private JsonObject matchingRides(User me, Map<String, String> p) {
        // The booking is found by its setting id, not its own id, and must belong to the caller.
        Booking b = bookingBySetting(num(p.get("rideSettingId"), -1));
        if (b == null || b.riderId != me.id) {
            return fail("Ride request not found");
        }
        JsonArray list = new JsonArray();
        for (Ride ride : rides) {
            // Only a DECLINED request hides a ride. Rides with a pending or cancelled request are
            // listed again if they still match.
            RideRequest earlier = requestFor(ride.id, b.id);
            if (earlier != null && earlier.status.equals("DECLINED")) {
                continue;
            }
            double[] fare = match(b, ride);
            if (fare != null) {
                list.add(matchJson(b, ride, fare[0]));
            }
        }
        // An empty list is still a success, with only the message changed.
        JsonObject r = success(list.size() == 0 ? "No matching rides found yet" : "");
        r.add("data", list);
        return r;
    }

    /** Fare for the booking on the ride if the ride fits it (time, seats, gender, route), else null. */
    private double[] match(Booking b, Ride ride) {
        // The fare comes wrapped in a one-element array, so null can mean "no match" while a fare
        // of 0 remains a valid match.
        RideSetting rs = ride.setting, bs = b.setting;
        User driver = user(ride.driverId), rider = user(b.riderId);
        // Dates must be equal as strings, so a ride and a request match only if both dates were
        // written the same way.
        if (!live(ride) || ride.driverId == b.riderId || !rs.leavingDate.equals(bs.leavingDate)) {
            return null;
        }
        // The gap is absolute and within one day, so it does not wrap past midnight: 23:50 and
        // 00:10 are 1420 minutes apart. For example, a ride at 08:00 with flexibility 30 and a
        // request at 08:45 with flexibility 20 have a gap of 45, which is at most 50, so they
        // pass.
        long gap = Math.abs(Duration.between(LocalTime.parse(rs.leavingTime), LocalTime.parse(bs.leavingTime)).toMinutes());
        if (gap > rs.flexibility + bs.flexibility || ride.totalSeats - ride.occupiedSeats < b.seats) {
            return null;
        }
        // Both sides must accept each other: the ride's preference is checked against the rider's
        // gender, and the request's preference against the driver's.
        if (!genderFits(rs.genderPreference, rider) || !genderFits(bs.genderPreference, driver)) {
            return null;
        }
        List<MapPoint> pts = rs.mapPoints;
        int from = -1, to = -1;
        double best = MATCH_RADIUS_KM;
        // Pickup candidates are all route points except the last, so a dropoff point can remain
        // after them. The nearest point within 5 km wins, and because of <= a tie goes to the
        // later point.
        for (int i = 0; i < pts.size() - 1; i++) {
            double d = km(pts.get(i).latitude, pts.get(i).longitude, bs.pickupLatitude, bs.pickupLongitude);
            if (d <= best) {
                best = d;
                from = i;
            }
        }
        // The dropoff is searched only after the pickup index, so direction matters: a rider
        // travelling against the route does not match. When no pickup was found, from is -1 and
        // the loop does not run.
        best = MATCH_RADIUS_KM;
        for (int j = from + 1; from >= 0 && j < pts.size(); j++) {
            double d = km(pts.get(j).latitude, pts.get(j).longitude, bs.dropoffLatitude, bs.dropoffLongitude);
            if (d <= best) {
                best = d;
                to = j;
            }
        }
        if (from < 0 || to < 0) {
            return null;
        }
        // For example, route points A, B, C, D with prices 0, 3, 4, 5, pickup nearest A (index 0)
        // and dropoff nearest C (index 2) give 3 + 4 = 7. For 2 seats the fare is 14.
        double fare = 0;
        for (int k = from + 1; k <= to; k++) {
            fare += pts.get(k).price;
        }
        return new double[]{fare * b.seats};
    }

    /**
     * The notification is marked read before any check, so it is marked read even when the request
     * fails. Every refusal uses code 38. An earlier request for the same pair blocks a new one
     * unless it was CANCELLED, so a DECLINED one blocks too. The fare is taken from match and
     * becomes 0 if the ride no longer fits the request.
     */
    private JsonObject requestRide(User me, Map<String, String> p) {
        Booking b = booking(num(p.get("rideRiderId"), -1));
        Ride ride = ride(num(p.get("rideId"), -1));
        // id 0, the default, marks nothing because ids start at 1.
        markRead(me, num(p.get("pushNotificationId"), 0));
        if (b == null || b.riderId != me.id || !b.status.equals("PENDING")) {
            return fail(38, "This ride request is no longer open");
        }
        if (ride == null || ride.driverId == me.id || !live(ride)) {
            return fail(38, "This ride is no longer available");
        }
        if (ride.totalSeats - ride.occupiedSeats < b.seats) {
            return fail(38, "This ride has no free seats left");
        }
        // requestFor returns the latest request for this ride and booking, so a re-request after a
        // cancel is the one judged.
        RideRequest earlier = requestFor(ride.id, b.id);
        if (earlier != null && !earlier.status.equals("CANCELLED")) {
            return fail(38, "You have already requested this ride");
        }
        double[] fare = match(b, ride);
        RideRequest q = new RideRequest();
        q.id = nextId++;
        q.rideId = ride.id;
        q.bookingId = b.id;
        q.estimatedCost = money(fare != null ? fare[0] : 0);
        requests.add(q);
        // Type "1" goes to the driver, with the rider's details and the quoted cost.
        JsonObject n = payload("1", "New ride request from " + name(me), me);
        n.addProperty("rideId", "" + ride.id);
        n.addProperty("rideRiderId", "" + b.id);
        n.addProperty("seats", "" + b.seats);
        n.addProperty("gender", me.gender);
        n.addProperty("estimatedCost", q.estimatedCost);
        n.addProperty("pickupLocation", clean(b.setting.pickupAddress));
        n.addProperty("dropoffLocation", clean(b.setting.dropoffAddress));
        n.addProperty("rating", rating(me));
        n.addProperty("date", b.setting.leavingDate);
        n.addProperty("time", b.setting.leavingTime);
        notify(ride.driverId, n);
        return success("Your request has been sent to the driver");
    }

    /**
     * ridesRequest lists the caller's pending bookings. Each has as drivers the rides with a
     * pending request from it (requestSent true, price as quoted) and the rides with no request
     * yet that match (price computed now). A ride whose request was declined, cancelled or
     * accepted is not listed. ridesOffer lists pending requests on rides the caller drives.
     */
    private JsonObject myRequests(User me) {
        JsonArray asked = new JsonArray();
        for (Booking b : bookings) {
            if (b.riderId != me.id || !b.status.equals("PENDING")) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("rideRiderId", b.id);
            o.addProperty("rideSettingId", b.setting.id);
            o.addProperty("rideType", "R");
            o.addProperty("startLocation", b.setting.pickupAddress);
            o.addProperty("endLocation", b.setting.dropoffAddress);
            o.addProperty("rideDate", b.setting.leavingDate);
            o.addProperty("rideTime", b.setting.leavingTime);
            o.addProperty("seats", b.seats);
            JsonArray drivers = new JsonArray();
            for (Ride ride : rides) {
                RideRequest q = requestFor(ride.id, b.id);
                double[] fare = match(b, ride);
                boolean sent = q != null && q.status.equals("PENDING");
                // When a request was sent, its stored cost is used and fare is not read. fare[0]
                // is read only when fare is non-null.
                if (sent || (q == null && fare != null)) {
                    User d = user(ride.driverId);
                    JsonObject dr = new JsonObject();
                    dr.addProperty("rideId", ride.id);
                    dr.addProperty("driverName", name(d));
                    dr.addProperty("averageRating", ratingValue(d));
                    dr.addProperty("model", d.vehicle != null ? d.vehicle.model : "");
                    dr.addProperty("plateNumber", d.vehicle != null ? d.vehicle.plateNumber : "");
                    dr.addProperty("offeredPrice", sent ? q.estimatedCost : money(fare[0]));
                    dr.addProperty("profilePic", d.profilePic);
                    dr.addProperty("requestSent", sent);
                    drivers.add(dr);
                }
            }
            o.add("driversDetail", drivers);
            asked.add(o);
        }
        JsonArray offered = new JsonArray();
        for (RideRequest q : requests) {
            Ride ride = ride(q.rideId);
            if (!q.status.equals("PENDING") || ride.driverId != me.id) {
                continue;
            }
            Booking b = booking(q.bookingId);
            // riderJson takes the cost from the booking, which is still 0 while pending, so the
            // quote is written over it.
            JsonObject o = riderJson(b, ride);
            o.addProperty("estimatedCost", q.estimatedCost);
            offered.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("ridesRequest", asked);
        data.add("ridesOffer", offered);
        JsonObject r = success("");
        r.add("data", data);
        return r;
    }

    /**
     * rideRiderId is the booking id. Every refusal uses code 39, and any status other than "A"
     * declines.
     */
    private JsonObject acceptDecline(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        markRead(me, num(p.get("pushNotificationId"), 0));
        // A null ride leaves q null, so the check below fails before the ride is dereferenced.
        RideRequest q = ride == null ? null : requestFor(ride.id, num(p.get("rideRiderId"), -1));
        if (q == null || ride.driverId != me.id || !q.status.equals("PENDING")) {
            return fail(39, "This request is no longer pending");
        }
        Booking b = booking(q.bookingId);
        if (!"A".equals(p.get("status"))) {
            q.status = "DECLINED";
            JsonObject r = success("Request declined");
            r.addProperty("current", false);
            return r;
        }
        // On accept the ride and booking are checked again: the booking may already be on another
        // ride, or the seats may be gone. A request that fails here becomes CANCELLED, not
        // DECLINED, so the rider may ask again.
        if (!live(ride) || !b.status.equals("PENDING") || ride.totalSeats - ride.occupiedSeats < b.seats) {
            q.status = "CANCELLED";
            return fail(39, "This request can no longer be accepted");
        }
        // Accepting binds the booking to the ride, copies the quoted fare and takes the seats.
        q.status = "ACCEPTED";
        b.status = "ACCEPTED";
        b.rideId = ride.id;
        b.estimatedCost = q.estimatedCost;
        ride.occupiedSeats += b.seats;
        // The booking's other pending requests are cancelled, so no second driver can accept the
        // same trip.
        for (RideRequest other : requests) {
            if (other.bookingId == b.id && other != q && other.status.equals("PENDING")) {
                other.status = "CANCELLED";
            }
        }
        JsonObject n = payload("2", "Your ride request was accepted", me);
        n.addProperty("rideId", "" + ride.id);
        n.addProperty("rideRiderId", "" + b.id);
        n.addProperty("gender", me.gender);
        n.addProperty("estimatedCost", b.estimatedCost);
        n.addProperty("pickupLocation", clean(b.setting.pickupAddress));
        n.addProperty("dropoffLocation", clean(b.setting.dropoffAddress));
        n.addProperty("rating", rating(me));
        n.addProperty("vehicleModel", me.vehicle != null ? clean(me.vehicle.model) : "");
        n.addProperty("vehiclePlateNumber", me.vehicle != null ? clean(me.vehicle.plateNumber) : "");
        n.addProperty("date", ride.setting.leavingDate);
        n.addProperty("time", ride.setting.leavingTime);
        n.addProperty("contactNumber", me.countryCode + me.contactNumber);
        notify(b.riderId, n);
        JsonObject r = success("Request accepted");
        // current reports whether the ride has already started, so the accepted rider joins a trip
        // under way.
        r.addProperty("current", ride.status.equals("STARTED"));
        return r;
    }

    // ---------------------------------------------------------------- rides

    private JsonObject myRides(User me, String date) {
        // With a date, the list shows upcoming trips: live rides the caller drives, and bookings
        // neither cancelled nor dropped, leaving on or after that date. Without a date it shows
        // history: completed rides and dropped bookings. Dates compare as strings, which orders
        // correctly for zero-padded year-month-day.
        JsonArray list = new JsonArray();
        for (Ride ride : rides) {
            if (ride.driverId != me.id) {
                continue;
            }
            boolean current = date != null && live(ride) && ride.setting.leavingDate.compareTo(date) >= 0;
            boolean history = date == null && ride.status.equals("COMPLETED");
            if (current || history) {
                JsonObject o = rideJson(ride);
                JsonArray riders = new JsonArray();
                for (Booking b : bookings) {
                    // History lists only the riders who were dropped off, while upcoming trips
                    // list those still on board.
                    if (b.rideId == ride.id && (history ? b.status.equals("DROPPED") : onBoard(b))) {
                        JsonObject rj = riderJson(b, ride);
                        if (history) {
                            // The rating is the one the caller, as driver, gave this rider on this
                            // ride, or "" if none.
                            Review given = review(ride.id, me.id, b.riderId);
                            rj.addProperty("rating", given != null ? "" + given.rating : "");
                        }
                        riders.add(rj);
                    }
                }
                o.add("riderDetails", riders);
                list.add(o);
            }
        }
        // The caller's own bookings include pending ones with no ride yet; bookingJson shows those
        // with rideId 0.
        for (Booking b : bookings) {
            if (b.riderId != me.id) {
                continue;
            }
            boolean current = date != null && !b.status.equals("CANCELLED") && !b.status.equals("DROPPED")
                    && b.setting.leavingDate.compareTo(date) >= 0;
            boolean history = date == null && b.status.equals("DROPPED");
            if (current || history) {
                list.add(bookingJson(b, me));
            }
        }
        JsonObject r = success(list.size() == 0 ? "No rides found" : "");
        r.add("data", list);
        return r;
    }

    private JsonObject startRide(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        // A ride that has already started passes this check and gets success again, but notifies
        // nobody a second time.
        if (ride == null || ride.driverId != me.id || !live(ride)) {
            return fail("This ride cannot be started");
        }
        if (ride.status.equals("SCHEDULED")) {
            ride.status = "STARTED";
            for (Booking b : bookings) {
                // Only riders still in ACCEPTED get the type "4" notice. A rider already picked up
                // is not told.
                if (b.rideId == ride.id && b.status.equals("ACCEPTED")) {
                    JsonObject n = payload("4", name(me) + " has started the ride", me);
                    n.addProperty("rideId", "" + ride.id);
                    n.addProperty("rideRiderId", "" + b.id);
                    notify(b.riderId, n);
                }
            }
        }
        return success("Your ride has started");
    }

    private JsonObject onRideStatus(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        JsonObject r = success("");
        // An unknown ride answers success with cancel true and an empty rider list, so the client
        // can close its screen.
        if (ride == null) {
            JsonObject data = new JsonObject();
            data.add("riders", new JsonArray());
            r.addProperty("cancel", true);
            r.add("data", data);
            return r;
        }
        Booking mine = null;
        JsonArray riders = new JsonArray();
        for (Booking b : bookings) {
            // mine is the caller's booking on this ride; if there are several, the last one is
            // kept.
            if (b.rideId == ride.id && b.riderId == me.id) {
                mine = b;
            }
            if (b.rideId == ride.id && onBoard(b)) {
                riders.add(riderJson(b, ride));
            }
        }
        // cancel is true once the ride is no longer live, or when the caller is neither the driver
        // nor an on-board rider.
        boolean cancel = !live(ride) || (ride.driverId != me.id && (mine == null || !onBoard(mine)));
        JsonObject data = rideJson(ride);
        // The first route point is the start. saveRideSetting always stores at least two points,
        // so index 0 exists.
        data.addProperty("startLatitude", ride.setting.mapPoints.get(0).latitude);
        data.addProperty("startLongitude", ride.setting.mapPoints.get(0).longitude);
        data.addProperty("estimatedCost", mine != null ? mine.estimatedCost : "");
        data.add("riders", riders);
        r.addProperty("cancel", cancel);
        r.add("data", data);
        return r;
    }

    private JsonObject updateRideStatus(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        Booking b = booking(num(p.get("rideRiderId"), -1));
        // The rider must be on board this ride (ACCEPTED or PICKED). An ACCEPTED rider can be
        // dropped without a pickup first.
        if (ride == null || ride.driverId != me.id || b == null || b.rideId != ride.id || !onBoard(b)) {
            return fail("This rider is not on your ride");
        }
        // "P" means picked up. Any other value drops the rider off.
        if ("P".equals(p.get("status"))) {
            b.status = "PICKED";
            JsonObject n = payload("7", name(me) + " has picked you up", me);
            n.addProperty("rideId", "" + ride.id);
            n.addProperty("rideRiderId", "" + b.id);
            notify(b.riderId, n);
            return success(name(user(b.riderId)) + " picked up");
        }
        b.status = "DROPPED";
        JsonObject n = payload("-7", name(me) + " has dropped you off", me);
        n.addProperty("rideId", "" + ride.id);
        n.addProperty("rideRiderId", "" + b.id);
        notify(b.riderId, n);
        // The loop returns at the first rider still on board. When none is left the ride is
        // completed.
        for (Booking other : bookings) {
            if (other.rideId == ride.id && onBoard(other)) {
                return success(name(user(b.riderId)) + " dropped off");
            }
        }
        ride.status = "COMPLETED";
        log("ride " + ride.id + " completed");
        // The last drop-off records the completion yet answers success false with code 14.
        return fail(14, "Ride completed");
    }

    private JsonObject driverCancel(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        // Only a live ride owned by the caller can be cancelled.
        if (ride == null || ride.driverId != me.id || !live(ride)) {
            return fail("This ride cannot be cancelled");
        }
        ride.status = "CANCELLED";
        for (RideRequest q : requests) {
            if (q.rideId == ride.id && q.status.equals("PENDING")) {
                q.status = "CANCELLED";
            }
        }
        for (Booking b : bookings) {
            if (b.rideId == ride.id && onBoard(b)) {
                // the rider's trip goes back to looking for a ride
                b.status = "PENDING";
                b.rideId = 0;
                JsonObject n = payload("3", name(me) + " has cancelled the ride", me);
                n.addProperty("rideId", "" + ride.id);
                n.addProperty("rideRiderId", "" + b.id);
                notify(b.riderId, n);
            }
        }
        return success("Your ride has been cancelled");
    }

    private JsonObject riderCancel(User me, Map<String, String> p) {
        Booking b = booking(num(p.get("rideRiderId"), -1));
        // A booking can be cancelled while PENDING, ACCEPTED or PICKED.
        if (b == null || b.riderId != me.id || b.status.equals("CANCELLED") || b.status.equals("DROPPED")) {
            return fail("This ride cannot be cancelled");
        }
        for (RideRequest q : requests) {
            if (q.bookingId == b.id && q.status.equals("PENDING")) {
                q.status = "CANCELLED";
            }
        }
        Ride ride = ride(b.rideId);
        // onBoard is checked before the status becomes CANCELLED below; reversing the order would
        // skip freeing the seats and telling the driver.
        if (ride != null && onBoard(b)) {
            ride.occupiedSeats -= b.seats;
            JsonObject n = payload("3", name(me) + " has cancelled the ride", me);
            n.addProperty("rideId", "" + ride.id);
            n.addProperty("rideRiderId", "" + b.id);
            notify(ride.driverId, n);
        }
        b.status = "CANCELLED";
        return success("Your ride has been cancelled");
    }

    // ---------------------------------------------------------------- reports and reviews

    private JsonObject report(User me, Map<String, String> p) {
        // Values are stored as strings exactly as sent and are not checked.
        Map<String, String> r = new HashMap<>();
        r.put("rideId", str(p.get("rideId")));
        r.put("fromId", "" + me.id);
        r.put("toId", str(p.get("toId")));
        r.put("rideRiderId", str(p.get("rideRiderId")));
        r.put("message", str(p.get("message")));
        reports.add(r);
        log("report by user " + me.id + " about user " + r.get("toId") + ": " + r.get("message"));
        return success("Your report has been submitted");
    }

    private JsonObject rateUser(User me, Map<String, String> p) {
        Ride ride = ride(num(p.get("rideId"), -1));
        // takerId is the user being rated.
        User other = user(num(p.get("takerId"), -1));
        int stars = num(p.get("rating"), 0);
        // Both users must be on the ride, as its driver or through a booking that is not
        // cancelled, and one of them must be the driver, so riders cannot rate each other. Stars
        // outside 1 to 5 are refused.
        if (ride == null || other == null || other == me || stars < 1 || stars > 5
                || !(involved(ride, me.id) && involved(ride, other.id))
                || (ride.driverId != me.id && ride.driverId != other.id)) {
            return fail("You cannot rate this user for this ride");
        }
        // Only one review per reviewer, reviewee and ride.
        if (review(ride.id, me.id, other.id) != null) {
            return fail("You have already rated this user for this ride");
        }
        Review rv = new Review();
        rv.rideId = ride.id;
        rv.reviewer = me.id;
        rv.reviewee = other.id;
        rv.rating = stars;
        rv.comment = str(p.get("comment"));
        rv.createdAt = LocalDateTime.now();
        reviews.add(rv);
        // The totals are updated here so ratingValue needs no scan of the reviews.
        other.ratingSum += stars;
        other.reviewCount++;
        return success("Thanks for rating");
    }

    private JsonObject viewReviews(Map<String, String> p) {
        int userId = num(p.get("userId"), -1);
        JsonArray list = new JsonArray();
        // The list is walked backwards, so the newest reviews come first.
        for (int i = reviews.size() - 1; i >= 0; i--) {
            Review rv = reviews.get(i);
            if (rv.reviewee == userId) {
                User by = user(rv.reviewer);
                JsonObject o = new JsonObject();
                o.addProperty("comment", rv.comment);
                o.addProperty("reviewerName", name(by));
                o.addProperty("rating", "" + rv.rating);
                // duration is relative to now, for example "3 hours ago", through ago().
                o.addProperty("duration", ago(rv.createdAt));
                o.addProperty("reviewerImage", by.profilePic);
                list.add(o);
            }
        }
        JsonObject r = success(list.size() == 0 ? "No reviews yet" : "");
        r.add("data", list);
        return r;
    }

    private JsonObject reviewsByRide(Map<String, String> p) {
        int rideId = num(p.get("rideId"), -1);
        JsonArray list = new JsonArray();
        for (Review rv : reviews) {
            if (rv.rideId == rideId) {
                JsonObject o = new JsonObject();
                // The user ids are numbers and the rating is a string.
                o.addProperty("reviewer", rv.reviewer);
                o.addProperty("reviewee", rv.reviewee);
                o.addProperty("rating", "" + rv.rating);
                list.add(o);
            }
        }
        JsonObject r = success("");
        r.add("data", list);
        return r;
    }

    // ---------------------------------------------------------------- notifications

    private JsonObject notificationList(User me, Map<String, String> p) {
        // type is a comma-separated list. With it, only unread notifications of those types are
        // listed. Without it, all of the caller's notifications are listed, newest first.
        Set<String> types = null;
        if (!str(p.get("type")).isEmpty()) {
            types = new LinkedHashSet<>(java.util.Arrays.asList(p.get("type").split(",")));
        }
        JsonArray list = new JsonArray();
        int unread = 0;
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.userId != me.id) {
                continue;
            }
            if (!n.viewed) {
                unread++;
            }
            // count counts every unread notification of the caller, whatever the filter, because
            // it is incremented before filtering.
            if (types != null && (n.viewed || !types.contains(n.type))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("pushNotificationId", n.id);
            o.addProperty("createdAt", CREATED.format(n.createdAt));
            o.addProperty("viewed", n.viewed);
            // The payload is sent as a JSON string inside the JSON, not as a nested object.
            o.addProperty("notification", n.payload.toString());
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("notifications", list);
        JsonObject r = success(list.size() == 0 ? "No notifications" : "");
        r.addProperty("count", unread);
        r.add("data", data);
        return r;
    }

    private JsonObject notificationRead(User me, Map<String, String> p) {
        // Silently does nothing when the id is unknown or belongs to someone else, and still
        // answers success.
        markRead(me, num(p.get("id"), 0));
        return success("Notification read");
    }

    private void markRead(User me, int id) {
        for (Notification n : notifications) {
            if (n.id == id && n.userId == me.id) {
                n.viewed = true;
            }
        }
    }

    /** The app appends " from <name>" to type "0" and " by <name>" to type "2": their messages leave the name out. */
    private JsonObject payload(String type, String message, User from) {
        JsonObject n = new JsonObject();
        // notificationId holds the type code. The codes used are 1 request, 2 accepted, 3
        // cancelled, 4 started, 7 picked up, -7 dropped off and 9 match found.
        n.addProperty("notificationId", type);
        n.addProperty("message", clean(message));
        n.addProperty("name", clean(name(from)));
        n.addProperty("profilePic", clean(from.profilePic));
        return n;
    }

    private void notify(int userId, JsonObject payload) {
        // The notification is only stored; the user sees it through the notifications endpoint.
        Notification n = new Notification();
        n.id = nextId++;
        n.userId = userId;
        n.type = payload.get("notificationId").getAsString();
        n.payload = payload;
        n.createdAt = LocalDateTime.now();
        notifications.add(n);
        log("notification " + n.id + " (type " + n.type + ") to user " + userId + ": " + payload.get("message").getAsString());
    }

    private void notifyMatch(Booking b, Ride ride, double fare) {
        User d = user(ride.driverId);
        // Type "9" goes to the rider, with the driver's details and the fare for the booking's
        // seats.
        JsonObject n = payload("9", "A ride matching your request was found", d);
        n.addProperty("rideId", "" + ride.id);
        n.addProperty("rideRiderId", "" + b.id);
        n.addProperty("driverName", clean(name(d)));
        n.addProperty("gender", d.gender);
        n.addProperty("estimatedCost", money(fare));
        n.addProperty("pickupLocation", clean(ride.setting.pickupAddress));
        n.addProperty("dropoffLocation", clean(ride.setting.dropoffAddress));
        n.addProperty("rating", rating(d));
        n.addProperty("vehicleModel", d.vehicle != null ? clean(d.vehicle.model) : "");
        n.addProperty("plateNumber", d.vehicle != null ? clean(d.vehicle.plateNumber) : "");
        n.addProperty("date", ride.setting.leavingDate);
        n.addProperty("time", ride.setting.leavingTime);
        notify(b.riderId, n);
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject userJson(User u) {
        // A missing licence or vehicle is written from a fresh empty object, so the client gets id
        // 0 and empty strings instead of null.
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("profilePic", u.profilePic);
        o.addProperty("contactNumber", u.contactNumber);
        o.addProperty("countryCode", u.countryCode);
        o.addProperty("gender", u.gender);
        o.addProperty("nationality", u.nationality);
        o.addProperty("city", u.city);
        o.addProperty("state", u.state);
        o.addProperty("idCard", u.idCard);
        o.addProperty("idCardNumber", u.idCardNumber);
        o.addProperty("idCardExpiryDate", u.idCardExpiryDate);
        o.addProperty("dob", u.dob);
        // averageRating is a one-decimal string here, and pass tells whether password login is
        // possible.
        o.addProperty("averageRating", rating(u));
        o.addProperty("pass", u.hasPassword);
        License l = u.license != null ? u.license : new License();
        JsonObject lj = new JsonObject();
        lj.addProperty("id", l.id);
        lj.addProperty("drivingLicenceImage", l.image);
        lj.addProperty("fullName", l.fullName);
        lj.addProperty("licenceNumber", l.number);
        lj.addProperty("expirationDate", l.expirationDate);
        o.add("drivingLicense", lj);
        Vehicle v = u.vehicle != null ? u.vehicle : new Vehicle();
        JsonObject vj = new JsonObject();
        vj.addProperty("id", v.id);
        vj.addProperty("model", v.model);
        vj.addProperty("brandName", v.brandName);
        vj.addProperty("plateNumber", v.plateNumber);
        vj.addProperty("capacity", v.capacity);
        vj.addProperty("frontImage", v.frontImage);
        vj.addProperty("fullImage", v.fullImage);
        vj.addProperty("backImage", v.backImage);
        vj.addProperty("sideImage", v.sideImage);
        vj.addProperty("carTypeId", v.carTypeId);
        vj.addProperty("makeYear", v.makeYear);
        o.add("vehicle", vj);
        return o;
    }

    /** A ride with its driver's and vehicle's fields (InnerRide). */
    private JsonObject rideJson(Ride ride) {
        // Several values are written under more than one key (rideDate and leavingDate,
        // plateNumber, vehicleNumber and vehiclePlateNumber). averageRating is a number while
        // driverAverageRating is a string. pickupLocation is the driver's start.
        User d = user(ride.driverId);
        RideSetting s = ride.setting;
        JsonObject o = new JsonObject();
        o.addProperty("rideId", ride.id);
        o.addProperty("rideType", "O");
        o.addProperty("rideSettingId", s.id);
        o.addProperty("driverId", "" + d.id);
        o.addProperty("driverName", name(d));
        o.addProperty("driverGender", d.gender);
        o.addProperty("driverProfilePic", d.profilePic);
        o.addProperty("driverAverageRating", rating(d));
        o.addProperty("driverNumberOfReviews", d.reviewCount);
        o.addProperty("totalReviews", d.reviewCount);
        o.addProperty("averageRating", ratingValue(d));
        o.addProperty("profilePic", d.profilePic);
        o.addProperty("contactNumber", d.countryCode + d.contactNumber);
        o.addProperty("driverStartLocation", s.pickupAddress);
        o.addProperty("driverEndLocation", s.dropoffAddress);
        o.addProperty("pickupLocation", s.pickupAddress);
        o.addProperty("dropoffLocation", s.dropoffAddress);
        o.addProperty("rideDate", s.leavingDate);
        o.addProperty("rideTime", s.leavingTime);
        o.addProperty("leavingDate", s.leavingDate);
        o.addProperty("leavingTime", s.leavingTime);
        o.addProperty("totalSeats", ride.totalSeats);
        o.addProperty("occupiedSeats", ride.occupiedSeats);
        String model = d.vehicle != null ? d.vehicle.model : "";
        String plate = d.vehicle != null ? d.vehicle.plateNumber : "";
        o.addProperty("model", model);
        o.addProperty("vehicleModel", model);
        o.addProperty("plateNumber", plate);
        o.addProperty("vehicleNumber", plate);
        o.addProperty("vehiclePlateNumber", plate);
        return o;
    }

    private JsonObject matchJson(Booking b, Ride ride, double fare) {
        JsonObject o = rideJson(ride);
        o.addProperty("rideRiderId", b.id);
        o.addProperty("estimatedFare", money(fare));
        o.addProperty("estimatedCost", money(fare));
        // These coordinates are the ride's first route point, not the rider's own pickup.
        o.addProperty("pickupLatitude", ride.setting.mapPoints.get(0).latitude);
        o.addProperty("pickupLongitude", ride.setting.mapPoints.get(0).longitude);
        return o;
    }

    /** A rider's booking as seen on a ride (InnerRide rider rows). */
    private JsonObject riderJson(Booking b, Ride ride) {
        // estimatedCost is the booking's, which stays "0" until a request is accepted.
        User r = user(b.riderId);
        RideSetting s = b.setting;
        JsonObject o = new JsonObject();
        o.addProperty("rideId", ride.id);
        o.addProperty("rideRiderId", b.id);
        o.addProperty("riderId", r.id);
        o.addProperty("riderName", name(r));
        o.addProperty("riderGender", r.gender);
        o.addProperty("riderProfilePic", r.profilePic);
        o.addProperty("riderAverageRating", ratingValue(r));
        o.addProperty("averageRating", ratingValue(r));
        o.addProperty("totalReviews", r.reviewCount);
        o.addProperty("profilePic", r.profilePic);
        o.addProperty("contactNumber", r.countryCode + r.contactNumber);
        o.addProperty("seats", b.seats);
        o.addProperty("estimatedCost", b.estimatedCost);
        o.addProperty("startLocation", s.pickupAddress);
        o.addProperty("endLocation", s.dropoffAddress);
        o.addProperty("rideDate", s.leavingDate);
        o.addProperty("rideTime", s.leavingTime);
        o.addProperty("rideType", "R");
        o.addProperty("pickupLatitude", s.pickupLatitude);
        o.addProperty("pickupLongitude", s.pickupLongitude);
        return o;
    }

    /** A rider's own trip in the ride lists, with the driver's fields once a driver has it. */
    private JsonObject bookingJson(Booking b, User me) {
        // ride(0) finds nothing for a booking without a driver, so zero defaults stand in for the
        // ride fields.
        Ride ride = ride(b.rideId);
        JsonObject o = ride != null ? rideJson(ride) : new JsonObject();
        if (ride == null) {
            o.addProperty("rideId", 0);
            o.addProperty("totalReviews", 0);
            o.addProperty("averageRating", 0f);
        }
        // Written after rideJson, so the rider's own type, dates, places and cost replace the
        // driver's values.
        o.addProperty("rideType", "R");
        o.addProperty("rideRiderId", b.id);
        o.addProperty("rideSettingId", b.setting.id);
        o.addProperty("riderId", me.id);
        o.addProperty("seats", b.seats);
        o.addProperty("startLocation", b.setting.pickupAddress);
        o.addProperty("endLocation", b.setting.dropoffAddress);
        o.addProperty("rideDate", b.setting.leavingDate);
        o.addProperty("rideTime", b.setting.leavingTime);
        o.addProperty("estimatedCost", b.estimatedCost);
        JsonArray others = new JsonArray();
        for (Booking co : bookings) {
            // Co-riders are listed while on board or after being dropped.
            if (ride != null && co != b && co.rideId == ride.id && (onBoard(co) || co.status.equals("DROPPED"))) {
                others.add(riderJson(co, ride));
            }
        }
        o.add("riderDetails", others);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean live(Ride ride) {
        // Only SCHEDULED and STARTED count. COMPLETED and CANCELLED rides take no requests, starts
        // or cancels.
        return ride.status.equals("SCHEDULED") || ride.status.equals("STARTED");
    }

    private static boolean onBoard(Booking b) {
        // A rider is on board from acceptance until drop-off.
        return b.status.equals("ACCEPTED") || b.status.equals("PICKED");
    }

    private boolean involved(Ride ride, int userId) {
        if (ride.driverId == userId) {
            return true;
        }
        for (Booking b : bookings) {
            // Dropped riders still count, so rating works after the trip; cancelled ones do not.
            if (b.rideId == ride.id && b.riderId == userId && !b.status.equals("CANCELLED")) {
                return true;
            }
        }
        return false;
    }

    private static boolean genderFits(String preference, User other) {
        // A null, empty or "A" preference accepts anyone. Any other value must equal the other
        // user's gender string exactly.
        return preference == null || preference.isEmpty() || preference.equals("A") || preference.equals(other.gender);
    }

    /**
     * A linear scan that returns null for an unknown id.
     */
    private User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : users) {
            // The query is trimmed and compared ignoring case. A null email finds nobody, and the
            // first match wins.
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private Ride ride(int id) {
        for (Ride r : rides) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    private Booking booking(int id) {
        for (Booking b : bookings) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }

    private Booking bookingBySetting(int settingId) {
        for (Booking b : bookings) {
            if (b.setting.id == settingId) {
                return b;
            }
        }
        return null;
    }

    private RideRequest requestFor(int rideId, int bookingId) {
        // Keeps the last match, so the latest request for a ride and booking is returned.
        RideRequest found = null;
        for (RideRequest q : requests) {
            if (q.rideId == rideId && q.bookingId == bookingId) {
                found = q;
            }
        }
        return found;
    }

    private Review review(int rideId, int reviewer, int reviewee) {
        for (Review r : reviews) {
            if (r.rideId == rideId && r.reviewer == reviewer && r.reviewee == reviewee) {
                return r;
            }
        }
        return null;
    }

    private void device(User u, Map<String, String> p) {
        // Blank values keep the stored ones, so a login without deviceId does not clear the
        // device.
        u.deviceId = or(p.get("deviceId"), u.deviceId);
        u.notificationToken = or(p.get("notificationToken"), u.notificationToken);
        u.lang = or(p.get("lang"), u.lang);
    }

    private void newVerificationCode(User u) {
        // Six digits, zero-padded, from 000000 to 999999. The code is written to the log and kept
        // in lastVerificationCode, since nothing is sent.
        u.verificationCode = String.format("%06d", random.nextInt(1000000));
        u.lastVerificationCode = u.verificationCode;
        log("verification code for " + u.countryCode + " " + u.contactNumber + " (" + u.email + "): " + u.verificationCode);
    }

    private static String name(User u) {
        // Falls back to the email when both names are blank.
        String n = (u.firstName + " " + u.lastName).trim();
        return n.isEmpty() ? u.email : n;
    }

    private static float ratingValue(User u) {
        // An account with no reviews gets 0 rather than a division by zero. For example, 9 stars
        // over 2 reviews gives 4.5.
        return u.reviewCount == 0 ? 0f : (float) u.ratingSum / u.reviewCount;
    }

    private static String rating(User u) {
        // Locale.US keeps a dot as the decimal mark; 4.5 gives "4.5".
        return String.format(Locale.US, "%.1f", ratingValue(u));
    }

    private static String money(double value) {
        // Two decimals with a dot: 14 gives "14.00".
        return String.format(Locale.US, "%.2f", value);
    }

    /** The app strips every "/" from a notification before parsing it. */
    private static String clean(String s) {
        return s == null ? "" : s.replace("/", " ");
    }

    private static String ago(LocalDateTime t) {
        // A time in the future makes the minutes negative, which shows as "just now". For example,
        // 90 minutes gives "1 hour ago", 150 gives "2 hours ago" and 2000 gives "1 day ago".
        long minutes = Duration.between(t, LocalDateTime.now()).toMinutes();
        if (minutes < 1) {
            return "just now";
        } else if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        } else if (minutes < 24 * 60) {
            return minutes / 60 + (minutes < 120 ? " hour ago" : " hours ago");
        }
        return minutes / (24 * 60) + (minutes < 48 * 60 ? " day ago" : " days ago");
    }

    private static String time(String t) {
        t = t.trim();
        // "08:30" becomes "08:30:00". Other lengths go to the parser unchanged, and anything it
        // rejects becomes 00:00:00.
        if (t.length() == 5) {
            t = t + ":00";
        }
        try {
            return LocalTime.parse(t).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (RuntimeException e) {
            return "00:00:00";
        }
    }

    /**
     * A point built from a bare address and coordinates carries price 0, so it adds nothing to a
     * fare.
     */
    private static MapPoint point(String address, double lat, double lng) {
        MapPoint m = new MapPoint();
        m.address = address;
        m.latitude = lat;
        m.longitude = lng;
        m.distance = "0";
        m.minutes = "0";
        return m;
    }

    /** "address%%latitude%%longitude%%distance%%minutes%%price"; the address may hold "%%" itself. */
    private static MapPoint mapPoint(String value) {
        // The -1 limit keeps trailing empty fields, so a blank price still counts as a sixth part.
        // For example, "Main St%%Plaza%%40.1%%-3.7%%2.5%%6%%1.50" splits into 7 parts, and the
        // first two are joined back into the address "Main St%%Plaza". With fewer than 6 parts the
        // whole value is the address and the coordinates stay 0.
        String[] parts = value.split("%%", -1);
        int n = parts.length;
        MapPoint m = new MapPoint();
        if (n < 6) {
            m.address = decodeMore(value);
            m.distance = "0";
            m.minutes = "0";
            return m;
        }
        m.address = decodeMore(String.join("%%", java.util.Arrays.copyOfRange(parts, 0, n - 5)));
        m.latitude = dbl(parts[n - 5]);
        m.longitude = dbl(parts[n - 4]);
        m.distance = parts[n - 3];
        m.minutes = parts[n - 2];
        m.price = dbl(parts[n - 1]);
        return m;
    }

    /** Some screens URL-encode addresses before Retrofit encodes them again: undo that, twice at most. */
    static String decodeMore(String s) {
        for (int i = 0; i < 2; i++) {
            // Decodes only while the text has a %XX escape, or a "+" with no space anywhere (a "+"
            // beside spaces is kept as written). For example, "Calle%2BMayor" becomes
            // "Calle+Mayor" on the first pass and "Calle Mayor" on the second.
            if (!(s.matches(".*%[0-9A-Fa-f]{2}.*") || (s.contains("+") && !s.contains(" ")))) {
                break;
            }
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                break;
            }
        }
        return s;
    }

    /**
     * The haversine great-circle distance in km, with an earth radius of 6371. One degree of
     * latitude comes out near 111.2 km.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String sessionId(String cookie) {
        if (cookie == null) {
            return null;
        }
        Matcher m = SESSION.matcher(cookie);
        // Returns null when no JSESSIONID is present, which handle treats as no session.
        return m.find() ? m.group(1) : null;
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        // responseCode 0 on success. The failure codes used are 0, 12, 14, 17, 38 and 39.
        o.addProperty("responseCode", 0);
        return o;
    }

    private static JsonObject fail(String message) {
        return fail(0, message);
    }

    private static JsonObject fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        o.addProperty("responseCode", code);
        return o;
    }

    private static Reply json(JsonObject body) {
        return new Reply(200, body, null);
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /**
     * Trims the value. Null or blank gives the fallback.
     */
    private static String or(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s.trim();
    }

    private static int num(String s, int fallback) {
        try {
            // An integer is tried first, then a double truncated toward zero ("3.9" gives 3). Null
            // or text gives the fallback, because the NullPointerException from trim() is also
            // caught.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (RuntimeException e2) {
                return fallback;
            }
        }
    }

    private static double dbl(String s) {
        try {
            // Null or unparsable text gives 0, which also places a missing coordinate at 0.
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static void log(String line) {
        // Log lines carry a prefix so verification codes and temporary passwords can be found in
        // mixed output.
        System.out.println("[stub-server] " + line);
    }
}
