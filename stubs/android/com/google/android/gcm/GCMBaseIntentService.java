// Stand-in for the legacy GCM client library (com.google.android.gcm, gcm.jar), which no registry serves.
// Here it turns the intents that GCMRegistrar starts (registration results and pushes polled from the
// game server) into calls to the app's callbacks, on the IntentService worker thread.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Base del servicio que recibe el registro y los mensajes push. */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACCION_REGISTRO = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACCION_MENSAJE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_BAJA = "unregistered";
	/** Error que se puede reintentar (el servidor no contesta). */
	public static final String ERROR_NO_DISPONIBLE = "SERVICE_NOT_AVAILABLE";

	/** Los ids de emisor no se usan: el servidor del juego es el unico emisor. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	/** Llega un mensaje push; el texto va en el extra "msg". */
	protected abstract void onMessage(Context context, Intent intent);

	/** Error no recuperable del registro. */
	protected abstract void onError(Context context, String errorId);

	/** El dispositivo tiene id de registro. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** Se dio de baja el id de registro. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** Error recuperable del registro; true pediria reintentar (este sustituto no reintenta). */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String accion = intent.getAction();
		if (ACCION_REGISTRO.equals(accion)) {
			String id = intent.getStringExtra(EXTRA_ID);
			String baja = intent.getStringExtra(EXTRA_BAJA);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (id != null) onRegistered(this, id);
			else if (baja != null) onUnregistered(this, baja);
			else if (ERROR_NO_DISPONIBLE.equals(error)) onRecoverableError(this, error);
			else if (error != null) onError(this, error);
		} else if (ACCION_MENSAJE.equals(accion)) {
			// Every RECEIVE goes to onMessage here; the GCM library sends a "deleted_messages"
			// message type to onDeletedMessages instead.
			onMessage(this, intent);
		}
	}
}
