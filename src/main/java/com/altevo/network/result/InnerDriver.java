/*
 * Driver entry from the driversDetail list of a ride request. It has no setters, so its values
 * only arrive through parsing or parceling. The Parcel constructor and writeToParcel mirror each
 * other field for field, and CREATOR rebuilds the entries when the list arrives as an Intent
 * extra.
 */
package com.altevo.network.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A driver a ride request was sent to (driversDetail of a request). Parcelable because the list
 * is handed to RequestedDriverListActivity. offeredPrice is shown as sent.
 */
public class InnerDriver implements Parcelable {

    private int rideId;

    private String driverName;

    /**
     * A float here, while InnerRide keeps the driver rating as text.
     */
    private float averageRating;

    private String model;

    private String plateNumber;

    private String offeredPrice;

    /**
     * Parceled as one byte: 1 for true, 0 for false.
     */
    private boolean requestSent;

    private String profilePic;

    public InnerDriver() {
    }

    protected InnerDriver(Parcel in) {
        rideId = in.readInt();
        driverName = in.readString();
        averageRating = in.readFloat();
        model = in.readString();
        plateNumber = in.readString();
        offeredPrice = in.readString();
        // Any non-zero byte reads back as true.
        requestSent = in.readByte() != 0;
        profilePic = in.readString();
    }

    /**
     * Also used by InnerRide to rebuild its nested driversDetail list, so this class's field order
     * matters there too.
     */
    public static final Creator<InnerDriver> CREATOR = new Creator<InnerDriver>() {
        @Override
        public InnerDriver createFromParcel(Parcel in) {
            return new InnerDriver(in);
        }

        @Override
        public InnerDriver[] newArray(int size) {
            return new InnerDriver[size];
        }
    };

    public int getRideId() {
        return rideId;
    }

    public String getDriverName() {
        return driverName;
    }

    public float getAverageRating() {
        return averageRating;
    }

    public String getModel() {
        return model;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getOfferedPrice() {
        return offeredPrice;
    }

    public boolean isRequestSent() {
        return requestSent;
    }

    public String getProfilePic() {
        return profilePic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor, or the fields read
        // back shifted.
        dest.writeInt(rideId);
        dest.writeString(driverName);
        dest.writeFloat(averageRating);
        dest.writeString(model);
        dest.writeString(plateNumber);
        dest.writeString(offeredPrice);
        dest.writeByte((byte) (requestSent ? 1 : 0));
        dest.writeString(profilePic);
    }
}
