/*
 * Runs one HTTP request on a background thread and hands the response to a TaskListener in two
 * steps. doInBackground executes the request and records the status; only a 200 keeps the entity
 * and its ungzipped stream, and any other outcome aborts the request. Unless the task is
 * cancelled, onTaskFinish is called on the worker thread, where readBody can run. onTaskResult
 * follows on the main thread. The caller must call releaseResources to free the entity and stream.
 */
package net.misator.app.clian.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.misator.app.clian.support.GzipHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpDownloadTask extends AsyncTask<Void, Void, Void> {
	private final int tag;
	private GzipHttpClient client;
	private HttpUriRequest request;
	private HttpEntity entity;
	private InputStream stream;
	private TaskListener listener;
	
	/**
	 * Stays 0 when execute throws before any response arrives.
	 */
	private int statusCode;
	
	public HttpDownloadTask(GzipHttpClient client, TaskListener listener, int tag, HttpUriRequest request) {
		this.client = client;
		this.listener = listener;
		this.tag = tag;
		this.request = request;
	}
	
	public HttpDownloadTask(GzipHttpClient client, TaskListener listener, HttpUriRequest request) {
		this(client, listener, 0, request);
	}
	
	/**
	 * Drops the client, listener and request once done. Entity and stream stay for
	 * releaseResources.
	 */
	protected void finish(Void v) {
		if (!isCancelled())
			listener.onTaskResult(this);

		this.client = null;
		this.listener = null;
		this.request = null;
	}
	
	protected Void download(Void... params) {
		// The stream becomes non-null only after a 200 response.
		stream = null;

		try {
			HttpResponse response = client.execute(request);
			statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				entity = response.getEntity();
				stream = GzipHttpClient.getUngzippedContent(entity);
			}
			else {
				request.abort();
			}
		}
		catch (Exception e) {
			request.abort();
		}

		// Because this runs on the worker thread, the listener can read the body here without
		// blocking the UI.
		if (!isCancelled())
			listener.onTaskFinish(this);
		return null;
	}
	
	public int getResultCode() {
		return statusCode;
	}
	
	public int getTag() {
		return tag;
	}
	
	/**
	 * Valid only after a 200 response, since otherwise the stream is null. Decodes UTF-8 in
	 * 2048-char chunks and leaves closing to releaseResources.
	 */
	public String readBody() throws IOException {
		char[] buffer = new char[2048];
		StringBuilder builder = new StringBuilder();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
		int count;
		
		while ((count = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, count);
		}
		
		return builder.toString();
	}
	
	/**
	 * Swallows close errors and nulls each field, so a second call does nothing.
	 */
	public void releaseResources() {
		if (entity != null) {
			try {
				entity.consumeContent();
			}
			catch (IOException e) { }
			
			entity = null;
		}
		
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			stream = null;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return download(params);
	}

	@Override
	protected void onPostExecute(Void v) {
		finish(v);
	}
}
