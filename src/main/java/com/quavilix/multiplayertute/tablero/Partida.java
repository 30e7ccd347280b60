/*
 * Keeps the full state of one card game for 2, 3 or 4 seats and applies its rules: dealing from a
 * 40-entry deck, playing into the centre, picking each trick's winner against the trump card
 * `vida`, scoring, declarations and the trump exchange. Hands live in `cartas_mesa`, indexed by
 * seat, and are laid out on screen through the shared `Dimension` held by `GlobalBean`.
 * `mueveCarta` places a card in `carta_centro` and calls `siguienteTurno`, which either passes the
 * turn or closes the trick; `robaTodos` then refills hands starting at the winner. `getJSON`,
 * `getCartas` and `getCartasCentro` serialise this state, and `reparte`, `reparteCentro` and
 * `enbaraja(String)` parse it back.
 */
package com.quavilix.multiplayertute.tablero;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.tablerooffline.PartidaThread;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.NumeroThread;
import com.quavilix.multiplayertute.util.thread.ParpadeaThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seat 0 is the local player: it is the only hand dealt face up, and the only seat whose buttons,
 * declaration checks and exchange blinking are driven from here.
 */
public class Partida {

	/**
	 * Cleared when a trick ends, when a tute is sung, and in `robaTodos` when seat 0 has the turn;
	 * this class reads it only through `isMueveAndroid`.
	 */
	private boolean mueveAndroid;
	private boolean privada;

	public PartidaThread p_thread;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	private String uuid = "";

	/**
	 * Countdown value; `getSegundos` never reports more than `tiempoMovimiento`.
	 */
	private int segundos;

	public NumeroThread thread;
	
	protected Resources res;
	public TableroView tableroview;
	/**
	 * Number of the current trick, starting at 1; `siguienteTurno` compares it with `numjugadas`
	 * to detect the last trick.
	 */
	protected int jugada;
	/**
	 * Seat that led the current trick; when `calculaTurnoPlus` wraps back to it, every seat has
	 * played.
	 */
	protected int mano;
	protected int turno;
	protected int NUM_JUG;

	/**
	 * Winner of the most recent trick, kept so the delayed bonus thread in `siguienteTurno` can
	 * read it.
	 */
	protected int ganador = 0;
	
	/**
	 * Rows (side seats: columns) that each hand used at its last layout, as set by
	 * `reorganiza_baraja` and read by `isReorganiza_baraja`.
	 */
	private int[] filas;

	/**
	 * Running score per seat; with four players, `sumaPuntos` adds the same amount to both
	 * partners (0 and 2, or 1 and 3).
	 */
	protected int[] puntos;
	/**
	 * Always sized 4 whatever the player count, so indexes 0 to 3 are valid even in a two-player
	 * game.
	 */
	protected int[] puntos_obtenidos;
	/**
	 * Per-seat status string, "WAIT" at start; "EXPIRED" or "RENDIDO" hides that seat's dealt and
	 * drawn cards and makes `calculaTurnoMinus()` skip it.
	 */
	private String[] estadoJugador;

	protected Dimension newdim;
	/**
	 * The 40-card deck in dealing order; `cont` is the index of the next card to hand out, and
	 * slot 39 always holds the trump card.
	 */
	protected TuplaCarta[] lista;
	protected int cont;
	/**
	 * Card each seat has played into the current trick, or null if it has not played yet;
	 * `robaTodos` nulls every slot.
	 */
	public Carta[] carta_centro;
	public Rect rect_centro;
	
	public List<Carta>[] cartas_mesa;
	
	/**
	 * Trump card; only its suit matters for the rules, and it is rebuilt by `enbarajaPost` and
	 * swapped by `intercambia`.
	 */
	public Carta vida;
	
	/**
	 * Button 2 is enabled only on seat 0's turn; buttons 4 and 5 carry the declaration actions,
	 * with 5 used when the declared suit is trump.
	 */
	public Boton[] botones;
	public Bocadillo[] bocadillos;
	public NumeroPaint[] numero;
	
	protected boolean esFinal; 

	public ParpadeaThread parpadeaThread;
	
	protected SoundManager soundManager;

	public JSONObject lista_cartas;
	
	/**
	 * Pending declaration per seat: -1 for none, 0 to 3 for a suit holding both number 8 and 9, 5
	 * for holding number 8 or 9 in all four suits.
	 */
	protected int[] cante;
	/**
	 * Per suit, true once that suit has been declared, so `compruebaCante` never offers it again
	 * to any seat.
	 */
	public boolean[] yaCantados;
	
	/**
	 * Per seat, true once that seat has declared anything; it blocks the all-four-suits
	 * declaration afterwards.
	 */
	private boolean[] jugadorCantado;
	
	/**
	 * Set for a seat the first time it wins a trick; this class never clears it.
	 */
	public boolean[] ganaBaza;
	
	/**
	 * Suit value the seat declared during its current turn, or -1; `mueveCarta` resets every seat
	 * to -1.
	 */
	public int[] haCantado;

	private int tiempoMovimiento;
	
	/**
	 * Makes the help call in `compruebaCante` happen at most once per game.
	 */
	private boolean toastCante;
	
	/**
	 * True while the trump card is blinking to signal that seat 0 can exchange, so
	 * `recorreIntercambio` does not restart the blink on each scan.
	 */
	private boolean pdteIntercambio;
	
	/**
	 * Builds an empty table: sizes the per-seat arrays, places buttons, bubbles and score popups
	 * relative to screen percentages, and starts the blink thread. The deck and `vida` are only
	 * placeholders until `enbaraja` or `enbaraja(String)` runs.
	 */
	public Partida(Resources res, View view, int numJug, Dimension dim, String asistir) {
		this.res = res;
		this.tableroview = (TableroView) view;
		this.jugada = 1;
		this.mano = 0;
		this.NUM_JUG = numJug;
		
		this.asistir = asistir;
		
		puntos = new int[numJug];
		// Loop below fills only the first `numJug` entries; the remaining ones keep Java's default
		// 0.
		puntos_obtenidos = new int[4];
		
		for(int i=0; i<numJug; i++){
			this.puntos[i] = 0;
			this.puntos_obtenidos[i] = 0;
		}

		this.estadoJugador = new String[numJug];
		for(int i=0; i<numJug; i++){
			this.estadoJugador[i] = "WAIT";

		}

		this.newdim = GlobalBean.getDim();
		this.lista = new TuplaCarta[40];
		for(int i=0; i<40; i++){
			lista[i] = new TuplaCarta();
		}
		 
		this.cont = 0;
		this.carta_centro = new Carta[numJug];
		rect_centro = new Rect();
		rect_centro.set(newdim.percentWidth(28), newdim.percentHeight(25), newdim.percentWidth(70), newdim.percentHeight(68));
		// The extra list at index numJug holds the deck and score-marker cards.
		cartas_mesa = new List[numJug + 1];
		for(int i=0; i<numJug; i++){
			cartas_mesa[i] = new LinkedList<Carta>();
		}
		cartas_mesa[numJug] = new LinkedList<Carta>();

		// Placeholder trump card so that code reading `vida` before the deck is built does not
		// meet null.
		vida = new Carta(res, 0, 0, 0, 0);
		vida.setRotate(true);
		
		botones = new Boton[8];
		botones[0] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(15), GlobalBean.getDim().botonesHeight, 0);
		botones[1] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(29.06f), GlobalBean.getDim().botonesHeight, 1);
		botones[2] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(65.56f), GlobalBean.getDim().botonesHeight, 2);
		botones[3] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(76.63f), GlobalBean.getDim().botonesHeight, 3);
		botones[4] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(13.03f), GlobalBean.getDim().botonesHeight, 4);
		// Button 5 sits immediately to the right of button 4, using button 4's bitmap width as the
		// offset.
		botones[5] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(13.03f) + botones[4].getBitmap().getWidth(), GlobalBean.getDim().botonesHeight, 5);
		botones[6] = new Boton(GlobalBean.getDim().getRes(), 
				GlobalBean.getDim().percentWidth(59.49f), GlobalBean.getDim().botonesHeight, 6);
		// Button 7 is centred between buttons 4 and 5 and raised by one button height, so it
		// stacks above them.
		botones[7] = new Boton(GlobalBean.getDim().getRes(), 
				(botones[4].getX() + botones[5].getX())/2, 
				GlobalBean.getDim().botonesHeight  - botones[4].getBitmap().getHeight(), 7);
    	
		bocadillos = new Bocadillo[4];
    	bocadillos[0] = new Bocadillo(GlobalBean.getDim().getRes(), GlobalBean.getDim().percentWidth(25), GlobalBean.getDim().percentHeight(61), 2, "Prueba", 0, 0, null);
    	// With two players, seat 1 sits opposite seat 0, so it takes the same top bubble as seat 2
    	// rather than the side one.
    	if(numJug > 2) bocadillos[1] = new Bocadillo(GlobalBean.getDim().getRes(), GlobalBean.getDim().percentWidth(71), GlobalBean.getDim().percentHeight(50), 2, "Prueba", 270, 270, null);
    	else bocadillos[1] = new Bocadillo(GlobalBean.getDim().getRes(), GlobalBean.getDim().percentWidth(60), GlobalBean.getDim().percentHeight(25), 2, "Prueba", 180, 0, null);
    	bocadillos[2] = new Bocadillo(GlobalBean.getDim().getRes(), GlobalBean.getDim().percentWidth(60), GlobalBean.getDim().percentHeight(25), 2, "Prueba", 180, 0, null);
    	bocadillos[3] = new Bocadillo(GlobalBean.getDim().getRes(), GlobalBean.getDim().percentWidth(31), GlobalBean.getDim().percentHeight(35), 2, "Prueba", 90, 90, null);
    	    	
    	// One score popup per seat; in two-player games seat 1's popup uses the top row like seat
    	// 2.
    	numero = new NumeroPaint[4];
    	numero[0] = new NumeroPaint(0, newdim.percentWidth(37.5f), newdim.numeroY_0);
    	if(numJug == 2)
    		numero[1] = new NumeroPaint(0, newdim.percentWidth(62.5f), newdim.numeroY_1);
    	else
    		numero[1] = new NumeroPaint(0, newdim.percentWidth(62.5f), newdim.numeroY_0);
    	
    	numero[2] = new NumeroPaint(0, newdim.percentWidth(62.5f), newdim.numeroY_1);
    	numero[3] = new NumeroPaint(0, newdim.percentWidth(37.5f), newdim.numeroY_1);

    	esFinal = false;
    	
    	// Blink thread starts at once with no cards to blink; `recorreIntercambio` later loads
    	// `vida` into it.
    	parpadeaThread = new ParpadeaThread(tableroview);
    	parpadeaThread.setRunning(true);
    	parpadeaThread.start();
    	
    	soundManager = GlobalBean.getSoundManager();
    
    	this.lista_cartas = new JSONObject();
    	setPrivada(false);

    	filas = new int[numJug];
    	for(int i=0; i<numJug; i++)
    		filas[i] = 0;
    	
    	this.cante = new int[4];
    	cante[0] = -1;
    	cante[1] = -1;
    	cante[2] = -1;
    	cante[3] = -1;
    	
    	this.yaCantados = new boolean[4];
    	yaCantados[0] =false;
    	yaCantados[1] =false;
    	yaCantados[2] =false;
    	yaCantados[3] =false;
    
    	this.jugadorCantado = new boolean[4];
    	jugadorCantado[0] =false;
    	jugadorCantado[1] =false;
    	jugadorCantado[2] =false;
    	jugadorCantado[3] =false;
        	
    	this.ganaBaza = new boolean[4];
    	ganaBaza[0] =false;
    	ganaBaza[1] =false;
    	ganaBaza[2] =false;
    	ganaBaza[3] =false;
    	
    	this.haCantado = new int[4];
    	haCantado[0] = -1;
    	haCantado[1] = -1;
    	haCantado[2] = -1;
    	haCantado[3] = -1;
    	
    	this.toastCante = false;

    	this.pdteIntercambio = false;
    	
    	this.carta_centro = new Carta[numJug];
    	
    	rect = new Rect[4];
		rect[0] = new Rect();
		rect[1] = new Rect();
		rect[2] = new Rect();
		rect[3] = new Rect();
		
		// In two-player games seat 1 plays into the top slot, so `dim.rect[2]` is passed for both
		// seats 1 and 2.
		if(numJug==2)
			setRec(dim.rect[0], dim.rect[2], dim.rect[2], dim.rect[3]);
		else
			setRec(dim.rect[0], dim.rect[1], dim.rect[2], dim.rect[3]);
		
		if(calculaTurnoPlus() != mano)
			calculaMovibles();
		
		// Declaration buttons stay off until `compruebaCante` finds something to declare.
		this.botones[4].setEnable(false);
		this.botones[5].setEnable(false);
		
		System.gc();
	}
	
	/**
	 * Centre slot per seat; a played card is drawn at the centre of its seat's rect.
	 */
	public Rect[] rect;
	
	public void setRec(Rect r0,Rect r1,Rect r2,Rect r3){
		rect[0] = r0;
		rect[1] = r1;
		rect[2] = r2;
		rect[3] = r3;
	}
	
	public int getCont() {
		return cont;
	}
	
	/**
	 * True when a hand has shrunk enough to fit in one row fewer: 3 rows with at most 20 cards, or
	 * 2 rows with at most 10. Example: 21 cards fill 3 rows; after one is played, 20 cards remain
	 * and a relayout drops to 2 rows.
	 */
	private boolean isReorganiza_baraja(int jugador)
	{
		boolean ret = false;
		if(filas[jugador] == 3 && cartas_mesa[jugador].size() <= 20){
			ret = true;
		}
		else
		if(filas[jugador] == 2 && cartas_mesa[jugador].size() <= 10){
			ret = true;
		}
		return ret;
	}

	protected float separacion;
	
	/**
	 * Places every card of a seat in rows of ten (bottom and top seats) or columns of ten (side
	 * seats), recording in `filas` how many were used. For seat 0 it also lifts the buttons,
	 * bubble and badge by one step per extra row, then reorders the list by screen position.
	 */
	public void reorganiza_baraja(int jugador){
		int y = 0;
		int x = 0;
		 
		int num_cartas = cartas_mesa[jugador].size();
		int ratio;

		// Spacing is based on at most ten cards per line, so a row spans the same width however
		// many rows there are.
		if(num_cartas >= 10)
			ratio = 10;
		else
			ratio = num_cartas;

		filas[jugador] = 0;

		if(jugador == 0 || jugador == 2 || (jugador == 1 && NUM_JUG == 2)) {
			// Example: 8 cards give a ratio of 8 and a step of 9.375% of screen width; 13 cards
			// give a ratio of 10 and a step of 7.5%, with cards 10 to 12 moving to row 2.
			separacion = (float) 75/ratio;
			for(int i=0; i<num_cartas; i++){
				if (i >=0 && i <10){
					y = 1;
					x = i;
				}else if(i >= 10 && i<20){
					y = 2;
					x = i - 10;
				}else if(i >= 20 ){
					y = 3;
					x = i - 20;
				}
				if(jugador == 0){
					// Seat 0's extra rows stack upward by 7% of height, while the top seat's stack
					// downward by 3%.
					cartas_mesa[jugador].get(i).setY(newdim.cartasPosY[0] -(y-1)*newdim.percentHeight(7));
					cartas_mesa[jugador].get(i).setX(newdim.cartasPosX[0] + newdim.percentWidth(separacion)*x);
				}else{
					cartas_mesa[jugador].get(i).setX(newdim.cartasPosX[2] + newdim.percentWidth(separacion)*x);
					cartas_mesa[jugador].get(i).setY(newdim.cartasPosY[2] + (y-1)*newdim.percentHeight(3));
				}
				
				if(filas[jugador] < y)
					filas[jugador] = y;
			}
		}else if((jugador == 1 && NUM_JUG > 2) || jugador == 3){
			// Side seats spread along Y using a percentage of width, 45 split over up to ten
			// cards, with extra columns 7% of width apart.
			separacion = (float) 45/ratio;
			for(int i=0; i<num_cartas; i++){
				if (i >=0 && i <10){
					y = i;
					x = 1;
				}else if(i >= 10 && i<20){
					y = i - 10;
					x = 2;
				}else if(i >= 20 ){
					y = i - 20;
					x = 3;
				}
				if(jugador == 1){
					cartas_mesa[jugador].get(i).setY(newdim.cartasPosY[1] + newdim.percentWidth(separacion)*y);
					cartas_mesa[jugador].get(i).setX(newdim.cartasPosX[1] - (x-1)*newdim.percentWidth(7));
				}else{
					cartas_mesa[jugador].get(i).setY(newdim.cartasPosY[3] + newdim.percentWidth(separacion)*y);
					cartas_mesa[jugador].get(i).setX(newdim.cartasPosX[3] + (x-1)*newdim.percentWidth(7));
				}
				if(filas[jugador] < x)
					filas[jugador] = x;
			}
		}
		
		switch (jugador) {
			case 0:
				// `(num_cartas-1)/10` is integer division: 1 to 10 cards give 0 extra rows, 11 to
				// 20 give 1, and 21 to 30 give 2, each lifting these items by 7% of height.
				botones[4].setY(GlobalBean.getDim().botonesHeight - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				botones[2].setY(GlobalBean.getDim().botonesHeight - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				botones[3].setY(GlobalBean.getDim().botonesHeight - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				botones[5].setY(GlobalBean.getDim().botonesHeight - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				botones[6].setY(GlobalBean.getDim().botonesHeight - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				botones[7].setY(GlobalBean.getDim().botonesHeight - botones[4].getBitmap().getHeight() - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				// With three players, score marker 4 of the extra list sits above seat 0's hand,
				// so it and `puntosY_0` in the shared dimension move with the rows.
				if(NUM_JUG == 3){
					int widthCard = (int) ((BitmapFactory.decodeResource(res, R.drawable.bastos10_c).getWidth())*0.8);
					cartas_mesa[NUM_JUG].get(4).setY(newdim.cartas_puntosY_0 - widthCard - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
					newdim.puntosY_0 = cartas_mesa[NUM_JUG].get(4).getY() + newdim.percentHeight(1);
				}
				bocadillos[0].setY(GlobalBean.getDim().percentHeight(65) - Math.round((num_cartas-1)/10) * newdim.percentHeight(7));
				if(tableroview instanceof TableroOnlineView ){
					((TableroOnlineActivity) tableroview.getContext()).setBadgeY(tableroview.dim.percentHeight(29.5f) + (Math.round((num_cartas-1)/10) - 1) * newdim.percentHeight(7));
					if(((TableroOnlineActivity) tableroview.getContext()).badge.isShown() )
						((TableroOnlineActivity) tableroview.getContext()).reloadBadge();
				}
			
				// Positions are already assigned, so sorting by coordinate changes only the list
				// order, not where each card is drawn.
				Collections.sort(cartas_mesa[jugador], new PintaComparator0());
				break;
			case 1:
				if(NUM_JUG == 2)
					Collections.sort(cartas_mesa[jugador], new PintaComparator2());
				else
					Collections.sort(cartas_mesa[jugador], new PintaComparator1());
				break;	
			case 2:
				Collections.sort(cartas_mesa[jugador], new PintaComparator2());
				break;	
			case 3:
				Collections.sort(cartas_mesa[jugador], new PintaComparator3());
				break;	
			default:
				break;
		}
		
	}
	
	/**
	 * When the sort option is on, orders the hand by `Carta.compareTo` before layout, so the new
	 * positions follow that order; otherwise the current list order keeps its positions.
	 */
	public void ordena_baraja(int jugador){
		if(ConfiguracionManager.getOrdenar(tableroview.getContext()))
			Collections.sort(cartas_mesa[jugador], new OrdenComparator());
		reorganiza_baraja(jugador);
	}

	/**
	 * Always plays the shake animation; the device vibrates for 100 ms only when the music setting
	 * is on.
	 */
	public void vibra() {
		Animation animacion = AnimationUtils.loadAnimation(
				tableroview.getContext(), R.anim.shake);
		tableroview.startAnimation(animacion);//Empezamos la animación
		if (ConfiguracionManager.getMusic(tableroview.getContext())) {
			Vibrator vibrator = (Vibrator) tableroview.getContext()
					.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
		}
	}
	
	public class OrdenComparator implements Comparator<Carta> {
		
        public int compare(Carta carta, Carta carta2) {
        	return carta.compareTo(carta2);
        }
	}
	
	/**
	 * Orders cards by ascending Y; the next three comparators do ascending X, descending Y and
	 * descending X, matching each seat's orientation.
	 */
	public class PintaComparator0 implements Comparator<Carta> {
				
		        public int compare(Carta carta, Carta carta2) {
		        	int ret = 0;
		        	if(carta.getY() > carta2.getY())
		        		ret = 1;
		        	else
		        	if(carta.getY() < carta2.getY())
		        		ret = -1;
		        	else	        		
		        		ret = 0;

		        	return ret;
		        }
	}
		
	public class PintaComparator1 implements Comparator<Carta> {
		
        public int compare(Carta carta, Carta carta2) {
        	int ret = 0;
        	if(carta.getX() > carta2.getX())
        		ret = 1;
        	else
        	if(carta.getX() < carta2.getX())
        		ret = -1;
        	else	        		
        		ret = 0;

        	return ret;
        }
	}

	public class PintaComparator2 implements Comparator<Carta> {
		
        public int compare(Carta carta, Carta carta2) {
        	int ret = 0;
        	if(carta.getY() > carta2.getY())
        		ret = -1;
        	else
        	if(carta.getY() < carta2.getY())
        		ret = 1;
        	else
        		ret = 0;
        	
        	return ret;
        }
	}

	public class PintaComparator3 implements Comparator<Carta> {
		
        public int compare(Carta carta, Carta carta2) {
        	int ret = 0;
        	if(carta.getX() < carta2.getX())
        		ret = 1;
        	else
        	if(carta.getX() > carta2.getX())
        		ret = -1;
        	else	        		
        		ret = 0;
        	return ret;
        }
	}

	public int getJugada() {
		return jugada;
	}

	public void setJugada(int jugada) {
		this.jugada = jugada;
	}

	public int getTurno() {
		return turno;
	}

	public void setTurno(int turno) {
		this.turno = turno;
	}
	
	public void plusCont(){
		this.cont++;
	}
	
	/**
	 * Caps the countdown at the move time: with `segundos` 45 and `tiempoMovimiento` 30, it
	 * reports 30.
	 */
	public int getSegundos() {
		return segundos > getTiempoMovimiento()  ? getTiempoMovimiento() :  segundos;
	}

	public void setSegundos(int segundos) {
		this.segundos = segundos;
	}
	
	public void minusSegundos() {
		segundos--;
	}
	
	/**
	 * Returns the index of the first card in the seat's hand with this suit and number, or -1 when
	 * none matches.
	 */
	public int buscaCarta(int jug, int palo, int numero){
		int ret = -1;
        int i = 0;
		for(i=0; i<cartas_mesa[jug].size(); i++){
        	Carta c = cartas_mesa[jug].get(i);
    		if(c.getNumero() == numero && c.getPalo() == palo)
    			break;
        }
		if(i<cartas_mesa[jug].size())
			ret = i;
		return ret;
	}
	
	protected int ganador_partida;

	public int getGanadorPartida() {
		return ganador_partida;
	}

	public void setGanadorPartida(int ganador_partida) {
		this.ganador_partida = ganador_partida;
	}
	
	public int getPaloLista(int i){
		return lista[i].getPalo(); 
	}
	
	public int getNumeroLista(int i){
		return lista[i].getNumero(); 
	}
	
	public int getNUM_JUG() {
		return NUM_JUG;
	}

	public void setNUM_JUG(int nUM_JUG) {
		NUM_JUG = nUM_JUG;
	}

	public int getMano() {
		return mano;
	}

	public void setMano(int m) {
		this.mano = m;
	}

	public void calculaPuntos(){
		
	}
	
	/**
	 * Next seat in play order, wrapping: with three players, seat 2 is followed by seat 0.
	 */
	protected int calculaTurnoPlus()
	{
		int turno_plus = this.turno;
		if(NUM_JUG > 0)
		{
			if(turno_plus == NUM_JUG - 1)
				turno_plus = 0;
			else
				turno_plus++;
		}

		return turno_plus;
	}
	
	/**
	 * Previous seat for any given seat, wrapping seat 0 to `NUM_JUG-1`; unlike the overload below,
	 * it does not skip inactive seats.
	 */
	public int calculaTurnoMinus(int turnopuntos)
	{
		int turno_ant = turnopuntos;

		if(turno_ant == 0)
			turno_ant = NUM_JUG-1;
		else
			turno_ant--;

		return turno_ant;
	}
	
	/**
	 * Steps back from `turno` until it reaches a seat that is neither "EXPIRED" nor "RENDIDO". If
	 * all seats are inactive, the NUM_JUG steps wrap back to `turno` itself.
	 */
	public int calculaTurnoMinus()
	{
		int turno_ant = this.turno;
		
	    for(int i=0; i<NUM_JUG; i++)
	    {
		    if(turno_ant == 0)
			    turno_ant = NUM_JUG-1;
		    else
			    turno_ant--;	
		    
		    if(!estadoJugador[turno_ant].equals("EXPIRED") && !estadoJugador[turno_ant].equals("RENDIDO"))
		    	break;
	    }
		
		return turno_ant;
	}

	/**
	 * Returns true with roughly `verdad` percent probability: the draw is 1 to 100, so 30 succeeds
	 * on 1 to 30, 0 never succeeds and 100 always does.
	 */
	protected boolean calculaProbabilidad(int verdad)
	{
		Random rnd = new Random();
		int num_rnd = rnd.nextInt(100) + 1;
		boolean ret;
		if(num_rnd <= verdad)
			ret = true;
		else 
			ret = false;
		return ret;
	}
  
	/**
	 * Recomputes the seat's pending declaration from its hand. For seat 0, while it or its partner
	 * leads and it has the turn, it also switches and enables the declaration buttons.
	 */
	public void compruebaCante(int jugador){
		// Row is the suit and column 0 or 1 records holding number 8 or 9; only those two columns
		// are ever used.
		boolean matrizCantes[][] = new boolean[4][NUM_JUG]; 
		cante[jugador] = -1;
		
		for(int i=0; i<cartas_mesa[jugador].size(); i++){
			if(cartas_mesa[jugador].get(i).getNumero() == 8)
				matrizCantes[cartas_mesa[jugador].get(i).getPalo()][0] = true;
			if(cartas_mesa[jugador].get(i).getNumero() == 9)
				matrizCantes[cartas_mesa[jugador].get(i).getPalo()][1] = true;
		}
		
		// Number 8 or 9 held in all four suits sets the special value 5, unless this seat has
		// already declared.
		for(int i=0; i<2 ; i++){
			if(matrizCantes[0][i] && matrizCantes[1][i] && matrizCantes[2][i] && matrizCantes[3][i]){
				if(!jugadorCantado[jugador])
					cante[jugador] = 5;
			}	
		}
		
		if(jugador == 0 && isTuManoOCompi(0) && turno == 0){
			if(cante[jugador] == 5){
				botones[4].setTipo(7);
				botones[4].setEnable(true);
				if(!toastCante){
					toastCante = true;
				}		
			}else{
				botones[4].setTipo(4);
			}
		}
		
			
		// Each undeclared suit holding both 8 and 9 overwrites the pending value, so the last one
		// found wins unless the trump suit matches, which stops the loop. Example: pairs in suits
		// 0 and 2 with trump suit 1 give 2; with trump suit 0, the result is 0.
		for(int i=0; i<4 ; i++){
			if(matrizCantes[i][0] && matrizCantes[i][1] && !yaCantados[i] && cante[jugador] != 5){
				cante[jugador] = i;
				if(jugador == 0 && isTuManoOCompi(0) && turno == 0){ 
					// In a two-player game declarations are offered only while the deck still has
					// cards (`cont` below 39).
					if((cont < 39 && NUM_JUG==2) || NUM_JUG > 2 ){
						if(!toastCante){
							tableroview.cm.getAyuda();
							toastCante = true;
						}		
						botones[4].setEnable(true);
						botones[5].setEnable(false);
						// A trump-suit declaration uses button 5 instead of button 4.
						if(i == vida.getPalo()){
							botones[4].setEnable(false);
							botones[5].setEnable(true);
							break;
						}
					}else{
						botones[4].setEnable(false);
						botones[5].setEnable(false);
					}
						
				}
				if(i == vida.getPalo())
					break;
			}
		}
		
		// Nothing to declare: both buttons go back to their default type and are disabled.
		if(cante[jugador] == -1 && jugador == 0){
			botones[4].setTipo(4);
			botones[5].setTipo(5);
			botones[4].setEnable(false);
			botones[5].setEnable(false);
		}
	}

	/**
	 * Below four players only the leading seat qualifies; with four, seats 0 and 2 form one team
	 * and 1 and 3 the other, so either partner of the leader qualifies.
	 */
	private boolean isTuManoOCompi(int jugador) {
		boolean ret;
		if(NUM_JUG < 4){
			if(mano == jugador)
				ret = true;
			else
				ret = false;
		}else
		if(((mano == 0 || mano == 2) && (jugador == 0 || jugador == 2)) ||
		   ((mano == 1 || mano == 3) && (jugador == 1 || jugador == 3)))
			ret = true;
		else
			ret = false;
		return ret;
	}

	/**
	 * Hides every bubble, then shows only the given seat's bubble; passing -1 hides them all and
	 * also clears their colours.
	 */
	public void pintaBocadillo(int jugador, String texto, boolean texto_little, Paint color){

		for(int i=0; i<4; i++){
			bocadillos[i].setVisible(false);
			
			if(jugador == -1)
				bocadillos[i].setColor(null);
		}
			
		if(jugador != -1){
			bocadillos[jugador].setColor(color);
			bocadillos[jugador].setVisible(true);
			bocadillos[jugador].setTexto(texto);
			bocadillos[jugador].setTexto_little(texto_little);
		}
		
	}

	/**
	 * Replaces a seat's hand with cards parsed from "N#i p n#i p n#...", the format that
	 * `getCartas` produces: a count, then per card an index (ignored), a suit and a number.
	 * Example: "2#0 1 5#1 3 9#" yields suit 1 number 5 and suit 3 number 9. The local array
	 * shadows the deck field, so the deck is not touched.
	 */
	public void reparte(int jugador, String cartas, boolean pluscont)
	{
		int y = 0;
		int x = 0;
		int deltax = 0;
		int deltay = 0;
		int tamano = -1;
		boolean rotate = false;
		boolean dorso = true;
		
		cartas_mesa[jugador].clear();
		
		switch (jugador) {
			case 0:
				y = newdim.cartasPosY[0];
				x = newdim.cartasPosX[0];
				deltax = newdim.cartasDeltaX[0];
				deltay = newdim.cartasDeltaY[0];
				dorso = false;
				tamano = 0;
				break;
			case 1:
				if(NUM_JUG == 2){
					y = newdim.cartasPosY[2];
					x = newdim.cartasPosX[2];
					deltax = newdim.cartasDeltaX[2];
					deltay = newdim.cartasDeltaY[2];
				}else{
					y = newdim.cartasPosY[1];
					x = newdim.cartasPosX[1];
					deltax = newdim.cartasDeltaX[1];
					deltay = newdim.cartasDeltaY[1];
					rotate = true;
				}
				break;
			case 2:
				y = newdim.cartasPosY[2];
				x = newdim.cartasPosX[2];
				deltax = newdim.cartasDeltaX[2];
				deltay = newdim.cartasDeltaY[2];
				break;
			case 3:
				y = newdim.cartasPosY[3];
				x = newdim.cartasPosX[3];
				deltax = newdim.cartasDeltaX[3];
				deltay = newdim.cartasDeltaY[3];
				rotate = true;
				break;
			default:
				break;
		}

		String[] listacartas = cartas.split("#");
		// The count decides how many tokens are read; a count larger than the number of tokens
		// fails with an index exception.
		int num_cartas = Integer.parseInt(listacartas[0]);
		
		TuplaCarta[] lista = new TuplaCarta[num_cartas + 1];
		
		for(int i=1; i<=num_cartas; i++)
		{
			String[] valores = listacartas[i].split(" ");
			if(i<=num_cartas)
			{
				lista[i] = new TuplaCarta();
				lista[i].setPalo(Integer.parseInt(valores[1]));
				lista[i].setNumero(Integer.parseInt(valores[2]));
				Carta c = new Carta(res, lista[i].getPalo(), lista[i].getNumero(), i*deltax + x, i*deltay + y, dorso, rotate);
				
				c.setTamano(tamano);

				// Cards of expired or resigned seats are kept in the hand but hidden, and seat 0's
				// declaration buttons are switched off.
				if(estadoJugador[jugador].contains("EXPIRED") || estadoJugador[jugador].contains("RENDIDO")){
					c.setVisible(false);
					if(jugador == 0){
						botones[4].setEnable(false);
						botones[5].setEnable(false);
					}
				}
				cartas_mesa[jugador].add(c);
				
				GlobalBean.d("reparte: jugador:" + Integer.toString(jugador) + "carta:"+ Integer.toString(i) + " cont: " + cont);
				// `cont` advances only when asked, so a state restore can rebuild hands without
				// moving the deck position.
				if(pluscont) plusCont();
			}
		}
		
		ordena_baraja(jugador);

		if(jugador == 0){
			recorreIntercambio(jugador);
		}
	}
	
	/**
	 * Fills the centre from a JSON array of {ID, PALO, NUMERO}, as written by `getCartasCentro`.
	 * IDs are absolute seats and `pos` is the local seat, so `transformaPos` makes them local:
	 * with four players, pos 2 and ID 1 give -1, which becomes seat 3.
	 */
	public void reparteCentro(String cartas, int pos) {

		JSONArray cartascentro;
		try {
			cartascentro = new JSONArray(cartas);

			for(int i = 0; i<NUM_JUG;i++){
				this.carta_centro[i] = null;
			}
			
			for(int i = 0;i<cartascentro.length(); i++ ){
				JSONObject cartacentro = cartascentro.getJSONObject(i);
				int jugador = transformaPos(cartacentro.getInt("ID") - pos,NUM_JUG);
				this.carta_centro[jugador] = new Carta(res,cartacentro.getInt("PALO"),cartacentro.getInt("NUMERO"),0,0);
				this.carta_centro[jugador].setDorso(false);

				this.carta_centro[jugador].setX(this.rect[jugador].centerX());
				this.carta_centro[jugador].setY(this.rect[jugador].centerY());
				
				if(NUM_JUG > 2){
					if(jugador == 1 || jugador  == 3){
						this.carta_centro[jugador].setRotate(true);
					}
				}
			}
			
		} catch (JSONException e) {
			// On malformed JSON the centre keeps whatever was filled before the error.
			e.printStackTrace();
		}

	}
	
	/**
	 * Deals `num_cartas` from the deck at `cont`, advancing it once per card, so repeated calls
	 * take consecutive deck slots. The first card sits at the seat's base position and the rest
	 * are offset by one step each before `ordena_baraja` relays them.
	 */
	public void reparte(int jugador, int num_cartas) {
		int y = 0;
		int x = 0;
		int deltax = 0;
		int deltay = 0;
		int tamano = -1;
		boolean rotate = false;
		boolean dorso = true;
		
		switch (jugador) {
        case 0:
        	y = newdim.cartasPosY[0];
        	x = newdim.cartasPosX[0];
        	deltax = newdim.cartasDeltaX[0];
        	deltay = newdim.cartasDeltaY[0];
        	dorso = false;
        	tamano = 0;
            break;
        case 1:
        	if(NUM_JUG == 2){
        		y = newdim.cartasPosY[2];
        		x = newdim.cartasPosX[2];
        		deltax = newdim.cartasDeltaX[2];
            	deltay = newdim.cartasDeltaY[2];
        	}else{
        		y = newdim.cartasPosY[1];
        		x = newdim.cartasPosX[1];
        		deltax = newdim.cartasDeltaX[1];
            	deltay = newdim.cartasDeltaY[1];
        		rotate = true;
        	}
            break;
        case 2:
        	y = newdim.cartasPosY[2];
        	x = newdim.cartasPosX[2];
        	deltax = newdim.cartasDeltaX[2];
        	deltay = newdim.cartasDeltaY[2];
            break;
        case 3:
        	y = newdim.cartasPosY[3];
        	x = newdim.cartasPosX[3];
	    deltax = newdim.cartasDeltaX[3];
        	deltay = newdim.cartasDeltaY[3];
            rotate = true;
            break;
        default:
            break;
		}
		
		for(int i=0; i<num_cartas; i++) {
			
			Carta c = new Carta(res, getPaloLista(getCont()), 
					getNumeroLista(getCont()), 
					i*deltax + x, i*deltay + y, dorso, rotate);
			
			c.setTamano(tamano);
			cartas_mesa[jugador].add(c);
			GlobalBean.d("reparte: jugador:" + Integer.toString(jugador) + "carta:"+ Integer.toString(i) + " cont: " + cont);
			
			plusCont();
		}
		ordena_baraja(jugador);
		
		if(jugador == 0){
			recorreIntercambio(jugador);
		}
		
		System.gc();
	}
	
	/**
	 * Looks for any card in the seat's hand that allows a trump exchange. If one exists, the trump
	 * card starts blinking once, restarting the blink thread if it has stopped; if none exists,
	 * the blink is cleared.
	 */
	public void recorreIntercambio(int jugador){
		boolean enc = false;
		int i = 0;
		for(i=0; i<cartas_mesa[jugador].size();i++){
			if(compruebaIntercambio(jugador, i)){
				enc = true;
				if(!pdteIntercambio){
					if(parpadeaThread == null || !parpadeaThread.isRunning()){
						parpadeaThread = new ParpadeaThread(tableroview);
				    	parpadeaThread.setRunning(true);
				    	parpadeaThread.start();
				    }
					
					List<Carta> cartas =  new LinkedList<Carta>();			
					cartas.add(vida);
					parpadeaThread.clearCartas();
					parpadeaThread.addCartas(cartas);
					pdteIntercambio = true;
				}
				break;
			}
		}
		
		if(!enc){
			pdteIntercambio = false;
			parpadeaThread.clearCartas();
		}
		
	}
	
	/**
	 * True when the card at index `i` can be swapped for the trump card: two players with cards
	 * left in the deck, or three players, and the seat both leads and has the turn. The card must
	 * be of the trump suit; which number qualifies depends on whether the deck's slot 39 is worth
	 * points (number 6) or not (number 1).
	 */
	public boolean compruebaIntercambio(int jugador, int i){
	
		ValoresBaraja vb = new ValoresBaraja();
		boolean result = false;
		
			if(((cont < 39 && NUM_JUG==2) || NUM_JUG==3) && cartas_mesa[jugador].get(i).getPalo() == vida.getPalo() &&
				this.mano == jugador &&
				turno == jugador ){
				if(vb.getPuntos(getPaloLista(39), getNumeroLista(39)) > 0 && cartas_mesa[jugador].get(i).getNumero() == 6)
					result = true;
				else if(vb.getPuntos(getPaloLista(39), getNumeroLista(39)) == 0 && cartas_mesa[jugador].get(i).getNumero() == 1)
					result = true;
				else result = false;
				
			}
		return result;		
	}
		
	/**
	 * Performs the exchange: the hand card becomes the new trump card, placed per player count as
	 * in `enbarajaPost`, and the old trump card joins the hand, face down for other seats.
	 * Afterwards it stops the blink, shows a bubble, relays the hand and rescans seat 0.
	 */
	public void intercambia(int jugador, int i, boolean envia) {
		boolean esPosibleInter = compruebaIntercambio(jugador, i);
		if(esPosibleInter && this.mano == jugador &&
				turno == jugador ){
			soundManager.playSound(SoundManager.MOVER_CARTA);
			Carta vida_aux = vida;
			this.vida = new Carta(res, 
					cartas_mesa[jugador].get(i).getPalo(), 
					cartas_mesa[jugador].get(i).getNumero(), 0, 0);
			vida.setRotate(true);
			if(NUM_JUG == 2){
				if(getCont() < 39 && tableroview.getVidaVisible()){
					vida.setX(newdim.vidaX);
					vida.setY(newdim.vidaY);
				}else
				if(getCont() >= 39 && tableroview.getVidaVisible()){
					vida.setRotate(false);
					vida.setX(newdim.rect_aux_2.centerX());
					vida.setY(newdim.rect_aux_2.centerY());
				}
			}else
			if(NUM_JUG == 3){
				vida.setRotate(false);
				vida.setX(newdim.rect_aux_2.centerX());
				vida.setY(newdim.rect_aux_2.centerY());
			}else
			if(NUM_JUG == 4){
				vida.setRotate(false);
				vida.setTamano(-1);

				int widhtCard = BitmapFactory.decodeResource(
						res, R.drawable.bastos10_c).getWidth();
				vida.setX(newdim.rect_aux_contiene.right - widhtCard/2);
				vida.setY(newdim.cartas_puntosY_1 + newdim.percentHeight(12));
			}
			
			cartas_mesa[jugador].remove(i);
			
			if((jugador == 1 && NUM_JUG > 2) || jugador == 3)
				vida_aux.setRotate(true);
			else
				vida_aux.setRotate(false);
			
			if(jugador > 0){
				vida_aux.setDorso(true);
				vida_aux.setTamano(-1);
			}
			
			cartas_mesa[jugador].add(vida_aux);
			
			// Slot 39 must follow the new trump card, because `compruebaIntercambio` and
			// `enbarajaPost` read the trump card from it.
			lista[39].setNumero(vida.getNumero());
			lista[39].setPalo(vida.getPalo());
			GlobalBean.d("intercambia() Jugador: " + 
					Integer.toString(jugador) + " i: " + Integer.toString(i));

			if(parpadeaThread != null){
				pdteIntercambio = false;
				parpadeaThread.clearCartas();
			}
									
			pintaBocadillo(jugador, "Cambio vida", false, getColor(vida.getPalo()));
			
			reorganiza_baraja(jugador);
			tableroview.postInvalidate();

			if(jugador == 0){
				recorreIntercambio(jugador);
			}
			
		}
	}
	
	
	/**
	 * Builds a random deck: each of the 40 suit/number pairs (suits 0 to 3, numbers 0 to 9) goes
	 * into a random slot not yet marked listada. The array is then shuffled again and copied into
	 * fresh entries before `enbarajaPost` sets up the trump card and markers.
	 */
	public void enbaraja(){
		
		Random rnd = new Random();

		for(int i=0; i<4; i++)
		{
			for(int j=0; j<10; j++)
			{
				boolean sigue = true;
				while(sigue)
				{
					int num_rnd = rnd.nextInt(40);
					if(!lista[num_rnd].isListada())
					{
						lista[num_rnd].setListada(true);
						lista[num_rnd].setPalo(i);
						lista[num_rnd].setNumero(j);
						sigue = false;
					}
				}
			}
		}

		// `Arrays.asList` is backed by `lista`, so the shuffle reorders the array itself and the
		// loop copies each entry in its new order.
		List<TuplaCarta> list = Arrays.asList(lista);
		Collections.shuffle(list);
		Iterator<TuplaCarta> iter = list.iterator();
		int i=0;
		while (iter.hasNext()) {
			TuplaCarta c = iter.next();
			lista[i] = new TuplaCarta();
			lista[i].setPalo(c.getPalo());
			lista[i].setNumero(c.getNumero());
			i++;
		}
		
		enbarajaPost();
	}
	
	/**
	 * Picks a random seat as both first turn and leader, sets the cards per hand and the trick
	 * count, and deals consecutively from the deck.
	 */
	public void calculaTurno(){
		
		Random rnd = new Random();
		turno = rnd.nextInt(NUM_JUG);
		mano = turno;
		
		int num_cartas = 0;
		
		switch (NUM_JUG) {
	        case 2:
	        	// Two players: 16 cards dealt, `cont` at 16 and 20 tricks; four players: all 40
	        	// dealt and 10 tricks.
	        	num_cartas = 8;
	        	numjugadas = 20;
	        	break;
	        case 3:
	        	num_cartas = 13;
	        	numjugadas = 13;
	        	break;
	        case 4:
	        	num_cartas = 10;
	        	numjugadas = 10;
	        	break;
	        default:
	            break;
		}
		
		for(int i=0; i<NUM_JUG; i++){
			reparte(i, num_cartas);
		}

		// Three players take 39 cards, leaving only slot 39, the trump card; moving `cont` to 40
		// makes `roba` draw nothing afterwards.
		if(NUM_JUG == 3)cont++;

	}

	public int getTiempoMovimiento() {
		return tiempoMovimiento;
	}

	public void setTiempoMovimiento(int tiempoMovimiento) {
		this.tiempoMovimiento = tiempoMovimiento;
	}

	private String asistir = "";
	
	/**
	 * Called after each card played. If the next seat is not the leader, it passes the turn and
	 * recomputes playable cards. Otherwise the trick is complete: the winner leads next, collects
	 * the trick's points with an animation, and on the last trick gets 10 extra points and the
	 * game ends.
	 */
	public void siguienteTurno() {
		if(calculaTurnoPlus() != mano){
			turno = calculaTurnoPlus();
			calculaMovibles();
		}else{
			tableroview.paraTiempo();
			ganador = calculaGanador();
			turno = ganador;
			mano = ganador;
			ganaBaza[ganador] = true;
			thread = new NumeroThread(tableroview, ganador, NUM_JUG);
			numero[ganador].setNumero(sumaPuntos(ganador));
			thread.setRunning(true);
			thread.start();
			todosMovible(turno);
			if(jugada < numjugadas){
				jugada++;
				setMueveAndroid(false);
			}else if(jugada == numjugadas){
				setMueveAndroid(false);
				// The 10 points for the last trick are added at once; the thread below only delays
				// their popup.
				sumaPuntos(ganador, 10);
				// Muestra las 10 de últimas cuando termina la animación de la baza
				Thread t = new Thread(){
					// Waits 3 s, then spins until the trick's popup thread stops, so the "+10"
					// popup never overlaps it.
					public void run(){
						try {
							Thread.sleep(3000);
							while(Partida.this.thread.getRunning()){}
							Partida.this.thread = new NumeroThread(Partida.this.tableroview, Partida.this.ganador,
									Partida.this.NUM_JUG);
							Partida.this.numero[Partida.this.ganador].setNumero(10);
							Partida.this.thread.setRunning(true);
							Partida.this.thread.start();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
				calculaGanadorPartida(ganador);
				setEsFinal(true);
				tableroview.finalPartida(0);
			}
		}
		// Every turn change hides all bubbles.
		pintaBocadillo(-1, "", false, newdim.p_bocadillo);
		if(turno == 0){
			botones[2].setEnable(true);
			// With four players, seat 0's declarations are rechecked at the start of its turn
			// after the first trick, since there is no draw to trigger `compruebaCante`.
			if(NUM_JUG == 4 && jugada > 1)
				compruebaCante(0);
		}else
			botones[2].setEnable(false);
		mueveJugador();
	}
	/**
	 * Empty here; `siguienteTurno` calls it last, so any override runs after the turn and scores
	 * are updated.
	 */
	public void mueveJugador() {}
	public boolean esFinal() {
		return esFinal;
	}
	public void setEsFinal(boolean esFinal) {
		this.esFinal = esFinal;
	}

	public int getDifficulty() {
		return -1;
	}

	/**
	 * Wraps a seat offset by one lap only: with four players, -1 becomes 3 and 5 becomes 1. Inputs
	 * must lie between -NUM_JUG and 2*NUM_JUG-1.
	 */
	public static int transformaPos(int pos, int NUM_JUG) {
		int ret = pos;
		if(pos < 0) ret = pos + NUM_JUG; else if(pos > NUM_JUG - 1) ret = pos - NUM_JUG;
		return ret;
	}

	public boolean isMueveAndroid() {
		return mueveAndroid;
	}

	public void setMueveAndroid(boolean mueveAndroid) {
		this.mueveAndroid = mueveAndroid;
	}

	public boolean turnoIsLast() {
		return turno == NUM_JUG - 1;
	}

	/**
	 * For the current turn's hand, returns {most frequent number, its count}. Ties keep the lowest
	 * number because of the strict comparison, and an empty hand gives {-1, 0}.
	 */
	public int[] cuentaCartas() {
		int max = 0;
		int numero_max = -1;
    	int[] lista_numeros = new int[10];
    	for(int i=0; i<10; i++)
    		lista_numeros[i] = 0;
    		
    	int[] ret = new int[2];
    	
    	for(int i=0; i<cartas_mesa[turno].size(); i++)
    	{
	    	Carta c_comp = cartas_mesa[turno].get(i);
	    	lista_numeros[c_comp.getNumero()]++;
    	}
    	
    	for(int i=0; i<10; i++)
    	{
    		if(lista_numeros[i] > max)
    		{
    			max = lista_numeros[i];
    			numero_max = i;
    		}
    	}

    	ret[0] = numero_max;
    	ret[1] = max;
    	
		return ret;
	}

	/**
	 * Returns `lista_cartas`, which this class only creates empty.
	 */
	public JSONObject mueveAndroid() {
		return this.lista_cartas;
	}

	public int getPuntos(int i) {
		return puntos[i];
	}

	public void setPuntos(int jugador, int puntos) {
		this.puntos[jugador] = puntos;
	}

	public void setPuntosObtenidos(int jugador, int puntos) {
		this.puntos_obtenidos[jugador] = puntos;
	}

	public int getPuntosObtenidos(int jugador) {
		return this.puntos_obtenidos[jugador];
	}

	public String getPlayerStatus(int jugador) {
		return this.estadoJugador[jugador];
	}
	
	public void setPlayerStatus(int jugador, String status) {
		this.estadoJugador[jugador] = status;
	}

	public void finalPartidaRendirse() {
		
	}

	public void enviaRefrescaTiempo() {
		
	}

	public boolean isPrivada() {
		return privada;
	}

	public void setPrivada(boolean privada) {
		this.privada = privada;
	}

	public void setCont(int contador) {
		this.cont = contador;
	}

	protected int numjugadas;
	
	public int getNumJugadas() {
		return numjugadas;
	}

	public void setNumJugadas(int numJugadas) {
		this.numjugadas = numJugadas;
	}

	/**
	 * Rebuilds the deck from 40 "#"-separated "i p n" tokens, reading suit and number and ignoring
	 * the index, then sets up the trump card and markers.
	 */
	public void enbaraja(String listaString) {
				String[] listacartas = listaString.split("#");

				for(int i=0; i<40; i++)
				{
					String[] valores = listacartas[i].split(" ");
					lista[i] = new TuplaCarta();
					lista[i].setPalo(Integer.parseInt(valores[1]));
					lista[i].setNumero(Integer.parseInt(valores[2]));
				}
				
				for(int i=0; i<6; i++)
				{
					String[] valores = listacartas[i].split(" ");
					lista[i] = new TuplaCarta();
					GlobalBean.d(listacartas[i]);
					lista[i].setPalo(Integer.parseInt(valores[1]));
					lista[i].setNumero(Integer.parseInt(valores[2]));
				}
				
				enbarajaPost();
				
				GlobalBean.d("Fin enbaraja");
	}
	
	/**
	 * Creates the trump card from slot 39 and places it by player count: in the side slot while
	 * two-player cards remain, otherwise centred in `rect_aux_2`, or next to the score area with
	 * four players. Then it appends the seven deck and score-marker cards to the extra list. It
	 * writes several marker positions back into the shared `Dimension`, which other layout code
	 * reads.
	 */
	private void enbarajaPost(){
		this.vida = new Carta(res, lista[39].getPalo(), lista[39].getNumero(), 0, 0);
		vida.setRotate(true);
		int widthCard = (int) ((BitmapFactory.decodeResource(
				res, R.drawable.bastos10_c).getWidth())*0.8);
		int heightCard = (int) ((BitmapFactory.decodeResource(
				res, R.drawable.bastos10_c).getHeight())*0.8);
		if(NUM_JUG == 2){
			if(getCont() < 39 && tableroview.getVidaVisible()){
				vida.setX(newdim.vidaX);
				vida.setY(newdim.vidaY);
			}else
				if(getCont() >= 39 && tableroview.getVidaVisible()){
					vida.setRotate(false);
					vida.setX(newdim.rect_aux_2.centerX());
					vida.setY(newdim.rect_aux_2.centerY());
			}
		}else
			if(NUM_JUG == 3){
				vida.setRotate(false);
				vida.setX(newdim.rect_aux_2.centerX());
				vida.setY(newdim.rect_aux_2.centerY());
			}else
				if(NUM_JUG == 4){
					vida.setRotate(false);
					vida.setTamano(-1);
					
					int widhtCard = BitmapFactory.decodeResource(
							res, R.drawable.bastos10_c).getWidth();
					vida.setX(newdim.rect_aux_contiene.right - widhtCard/2);
					vida.setY(newdim.cartas_puntosY_1 + newdim.percentHeight(12));

					// With four players, the trump card's outline rect is 80% of the card bitmap
					// plus a 2-unit margin on each side.
					newdim.rect_aux_4.set(vida.getX()-widthCard/2 - newdim.escala(2), vida.getY()-heightCard/2 - newdim.escala(2), 
							vida.getX()+widthCard/2 + newdim.escala(2), vida.getY()+heightCard/2 + newdim.escala(2));
					
				}		
	
		
		// `get(i)` assumes the extra list was empty before this loop, so that index `i` is the
		// card just added.
		for(int i=0; i<7; i++)
		{
			cartas_mesa[NUM_JUG].add(new Carta(res, 0, 0, 
					newdim.percentWidth(13.5f) + newdim.percentWidth(10.4375f) * i, newdim.percentHeight(17.708332f)));
			cartas_mesa[NUM_JUG].get(cartas_mesa[NUM_JUG].size()-1).setDorso(true);
			cartas_mesa[NUM_JUG].get(cartas_mesa[NUM_JUG].size()-1).setVisible(true);
			if(i<4){
				// Cards 0 to 3 form the deck pile, each shifted one pixel up and left to look
				// stacked.
				cartas_mesa[NUM_JUG].get(i).setX(newdim.rect_aux_2.centerX() - i*1);
				cartas_mesa[NUM_JUG].get(i).setY(newdim.rect_aux_2.centerY() - i*1);
			}
			else {
				cartas_mesa[NUM_JUG].get(i).setRotate(true);
				
				cartas_mesa[NUM_JUG].get(i).setX(newdim.cartas_puntosX);
				// Card 4 is seat 0's score marker, placed beside button 5 with four players or
				// near button 4 otherwise; its position becomes `cartas_puntosX` and `puntosY_0`.
				if(i==4) {
					if(NUM_JUG == 4 ){

						cartas_mesa[NUM_JUG].get(i).setX(botones[5].getX() + botones[5].getBitmap().getWidth() + widthCard/2);
						cartas_mesa[NUM_JUG].get(i).setY(newdim.y_0 - heightCard);
					}else{
						cartas_mesa[NUM_JUG].get(i).setX(GlobalBean.getDim().percentWidth(13.03f) + botones[4].getBitmap().getWidth()/2);
						cartas_mesa[NUM_JUG].get(i).setY(newdim.cartas_puntosY_0 - widthCard);
					}
					cartas_mesa[NUM_JUG].get(cartas_mesa[NUM_JUG].size()-1).setTamano(-1);
					
					newdim.cartas_puntosX = cartas_mesa[NUM_JUG].get(i).getX();
					newdim.puntosY_0 = cartas_mesa[NUM_JUG].get(i).getY() + newdim.percentHeight(1);
				} else
					if(i==5) {
						cartas_mesa[NUM_JUG].get(i).setX(GlobalBean.getDim().percentWidth(13.03f) + botones[4].getBitmap().getWidth()/2);
						cartas_mesa[NUM_JUG].get(i).setY(newdim.y_1 + heightCard + newdim.percentHeight(3));
						cartas_mesa[NUM_JUG].get(cartas_mesa[NUM_JUG].size()-1).setTamano(-1);
						
						if(NUM_JUG != 4)
							newdim.cartas_puntosX = cartas_mesa[NUM_JUG].get(i).getX();
						newdim.puntosY_1 = cartas_mesa[NUM_JUG].get(i).getY() + newdim.percentHeight(1);
					} else
						if(i==6) {
							cartas_mesa[NUM_JUG].get(i).setY(newdim.cartas_puntosY_0 - widthCard - newdim.percentHeight(7));
							cartas_mesa[NUM_JUG].get(i).setX(newdim.cartas_puntosX_1) ;
							cartas_mesa[NUM_JUG].get(cartas_mesa[NUM_JUG].size()-1).setTamano(-1);
							
							newdim.cartas_puntosX_1 = cartas_mesa[NUM_JUG].get(i).getX();
							if(NUM_JUG == 4)
								newdim.puntosY_1 = cartas_mesa[NUM_JUG].get(i).getY() + newdim.percentHeight(1);
							else
								newdim.puntosY_2 = cartas_mesa[NUM_JUG].get(i).getY() + newdim.percentHeight(1);
						}
			}
		}
	}

	/**
	 * Suits 0 to 3 map to their own colours; 5 and any other value share `p_puntos_rojo_t`.
	 */
	public Paint getColor(int cante){
		Paint result = new Paint();
				
		Dimension dim = GlobalBean.getDim();

		if(cante ==0)
			result = dim.p_puntos_verde_c;
		else if(cante ==1)
			result = dim.p_puntos_rojo_c;
		else if(cante ==2)
			result = dim.p_puntos_azul_c;
		else if(cante ==3)
			result = dim.p_puntos_amarillo_c;
		else if(cante ==5)
			result = dim.p_puntos_rojo_t;
		else
			result = dim.p_puntos_rojo_t;
		
		return result;
	}

	/**
	 * The leading space lets callers append the name directly: `canta` builds "+20 Copas" for suit
	 * 1. Values outside 0 to 3 and 5 give "".
	 */
	public String getNombrePalo(int cante){
		String result = "";
				
		if(cante == 0)
			result = " Bastos";
		else if(cante == 1)
			result = " Copas";
		else if(cante == 2)
			result = " Espadas";
		else if(cante == 3)
			result = " Oros";
		else if(cante == 5)
			result = " ";
		
		return result;
	}

	public boolean getGanaBaza(int jugador) {
		return this.ganaBaza[jugador];
	}

	/**
	 * Starts with the leader's card and walks the other seats in play order, taking a card only
	 * when it strictly beats the best so far. Every seat must have a card in `carta_centro`.
	 */
	public int calculaGanador() {
		int ret = 0;
		
		CartaComparator comparador = new CartaComparator(vida, carta_centro[mano]);
		ret = mano;
		int jug_plus = mano;
		for(int i=1; i<NUM_JUG; i++){
			jug_plus = calculaJugadorPlus(jug_plus);
			if(comparador.compare(carta_centro[jug_plus], carta_centro[ret]) > 0){
				ret = jug_plus;
			}
		}

		return ret;
	}

	/**
	 * Adds the points of all centre cards to the winner, or to both partners with four players,
	 * and returns the trick total for the popup. Example: cards worth 11, 0, 3 and 10 add 24 to
	 * seats 0 and 2 when seat 2 wins.
	 */
	public int sumaPuntos(int ganador){
		int ret = 0;
		if(NUM_JUG==4){
			if(ganador == 0 || ganador == 2)
			{
				for(int i=0; i<NUM_JUG; i++){
					puntos[0] = puntos[0] + carta_centro[i].getPuntos();
					puntos[2] = puntos[2] + carta_centro[i].getPuntos();
					ret = ret+carta_centro[i].getPuntos();
				}
			}
			else if(ganador == 1 || ganador == 3)
			{
				for(int i=0; i<NUM_JUG; i++){
					puntos[1] = puntos[1] + carta_centro[i].getPuntos();
					puntos[3] = puntos[3] + carta_centro[i].getPuntos();
					ret = ret+carta_centro[i].getPuntos();
				}
			}
		}else{
			for(int i=0; i<NUM_JUG; i++){
				puntos[ganador] = puntos[ganador] + carta_centro[i].getPuntos();
				ret = ret+carta_centro[i].getPuntos();
			}
		}
		
		return ret;
	}
		
	/**
	 * Within one suit, more points win and equal points fall back to the higher number, so it
	 * never returns 0 there. Across suits, trump beats everything and the led suit beats the rest;
	 * two off-suit cards compare as 0, so `calculaGanador` keeps the earlier one.
	 */
	public class CartaComparator implements Comparator<Carta> {
			
			public Carta cvida;
			public Carta cmano;
	
			public CartaComparator(Carta cvida, Carta cmano) {
				this.cvida = cvida;
				this.cmano = cmano;
			}
			
	        public int compare(Carta carta, Carta carta2) {
	        	int ret = 0;
	        	if(carta.getPalo() == carta2.getPalo()){
		        	if(carta.getPuntos() > carta2.getPuntos())
		        		ret = 1;
		        	else
		        	if(carta2.getPuntos() > carta.getPuntos())
		        		ret = -1;
		        	else			        	
			        	if(carta.getNumero() > carta2.getNumero())
			        		ret = 1;
			        	else
			        		ret = -1;
	        	}else
	        	if(carta.getPalo() == cvida.getPalo()){
	        		ret = 1;
	        	}else
		        	if(carta2.getPalo() == cvida.getPalo()){
		        		ret = -1;
		        	}else
			        	if(carta.getPalo() == cmano.getPalo()){
			        		ret = 1;
			        	}else
				        	if(carta2.getPalo() == cmano.getPalo()){
				        		ret = -1;
				        	}

	        	return ret;
	        }
		}

	/**
	 * The leader may play anything. Followers use the strict rules once the deck is exhausted
	 * (`cont` at least 39), or earlier when `asistir` is "AS"; "AV" uses the lighter rules, and
	 * any other value leaves every card playable.
	 */
	protected void calculaMovibles(){
		if(cont >= 39 && turno != mano) calculaMoviblesFase2(turno);
		else 
		if (turno == mano) todosMovible(turno);
		else
		if("AS".equals(asistir)) calculaMoviblesFase2(turno);
		else if("AV".equals(asistir)) calculaMoviblesFase1(turno);
		else todosMovible(turno);		
	}
	
	protected void todosMovible(int jugador){
		for(int i=0; i<cartas_mesa[jugador].size(); i++){
			cartas_mesa[jugador].get(i).setMovible(true);
		}
	}
		
	/**
	 * Strict following: a seat must play the led suit and beat the best card of it when it can.
	 * Without the led suit it must trump, beating any trump already played when it can. Only when
	 * it holds neither suit may it play anything.
	 */
	public void calculaMoviblesFase2(int jugador){
		Carta carta_mano = carta_centro[this.mano];
		Carta carta_vida = null;
		for(int i=0; i<cartas_mesa[jugador].size(); i++){
			cartas_mesa[jugador].get(i).setMovible(false);
		}

		int i = 0;
		boolean montar = true;

		//cartas ya jugadas en esta baza por los jugadores anteriores
		List<Carta> cartas_ant = new LinkedList<Carta>();		
		// `cartas_ant` collects the cards already played in this trick, walking back from the
		// current seat and stopping at the first seat that has not played.
		int turno_aux = calculaTurnoMinus(turno);

		for(int j=1; j<NUM_JUG && carta_centro[turno_aux] != null; j++, turno_aux = calculaTurnoMinus(turno_aux)){
			cartas_ant.add(carta_centro[turno_aux]);
		}
		
		//obtenemos si monta o no 
	    for(i=cartas_ant.size()-1; i >= 0; i+=-1){
	    	// Any played trump that is not of the led suit means the trick has been trumped;
	    	// following players then need not beat the led suit.
	    	if(cartas_ant.get(i).getPalo()!=carta_mano.getPalo() && cartas_ant.get(i).getPalo()==vida.getPalo()){
	    		montar = false;
	    		// the highest trump on the table is the one to beat
	    		if(carta_vida == null || esMayor(cartas_ant.get(i).getNumero(), 0, carta_vida.getNumero(), 0))
	    			carta_vida = cartas_ant.get(i);
	    	}
	    }
		
	    Carta carta_montar = carta_mano;
	    if(montar){
		    // Without a trump played, the card to beat is the highest card of the led suit; the
		    // last collected card is skipped because the loop starts from the leader's card.
		    for(i=0; i<cartas_ant.size()-1; i++){
		    	if(cartas_ant.get(i).getPalo()==carta_montar.getPalo() && 
		    	   esMayor(cartas_ant.get(i).getNumero(), 0, carta_montar.getNumero(), 0)){
		    		carta_montar = cartas_ant.get(i);
		    	}
		    }
	    }
	    
	    // Trick trumped, no card of the led suit and no trump higher than the best played: any
	    // card is allowed.
	    if(!montar && !hayDelPalo(jugador, carta_mano.getPalo(), -1) && carta_vida!=null && !hayDelPalo(jugador, carta_vida.getPalo(), carta_vida.getNumero()))
	    	todosMovible(jugador);
	    else{
	    	
			for(i=0; i<cartas_mesa[jugador].size(); i++){
				if(cartas_mesa[jugador].get(i).getPalo() == carta_mano.getPalo()){
					// With the led suit, a card is playable if it beats the target or the trick is
					// already trumped; if no led-suit card can beat the target, every led-suit
					// card is allowed.
					if((esMayor(cartas_mesa[jugador].get(i).getNumero(), 0, carta_montar.getNumero(), 0) &&
					  montar==true ) || (montar==false)){
						cartas_mesa[jugador].get(i).setMovible(true);
					}
					else if(!hayDelPalo(jugador, carta_montar.getPalo(), carta_montar.getNumero()))
						cartas_mesa[jugador].get(i).setMovible(true);
				}else
					if(cartas_mesa[jugador].get(i).getPalo() == vida.getPalo()){
						// A trump is allowed only without the led suit, and after a trump has been
						// played only if it beats that trump.
						if(!hayDelPalo(jugador, carta_mano.getPalo(), -1)){
							if(montar == false){
								if(esMayor(cartas_mesa[jugador].get(i).getNumero(), 0, carta_vida.getNumero(), 0))
									cartas_mesa[jugador].get(i).setMovible(true);
							}
							else {
								cartas_mesa[jugador].get(i).setMovible(true);
							}
						}
					}
					else{
						if(!hayDelPalo(jugador, carta_mano.getPalo(), -1) && 
								!hayDelPalo(jugador, vida.getPalo(), -1)){
							cartas_mesa[jugador].get(i).setMovible(true);
						}
					}
			}	    	
	    }
	
	}
	
	/**
	 * Lighter rules: only when the leader plays trump must the seat follow with trump, beating it
	 * when it can. Any other lead, or holding no trump, leaves every card playable.
	 */
	public void calculaMoviblesFase1(int jugador){
		Carta carta_mano = carta_centro[this.mano];
		Carta carta_vida = null;
		for(int i=0; i<cartas_mesa[jugador].size(); i++){
			cartas_mesa[jugador].get(i).setMovible(false);
		}

		int i = 0;
		boolean salevida = false;

		if(carta_mano.getPalo() == vida.getPalo()){
			carta_vida = carta_mano;
			salevida = true;
		}

	    if(!salevida || (salevida && !hayDelPalo(jugador, carta_vida.getPalo(), -1)))
	    	todosMovible(jugador);
	    else{
	    	
			for(i=0; i<cartas_mesa[jugador].size(); i++){
				if(cartas_mesa[jugador].get(i).getPalo() == carta_vida.getPalo()){
					if(esMayor(cartas_mesa[jugador].get(i).getNumero(), 0, carta_vida.getNumero(), 0)){
						cartas_mesa[jugador].get(i).setMovible(true);
					}
					else if(!hayDelPalo(jugador, carta_vida.getPalo(), carta_vida.getNumero()))
						cartas_mesa[jugador].get(i).setMovible(true);
				}
			}	    	
	    }

	}
	
	/**
	 * Compares suit first and then, within a suit, points from `ValoresBaraja`, with equal points
	 * falling back to the higher number. Every caller passes 0 for both suits, so only the numbers
	 * decide.
	 */
	private boolean esMayor(int carta1, int palo1, int carta2, int palo2){
		boolean esMayor = false;
		ValoresBaraja vb = new ValoresBaraja();
		
		if(palo1 > palo2)
			esMayor = true;
		else
		if(palo1 == palo2){
			if(vb.getPuntos(palo1, carta1) > vb.getPuntos(palo2, carta2))
				esMayor = true;
			else if(vb.getPuntos(palo2, carta2) > vb.getPuntos(palo1, carta1))
				esMayor = false;
			else if(carta1 > carta2)
					esMayor = true;
				else
					esMayor = false;
		}
		return esMayor;
	}
	
	/**
	 * With `carta` -1 it reports any card of the suit; otherwise only a card of that suit that
	 * beats number `carta`.
	 */
	private boolean hayDelPalo(int jugador, int palo, int carta){
		boolean hay = false;
		for(int i=0; i<cartas_mesa[jugador].size(); i++){
			if(cartas_mesa[jugador].get(i).getPalo() == palo){
				if(carta == -1 || esMayor(cartas_mesa[jugador].get(i).getNumero(), 0, carta, 0)){
					hay = true;
					break;
				}
			}
		}		
		return hay;
	}

	/**
	 * Adds a fixed amount (a declaration or the last-trick bonus) to the seat, or to both partners
	 * with four players.
	 */
	public void sumaPuntos(int ganador, int suma){
		if(NUM_JUG==4){
			if(ganador == 0 || ganador == 2)
			{
					puntos[0] = puntos[0] + suma;
					puntos[2] = puntos[2] + suma;
			}
			else if(ganador == 1 || ganador == 3)
			{
					puntos[1] = puntos[1] + suma;
					puntos[3] = puntos[3] + suma;
			}
		}else{
			puntos[ganador] = puntos[ganador] + suma;
		}
	}

	/**
	 * Plays the card at index `carta` from the seat's hand into its centre slot, clears every
	 * seat's declaration for this turn, and turns off seat 0's declaration buttons. It then calls
	 * `siguienteTurno`, so trick resolution happens inside this call.
	 */
	public void mueveCarta(int carta, int jugador, boolean envia) {
			if(jugador == 0) this.haCantado[jugador] = -1;
			
			carta_centro[jugador] = cartas_mesa[jugador].get(carta);
			carta_centro[jugador].setDorso(false);
			carta_centro[jugador].setTamano(0);
			
			carta_centro[jugador].setX(rect[jugador].centerX());
			carta_centro[jugador].setY(rect[jugador].centerY());  
			
			cartas_mesa[jugador].get(carta).setTouched(false);
			cartas_mesa[jugador].remove(carta);
			
			soundManager.playSound(SoundManager.MOVER_CARTA);
			
			for(int i=0; i < NUM_JUG; i++){
				if(this.haCantado[i] != -1)
					this.haCantado[i] = -1;
			}
			
			if(jugador == 0){
				botones[5].setEnable(false);
				botones[4].setEnable(false);
			}
			
			if(isReorganiza_baraja(jugador)){
				// Seat 0 is put back into left-to-right order first, so a relayout without value
				// sorting keeps the cards where the player saw them.
				if(jugador == 0)Collections.sort(cartas_mesa[jugador], new PintaComparator1());	
				ordena_baraja(jugador);
			}

			siguienteTurno();
	}
	
	/**
	 * Must run before `carta_centro` is cleared, because the trick winner is recomputed from it.
	 * Each seat then draws once, starting with the winner, so in a two-player game the winner
	 * takes the next deck card and the other seat the one after. Does nothing once the game is
	 * final.
	 */
	public void robaTodos(){
		int ganador = calculaGanador();
		int jug = ganador;
		if(!this.esFinal){
			for(int i=0; i<NUM_JUG; i++){
				if(i>0)
					jug = calculaJugadorPlus(jug);
				roba(jug);
			}
			
			for(int i=0; i<NUM_JUG; i++){
				carta_centro[i] = null;
			}
	
			tableroview.postInvalidate();

			isWaitingRoba = false;
			
			if(turno == 0)
				this.setMueveAndroid(false);
				
		}
	}
	
	/**
	 * Draws `lista[cont]` while `cont` is at most 39, so the last draw can be the trump card in
	 * slot 39. Declarations, and for seat 0 the exchange scan, are rechecked even when no card is
	 * left to draw.
	 */
	public void roba(int jugador)
	{
			if(getCont() <= 39){
				int palo = getPaloLista(getCont());
				int num = getNumeroLista(getCont());
				Carta c = new Carta(res, palo, num, 0, 0, false, false);
				
				if(jugador > 0)
					c.setDorso(true);
				
				if(estadoJugador[jugador].contains("EXPIRED") || estadoJugador[jugador].contains("RENDIDO")){
					c.setVisible(false);
				}
				
				if(jugador > 0){
					c.setTamano(-1);
				}
				
				cartas_mesa[jugador].add(c);
				
				plusCont();
				
				if(jugador == 0 && ConfiguracionManager.getOrdenar(tableroview.getContext()))
					ordena_baraja(0);
				
				reorganiza_baraja(jugador);
			}
			
			compruebaCante(jugador);

			if(jugador == 0){
				recorreIntercambio(jugador);
			}			

	}
	
	public boolean isWaitingRoba = false;
	
	/**
	 * Same wrap as `calculaTurnoPlus`, but from any seat: with four players, 3 is followed by 0.
	 */
	protected int calculaJugadorPlus(int j)
	{
			int turno_plus = j;
			if(NUM_JUG > 0)
			{
				if(turno_plus == NUM_JUG - 1)
					turno_plus = 0;
				else
					turno_plus++;
			}

			return turno_plus;
	}

	/**
	 * Scores the seat's pending declaration: 40 for the trump suit, 20 for another suit, and 130
	 * for the all-four-suits value 5, which also ends the game with that seat as winner. The seat
	 * must lead (or its partner must, with four players) and have the turn, and a two-player deck
	 * must still have cards.
	 */
	public void canta(int jugador, boolean envia){
		int tipo_cante = 0;
		
		if(cante[jugador] == -1){
			botones[4].setEnable(false);
			botones[5].setEnable(false);
		}else{ 
			if(isTuManoOCompi(jugador) && turno == jugador && ((cont < 39 && NUM_JUG==2) ||
				NUM_JUG >= 3) ){
				if(cante[jugador] == vida.getPalo())
					tipo_cante = 40;
				else if(cante[jugador] == 5)
					tipo_cante = 130;
				else
					tipo_cante = 20;

				if(jugador == 0){
					botones[4].setEnable(false);
					botones[5].setEnable(false);
				}
				
				this.jugadorCantado[jugador] = true;
								
				if(tipo_cante == 130)
				{
					pintaBocadillo(jugador, "\u00A1\u00A1TUTE!!", false, newdim.p_bocadillo);
					tableroview.postInvalidate();
					setPuntos(jugador, 130);
					this.setMueveAndroid(false);
					ganador_partida = jugador;
					setEsFinal(true);							
					tableroview.finalPartida(tipo_cante);
				}else {
					pintaBocadillo(jugador, "+"+ tipo_cante + getNombrePalo(cante[jugador]), 
							false, getColor(cante[jugador]));
					tableroview.postInvalidate();
					
		        	sumaPuntos(jugador, tipo_cante);
		        	thread = new NumeroThread(tableroview, jugador, getNUM_JUG());
		        	numero[jugador].setNumero(tipo_cante);
					thread.setRunning(true);
		        	thread.start();
		        		        				        	
				}
				
				this.haCantado[jugador] = cante[jugador];
				
				// Only suit declarations are marked in `yaCantados` and cleared; value 5 stays
				// pending and fixes the game winner.
				if(cante[jugador] != 5){
					this.yaCantados[cante[jugador]] = true;
					cante[jugador] = -1;
				}else
					ganador_partida = jugador;
			}
		}
	}

	/**
	 * True only when every seat has a card in the centre, that is, the trick is complete.
	 */
	public boolean isAllCartasCentroNotNull() { 
		boolean ret = true;
		for(int i=0; i<NUM_JUG; i++){
			if(this.carta_centro[i] == null){
				ret = false;
				break;
			}else
				ret = true;
		}
		return ret;
	}

	/**
	 * With four players, partners share totals, so seats 0 and 1 stand for the two teams. In every
	 * mode a tie, or no strict leader with three players, goes to the winner of the last trick.
	 */
	private void calculaGanadorPartida(int ganador) {
		if(NUM_JUG == 4){
			if(this.puntos[0] > this.puntos[1])
				this.ganador_partida = 0;
			else
			if(this.puntos[1] > this.puntos[0])
				this.ganador_partida = 1;
			else
				this.ganador_partida = ganador;
		}else if(NUM_JUG == 3){
				if(this.puntos[0] > this.puntos[1] && this.puntos[0] > this.puntos[2])
				this.ganador_partida = 0;
			else if(this.puntos[1] > this.puntos[0] && this.puntos[1] > this.puntos[2])
				this.ganador_partida = 1;
			else if(this.puntos[2] > this.puntos[0] && this.puntos[2] > this.puntos[1])
				this.ganador_partida = 2;
			else
				this.ganador_partida = ganador;
		} else if(NUM_JUG == 2){
				if(this.puntos[0] > this.puntos[1])
				this.ganador_partida = 0;
			else if(this.puntos[1] > this.puntos[0])
				this.ganador_partida = 1;
			else
				this.ganador_partida = ganador;
		}
	}

	/**
	 * Stops the current popup thread and hides all four popups; if no popup thread has been
	 * created yet, nothing changes.
	 */
	public void stopCanteThread() {
				if(this.thread != null){
					this.thread.setRunning(false);
					this.numero[0].setVisible(false);
					this.numero[1].setVisible(false);
					this.numero[2].setVisible(false);
					this.numero[3].setVisible(false);
				}
	}

	/**
	 * Seat-dependent keys are numbered from 1 (seat 0 is "_1"), and keys for seats 3 and 4 are
	 * written only when those seats exist. A `JSONException` leaves the keys written before it.
	 */
	public JSONObject getJSON() {
		JSONObject ret = new JSONObject();
        try {
            ret.put("UUID", uuid);
            
            ret.put("ESTADOJUGADOR_1", getPlayerStatus(0));
            ret.put("ESTADOJUGADOR_2", getPlayerStatus(1));

            if(NUM_JUG > 2){
            	ret.put("ESTADOJUGADOR_3", getPlayerStatus(2));
            	ret.put("CARTAS_3", getCartasJugador(2));
            	ret.put("PUNTOS_OBT_3", getPuntosObtenidos(2));
            	ret.put("PUNTOS_3", getPuntos(2));
            }
            if(NUM_JUG > 3){
            	ret.put("ESTADOJUGADOR_4", getPlayerStatus(3));
            	ret.put("CARTAS_4", getCartasJugador(3));
            	ret.put("PUNTOS_OBT_4", getPuntosObtenidos(3));
            	ret.put("PUNTOS_4", getPuntos(3));
            }
            
            ret.put("CARTAS_1", getCartasJugador(0));
            ret.put("CARTAS_2", getCartasJugador(1));
            
            ret.put("JUGADA", getJugada());
            ret.put("TURNO", getTurno());
            ret.put("TIEMPO_MOVIMIENTO", getTiempoMovimiento());
            ret.put("MANO", getMano());
            ret.put("CARTAS_CENTRO", getCartasCentro());
      
            ret.put("JUGADORES", NUM_JUG);
            ret.put("SEGUNDOS", getSegundos());
            ret.put("GANADOR_PARTIDA", this.ganador_partida);
            ret.put("PUNTOS_OBT_1", getPuntosObtenidos(0));
            ret.put("PUNTOS_OBT_2", getPuntosObtenidos(1));
            ret.put("PUNTOS_1", getPuntos(0));
            ret.put("PUNTOS_2", getPuntos(1));
            ret.put("CONT", getCont());
            ret.put("NUMJUGADAS", this.numjugadas);
            
            ret.put("YACANTADOS_BASTO", this.yaCantados[0]);
            ret.put("YACANTADOS_COPA", this.yaCantados[1]);
            ret.put("YACANTADOS_ESPADA", this.yaCantados[2]);
            ret.put("YACANTADOS_ORO", this.yaCantados[3]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return ret;
	}

	/**
	 * Seats beyond the player count serialise as an empty hand, "0#".
	 */
	public String getCartasJugador(int jugador) {
		return jugador < NUM_JUG ? getCartas(jugador, false):"0#";
	}

	/**
	 * IDs are absolute seat numbers, and seats that have not played are omitted; `reparteCentro`
	 * maps the IDs back to local seats.
	 */
	public String getCartasCentro() throws JSONException {
		JSONArray jsonArrCartas = new JSONArray();
		
		for(int i = 0; i<NUM_JUG; i++){
			if(this.carta_centro[i] != null){
				JSONObject jsonCarta = new JSONObject();
				jsonCarta.put("ID", i);
				jsonCarta.put("PALO", this.carta_centro[i].getPalo());
				jsonCarta.put("NUMERO", this.carta_centro[i].getNumero());
				jsonArrCartas.put(jsonCarta);
			}
		}

		return jsonArrCartas.toString();
	}

	public  String getAsistir() {
		return asistir;
	}

	public  void setAsistir(String asistir) {
		this.asistir = asistir;
	}

    /**
     * Produces "count#" followed by "index suit number#" per card, in current list order: two
     * cards give "2#0 1 5#1 3 9#". `reparte(int, String, boolean)` parses this format.
     */
    public String getCartas(int jugador, boolean elotro) {
		  String res = "";
		  String separador = "#";
		  String espacio = " ";
		  res = cartas_mesa[jugador].size() + separador;
		  for(int i=0; i<cartas_mesa[jugador].size(); i++)
		  {
		   Carta carta = cartas_mesa[jugador].get(i);
		   
		   res = res + Integer.toString(i) + espacio + carta.getPalo() + espacio + carta.getNumero(); 
		   res = res + separador;
		  }
		  return res;
    }

}
