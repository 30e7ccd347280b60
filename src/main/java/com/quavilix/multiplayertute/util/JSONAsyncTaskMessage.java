package com.quavilix.multiplayertute.util;

import org.json.JSONObject;

/** Resultado de un JSONAsyncTask: el codigo de la peticion y el JSON recibido (null si fallo). */
public class JSONAsyncTaskMessage {
	/**
	 * Lets one listener tell apart several requests that share it.
	 */
	private final int codigo;
	private final JSONObject json;

	public JSONAsyncTaskMessage(int codigo, JSONObject json) {
		this.codigo = codigo;
		this.json = json;
	}

	public int getCodigo() {
		return codigo;
	}

	public JSONObject getJson() {
		return json;
	}
}
