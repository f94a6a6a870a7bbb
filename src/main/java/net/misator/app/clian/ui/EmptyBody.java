/*
 * Multipart content body that holds no bytes. It reports length 0, an empty MIME type, media type,
 * subtype, transfer encoding and file name, and a utf-8 charset, and its writeTo writes nothing.
 * It can fill a form part that must be present but empty; the activity field is never read here.
 */
package net.misator.app.clian.ui;

import java.io.OutputStream;

class EmptyBody implements org.apache.http.entity.mime.content.ContentBody {

	final ComposeActivity activity;

	EmptyBody(final ComposeActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public long getContentLength() {

		return 0;
	}

	@Override
	public String getMimeType() {

		return "";
	}

	@Override
	public String getMediaType() {

		return "";
	}

	@Override
	public String getSubType() {

		return "";
	}

	@Override
	public String getTransferEncoding() {

		return "";
	}

	@Override
	public String getCharset() {

		return "utf-8";
	}

	@Override
	public String getFilename() {

		return "";
	}

	@Override
	public void writeTo(final OutputStream out) {

	}
}
