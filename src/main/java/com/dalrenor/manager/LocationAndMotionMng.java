package com.dalrenor.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.dalrenor.TataApp;
import com.dalrenor.model.MotionSensor;
import com.dalrenor.model.Position;

/**
 * The phone's position and motion state that go with each session update.
 */
public class LocationAndMotionMng {

    private static LocationAndMotionMng instance;

    private LocationAndMotionMng() {
    }

    public static synchronized LocationAndMotionMng getInstance() {
        if (instance == null) {
            instance = new LocationAndMotionMng();
        }
        return instance;
    }

    /**
     * The app has no activity-recognition source (its library is not part of the build), so no
     * motion state is known and null is returned; the session update then leaves motionSensor
     * out.
     */
    public MotionSensor getCurrentMotionStatus() {
        return null;
    }

    /**
     * The most recent fix among the enabled location providers, or null without a location
     * permission or without any fix.
     */
    public Position getCurrentPosition() {
        Context context = TataApp.getApplication();
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best == null) {
            return null;
        }
        return new Position(best.getLatitude(), best.getLongitude(), best.getAccuracy(), best.getTime());
    }
}
