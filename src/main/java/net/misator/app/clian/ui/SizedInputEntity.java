/*
 * Multipart stream body that reports a length given by the caller, rather than the unknown length
 * InputStreamBody reports. The part's size is then known before the stream is read; the value is
 * not checked against the stream.
 */
package net.misator.app.clian.ui;

import java.io.InputStream;

class SizedInputEntity extends org.apache.http.entity.mime.content.InputStreamBody {

	private final long contentLength;

	public SizedInputEntity(final InputStream instream, final String filename,
		final long contentLength) {
		super(instream, filename);
		this.contentLength = contentLength;
	}

	@Override
	public long getContentLength() {

		return this.contentLength;
	}
}
