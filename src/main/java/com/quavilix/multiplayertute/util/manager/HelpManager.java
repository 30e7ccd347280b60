package com.quavilix.multiplayertute.util.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavilix.multiplayertute.R;

/**
 * Ayuda de una pantalla: un diálogo con su explicación que sale solo la primera vez que se abre.
 * Lo ya mostrado se recuerda en SharedPreferences, una clave por clase de pantalla.
 */
public class HelpManager {

	private static final String PREFERENCIAS = "HelpManager";

	private Activity activity;

	public HelpManager(Activity activity) {
		this.activity = activity;
	}

	/** Muestra la ayuda si esta pantalla aún no la ha mostrado nunca; si no, no hace nada. */
	public void show() {
		// The simple class name is the key. Renaming a screen class shows its help again, and two
		// screens with the same simple name share one flag.
		String pantalla = activity.getClass().getSimpleName();
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// A finishing screen neither shows the dialog nor marks it as shown.
		if (activity.isFinishing() || prefs.getBoolean(pantalla, false)) return;
		// Marked before showing, so help that is dismissed or fails to appear is not offered
		// again.
		prefs.edit().putBoolean(pantalla, true).commit();

		new AlertDialog.Builder(activity)
			.setTitle(R.string.util_ayuda_titulo)
			.setMessage(getTexto(pantalla))
			.setPositiveButton(R.string.util_ayuda_aceptar, null)
			.show();
	}

	/**
	 * Screens not listed here get the general text.
	 */
	private static int getTexto(String pantalla) {
		switch (pantalla) {
			case "PartidasOfflineActivity":		return R.string.util_ayuda_partidasoffline;
			case "CrearPartidaActivity":		return R.string.util_ayuda_crearpartida;
			case "CrearPartidaOfflineActivity":	return R.string.util_ayuda_crearpartidaoffline;
			case "TableroOnlineActivity":		return R.string.util_ayuda_tableroonline;
			default:							return R.string.util_ayuda_general;
		}
	}
}
