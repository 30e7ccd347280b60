package com.quavilix.multiplayertute.util.manager;

import java.util.HashMap;

/**
 * Empareja una lista de nombres "a|b|c" con un registro de valores "1|2|3". Si el registro tiene
 * menos valores que nombres no da datos (mapa vacio); los valores de mas se ignoran.
 */
public class ParametrosManager {
	private final HashMap<String, String> dato = new HashMap<String, String>();

	public ParametrosManager(String nombres, String valores) {
		String[] n = nombres.split("\\|");
		// Limit -1 keeps trailing empty fields, so "1|2|" gives three values.
		String[] v = valores == null ? new String[0] : valores.split("\\|", -1);
		if (v.length >= n.length) {
			for (int i = 0; i < n.length; i++) {
				// Values are trimmed, names are not.
				dato.put(n[i], v[i].trim());
			}
		}
	}

	/** Los datos; vacio si el registro no encaja. */
	public HashMap<String, String> getDato() {
		return dato;
	}

	/** Valor del nombre dado, o null. */
	public String get(String nombre) {
		return dato.get(nombre);
	}
}
