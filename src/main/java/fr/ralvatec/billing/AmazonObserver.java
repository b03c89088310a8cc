package fr.ralvatec.billing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import fr.ralvatec.common.ActivityWithPurchases;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fills the activity's Amazon data holders from the store's answers and gives the game the
 * result of its purchase.
 */
public class AmazonObserver<T extends ActivityWithPurchases> implements PurchasingObserver {
	private final T mActivity;

	public AmazonObserver(T activity) {
		mActivity = activity;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
		mActivity.isSandboxMode = isSandboxMode;
		// The SKU list is copied into a new set before the request, so the activity's own list is
		// not handed out.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(mActivity.mPurchasableItemIds));
		PurchasingManager.initiatePurchaseUpdatesRequest();
	}

	public void onItemDataResponse(Map<String, Item> items) {
		mActivity.mAmazonStoreItems = items;
		mActivity.mItemStoreAvailable = true;
	}

	public void onPurchaseUpdatesResponse(Set<String> ownedSkus) {
		mActivity.mAmazonOwnedItems.addAll(ownedSkus);
	}

	/** Answers to requests other than the activity's pending one are ignored. */
	public void onPurchaseResponse(String requestId, boolean successful) {
		if (!requestId.equals(mActivity.mRequestId)) {
			return;
		}
		if (successful) {
			// The item is marked owned before the game hears, so an ownership check made from
			// purchaseResult already sees it.
			mActivity.mAmazonOwnedItems.add(mActivity.mItemId);
		}
		// Only the answer to the pending request reaches the game, as 1 for success or 0 for
		// failure.
		mActivity.purchaseResult(successful ? 1 : 0, mActivity.mItemId);
	}
}
