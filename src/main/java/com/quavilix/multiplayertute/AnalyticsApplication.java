/*
 * Holds the app-wide analytics Tracker, created on the first request and reused afterwards.
 */
package com.quavilix.multiplayertute;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** Aplicacion: da el Tracker de analitica compartido. */
public class AnalyticsApplication extends Application {
	private static final String TRACKING_ID = "UA-TUTE-1";
	private Tracker mTracker;

	/**
	 * Synchronized so that concurrent first calls cannot each create a tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
