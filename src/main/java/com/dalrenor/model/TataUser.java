package com.dalrenor.model;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

/**
 * The signed-in user as the app shows and stores it. provider is "Email", "Facebook", "Apple" or,
 * for any other sign-in provider, its own id.
 */
public class TataUser {

    String id;
    String email;
    String fullname;
    String displayName;
    String number;
    String provider;
    String language;

    public TataUser() {
    }

    /**
     * Takes the provider from the first linked sign-in method other than the phone number, which
     * is only a second factor here. A user with none counts as an e-mail user.
     */
    public TataUser(FirebaseUser user) {
        this.id = user.getUid();
        this.email = user.getEmail();
        this.displayName = user.getDisplayName();
        this.fullname = user.getDisplayName();
        this.number = user.getPhoneNumber();
        this.provider = "Email";
        if (user.getProviderData() != null) {
            for (UserInfo info : user.getProviderData()) {
                String providerId = info.getProviderId();
                if (providerId == null || providerId.equals("firebase") || providerId.equals("phone")) {
                    continue;
                }
                this.provider = providerName(providerId);
                break;
            }
        }
    }

    private static String providerName(String providerId) {
        switch (providerId) {
            case "password":
                return "Email";
            case "facebook.com":
                return "Facebook";
            case "apple.com":
                return "Apple";
            default:
                return providerId;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
