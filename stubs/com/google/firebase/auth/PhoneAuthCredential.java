package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential: a verification id and the SMS code
 * typed for it (PhoneAuthProvider.getCredential).
 */
public class PhoneAuthCredential extends AuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
