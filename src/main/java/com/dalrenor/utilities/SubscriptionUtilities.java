/*
 * Wraps the Google Play Billing client for subscription purchases and keeps a cached view of the
 * user's plans, which it fetches through FirebaseCallable. Callers get one shared instance from
 * getInstance. initializeBillingClient must run before any method that touches billingClient or
 * activity, since both stay null until then. Purchases reported by the store go through
 * handleSubscriptionPurchases, which has the server validate them before acknowledging them with
 * the store. Plan data flows from getCurrentSubscription, which parses the server's map into the
 * shared SubscriptionPlansForUser, to getSkuDetails and to the purchase or plan-change methods
 * that open the store's billing screen.
 */
package com.dalrenor.utilities;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalrenor.model.Plan;
import com.dalrenor.model.SubscriptionPlansForUser;
import com.dalrenor.requestListener.OnHttpCallableListener;
import com.dalrenor.service.FirebaseCallable;
import com.dalrenor.ui.activity.RecapSubscriptionActivity;
import com.dalrenor.ui.activity.TataActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SubscriptionUtilities {


    private final Context context;
    /**
     * Shared instance created lazily by getInstance; being public, it can also be replaced or read
     * directly.
     */
    public static SubscriptionUtilities instance;
    private BillingClient billingClient;
    private TataActivity activity;
    /**
     * Time in milliseconds of the latest server plan request, used by getCurrentSubscription to
     * decide whether the cached plans are still fresh.
     */
    long lastRequest = 0l;
    /**
     * Holds the most recent matching result of either getSkuDetails overload.
     */
    SkuDetails currentSkuDetails;
    SkuDetails lastSkuDetailPurchased = null;

    /**
     * Cache of the last parsed server answer; while it is null, getCurrentSubscription always goes
     * to the server.
     */
    private SubscriptionPlansForUser subscriptionPlansForUser;
    private ArrayList<String> skuList;


    /**
     * Only the context of the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static SubscriptionUtilities getInstance( Context context ) {
        if ( instance == null ) {
            instance = new SubscriptionUtilities( context );
        }
        return instance;

    }


    public SubscriptionUtilities( Context context ) {
        this.context = context;
    }





    /**
     * Builds a new client with pending purchases enabled and with the given listener receiving
     * purchase results. It stores the activity for later launchBillingFlow calls. It does not
     * connect the client, so getSkuDetails answers null until the client reports isReady.
     */
    public BillingClient initializeBillingClient( TataActivity activity, PurchasesUpdatedListener purchasesUpdatedListener ) {
        this.activity = activity;
        this.billingClient =
                BillingClient.newBuilder( activity ).enablePendingPurchases().setListener( purchasesUpdatedListener ).build();

        return billingClient;


    }


    public void handleSubscriptionPurchases(String idUser, Purchase purchase, PurchaseSubscriptionListener purchaseSubscriptionListener ) {
        Timber.d( "TAG_INAPP %s", "handleSubscriptionPurchasesAsync foreach it is $purchase" );

        // Only completed purchases that are not yet acknowledged need validation
        if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged() ) {
            // The acknowledgement params carry this purchase's token, so the token check in
            // verifyAcknowledgePurchase passes for this caller.
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken( purchase.getPurchaseToken() ).build();
            verifyAcknowledgePurchase( idUser, purchase,acknowledgePurchaseParams, purchaseSubscriptionListener );
        }

    }

    /**
     * Runs in two stages: the server validates the purchase for idUser, and only after that
     * success is the purchase acknowledged with the store. So an unvalidated purchase is never
     * acknowledged from here.
     */
    private void verifyAcknowledgePurchase(String idUser,Purchase purchase,AcknowledgePurchaseParams acknowledgePurchaseParams,PurchaseSubscriptionListener purchaseSubscriptionListener){
        if ( acknowledgePurchaseParams.getPurchaseToken().equals( purchase.getPurchaseToken() ) ) {
            new FirebaseCallable().validateSubscription( idUser,purchase, new OnHttpCallableListener() {
                @Override
                public void onSuccess( Object object ) {
                    Timber.i("ONSUCCESS %s", object.toString());

                    billingClient.acknowledgePurchase( acknowledgePurchaseParams,    new AcknowledgePurchaseResponseListener() {
                        @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // The caller's listener fires only on an OK acknowledgement; any other
                            // response code is just logged.
                            if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                                purchaseSubscriptionListener.onSuccess( BillingClient.BillingResponseCode.OK );
                            }
                            billingResult.getResponseCode();
                            billingResult.getResponseCode();
                            Timber.d( "TAG_INAPP %s", billingResult );
                        }
                    });
                }


                // A server validation failure is only logged; the purchase stays unacknowledged
                // and the listener is not called.
                @Override
                public void onFailure( Object object ) {
                    Timber.i("ONERROR %s", object.toString());
                }
            } );

        }

    }

    /**
     * Queries the store's local subscription purchases synchronously and returns the first one in
     * the list.
     */
    public Purchase getCurrentSubscritpion(){
        Purchase.PurchasesResult result=billingClient.queryPurchases( BillingClient.SkuType.SUBS);

        Purchase purchase= result.getPurchasesList().get(0);
        return purchase;

    }



    public SkuDetails getLastSkuDetailPurchased() {
        return lastSkuDetailPurchased;
    }

    public void setLastSkuDetailPurchased( SkuDetails lastSkuDetailPurchased ) {
        this.lastSkuDetailPurchased = lastSkuDetailPurchased;
    }

    /**
     * Opens the store's purchase screen for the given SKU. The purchase result arrives later
     * through the PurchasesUpdatedListener given to initializeBillingClient. The SKU is recorded
     * as last purchased right after launching, whatever response code the launch returned.
     */
    public void purchaseNewSubscritpion(  SkuDetails skuDetail ){

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail)
                .build();
        billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        lastSkuDetailPurchased=skuDetail;
    }

    public void changeSubscriptionPlan( Purchase oldPurchase, SkuDetails newSkuDetail ){
        // Passing the old SKU with its purchase token makes the billing flow replace that existing
        // subscription with the new SKU.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setOldSku( oldPurchase.getSku(),oldPurchase.getPurchaseToken() )
                .setSkuDetails( newSkuDetail )
                .build();
        billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
        lastSkuDetailPurchased=newSkuDetail;

    }


    /**
     * Returns the cached plans when they are fresh, unless force is set; otherwise it asks the
     * server and parses the reply into the SubscriptionPlansForUser singleton.
     */
    public void getCurrentSubscription(CurrentPlanListener cpl, boolean force){
        // Cache is reused only if the last request began less than 43200 milliseconds ago. For
        // example, a request at 1,000,000 ms stays fresh until 1,043,200 ms.
        if(lastRequest>=(System.currentTimeMillis()-43200)  && !force && subscriptionPlansForUser!=null){
            if(cpl!=null)
            cpl.onSuccess( subscriptionPlansForUser );
        }else {
            // Stamping the time before the asynchronous call means a repeat call made while this
            // one is in flight sees a fresh timestamp; with a cache present and force false, it
            // gets the old cached plans instead of a second request.
            lastRequest=System.currentTimeMillis();
            new FirebaseCallable().getCurrentSubscription(new OnHttpCallableListener() {
                @Override
                public void onSuccess( Object object ) {
                    lastRequest=System.currentTimeMillis();
                    Timber.i("ONSUCCESS %s", object.toString());

                    // Expected reply shape: an optional "current" map and an optional
                    // "alternatives" map with "upgrade", "downgrade" and "period" entries, each
                    // holding "data" and "size". If the reply map is null or empty, nothing is
                    // updated and the listener gets no callback.
                    HashMap mapContainer1 = (HashMap) ((Object) object);
                    if(mapContainer1!=null && !mapContainer1.isEmpty()){
                        subscriptionPlansForUser=SubscriptionPlansForUser.getInstance();
                        HashMap current;
                        if(mapContainer1.containsKey( "current" ) && mapContainer1.get( "current" )!=null){
                            current= (HashMap) mapContainer1.get( "current" );

                        }else
                            current=null;

                        ArrayList<String> upgrades=new ArrayList<>();
                        ArrayList<String> downgrades=new ArrayList<>();
                        ArrayList<String> periodChanges=new ArrayList<>();
                        // Each size stays 0 and each list stays empty when the reply omits that
                        // section.
                        long size = 0;
                        long sizeUpgrade=0;
                        long sizeDowngrade=0;
                        long sizePeriod=0;
                        if(mapContainer1.containsKey( "alternatives" )){
                            HashMap alternatives=(HashMap) mapContainer1.get( "alternatives" );
                            if(alternatives!=null){
                                  if(alternatives.containsKey( "upgrade" )){
                                      HashMap upgrade=(HashMap) alternatives.get( "upgrade" );
                                      if(upgrade!=null){
                                          upgrades=(ArrayList<String>)upgrade.get( "data" );
                                          // The "size" value must arrive as an Integer; it is
                                          // unboxed and then widened to long.
                                          sizeUpgrade=(long) ((int)upgrade.get( "size" ));
                                      }

                                  }
                                if(alternatives.containsKey( "downgrade" )){
                                    HashMap downgrade=(HashMap) alternatives.get( "downgrade" );
                                    if(downgrade!=null){
                                        downgrades=(ArrayList<String>)downgrade.get( "data" );
                                        sizeDowngrade=(long)((int)downgrade.get( "size" ));
                                    }

                                }
                                if(alternatives.containsKey( "period" )){
                                    HashMap periodChange=(HashMap) alternatives.get( "period" );
                                    if(periodChange!=null) {
                                        periodChanges = (ArrayList<String>) periodChange.get( "data" );
                                        sizePeriod = (long) ((int) periodChange.get( "size" ));
                                    }
                                }
                            }
                        }
                        Plan plan;
                        // Without a "current" map the stored plan is null and the current size
                        // stays 0.
                        if(current!=null){
                            plan = new Plan( current );
                            size=plan.getSize();
                        }else
                            plan = null;
                        subscriptionPlansForUser.setCurrentPlan( plan );
                        subscriptionPlansForUser.setCurrentSize( size );
                        subscriptionPlansForUser.setUpgradePlans( upgrades );
                        subscriptionPlansForUser.setUpgradeSize( sizeUpgrade );
                        subscriptionPlansForUser.setDowngradePlans( downgrades );
                        subscriptionPlansForUser.setDowngradeSize( sizeDowngrade );
                        subscriptionPlansForUser.setChangePeriodPlans( periodChanges );




                        cpl.onSuccess( subscriptionPlansForUser );
                    }

                }

                @Override
                public void onFailure( Object object ) {
                    Timber.i("ONERROR %s", object.toString());
                    // The caller hears that no plans could be read, so it stops waiting.
                    if(cpl!=null)
                        cpl.onSuccess( null );
                }
            } );
        }

    }

    /**
     * Asks the store for the details of one subscription SKU and passes the matching entry to the
     * listener. If the client isn't ready or the list comes back empty, the listener gets null. If
     * the list has entries but none match the SKU, the listener is not called.
     */
    public void getSkuDetails(String sku, RecapSubscriptionActivity.ListenerOnCurrentSku listener) {

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        final SkuDetailsParams params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        if(billingClient.isReady()){
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    // The list of SkuDetails returned by the query is dereferenced without a null
                    // check.
                    if(!skuDetailsList.isEmpty()){
                        ArrayList<SkuDetails> currentSkuPlans = new ArrayList<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if(sku!=null && skuDetails.getSku().equals( sku )){
                                currentSkuDetails=skuDetails;
                                if(listener!=null){
                                    listener.onReady(currentSkuDetails);
                                }
                            }
                        }
                    }else {
                        if(listener!=null){
                            listener.onReady(null);
                        }
                    }
                }
            });
        }else
            if(listener!=null){
                listener.onReady(null);
            }
    }

    /**
     * Finds the store purchase for a plan. With a subscriptionId, it returns only a purchase whose
     * SKU equals that id, else null. With no plan or no id, it falls back to the first locally
     * known subscription purchase, or null if there are none.
     */
    public Purchase getCurrentPurchase( Plan plan){
        if(plan!=null){
            String subId=plan.getSubscriptionId();
            if(subId!=null) {
                List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                if(purchasesList!=null)
                    for(Purchase sub:purchasesList){
                        if(sub.getSku().equals( subId ))
                            return sub;
                    }
                return null;

            } else {
                List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                if(purchasesList.size()>0){
                    Timber.i("Retry purchase on server problem");
                    return  purchasesList.get( 0 );
                }else return null;
            }
        }else {
            List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            if(purchasesList.size()>0){
                Timber.i("Retry purchase on server problem");
                return  purchasesList.get( 0 );
            }else return null;
        }


    }

    /**
     * True when the store's local query lists at least one subscription purchase, whatever its
     * state.
     */
    public boolean  haveAlreadySubscription(){

        List<Purchase> purchasesList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        if(purchasesList.isEmpty()) return false;
        return true;
    }

    /**
     * Same lookup and callback rules as the overload taking
     * RecapSubscriptionActivity.ListenerOnCurrentSku, but reporting through this class's own
     * listener type.
     */
    public void getSkuDetails(String sku, ListenerOnCurrentSku listener) {

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        final SkuDetailsParams params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        if(billingClient.isReady()){
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    if(!skuDetailsList.isEmpty()){
                        ArrayList<SkuDetails> currentSkuPlans = new ArrayList<>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if(sku!=null && skuDetails.getSku().equals( sku )){
                                currentSkuDetails=skuDetails;
                                if(listener!=null){
                                    listener.onReady(currentSkuDetails);
                                }
                            }
                        }
                    }else {
                        if(listener!=null){
                            listener.onReady(null);
                        }
                    }
                }
            });
        }else
            if(listener!=null){
                listener.onReady(null);
            }
    }

    public interface ListenerOnCurrentSku {
        void onReady(SkuDetails skuDetails);
    }

    /**
     * Receives the billing response code; only OK is ever delivered, after a successful
     * acknowledgement.
     */
    public interface PurchaseSubscriptionListener {
        void onSuccess(int code);
    }

    /**
     * Receives the parsed SubscriptionPlansForUser, or null when the server request fails.
     */
    public interface CurrentPlanListener {
        void onSuccess(Object object);
    }

    /**
     * Orders SKU details by price in micros, cheapest first.
     */
    public static class SkuComparator implements Comparator<SkuDetails> {

        @Override
        public int compare(SkuDetails skuDetails1, SkuDetails skuDetails2) {
            // Never returns 0: equal prices yield 1. For example, 990000 against 1990000 micros
            // gives -1.
            return skuDetails1.getPriceAmountMicros() >= skuDetails2.getPriceAmountMicros() ? 1 : -1;
        }
    }


}
