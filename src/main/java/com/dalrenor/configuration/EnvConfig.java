package com.dalrenor.configuration;

import com.google.firebase.FirebaseOptions;

/**
 * Settings of the environment the app works against. The servers are settings that point at this
 * machine: each address can be given as a system property, and a local backend may overwrite the
 * fields before the first request (FirebaseApi reads the endpoints when it is created).
 */
public class EnvConfig {

    /**
     * Emergency contact slots per device. Three selects the three-slot contact screens.
     */
    public static int CONTACT_NUM = 3;

    /**
     * Reads the tracker (dongle) data of a device and offers the tracker steps.
     */
    public static boolean addTrackimoInapp = true;

    /**
     * Offers the tracker association on devices whose capabilities allow it.
     */
    public static boolean tbabyOn = true;

    /**
     * Base URLs of the device and user REST backends; paths are appended, so they end in "/".
     */
    public static String endpointDevice = System.getProperty("tata.endpointDevice", "http://localhost:8089/");
    public static String endpointUser = System.getProperty("tata.endpointUser", "http://localhost:8089/");

    /**
     * Answers the phone's external address as plain text.
     */
    public static String ipLookupUrl = System.getProperty("tata.ipLookupUrl", "http://localhost:8089/ip");

    /**
     * Region of the Cloud Functions.
     */
    public static String region = "europe-west1";

    /**
     * The user app (the default FirebaseApp): user nodes and contacts.
     */
    public static FirebaseOptions optionsUser = new FirebaseOptions.Builder()
            .setApplicationId(System.getProperty("tata.userAppId", "1:100000000001:android:0000000000000001"))
            .setApiKey(System.getProperty("tata.userApiKey", "AIzaLocalUserBackend0000000000000000000"))
            .setProjectId(System.getProperty("tata.userProjectId", "tata-user-local"))
            .setDatabaseUrl(System.getProperty("tata.userDatabaseUrl", "http://localhost:8089/?ns=tata-user-local"))
            .setGcmSenderId(System.getProperty("tata.userSenderId", "100000000001"))
            .build();

    /**
     * The device app (FirebaseApp "secondary"): device lists, device data, sessions and
     * subscriptions.
     */
    public static FirebaseOptions optionsDevice = new FirebaseOptions.Builder()
            .setApplicationId(System.getProperty("tata.deviceAppId", "1:100000000002:android:0000000000000002"))
            .setApiKey(System.getProperty("tata.deviceApiKey", "AIzaLocalDeviceBackend00000000000000000"))
            .setProjectId(System.getProperty("tata.deviceProjectId", "tata-device-local"))
            .setDatabaseUrl(System.getProperty("tata.deviceDatabaseUrl", "http://localhost:8089/?ns=tata-device-local"))
            .setGcmSenderId(System.getProperty("tata.deviceSenderId", "100000000002"))
            .build();

    /**
     * Database nodes. User app: userList_ref/<uid>, tata2contact_ref/<serial>/tata2contact_child.
     * Device app: tataList_ref/<serial>, tata2sessions_ref/<serial>/alert and
     * tata2sessions_ref/<serial>/tata2sessions_child/<sessionId>/<uid>, user2tata_ref/<uid>/tataList.
     */
    public static String userList_ref = "userList";
    public static String tataList_ref = "tataList";
    public static String tata2sessions_ref = "tata2sessions";
    public static String tata2sessions_child = "sessions";
    public static String user2tata_ref = "user2tata";
    public static String tata2contact_ref = "tata2contact";
    public static String tata2contact_child = "contacts";
}
