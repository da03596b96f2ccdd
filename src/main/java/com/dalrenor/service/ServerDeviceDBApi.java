/*
 * Declares the device backend's calls, each of which reports only through the given listener, so
 * the caller must wait for it before relying on the server state; a caller that updates views must
 * post to the UI thread, as DetailTrackisafeSpec does.
 */
package com.dalrenor.service;

import org.json.JSONObject;

/**
 * The device backend's REST calls (EnvConfig.endpointDevice). Every answer reaches the listener
 * on a background thread.
 */
public interface ServerDeviceDBApi {

    void disableTata(String userId, String serialNumber, String locale, FirebaseApi.ResponseListener responseListener);

    void getDeviceKey(String userId, String tataKey, FirebaseApi.ResponseListener responseListener);

    void sendEventToFirebase(JSONObject jsonObject, FirebaseApi.ResponseListener responseListener);

    void associateTBaby(String serialNumber, String imei, FirebaseApi.ResponseListener responseListener);

    /**
     * Takes the pad's serial number and the tracker's IMEI, the same pair that associateTBaby
     * takes.
     */
    void removeTBabyAssociation(String serialNumber, String imei, FirebaseApi.ResponseListener responseListener);

    void getTataTag(String userId, String padSerialNumber, FirebaseApi.ResponseListener responseListener);

    /**
     * Links a tag to a pad; the user id, pad serial and tag serial are all required.
     */
    void associateTataTag(String userId, String padSerialNumber, String tagSerialNumber, FirebaseApi.ResponseListener responseListener);
}
