package com.dalrenor.service;

import java.util.HashMap;

/**
 * The user backend's REST calls (EnvConfig.endpointUser). The answer reaches the listener on a
 * background thread.
 */
public interface ServerUserDBApi {

    void createSupportRequest(String description, String name, String email, String[] tags, HashMap<String, Object> customFields, FirebaseApi.ResponseListener responseListener);
}
