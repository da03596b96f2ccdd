/*
 * Describes a subscription plan as plain fields with getters and setters: start, expiry and
 * last-update times, platform, notification type, subscription and purchase identifiers, payment
 * status and a size. A map constructor fills it from loosely typed key-value data, reading only
 * keys that are present and leaving the rest at 0 or null. Numeric values are accepted either as a
 * Long or as anything whose text parses as a long.
 */
package com.dalrenor.model;

import java.util.HashMap;

public class Plan {

    long expiryTime;
    long lastUpdate;
    long startTime;
    String notificationType;
    String platform;
    String subscriptionId;
    String paymentStatus;
    String purchaseToken;
    long size;

    public Plan(){

    }

    /**
     * The int size argument is widened into the long field.
     */
    public Plan(long expiryTime, long lastUpdate, long startTime, String platform, String notificationType, String subscriptionId, String paymentStatus, String purchaseToken, int size) {
        this.expiryTime = expiryTime;
        this.lastUpdate = lastUpdate;
        this.startTime = startTime;
        this.platform = platform;
        this.notificationType = notificationType;
        this.subscriptionId = subscriptionId;
        this.paymentStatus = paymentStatus;
        this.purchaseToken = purchaseToken;
        this.size = size;

    }

    public Plan(HashMap<String, Object> plan) {

        // A null map yields a plan with all times and size at 0 and all strings null, the same as
        // the no-argument constructor.
        if (plan != null) {
            if (plan.containsKey("expiryTime"))
                try {
                    // A value that is not a Long, such as an Integer 1700 or the String "1700",
                    // fails the cast and is reparsed from its text, giving 1700L; text that is not
                    // a whole number makes parseLong throw out of the constructor.
                    this.expiryTime = (Long) plan.get("expiryTime");
                } catch (Exception e) {
                    this.expiryTime = Long.parseLong(plan.get("expiryTime").toString());
                }
            if (plan.containsKey("lastUpdate"))
                try {
                    this.lastUpdate = (Long) plan.get("lastUpdate");
                } catch (Exception e) {
                    this.lastUpdate = Long.parseLong(plan.get("lastUpdate").toString());
                }
            if (plan.containsKey("startTime"))
                try {
                    this.startTime = (Long) plan.get("startTime");
                } catch (Exception e) {
                    this.startTime = Long.parseLong(plan.get("startTime").toString());
                }
            if (plan.containsKey("platform"))
                this.platform =  (String) plan.get("platform");
            if (plan.containsKey("notificationType"))
                if(platform.equals("google")) {
                    try {
                        notificationType = "" + plan.get("notificationType");
                    } catch (Exception e) {
                        e.toString();
                    }
                } else {
                    this.notificationType = (String) plan.get("notificationType");
                }
            if (plan.containsKey("subscriptionId"))
                this.subscriptionId = (String) plan.get("subscriptionId");
            if (plan.containsKey("paymentStatus"))
                this.paymentStatus = (String) plan.get("paymentStatus");
            if (plan.containsKey("purchaseToken"))
                this.purchaseToken = (String) plan.get("purchaseToken");
            if (plan.containsKey("size"))
                this.size = Long.parseLong(plan.get("size").toString());

        }
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;

    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
