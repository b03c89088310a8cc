package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing SDK, which is not here. The app runs in sandbox mode,
 * as one outside the Amazon store does; the catalogue and owned items start empty and every
 * purchase fails, so the app is unpaid. Only a test's own calls change that. Answers reach the
 * registered observer on the main looper after the call returns.
 */
public final class PurchasingManager {
	private static PurchasingObserver sObserver;
	private static boolean sSandboxMode = true;
	private static boolean sPurchasesSucceed = false;
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final Set<String> sOwned = new HashSet<String>();
	private static int sRequestCount = 0;

	private static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void registerObserver(final PurchasingObserver observer) {
		sObserver = observer;
		final boolean sandbox = sSandboxMode;
		answer(new Runnable() { public void run() { observer.onSdkAvailable(sandbox); } });
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			if (sCatalogue.containsKey(sku)) {
				items.put(sku, sCatalogue.get(sku));
			}
		}
		final PurchasingObserver observer = sObserver;
		answer(new Runnable() { public void run() { observer.onItemDataResponse(items); } });
	}

	/**
	 * Amazon's call takes an Offset to page owned items from; this one takes none and answers with
	 * every owned SKU at once.
	 */
	public static void initiatePurchaseUpdatesRequest() {
		final Set<String> owned = new HashSet<String>(sOwned);
		final PurchasingObserver observer = sObserver;
		answer(new Runnable() { public void run() { observer.onPurchaseUpdatesResponse(owned); } });
	}

	/** Returns the request id that the answer carries. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = Integer.toString(++sRequestCount);
		final boolean successful = sPurchasesSucceed;
		if (successful) {
			sOwned.add(sku);
		}
		final PurchasingObserver observer = sObserver;
		answer(new Runnable() { public void run() { observer.onPurchaseResponse(requestId, successful); } });
		return requestId;
	}

	// For tests only.
	public static void reset() {
		sObserver = null;
		sSandboxMode = true;
		sPurchasesSucceed = false;
		sCatalogue.clear();
		sOwned.clear();
	}

	public static void setSandboxMode(boolean sandboxMode) {
		sSandboxMode = sandboxMode;
	}

	public static void letPurchasesSucceed(boolean succeed) {
		sPurchasesSucceed = succeed;
	}

	public static void addItem(String sku, String price) {
		sCatalogue.put(sku, new Item(price));
	}
}
