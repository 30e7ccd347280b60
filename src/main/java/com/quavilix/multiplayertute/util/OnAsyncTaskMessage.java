package com.quavilix.multiplayertute.util;

/** Recibe en el hilo de la interfaz el resultado de un JSONAsyncTask. */
public interface OnAsyncTaskMessage {
	/**
	 * msg.getJson() is null when the request or its parsing failed, so check it first.
	 */
	void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg);
}
