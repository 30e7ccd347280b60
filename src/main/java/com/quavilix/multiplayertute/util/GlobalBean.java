package com.quavilix.multiplayertute.util;

import android.graphics.Typeface;
import android.util.Log;

import com.quavilix.multiplayertute.BuildConfig;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.manager.SoundManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

/**
 * Estado global de la aplicacion: usuarios sentados en la mesa (0 = usuario logado, 1 = oponente),
 * parametros del servidor, direcciones del servidor y utilidades de formato de tiempo.
 */
public final class GlobalBean {
	/**
	 * Tag for every debug trace the app writes through d().
	 */
	private static final String TAG = "TUTE";

	/** Pantalla principal (lista de partidas); la asigna TuteActivity. */
	public static volatile TuteActivity activity;
	/** Partidas rapidas (<=120 s por movimiento) que ya tiene el usuario. */
	public static volatile int numPartidasRapidas;

	/** La unica direccion del servidor de la aplicacion. */
	private static volatile String servidor = System.getProperty("tute.servidor", "http://127.0.0.1:8089");

	/**
	 * Seats 0 to 3; any other position throws ArrayIndexOutOfBoundsException. Reads and writes
	 * lock on the array itself.
	 */
	private static final UsuarioBean[] usuarios = new UsuarioBean[4];
	private static final ParametrosActivityBean parametrosActivity = new ParametrosActivityBean();
	/**
	 * setParamServer replaces it as a whole and this class never fills it in place, so readers see
	 * either the old map or the new one.
	 */
	private static volatile HashMap<String, String> paramServer = new HashMap<String, String>();
	private static volatile Dimension dim;
	private static volatile Typeface font;
	private static volatile SoundManager soundManager;
	/**
	 * Stays null until the first getLocale() or setLocale() call.
	 */
	private static volatile String locale;
	private static volatile boolean openMaintenanceActivity;

	private GlobalBean() {
	}

	/** Traza de depuracion; admite null. */
	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/* ---------- usuarios ---------- */

	public static UsuarioBean getUsuario() {
		return getUsuario(0);
	}

	public static UsuarioBean getUsuario(int posicion) {
		synchronized (usuarios) {
			return usuarios[posicion];
		}
	}

	public static void setUsuario(int posicion, UsuarioBean usuario) {
		synchronized (usuarios) {
			usuarios[posicion] = usuario;
		}
	}

	public static UsuarioBean getOponente() {
		return getUsuario(1);
	}

	/* ---------- objetos compartidos ---------- */

	public static Dimension getDim() {
		return dim;
	}

	public static void setDim(Dimension d) {
		dim = d;
	}

	public static Typeface getFont() {
		return font;
	}

	public static void setFont(Typeface f) {
		font = f;
	}

	public static SoundManager getSoundManager() {
		return soundManager;
	}

	public static void setSoundManager(SoundManager sm) {
		soundManager = sm;
	}

	public static ParametrosActivityBean getParametrosActivity() {
		return parametrosActivity;
	}

	public static boolean isOpenMaintenanceActivity() {
		return openMaintenanceActivity;
	}

	public static void setOpenMaintenanceActivity(boolean open) {
		openMaintenanceActivity = open;
	}

	/** Idioma en mayusculas (ES, EN o IT); por defecto el del dispositivo, o ES. */
	public static String getLocale() {
		// Computed once on first use. setLocale(null) makes the next call compute it again.
		if (locale == null) {
			String idioma = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
			// Any language other than English or Italian falls back to Spanish, so FR gives ES.
			locale = ("EN".equals(idioma) || "IT".equals(idioma)) ? idioma : "ES";
		}
		return locale;
	}

	public static void setLocale(String l) {
		locale = l;
	}

	/* ---------- parametros del servidor ---------- */

	public static HashMap<String, String> getParamServer() {
		return paramServer;
	}

	public static void setParamServer(HashMap<String, String> params) {
		// Copies the map, so later changes to the caller's map are not seen. A null map throws
		// NullPointerException.
		paramServer = new HashMap<String, String>(params);
	}

	private static int paramInt(String clave, int defecto) {
		String valor = paramServer.get(clave);
		// A missing key gives null and a non-number fails to parse; both end in the catch and
		// return the default. Surrounding spaces are allowed: " 30 " gives 30.
		try {
			return Integer.parseInt(valor.trim());
		} catch (Exception e) {
			return defecto;
		}
	}

	public static boolean isSocketActivo() {
		String valor = paramServer.get("SOCKET_ACTIVO");
		// A missing key counts as active. Any value other than true, in any case, turns the socket
		// off.
		return valor == null || Boolean.parseBoolean(valor.trim());
	}

	public static int getTipoPubli() {
		return paramInt("TIPO_PUBLI", 1);
	}

	public static int getSegundosEsperaGCM() {
		return paramInt("SEGUNDOS_ESPERA_GCM", 10);
	}

	public static int getPrecioCreaPartida() {
		return paramInt("PRECIO_CREA_PARTIDA", 1);
	}

	public static int getPrecioApuntaPartida() {
		return paramInt("PRECIO_APUNTA_PARTIDA", 1);
	}

	public static int getLimiteganaoffline() {
		return paramInt("LIMITE_GANA_OFFLINE", 50);
	}

	public static int getCoinsRecarga() {
		return paramInt("COINS_RECARGA", 10);
	}

	public static String getVersion() {
		return "1.0";
	}

	public static String getAplicacion() {
		return "TUTE";
	}

	/* ---------- direcciones ---------- */

	public static String getServidor() {
		return servidor;
	}

	public static void setServidor(String s) {
		servidor = s;
	}

	public static String getSocketHost() {
		// URI.create throws IllegalArgumentException on a malformed address. getHost() is null
		// when the address has no host.
		return URI.create(servidor).getHost();
	}

	/** Puerto del socket de juego: parametro SOCKET_PUERTO, o el del servidor mas uno. */
	public static int getSocketPuerto() {
		return paramInt("SOCKET_PUERTO", URI.create(servidor).getPort() + 1);
	}

	public static String getUriGameServlet() {
		return servidor + "/GameServlet";
	}

	public static String getUriGameOfflineServlet() {
		return servidor + "/GameOfflineServlet";
	}

	public static String getUriAmigosServlet() {
		return servidor + "/AmigosServlet";
	}

	public static String getUriCreateUser() {
		return servidor + "/CreateUserServlet";
	}

	public static String getUriBuscarUsuByNickOrEmail() {
		return servidor + "/BuscarUsuarioServlet";
	}

	public static String getUriBuscarUsuReciente() {
		return servidor + "/BuscarRecienteServlet";
	}

	public static String getUriLogin() {
		return servidor + "/LoginServlet";
	}

	public static String getUriParametros() {
		return servidor + "/ParametrosServlet";
	}

	public static String getUriErrores() {
		return servidor + "/ErrorServlet";
	}

	public static String getUriGCM() {
		return servidor + "/GCMServlet";
	}

	public static String getUriChatServlet() {
		return servidor + "/ChatServlet";
	}

	/** Base de las imagenes de perfil, sin barra final. */
	public static String getUrlImagenesPerfil() {
		return servidor + "/imagenes";
	}

	/** Plantilla: XXXXXX es el id y TTTTTT el tamaño. */
	public static String getUriFacebookImage() {
		return servidor + "/facebook/XXXXXX?type=TTTTTT";
	}

	/** Rutas de las paginas de ayuda; el llamador antepone getServidor(). */
	public static String getUriInstrucciones(String loc) {
		// Example: ES gives /ayuda/instrucciones_es.html. A null loc throws NullPointerException.
		return "/ayuda/instrucciones_" + loc.toLowerCase(Locale.ROOT) + ".html";
	}

	public static String getUriTerminosdeuso(String loc) {
		return "/ayuda/terminos_" + loc.toLowerCase(Locale.ROOT) + ".html";
	}

	public static String getUriPoliticaprivacidad(String loc) {
		return "/ayuda/privacidad_" + loc.toLowerCase(Locale.ROOT) + ".html";
	}

	/* ---------- formato de tiempos ---------- */

	/** Partes de un tiempo "H:M[:S]" como reloj corto (ver formateaHorasCortas). */
	public static String formateaHora(String[] partes) {
		int segundos = 0;
		try {
			for (String p : partes) {
				// Each part multiplies the running total by 60 and adds itself, so ["1","30"]
				// gives 90 before padding.
				segundos = segundos * 60 + Integer.parseInt(p.trim());
			}
		} catch (Exception e) {
			// A non-numeric or null part returns the parts joined unchanged, e.g. "a:b".
			return String.join(":", partes);
		}
		// Missing parts count as trailing zeros, so H:M is read as H:M:00. ["1","30"] becomes 5400
		// s, shown as 1:30:00.
		for (int i = partes.length; i < 3; i++) {
			segundos *= 60;
		}
		return formateaHorasCortas(segundos);
	}

	/** Tiempo aproximado ("5 min", "3 h", "2 d") a partir de segundos. */
	public static String formateaHoras(int segundos) {
		if (segundos < 3600) {
			// Negative values show as 0 min. Minutes round down: 3599 gives 59 min.
			return Math.max(segundos, 0) / 60 + " min";
		}
		if (segundos < 86400) {
			// Whole hours, rounded down: 7199 gives 1 h.
			return segundos / 3600 + " h";
		}
		// Before setDim has run there are no resources, so the day unit falls back to d.
		Dimension d = dim;
		return segundos / 86400 + " " + (d != null ? d.getRes().getString(R.string.gb_dias) : "d");
	}

	/** Reloj corto: "m:ss", o "h:mm:ss" desde una hora. */
	public static String formateaHorasCortas(int segundos) {
		// Negative input shows as 0:00.
		segundos = Math.max(segundos, 0);
		// Example: 3725 gives h=1, m=2, s=5, shown as 1:02:05; 125 gives 2:05.
		int h = segundos / 3600, m = segundos / 60 % 60, s = segundos % 60;
		if (h > 0) {
			// Locale.ROOT keeps ASCII digits whatever the device language.
			return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.ROOT, "%d:%02d", m, s);
	}
}
