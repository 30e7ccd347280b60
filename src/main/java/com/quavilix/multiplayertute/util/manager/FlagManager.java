package com.quavilix.multiplayertute.util.manager;

import com.quavilix.multiplayertute.R;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

/**
 * Bandera de un país. Acepta el código (ES, IT, GB...) o el nombre en español, inglés o italiano;
 * para un país desconocido, vacío o null devuelve la bandera por defecto.
 */
public class FlagManager {

	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final HashMap<String, Integer> banderas = new HashMap<String, Integer>();

	static {
		// Keys are stored uppercase and without accents, the form getFlag produces, so "España"
		// matches "ESPANA".
		pon(R.drawable.flag_es, "ES", "ESP", "ESPANA", "SPAIN", "SPAGNA");
		pon(R.drawable.flag_it, "IT", "ITA", "ITALIA", "ITALY");
		pon(R.drawable.flag_gb, "GB", "UK", "EN", "GBR", "REINO UNIDO", "UNITED KINGDOM", "INGLATERRA", "ENGLAND", "REGNO UNITO", "INGHILTERRA");
		pon(R.drawable.flag_fr, "FR", "FRA", "FRANCIA", "FRANCE");
		pon(R.drawable.flag_pt, "PT", "PRT", "PORTUGAL", "PORTOGALLO");
		pon(R.drawable.flag_ar, "AR", "ARG", "ARGENTINA");
		pon(R.drawable.flag_mx, "MX", "MEX", "MEXICO", "MESSICO");
		pon(R.drawable.flag_us, "US", "USA", "ESTADOS UNIDOS", "UNITED STATES", "STATI UNITI");
		pon(R.drawable.flag_de, "DE", "DEU", "ALEMANIA", "GERMANY", "DEUTSCHLAND", "GERMANIA");
	}

	/**
	 * A key repeated in a later call overwrites the earlier flag.
	 */
	private static void pon(int bandera, String... claves) {
		for (String clave : claves) banderas.put(clave, bandera);
	}

	/** Id del drawable de la bandera; nunca 0. */
	public static int getFlag(String pais) {
		if (pais == null) return R.drawable.flag_default;
		// Sin tildes ni mayúsculas: "México" y "mexico" valen igual.
		String clave = Normalizer.normalize(pais.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
		Integer bandera = banderas.get(clave);
		return bandera != null ? bandera : R.drawable.flag_default;
	}
}
