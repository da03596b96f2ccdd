package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException: the e-mail or phone
 * number already belongs to another user of the same app.
 */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
