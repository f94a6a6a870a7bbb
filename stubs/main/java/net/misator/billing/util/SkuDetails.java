// Stand-in for the app-store billing service's product details (used by DonateActivity,
// InventoryCallback and spinner/BoardSpinnerAdapter). Made by BillingHelper from the sku alone.
package net.misator.billing.util;

public class SkuDetails {
	final String sku;
	private final String title;
	private final String price;
	private final String description;

	SkuDetails(String sku, String title, String price, String description) {
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + sku;
	}
}
