/*
 * Runs one computer-player action on a background thread, so the waits around each move do not
 * block the caller. tipo picks the action: play a card, exchange a card, sing (canta), or an
 * offline loop that keeps asking for a move until one comes back. The card paths read NUM and PALO
 * from the JSON that Partida.mueveAndroid returns and find the card's index with buscaCarta. They
 * then apply it to the Partida held by gamePanel and ask the view to redraw with postInvalidate.
 * Parse, lookup and index failures are reported through ErrorHilo with the game uuid and a stack
 * trace.
 */
package com.quavilix.multiplayertute.tablerooffline;

import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.tablero.TableroView;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PartidaThread extends Thread {

	// Tipo moviemiento
	public static final int TIPO_MOVER = 0;
	public static final int TIPO_INTERCAMBIA = 1;
	public static final int TIPO_CANTA = 2;
	/**
	 * TIPO_OFFLINE keeps calling mueveAndroid until it returns a non-null move, where TIPO_MOVER
	 * tries only once.
	 */
	public static final int TIPO_OFFLINE = 3;
	
	// thread-related fields
	private TableroView gamePanel;

	/**
	 * Adds 0 to 1499 ms of jitter to every wait in espera.
	 */
	private Random rnd;
	private int tipo;
	/**
	 * Base delay in ms before the single TIPO_MOVER attempt and before each TIPO_OFFLINE poll; for
	 * example 1000 gives a sleep of 1000 to 2499 ms. The other types wait only 300 ms plus jitter,
	 * after acting.
	 */
	private int wait_time;

	public PartidaThread(TableroView gamePanel, int tipo, int wait_time) {
		this.gamePanel = gamePanel;
		this.rnd = new Random();
		this.tipo = tipo;
		this.wait_time = wait_time;
	}

	public void run() {
		GlobalBean.d("PartidaThread run: Espera antes del mueve Android turno:" + gamePanel.partida.getTurno());
		// Espera antes de su turno
		try {
			// Redraws before the wait so the board shows the current state while the thread
			// sleeps.
			gamePanel.postInvalidate();
			Partida p = gamePanel.partida;
			if (tipo == TIPO_MOVER) {
				espera(wait_time);
				JSONObject lista_cartas = p.mueveAndroid();
				// Both values stay -1 if NUM or PALO cannot be parsed, and are then passed to
				// buscaCarta as they are.
				int numero = -1;
				int palo = -1;
				try {
					// Going through String.valueOf makes a JSON number and a numeric string parse
					// the same way.
					numero = Integer.valueOf(String.valueOf(lista_cartas
							.get("NUM")));
					palo = Integer.valueOf(String.valueOf(lista_cartas
							.get("PALO")));
				} catch (NumberFormatException e1) {
	  				// Building this report reads NUM and PALO again, and that can throw
	  				// JSONException itself, so the inner catch reports the whole object instead.
	  				try {
	  					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
								p.getUuid(),"PartidaThread",
								"TIPO_MOVER","NumberFormatException: "
										+ lista_cartas.get("NUM")
										+ " "
										+ lista_cartas.get("PALO"),Arrays.toString(Thread.currentThread()
									.getStackTrace()
							)));
	  					errMgr.start();
	  					e1.printStackTrace();
					} catch (JSONException e) {
	  					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
								p.getUuid(),"PartidaThread",
								"TIPO_MOVER", "JSONException: e "
										+ lista_cartas.toString(),Arrays.toString(Thread.currentThread()
									.getStackTrace()
							)));
	  					errMgr.start();
					}
				} catch (JSONException e1) {
	  				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
							p.getUuid(),"PartidaThread","TIPO_MOVER",
							"JSONException: e1 "
									+ lista_cartas.toString(),Arrays.toString(Thread.currentThread()
								.getStackTrace()
							)));
	  				errMgr.start();
					e1.printStackTrace();
				}
				// A result of -1 means no matching card in the current player's hand; the else
				// branch then refreshes the game on the board and reports the palo, numero, turn
				// and full game JSON.
				int carta1 = p.buscaCarta(p.getTurno(), palo, numero);
				if (carta1 != -1) {
	  				try {
							p.mueveCarta(carta1, p.getTurno(), false);
							
							// Por cada movimiento pone el tiempo en el servidor, salvo si el fin de la patida ya se ha indicado.
							if (!p.isAllCartasCentroNotNull()) {
								p.enviaRefrescaTiempo();
							}
					} catch (IndexOutOfBoundsException e) {
	  					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
								p.getUuid(),"PartidaThread",
								"TIPO_MOVER",
								"IndexOutOfBoundsException " + palo
										+ " " + numero + " "
										+ e.toString(),Arrays.toString(Thread.currentThread()
									.getStackTrace()
							)));
	  					errMgr.start();
					}
				} else {
					((TableroOnlineView) gamePanel).refrescaPartida(true);
	  				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
							p.getUuid(),"PartidaThread","TIPO_MOVER",
							"Carta = -1 Palo:" + palo+ " NUM:"+numero+ " TURNO:" +p.getTurno()
								+ " PARTIDA:"
									+ p.getJSON().toString(),Arrays.toString(Thread.currentThread()
								.getStackTrace()
							)));
	  				errMgr.start();
				}
				// Redraws after the move, then pauses 300 to 1799 ms so the next action does not
				// follow at once.
				gamePanel.postInvalidate();
				espera(300);
				GlobalBean.d("PartidaThread  Sale del runn: Espera despues del mueve Android");
			} else if (tipo == TIPO_INTERCAMBIA) {
				// Unlike TIPO_MOVER, there is no wait before asking for the card, and parse errors
				// are only printed, not reported.
				JSONObject lista_cartas = p.mueveAndroid();
				int numero = -1;
				int palo = -1;
				try {
					numero = Integer.valueOf(String.valueOf(lista_cartas
							.get("NUM")));
					palo = Integer.valueOf(String.valueOf(lista_cartas
							.get("PALO")));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int carta1 = p.buscaCarta(p.getTurno(), palo, numero);
				if (carta1 != -1) {
	  				try {
							// The card goes through intercambia instead of mueveCarta, and the
							// server time is refreshed every time.
							p.intercambia(p.getTurno(), carta1, false);
							p.enviaRefrescaTiempo();
					} catch (IndexOutOfBoundsException e) {
	  					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
								p.getUuid(),"PartidaThread",
								"TIPO_INTERCAMBIA",
								"IndexOutOfBoundsException " + palo
										+ " " + numero + " "
										+ e.toString(),Arrays.toString(Thread.currentThread()
									.getStackTrace()
							)));
	  					errMgr.start();
					}
				} else {
					((TableroOnlineView) gamePanel).refrescaPartida(true);
	  				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
							p.getUuid(),"PartidaThread",
							"TIPO_INTERCAMBIA",
							"Carta = -1 " + palo
									+ " " + numero,Arrays.toString(Thread.currentThread()
								.getStackTrace()
						)));
	  				errMgr.start();
				}
				espera(300);
			} else if (tipo == TIPO_CANTA) {
			try {
						// compruebaCante runs before canta for the same player, and any exception
						// from these three calls is caught and reported, so the closing wait still
						// happens.
						p.compruebaCante(p.getTurno());
						p.canta(p.getTurno(), false);
						p.enviaRefrescaTiempo();
				} catch (Exception e) {
	  				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(
							p.getUuid(),"PartidaThread","TIPO_CANTA",
							"Exception " + e.toString(),Arrays.toString(Thread.currentThread()
								.getStackTrace()
						)));
	  				errMgr.start();
				}
				espera(300);
			}else if (tipo == TIPO_OFFLINE) {
				JSONObject lista_cartas = null;
				// There is no retry limit: the loop ends only when mueveAndroid returns a move,
				// which is handed to mueve even if that card then cannot be found.
				while (lista_cartas==null) {
					espera(wait_time);
					lista_cartas = p.mueveAndroid();
					if (lista_cartas!=null) {
						mueve(lista_cartas, p);
					}
				}
				
			}
		} finally {
			// Logged on every exit, including when an uncaught exception leaves one of the
			// branches.
			GlobalBean.d("PartidaThread Finally");
		}
		
	}
	
	/**
	 * Same steps as the TIPO_MOVER branch after its first wait: parse, find the card, play it,
	 * refresh the time, redraw and pause. Here parse errors are only printed.
	 */
	private void mueve(JSONObject lista_cartas, Partida p) {
		int numero = -1;
		int palo = -1;
		try {
			numero = Integer.valueOf(String.valueOf(lista_cartas.get("NUM")));
			palo = Integer.valueOf(String.valueOf(lista_cartas.get("PALO")));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		int carta1 = p.buscaCarta(p.getTurno(), palo, numero);
		if (carta1 != -1) {
			try {

					p.mueveCarta(carta1, p.getTurno(), false);

					// Por cada movimiento pone el tiempo en el servidor, salvo
					// si el fin de la patida ya se ha indicado.
					if (!p.isAllCartasCentroNotNull()) {
						p.enviaRefrescaTiempo();
					}
			} catch (IndexOutOfBoundsException e) {
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(p.getUuid(),
						"PartidaThread", "TIPO_MOVER",
						"IndexOutOfBoundsException " + palo + " " + numero
								+ " " + e.toString(), Arrays
								.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}
		} else {
			((TableroOnlineView) gamePanel).refrescaPartida(true);
			ErrorHilo errMgr = new ErrorHilo(new ErrorBean(p.getUuid(),
					"PartidaThread", "TIPO_MOVER", "Carta = -1 " + palo + " "
							+ numero, Arrays.toString(Thread.currentThread()
							.getStackTrace())));
			errMgr.start();
		}
		gamePanel.postInvalidate();
		espera(300);
	}

	/**
	 * Sleeps ms plus a random 0 to 1499 ms. For example, ms 300 gives 300 to 1799 ms. If
	 * interrupted it logs the event and returns early instead of passing the interrupt on.
	 */
	private void espera(int ms) {
		try {
			Thread.sleep(rnd.nextInt(1500) + ms);
		} catch (InterruptedException e) {
			GlobalBean.d("PartidaThread: Excepcion in espera()");
			e.printStackTrace();
		}
	}

	

}
