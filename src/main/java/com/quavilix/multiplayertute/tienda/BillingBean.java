package com.quavilix.multiplayertute.tienda;

import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;

/**
 * Monedero del usuario logado: coins y caracteristicas de pago, tal como las envia el login.
 * Solo es un reflejo local; el servidor es quien cobra.
 */
public class BillingBean {
	/** Ver la foto grande del oponente. */
	public static final String VerOponente = "VER_OPONENTE";

	private int coins;
	private final boolean billing;
	private final boolean publi;
	private final boolean robot;
	private final boolean puedeVerOponente;

	public BillingBean(int coins, boolean billing, boolean publi, boolean robot, boolean puedeVerOponente) {
		this.coins = coins;
		this.billing = billing;
		this.publi = publi;
		this.robot = robot;
		this.puedeVerOponente = puedeVerOponente;
	}

	/**
	 * Caracteristica de pago por su etiqueta, con el precio del parametro "PRECIO_"+tag del
	 * servidor (5 si falta); null si la etiqueta no existe.
	 */
	public ComplementoBean getCaracteristicaByTag(String tag) {
		// VerOponente is the only tag recognised.
		if (!VerOponente.equals(tag)) return null;
		int precio = StringUtil.parseInt(GlobalBean.getParamServer().get("PRECIO_" + tag));
		// A negative parsed price falls back to 5 coins.
		return new ComplementoBean(precio < 0 ? 5 : precio);
	}

	/**
	 * The coins methods are synchronized so a purchase callback and a read do not interleave.
	 */
	public synchronized int getCoins() {
		return coins;
	}

	public synchronized void incrementaCoins(int n) {
		coins += n;
	}

	/** Resta n coins; un n negativo devuelve coins. */
	public synchronized void decrementaCoins(int n) {
		// There is no lower bound, so coins can go negative.
		coins -= n;
	}

	/** Si se llevan las cuentas de coins. */
	public boolean isBilling() {
		return billing;
	}

	/** Si el usuario ve anuncios. */
	public boolean isPubli() {
		return publi;
	}

	public boolean isRobot() {
		return robot;
	}

	public boolean isPuedeVerOponente() {
		return puedeVerOponente;
	}
}
