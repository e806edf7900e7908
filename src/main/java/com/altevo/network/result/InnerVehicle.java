/*
 * Read-only vehicle record taken from the reply. The image fields must be joined with a folder or
 * base address before an image can load, since they hold bare file names.
 */
package com.altevo.network.result;

/**
 * The user's vehicle. The four image fields hold file names only, without the folder.
 */
public class InnerVehicle {

    private int id;

    private String model;

    private String brandName;

    private String plateNumber;

    /**
     * Seat count as an int; it is 0, the int default, when the reply omits it.
     */
    private int capacity;

    private String frontImage;

    private String fullImage;

    private String backImage;

    private String sideImage;

    /**
     * The car type is given by id only; its name is not part of this record.
     */
    private int carTypeId;

    private int makeYear;

    public int getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getFrontImage() {
        return frontImage;
    }

    public String getFullImage() {
        return fullImage;
    }

    public String getBackImage() {
        return backImage;
    }

    public String getSideImage() {
        return sideImage;
    }

    public int getCarTypeId() {
        return carTypeId;
    }

    public int getMakeYear() {
        return makeYear;
    }
}
