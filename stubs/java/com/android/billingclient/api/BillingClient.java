/*
 * Stand-in for the Play Billing client (Google's billing service is not rebuilt and its library
 * is not served here). It connects at once and answers every purchase flow unpaid
 * (ITEM_UNAVAILABLE). Only a test's own call, answerNextFlow, makes a flow end otherwise; the
 * purchases such a flow delivers are then owned until consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static final List<Purchase> sOwned = new ArrayList<Purchase>();
    private static int sNextCode = BillingResponse.ITEM_UNAVAILABLE;
    private static Purchase sNextPurchase;

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored; the real library uses it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: how the next purchase flow ends, and with which purchase when it is OK.
     */
    public static void answerNextFlow(int responseCode, Purchase purchase) {
        sNextCode = responseCode;
        sNextPurchase = purchase;
    }

    /**
     * Reports OK synchronously, inside this call, while the real client answers later, once its
     * service connection is set up.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = sNextCode;
        List<Purchase> purchases = null;
        if (code == BillingResponse.OK && sNextPurchase != null) {
            purchases = new ArrayList<Purchase>();
            purchases.add(sNextPurchase);
            synchronized (sOwned) {
                sOwned.add(sNextPurchase);
            }
        }
        sNextCode = BillingResponse.ITEM_UNAVAILABLE;
        sNextPurchase = null;
        Log.i(TAG, "launchBillingFlow " + params.getSku() + " " + params.getSkuType() + " -> " + code);
        mListener.onPurchasesUpdated(code, purchases);
        return BillingResponse.OK;
    }

    public PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<Purchase>();
        synchronized (sOwned) {
            for (Purchase purchase : sOwned) {
                if (skuType.equals(purchase.getSkuType())) {
                    owned.add(purchase);
                }
            }
        }
        return new PurchasesResult(BillingResponse.OK, owned);
    }

    /**
     * The listener is called synchronously on the caller's thread, unlike the real client, which
     * answers asynchronously.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (sOwned) {
            for (Purchase purchase : sOwned) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    sOwned.remove(purchase);
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        listener.onConsumeResponse(code, purchaseToken);
    }
}
