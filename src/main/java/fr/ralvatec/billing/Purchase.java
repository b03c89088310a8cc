package fr.ralvatec.billing;

/**
 * An owned item: its SKU and the developer payload given when it was bought.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Package-private, so only the billing package creates purchases.
	 */
	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
