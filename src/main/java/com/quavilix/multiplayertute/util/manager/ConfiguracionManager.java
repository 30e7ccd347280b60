package com.quavilix.multiplayertute.util.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Ajustes guardados en las preferencias por defecto (las mismas que usa res/xml/preferences.xml).
 * El constructor solo guarda el contexto, asi que puede usarse antes de onCreate.
 */
public class ConfiguracionManager {
	/**
	 * El codigo del idioma va en su propia clave: la lista "idiomaPref" de preferences.xml guarda en
	 * la suya el nombre del idioma, escrito en el idioma que hubiera en pantalla.
	 */
	private static final String IDIOMA = "idioma";
	private static final String ORDENAR = "ordenarPref";
	private static final String MUSIC = "musicPref";
	private static final String AYUDA = "ayudaPref";
	private static final String LOGADO = "logado";
	private static final String DATOS_LOGIN = "datosLogin";
	private static final String INSCRITO = "inscrito";

	private final Context context;

	public ConfiguracionManager(Context context) {
		this.context = context;
	}

	/**
	 * This is the default preferences file, so these keys must match the ones used in
	 * preferences.xml.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** Ordenar automaticamente la mano. */
	public static boolean getOrdenar(Context ctx) {
		// Defaults to true until the user changes the setting.
		return prefs(ctx).getBoolean(ORDENAR, true);
	}

	/** Sonidos y vibracion. */
	public static boolean getMusic(Context ctx) {
		return prefs(ctx).getBoolean(MUSIC, true);
	}

	/** Android ID del dispositivo, usado como contraseña de la cuenta. */
	public static String getAndroidID(ContentResolver cr) {
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
	}

	/** Mostrar las ayudas del juego. */
	public boolean getAyuda() {
		return prefs(context).getBoolean(AYUDA, true);
	}

	/** Guarda el idioma: es, en o it. */
	public void setIdioma(String idioma) {
		// commit writes synchronously, so the value is stored before this returns, and the calling
		// thread waits for it.
		prefs(context).edit().putString(IDIOMA, idioma).commit();
	}

	/** Idioma guardado con setIdioma (es, en o it); sin valor, el del dispositivo o es. */
	public String getIdioma() {
		// Any other stored or device language, such as "fr", falls back to "es".
		String idioma = prefs(context).getString(IDIOMA, Locale.getDefault().getLanguage());
		return "en".equals(idioma) || "it".equals(idioma) ? idioma : "es";
	}

	public boolean isLogado() {
		return prefs(context).getBoolean(LOGADO, false);
	}

	public void setLogado(boolean logado) {
		prefs(context).edit().putBoolean(LOGADO, logado).commit();
	}

	/** Login guardado: "email|token", o "" para olvidarlo. */
	public String getDatosLogin() {
		// Gives an empty string when nothing is stored, the same as a forgotten login.
		return prefs(context).getString(DATOS_LOGIN, "");
	}

	public void setDatosLogin(String datos) {
		prefs(context).edit().putString(DATOS_LOGIN, datos).commit();
	}

	public void setInscrito(int inscrito) {
		prefs(context).edit().putInt(INSCRITO, inscrito).commit();
	}
}
