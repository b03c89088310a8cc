package fr.ralvatec.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.Map;

/**
 * Talks to the Play Store's billing service for an activity: setup, inventory, consumption and
 * purchases. The asynchronous calls answer on the main looper after they return.
 */
public class IabHelper {
	/**
	 * Taken from the service, so IabResult and the service agree on which code means success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.RESULT_OK;

	/**
	 * Every listener is posted to the main looper, so it runs on the main thread and only after
	 * the starting call has returned, even when called from the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The in-process service returns no signed data, so the key verifies nothing here.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				// An unsupported store gives a failed IabResult, not an exception, and the
				// listener is still called.
				int response = InAppBillingService.isBillingSupported();
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
			}
		});
	}

	/**
	 * The owned purchases and, when querySkuDetails is set, the details of the listed SKUs that
	 * the store sells.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> skus) {
		// This runs synchronously on the caller's thread; only queryInventoryAsync defers.
		Inventory inventory = new Inventory();
		for (Map.Entry<String, String> owned : InAppBillingService.getPurchases().entrySet()) {
			inventory.mPurchaseMap.put(owned.getKey(), new Purchase(owned.getKey(), owned.getValue()));
		}
		if (querySkuDetails) {
			// skus is only read when querySkuDetails is set, so it may be null otherwise.
			for (String sku : skus) {
				String price = InAppBillingService.getPrice(sku);
				// SKUs the store doesn't list are left out, so getSkuDetails gives null for them.
				if (price != null) {
					inventory.mSkuMap.put(sku, new SkuDetails(price));
				}
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = queryInventory(querySkuDetails, skus);
				// The result is always OK, because the service call here reports no error.
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				// Consuming a SKU that is not owned gives a failed result, and the listener is
				// still called.
				int response = InAppBillingService.consume(purchase.getSku());
				listener.onConsumeFinished(purchase, new IabResult(response, "Consuming " + purchase.getSku()));
			}
		});
	}

	/**
	 * The in-process service has no screen of its own, so the activity and request code that would carry
	 * the store's screen and its result are not used.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				int response = InAppBillingService.buy(sku, developerPayload);
				boolean bought = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabPurchaseFinished(new IabResult(response, "Purchasing " + sku),
						bought ? new Purchase(sku, developerPayload) : null);
			}
		});
	}

	/** Drops the answers still pending. */
	public void dispose() {
		// The handler belongs to this helper, so this removes only its own posted answers; their
		// listeners are never called.
		mHandler.removeCallbacksAndMessages(null);
	}
}
