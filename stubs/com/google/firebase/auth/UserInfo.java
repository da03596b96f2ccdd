package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.UserInfo: one sign-in provider linked to a user
 * ("password" for e-mail sign-up, "phone" once a number is linked).
 */
public interface UserInfo {

    String getProviderId();
}
