package com.quavilix.multiplayertute.tablero;

/**
 * The floating "+N" shown when a seat scores. It starts hidden; setNumero shows it and
 * NumeroThread hides it again at the end of the animation.
 */
public class NumeroPaint {

	private int numero;
	private int x;
	private int y;
	/**
	 * The number starts hidden, so nothing shows until the first setNumero.
	 */
	private boolean visible;

	public NumeroPaint(int numero, int x, int y) {
		this.numero = numero;
		this.x = x;
		this.y = y;
	}

	public int getNumero() {
		return numero;
	}

	/**
	 * Every call shows the number again, even when the value is unchanged.
	 */
	public void setNumero(int numero) {
		this.numero = numero;
		this.visible = true;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
