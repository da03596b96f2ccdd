package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.AuthCredential. The only credential the stand-in makes is
 * PhoneAuthCredential.
 */
public abstract class AuthCredential {

    AuthCredential() {
    }
}
