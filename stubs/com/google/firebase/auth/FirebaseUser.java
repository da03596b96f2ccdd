package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.google.firebase.auth.FirebaseUser: one user record of a FirebaseAuth store
 * (uid, e-mail, password, display name, phone, linked providers). Its own provider id is
 * "firebase", as in the real SDK; getProviderData() lists the linked providers ("password",
 * "phone").
 */
public class FirebaseUser implements UserInfo {

    private final FirebaseAuth auth;
    private final String uid;
    // Guarded by auth's lock.
    String email;
    String password;
    String displayName;
    String phoneNumber;
    final List<String> providers = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public String getDisplayName() {
        synchronized (auth) {
            return displayName;
        }
    }

    public String getEmail() {
        synchronized (auth) {
            return email;
        }
    }

    public String getPhoneNumber() {
        synchronized (auth) {
            return phoneNumber;
        }
    }

    public List<? extends UserInfo> getProviderData() {
        synchronized (auth) {
            List<UserInfo> data = new ArrayList<>();
            for (final String provider : providers) {
                data.add(() -> provider);
            }
            return data;
        }
    }

    /** A malformed e-mail or one that belongs to another user fails. */
    public Task<Void> updateEmail(String email) {
        synchronized (auth) {
            return auth.updateEmail(this, email);
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth) {
            if (request.displayNameSet) {
                displayName = request.displayName;
            }
            return Tasks.forResult(null);
        }
    }

    /**
     * Links a phone credential: the phone is set only when the code matches the code sent for
     * that verification id (else FirebaseAuthInvalidCredentialsException); a number that belongs
     * to another user of the same app fails with FirebaseAuthUserCollisionException.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String number = PhoneAuthProvider.verifiedNumber(phone.verificationId, phone.getSmsCode());
        synchronized (auth) {
            if (number == null) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid."));
            }
            FirebaseUser owner = auth.findByPhone(number);
            if (owner != null && owner != this) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account."));
            }
            phoneNumber = number;
            if (!providers.contains("phone")) {
                providers.add("phone");
            }
            return Tasks.forResult(FirebaseAuth.result(this));
        }
    }
}
