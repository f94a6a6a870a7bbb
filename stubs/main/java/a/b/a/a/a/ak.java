// Stand-in for the analytics library's tracker factory (obfuscated name a.b.a.a.a.ak, used by
// AingApplication). It keeps only the members the app calls and never touches the network.
package a.b.a.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ak {
	private static ak instance;
	private final Map<String, ay> trackers = new HashMap<String, ay>();

	private ak() {
	}

	/** Returns the single instance; the context is not used. */
	public static synchronized ak z(Context context) {
		if (instance == null) {
			instance = new ak();
		}
		return instance;
	}

	/** Returns the tracker for a property id, one per id. */
	public synchronized ay s(String trackingId) {
		ay tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new ay(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
