/*
 * Read-only holder of one driving licence record. Its fields are filled by parsing and only read
 * through the getters.
 */
package com.altevo.network.result;

/**
 * The user's driving licence. expirationDate is yyyy-MM-dd text, as the licence screen sends it.
 */
public class InnerDrivingLicense {

    /**
     * An int field, so it stays 0 when no value is set.
     */
    private int id;

    private String drivingLicenceImage;

    private String fullName;

    private String licenceNumber;

    private String expirationDate;

    public int getId() {
        return id;
    }

    public String getDrivingLicenceImage() {
        return drivingLicenceImage;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
