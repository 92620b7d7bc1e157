// Stand-in for the store's billing service and purchase screen, which can't be had. It answers
// unpaid: it owns nothing until a test's own call gives it a purchase.
package com.solnovik.getamped;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {
	public static final String PACKAGE = "com.android.vending";
	/** The store's purchase screen, which the buy intent opens. */
	public static final Intent PURCHASE_SCREEN = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);

	private final Context context;
	/** Owned purchases' data by productId. */
	private final Map<String, String> owned = new LinkedHashMap<>();
	/** productId by purchaseToken. */
	private final Map<String, String> tokens = new HashMap<>();

	public StoreStandIn(Context context) {
		this.context = context;
	}

	/** Gives the store a purchase: JSON with productId and purchaseToken. */
	public synchronized void addPurchase(String purchaseData) throws JSONException {
		JSONObject jo = new JSONObject(purchaseData);
		owned.put(jo.getString("productId"), purchaseData);
		tokens.put(jo.getString("purchaseToken"), jo.getString("productId"));
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		// Only the data list is filled. The store's billing API also returns item and signature
		// lists.
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (owned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7);
		} else {
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, PURCHASE_SCREEN, PendingIntent.FLAG_IMMUTABLE));
		}
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String productId = tokens.remove(purchaseToken);
		if (productId == null) {
			return 8;
		}
		owned.remove(productId);
		return 0;
	}
}
