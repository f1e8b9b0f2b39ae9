/*
 * Drives in-app purchases and restores of paid features through the platform's in-app billing
 * service, which is reached by binding to it. purchase() and restore() each bind with their own
 * ServiceConnection. When the connection comes up, the shared billingService field is set, and
 * then either a buy intent is launched for the feature's SKU or a background RestoreTask lists
 * owned items. A purchase result returns through onActivityResult(), which must see the nonce
 * stored by the purchase connection. SKUs whose signatures verify collect in purchasedFeatures and
 * go to FeatureRegistry, and the features it reports as added are sent to GreenPowerService.
 */
package org.telbelor.greenpower.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.configuration.AppLicenseManager.Feature;
import org.telbelor.greenpower.configuration.FeatureRegistry;
import org.json.JSONObject;

public final class BillingManager {
	
	/**
	 * Created lazily by getInstance() and kept for the life of the process; it holds only the
	 * application context, never an Activity.
	 */
	private static BillingManager instance = null;
	
    @SuppressWarnings("serial")
    private final static Map featurePackages = new HashMap() {{
        put(Feature.BLUETOOTH, "org.telbelor.greenpower.feature.bluetooth");
        put(Feature.APPS, "org.telbelor.greenpower.feature.apps");
        put(Feature.LOCATION_BASED_WIFI, "org.telbelor.greenpower.feature.locationwifi");
        put(Feature.NIGHT_MODE, "org.telbelor.greenpower.feature.nightmode");
    }};
	
	/**
	 * Either key can verify a purchase signature; verifyPurchase() tries this one first.
	 */
	private static final String primaryPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1B1yq6IX8mLwwDCqnjPETDwBqoF235zxz5bovM2M6pq+760O4du5qOe57bb1n56LWK9g/gA9IfX8B4RAWZ740jXQLptD0aKmkqPaxJrGop4OM5jhV13t+WekJyCB7T94ZhjdSlPbcFL+GUmv7Gp7BTVHtBViH0RzzojhLhsy9sRtR9Sa7WZqFnzHHKaocv9IzHnIQ55tVlNoeAJJ8/vnm2Qv10kaw1TX4iUYgGFRLJWQF2rRAc2JX9AvAg6ivQWG2DS8R2Ti/H1/h56vpO804+3enuvW0HPeFRPf/v9hRLAOM1G3X3INQxtHIassxg1qVVRxxTyfSLBVpD5XlHtW4QIDAQAB";
	private static final String secondaryPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjX6piCOxKby3udJwGG/gHmjO2eOzZ+EtQzkG1IpQA4i5M0ELPbU2e3nTFJ8xBF4JbVb4cw61BpirS48YbSLUapyiLjxamFyGTb8eAVRlyDz4oRBjcn8Swc2xNbZILWv02hD5EoPm9gAYpwqR0rledjUqdq6Eb/t3+PKn7LrJ9UO55WxBJs9xj7eUFd4mc/q1s2/0AcUaqR+eg8bc83fxSOuH8mVZLXROYZSoTifNciNHxRarCbyl5iXe8C7a7z2NDa4pVQ1O2cJmyTtRlSO8T/RqGRtX+DMS873fy+JmXrrSqFNq2mSxcNdCUoogw0denERMzwsZ5HGMkwdE1Nh0uwIDAQAB";
	
	private String tag = this.getClass().getSimpleName();
	private Context context;
	private AppLicenseManager configuration;
	/**
	 * SKUs whose signatures verified, from purchases and restores in this process; it only grows
	 * and is never checked for duplicates, so a restore after a purchase adds the same SKU again.
	 */
	private ArrayList purchasedFeatures = new ArrayList();
	/**
	 * Developer payload of the latest buy request; each new purchase overwrites it, so only the
	 * result of the most recent request can match in onActivityResult().
	 */
	private String nonce;
	/**
	 * Set only when a restore query returns response code 0.
	 */
	private boolean restored = false;

	/**
	 * Holds only the most recently bound connection, which is the one unbindBillingService()
	 * releases.
	 */
	ServiceConnection connection;
	/**
	 * Set by whichever connection comes up and cleared on disconnect; RestoreTask reads it from
	 * its own thread.
	 */
	com.android.vending.billing.IInAppBillingService billingService;
	
	private BillingManager(Context context) {
		this.context = context.getApplicationContext();
		this.configuration = AppLicenseManager.getInstance(this.context);
	}
	
	public static BillingManager getInstance(Context context) {
		if (instance == null) {
			instance = new BillingManager(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Linear scan of featurePackages; returns null for an unknown SKU, and also for a null pkg,
	 * since equals(null) is false.
	 */
	public static Feature featureForPackage(String pkg) {
		for (Entry<Feature, String> entry : (Set<Entry<Feature,String>>)featurePackages.entrySet())
			if (entry.getValue().equals(pkg))
				return entry.getKey();
		
		return null;
	}
	
	private boolean bindBillingService(ServiceConnection connection) {
		// Stored before binding so that unbindBillingService() can release it later.
		this.connection = connection;
		boolean result = false;
		try {
			// The intent names the billing app's package explicitly. Any exception is logged and
			// reported as false, and callers ignore the result.
			result = context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this.connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			DebugLog.warn(tag, "Bind exception:" + e.getMessage());
		}
		DebugLog.debug(tag, "Bind result: " + result);
		return result;
	}
	
	// A purchase counts if its signature verifies against either public key
	private static boolean verifyPurchase(String purchaseData, String signature) {
		// The secondary key is tried only when the primary one fails; a malformed key throws
		// IllegalArgumentException out of SignatureVerifier instead of returning false.
		return SignatureVerifier.verify(primaryPublicKey, purchaseData, signature)
				|| SignatureVerifier.verify(secondaryPublicKey, purchaseData, signature);
	}
	
	private void unbindBillingService() {
		DebugLog.debug(tag, "unbind start");
		context.unbindService(this.connection);
		DebugLog.debug(tag, "unbind end");
	}
	
	/**
	 * Handles the result of the buy flow started by PurchaseConnection. The purchase is processed
	 * only when requestCode equals Activity.RESULT_OK, and any exception, such as missing extras
	 * or bad JSON, is logged and the purchase dropped.
	 */
	public final void onActivityResult(int requestCode, Intent data) {
		try {
			DebugLog.debug(tag, DebugLog.rot13("svanyvmrChepunfr fgneg"));
			if (requestCode == Activity.RESULT_OK) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// getString throws when productId, developerPayload or orderId is absent, which
				// ends in the catch below.
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				String payload = jo.getString("developerPayload");
				String orderId = jo.getString("orderId");
				
				DebugLog.debug(tag, DebugLog.rot13("svanyvmrChepunfr fhpprff: ") + sku);
				
				// The payload must equal the nonce from the latest getBuyIntent call; nonce stays
				// null if no purchase began in this process, so such a result is rejected.
				if ((payload == null) || (nonce == null) || !payload.equals(nonce)) {
					DebugLog.warn(tag, DebugLog.rot13("svanyvmrChepunfr reebe cyq: ") + payload);
				}
				else if (!verifyPurchase(purchaseData, dataSignature)) {
					DebugLog.warn(tag, DebugLog.rot13("Fvtangher irevsvpngvba snvyrq."));
				}
				else {
					// The whole accumulated list is passed, not just the new SKU, so
					// FeatureRegistry sees earlier purchases again.
					purchasedFeatures.add(sku);
					String[] addedFeatures = FeatureRegistry.enableFromNames(purchasedFeatures);
					// Tells GreenPowerService, through ACTION_FEATURE_ADDED, which features were
					// enabled.
					Intent startServiceIntent = new Intent(context, GreenPowerService.class).setAction("ACTION_FEATURE_ADDED");
					startServiceIntent.putExtra("EXTRA_FEATURES_ADDED", addedFeatures);
					context.startService(startServiceIntent);
				}
			}
			else {
				DebugLog.warn(tag, DebugLog.rot13("svanyvmrChepunfr erfcbafr reebe: ") + requestCode);
			}
		} catch (Exception e) {
			DebugLog.error(tag, "Exception: " + e);
		}
	}
	
	/*
	 * 
	 * GreenPower Feature Purchases
	 * 
	 */

	/*
	 * Binds to the billing service with a PurchaseConnection; the purchase starts once the connection is established.
	 */
	
	public final void purchase(Activity activity, Feature feature) {
		// Nothing further happens if binding fails; the purchase continues only in
		// PurchaseConnection.onServiceConnected().
		bindBillingService(new PurchaseConnection(activity, feature));
	}
	
	/*
	 * Once the billing service is bound (i.e. onServiceConnected is called) we request a buy intent for the
	 * feature's SKU, with a fresh nonce as developer payload, and start it with startIntentSenderForResult().
	 * The result comes back through onActivityResult().
	 */
	
	private final class PurchaseConnection implements ServiceConnection {
		
		private String tag = this.getClass().getSimpleName();
		private Activity activity;
		private Feature feature;
		
		public PurchaseConnection(final Activity activity, final Feature feature) {
			this.activity = activity;
			this.feature = feature;
		}
		
		public final void onServiceConnected(ComponentName name, IBinder service) {
			try {
				DebugLog.debug(tag, DebugLog.rot13("CCFP baFreivprPbaarpgrq"));
				
				billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);

				try {
					// A Feature with no entry in featurePackages yields a null SKU.
					String sku = (String) featurePackages.get(feature);
					DebugLog.debug(BillingManager.this.tag, DebugLog.rot13("chepunfrVgrz: ") + feature + ", " + sku);
					// A new random 64-bit value in decimal for each request, stored in the outer
					// field before the call so that onActivityResult() can compare it with the
					// returned payload.
					nonce = String.valueOf(new SecureRandom().nextLong());
					// Asks billing API version 3 for a buy intent for a one-time "inapp" item,
					// with the nonce as developer payload.
					Bundle response = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", nonce);
					
					// Only response code 0 launches the flow, with request code 1000001; the host
					// activity must forward the result to onActivityResult(). Any other code just
					// unbinds.
					if (response.getInt("RESPONSE_CODE") == 0) {
						activity.startIntentSenderForResult(((PendingIntent) response.getParcelable("BUY_INTENT")).getIntentSender(), 1000001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					}
					
					// Runs whether or not the buy intent was launched, since the result arrives
					// through the activity rather than this binding.
					unbindBillingService();
					
				} catch (Exception e) {
					DebugLog.warnWithException(BillingManager.this.tag, "exception: " + e.getMessage(), e);
				}
			} catch (Exception e) {
				DebugLog.warnWithException(tag, DebugLog.rot13("CCFP baFreivprPbaarpgrq rkprcgvba: ") + e.getMessage(), e);
			}
		}
		
		public final void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	}
	
	/*
	 * 
	 * GreenPower Feature Restore
	 * 
	 */
	
	/*
	 * Binds to the billing service with a RestoreConnection, which starts RestoreTask once connected.
	 */
	
	public final boolean isRestored() {
		// True once any restore query has succeeded, even if it found no purchases or the lists
		// were missing.
		return restored;
	}
	
	public final void restore() {
		// Unlike purchase(), the work continues on a separate thread once the connection is up.
		bindBillingService(new RestoreConnection());
	}
	
	/*
	 * Once the billing service is bound, we invoke the RestoreTask which fetches the purchases we previously made,
	 * keeps those whose signature verifies and passes them to FeatureRegistry.enableFromNames().
	 */
	
	private final class RestoreConnection implements ServiceConnection {
		
		private String tag = this.getClass().getSimpleName();
		
		public final void onServiceConnected(ComponentName name, IBinder service) {
			try {
				DebugLog.debug(tag, DebugLog.rot13("ECFP baFreivprPbaarpgrq"));
			
				// Assigned before RestoreTask starts, so the new thread sees the bound service;
				// getPurchases is a blocking call, which keeps it off the thread that delivers
				// onServiceConnected.
				billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
			
				(new Thread(new RestoreTask())).start();
				
			} catch (Exception e) {
				DebugLog.warnWithException(tag, DebugLog.rot13("RPSC onServiceConnected exception: ") + e.getMessage(), e);
			}			
		}
		
		public final void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	}
	
	private final class RestoreTask implements Runnable {

		public final void run() {
			try {
				DebugLog.debug(tag, DebugLog.rot13("nflapErgevrirVgrzf fgneg"));
				
				// A null continuation token asks for the first page of owned one-time items.
				Bundle response = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
				int code =  response.getInt("RESPONSE_CODE");
				
				if (code == 0) {
					// All three lists must be present; otherwise nothing is added, but restored is
					// still set below.
					if (response.containsKey("INAPP_PURCHASE_ITEM_LIST") && response.containsKey("INAPP_PURCHASE_DATA_LIST") && response.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						ArrayList<String> idList = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						
						ArrayList skuList = new ArrayList();

						// The three lists are read in parallel by the same index, so entry i of
						// each describes one purchase.
						for (int i = 0; i < purchaseDataList.size(); i++) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = idList.get(i);
							
							skuList.add(sku);
							
							// A purchase counts if its signature verifies against either public key
							if (!verifyPurchase(purchaseData, signature)) {
								DebugLog.warn(tag, DebugLog.rot13("Fvtangher irevsvpngvba snvyrq."));
								continue;
							}
							
							// Only SKUs whose signatures verify reach purchasedFeatures.
							purchasedFeatures.add(sku);
						}
					}
					// Marks the restore done whenever the response code is 0.
					restored = true;
				} 
				else {
					DebugLog.warn(tag, DebugLog.rot13("erfcbafr: ") + code);
				}
				
				DebugLog.debug(tag, DebugLog.rot13("Srgpurq: ") + String.valueOf(purchasedFeatures));
			
				// Unbinds on both success and error codes before the features are enabled.
				unbindBillingService();
			
				// Runs even after an error code, re-applying any SKUs collected earlier in this
				// process.
				String[] addedFeatures = FeatureRegistry.enableFromNames(purchasedFeatures);
			
				// The service is notified only when FeatureRegistry returns an array.
				if (addedFeatures != null) {
					Intent startServiceIntent = new Intent(context, GreenPowerService.class).setAction("ACTION_FEATURE_ADDED");
					startServiceIntent.putExtra("EXTRA_FEATURES_ADDED", addedFeatures);
					context.startService(startServiceIntent);
				}
			} catch (Exception e) {
				DebugLog.warnWithException(tag, "exception: " + e.getMessage(), e);
			}
		}
	}
}
