// Stand-in for the analytics library's hit builder (obfuscated name a.b.a.a.a.aq, used by
// AingApplication). It keeps only the members the app calls.
package a.b.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class aq {
	private final Map<String, String> params = new HashMap<String, String>();

	/** Starts an app-view (screen view) hit. */
	public static aq jg() {
		aq builder = new aq();
		builder.params.put("&t", "appview");
		return builder;
	}

	/** Returns the hit's parameters. */
	public Map<String, String> jf() {
		return new HashMap<String, String>(params);
	}
}
