package fr.ralvatec.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store answered: the details of the queried SKUs and the owned purchases.
 */
public class Inventory {
	/**
	 * These maps are filled by IabHelper in the same package; other callers read them only through
	 * the getters.
	 */
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** null when the SKU is not owned */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** null when the store doesn't list the SKU or its details were not queried */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
