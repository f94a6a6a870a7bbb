// Stand-in for the app-store billing service's result (used by DonateActivity and its helpers).
// Response 0 is success; any other response is a failure.
package net.misator.billing.util;

public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = (message == null || message.trim().length() == 0)
				? "response " + response : message + " (response " + response + ")";
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message;
	}
}
