package com.quavilix.multiplayertute.util.manager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;

/**
 * Mensajes al usuario: toasts, dialogos de confirmacion y notificaciones de la barra de estado.
 * El constructor solo guarda el contexto (se crea tambien antes de onCreate); los dialogos
 * necesitan que sea una Activity.
 */
public class MensajesManager {
	/**
	 * On Android O and later the channel is created on every notification. Creating one that
	 * already exists keeps it.
	 */
	private static final String CANAL = "tute";
	/**
	 * Fixed id, so each chat notification replaces the previous one. Other notifications start at
	 * 2 so they never take it.
	 */
	private static final int ID_CHAT = 1;
	/**
	 * Shared by every caller and kept only in memory. After the process restarts, ids begin at 2
	 * again and can replace older notifications.
	 */
	private static int siguienteId = 2;

	private final Context context;

	public MensajesManager(Context context) {
		this.context = context;
	}

	/** Toast; dur 0 es corto y cualquier otro valor (1, 2, Toast.LENGTH_LONG) largo. */
	public void showText(String texto, int dur) {
		// Only a positive dur gives a long toast. Zero or negative values give a short one.
		Toast.makeText(context, texto, dur > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** Dialogo con un solo boton de aceptar. */
	public void showConfirm(String titulo, String mensaje, DialogInterface.OnClickListener si) {
		showConfirm(titulo, mensaje, si, null);
	}

	/** Dialogo Si/No; sin listener para el No solo hay boton Si. */
	public void showConfirm(String titulo, String mensaje, DialogInterface.OnClickListener si,
			DialogInterface.OnClickListener no) {
		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensaje)
				.setPositiveButton(R.string.yes, si);
		if (no != null) b.setNegativeButton(R.string.No, no);
		b.show();
	}

	public static void mostrarNotificacion(Context ctx, String texto, String titulo, Intent intent) {
		int id;
		// The lock stops two threads from taking the same id.
		synchronized (MensajesManager.class) {
			id = siguienteId++;
		}
		notifica(ctx, id, titulo, texto, intent, 0);
	}

	/** Mensajes de chat sin leer: una sola notificacion que se actualiza con el numero n. */
	public static void mostrarChatNotificacion(Context ctx, String texto, String titulo, int n) {
		notifica(ctx, ID_CHAT, titulo, texto, new Intent(ctx, TuteActivity.class), n);
	}

	/** Promocion enviada por el servidor: titulo, texto y direccion que se abre al pulsarla. */
	public static void mostrarPubliNotificacion(Context ctx, String titulo, String texto, String url) {
		// A null or blank url opens the app instead.
		Intent intent = url == null || url.trim().isEmpty() ? new Intent(ctx, TuteActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		mostrarNotificacion(ctx, texto, titulo, intent);
	}

	@SuppressWarnings("deprecation")
	private static void notifica(Context ctx, int id, String titulo, String texto, Intent intent, int n) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CANAL,
					ctx.getString(R.string.canal_notificaciones), NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(ctx, CANAL);
		} else {
			b = new Notification.Builder(ctx);
		}
		// NEW_TASK is needed because ctx may be a service rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// setNumber(0), used by plain notifications, shows no count.
		b.setSmallIcon(R.drawable.ic_launcher).setContentTitle(titulo).setContentText(texto)
				.setAutoCancel(true).setNumber(n)
				.setContentIntent(PendingIntent.getActivity(ctx, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(id, b.build());
	}
}
