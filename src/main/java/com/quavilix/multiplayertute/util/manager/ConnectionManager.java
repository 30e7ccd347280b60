package com.quavilix.multiplayertute.util.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavilix.multiplayertute.util.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** Estado de la red y peticiones POST al servidor. */
public class ConnectionManager {
	/**
	 * Milliseconds. Applied separately to connecting and to each read.
	 */
	private static final int TIEMPO_ESPERA = 20000;

	/** El contexto no hace falta: verificaConexion recibe el suyo. */
	public ConnectionManager(Context context) {
	}

	/** true si hay una red conectada. */
	@SuppressWarnings("deprecation")
	public boolean verificaConexion(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both give false.
		NetworkInfo red = cm == null ? null : cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	/**
	 * POST bloqueante de los parametros como formulario UTF-8; devuelve el cuerpo de la respuesta.
	 * Debe llamarse fuera del hilo de la interfaz.
	 */
	public String postData(String url, List<BasicNameValuePair> params) throws ConnectionException {
		HttpURLConnection con = null;
		try {
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair p : params) {
				// Pairs are joined as a=1&b=2. A null value is sent empty, as "b=".
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			byte[] cuerpo = form.toString().getBytes("UTF-8");
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIEMPO_ESPERA);
			con.setReadTimeout(TIEMPO_ESPERA);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body goes out with this exact Content-Length, so it must be the encoded byte
			// count.
			con.setFixedLengthStreamingMode(cuerpo.length);
			OutputStream out = con.getOutputStream();
			out.write(cuerpo);
			out.close();
			// HttpURLConnection throws here on an HTTP error status, which ends up as a
			// ConnectionException.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				respuesta.write(buf, 0, n);
			}
			in.close();
			return respuesta.toString("UTF-8");
		} catch (Exception e) {
			throw new ConnectionException(url + ": " + e);
		} finally {
			// Runs after an exception too. con is still null if opening the URL failed.
			if (con != null) con.disconnect();
		}
	}
}
