package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, which is not here: an in-process store
 * that supports billing, starts with an empty catalogue and no owned items, and refuses every
 * purchase as cancelled, so the app is unpaid. Only a test's own calls change that.
 */
public final class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean sSupported = true;
	private static boolean sPurchasesGoThrough = false;
	/** SKU to its price text */
	private static final Map<String, String> sCatalogue = new HashMap<String, String>();
	/** owned SKU to its developer payload */
	private static final Map<String, String> sOwned = new HashMap<String, String>();

	public static int isBillingSupported() {
		return sSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** The SKU's price text, or null when the catalogue doesn't list it. */
	public static String getPrice(String sku) {
		return sCatalogue.get(sku);
	}

	public static Map<String, String> getPurchases() {
		return new HashMap<String, String>(sOwned);
	}

	/**
	 * Buying a SKU that is already owned succeeds here and replaces its payload, where the Play
	 * Store answers 7, item already owned.
	 */
	public static int buy(String sku, String developerPayload) {
		if (!sPurchasesGoThrough) {
			return RESULT_USER_CANCELED;
		}
		sOwned.put(sku, developerPayload);
		return RESULT_OK;
	}

	public static int consume(String sku) {
		return sOwned.remove(sku) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	// For tests only.
	public static void reset() {
		sSupported = true;
		sPurchasesGoThrough = false;
		sCatalogue.clear();
		sOwned.clear();
	}

	public static void setSupported(boolean supported) {
		sSupported = supported;
	}

	public static void letPurchasesGoThrough(boolean goThrough) {
		sPurchasesGoThrough = goThrough;
	}

	public static void addItem(String sku, String price) {
		sCatalogue.put(sku, price);
	}

	public static void setOwned(String sku, String developerPayload) {
		sOwned.put(sku, developerPayload);
	}
}
