/*
 * Read-only user record filled from the reply JSON, with the driving licence and vehicle as nested
 * objects. There are no setters, so a changed profile only shows up through a fresh reply object.
 * Absent fields keep their defaults: null for strings and objects, 0 for the id, false for pass.
 */
package com.altevo.network.result;

/**
 * The user as the login, verification and profile endpoints send it. averageRating is a number in
 * text form, e.g. "4.5", because it is stored as a string and parsed with Float.parseFloat.
 */
public class InnerUser {

    /**
     * Numeric id; the reviewer and reviewee of InnerRideReview use the same kind of id.
     */
    private int id;

    private String firstName;

    private String lastName;

    private String email;

    private String profilePic;

    private String contactNumber;

    private String countryCode;

    private String gender;

    private String nationality;

    private String city;

    private String state;

    private String idCard;

    private String idCardNumber;

    /**
     * Kept as the raw text the server sends; no date parsing happens here, and the same goes for
     * dob.
     */
    private String idCardExpiryDate;

    private String dob;

    /**
     * Float.parseFloat throws on null or non-numeric text, so callers must handle a missing or
     * empty rating before parsing it.
     */
    private String averageRating;

    /**
     * True when the account has a password of its own (not only a Facebook login).
     */
    private boolean pass;

    /**
     * Nested object that stays null when the reply omits it, so check it before reading its
     * fields; the same holds for vehicle.
     */
    private InnerDrivingLicense drivingLicense;

    private InnerVehicle vehicle;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getGender() {
        return gender;
    }

    public String getNationality() {
        return nationality;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public String getIdCardExpiryDate() {
        return idCardExpiryDate;
    }

    public String getDob() {
        return dob;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public boolean isPass() {
        return pass;
    }

    public InnerDrivingLicense getDrivingLicense() {
        return drivingLicense;
    }

    public InnerVehicle getVehicle() {
        return vehicle;
    }
}
