/*
 * Caches one shared-device link taken from a Firebase Dynamic Link in a lazily created instance
 * that lasts for the whole process. interceptDynamicLink returns the cached link at once when one
 * exists. Otherwise it asks Firebase to resolve the link in the activity's launch intent and reads
 * its query parameters. When both linkId and tataId are present, it builds a
 * TataSharedDynamicLink, caches it and passes it to the listener. initializeSharedLink clears the
 * cache so that the next call resolves the intent again.
 */
package com.dalrenor.utilities;

import android.app.Activity;
import android.net.Uri;

import com.dalrenor.listener.DynamicLinkListener;
import com.dalrenor.model.TataSharedDynamicLink;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class SharedTataUtility {

    /**
     * Created on the first getInstance call, with no synchronization.
     */
    static SharedTataUtility instance;
    public static SharedTataUtility getInstance() {
        if(instance==null){
            instance = new SharedTataUtility();
        }
        return instance;
    }

    TataSharedDynamicLink sharedLink;
    public TataSharedDynamicLink getSharedLink() {
        return sharedLink;
    }

    public void initializeSharedLink() {
        // After this, the next interceptDynamicLink call queries Firebase instead of returning the
        // cached link.
        sharedLink = null;
    }

    public void interceptDynamicLink(final Activity activity, final DynamicLinkListener dynamicLinkListener){

        // The cached path calls the listener synchronously, without going through Firebase.
        if( sharedLink != null ){

            if( dynamicLinkListener != null ){
                dynamicLinkListener.onRetrieve( sharedLink );
            }

        } else {

            // Listeners registered with the activity are tied to its lifecycle and run on the main
            // thread.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink( activity.getIntent() )
                    .addOnCanceledListener( activity, new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // Cancellation only logs, so the listener gets no callback on this
                            // path.
                            Timber.i("onCanceled ");

                        }
                    })
                    .addOnSuccessListener( activity, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess( PendingDynamicLinkData pendingDynamicLinkData) {

                            // Null data means the intent carried no dynamic link, and the listener
                            // is then never called.
                            if (pendingDynamicLinkData != null) {


                                Uri pendingLink = pendingDynamicLinkData.getLink();
                                // getQueryParameter keeps the first value of each name, so
                                // "?linkId=a&tataId=b&timestamp=5" becomes {linkId=a, tataId=b,
                                // timestamp=5}.
                                Set<String> keys = pendingLink.getQueryParameterNames();
                                Map<String,String> mapOfParams = new HashMap<>();
                                Timber.i("KEYS %s",keys.toString());
                                for (String key : keys) {
                                    String value = pendingLink.getQueryParameter( key );
                                    mapOfParams.put( key, value );
                                    Timber.i("key:%s value:%s",key,value);
                                }


                                // If either required parameter is missing, nothing is cached and
                                // the listener is not called. ownerName is optional and may be
                                // null.
                                if( mapOfParams.get("linkId") != null && mapOfParams.get("tataId") != null ) {

                                    sharedLink = new TataSharedDynamicLink();

                                    sharedLink.setLinkId( mapOfParams.get("linkId") );
                                    sharedLink.setTataId( mapOfParams.get("tataId") );
                                    sharedLink.setOwnerName( mapOfParams.get("ownerName") );

                                    // A missing or non-numeric timestamp makes parseLong throw, so
                                    // 0 is stored.
                                    try{
                                        sharedLink.setTimestamp( Long.parseLong( mapOfParams.get("timestamp") ) );
                                    }catch( Exception e ){
                                        sharedLink.setTimestamp( 0L );
                                    }


                                    Timber.i("MAP %s",mapOfParams.toString());

                                    if( dynamicLinkListener != null ){
                                        dynamicLinkListener.onRetrieve( sharedLink );
                                    }


                                }

                            }
                        }
                    })
                    .addOnFailureListener( activity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Timber.w("getDynamicLink:onFailure %s", e );
                            Timber.w("getDynamicLink:onFailure %s", e );

                            if( dynamicLinkListener!=null ){

                                // A link cached before the failure is still delivered; otherwise
                                // the listener gets onCancel.
                                if( sharedLink == null ){
                                    dynamicLinkListener.onCancel();
                                }else{
                                    dynamicLinkListener.onRetrieve( sharedLink );
                                }

                            }
                        }
                    });

        }

    }
}
