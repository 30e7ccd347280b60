package com.quavilix.multiplayertute.util;

/** Fallo al hablar con el servidor (red caida, error HTTP, tiempo agotado). */
public class ConnectionException extends Exception {
	/**
	 * The serial version is fixed at 1.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectionException(String mensaje) {
		super(mensaje);
	}
}
