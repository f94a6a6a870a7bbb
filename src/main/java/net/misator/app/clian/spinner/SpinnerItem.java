package net.misator.app.clian.spinner;

import net.misator.billing.util.SkuDetails;

/**
 * Label paired with an optional board entry, which this constructor leaves null.
 */
public class SpinnerItem {
	public String label;
	public SkuDetails board;
	
	public SpinnerItem(String label) {
		this.label = label;
		this.board = null;
	}
}
