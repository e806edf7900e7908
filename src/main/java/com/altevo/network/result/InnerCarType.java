/*
 * Car type parsed from the carTypes reply. It is copied through a Parcel so a dialog can receive
 * the list in its arguments.
 */
package com.altevo.network.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One car type from carTypes. Parcelable because CarTypeDialog gets the list in its arguments.
 */
public class InnerCarType implements Parcelable {

    private int id;

    private String name;

    private int capacity;

    public InnerCarType() {
    }

    /**
     * Reads id, name and capacity in the same order writeToParcel writes them.
     */
    protected InnerCarType(Parcel in) {
        id = in.readInt();
        name = in.readString();
        capacity = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR by name when rebuilding the list from a Bundle.
     */
    public static final Creator<InnerCarType> CREATOR = new Creator<InnerCarType>() {
        @Override
        public InnerCarType createFromParcel(Parcel in) {
            return new InnerCarType(in);
        }

        @Override
        public InnerCarType[] newArray(int size) {
            return new InnerCarType[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. Reading a String where an int was
        // written shifts every later value.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(capacity);
    }
}
