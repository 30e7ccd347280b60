package com.quavilix.multiplayertute.tablero;

import android.content.res.Resources;
import android.view.View;

import com.quavilix.multiplayertute.Dimension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game against remote players. The rules run locally as in Partida; the local player's own
 * actions (envia true) are also sent to the server through the TableroOnlineView, while remote
 * moves arrive from the server and are applied with envia false.
 */
public class PartidaOnline extends Partida {

	public PartidaOnline(Resources res, View view, int numJug, Dimension dim, String asistir) {
		super(res, view, numJug, dim, asistir);
	}

	private TableroOnlineView vista() {
		return (TableroOnlineView) tableroview;
	}

	/**
	 * The card as the server and PartidaThread read it: {"NUM": numero, "PALO": palo}.
	 */
	private static JSONObject jsonCarta(Carta c) {
		JSONObject env = new JSONObject();
		try {
			env.put("NUM", c.getNumero());
			env.put("PALO", c.getPalo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return env;
	}

	/**
	 * Once the trick is complete the board waits for the server's draw (isWaitingRoba).
	 */
	@Override
	public void mueveCarta(int carta, int jugador, boolean envia) {
		// The card is read by index and sent before super.mueveCarta applies the same index
		// locally.
		if (envia)
			vista().enviaJuegaSocket(jsonCarta(cartas_mesa[jugador].get(carta)));
		super.mueveCarta(carta, jugador, envia);
		// Every seat has a card in the centre, so the trick is complete.
		if (isAllCartasCentroNotNull())
			isWaitingRoba = true;
	}

	/**
	 * Only a swap the rules allow is sent.
	 */
	@Override
	public void intercambia(int jugador, int i, boolean envia) {
		// The rule is checked before the local swap, so it sees the hand as it was before the
		// change.
		if (envia && compruebaIntercambio(jugador, i))
			vista().enviaIntercambiaSocket(jsonCarta(cartas_mesa[jugador].get(i)));
		super.intercambia(jugador, i, envia);
	}

	/**
	 * Only a cante that took place (haCantado changed) is sent.
	 */
	@Override
	public void canta(int jugador, boolean envia) {
		// -1 means the seat has not sung. Comparing before and after sends only a cante that
		// super.canta accepted.
		int antes = haCantado[jugador];
		super.canta(jugador, envia);
		if (envia && antes == -1 && haCantado[jugador] != -1)
			vista().enviaCantaSocket();
	}

	@Override
	public void enviaRefrescaTiempo() {
		vista().enviaRefrescaTiempo();
	}

	@Override
	public void finalPartidaRendirse() {
		// Surrendering only notifies the board's socket here; no local game state changes.
		vista().enviaRendirse();
	}
}
