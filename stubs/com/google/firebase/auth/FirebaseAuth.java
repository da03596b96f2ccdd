package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here): a sign-in
 * service kept in memory, one user store per FirebaseApp name; nothing leaves the process. Every
 * Task it returns is already complete, and listeners added to it run on the main thread as the
 * real ones do. Token contract shared with the local backend: the access token of a user is
 * "idtoken:" + uid, a custom token is "customtoken:" + uid.
 */
public class FirebaseAuth {

    static final String ID_TOKEN_PREFIX = "idtoken:";
    static final String CUSTOM_TOKEN_PREFIX = "customtoken:";

    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern UID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, FirebaseUser> users = new LinkedHashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseAuth auth = INSTANCES.get(app.getName());
            if (auth == null) {
                auth = new FirebaseAuth();
                INSTANCES.put(app.getName(), auth);
            }
            return auth;
        }
    }

    /**
     * For tests and the start example only (the app never calls it): forgets every user and
     * sign-in of every app, and every pending phone verification.
     */
    public static void clearAll() {
        synchronized (INSTANCES) {
            for (FirebaseAuth auth : INSTANCES.values()) {
                synchronized (auth) {
                    auth.users.clear();
                    auth.currentUser = null;
                }
            }
        }
        PhoneAuthProvider.clearVerifications();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Creates an e-mail/password user (provider "password") and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (findByEmail(email) != null) {
            return Tasks.forException(emailInUse());
        }
        FirebaseUser user = new FirebaseUser(this, newUid());
        user.email = normalise(email);
        user.password = password;
        user.providers.add("password");
        users.put(user.getUid(), user);
        currentUser = user;
        return Tasks.forResult(result(user));
    }

    /** An unknown e-mail or a wrong password fails with FirebaseAuthInvalidCredentialsException. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        FirebaseUser user = findByEmail(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return Tasks.forResult(result(user));
    }

    /**
     * Signs in the user whose uid the token names ("customtoken:" + uid), creating that user in
     * this app's store when it does not exist yet.
     */
    public synchronized Task<AuthResult> signInWithCustomToken(String token) {
        String uid = token != null && token.startsWith(CUSTOM_TOKEN_PREFIX)
                ? token.substring(CUSTOM_TOKEN_PREFIX.length()) : null;
        if (uid == null || !UID.matcher(uid).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN",
                    "The custom token format is incorrect. Please check the documentation."));
        }
        FirebaseUser user = users.get(uid);
        if (user == null) {
            user = new FirebaseUser(this, uid);
            users.put(uid, user);
        }
        currentUser = user;
        return Tasks.forResult(result(user));
    }

    /** No mail is sent; the request succeeds only for an e-mail that belongs to a user. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (findByEmail(email) == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        return Tasks.forResult(null);
    }

    /** The access token of the signed-in user: "idtoken:" + uid. */
    public synchronized Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) {
            return Tasks.forException(new FirebaseException("Please sign in before trying to get a token."));
        }
        return Tasks.forResult(new GetTokenResult(ID_TOKEN_PREFIX + currentUser.getUid()));
    }

    // Called with this instance's lock held.
    Task<Void> updateEmail(FirebaseUser user, String email) {
        if (!isEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        FirebaseUser owner = findByEmail(email);
        if (owner != null && owner != user) {
            return Tasks.forException(emailInUse());
        }
        user.email = normalise(email);
        return Tasks.forResult(null);
    }

    // Called with this instance's lock held.
    FirebaseUser findByPhone(String phone) {
        for (FirebaseUser user : users.values()) {
            if (phone.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    static AuthResult result(final FirebaseUser user) {
        return () -> user;
    }

    private FirebaseUser findByEmail(String email) {
        String wanted = normalise(email);
        for (FirebaseUser user : users.values()) {
            if (wanted.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private String newUid() {
        String uid;
        do {
            StringBuilder sb = new StringBuilder(28);
            for (int i = 0; i < 28; i++) {
                sb.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
            }
            uid = sb.toString();
        } while (users.containsKey(uid));
        return uid;
    }

    private static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String normalise(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static FirebaseAuthInvalidCredentialsException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                "The email address is badly formatted.");
    }

    private static FirebaseAuthUserCollisionException emailInUse() {
        return new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account.");
    }
}
