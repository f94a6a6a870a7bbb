// Stand-in for the app-store billing service's purchase record (used by DonateActivity and its
// helpers). The data is the purchase's JSON text; its "productId" names the sku.
package net.misator.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String itemType;
	final String sku;
	private final String data;
	private final String signature;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.itemType = itemType;
		this.data = json;
		this.signature = signature;
		this.sku = new JSONObject(json).optString("productId");
	}

	public String getData() {
		return data;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + data;
	}
}
