/*
 * getBuyIntent always answers billing unavailable, and getPurchases lists only what addPurchase
 * added, ignoring type and continuation token, where the store's service lists the account's real
 * purchases.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service (billing is not rebuilt here). It answers unpaid:
 * no purchases and no buy intent. Only a test's own addPurchase call gives it a purchase, which
 * the app then checks against its keys as it does any purchase.
 */
public final class BillingServiceStandIn extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	private final ArrayList<String> items = new ArrayList<String>();
	private final ArrayList<String> data = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public void addPurchase(String sku, String purchaseData, String signature) {
		items.add(sku);
		data.add(purchaseData);
		signatures.add(signature);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return response;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items));
		response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data));
		response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
		return response;
	}
}
