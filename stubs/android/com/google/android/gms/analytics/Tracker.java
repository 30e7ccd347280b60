// Stand-in for Google Analytics' Tracker (Google Play services), which no registry serves.
// Here it logs each hit and keeps the names of the screens sent, so they can be read back.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Envia hits con la pantalla actual; guarda en memoria los nombres de pantalla enviados. */
public class Tracker {
	private static final String TAG = "Analytics";
	private final String trackingId;
	private String pantalla;
	private final List<String> pantallasEnviadas = new ArrayList<String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Pantalla que llevan los hits siguientes. */
	public synchronized void setScreenName(String screenName) {
		pantalla = screenName;
	}

	/** Envia un hit (de HitBuilders) con la pantalla actual; si es de pantalla, la anota. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> h = new HashMap<String, String>(hit);
		h.put(HitBuilders.PANTALLA, pantalla);
		h.put(HitBuilders.ID_SEGUIMIENTO, trackingId);
		if (HitBuilders.TIPO_PANTALLA.equals(h.get(HitBuilders.TIPO))) pantallasEnviadas.add(pantalla);
		Log.i(TAG, "hit " + h);
	}

	/** Las pantallas enviadas, en orden. */
	public synchronized List<String> getScreensSent() {
		return Collections.unmodifiableList(new ArrayList<String>(pantallasEnviadas));
	}
}
