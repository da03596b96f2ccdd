package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuthWeakPasswordException: a password shorter
 * than 6 characters. A subclass of the invalid-credentials error, as in the real SDK.
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
