package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth is not served here):
 * the base of the sign-in errors, extending the real FirebaseException. The message must not be
 * empty (FirebaseException rejects an empty one).
 */
public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
