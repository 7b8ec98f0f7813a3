/*
 * Stand-in for the Play Billing client's PurchasesUpdatedListener.
 */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, java.util.List<Purchase> purchases);
}
