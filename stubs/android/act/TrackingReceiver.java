// Stand-in for the outside tracking library's act.TrackingReceiver, which no registry serves.
// Here it logs each event name and keeps it in a list that can be read back.
package act;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Registro de eventos de uso. */
public final class TrackingReceiver {
	private static final List<String> eventos = new ArrayList<String>();

	private TrackingReceiver() {
	}

	/** Anota el evento. */
	public static synchronized void event(Context context, String eventName) {
		eventos.add(eventName);
		Log.i("TrackingReceiver", "evento " + eventName);
	}

	/** Los eventos anotados, en orden. */
	public static synchronized List<String> getEvents() {
		return new ArrayList<String>(eventos);
	}
}
