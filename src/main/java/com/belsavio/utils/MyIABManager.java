/*
 * Bridges Google Play Billing to Unity. init creates a BillingManager whose callbacks land in
 * UpdateListener, and each purchase update replaces mPurchaseList and reports every cached order
 * to Unity as a payment success. Unity then reads the purchase JSON, signature and product by
 * order id and calls consumePurchase. A successful consume drops that purchase from the cache. The
 * order id is the key shared by the lookups, consumption and the events sent to Unity.
 */
package com.belsavio.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belsavio.utils.billing.BillingManager;

import java.util.List;

public class MyIABManager 
	{
	private static MyIABManager instance = new MyIABManager();

	private BillingManager mBillingManager;
	/**
	 * Purchases from the latest update; null until the first update arrives.
	 */
	public List<Purchase> mPurchaseList = null;
	
	private MyIABManager() {}

	public static MyIABManager getInstance() {
		return instance;
	}
	
	public void init(Activity activity) {
		// Create and initialize BillingManager which talks to BillingLibrary
        mBillingManager = new BillingManager(activity, new UpdateListener());
	}
	
	/**
	 * Sends one PaySuccess event per cached purchase, so purchases not yet consumed are delivered
	 * again after every update.
	 */
	public void refreshPurchase()
	{
		if(mPurchaseList == null)
			return;
		for(Purchase p : mPurchaseList){
			Common.getInstance().callUnityEvent(Common.SDKEVENT_PaySuccess,p.getOrderId() );
		}
	}
	
	public String getPurchaseJson(String orderId)
	{
		// Returns an empty string both when nothing is cached and when no purchase has this order
		// id; the two lookups below behave the same way.
		if(mPurchaseList == null)
			return "";
		for(Purchase p : mPurchaseList){
			if(p.getOrderId().equals(orderId))
				return p.getOriginalJson();
		}
		return "";
	}
	
	public String getPurchaseSignature(String orderId)
	{
		if(mPurchaseList == null)
			return "";
		for(Purchase p : mPurchaseList){
			if(p.getOrderId().equals(orderId))
				return p.getSignature();
		}
		return "";
	}
	
	public String getPurchaseProductId(String orderId)
	{
		if(mPurchaseList == null)
			return "";
		for(Purchase p : mPurchaseList){
			if(p.getOrderId().equals(orderId))		
				return p.getSku();
		}
		return "";
	}
	
	public void consumePurchase(String orderId)
	{
		if(mPurchaseList == null || mBillingManager == null)
			return;
		// Every cached purchase with the order id is consumed asynchronously; the cache is trimmed
		// only later, in onConsumeFinished.
		for(Purchase p : mPurchaseList){
			if(p.getOrderId().equals(orderId))				
				mBillingManager.consumeAsync(p.getPurchaseToken());
		}
	}
	
	public void doPay(String productID, boolean isSub)
	{
		// If a cached purchase already has this product id, its order is reported as paid and no
		// new flow starts; for example, a product bought earlier but not consumed is delivered
		// instead of being bought twice.
		if(mPurchaseList != null){
			for(Purchase p : mPurchaseList){
				if(p.getSku().equals(productID))
				{
					Common.getInstance().callUnityEvent(Common.SDKEVENT_PaySuccess, p.getOrderId());
					return;
				}
			}
		}	
		
		if(mBillingManager != null){
			if(isSub == true)
				mBillingManager.initiatePurchaseFlow(productID, BillingClient.SkuType.SUBS);
			else
				mBillingManager.initiatePurchaseFlow(productID, BillingClient.SkuType.INAPP);
		}
	}
	
	public void onResume(){
		// Purchases are queried again on resume only once the billing client has reported OK.
		if(mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK)
        {
			mBillingManager.queryPurchases();
        }
	}
	
	public void onDestroy(){
		 Log.d(Common.TAG, "Destroying helper.");
	        if (mBillingManager != null) {
	            mBillingManager.destroy();
	        }
	}
	
	private class UpdateListener implements BillingManager.BillingUpdatesListener{
		@Override
        public void onBillingClientSetupFinished() {
        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
            Log.d(Common.TAG, "Consumption finished. Purchase token: " + token + ", result: " + result);

            if (result == BillingClient.BillingResponse.OK) {
                // Drop the consumed purchase from the cached list.
                Log.d(Common.TAG, "Consumption successful. Provisioning.");
                
                if(mPurchaseList != null)
                {
                	for(Purchase p : mPurchaseList)
                	{
                		// Matches on the purchase token, the value consumeAsync was given; the
                		// break right after remove stops the for-each from iterating over the
                		// modified list.
                		if( p.getPurchaseToken().equals(token))
                		{
                			mPurchaseList.remove(p);
                			break;
                		}
                	}
                }
            }

            Log.d(Common.TAG, "End consumption flow.");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
        	// The list passed in is kept as it is, replacing whatever was cached.
        	mPurchaseList = purchaseList;
        	refreshPurchase();
        }

        @Override
        public void onPurchasesCancel() {
        	Common.getInstance().callUnityEvent(Common.SDKEVENT_PayCancel);
        }
        
        @Override
        public void onPurchasesFailed() {
        	Common.getInstance().callUnityEvent(Common.SDKEVENT_PayFailed);
        }
	}
}
