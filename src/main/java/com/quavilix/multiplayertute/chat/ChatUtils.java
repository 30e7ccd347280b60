package com.quavilix.multiplayertute.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local chat history in an SQLite table. A game line is stored with the game id and the seat of
 * its writer; a private line with the id of the other user. Seat 5 is a system line.
 */
public class ChatUtils {

	private static final String TABLA = "chat_historia";

	/**
	 * One helper for the whole process, created on first use.
	 */
	private static ChatDB db;

	/**
	 * Una linea del historial.
	 */
	public static class LineaChat {
		public final int posicion;
		public final String texto;

		public LineaChat(int posicion, String texto) {
			this.posicion = posicion;
			this.texto = texto;
		}
	}

	private static class ChatDB extends SQLiteOpenHelper {

		ChatDB(Context ctx) {
			// Schema version 1; onUpgrade does nothing, so a higher version here would keep the
			// old table.
			super(ctx, "chat.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase sql) {
			sql.execSQL("CREATE TABLE " + TABLA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, texto TEXT, posicion INTEGER, "
					+ "id_partida TEXT, id_usuario INTEGER, es_partida INTEGER, fecha INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sql, int anterior, int nueva) {
		}
	}

	private static synchronized SQLiteDatabase getDB(Context ctx) {
		if (db == null) {
			// The application context is used so the shared helper does not keep an activity
			// alive.
			db = new ChatDB(ctx.getApplicationContext());
		}
		// Every call asks for the writable database; the helper keeps it open between calls.
		return db.getWritableDatabase();
	}

	/**
	 * Guarda una linea del chat.
	 * @param texto texto de la linea
	 * @param posicion asiento del que escribe (0 el usuario, 5 linea del sistema)
	 * @param idPartida partida, o null en un chat privado
	 * @param idUsuario el otro usuario en un chat privado, 0 en una partida
	 * @param esPartida true si es el chat de una partida
	 */
	public static void insertRecordChatHistoryDB(Context ctx, String texto, int posicion, String idPartida, int idUsuario, boolean esPartida) {
		ContentValues valores = new ContentValues();
		valores.put("texto", texto);
		valores.put("posicion", posicion);
		// In a private chat idPartida is null and is stored as SQL NULL.
		valores.put("id_partida", idPartida);
		valores.put("id_usuario", idUsuario);
		valores.put("es_partida", esPartida ? 1 : 0);
		// The time is stored but no query here reads it.
		valores.put("fecha", System.currentTimeMillis());
		getDB(ctx).insert(TABLA, null, valores);
	}

	/**
	 * Historial de una partida (idPartida no nulo) o del chat privado con idUsuario, del mas
	 * antiguo al mas nuevo.
	 */
	public static ArrayList<LineaChat> getChatHistoryDB(Context ctx, String idPartida, int idUsuario) {
		Cursor c;
		// es_partida keeps game and private lines apart; ordering by _id gives insertion order.
		if (idPartida != null) {
			c = getDB(ctx).query(TABLA, new String[] { "posicion", "texto" }, "es_partida=1 AND id_partida=?",
					new String[] { idPartida }, null, null, "_id");
		} else {
			c = getDB(ctx).query(TABLA, new String[] { "posicion", "texto" }, "es_partida=0 AND id_usuario=?",
					new String[] { Integer.toString(idUsuario) }, null, null, "_id");
		}
		ArrayList<LineaChat> lineas = new ArrayList<LineaChat>();
		try {
			while (c.moveToNext()) {
				lineas.add(new LineaChat(c.getInt(0), c.getString(1)));
			}
		} finally {
			// The cursor is closed even when reading a row fails.
			c.close();
		}
		return lineas;
	}

}
