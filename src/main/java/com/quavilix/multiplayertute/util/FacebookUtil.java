package com.quavilix.multiplayertute.util;

/** Direccion de la foto de perfil de Facebook, servida por el servidor de la aplicacion. */
public class FacebookUtil {

	/** tipo: square, normal o large. */
	public static String getUrlById(String id, String tipo) {
		// Both placeholders are replaced literally. A null id becomes the text "null", and a null
		// tipo throws NullPointerException.
		return GlobalBean.getUriFacebookImage().replace("XXXXXX", String.valueOf(id)).replace("TTTTTT", tipo);
	}
}
