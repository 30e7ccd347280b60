package com.quavilix.multiplayertute.util.thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Hace un POST en su propio hilo y manda al handler un MensajeHilo(accion, respuesta sin espacios
 * al principio ni al final). Si falla, el texto es "ERROR: " y la causa. Cierra el ProgressDialog
 * recibido, si lo hay.
 */
public class HiloHtml extends Thread {
	private final ProgressDialog pg;
	private final Activity act;
	private final Handler handler;
	private final String url;
	private final List<BasicNameValuePair> params;
	private final int accion;

	public HiloHtml(ProgressDialog pg, Activity act, Handler handler, String url,
			List<BasicNameValuePair> params, int accion) {
		this.pg = pg;
		this.act = act;
		this.handler = handler;
		this.url = url;
		this.params = params;
		this.accion = accion;
	}

	/** El ultimo argumento no cambia nada: la peticion es siempre la misma. */
	public HiloHtml(ProgressDialog pg, Activity act, Handler handler, String url,
			List<BasicNameValuePair> params, int accion, boolean sinUso) {
		this(pg, act, handler, url, params, accion);
	}

	@Override
	public void run() {
		String respuesta;
		try {
			// Only successful replies are trimmed.
			respuesta = new ConnectionManager(act).postData(url, params).trim();
		} catch (ConnectionException e) {
			GlobalBean.d(e.getMessage());
			respuesta = "ERROR: " + e.getMessage();
		}
		if (pg != null) {
			// dismiss must run on the UI thread, so act is required whenever pg is given.
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						pg.dismiss();
					} catch (RuntimeException e) {
						GlobalBean.d(e.toString());
					}
				}
			});
		}
		Message m = Message.obtain();
		m.obj = new MensajeHilo(accion, respuesta);
		// The message is delivered on the handler's own thread, whatever thread runs this.
		handler.sendMessage(m);
	}
}
