/*
 * Wraps the billing client for one activity. The constructor connects, reports that setup is done
 * and loads the owned purchases. Each request goes through executeServiceRequest, which runs it at
 * once when connected or after a reconnect. Results from purchase flows and from queries both pass
 * through onPurchasesUpdated, which keeps only the purchases whose signature verifies in
 * mPurchases and hands that list to the listener. The connection callbacks set mIsServiceConnected
 * and mBillingClientResponseCode, and destroy ends the connection and drops the client.
 */
package com.belsavio.utils.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the billing client: connects, starts purchase flows, consumes and queries purchases.
 * Only purchases whose signature verifies against BASE_64_ENCODED_PUBLIC_KEY reach the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * The app's licence key from the Play Console, set before the manager is created.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * Callbacks for the owner: setup finished, a consume result with its token, the verified
     * purchase list, and a purchase flow that was cancelled or failed.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, @BillingResponse int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchasesCancel();
        void onPurchasesFailed();
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Verified purchases gathered across updates. queryPurchases clears it before refilling, while
     * results from a purchase flow are appended to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private BillingClient mBillingClient;
    /**
     * Set true only by a setup that answers OK and set false on disconnect. It decides whether a
     * request runs at once or reconnects first.
     */
    private boolean mIsServiceConnected;
    /**
     * Stays -1 until the first setup answer arrives. After that it holds the last setup response
     * code, whether OK or not.
     */
    private int mBillingClientResponseCode = -1;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        // This runnable runs only if setup answers OK. On any other code neither the setup
        // callback nor the purchase query happens.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The listener gets the whole accumulated list, not only this call's purchases. A
            // purchase whose signature fails was dropped above, with only a log line.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (resultCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated: the user cancelled the purchase flow");
            mBillingUpdatesListener.onPurchasesCancel();
        } else {
            Log.w(TAG, "onPurchasesUpdated: resultCode " + resultCode);
            mBillingUpdatesListener.onPurchasesFailed();
        }
    }

    /**
     * If the service is disconnected, the flow waits for a reconnect. Its outcome arrives later
     * through onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final String skuId, final @BillingClient.SkuType String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, params);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The response code goes to the listener together with the token, whether the
                // consume succeeded or not.
                mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        mBillingUpdatesListener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    /**
     * Asks for the owned in-app products and subscriptions and reports them as one update.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingClient.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // In-app purchases are required: a non-OK answer ends the query with no listener
                // call. Subscriptions are optional and are added only when their own query answers
                // OK.
                if (result.getResponseCode() != BillingResponse.OK) {
                    Log.w(TAG, "queryPurchases: response " + result.getResponseCode());
                    return;
                }
                List<Purchase> owned = new ArrayList<Purchase>(result.getPurchasesList());
                BillingClient.PurchasesResult subs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subs.getResponseCode() == BillingResponse.OK) {
                    owned.addAll(subs.getPurchasesList());
                }
                // Clearing first makes the report a full snapshot. For example, a query that
                // returns 2 validly signed owned items after 3 earlier flow purchases reports 2,
                // not 5.
                mPurchases.clear();
                onPurchasesUpdated(BillingResponse.OK, owned);
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public void destroy() {
        // Only a ready client is ended and released. Otherwise the field keeps its client.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Each call registers a new state listener, and executeOnSuccess runs from the setup callback
     * only on an OK response.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int billingResponseCode) {
                mBillingClientResponseCode = billingResponseCode;
                if (billingResponseCode == BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After this, the next request reconnects before it runs.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * A request made while disconnected runs once, after the reconnect answers OK. If that setup
     * fails, the request is dropped.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Verification uses the original JSON and signature exactly as the billing client
        // delivered them.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        mPurchases.add(purchase);
    }

    /**
     * SHA1withRSA over the purchase's JSON with the app's public key. A key that does not decode
     * refuses every purchase.
     */
    static boolean verifyValidSignature(String signedData, String signature) {
        try {
            byte[] encodedKey = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // The Base64-decoded signature is checked against the UTF-8 bytes of the JSON.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "verifyValidSignature: " + e);
            return false;
        }
    }
}
