/*
 * Stand-in for com.google.firebase.functions.HttpsCallableResult (firebase-functions is not served
 * here): the decoded answer of a callable, as HashMap, ArrayList, Integer, Long, Double, String,
 * Boolean or null.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
