package com.amazon.inapp.purchasing;

/** Stand-in for an item of Amazon's in-app purchasing SDK, which is not here: its price text. */
public class Item {
	private final String mPrice;

	Item(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
