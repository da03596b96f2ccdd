/*
 * Client for a remote device and user backend. Each public entry point builds a JSON body or URL
 * path from its arguments, or passes one through, and hands it to a request method that sends it
 * with OkHttp and reports back through the nested ResponseListener. Every request method creates
 * its own OkHttpClient and targets endpointDevice or endpointUser plus a path. It attaches one of
 * the two API-key fields as the x-api-key header and enqueues the call, so request results arrive
 * later on an OkHttp worker thread. The response handlers turn HTTP status codes and JSON fields
 * into listener calls: the server's status where one came back, 300 in most handlers when JSON
 * could not be processed, and 500 when the call failed before any response. Small parsers at the
 * end pull the key, role, subscription flags, device type and dongle list out of an activation
 * reply's data object.
 */
package com.dalrenor.service;

import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.DeviceType;
import com.dalrenor.utilities.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements both server API interfaces in one class. Between calls an instance keeps no state
 * beyond the four public fields below, and each request reads them at the moment it is built.
 */
public class FirebaseApi implements ServerDeviceDBApi, ServerUserDBApi {

    /**
     * Base URL for device requests. The request methods append their path to it by plain string
     * concatenation, so any slash between base and path must come from one of the two strings.
     * Because the field is public and mutable, a change affects every request built afterwards on
     * this instance.
     */
    public String endpointDevice = EnvConfig.endpointDevice;
    /**
     * Base URL used only by createSupportPostRequest, joined to its path the same way as
     * endpointDevice.
     */
    public String endpointUser = EnvConfig.endpointUser;
    /**
     * Sent as the x-api-key header by the disable, activation, purchase, event-log and support
     * requests.
     */
    public String x_api_key = "YOUR_X_API_KEY";
    /**
     * Sent as the x-api-key header, in place of x_api_key, by the association create and delete
     * requests and the tag lookup and tag association requests.
     */
    public String x_tbaby_api_key = "YOUR_X_TBABY_API_KEY";

    /**
     * Sends userId, serialNumber and locale under the keys userID, tataID and locale to the
     * disableTata path. A JSONException while building the body is reported at once as
     * onFailure(300, ...) on the caller's thread, without a null check, so responseListener must
     * be non-null on this path.
     */
    @Override
    public void disableTata(String userId, String serialNumber, String locale, ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userID", userId);
            jsonObject.put("tataID", serialNumber);
            jsonObject.put("locale", locale);
            createDisableTataPost(jsonObject, "disableTata",  responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Activation check: posts userID, tataID, a fixed appVersion number and a fixed platform
     * string to appActivationProcessCheckTata via createPost. On success the listener gets the
     * parsed key, role, dongle, subscription and device-type map. appVersion and platform are
     * literals here, not taken from the caller.
     */
    @Override
    public void getDeviceKey(String userId, String tataKey, ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userID", userId);
            jsonObject.put("tataID", tataKey);
            jsonObject.put("appVersion", 67);
            jsonObject.put("platform", "google");
            createPost(jsonObject, "appActivationProcessCheckTata",   responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Passes the caller's object through unchanged as the body of insertEventLog.
     * createTataLogPost reports success with an empty string, so no server data comes back from
     * this call.
     */
    @Override
    public void sendEventToFirebase(JSONObject jsonObject, ResponseListener responseListener) {
        createTataLogPost(jsonObject, "insertEventLog", responseListener);
    }

    /**
     * Builds {tataID, deviceID} from the serial number and imei and posts it with the tbaby key.
     * removeTBabyAssociation reuses the same body and path and differs only in sending DELETE.
     */
    @Override
    public void associateTBaby(String serialNumber, String imei, ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tataID", serialNumber);
            jsonObject.put("deviceID", imei);
            createAssociationPost(jsonObject, "api/v1/tbaby/associations/", responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Same body as associateTBaby, sent as a DELETE with a JSON body to the same associations
     * path. onSuccess receives the reply's message, or the fallback "no message" when the reply is
     * not JSON.
     */
    @Override
    public void removeTBabyAssociation(String serialNumber, String imei, ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tataID", serialNumber);
            jsonObject.put("deviceID", imei);
            deleteAssociationPost(jsonObject, "api/v1/tbaby/associations/",
                    responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Posts the body to endpointDevice + path and expects {"success":{"msg":...}} on 200 or
     * {"error":{"msg":...}} on failure codes. The listener may be null here, and every callback
     * below checks it.
     */
    public void createDisableTataPost(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        // HttpUrl.parse returns null when the concatenated string is not a valid http or https
        // URL, so endpointDevice + path must form one before newBuilder is called.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_api_key)
                .url(urlBuilder.build()).post(body).build();


        // enqueue returns immediately. Exactly one of the two callbacks runs later on an OkHttp
        // worker thread, so listeners cannot assume they run on the calling thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                // Logs the ResponseBody object's default string form, not the body content. The
                // content is read with string() further down, and a body can be read only once.
                Log.i("responseBody",res.toString());
                int responseCode = response.code();
                if (response.isSuccessful()) {
                    // Within the 2xx range, only status 200 leads to a listener call in this
                    // handler.
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        String msg=null;
                        try {
                            JSONObject data = null;
                            // The cast expects "success" to be a JSON object. When the key is
                            // missing, get throws JSONException and the outer catch reports
                            // onFailure(300, "internal error").
                            data = (JSONObject) new JSONObject(responseBodyString).get("success");
                            try {
                                // A missing msg is tolerated because the inner catch leaves msg
                                // null. Example: {"success":{"msg":"ok"}} yields onSuccess(200,
                                // "ok"), and {"success":{}} yields onSuccess(200, null).
                                msg = data.get("msg").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                    }
                }else {
                    // For any non-2xx status the body is read once here and expected to hold
                    // {"error":{"msg":...}}.
                    String responseBodyString = res.string();
                    String msg=null;
                    try {
                        JSONObject data = null;
                        data = (JSONObject) new JSONObject(responseBodyString).get("error");
                        try {
                            msg = data.get("msg").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or lacks an error object, ends handling with
                        // onFailure(300). The return below then skips the status-specific
                        // branches.
                        e.printStackTrace();
                        if (responseListener != null)
                            responseListener.onFailure(300, "internal error");
                        return;
                    }
                    Log.i("NO_ERROR",
                            responseBodyString);
                    // Statuses 400, 409 and 500 forward the server's msg, which is null if the
                    // error object had none. Each branch returns, so only one failure callback
                    // fires.
                    if (responseCode == 400) {
                        if (responseListener != null) responseListener.onFailure(responseCode, msg);
                        return;
                    }
                    if (responseCode == 409) {
                        if (responseListener != null) responseListener.onFailure(responseCode, msg);
                        return;
                    }
                    if (responseCode == 500) {
                        if (responseListener != null) responseListener.onFailure(responseCode, msg);
                        return;
                    }
                    // the body has already been consumed above, so reading it again can fail
                    try {
                        Log.i("NO_ERROR", res.string());
                    } catch (IOException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    } catch (IllegalStateException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    }
                    // Any other non-2xx status, e.g. 403, ends here and gets the generic message
                    // with its real status code.
                    Log.e("ERROR", "fail response from firebase");
                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");
                }
            }

        });
    }

    /**
     * Posts to endpointDevice + path and decodes a 200 reply's data object into the same six-entry
     * map that createPost builds. Its status handling matches createPost's branch for branch.
     */
    public void createPurchaseRequest(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_api_key)
                .url(urlBuilder.build()).post(requestBody).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null)
                    responseListener.onFailure(500, "fail response from firebase");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                // The status is read before the body so the branches below can choose how, or
                // whether, to consume it.
                int responseCode = response.code();
                if (response.isSuccessful()) {
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        JSONObject data;
                        try {
                            // data must be a JSON object. The helper parsers below each absorb
                            // their own missing-field errors, so only a missing or unparsable data
                            // object reaches the catch and onFailure(300).
                            data = (JSONObject) new JSONObject(responseBodyString).get("data");
                            String key = getResponseKey(data);
                            String userRole=getResponseRole(data);
                            ArrayList<String> dongles = parserHaveDongleResponse(data);
                            // getResponseSubscription always returns two entries, so get(0) and
                            // get(1) below stay in range. Index 1 is null whenever a subscription
                            // is not required.
                            ArrayList<Boolean> subscription = getResponseSubscription(data);
                            int deviceType = getResponseDeviceType(data);

                            // Entries the listener reads: KEY and ROLE are strings or null,
                            // DONGLE_LIST is a list or null, SUBSCRIPTION_REQ is a Boolean,
                            // PAYMENT_OK is a Boolean or null, and DEVICE_TYPE is an int.
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("KEY", key);
                            hashMap.put("ROLE", userRole);
                            hashMap.put("DONGLE_LIST", dongles);
                            hashMap.put("SUBSCRIPTION_REQ", subscription.get(0));
                            hashMap.put("PAYMENT_OK", subscription.get(1));
                            hashMap.put("DEVICE_TYPE", deviceType);
                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                        // Logged after the listener has been called, whether or not parsing
                        // succeeded.
                        Timber.i("NO_ERROR %s", responseBodyString);
                    } else {
                        // A 2xx status other than 200 has its body logged and is reported as a
                        // failure with that status.
                        try {
                            Timber.i("NO_ERROR %s", res.string());
                        } catch (IOException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        } catch (IllegalStateException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        }
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "fail response from firebase");
                    }
                } else {
                    // 400 and 401 are answered with fixed messages, and the server's body is not
                    // read on these paths.
                    if (responseCode == 400) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Tata doesn'timer exist on database");
                        return;
                    }
                    if (responseCode == 401) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "User unauthorized");
                        return;
                    }
                    // Every remaining non-2xx status logs the body and reports the generic failure
                    // with its status code.
                    Log.i("NO_ERROR", res.string());
                    Log.e("ERROR", "fail response from firebase");
                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");
                }
            }

        });
    }

    /**
     * Used by getDeviceKey. On 200 the reply's data object becomes the key, role, dongle,
     * subscription and device-type map passed to onSuccess. Every other outcome becomes an
     * onFailure call carrying the HTTP status, 300 or 500.
     */
    public void createPost(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_api_key)
                .url(urlBuilder.build()).post(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                int responseCode = response.code();
                // isSuccessful covers every status from 200 to 299, so the inner check narrows the
                // parsing path to exactly 200.
                if (response.isSuccessful()) {
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        JSONObject data;
                        try {
                            // Example:
                            // {"data":{"key":"k1","userRole":"r","existsDongle":["d1"],"subscriptionRequired":true,"paymentOk":true,"deviceType":"x"}}
                            // gives KEY "k1", ROLE "r", DONGLE_LIST [d1], SUBSCRIPTION_REQ true
                            // and PAYMENT_OK true. DEVICE_TYPE is whatever DeviceType.getEnumType
                            // returns for "x".
                            data = (JSONObject) new JSONObject(responseBodyString).get("data");
                            String key = getResponseKey(data);
                            String userRole=getResponseRole(data);
                            // DONGLE_LIST is null unless existsDongle is a JSON array. A boolean
                            // existsDongle also yields null.
                            ArrayList<String> dongles = parserHaveDongleResponse(data) ;
                            ArrayList<Boolean> subscription = getResponseSubscription(data);
                            int deviceType = getResponseDeviceType(data);

                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("KEY", key);
                            hashMap.put("ROLE", userRole);
                            hashMap.put("DONGLE_LIST", dongles);
                            hashMap.put("SUBSCRIPTION_REQ", subscription.get(0));
                            hashMap.put("PAYMENT_OK", subscription.get(1));
                            hashMap.put("DEVICE_TYPE", deviceType);
                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, hashMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                        Timber.i("NO_ERROR %s", responseBodyString);

                    } else {
                        try {
                            Timber.i("NO_ERROR %s", res.string());
                        } catch (IOException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        } catch (IllegalStateException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        }
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "fail response from firebase");
                    }
                } else {
                    // Fixed messages for 400 and 401, sent without reading the body. Other failure
                    // codes fall through to the generic message.
                    if (responseCode == 400) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Tata doesn'timer exist on database");
                        return;
                    }
                    if (responseCode == 401) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "User unauthorized");
                        return;
                    }
                    Log.i("NO_ERROR", res.string());
                    Log.e("ERROR","fail response from firebase");
                    if (responseListener != null) responseListener.onFailure(responseCode, "fail response from firebase");
                }
            }

        });
    }

    /**
     * Builds the support ticket body sent to sendTicketRequestToSupport on endpointUser. tags and
     * customFields are optional: when either is null, its key is left out of the body.
     */
    @Override
    public void createSupportRequest(String description, String name, String email, String[] tags, HashMap<String, Object> customFields, ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("description", description);
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            if (tags != null) {
                // Logs the array's default Object string, which is identity-based, not its
                // elements.
                Log.i("ARRAY", tags.toString());
                JSONArray jsonArray = new JSONArray();
                // Tags keep their array order in the JSON array, and duplicates are kept as given.
                for (String tag : tags) jsonArray.put(tag);
                jsonObject.put("tags", jsonArray);
            }
            jsonObject.put("email", email);

            if (customFields != null) {
                // The map's entries become the nested customFields object inside the body.
                JSONObject customFieldsJson = new JSONObject(customFields);
                jsonObject.put("customFields", customFieldsJson);
            }

            createSupportPostRequest(jsonObject, "sendTicketRequestToSupport", responseListener);

        } catch (JSONException e) {
            e.printStackTrace();
            // Reported on the caller's thread without a null check, so responseListener must be
            // non-null here.
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Posts the ticket to endpointUser + path. On 200 it hands the reply's success object itself,
     * a JSONObject rather than a map, to onSuccess. Any non-2xx status yields the generic failure
     * with its code.
     */
    private void createSupportPostRequest(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointUser + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_api_key)
                .url(urlBuilder.build()).post(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                int responseCode = response.code();
                if (response.isSuccessful()) {
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        try {
                            JSONObject data = null;
                            // A missing success key throws JSONException and becomes
                            // onFailure(300). Otherwise the listener receives the parsed nested
                            // object and can read its fields itself.
                            data = (JSONObject) new JSONObject(responseBodyString).get("success");
                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                        Log.i("NO_ERROR", responseBodyString);
                    }
                    // This logging runs for every 2xx status. After a 200 the body was already
                    // read above, so this second read ends in one of the catch blocks instead of
                    // logging content.
                    try {
                        Log.i("NO_ERROR", res.string());
                    } catch (IOException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    } catch (IllegalStateException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    }
                } else {
                    // Non-2xx replies are not parsed; their body only goes to the log before the
                    // generic failure.
                    Log.i("NO_ERROR", res.string());
                    Log.e("ERROR","fail response from firebase");
                    if (responseListener != null) {
                        responseListener.onFailure(responseCode, "fail response from firebase");
                    }
                }
            }

        });
    }

    /**
     * Posts an event log and, on 200, reports onSuccess(200, "") without inspecting the reply. On
     * a non-2xx status it looks for {"data":{"error":...}} to use as the failure message.
     */
    public void createTataLogPost(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_api_key).url(urlBuilder.build()).post(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                Log.i("responseBody",res.toString());
                int responseCode = response.code();
                if (response.isSuccessful()) {
                    if (responseCode == 200) {
                        // The content is not needed, but string() reads the body to its end and
                        // closes it, which releases the underlying connection.
                        res.string();
                        if (responseListener != null)
                            responseListener.onSuccess(responseCode, "");
                    }
                } else {
                    String responseBodyString = res.string();
                    JSONObject data = null;
                    // msg starts as an empty string, so a data object without an error key gives
                    // errorMessage "" rather than null.
                    String msg="";
                    String errorMessage = null;
                    try {
                        // Example: {"data":{"error":"bad event"}} gives errorMessage "bad event",
                        // {"data":{}} gives "", and a body without a data object leaves
                        // errorMessage null.
                        data = (JSONObject) new JSONObject(responseBodyString).get("data");
                        try {
                            msg = data.get("error").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        errorMessage = msg;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseListener != null)
                            responseListener.onFailure(300, "internal error");
                    }
                    // Reached for every non-2xx status, with errorMessage set as traced above.
                    if (responseListener != null) responseListener.onFailure(responseCode, errorMessage);
                }
            }

        });
    }

    /**
     * This API requests the creation of a new relationship between Tata and Device
     * (tbaby).
     */
    public void createAssociationPost(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        // This request, like the association delete and the tag lookup and tag association
        // requests, authenticates with x_tbaby_api_key.
        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_tbaby_api_key).url(urlBuilder.build()).post(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                Log.i("responseBody",res.toString());
                int responseCode = response.code();
                String msg=null;
                if (response.isSuccessful()) {

                    // 204 carries no content, so the body is not read and onSuccess receives an
                    // empty string.
                    if (responseCode == 204) {
                        if (responseListener != null)
                            responseListener.onSuccess(responseCode, "");
                    }
                    // 200 and 202 both expect a top-level {"message":...}. A missing message
                    // leaves msg null, while a body that is not a JSON object goes to
                    // onFailure(300).
                    if (responseCode == 200 || responseCode == 202) {
                        String responseBodyString = res.string();
                        JSONObject data = null;
                        try {
                            data = new JSONObject(responseBodyString);
                            try {
                                msg = data.get("message").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                    }
                } else {
                    // Failure bodies are parsed for the same top-level message field, and msg
                    // stays null when it is absent.
                    String responseBodyString = res.string();
                    JSONObject data = null;
                    try {
                        data = new JSONObject(responseBodyString);
                        try {
                            msg = data.get("message").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseListener != null)
                            responseListener.onFailure(300, "internal error");
                    }
                    Log.i("NO_ERROR", responseBodyString);
                    // 404, 403, 406 and 500 forward the server's message with their status. Any
                    // other status falls through to the generic message below.
                    if (responseCode == 404) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }
                    if (responseCode == 403) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }
                    if (responseCode == 406) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }
                    if (responseCode == 500) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }
                    // the body has already been consumed above, so reading it again can fail
                    try {
                        Log.i("NO_ERROR", res.string());
                    } catch (IOException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    } catch (IllegalStateException e) {
                        Log.e("ERROR", "Problem in reading response " + e);
                    }
                    Log.e("ERROR", "fail response from firebase");
                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");
                }
            }

        });
    }

    /**
     * Sends the association body with HTTP DELETE; OkHttp's delete(body) attaches the JSON body to
     * the request. On a non-2xx status the listener gets onFailure with the status and the
     * server's message, or null.
     */
    public void deleteAssociationPost(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_tbaby_api_key).url(urlBuilder.build()).delete(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                Log.i("responseBody",res.toString());
                int responseCode = response.code();
                String msg=null;
                if (response.isSuccessful()) {
                    // Only status 200 is parsed; the reply's top-level message becomes the success
                    // payload.
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        JSONObject data = null;
                        try {
                            data = new JSONObject(responseBodyString);
                            try {
                                msg = data.get("message").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (responseListener != null)
                                responseListener.onSuccess(responseCode,msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A 200 whose body is not a JSON object is still treated as success,
                            // with the fixed text "no message" as payload.
                            if (responseListener != null)
                                responseListener.onSuccess(200, "no message");
                        }
                    }
                } else {
                    String responseBodyString = res.string();
                    JSONObject data = null;
                    try {
                        data = new JSONObject(responseBodyString);
                        try {
                            msg = data.get("message").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (responseListener != null)
                            responseListener.onFailure(300, "internal error");
                    }
                    Log.i("NO_ERROR", responseBodyString);
                    // The 404, 401 and remaining branches all make the same call, so the status
                    // code is the only thing that tells them apart for the listener.
                    if (responseCode == 404) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }
                    if (responseCode == 401) {
                        if (responseListener != null) responseListener.onFailure(responseCode,msg);
                        return;
                    }else {
                        if (responseListener != null) responseListener.onFailure(responseCode, msg);
                        return;
                    }

                }
            }
        });
    }

    /**
     * Returns data's key value as text via toString, so a numeric key such as 42 comes back as
     * "42". A missing key is caught and yields null.
     */
    public String getResponseKey(JSONObject data) {
        String key = null;
        try {
            key = data.get("key").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key;
    }
    /**
     * Same pattern as getResponseKey, for the userRole field: its value as a string, or null when
     * the field is absent.
     */
    public String getResponseRole(JSONObject data) {
        String userRole = null;
        try {
            userRole = data.get("userRole").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userRole;
    }

    /**
     * Returns a two-entry list. Index 0 is subscriptionRequired, false when absent or not
     * convertible to a boolean. Index 1 is paymentOk, read only when a subscription is required
     * and null otherwise or when absent. Example: {"subscriptionRequired":true,"paymentOk":false}
     * gives [true, false], and {"subscriptionRequired":false,"paymentOk":true} gives [false,
     * null].
     */
    public ArrayList<Boolean> getResponseSubscription(JSONObject data) {
        Boolean subscriptionRequest = false;
        Boolean stripePayment = null;
        try {
            subscriptionRequest = data.getBoolean("subscriptionRequired");
            if (subscriptionRequest) {
                try {
                    stripePayment = data.getBoolean("paymentOk");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<Boolean> list = new ArrayList<>();
        // Positional adds keep the fixed order that callers rely on when they read indexes 0 and
        // 1.
        list.add(0, subscriptionRequest);
        list.add(1, stripePayment);
        return list;
    }

    /**
     * Starts from TATA_PAD's value as the default and replaces it with DeviceType.getEnumType's
     * result for the deviceType string. A missing deviceType keeps the default.
     */
    public int getResponseDeviceType(JSONObject data) {
        int deviceType = DeviceType.TATA_PAD.getValue();
        try {
            deviceType = DeviceType.getEnumType(data.getString("deviceType"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceType;
    }


    /**
     * existsDongle may hold a boolean or an array of strings. Only the array form produces a list;
     * every other case, including a missing field, returns null. Example: ["A","B"] gives [A, B],
     * [] gives an empty list, and true gives null because getJSONArray then throws.
     */
    public ArrayList<String> parserHaveDongleResponse(JSONObject json) {
        Boolean havedongle = null;
        JSONArray jsonArray = null;
        ArrayList<String> stringList = null;
        try {
            try {
                // This boolean probe tells the two forms apart. Its exception is expected for the
                // array form and is ignored on purpose.
                havedongle = json.getBoolean("existsDongle");
            } catch (Exception e) {
            }
            // Throws JSONException when existsDongle is not an array, which skips the loop and
            // leaves stringList null.
            jsonArray = json.getJSONArray("existsDongle");
            if (havedongle == null && jsonArray != null) {
                stringList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    stringList.add(jsonArray.getString(i));
                }
                Log.i("dongleList", stringList.toString());
                // The isEmpty guard keeps an empty array from reading index 0.
                if (!stringList.isEmpty()) Log.i("dongleList", stringList.get(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringList;
    }

    /**
     * Looks up the tag linked to a pad for a user with a GET sent by getTataTagRequest. The
     * success payload is a map of the tag's id, key, MAC address and submodel.
     */
    @Override
    public void getTataTag(String userId, String padSerialNumber, ResponseListener responseListener) {
        // The query string is part of the path, and HttpUrl.parse splits it out. Both values are
        // inserted as given, so padSerialNumber and userId must not contain '?', '#' or '/', or the
        // URL's structure changes.
        String path = "tata_tng/associations/pads/" + padSerialNumber + "?user_id=" + userId;
        getTataTagRequest(path, responseListener);
    }

    /**
     * Sends a GET with no body to endpointDevice + path, using x_tbaby_api_key. On 200 it reads
     * data.tag_id plus the key, macAddress and submodel fields of data.tag_data.
     */
    public void getTataTagRequest(String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType.parse("application/json; charset=utf-8");

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_tbaby_api_key).url(urlBuilder.build()).get().build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                int responseCode = response.code();
                if (response.isSuccessful()) {
                    if (responseCode == 200) {
                        String responseBodyString = res.string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBodyString);
                            // data and tag_data must both be JSON objects; if either is missing,
                            // the JSONException goes to onFailure(300). Each individual field
                            // below only becomes null when absent.
                            JSONObject data = (JSONObject) jsonObject.get("data");
                            JSONObject tagData = (JSONObject) data.get("tag_data");

                            String tagId = null;
                            try {
                                tagId = data.get("tag_id").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String tagKey = null;
                            try {
                                tagKey = tagData.get("key").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String tagMacAddress = null;
                            try {
                                tagMacAddress = tagData.get("macAddress").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String tagDeviceType = null;
                            try {
                                tagDeviceType = tagData.get("submodel").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // device_type here is the raw submodel string, unlike the int
                            // DEVICE_TYPE in createPost's map. Example:
                            // {"data":{"tag_id":"t9","tag_data":{"key":"k","macAddress":"m","submodel":"s"}}}
                            // gives tag_id t9, tag_key k, tag_mac_address m and device_type s.
                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("tag_key", tagKey);
                            parameters.put("tag_id",tagId);
                            parameters.put("tag_mac_address", tagMacAddress);
                            parameters.put("device_type", tagDeviceType);

                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, parameters);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                        Timber.i("NO_ERROR %s", responseBodyString);
                    } else {
                        try {
                            Timber.i("NO_ERROR %s", res.string());
                        } catch (IOException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        } catch (IllegalStateException e) {
                            Timber.e("ERROR %s", "Problem in reading response " + e);
                        }
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "fail response from firebase");
                    }
                } else {
                    // 400 and 401 map to fixed messages. Other failure codes log the body and use
                    // the generic message.
                    if (responseCode == 400) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Tata doesn'timer exist on database");
                        return;
                    }
                    if (responseCode == 401) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "User unauthorized");
                        return;
                    }
                    Log.i("NO_ERROR", res.string());
                    Log.e("ERROR", "fail response from firebase");
                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");
                }
            }
        });
    }

    /**
     * Links a tag to a pad for a user by posting to tata_tng/associations. The body also carries
     * the same fixed appVersion and platform values that getDeviceKey sends. A JSONException here
     * reports onFailure(300) at once, which needs a non-null listener.
     */
    @Override
    public void associateTataTag(String userId, String padSerialNumber, String tagSerialNumber,
                                 ResponseListener responseListener) {
        // tata_id takes the pad's serial number and tag_id takes the tag's serial number.
        String path = "tata_tng/associations";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("tata_id", padSerialNumber);
            jsonObject.put("tag_id", tagSerialNumber);
            jsonObject.put("appVersion", 67);
            jsonObject.put("platform", "google");
            associateTataTagRequest(jsonObject, path,  responseListener);
        }catch(JSONException e) {
            e.printStackTrace();
            responseListener.onFailure(300, "fail request");
        }
    }

    /**
     * Posts the association with x_tbaby_api_key. On 200 or 201 the reply's data.deviceInfo
     * supplies the tag key and MAC address passed to onSuccess. A set of failure statuses map to
     * fixed messages.
     */
    public void associateTataTagRequest(JSONObject jsonObject, String path, ResponseListener responseListener) {
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(endpointDevice + path).newBuilder();

        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .addHeader("x-api-key", x_tbaby_api_key).url(urlBuilder.build()).post(body).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (responseListener != null) {
                    responseListener.onFailure(500, "fail response from firebase");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody res = response.body();
                int responseCode = response.code();

                if (response.isSuccessful()) {
                    // Both 200 and 201 are parsed the same way and reported with their own status
                    // code.
                    if (responseCode == 200 || responseCode == 201) {
                        String responseBodyString = res.string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBodyString);
                            JSONObject dataResponse = (JSONObject) jsonObject.get("data");
                            // data and deviceInfo must be JSON objects, or the whole reply is
                            // reported as onFailure(300). A missing key or macAddress only leaves
                            // that map entry null.
                            JSONObject tagDeviceInfo = (JSONObject) dataResponse.get("deviceInfo");

                            String tagKey = null;
                            try {
                                tagKey = tagDeviceInfo.get("key").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String tagMacAddress = null;
                            try {
                                tagMacAddress = tagDeviceInfo.get("macAddress").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            HashMap<String, Object> parameters = new HashMap<>();
                            parameters.put("tag_key", tagKey);
                            parameters.put("tag_mac_address", tagMacAddress);


                            if (responseListener != null)
                                responseListener.onSuccess(responseCode, parameters);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseListener != null)
                                responseListener.onFailure(300, "internal error");
                        }
                        Timber.i("NO_ERROR %s", responseBodyString);
                        // Returns so that the logging and generic failure below, which handle
                        // other 2xx statuses, do not also run.
                        return;
                    }

                    try {
                        Timber.i("NO_ERROR %s", res.string());
                    } catch (IOException e) {
                        Timber.e("ERROR %s", "Problem in reading response " + e);
                    } catch (IllegalStateException e) {
                        Timber.e("ERROR %s", "Problem in reading response " + e);
                    }

                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");

                } else {

                    // Each listed status gets a fixed message and returns without reading the
                    // server's body. For example, a 409 reaches the listener as onFailure(409,
                    // "Already associated").
                    if (responseCode == 400) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Tag doesn't exist on database");
                        return;
                    }
                    if (responseCode == 404) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "404 doesn't exist on database");
                        return;
                    }
                    if (responseCode == 401) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "User unauthorized");
                        return;
                    }

                    if (responseCode == 409) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Already associated");
                        return;
                    }

                    if (responseCode == 405) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "User user_id is not allowed to issue such a request.");
                        return;
                    }

                    if (responseCode == 422) {
                        if (responseListener != null)
                            responseListener.onFailure(responseCode, "Activate Tata Pad first");
                        return;
                    }

                    // Any unlisted status, e.g. 500, logs the body and reports the generic failure
                    // with its code.
                    Log.i("NO_ERROR", res.string());
                    Log.e("ERROR", "fail response from firebase");

                    if (responseListener != null)
                        responseListener.onFailure(responseCode, "fail response from firebase");

                }
            }
        });
    }

    /**
     * Callback for every request in this class. statusCode is the HTTP status when the server
     * answered, 300 in most handlers when JSON handling failed, or 500 when the call itself
     * failed. The payload type depends on the request: a String or null for the disable, event-log
     * and association calls, a HashMap for the activation, purchase and tag calls, and a
     * JSONObject for support.
     */
    public interface ResponseListener {
        /**
         * statusCode is 200, 201, 202 or 204 in the handlers here. jsonResponse can be null, for
         * example for a disable reply whose success object has no msg.
         */
        void onSuccess(int statusCode, Object jsonResponse);
        /**
         * errorMessage is a String, or null when the server's error body lacked the expected
         * message field.
         */
        void onFailure(int statusCode, Object errorMessage);
    }
}
