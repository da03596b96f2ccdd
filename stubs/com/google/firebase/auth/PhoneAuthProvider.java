package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider: phone verification without SMS.
 * verifyPhoneNumber makes a 6-digit code and a verification id, keeps them, and answers on the
 * main thread with onCodeSent (or onVerificationFailed with FirebaseAuthInvalidCredentialsException
 * for a number that is not '+' and digits). No message is sent anywhere: the last code is kept
 * for tests and the start example (lastCodeSentForTests).
 */
public class PhoneAuthProvider {

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Pattern PHONE = Pattern.compile("\\+[0-9]{4,15}");
    private static final SecureRandom RANDOM = new SecureRandom();
    // verification id -> {phone number, code}
    private static final Map<String, String[]> VERIFICATIONS = new HashMap<>();
    private static String lastCode;

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !PHONE.matcher(phoneNumber).matches()) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        synchronized (VERIFICATIONS) {
            VERIFICATIONS.put(verificationId, new String[]{phoneNumber, code});
            lastCode = code;
        }
        ForceResendingToken resendingToken = new ForceResendingToken();
        main.post(() -> callbacks.onCodeSent(verificationId, resendingToken));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Read only by tests and the start example (no SMS exists here): the code of the last
     * verifyPhoneNumber, or null.
     */
    public static String lastCodeSentForTests() {
        synchronized (VERIFICATIONS) {
            return lastCode;
        }
    }

    /** The phone number verified by this id and code, or null when they do not match. */
    static String verifiedNumber(String verificationId, String code) {
        synchronized (VERIFICATIONS) {
            String[] entry = verificationId != null ? VERIFICATIONS.get(verificationId) : null;
            return entry != null && entry[1].equals(code) ? entry[0] : null;
        }
    }

    static void clearVerifications() {
        synchronized (VERIFICATIONS) {
            VERIFICATIONS.clear();
            lastCode = null;
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
