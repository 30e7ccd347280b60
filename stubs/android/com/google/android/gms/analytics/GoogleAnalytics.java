// Stand-in for Google Analytics (Google Play services, com.google.android.gms.analytics), which no
// registry serves. Here it only hands out Trackers that keep the hits in memory; nothing leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

/** Punto de entrada de la analitica: una instancia por proceso que crea Trackers. */
public class GoogleAnalytics {
	private static GoogleAnalytics instancia;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instancia == null) instancia = new GoogleAnalytics();
		return instancia;
	}

	/** Un Tracker nuevo para el id de seguimiento dado. */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
