package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.GetTokenResult. The token is "idtoken:" + uid, the
 * format the local backend accepts.
 */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
