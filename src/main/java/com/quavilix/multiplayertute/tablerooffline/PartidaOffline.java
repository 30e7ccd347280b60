package com.quavilix.multiplayertute.tablerooffline;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.tablero.Carta;
import com.quavilix.multiplayertute.tablero.Partida;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game against CPU players: seat 0 is the local player, every other seat is played here. All
 * changes to the game run on the main thread; the CPU only picks its card on a PartidaThread.
 */
public class PartidaOffline extends Partida {

	/** Base wait of a CPU move in ms; PartidaThread adds 0 to 1.5 s at random. */
	private static final int ESPERA_CPU = 300;
	/** How long a complete trick stays on the table before everybody draws, in ms. */
	private static final int ESPERA_BAZA = 1200;
	/** Chance (percent) that the CPU plays its best card instead of a random legal one, by difficulty. */
	private static final int[] ACIERTO = {35, 75, 100};

	private final int difficulty;
	/**
	 * Posts from the sleep thread and from PartidaThread run on the main thread, where all game
	 * changes happen.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random rnd = new Random();

	public PartidaOffline(Resources res, View view, int difficulty, int numJug, Dimension dim, String asistir) {
		super(res, view, numJug, dim, asistir);
		this.difficulty = difficulty;
	}

	@Override
	public int getDifficulty() {
		return difficulty;
	}

	/**
	 * Runs after every move. A complete trick is shown for a moment and then everybody draws; on a
	 * CPU turn the CPU swaps the trump card and sings when the rules let it, then a PartidaThread
	 * plays its card. Touches are blocked (mueveAndroid) unless it is seat 0's turn.
	 */
	@Override
	public void mueveJugador() {
		// Once the game is over the move loop stops; no thread is started and touches stay as they
		// were.
		if (esFinal)
			return;
		// Touches are blocked first, so seat 0 cannot play while the board decides what comes
		// next.
		setMueveAndroid(true);
		if (isAllCartasCentroNotNull()) {
			// The pause runs off the main thread so drawing goes on. The posted task draws for
			// everybody and calls mueveJugador again, which keeps the loop going.
			new Thread() {
				@Override
				public void run() {
					duerme(ESPERA_BAZA);
					handler.post(new Runnable() {
						public void run() {
							robaTodos();
							mueveJugador();
						}
					});
				}
			}.start();
		} else if (turno == 0) {
			calculaMovibles();
			setMueveAndroid(false);
		} else {
			calculaMovibles();
			// A swap or a cante can end the game, so esFinal is checked again before the CPU
			// plays.
			cambiaYCanta(turno);
			if (!esFinal) {
				p_thread = new PartidaThread(tableroview, PartidaThread.TIPO_OFFLINE, ESPERA_CPU);
				p_thread.start();
			}
		}
	}

	private static void duerme(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The CPU swaps the 7 (or the 2) for the trump card, and from the second trick on sings a
	 * pair or the tute; compruebaIntercambio and canta check the rules.
	 */
	private void cambiaYCanta(int jugador) {
		for (int i = 0; i < cartas_mesa[jugador].size(); i++) {
			if (compruebaIntercambio(jugador, i)) {
				intercambia(jugador, i, false);
				// At most one swap per turn.
				break;
			}
		}
		if (jugada > 1) {
			compruebaCante(jugador);
			if (cante[jugador] != -1)
				canta(jugador, false);
		}
	}

	/**
	 * A move from the PartidaThread is carried over to the main thread; nothing is played once
	 * the game is over.
	 */
	@Override
	public void mueveCarta(final int carta, final int jugador, final boolean envia) {
		// Calls from PartidaThread are posted back, so super.mueveCarta only ever runs on the main
		// thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					mueveCarta(carta, jugador, envia);
				}
			});
		} else if (!esFinal) {
			super.mueveCarta(carta, jugador, envia);
		}
	}

	/**
	 * The CPU's card for the seat on turn, always one of its movable cards, as {"NUM", "PALO"}.
	 * Depending on the difficulty it sometimes plays a random legal card instead.
	 */
	@Override
	public JSONObject mueveAndroid() {
		int jug = turno;
		List<Carta> movibles = new LinkedList<Carta>();
		for (Carta c : cartas_mesa[jug]) {
			if (c.isMovible())
				movibles.add(c);
		}
		// If no card is marked movable, any card in the hand may be played.
		if (movibles.isEmpty())
			movibles.addAll(cartas_mesa[jug]);
		if (movibles.isEmpty())
			return null;

		Carta elegida;
		// The difficulty is clamped to 0..2; difficulty 1 plays the best card 75% of the time.
		if (!calculaProbabilidad(ACIERTO[Math.max(0, Math.min(2, getDifficulty()))]))
			elegida = movibles.get(rnd.nextInt(movibles.size()));
		else if (jug == mano)
			elegida = menor(movibles, jug);
		else
			elegida = responde(movibles, jug);

		JSONObject ret = new JSONObject();
		try {
			ret.put("NUM", elegida.getNumero());
			ret.put("PALO", elegida.getPalo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Following a lead: load points when the partner already wins as the last to play, take the
	 * trick as cheaply as possible when it carries points or nobody plays after, otherwise throw
	 * the cheapest card.
	 */
	private Carta responde(List<Carta> movibles, int jug) {
		CartaComparator comparador = new CartaComparator(vida, carta_centro[mano]);
		int gana = mano;
		int enMesa = carta_centro[mano].getPuntos();
		// This walks from mano to the seat before jug, adding the points already on the table and
		// keeping the card currently winning.
		for (int j = calculaJugadorPlus(mano); j != jug; j = calculaJugadorPlus(j)) {
			enMesa += carta_centro[j].getPuntos();
			if (comparador.compare(carta_centro[j], carta_centro[gana]) > 0)
				gana = j;
		}
		boolean ultimo = calculaJugadorPlus(jug) == mano;

		// With four players the partner sits two seats away, for example seat 3 for seat 1.
		if (NUM_JUG == 4 && gana == (jug + 2) % 4)
			return ultimo ? mayor(movibles, jug) : menor(movibles, jug);

		List<Carta> ganadoras = new LinkedList<Carta>();
		for (Carta c : movibles) {
			if (comparador.compare(c, carta_centro[gana]) > 0)
				ganadoras.add(c);
		}
		// The CPU only spends a winning card when the trick carries points or it plays last.
		if (!ganadoras.isEmpty() && (enMesa > 0 || ultimo))
			return menor(ganadoras, jug);
		return menor(movibles, jug);
	}

	private Carta menor(List<Carta> cartas, int jug) {
		Carta ret = cartas.get(0);
		for (Carta c : cartas) {
			if (coste(c, jug) < coste(ret, jug))
				ret = c;
		}
		return ret;
	}

	/**
	 * The card with most points that is not a trump, or the cheapest card when it has no points.
	 */
	private Carta mayor(List<Carta> cartas, int jug) {
		Carta ret = null;
		for (Carta c : cartas) {
			// The strict comparison keeps the first card among cards with equal points.
			if (c.getPalo() != vida.getPalo() && c.getPuntos() > 0 && (ret == null || c.getPuntos() > ret.getPuntos()))
				ret = c;
		}
		return ret != null ? ret : menor(cartas, jug);
	}

	/**
	 * How much the CPU minds giving a card away: its rank (points, then numero), more for
	 * trumps, for a Rey or Caballo of a pair still to sing, and for the Reyes or Caballos it is
	 * collecting for a tute (three or more of them).
	 */
	private int coste(Carta c, int jug) {
		// Examples: a non-trump As costs 11*10+0 = 110; a trump 3 costs 10*10+2+200 = 302.
		int coste = c.getPuntos() * 10 + c.getNumero();
		if (c.getPalo() == vida.getPalo())
			coste += 200;
		// 17 - numero is the other card of the pair: a Rey (9) looks for the Caballo (8), and a
		// Caballo looks for the Rey.
		if ((c.getNumero() == 8 || c.getNumero() == 9) && !yaCantados[c.getPalo()]
				&& buscaCarta(jug, c.getPalo(), 17 - c.getNumero()) != -1)
			coste += 100;
		int[] repetida = cuentaCartas();
		// This applies only when repetida[0] is a Caballo or Rey and repetida[1] is at least 3.
		if (repetida[1] >= 3 && c.getNumero() == repetida[0] && repetida[0] >= 8)
			coste += 300;
		return coste;
	}

	/**
	 * The winning seat (and its partner with four players) gets 1, 2 or 3 points by difficulty;
	 * with four players the winner is kept as team 0 or 1.
	 */
	@Override
	public void calculaPuntos() {
		if (NUM_JUG == 4)
			ganador_partida = ganador_partida % 2;
		// Difficulty 0 gives 1 point and 2 gives 3; a negative difficulty still gives 1.
		int premio = Math.max(difficulty, 0) + 1;
		for (int i = 0; i < puntos_obtenidos.length; i++) {
			// With four players, seats 0 and 2 form team 0 and seats 1 and 3 form team 1. Seats at
			// NUM_JUG or above get 0.
			boolean gana = i < NUM_JUG && (i == ganador_partida || (NUM_JUG == 4 && i % 2 == ganador_partida));
			puntos_obtenidos[i] = gana ? premio : 0;
		}
	}

	/**
	 * Surrender: the game ends at once as a loss (TableroView has already set seat 1 as winner).
	 */
	@Override
	public void finalPartidaRendirse() {
		setEsFinal(true);
		tableroview.finalPartida(0);
	}
}
