/*
 * STAND-IN (tests only): one online Tute game as the in-memory stand-in of the real game server
 * (ServidorTute) keeps it. It is not the real server; it stores seats, deck, hands, centre cards,
 * turn and scores, and applies the Tute rules the client (tablero.Partida) applies.
 * Card = {palo 0..3, numero 0..9}; seats are the order of the players in the game (0..n-1).
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MesaTute {
	/** Points of a card by numero: As 11, 3 10, Rey 4, Caballo 3, Sota 2. */
	static final int[] PUNTOS = {11, 0, 10, 0, 0, 0, 0, 2, 3, 4};
	/** Ranking points for the winners and the losers of a finished game. */
	static final int GANA = 3, PIERDE = -1, RINDE = -3;

	final String id;
	final int numJug, tiempoMov, creador;
	final boolean privada, billingComp;
	final String asistir;
	/** 7 open, 2 in play, 0 finished, 3 finished because a player's time ran out. */
	int estado = 7;
	final List<Integer> jugadores = new ArrayList<Integer>();
	final int[][] lista = new int[40][];
	final List<List<int[]>> manos = new ArrayList<List<int[]>>();
	int[][] centro;
	int turno, mano, jugada, cont, numJugadas, ganadorPartida = -1;
	int[] puntos, puntosObt;
	String[] estadoJug;
	final boolean[] yaCantados = new boolean[4];
	boolean[] haCantado;
	long turnoDesde, actualizada = System.currentTimeMillis();
	final long creada = actualizada;
	/** Unread chat messages per user id. */
	final Map<Integer, Integer> noLeidos = new HashMap<Integer, Integer>();

	MesaTute(String id, int creador, int numJug, int tiempoMov, boolean privada, boolean billingComp, String asistir, Random rnd) {
		this.id = id;
		this.creador = creador;
		this.numJug = numJug;
		this.tiempoMov = tiempoMov;
		this.privada = privada;
		this.billingComp = billingComp;
		this.asistir = numJug > 2 ? "AS" : (asistir == null || asistir.isEmpty() ? "NA" : asistir);
		List<int[]> baraja = new ArrayList<int[]>();
		for (int p = 0; p < 4; p++)
			for (int n = 0; n < 10; n++)
				baraja.add(new int[] {p, n});
		Collections.shuffle(baraja, rnd);
		baraja.toArray(lista);
		centro = new int[numJug][];
		puntos = new int[numJug];
		puntosObt = new int[numJug];
		estadoJug = new String[numJug];
		haCantado = new boolean[numJug];
		for (int i = 0; i < numJug; i++) estadoJug[i] = "";
		jugadores.add(creador);
	}

	int asiento(int idUsuario) {
		return jugadores.indexOf(idUsuario);
	}

	boolean llena() {
		return jugadores.size() == numJug;
	}

	/** Deals the shuffled deck as Partida.calculaTurno does: seat by seat, 8/13/10 cards; a random seat leads. */
	void empezar(Random rnd) {
		int numCartas = numJug == 2 ? 8 : numJug == 3 ? 13 : 10;
		numJugadas = numJug == 2 ? 20 : numCartas;
		cont = 0;
		for (int s = 0; s < numJug; s++) {
			List<int[]> m = new ArrayList<int[]>();
			for (int i = 0; i < numCartas; i++) m.add(lista[cont++]);
			manos.add(m);
		}
		if (numJug == 3) cont++;
		turno = mano = rnd.nextInt(numJug);
		jugada = 1;
		estado = 2;
		turnoDesde = actualizada = System.currentTimeMillis();
	}

	int segundos() {
		if (estado != 2) return 0;
		long pasados = (System.currentTimeMillis() - turnoDesde) / 1000;
		return (int) Math.max(0, tiempoMov - pasados);
	}

	boolean caducada() {
		return estado == 2 && System.currentTimeMillis() > turnoDesde + tiempoMov * 1000L + 2000;
	}

	int[] vida() {
		return lista[39];
	}

	private int buscaCarta(int seat, int palo, int num) {
		List<int[]> m = manos.get(seat);
		for (int i = 0; i < m.size(); i++)
			if (m.get(i)[0] == palo && m.get(i)[1] == num) return i;
		return -1;
	}

	private void enJuego(int seat) {
		if (estado != 2) throw new IllegalStateException("UNKNOWN STATE");
		if (seat < 0) throw new IllegalStateException("NO_JUGADOR");
		if (turno != seat) throw new IllegalStateException("NO_TURNO");
	}

	private boolean bazaVacia() {
		for (int[] c : centro) if (c != null) return false;
		return true;
	}

	/** Partida.CartaComparator: same suit by points then numero; trump beats all; then the led suit. */
	private int compara(int[] a, int[] b) {
		int vida = vida()[0], salida = centro[mano][0];
		if (a[0] == b[0]) {
			if (PUNTOS[a[1]] != PUNTOS[b[1]]) return PUNTOS[a[1]] > PUNTOS[b[1]] ? 1 : -1;
			return a[1] > b[1] ? 1 : -1;
		}
		if (a[0] == vida) return 1;
		if (b[0] == vida) return -1;
		if (a[0] == salida) return 1;
		if (b[0] == salida) return -1;
		return 0;
	}

	private void sumaPuntos(int seat, int suma) {
		for (int s = 0; s < numJug; s++)
			if (mismoEquipo(s, seat)) puntos[s] += suma;
	}

	boolean mismoEquipo(int a, int b) {
		return numJug == 4 ? a % 2 == b % 2 : a == b;
	}

	private boolean esManoOCompi(int seat) {
		return numJug < 4 ? mano == seat : mismoEquipo(mano, seat);
	}

	/** Plays a card; 0 = trick goes on, 1 = trick won and cards drawn, 2 = game over. */
	int jugar(int seat, int palo, int num) {
		enJuego(seat);
		if (centro[seat] != null) throw new IllegalStateException("YA_JUGADO");
		int i = buscaCarta(seat, palo, num);
		if (i < 0) throw new IllegalStateException("NO_CARTA");
		centro[seat] = manos.get(seat).remove(i);
		actualizada = System.currentTimeMillis();
		int sig = (turno + 1) % numJug;
		if (sig != mano) {
			turno = sig;
			turnoDesde = actualizada;
			return 0;
		}
		int g = mano;
		for (int k = 1, j = mano; k < numJug; k++) {
			j = (j + 1) % numJug;
			if (compara(centro[j], centro[g]) > 0) g = j;
		}
		int suma = 0;
		for (int[] c : centro) suma += PUNTOS[c[1]];
		sumaPuntos(g, suma);
		if (jugada >= numJugadas) {
			sumaPuntos(g, 10);
			terminar(ganadorPorPuntos(g), 0);
			return 2;
		}
		jugada++;
		for (int k = 0; k < numJug; k++)
			if (cont <= 39) manos.get((g + k) % numJug).add(lista[cont++]);
		centro = new int[numJug][];
		turno = mano = g;
		turnoDesde = actualizada;
		return 1;
	}

	/** Partida.calculaGanadorPartida: most points (team in 4p), ties to the last trick's winner. */
	private int ganadorPorPuntos(int ultimo) {
		if (numJug == 4) return puntos[0] > puntos[1] ? 0 : puntos[1] > puntos[0] ? 1 : ultimo;
		int g = ultimo;
		for (int s = 0; s < numJug; s++) {
			boolean mayor = true;
			for (int o = 0; o < numJug; o++) if (o != s && puntos[o] >= puntos[s]) mayor = false;
			if (mayor) g = s;
		}
		return g;
	}

	/** Swaps the trump 7 (or the 2 when the trump card is low) from the hand with the trump card. */
	void intercambiar(int seat, int palo, int num) {
		enJuego(seat);
		int[] v = vida();
		boolean fase = (numJug == 2 && cont < 39) || numJug == 3;
		int necesaria = PUNTOS[v[1]] > 0 ? 6 : 1;
		if (!fase || mano != seat || !bazaVacia() || palo != v[0] || num != necesaria)
			throw new IllegalStateException("NO_INTERCAMBIO");
		int i = buscaCarta(seat, palo, num);
		if (i < 0) throw new IllegalStateException("NO_CARTA");
		int[] c = manos.get(seat).remove(i);
		manos.get(seat).add(v);
		lista[39] = c;
		actualizada = System.currentTimeMillis();
	}

	/** Sings (Partida.compruebaCante/canta): 40 in trumps, 20 otherwise, tute = 130 and game over. Returns the points. */
	int cantar(int seat) {
		enJuego(seat);
		boolean fase = (numJug == 2 && cont < 39) || numJug > 2;
		if (!fase || !esManoOCompi(seat) || jugada <= 1) throw new IllegalStateException("NO_CANTE");
		boolean[][] m = new boolean[4][2];
		for (int[] c : manos.get(seat)) {
			if (c[1] == 8) m[c[0]][0] = true;
			if (c[1] == 9) m[c[0]][1] = true;
		}
		int cante = -1;
		for (int k = 0; k < 2; k++)
			if (m[0][k] && m[1][k] && m[2][k] && m[3][k] && !haCantado[seat]) cante = 5;
		if (cante != 5) {
			for (int p = 0; p < 4; p++) {
				if (m[p][0] && m[p][1] && !yaCantados[p]) {
					cante = p;
					if (p == vida()[0]) break;
				}
			}
		}
		if (cante == -1) throw new IllegalStateException("NO_CANTE");
		actualizada = System.currentTimeMillis();
		haCantado[seat] = true;
		if (cante == 5) {
			puntos[seat] = 130;
			terminar(seat, 0);
			return 130;
		}
		yaCantados[cante] = true;
		int pts = cante == vida()[0] ? 40 : 20;
		sumaPuntos(seat, pts);
		return pts;
	}

	/** Ends the game: the winner's side gets GANA, the others PIERDE (or the given loss for the loser's side). */
	void terminar(int ganador, int estadoFinal) {
		estado = estadoFinal;
		ganadorPartida = ganador;
		for (int s = 0; s < numJug; s++) puntosObt[s] = mismoEquipo(s, ganador) ? GANA : PIERDE;
		actualizada = System.currentTimeMillis();
	}

	/** The player (and the partner in 4p) gives up or runs out of time: the other side wins. */
	void abandona(int seat, String estadoJugador, int estadoFinal) {
		estadoJug[seat] = estadoJugador;
		terminar((seat + 1) % numJug, estadoFinal);
		for (int s = 0; s < numJug; s++) if (mismoEquipo(s, seat)) puntosObt[s] = RINDE;
	}

	/** org.json on Android declares JSONException on put; the stand-in never puts bad values. */
	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String carta(int i, int[] c) {
		return i + " " + c[0] + " " + c[1];
	}

	String cartas(int seat) {
		if (seat >= manos.size()) return "0#";
		List<int[]> m = manos.get(seat);
		StringBuilder sb = new StringBuilder(m.size() + "#");
		for (int i = 0; i < m.size(); i++) sb.append(carta(i, m.get(i))).append('#');
		return sb.toString();
	}

	String listaCartas() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 40; i++) sb.append(i == 0 ? "" : "#").append(carta(i, lista[i]));
		return sb.toString();
	}

	String cartasCentro() {
		JSONArray a = new JSONArray();
		for (int s = 0; s < numJug; s++) {
			if (centro[s] == null) continue;
			JSONObject c = new JSONObject();
			put(c, "ID", s);
			put(c, "PALO", centro[s][0]);
			put(c, "NUMERO", centro[s][1]);
			a.put(c);
		}
		return a.toString();
	}

	String fecha() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(actualizada));
	}

	/** The PARTIDA object of ACTION 6 (keys as TableroOnlineView reads them and Partida.getJSON writes them). */
	JSONObject json(int noLeidosUsuario) {
		JSONObject p = new JSONObject();
		put(p, "UUID", id);
		put(p, "JUGADORES", numJug);
		put(p, "TURNO", turno);
		put(p, "MANO", mano);
		put(p, "ESTADO", estado);
		put(p, "JUGADA", jugada);
		put(p, "CONT", cont);
		put(p, "NUMJUGADAS", numJugadas);
		put(p, "TIEMPO_MOVIMIENTO", tiempoMov);
		put(p, "SEGUNDOS", segundos());
		put(p, "GANADOR_PARTIDA", ganadorPartida);
		put(p, "NOREADMSJ", "" + noLeidosUsuario);
		put(p, "ASISTIR", asistir);
		put(p, "PRIVADA", privada);
		for (int s = 0; s < 4; s++) {
			put(p, "CARTAS_" + (s + 1), s < numJug ? cartas(s) : "0#");
			if (s < numJug) {
				put(p, "PUNTOS_" + (s + 1), puntos[s]);
				put(p, "PUNTOS_OBT_" + (s + 1), puntosObt[s]);
				put(p, "ESTADOJUGADOR_" + (s + 1), estadoJug[s]);
			}
		}
		put(p, "LISTA_CARTAS", listaCartas());
		put(p, "CARTAS_CENTRO", cartasCentro());
		put(p, "YACANTADOS_BASTO", yaCantados[0]);
		put(p, "YACANTADOS_COPA", yaCantados[1]);
		put(p, "YACANTADOS_ESPADA", yaCantados[2]);
		put(p, "YACANTADOS_ORO", yaCantados[3]);
		return p;
	}
}
