/*
 * Mutable route point that the offer screens fill through setters and pass along as a Parcelable.
 * Coordinates are doubles, while distance and minute stay text. The Parcel constructor reads the
 * six fields in the order writeToParcel writes them, and CREATOR rebuilds the points from Intent
 * or Bundle extras.
 */
package com.altevo.network.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of an offered route (pick-up, meeting point or drop-off), built by the offer screens
 * and passed between them as a Parcelable list. distance is in metres and minute in whole
 * minutes, both as text, for the leg that ends at this point.
 */
public class InnerMapPoint implements Parcelable {

    private String address;

    private String name;

    /**
     * Parceled with writeDouble, so the coordinates round-trip exactly.
     */
    private double latitude;

    private double longitude;

    /**
     * Kept as text, so callers must parse it before any arithmetic. For example, "1200" stands for
     * 1.2 km.
     */
    private String distance;

    private String minute;

    /**
     * Starts with null texts and zero coordinates until the setters run.
     */
    public InnerMapPoint() {
    }

    /**
     * The reading order is address, name, latitude, longitude, distance, minute, and it must match
     * writeToParcel.
     */
    protected InnerMapPoint(Parcel in) {
        address = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readString();
        minute = in.readString();
    }

    public static final Creator<InnerMapPoint> CREATOR = new Creator<InnerMapPoint>() {
        @Override
        public InnerMapPoint createFromParcel(Parcel in) {
            return new InnerMapPoint(in);
        }

        @Override
        public InnerMapPoint[] newArray(int size) {
            return new InnerMapPoint[size];
        }
    };

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirror any change here in the Parcel constructor. A swapped string pair, such as address
        // and name, would go unnoticed, since both are read as strings.
        dest.writeString(address);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(distance);
        dest.writeString(minute);
    }
}
