/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (firebase-functions is not
 * served here): one named callable. call() encodes the argument as the real SDK does ({"data": …}
 * in JSON; a JSONObject or JSONArray inside it is sent as it is), hands the request to the local
 * backend in this process (localbackend.LocalBackend, the replacement of the app's servers), and
 * decodes its {"result": …} as the real SDK does: HashMap, ArrayList, Integer for whole numbers that
 * fit an int, Long for other whole numbers, Double, String, Boolean. The Task it returns is already
 * complete, with that result or a FirebaseFunctionsException.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import localbackend.CallableError;
import localbackend.LocalBackend;

public class HttpsCallableReference {

    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Object sent;
        try {
            String request = new JSONObject().put("data", encode(data)).toString();
            sent = decode(new JSONObject(request).opt("data"));
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(e);
        }
        Object answer;
        try {
            answer = LocalBackend.callable(functions.getApp(), name, sent);
        } catch (CallableError e) {
            return Tasks.forException(exception(e.getCode(), e.getMessage(), e.getDetails()));
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL",
                    FirebaseFunctionsException.Code.INTERNAL, null));
        }
        try {
            String response = new JSONObject().put("result", encode(answer)).toString();
            return Tasks.forResult(new HttpsCallableResult(decode(new JSONObject(response).opt("result"))));
        } catch (IllegalArgumentException | JSONException e) {
            return Tasks.forException(new FirebaseFunctionsException("Response is not valid JSON object.",
                    FirebaseFunctionsException.Code.INTERNAL, null));
        }
    }

    private static FirebaseFunctionsException exception(String code, String message, Object details) {
        FirebaseFunctionsException.Code value;
        try {
            value = FirebaseFunctionsException.Code.valueOf(code);
        } catch (IllegalArgumentException | NullPointerException e) {
            value = FirebaseFunctionsException.Code.INTERNAL;
        }
        Object decodedDetails = null;
        try {
            String wrapped = new JSONObject().put("details", encode(details)).toString();
            decodedDetails = decode(new JSONObject(wrapped).opt("details"));
        } catch (IllegalArgumentException | JSONException e) {
            decodedDetails = null;
        }
        return new FirebaseFunctionsException(message != null ? message : value.name(), value, decodedDetails);
    }

    private static Object encode(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // A Long goes out here as a plain JSON number, while the real SDK's serializer sends it as
        // an object with an "@type" of type.googleapis.com/google.protobuf.Int64Value and the
        // number as a string "value".
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
            }
            return value;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Object keys must be strings.");
                }
                object.put((String) e.getKey(), encode(e.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(encode(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(encode(item));
            }
            return array;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
    }

    private static Object decode(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        // Every JSON object becomes a HashMap here, including an "@type" Int64Value wrapper, which
        // the real SDK decodes back into a Long.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        }
        if (json instanceof Number) {
            Number number = (Number) json;
            if (number instanceof Integer || number instanceof Long || number instanceof Double) {
                return number;
            }
            return number.doubleValue();
        }
        return json;
    }
}
