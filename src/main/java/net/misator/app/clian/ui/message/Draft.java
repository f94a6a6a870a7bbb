/*
 * Holds the recipient id, subject and body that prefill the compose fields.
 */
package net.misator.app.clian.ui.message;

class Draft {
	public String recipientId;
	public String subject;
	public String body;
}
