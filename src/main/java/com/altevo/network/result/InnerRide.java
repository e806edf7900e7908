/*
 * Shared ride model that many replies parse into and that screens pass to each other through
 * Intents. Only rating has a setter; every other field is read-only after parsing or unparceling.
 * Parceling goes field by field: writeToParcel writes 44 scalar fields in declaration order, then
 * the three nested lists. The Parcel constructor reads them back in the same order, using
 * InnerRide.CREATOR for riderDetails and riders and InnerDriver.CREATOR for driversDetail.
 */
package com.altevo.network.result;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One flat ride model for every ride list: matches, requests, my rides, transactions, the ride in
 * progress and the rider entries nested in them. Each reply fills only the fields its screen
 * reads. Parcelable because rides and riders travel between screens as extras.
 */
public class InnerRide implements Parcelable {

    /**
     * The int ids stay 0 when a reply leaves them unset, since int fields default to zero.
     */
    private int rideId;

    private int rideRiderId;

    private int rideSettingId;

    private int riderId;

    /**
     * Text, and null while no driver has accepted a request.
     */
    private String driverId;

    /**
     * "O" for a ride the user offers, "R" for one the user requested.
     */
    private String rideType;

    private String startLocation;

    private String endLocation;

    private String driverStartLocation;

    private String driverEndLocation;

    private String pickupLocation;

    private String dropoffLocation;

    /**
     * Dates and times are kept as the text that was sent. Nothing here parses them.
     */
    private String rideDate;

    private String rideTime;

    private String leavingDate;

    private String leavingTime;

    private String driverName;

    private String driverGender;

    private String driverProfilePic;

    /**
     * A number in text form; it goes through Float.parseFloat.
     */
    private String driverAverageRating;

    private int driverNumberOfReviews;

    private String riderName;

    private String riderGender;

    private String riderProfilePic;

    /**
     * riderAverageRating and averageRating are floats, unlike driverAverageRating, which is text.
     */
    private float riderAverageRating;

    private float averageRating;

    private int totalReviews;

    private String profilePic;

    private String contactNumber;

    /**
     * Costs stay as text, for example "12.50", so no float rounding touches them here.
     */
    private String estimatedCost;

    private String estimatedFare;

    private String vehicleModel;

    private String vehicleNumber;

    private String vehiclePlateNumber;

    /**
     * model and plateNumber repeat vehicle data under other names than vehicleModel and
     * vehiclePlateNumber. Which pair holds values depends on the reply.
     */
    private String model;

    private String plateNumber;

    /**
     * The seat counts stay 0 when a reply omits them.
     */
    private int totalSeats;

    private int occupiedSeats;

    private int seats;

    /**
     * The coordinates are parceled as doubles, so they round-trip exactly. They stay 0.0 when
     * absent.
     */
    private double pickupLatitude;

    private double pickupLongitude;

    private double startLatitude;

    private double startLongitude;

    /**
     * The rating the user gave this rider, or empty; set again after a new rating.
     */
    private String rating;

    /**
     * The riders on an offered ride, each one again an InnerRide.
     */
    private List<InnerRide> riderDetails;

    /**
     * The riders of a ride in progress (onRideStatus). Entries are removed when a rider cancels.
     */
    private List<InnerRide> riders;

    /**
     * The drivers a request was sent to; an ArrayList because it goes into an Intent as is.
     */
    private ArrayList<InnerDriver> driversDetail;

    /**
     * Starts with zero numbers and null strings and lists until parsing fills them.
     */
    public InnerRide() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. A Parcel holds no field names, so one
     * swapped line shifts every later value.
     */
    protected InnerRide(Parcel in) {
        rideId = in.readInt();
        rideRiderId = in.readInt();
        rideSettingId = in.readInt();
        riderId = in.readInt();
        // readString returns the null that writeString wrote, so a request with no accepted driver
        // keeps a null driverId on the next screen.
        driverId = in.readString();
        rideType = in.readString();
        startLocation = in.readString();
        endLocation = in.readString();
        driverStartLocation = in.readString();
        driverEndLocation = in.readString();
        pickupLocation = in.readString();
        dropoffLocation = in.readString();
        rideDate = in.readString();
        rideTime = in.readString();
        leavingDate = in.readString();
        leavingTime = in.readString();
        driverName = in.readString();
        driverGender = in.readString();
        driverProfilePic = in.readString();
        driverAverageRating = in.readString();
        driverNumberOfReviews = in.readInt();
        riderName = in.readString();
        riderGender = in.readString();
        riderProfilePic = in.readString();
        riderAverageRating = in.readFloat();
        averageRating = in.readFloat();
        totalReviews = in.readInt();
        profilePic = in.readString();
        contactNumber = in.readString();
        estimatedCost = in.readString();
        estimatedFare = in.readString();
        vehicleModel = in.readString();
        vehicleNumber = in.readString();
        vehiclePlateNumber = in.readString();
        model = in.readString();
        plateNumber = in.readString();
        totalSeats = in.readInt();
        occupiedSeats = in.readInt();
        seats = in.readInt();
        pickupLatitude = in.readDouble();
        pickupLongitude = in.readDouble();
        startLatitude = in.readDouble();
        startLongitude = in.readDouble();
        rating = in.readString();
        // createTypedArrayList rebuilds each nested ride through this same CREATOR, so riders
        // inside a ride are parceled recursively. A list written as null reads back as null, not
        // as an empty list.
        riderDetails = in.createTypedArrayList(InnerRide.CREATOR);
        riders = in.createTypedArrayList(InnerRide.CREATOR);
        // The nested drivers use InnerDriver's own CREATOR, so that class's field order must also
        // hold.
        driversDetail = in.createTypedArrayList(InnerDriver.CREATOR);
    }

    /**
     * Android looks up this public static CREATOR by name when rebuilding a ride from a Parcel.
     */
    public static final Creator<InnerRide> CREATOR = new Creator<InnerRide>() {
        @Override
        public InnerRide createFromParcel(Parcel in) {
            return new InnerRide(in);
        }

        @Override
        public InnerRide[] newArray(int size) {
            return new InnerRide[size];
        }
    };

    public int getRideId() {
        return rideId;
    }

    public int getRideRiderId() {
        return rideRiderId;
    }

    public int getRideSettingId() {
        return rideSettingId;
    }

    public int getRiderId() {
        return riderId;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getRideType() {
        return rideType;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public String getDriverStartLocation() {
        return driverStartLocation;
    }

    public String getDriverEndLocation() {
        return driverEndLocation;
    }

    public String getPickupLocation() {
        return pickupLocation;
    }

    public String getDropoffLocation() {
        return dropoffLocation;
    }

    public String getRideDate() {
        return rideDate;
    }

    public String getRideTime() {
        return rideTime;
    }

    public String getLeavingDate() {
        return leavingDate;
    }

    public String getLeavingTime() {
        return leavingTime;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverGender() {
        return driverGender;
    }

    public String getDriverProfilePic() {
        return driverProfilePic;
    }

    public String getDriverAverageRating() {
        return driverAverageRating;
    }

    public int getDriverNumberOfReviews() {
        return driverNumberOfReviews;
    }

    public String getRiderName() {
        return riderName;
    }

    public String getRiderGender() {
        return riderGender;
    }

    public String getRiderProfilePic() {
        return riderProfilePic;
    }

    public float getRiderAverageRating() {
        return riderAverageRating;
    }

    public float getAverageRating() {
        return averageRating;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getEstimatedCost() {
        return estimatedCost;
    }

    public String getEstimatedFare() {
        return estimatedFare;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getVehiclePlateNumber() {
        return vehiclePlateNumber;
    }

    public String getModel() {
        return model;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public int getTotalSeats() {
        return totalSeats;
    }

    public int getOccupiedSeats() {
        return occupiedSeats;
    }

    public int getSeats() {
        return seats;
    }

    public double getPickupLatitude() {
        return pickupLatitude;
    }

    public double getPickupLongitude() {
        return pickupLongitude;
    }

    public double getStartLatitude() {
        return startLatitude;
    }

    public double getStartLongitude() {
        return startLongitude;
    }

    public String getRating() {
        return rating;
    }

    /**
     * The only setter. It changes just this instance; a copy already parceled to another screen
     * keeps the old value.
     */
    public void setRating(String rating) {
        this.rating = rating;
    }

    public List<InnerRide> getRiderDetails() {
        return riderDetails;
    }

    /**
     * Returns the list itself, not a copy, so a caller that removes a rider changes this ride's
     * data.
     */
    public List<InnerRide> getRiders() {
        return riders;
    }

    /**
     * The ArrayList return type lets callers pass the list straight to
     * Intent.putParcelableArrayListExtra.
     */
    public ArrayList<InnerDriver> getDriversDetail() {
        return driversDetail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order runs through ids, type, locations, dates and times, driver, rider,
        // ratings, contact, costs, vehicle, seats, coordinates and rating, then the lists. Mirror
        // any change in the Parcel constructor.
        dest.writeInt(rideId);
        dest.writeInt(rideRiderId);
        dest.writeInt(rideSettingId);
        dest.writeInt(riderId);
        dest.writeString(driverId);
        dest.writeString(rideType);
        dest.writeString(startLocation);
        dest.writeString(endLocation);
        dest.writeString(driverStartLocation);
        dest.writeString(driverEndLocation);
        dest.writeString(pickupLocation);
        dest.writeString(dropoffLocation);
        dest.writeString(rideDate);
        dest.writeString(rideTime);
        dest.writeString(leavingDate);
        dest.writeString(leavingTime);
        dest.writeString(driverName);
        dest.writeString(driverGender);
        dest.writeString(driverProfilePic);
        dest.writeString(driverAverageRating);
        dest.writeInt(driverNumberOfReviews);
        dest.writeString(riderName);
        dest.writeString(riderGender);
        dest.writeString(riderProfilePic);
        dest.writeFloat(riderAverageRating);
        dest.writeFloat(averageRating);
        dest.writeInt(totalReviews);
        dest.writeString(profilePic);
        dest.writeString(contactNumber);
        dest.writeString(estimatedCost);
        dest.writeString(estimatedFare);
        dest.writeString(vehicleModel);
        dest.writeString(vehicleNumber);
        dest.writeString(vehiclePlateNumber);
        dest.writeString(model);
        dest.writeString(plateNumber);
        dest.writeInt(totalSeats);
        dest.writeInt(occupiedSeats);
        dest.writeInt(seats);
        dest.writeDouble(pickupLatitude);
        dest.writeDouble(pickupLongitude);
        dest.writeDouble(startLatitude);
        dest.writeDouble(startLongitude);
        dest.writeString(rating);
        // writeTypedList writes each element through its own writeToParcel, recursively for nested
        // rides, and writes a null list as a marker that reads back as null.
        dest.writeTypedList(riderDetails);
        dest.writeTypedList(riders);
        dest.writeTypedList(driversDetail);
    }
}
