/*
 * Logs the error locally, then posts its five fields as a form to the error URL and ignores the
 * reply. Call start() rather than run(), so the network call stays off the caller's thread.
 */
package com.quavilix.multiplayertute.util.thread;

import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** Envia un error al servidor en su propio hilo, sin molestar al usuario. Nunca lanza. */
public class ErrorHilo extends Thread {
	private final ErrorBean error;

	public ErrorHilo(ErrorBean error) {
		this.error = error;
	}

	@Override
	public void run() {
		try {
			GlobalBean.d("ERROR " + error.getClase() + "." + error.getMetodo() + ": " + error.getMensaje());
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("idPartida", error.getIdPartida()));
			params.add(new BasicNameValuePair("clase", error.getClase()));
			params.add(new BasicNameValuePair("metodo", error.getMetodo()));
			params.add(new BasicNameValuePair("mensaje", error.getMensaje()));
			params.add(new BasicNameValuePair("traza", error.getTraza()));
			// A null field is sent as an empty value, because postData encodes a null value as "".
			new ConnectionManager(null).postData(GlobalBean.getUriErrores(), params);
		} catch (Throwable e) {
			// Reached on any Throwable, including a null error bean or a failed post; it is only
			// logged.
			GlobalBean.d("ErrorHilo: " + e);
		}
	}
}
