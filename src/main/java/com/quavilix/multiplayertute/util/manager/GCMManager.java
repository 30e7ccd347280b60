package com.quavilix.multiplayertute.util.manager;

import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Alta y baja en el servidor del id de registro de GCM. Las llamadas bloquean: se hacen desde el
 * hilo del servicio GCM.
 */
public class GCMManager {

	/** Registra el id (o el texto de error de GCM) para el usuario logado, "0" si no lo hay. */
	public static void registraServer(String regId) {
		UsuarioBean usu = GlobalBean.getUsuario();
		envia("REGISTRA", regId, usu == null ? "0" : Integer.toString(usu.getId()));
	}

	public static void desregistraServer(String regId, String idUsuario) {
		envia("DESREGISTRA", regId, idUsuario);
	}

	/**
	 * Failures are only logged and the caller gets no sign of them. The server reply is only
	 * logged as well.
	 */
	private static void envia(String accion, String regId, String idUsuario) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", accion));
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("ID", idUsuario));
		try {
			// A null context is enough here, because the ConnectionManager constructor keeps
			// nothing.
			GlobalBean.d("GCM " + accion + ": " + new ConnectionManager(null).postData(GlobalBean.getUriGCM(), params));
		} catch (ConnectionException e) {
			GlobalBean.d("GCM " + accion + ": " + e.getMessage());
		}
	}
}
