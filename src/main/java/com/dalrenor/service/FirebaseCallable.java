/*
 * Runs named HTTPS callable functions for link sharing, invitations and subscriptions, and reports
 * each outcome asynchronously to an OnHttpCallableListener. Each method takes the device
 * FirebaseApp from TataFirebaseRepository, stores it in the shared deviceApp field and builds a
 * request map. It then gets FirebaseFunctions for that app in the configured region, calls the
 * function, and a completion listener sends result data to onSuccess or an error value to
 * onFailure. If region is null no call is made and the listener is never told.
 * acceptTataInvitation makes its call only after the repository reports that the user was created
 * on the device database.
 */
package com.dalrenor.service;

import com.android.billingclient.api.Purchase;
import com.dalrenor.TataApp;
import com.dalrenor.configuration.EnvConfig;
import com.dalrenor.model.SharedLink;
import com.dalrenor.model.TataSharedDynamicLink;
import com.dalrenor.repository.TataFirebaseRepository;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.utilities.Log;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FirebaseCallable {



    /**
     * Read from EnvConfig once, when the object is built. A null value turns every method here
     * into a silent no-op.
     */
    String region = EnvConfig.region;
    /**
     * Replaced at the start of each request. It is shared by all methods of one instance, and each
     * call reads it right after setting it.
     */
    private FirebaseApp deviceApp;

    // region callable createDynamicLink
    public void createDynamicLink(String tataId, final OnHttpCallableListener listener) {
        deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();
        Map<String, String> data = new HashMap<>();
        data.put("tataId", tataId);
        FirebaseFunctions mFunctions = null;
        // FirebaseFunctions is bound to the device app and region, so requests go to that app's
        // project instead of the default app.
        if (region != null) {
            mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
        }
        // With no FirebaseFunctions the method returns at once, and neither listener callback
        // runs.
        if (mFunctions != null) {
            mFunctions.getHttpsCallable("createLinkForSharing")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getException() == null) {
                                    Log.i("COMPLETE", "" + task.getResult().getData());
                                    // Casts the result to a map of strings, so the function is
                                    // expected to return an object whose values are used as
                                    // strings.
                                    HashMap<String, String> map = (HashMap<String, String>) task.getResult().getData();
                                    if (listener != null) {
                                        String shortLink = map.get("shortLink");
                                        listener.onSuccess(shortLink);
                                    }
                                } else {
                                    Log.i("task_successful", "" + task.isSuccessful());
                                    Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            } else {
                                Log.i("error", "" + task.getException());
                                if (listener != null) {
                                    String message = task.getException().getMessage();
                                    listener.onFailure(message);
                                }
                            }
                        }
                    })
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            return (String) task.getResult().getData();
                        }
                    });
        }
    }
    // endregion callable createDynamicLink

    // region callable cancelPendingInvitation
    public void cancelPendingInvitation(String tataId, SharedLink invitation, final OnHttpCallableListener listener) {
        deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();
        Map<String, String> data = new HashMap<>();
        data.put("tataId", tataId);
        // The key is left out entirely, rather than sent with a null value, when there is no
        // invitation.
        if (invitation != null) {
            data.put("linkId", invitation.getSharedLinkId());
        }
        FirebaseFunctions mFunctions = null;
        if (region != null) {
            mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
        }
        if (mFunctions != null) {
            mFunctions.getHttpsCallable("cancelPendingInvitation")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getException() == null) {
                                    Log.i("COMPLETE", "" + task.getResult().getData());
                                    HashMap<String, String> map = (HashMap<String, String>) task.getResult().getData();
                                    if (listener != null) {
                                        listener.onSuccess(map.get("msg"));
                                    }
                                } else {
                                    Log.i("task_successful", "" + task.isSuccessful());
                                    Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            } else {
                                Log.i("error", "" + task.getException());
                                if (listener != null) {
                                    String message = task.getException().getMessage();
                                    listener.onFailure(message);
                                }
                            }
                        }
                    })
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            return (String) task.getResult().getData();
                        }
                    });
        }
    }
    // endregion callable cancelPendingInvitation

    // region callable cancelInvitation
    public void cancelInvitation(String tataId, SharedLink invitation, final OnHttpCallableListener listener) {
        deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();
        Map<String, String> data = new HashMap<>();
        data.put("tataId", tataId);
        if (invitation != null) {
            data.put("sharedUserId", invitation.getSharedUserId());
        }
        FirebaseFunctions mFunctions = null;
        if (region != null) {
            mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
        }
        if (mFunctions != null) {
            mFunctions.getHttpsCallable("cancelSharing")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getException() == null) {
                                    Log.i("COMPLETE", "" + task.getResult().getData());
                                    HashMap<String, String> map = (HashMap<String, String>) task.getResult().getData();
                                    if (listener != null) {
                                        listener.onSuccess(map.get("msg"));
                                    }
                                } else {
                                    Log.i("task_successful", "" + task.isSuccessful());
                                    Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            } else {
                                Log.i("error", "" + task.getException());
                                try {
                                    // If the exception is not a FirebaseFunctionsException, this
                                    // cast throws ClassCastException. The catch below then sends
                                    // the plain message instead.
                                    FirebaseFunctionsException ex = (FirebaseFunctionsException) task.getException();
                                    if (ex.getCode().equals(FirebaseFunctionsException.Code.PERMISSION_DENIED)) {
                                        if (listener != null) {
                                            listener.onFailure("403-permission-denied");
                                        }
                                    } else {
                                        if (listener != null) {
                                            String message = task.getException().getMessage();
                                            listener.onFailure(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Timber.i("Exception parsing %s", e.getMessage());
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            }
                        }
                    })
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            return (String) task.getResult().getData();
                        }
                    });
        }
    }
    // endregion callable cancelInvitation

// region callable acceptInvitation
public void acceptTataInvitation(TataSharedDynamicLink sharedLink, final OnHttpCallableListener listener) {
    TataFirebaseRepository.getInstance(TataApp.getApplication()).createUserOnFiloDeviceDB(new TataFirebaseRepository.FirebaseListener() {
        @Override
        public void onSuccess() {
            // deviceApp is fetched inside the callback, after user creation has finished, not when
            // acceptTataInvitation is first called.
            deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();
            Map<String, String> data = new HashMap<>();
            data.put("tataId", sharedLink.getTataId());
            // The display name is read from FirebaseAuth at the moment the repository reports
            // success.
            data.put("userName", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            data.put("linkId", sharedLink.getLinkId());
            FirebaseFunctions mFunctions = null;
            if (region != null) {
                mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
            }
            if (mFunctions != null) {
                mFunctions.getHttpsCallable("acceptInvitation")
                        .call(data)
                        .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                            @Override
                            public void onComplete(Task<HttpsCallableResult> task) {
                                if (task.isSuccessful()) {
                                    if (task.getException() == null) {
                                        Log.i("COMPLETE", "" + task.getResult().getData());
                                        HashMap<String, Object> map = (HashMap<String, Object>) task.getResult().getData();
                                        if (listener != null) {
                                            listener.onSuccess(map);
                                        }
                                    } else {
                                        Log.i("task_successful", "" + task.isSuccessful());
                                        Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                        if (listener != null) {
                                            String message = task.getException().getMessage();
                                            listener.onFailure(message);
                                        }
                                    }
                                } else {
                                    Log.i("error", "" + task.getException());
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            }
                        })
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            @Override
                            public String then(Task<HttpsCallableResult> task) throws Exception {
                                return (String) task.getResult().getData();
                            }
                        });
            }
        }

        @Override
        public void onFailure() {

        }
    });
}
//endregion

    //region callable validateSubscription

    public void validateSubscription(String tataId, Purchase purchase, final OnHttpCallableListener listener) {
        deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();

        Map<String, Object> data = new HashMap<>();
        try {

            // The JSONObject is built before any key is put. If the purchase JSON fails to parse,
            // none of the three keys is set, and the function is still called with an empty map.
            JSONObject paymentData = new JSONObject(purchase.getOriginalJson());
            data.put("tataId", tataId);
            data.put("payment", paymentData);
            data.put("platform", "google");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FirebaseFunctions mFunctions = null;
        if (region != null) {
            mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
        }
        if (mFunctions != null) {
            mFunctions.getHttpsCallable("validateSubscription")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getException() == null) {
                                    Log.i("COMPLETE", "" + task.getResult().getData());
                                    HashMap<String, Object> map = (HashMap<String, Object>) task.getResult().getData();
                                    if (listener != null) {
                                        listener.onSuccess(map);
                                    }
                                } else {
                                    Log.i("task_successful", "" + task.isSuccessful());
                                    Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            } else {
                                Log.i("error", "" + task.getException());
                                if (listener != null) {
                                    String message = task.getException().getMessage();
                                    listener.onFailure(message);
                                }
                            }
                        }
                    })
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            String result = (String) task.getResult().getData();
                            return result;
                        }
                    });
        }

    }
    //endregion


    public void getCurrentSubscription(final OnHttpCallableListener listener) {
        deviceApp = TataFirebaseRepository.getInstance(TataApp.getApplication()).getDeviceApp();

        HashMap<String, Object> data = new HashMap<>();

        FirebaseFunctions mFunctions = null;
        if (region != null) {
            mFunctions = FirebaseFunctions.getInstance(deviceApp, region);
        }
        if (mFunctions != null) {
            mFunctions.getHttpsCallable("getUserCurrentSubscription")
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(Task<HttpsCallableResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getException() == null) {
                                    Log.i("COMPLETE", "" + task.getResult().getData());
                                    HashMap<String, Object> map = (HashMap<String, Object>) task.getResult().getData();
                                    if (listener != null) {
                                        listener.onSuccess(map);
                                    }
                                } else {
                                    Log.i("task_successful", "" + task.isSuccessful());
                                    Log.i("EXC", task.getException() != null ? task.getException().getMessage() : "");
                                    if (listener != null) {
                                        String message = task.getException().getMessage();
                                        listener.onFailure(message);
                                    }
                                }
                            } else {
                                Log.i("error", "" + task.getException());
                                // On failure only a FirebaseFunctionsException is forwarded, and
                                // it is passed as the exception object itself, not as a message.
                                // Any other exception type leads to no listener call at all.
                                if(listener != null){
                                    Exception e = task.getException();
                                    if(e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        FirebaseFunctionsException.Code code = ffe.getCode();
                                        Object details = ffe.getDetails();
                                        listener.onFailure(ffe);
                                    }
                                }
                            }
                        }
                    })
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            String result = (String) task.getResult().getData();
                            return result;
                        }
                    });
        }

    }
}
