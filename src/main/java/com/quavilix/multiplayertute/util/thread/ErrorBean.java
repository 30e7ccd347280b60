package com.quavilix.multiplayertute.util.thread;

/** Error que se envia al registro del servidor con ErrorHilo. Cualquier campo puede ser null. */
public class ErrorBean {
	/**
	 * Immutable. postData sends null fields as empty values.
	 */
	private final String idPartida;
	private final String clase;
	private final String metodo;
	private final String mensaje;
	private final String traza;

	public ErrorBean(String idPartida, String clase, String metodo, String mensaje, String traza) {
		this.idPartida = idPartida;
		this.clase = clase;
		this.metodo = metodo;
		this.mensaje = mensaje;
		this.traza = traza;
	}

	public String getIdPartida() {
		return idPartida;
	}

	public String getClase() {
		return clase;
	}

	public String getMetodo() {
		return metodo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public String getTraza() {
		return traza;
	}
}
