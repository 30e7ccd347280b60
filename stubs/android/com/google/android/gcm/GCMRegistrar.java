// Stand-in for the legacy GCM client library (com.google.android.gcm, gcm.jar), which no registry serves.
// Here the game server plays the push service: register() asks it for a registration id
// (GCMServlet ACTION=NUEVO), keeps it in SharedPreferences and tells the app's GCMIntentService; a
// background thread then polls the server (ACTION=RECIBE, about once a second) and hands each pending
// push line to GCMIntentService as a RECEIVE intent with the extra "msg".
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.quavilix.multiplayertute.util.GlobalBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Registro del dispositivo y entrega de los mensajes push. */
public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCIAS = "com.google.android.gcm";
	private static final String CLAVE_ID = "regId";
	private static final long PAUSA_SONDEO = 1000;
	private static final int TIEMPO_ESPERA = 10000;

	private static Thread sondeo;
	private static String idSondeo;

	private GCMRegistrar() {
	}

	/** Falla en versiones de Android sin soporte de push (anteriores a la 2.2). */
	public static void checkDevice(Context context) {
		// Only the SDK level is checked here; the GCM library also fails when the Google Services
		// Framework is not installed.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Version de Android sin push: " + Build.VERSION.SDK_INT);
		}
	}

	/** Falla si el manifest no declara el servicio <paquete>.GCMIntentService. */
	public static void checkManifest(Context context) {
		try {
			// This checks only the service; the GCM library's check looks at the declared
			// permission and broadcast receivers.
			context.getPackageManager().getServiceInfo(servicio(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Falta el servicio " + servicio(context).getClassName() + " en el manifest");
		}
	}

	/**
	 * El id de registro guardado, o "" si no hay. Con id, se asegura de que el sondeo de mensajes
	 * esta en marcha (como el servicio push del sistema, que entrega a todo dispositivo registrado).
	 */
	public static String getRegistrationId(Context context) {
		// The GCM library returns "" once the app's version has changed since registration; this
		// stub keeps the stored id.
		String id = preferencias(context).getString(CLAVE_ID, "");
		if (id.length() > 0) arrancaSondeo(context.getApplicationContext(), id);
		return id;
	}

	/**
	 * Pide un id al servidor en otro hilo. Al acabar, GCMIntentService recibe onRegistered(id), o
	 * onRecoverableError si el servidor no contesta.
	 */
	public static void register(Context context, String... senderIds) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				Intent intent = intentServicio(app, GCMBaseIntentService.ACCION_REGISTRO);
				try {
					String id = post("ACTION", "NUEVO").trim();
					if (id.length() == 0) throw new IOException("el servidor no dio id");
					preferencias(app).edit().putString(CLAVE_ID, id).commit();
					arrancaSondeo(app, id);
					intent.putExtra(GCMBaseIntentService.EXTRA_ID, id);
				} catch (IOException e) {
					Log.w(TAG, "register: " + e);
					intent.putExtra(GCMBaseIntentService.EXTRA_ERROR, GCMBaseIntentService.ERROR_NO_DISPONIBLE);
				}
				inicia(app, intent);
			}
		}, TAG).start();
	}

	/** Olvida el id, para el sondeo y avisa a GCMIntentService (onUnregistered). */
	public static void unregister(Context context) {
		Context app = context.getApplicationContext();
		stopPolling();
		String id = preferencias(app).getString(CLAVE_ID, "");
		preferencias(app).edit().remove(CLAVE_ID).commit();
		if (id.length() > 0) {
			inicia(app, intentServicio(app, GCMBaseIntentService.ACCION_REGISTRO)
					.putExtra(GCMBaseIntentService.EXTRA_BAJA, id));
		}
	}

	/** Para el hilo de sondeo, si lo hay. */
	public static synchronized void stopPolling() {
		Thread t = sondeo;
		sondeo = null;
		idSondeo = null;
		if (t != null) t.interrupt();
	}

	private static synchronized void arrancaSondeo(final Context app, final String id) {
		if (sondeo != null && id.equals(idSondeo)) return;
		stopPolling();
		Thread t = new Thread(TAG + "-sondeo") {
			public void run() {
				while (esSondeoActual(this)) {
					try {
						for (String msg : post("ACTION", "RECIBE", "regId", id).split("\r?\n")) {
							if (msg.length() > 0 && esSondeoActual(this)) {
								inicia(app, intentServicio(app, GCMBaseIntentService.ACCION_MENSAJE).putExtra("msg", msg));
							}
						}
					} catch (IOException e) {
						Log.w(TAG, "sondeo: " + e);
					}
					try {
						Thread.sleep(PAUSA_SONDEO);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		sondeo = t;
		idSondeo = id;
		t.start();
	}

	private static synchronized boolean esSondeoActual(Thread t) {
		return sondeo == t;
	}

	private static SharedPreferences preferencias(Context context) {
		return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
	}

	private static ComponentName servicio(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static Intent intentServicio(Context app, String accion) {
		return new Intent(accion).setComponent(servicio(app));
	}

	private static void inicia(Context app, Intent intent) {
		try {
			app.startService(intent);
		} catch (RuntimeException e) {
			// Android 8+ no deja arrancar servicios con la app en segundo plano
			Log.w(TAG, "no se pudo entregar " + intent.getAction() + ": " + e);
		}
	}

	/** POST de los pares nombre/valor a GCMServlet; devuelve el cuerpo de la respuesta. */
	private static String post(String... campos) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < campos.length; i += 2) {
			if (i > 0) form.append('&');
			form.append(URLEncoder.encode(campos[i], "UTF-8")).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
		}
		byte[] cuerpo = form.toString().getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(GlobalBean.getUriGCM()).openConnection();
		try {
			con.setConnectTimeout(TIEMPO_ESPERA);
			con.setReadTimeout(TIEMPO_ESPERA);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(cuerpo);
			out.close();
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + con.getResponseCode());
			InputStream in = con.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1;) {
				respuesta.write(buf, 0, n);
			}
			in.close();
			return respuesta.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
