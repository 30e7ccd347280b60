package com.quavilix.multiplayertute.tienda;

/** Caracteristica de pago (p. ej. ver la foto del oponente) con su precio en coins. */
public class ComplementoBean {
	/**
	 * The price is fixed when the bean is built; a new server price needs a new bean.
	 */
	private final int precio;

	public ComplementoBean(int precio) {
		this.precio = precio;
	}

	public int getPrecio() {
		return precio;
	}
}
