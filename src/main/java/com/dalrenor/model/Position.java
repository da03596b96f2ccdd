package com.dalrenor.model;

/**
 * The phone's position: latitude and longitude in degrees, accuracy in metres and the time of
 * the fix in milliseconds.
 */
public class Position {

    float accuracy;
    double latitude;
    double longitude;
    long lastUpdate;

    public Position() {
    }

    public Position(double latitude, double longitude, float accuracy, long lastUpdate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.lastUpdate = lastUpdate;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
