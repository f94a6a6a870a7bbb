package net.misator.app.clian.ui;

import java.io.OutputStream;

class EmptyBody implements b.a.a.a.a.a.b_2 {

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
	public String getTransferEncoding() {

		return "";
	}

	@Override
	public String km() {

		return "utf-8";
	}

	@Override
	public String kn() {

		return "";
	}

	@Override
	public void writeTo(final OutputStream out) {

	}
}
