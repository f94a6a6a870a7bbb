// Stand-in for the analytics library's tracker (obfuscated name a.b.a.a.a.ay, used by
// AingApplication). It keeps only the members the app calls; nothing is ever sent.
package a.b.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class ay {
	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	ay(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Sets a field (e.g. "&cd", the screen name) that goes with every later hit. */
	public synchronized void set(String key, String value) {
		fields.put(key, value);
	}

	/** Would send a hit (the set fields plus the hit's own); the stand-in drops it. */
	public synchronized void g(Map<String, String> params) {
	}
}
