// Stand-in for Google Analytics' HitBuilders (Google Play services), which no registry serves.
// Here it builds the map of a screen-view hit that Tracker.send records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Constructores de hits. */
public class HitBuilders {
	static final String TIPO = "&t";
	static final String TIPO_PANTALLA = "screenview";
	static final String PANTALLA = "&cd";
	static final String ID_SEGUIMIENTO = "&tid";

	/** Hit de vista de pantalla; la pantalla la pone el Tracker al enviarlo. */
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(TIPO, TIPO_PANTALLA);
			return hit;
		}
	}
}
