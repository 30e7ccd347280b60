/*
 * Holds a player's profile, scores and wallet. fromJson maps the server's "USUARIO" keys through
 * the long constructor, then replaces the default wallet with a BillingBean built from COINS,
 * BILLING, PUBLI, ROBOT and VER_OPONENTE. Scores are kept per board size. getPuntosXj and
 * setPuntosXj pick the field by player count, and getPuntosMedios combines all three.
 */
package com.quavilix.multiplayertute.login;

import com.quavilix.multiplayertute.tienda.BillingBean;
import com.quavilix.multiplayertute.util.GlobalBean;

import org.json.JSONObject;

/**
 * Datos de un jugador. El usuario logado (asiento 0 de GlobalBean) lleva ademas su monedero
 * (BillingBean); las copias de otros jugadores llevan uno vacio.
 */
public class UsuarioBean {
	private int id;
	private String nombre = "";
	private String apellido1 = "";
	private String apellido2 = "";
	private String email = "";
	/**
	 * fromJson always passes null here, so users built from server data carry no password.
	 */
	private String password;
	private String codPais;
	private String aplicacion = "";
	private String token;
	private int puntos;
	private int puntosOffline;
	private String idFacebook = "";
	private String idPerfil = "";
	private int puntos3j;
	private int puntos4j;
	/**
	 * This default wallet is kept by both constructors. fromJson replaces it with the server
	 * values, and its third flag also defaults to true there.
	 */
	private BillingBean billing = new BillingBean(0, false, true, false, false);

	public UsuarioBean() {
	}

	/** Pais, comunidad, ciudad, pueblo, codigo postal y el argumento 18 (siempre "") no se guardan. */
	public UsuarioBean(int id, String nombre, String apellido1, String apellido2, String email,
			String password, String pais, String codPais, String comAut, String ciudad, String pueblo,
			String cp, String aplicacion, String token, int puntos, int puntosOffline,
			String idFacebook, String sinUso, String idPerfil, int puntos3j, int puntos4j) {
		// The values are stored exactly as given, so a null argument overrides the "" default of
		// its field.
		this.id = id;
		this.nombre = nombre;
		this.apellido1 = apellido1;
		this.apellido2 = apellido2;
		this.email = email;
		this.password = password;
		this.codPais = codPais;
		this.aplicacion = aplicacion;
		this.token = token;
		this.puntos = puntos;
		this.puntosOffline = puntosOffline;
		this.idFacebook = idFacebook;
		this.idPerfil = idPerfil;
		this.puntos3j = puntos3j;
		this.puntos4j = puntos4j;
	}

	/** Usuario de las respuestas de login y estadisticas (objeto "USUARIO"). */
	public static UsuarioBean fromJson(JSONObject u) {
		// optString gives "" and optInt gives 0 for missing keys, so absent fields yield empty
		// values rather than exceptions. ID_PERFIL defaults to "0", and aplicacion comes from
		// GlobalBean rather than from the JSON.
		UsuarioBean usu = new UsuarioBean(u.optInt("ID"), u.optString("NOMBRE"), u.optString("APELLIDO1"),
				u.optString("APELLIDO2"), u.optString("EMAIL"), null, u.optString("PAIS"),
				u.optString("CODPAIS"), u.optString("COMAUT"), u.optString("CIUDAD"), u.optString("PUEBLO"),
				u.optString("CP"), GlobalBean.getAplicacion(), u.optString("TOKEN"),
				u.optInt("PUNTOS"), u.optInt("PUNTOS_OFFLINE"), u.optString("IDFACEBOOK"), "",
				u.optString("ID_PERFIL", "0"), u.optInt("PUNTOS3J"), u.optInt("PUNTOS4J"));
		// PUBLI is read as true when the key is absent.
		usu.billing = new BillingBean(u.optInt("COINS"), u.optBoolean("BILLING"), u.optBoolean("PUBLI", true),
				u.optBoolean("ROBOT"), u.optBoolean("VER_OPONENTE"));
		return usu;
	}

	/** Puntos del tablero de numJug jugadores (2, 3 o 4). */
	public int getPuntosXj(int numJug) {
		// Any count other than 3 or 4 reads the 2-player score; for example, numJug 5 returns
		// puntos.
		return numJug == 3 ? puntos3j : numJug == 4 ? puntos4j : puntos;
	}

	public void setPuntosXj(int valor, int numJug) {
		if (numJug == 3) puntos3j = valor;
		else if (numJug == 4) puntos4j = valor;
		else puntos = valor;
	}

	/** Media ponderada de los tres tableros, como en las listas de usuarios. */
	public int getPuntosMedios() {
		// Only when both 3- and 4-player scores are zero is the 2-player score returned
		// unweighted.
		if (puntos3j == 0 && puntos4j == 0) return puntos;
		// The weights 2, 3 and 4 sum to 9, and the division is integer. For example, puntos 100,
		// puntos3j 90 and puntos4j 0 give (200 + 270 + 0) / 9 = 52, because a zero 4-player score
		// still carries its weight.
		return (puntos * 2 + puntos3j * 3 + puntos4j * 4) / 9;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellido1() {
		return apellido1;
	}

	public void setApellido1(String apellido1) {
		this.apellido1 = apellido1;
	}

	public String getApellido2() {
		return apellido2;
	}

	public void setApellido2(String apellido2) {
		this.apellido2 = apellido2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCodPais() {
		return codPais;
	}

	public String getAplicacion() {
		return aplicacion;
	}

	public void setAplicacion(String aplicacion) {
		this.aplicacion = aplicacion;
	}

	public String getToken() {
		return token;
	}

	public int getPuntosOffline() {
		return puntosOffline;
	}

	public void setPuntosOffline(int puntosOffline) {
		this.puntosOffline = puntosOffline;
	}

	public String getIdFacebook() {
		return idFacebook;
	}

	public void setIdFacebook(String idFacebook) {
		this.idFacebook = idFacebook;
	}

	public String getIdPerfil() {
		return idPerfil;
	}

	/**
	 * Returns the held instance itself, so decrementaCoins called through it changes this user's
	 * balance.
	 */
	public BillingBean getBilling() {
		return billing;
	}
}
