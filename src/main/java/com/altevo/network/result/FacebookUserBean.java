/*
 * Carries the Facebook profile between screens as a Parcelable. The setters fill it from the
 * profile fetched at login. writeToParcel and the Parcel constructor move all ten fields across,
 * and CREATOR is what Android uses to rebuild the bean from an Intent extra.
 */
package com.altevo.network.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Facebook profile fetched at login or sign-up, handed to MobileNumberActivity as the
 * "facebook_user_info" extra. It never comes from the API.
 */
public class FacebookUserBean implements Parcelable {

    private String accessToken;

    private String id;

    private String email;

    private String gender;

    private String country;

    private String pictureUrl;

    private String name;

    private String birthday;

    private String firstName;

    private String lastName;

    /**
     * Empty constructor, for building the bean field by field with the setters.
     */
    public FacebookUserBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel stores no field
     * names, so reordering either side swaps values, for example an email read back as the id.
     */
    protected FacebookUserBean(Parcel in) {
        accessToken = in.readString();
        id = in.readString();
        email = in.readString();
        gender = in.readString();
        country = in.readString();
        pictureUrl = in.readString();
        name = in.readString();
        birthday = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    /**
     * Android finds this CREATOR field by name when unparceling, so it must stay public, static
     * and final.
     */
    public static final Creator<FacebookUserBean> CREATOR = new Creator<FacebookUserBean>() {
        @Override
        public FacebookUserBean createFromParcel(Parcel in) {
            return new FacebookUserBean(in);
        }

        @Override
        public FacebookUserBean[] newArray(int size) {
            return new FacebookUserBean[size];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of these strings may be null. writeString and readString carry a null across
        // unchanged.
        dest.writeString(accessToken);
        dest.writeString(id);
        dest.writeString(email);
        dest.writeString(gender);
        dest.writeString(country);
        dest.writeString(pictureUrl);
        dest.writeString(name);
        dest.writeString(birthday);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }
}
