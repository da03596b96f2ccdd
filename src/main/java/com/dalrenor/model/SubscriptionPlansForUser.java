/*
 * Keeps the user's subscription state in one shared instance created on first use: the current
 * plan and its size, upgrade and downgrade sizes, string lists of upgrade, downgrade and
 * change-period plans, and the current Google Play Billing Purchase. Values are only stored and
 * returned; nothing here derives one value from another.
 */
package com.dalrenor.model;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class SubscriptionPlansForUser {

    Plan currentPlan;
    long currentSize;
    long upgradeSize;
    long downgradeSize;
    ArrayList<String> upgradePlans;
    ArrayList<String> downgradePlans;
    ArrayList<String> changePeriodPlans;

    private Purchase purchase;

    static SubscriptionPlansForUser instance;

    public static SubscriptionPlansForUser getInstance(){
        // The private constructor makes this the only way to get an instance; the first call
        // creates it and later calls return the same one.
        if(instance == null){
            instance = new SubscriptionPlansForUser();
        }
        return instance;
    }

    /**
     * Sizes start at 0, while the plan, the three lists and the purchase stay null until their
     * setters run.
     */
    private SubscriptionPlansForUser(){
        this.currentSize = 0;
        this.upgradeSize = 0;
        this.downgradeSize = 0;
    }

    public Plan getCurrentPlan() {
        return currentPlan;
    }

    public void setCurrentPlan(Plan plan) {
        this.currentPlan = plan;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes the shared state.
     */
    public ArrayList<String> getUpgradePlans() {
        return upgradePlans;
    }

    public void setUpgradePlans(ArrayList<String> upgradePlans) {
        this.upgradePlans = upgradePlans;
    }

    public ArrayList<String> getDowngradePlans() {
        return downgradePlans;
    }

    public void setDowngradePlans(ArrayList<String> downgradePlans) {
        this.downgradePlans = downgradePlans;
    }

    public ArrayList<String> getChangePeriodPlans() {
        return changePeriodPlans;
    }

    public void setChangePeriodPlans(ArrayList<String> changePeriodPlans) {
        this.changePeriodPlans = changePeriodPlans;
    }

    public long getUpgradeSize() {
        return upgradeSize;
    }

    public void setUpgradeSize(long upgradeSize) {
        this.upgradeSize = upgradeSize;
    }

    public long getDowngradeSize() {
        return downgradeSize;
    }

    public void setDowngradeSize(long downgradeSize) {
        this.downgradeSize = downgradeSize;
    }

    public void setCurrentPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getCurrentPurchase(){
        return this.purchase;
    }
}
