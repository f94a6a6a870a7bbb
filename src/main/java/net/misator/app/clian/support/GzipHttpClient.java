/*
 * Wraps one Apache HttpClient built with a pooled connection manager, fixed timeouts, a shared
 * cookie store and a request interceptor that adds the gzip header. Callers create it once with
 * newInstance, send requests through execute, and pass each response entity to getUngzippedContent
 * to read the body. The cookie store is the same object the client writes to, so reading or
 * clearing it affects the requests that follow.
 */
package net.misator.app.clian.support;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client of the app, in the manner of AndroidHttpClient: asks for gzip but leaves the
 * body as sent (getUngzippedContent unpacks it), and keeps one cookie store, which is the login
 * session. Connections come from a thread-safe pool, since images load in parallel with pages.
 * Each request is routed through the JVM's default ProxySelector, so the standard proxy
 * properties (http.proxyHost / http.proxyPort) count as they are at the time of the request.
 */
public class GzipHttpClient {
	/**
	 * 20 000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * The same store is given to the builder and returned by getCookieStore.
	 */
	private final CookieStore cookieStore = new BasicCookieStore();
	private final CloseableHttpClient client;

	private GzipHttpClient(String userAgent) {
		PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
		// At most 40 open connections in all and 20 to any one route. Further requests wait until
		// a pooled connection is free.
		pool.setMaxTotal(40);
		pool.setDefaultMaxPerRoute(20);

		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT)
				.build();

		client = HttpClientBuilder.create()
				.setUserAgent(userAgent)
				.setConnectionManager(pool)
				.setDefaultCookieStore(cookieStore)
				.setDefaultRequestConfig(config)
				// null: ProxySelector.getDefault() is asked on every request
				.setRoutePlanner(new SystemDefaultRoutePlanner(null))
				// the body is not unpacked here; callers use getUngzippedContent
				.disableContentCompression()
				.addInterceptorFirst(new HttpRequestInterceptor() {
					public void process(HttpRequest request, HttpContext context) {
						// A request that already sets Accept-Encoding keeps its own value.
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				})
				.build();
	}

	/**
	 * The context is not used and may be null.
	 */
	public static GzipHttpClient newInstance(String userAgent, Context context) {
		return new GzipHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		// The connection returns to the pool only once the response entity has been consumed or
		// closed.
		return client.execute(request);
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * Returns the entity's content, unpacked when its Content-Encoding names gzip.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream responseStream = entity.getContent();
		// An entity without content gives null, with no wrapping.
		if (responseStream == null) {
			return responseStream;
		}
		Header header = entity.getContentEncoding();
		// Any value containing gzip counts, including "x-gzip". Other encodings are returned still
		// packed. The GZIPInputStream constructor reads the gzip header at once, so a body that is
		// not gzip throws IOException here.
		if (header != null && header.getValue() != null && header.getValue().contains("gzip")) {
			responseStream = new GZIPInputStream(responseStream);
		}
		return responseStream;
	}
}
