package com.quavilix.multiplayertute.client;

/**
 * Words of the game-server socket protocol. A request is "word|k=v|k=v|...|" and a reply is
 * "word|payload". The reply words are tested with startsWith, so none is a prefix of a word tested
 * after it.
 */
public class ClienteComandos {

	// identificacion: LOGIN|ID=<id>|token=<token>|
	public static final String login = "LOGIN";

	// peticiones
	public static final String canta = "CANTA?";
	/**
	 * Request words end in "?", so no request is also a reply word.
	 */
	public static final String intercambia = "INTERCAMBIA?";
	public static final String juega = "JUEGA?";
	public static final String refrescaTiempo = "REFRESCATIEMPO?";

	// respuestas, en el orden en que se comprueban
	public static final String refrescaOK = "REFRESCAOK";
	public static final String robaOK = "ROBAOK";
	public static final String refrescaKO = "REFRESCAKO";
	public static final String cantaACK = "CANTAACK";
	public static final String intercambiaACK = "INTERCAMBIAACK";
	public static final String juegaACK = "JUEGAACK";
	/**
	 * REFRESCATIEMPOACK shares only "REFRESCA" with REFRESCAOK and REFRESCAKO, so those, tested
	 * first, cannot match it.
	 */
	public static final String refrescaTiempoACK = "REFRESCATIEMPOACK";

	// lineas empujadas por el servidor: PUSH|<mismo texto que un mensaje GCM>
	public static final String push = "PUSH";

}
