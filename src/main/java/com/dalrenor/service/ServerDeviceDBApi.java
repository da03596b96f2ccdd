package com.dalrenor.service;

import org.json.JSONObject;

/**
 * The device backend's REST calls (EnvConfig.endpointDevice). Every answer reaches the listener
 * on a background thread.
 */
public interface ServerDeviceDBApi {

    void disableTata(String userId, String tataKey, String encryptedTataKey, FirebaseApi.ResponseListener responseListener);

    void getDeviceKey(String userId, String tataKey, FirebaseApi.ResponseListener responseListener);

    void sendEventToFirebase(JSONObject jsonObject, FirebaseApi.ResponseListener responseListener);

    void associateTBaby(String tataKey, String tbabyKey, FirebaseApi.ResponseListener responseListener);

    void removeTBabyAssociation(String tataKey, String tbabyKey, FirebaseApi.ResponseListener responseListener);

    void getTataTag(String userId, String padMacAddress, FirebaseApi.ResponseListener responseListener);

    void associateTataTag(String userId, String padMacAddress, String tagMacAddress, FirebaseApi.ResponseListener responseListener);
}
