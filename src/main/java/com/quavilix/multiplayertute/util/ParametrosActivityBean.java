/*
 * Carries the values for one overlay screen: a point count, a bitmap, four show flags, three texts
 * and two click listeners, each kept in a plain field behind a getter and setter. Nothing in the
 * class synchronizes access, so the writer must finish filling the shared instance before the
 * reader uses it. After limpia() every value that is not set again reads as 0, false or null.
 */
package com.quavilix.multiplayertute.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Lo que TableroView prepara para TransparentActivity (texto, botones, iconos e imagen). Hay una
 * sola instancia, GlobalBean.getParametrosActivity(); limpia() la deja vacia antes de rellenarla.
 */
public class ParametrosActivityBean {
	private int puntos;
	private Bitmap bitmap;
	private boolean muestraChat;
	private boolean muestraGana;
	private boolean muestraPierde;
	private boolean muestraReloj;
	private String texto;
	private String textoAceptar;
	private String textoCancelar;
	/**
	 * Listeners are stored as given, and null is a valid value since limpia() leaves both null.
	 */
	private View.OnClickListener onAceptar;
	private View.OnClickListener onCancel;

	/**
	 * Resets all eleven fields to the defaults a new instance has, so flags or listeners from a
	 * previous fill cannot carry over.
	 */
	public void limpia() {
		puntos = 0;
		bitmap = null;
		muestraChat = muestraGana = muestraPierde = muestraReloj = false;
		texto = textoAceptar = textoCancelar = null;
		onAceptar = onCancel = null;
	}

	public int getPuntos() {
		return puntos;
	}

	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Same result as setBitmap(null); drops only the bitmap reference and leaves the other fields.
	 */
	public void unsetBitmap() {
		bitmap = null;
	}

	public boolean isMuestraChat() {
		return muestraChat;
	}

	public void setMuestraChat(boolean muestraChat) {
		this.muestraChat = muestraChat;
	}

	public boolean isMuestraGana() {
		return muestraGana;
	}

	public void setMuestraGana(boolean muestraGana) {
		this.muestraGana = muestraGana;
	}

	public boolean isMuestraPierde() {
		return muestraPierde;
	}

	public void setMuestraPierde(boolean muestraPierde) {
		this.muestraPierde = muestraPierde;
	}

	public boolean isMuestraReloj() {
		return muestraReloj;
	}

	public void setMuestraReloj(boolean muestraReloj) {
		this.muestraReloj = muestraReloj;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getTextoAceptar() {
		return textoAceptar;
	}

	public void setTextoAceptar(String textoAceptar) {
		this.textoAceptar = textoAceptar;
	}

	public String getTextoCancelar() {
		return textoCancelar;
	}

	public void setTextoCancelar(String textoCancelar) {
		this.textoCancelar = textoCancelar;
	}

	public View.OnClickListener getOnAceptar() {
		return onAceptar;
	}

	public void setOnAceptar(View.OnClickListener onAceptar) {
		this.onAceptar = onAceptar;
	}

	public View.OnClickListener getOnCancel() {
		return onCancel;
	}

	public void setOnCancel(View.OnClickListener onCancel) {
		this.onCancel = onCancel;
	}
}
