package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/** Stand-in for the observer type of Amazon's in-app purchasing SDK: the store's answers. */
public interface PurchasingObserver {
	void onSdkAvailable(boolean isSandboxMode);
	/**
	 * Amazon's callbacks take response objects; these take bare maps and sets instead.
	 */
	void onItemDataResponse(Map<String, Item> items);
	void onPurchaseUpdatesResponse(Set<String> ownedSkus);
	void onPurchaseResponse(String requestId, boolean successful);
}
