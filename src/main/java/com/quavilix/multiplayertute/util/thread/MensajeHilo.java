package com.quavilix.multiplayertute.util.thread;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/** Lo que un hilo deja en Message.obj: la accion y su resultado (texto, imagen o lista). */
public class MensajeHilo {
	private final int accion;
	/**
	 * Stays "" unless the String constructor sets it, so only that constructor can make it null.
	 * bitmap and lista are null unless given.
	 */
	private String html = "";
	private Bitmap bitmap;
	private ArrayList<HashMap<String, String>> lista;

	public MensajeHilo(int accion) {
		this.accion = accion;
	}

	public MensajeHilo(int accion, String html) {
		this.accion = accion;
		this.html = html;
	}

	public MensajeHilo(int accion, Bitmap bitmap) {
		this.accion = accion;
		this.bitmap = bitmap;
	}

	public MensajeHilo(int accion, ArrayList<HashMap<String, String>> lista) {
		this.accion = accion;
		this.lista = lista;
	}

	public int getAccion() {
		return accion;
	}

	/** Texto del mensaje; "" si no lleva. */
	public String getHtml() {
		return html;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ArrayList<HashMap<String, String>> getLista() {
		return lista;
	}
}
