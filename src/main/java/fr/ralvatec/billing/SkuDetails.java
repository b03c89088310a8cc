package fr.ralvatec.billing;

/**
 * What the store lists for a SKU: its price text, in the store's currency and format.
 */
public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	/**
	 * This is text as the store gives it, such as "1,99 €", not a number.
	 */
	public String getPrice() {
		return mPrice;
	}
}
