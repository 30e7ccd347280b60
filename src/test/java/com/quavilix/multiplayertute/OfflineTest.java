/*
 * Drives the offline game against the CPU with Robolectric, from the menu's entries through the
 * set-up and levels screens to the board and its overlays. Started activities are never launched
 * on their own, so each step takes the intent the previous activity started and builds the next
 * activity from it. Board input is given as touch events on the board view, and overlay buttons
 * are pressed with the result passed back to the board through its shadow. Several tests also
 * write the Partida's hands, trump card, centre cards and scores directly, then check its rule
 * methods or the board's reaction. arranca must run first because every path starts from the menu
 * it builds, and para stops the stub server after each test.
 */
package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilix.multiplayertute.login.CrearPartidaOfflineActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.tablero.Carta;
import com.quavilix.multiplayertute.tablero.ComandosComunes;
import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tablero.TransparentActivity;
import com.quavilix.multiplayertute.tablerooffline.PartidasOfflineActivity;
import com.quavilix.multiplayertute.tablerooffline.PartidasOfflineAdapter;
import com.quavilix.multiplayertute.tablerooffline.TableroOfflineActivity;
import com.quavilix.multiplayertute.tablerooffline.TableroOfflineView;
import com.quavilix.multiplayertute.util.GlobalBean;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServidorTute;

/** The offline game against the CPU, from the menu to the end overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTest {

	/**
	 * Stub server started before each test; tests read its partidasOffline map (game uuid to
	 * points) and switch setFalla to make its answers fail.
	 */
	private ServidorTute servidor;
	/**
	 * Built in arranca; crea, nivel and the levels test click its entries and read the intents it
	 * started.
	 */
	private MenuLoginActivity menu;

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
		// Gives the device a fixed ANDROID_ID before the menu activity is created.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		menu = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		// The assertion fails the test if SplashActivity.veces does not reach zero within the
		// 10000 limit.
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
	}

	@After
	public void para() {
		servidor.stop();
	}

	/** The set-up screen opened from the menu entry. */
	private CrearPartidaOfflineActivity crea() {
		menu.findViewById(R.id.menu_offline).performClick();
		// The click only records an intent on the menu, and Telefono.abierta returns the one
		// started for the set-up class.
		return Robolectric.buildActivity(CrearPartidaOfflineActivity.class, Telefono.abierta(menu, CrearPartidaOfflineActivity.class)).setup().get();
	}

	private static Intent creaPartida(CrearPartidaOfflineActivity c) {
		// Returns the board's intent without building the board, so the set-up test can read its
		// extras alone.
		c.findViewById(R.id.game_resto_crearpartida).performClick();
		return Telefono.abierta(c, TableroOfflineActivity.class);
	}

	/** A 2-player board with the given rule spinner position, as the set-up screen opens it. */
	private TableroOfflineActivity tableroDeDos(int regla) throws Exception {
		CrearPartidaOfflineActivity c = crea();
		((Spinner) c.findViewById(R.id.game_regla_spinner)).setSelection(regla);
		TableroOfflineActivity a = Robolectric.buildActivity(TableroOfflineActivity.class, creaPartida(c)).setup().get();
		Partida p = a.getTableroview().getPartida();
		// Besides the turn, waits for a non-empty uuid, which the elServidor test later finds as a
		// key on the stub server.
		assertTrue(Telefono.espera(() -> miTurno(p) && !"".equals(p.getUuid()), 20000));
		return a;
	}

	/**
	 * True once the game has ended, or when it is player 0's turn, the CPU is not moving and at
	 * least one centre slot is still empty.
	 */
	private static boolean miTurno(Partida p) {
		return p.esFinal() || (p.getTurno() == 0 && !p.isMueveAndroid() && !p.isAllCartasCentroNotNull());
	}

	private static void toca(View v, int accion, int x, int y) {
		// Down time and event time are the same instant, and meta state 0 means no modifier keys.
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
	}

	/** Taps a button in its centre. */
	private static void boton(TableroOfflineView v, int b) {
		Bitmap art = v.getPartida().botones[b].getBitmap();
		// The tap point is the centre of the button's picture: with X 100 and a picture 80 wide, x
		// is 140, and y is half the height below botonesHeight.
		int x = v.getPartida().botones[b].getX() + art.getWidth() / 2, y = v.dim.botonesHeight + art.getHeight() / 2;
		toca(v, MotionEvent.ACTION_DOWN, x, y);
		toca(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void atras(Activity a) {
		// Only the key-down is sent, straight to onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The board a row of the levels screen opens. */
	private TableroOfflineActivity nivel(int fila) {
		menu.findViewById(R.id.menu_niveles).performClick();
		PartidasOfflineActivity n = Robolectric.buildActivity(PartidasOfflineActivity.class, Telefono.abierta(menu, PartidasOfflineActivity.class)).setup().get();
		ListView lista = n.findViewById(R.id.lista_partidasabiertas);
		// The levels list is expected to hold exactly 6 rows.
		assertEquals(6, lista.getAdapter().getCount());
		// Position and id are both the row index, and the row view comes from the list's own
		// adapter.
		lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
		return Robolectric.buildActivity(TableroOfflineActivity.class, Telefono.abierta(n, TableroOfflineActivity.class)).setup().get();
	}

	private static String extras(Intent i) {
		// Missing ints read as 0 and a missing string as "null"; a default game gives for example
		// "2 AV 1".
		return i.getIntExtra(TableroOfflineActivity.KEY_NUM_JUG, 0) + " " + i.getStringExtra(TableroOfflineActivity.KEY_ASISTIR) + " "
				+ i.getIntExtra(TableroOfflineActivity.KEY_MODE, 0);
	}

	/** Drags a card of the hand with a finger on its visible left edge (the next card lies over its right) and drops it on the given area. */
	private static void arrastra(TableroOfflineView v, Carta c, Rect destino) {
		// The width of one card picture; taking half of it off the card's X puts the finger 2 px
		// inside the left edge, treating X as the card's centre.
		int ancho = BitmapFactory.decodeResource(v.getResources(), R.drawable.bastos10_c).getWidth();
		toca(v, MotionEvent.ACTION_DOWN, c.getX() - ancho / 2 + 2, c.getY());
		// The move goes pluscarta below the area's centre, and the release is at the centre
		// itself.
		toca(v, MotionEvent.ACTION_MOVE, destino.centerX(), destino.centerY() + Math.round(v.getResources().getDimension(R.dimen.pluscarta)));
		toca(v, MotionEvent.ACTION_UP, destino.centerX(), destino.centerY());
	}

	/** Saves the board's picture under /tmp. */
	private static void foto(View v, String nombre) throws Exception {
		// The view must already be laid out, since createBitmap throws on a zero width or height.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream("/tmp/" + nombre + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}

	/** The overlay the board opened last, built as the phone shows it. */
	private static TransparentActivity overlay(Activity a) throws Exception {
		// A one-element array, because the lambda can only capture an effectively final local and
		// must store the intent it finds.
		Intent[] i = new Intent[1];
		assertTrue(Telefono.espera(() -> (i[0] = Telefono.abierta(a, TransparentActivity.class)) != null, 10000));
		return Robolectric.buildActivity(TransparentActivity.class, i[0]).setup().get();
	}

	/** Presses a button of the overlay and hands its result to the board. */
	private static void pulsa(Activity tablero, TransparentActivity t, int boton) {
		t.findViewById(boton).performClick();
		// The overlay must have finished itself after the click before its result code and intent
		// are read.
		assertTrue(t.isFinishing());
		// Passing the overlay's own starting intent lets the board's onActivityResult receive the
		// result.
		shadowOf(tablero).receiveResult(t.getIntent(), shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/** Plays the user's cards with the finger to the end overlay; checks the points given, kept and stored. */
	private TransparentActivity juegaHastaElFinal(TableroOfflineActivity a, String foto) throws Exception {
		TableroOfflineView v = a.getTableroview();
		Partida p = v.getPartida();
		// Points before the game, so the local total can be checked against what this game gives.
		int antes = GlobalBean.getUsuario().getPuntosOffline();
		while (true) {
			assertTrue(Telefono.espera(() -> miTurno(p), 20000));
			if (p.esFinal()) break;
			// Only one picture is saved, in a later trick where the player who led has already
			// played; clearing foto stops further pictures.
			if (foto != null && p.getJugada() > 3 && p.carta_centro[p.getMano()] != null) {
				foto(v, foto);
				foto = null;
			}
			Carta jugada = null;
			for (Carta c : p.cartas_mesa[0]) if (c.isMovible()) jugada = c; // the last one, which lies over the card before it
			arrastra(v, jugada, v.dim.rect_0_contiene);
			// The very object dragged, not an equal card, must now fill centre slot 0.
			assertSame(jugada, p.carta_centro[0]);
		}
		TransparentActivity t = overlay(a);
		int obtenidos = p.getPuntosObtenidos(0);
		assertEquals(antes + obtenidos, GlobalBean.getUsuario().getPuntosOffline());
		// The server gets the same points under the game's uuid, where the value was null while
		// the game ran.
		assertTrue(Telefono.espera(() -> Integer.valueOf(obtenidos).equals(servidor.partidasOffline().get(p.getUuid())), 10000));
		assertTrue(Telefono.textos(t).contains(" " + obtenidos + " " + t.getString(R.string.ta_puntos)));
		ImageView arte = t.findViewById(R.id.imagenpartida);
		boolean gana = p.getGanadorPartida() == 0;
		// The result picks both sides: a win shows the gold trophy, a positive score and a visible
		// send button, and a loss shows the other picture and hides the button.
		assertEquals(gana ? R.drawable.trofeoorochico : R.drawable.pierdechico, shadowOf(arte.getDrawable()).getCreatedFromResId());
		assertEquals(gana, obtenidos > 0);
		assertEquals(gana ? View.VISIBLE : View.GONE, t.findViewById(R.id.chat_send_button).getVisibility());
		return t;
	}

	@Test
	public void laConfiguracionAbreElTableroConSusReglas() throws Exception {
		CrearPartidaOfflineActivity c = crea();
		// Default choices: 2 players, AV, mode 1.
		assertEquals("2 AV 1", extras(creaPartida(c)));
		((Spinner) c.findViewById(R.id.game_level_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Level position 2 hides the rule spinner and gives 4 players with AS.
		assertEquals(View.GONE, c.findViewById(R.id.game_regla_spinner).getVisibility());
		assertEquals("4 AS 1", extras(creaPartida(c)));
		c.findViewById(R.id.game_resto_limpiardatos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, c.findViewById(R.id.game_regla_spinner).getVisibility());
		// Clearing the saved data shows the rule spinner again and gives NA instead of the first
		// AV.
		assertEquals("2 NA 1", extras(creaPartida(c)));
		ShadowActivity.IntentForResult tablero = shadowOf(c).getNextStartedActivityForResult();
		assertTrue(tablero.requestCode >= 0); // else Android gives the board's result to no one
		// A cancelled board result closes the set-up screen too.
		shadowOf(c).receiveResult(tablero.intent, Activity.RESULT_CANCELED, null);
		assertTrue(c.isFinishing());
	}

	@Test
	public void unNivelAbreElTableroConSuDificultad() throws Exception {
		Partida p = nivel(4).getTableroview().getPartida();
		// Row 4 gives difficulty 2, four players and the AS rule.
		assertEquals("2 4 AS", p.getDifficulty() + " " + p.getNUM_JUG() + " " + p.getAsistir());
		// pushes of an online game while this board is open are not taken for the online board
		ComandosComunes.ejecutaComandoGCM(menu, "PUSH|AS|7|{\"NOMBRE\":\"Bea\",\"ID_PARTIDA\":\"x\"}");
		// No assertion follows; the test passes as long as neither command throws.
		ComandosComunes.ejecutaComandoGCM(menu, "PUSH|CHAT|2|hola|x|1");
	}

	@Test
	public void laFilaVaciaDeLosNivelesSeMuestraYCierra() throws Exception {
		menu.findViewById(R.id.menu_niveles).performClick();
		PartidasOfflineActivity n = Robolectric.buildActivity(PartidasOfflineActivity.class, Telefono.abierta(menu, PartidasOfflineActivity.class)).setup().get();
		HashMap<String, String> vacia = new HashMap<String, String>();
		vacia.put("ID_PARTIDA", "EMPTY");
		// The adapter gets a one-row list whose ID_PARTIDA is EMPTY and a Dimension built with
		// zero sizes.
		PartidasOfflineAdapter a = new PartidasOfflineAdapter(n, new ArrayList<HashMap<String, String>>(List.of(vacia)), new Dimension(0, 0, n.getResources()));
		assertEquals(n.getString(R.string.paa_nohay), ((TextView) a.getView(0, null, null).findViewById(R.id.title)).getText().toString());
		a.onItemClick(null, null, 0, 0);
		// Clicking that row gives result code 1 and closes the levels screen.
		assertEquals(1, shadowOf(n).getResultCode());
		assertTrue(n.isFinishing());
	}

	@Test
	public void unaPartidaDeDosSeJuegaHastaElFinal() throws Exception {
		TableroOfflineActivity a = tableroDeDos(0);
		// Each hand holds 8 cards in a two-player game and 10 in a four-player one.
		assertEquals(8, a.getTableroview().getPartida().cartas_mesa[0].size());
		// Cancel on the end overlay closes the board.
		pulsa(a, juegaHastaElFinal(a, "offline-2"), R.id.chat_cancel_button);
		assertTrue(a.isFinishing());
	}

	@Test
	public void unaPartidaDeCuatroSeJuegaHastaElFinal() throws Exception {
		TableroOfflineActivity a = nivel(0);
		for (int j = 0; j < 4; j++) assertEquals(10, a.getTableroview().getPartida().cartas_mesa[j].size());
		juegaHastaElFinal(a, "offline-4");
	}

	@Test
	public void atrasPreguntaSiRendirseYSiTerminaLaPartida() throws Exception {
		// Rule spinner position 1.
		TableroOfflineActivity a = tableroDeDos(1);
		Partida p = a.getTableroview().getPartida();
		atras(a);
		TransparentActivity t = overlay(a);
		assertTrue(Telefono.textos(t).contains(t.getString(R.string.ta_rendirte)));
		pulsa(a, t, R.id.chat_cancel_button);
		// Both answers of the surrender question return result code 3; cancel leaves the game
		// running and the board open.
		assertEquals(3, shadowOf(t).getResultCode());
		assertFalse(p.esFinal());
		assertFalse(a.isFinishing());
		atras(a);
		t = overlay(a);
		pulsa(a, t, R.id.chat_send_button);
		assertEquals(3, shadowOf(t).getResultCode());
		// Surrendering ends the game with the CPU, player 1, as winner, and then opens the end
		// overlay.
		assertTrue(p.esFinal() && p.getGanadorPartida() == 1);
		overlay(a);
		assertTrue(GlobalBean.getParametrosActivity().isMuestraPierde());
	}

	@Test
	public void elServidorRegistraLaPartidaYSusFallosSeAvisan() throws Exception {
		TableroOfflineActivity a = tableroDeDos(0);
		String uuid = a.getTableroview().getPartida().getUuid();
		assertTrue(servidor.partidasOffline().containsKey(uuid));
		// The uuid is registered as soon as the game starts, with no points yet.
		assertNull(servidor.partidasOffline().get(uuid));

		servidor.setFalla(true);
		// A second board from the same intent while the server fails shows the error toast.
		TableroOfflineActivity b = Robolectric.buildActivity(TableroOfflineActivity.class, a.getIntent()).setup().get();
		assertTrue(Telefono.espera(() -> "Error obteniendo datos".equals(ShadowToast.getTextOfLatestToast()), 10000));
		servidor.setFalla(false);
		atras(b);
		pulsa(b, overlay(b), R.id.chat_send_button);
		// Surrendering that board, with the server answering again, shows a toast starting with
		// "ERROR: ".
		assertTrue(Telefono.espera(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR: "), 10000));
	}

	private static Carta carta(View v, int palo, int numero) {
		return new Carta(v.getResources(), palo, numero, 0, 0);
	}

	/** Puts the given cards in a hand, laid out as dealt. */
	private static void mano(Partida p, int jugador, Carta... cartas) {
		// reorganiza_baraja gives the new cards their positions, which arrastra needs to find
		// them.
		p.cartas_mesa[jugador].clear();
		for (Carta c : cartas) p.cartas_mesa[jugador].add(c);
		p.reorganiza_baraja(jugador);
	}

	@Test
	public void lasReglasDeLaBazaElCambioYLasUltimas() throws Exception {
		TableroOfflineActivity a = tableroDeDos(2);
		TableroOfflineView v = a.getTableroview();
		Partida p = v.getPartida();

		// the swap: with the stock open, the hand on turn gives the 7 of trumps for a trump with points, the 2 otherwise
		int vida = p.vida.getPalo();
		boolean conPuntos = p.vida.getPuntos() > 0;
		// numero 6 is the 7 and numero 1 the 2, as the comment above states; otra is of another
		// suit and never swaps.
		Carta siete = carta(v, vida, 6), dos = carta(v, vida, 1), otra = carta(v, (vida + 1) % 4, 3), cambia = conPuntos ? siete : dos, vieja = p.vida;
		mano(p, 0, siete, dos, otra);
		p.setMano(1);
		// Not holding the lead, neither card may be swapped.
		assertFalse(p.compruebaIntercambio(0, p.cartas_mesa[0].indexOf(siete)) || p.compruebaIntercambio(0, p.cartas_mesa[0].indexOf(dos)));
		p.setMano(0);
		assertEquals(conPuntos, p.compruebaIntercambio(0, p.cartas_mesa[0].indexOf(siete)));
		assertEquals(!conPuntos, p.compruebaIntercambio(0, p.cartas_mesa[0].indexOf(dos)));
		assertFalse(p.compruebaIntercambio(0, p.cartas_mesa[0].indexOf(otra)));
		// Dropping on the auxiliary area makes the swap: the card becomes the trump and the old
		// trump goes to the hand.
		arrastra(v, cambia, v.dim.rect_aux_contiene);
		assertEquals(cambia.getPalo() + " " + cambia.getNumero(), p.vida.getPalo() + " " + p.vida.getNumero());
		assertTrue(p.buscaCarta(0, vieja.getPalo(), vieja.getNumero()) >= 0);

		// singing: a Caballo and Rey enable button 4 (20), in trumps button 5 (40); once sung the button gives no hit
		int otroPalo = (p.vida.getPalo() + 1) % 4, puntos = p.getPuntos(0);
		mano(p, 0, carta(v, otroPalo, 8), carta(v, otroPalo, 9), carta(v, p.vida.getPalo(), 8), carta(v, p.vida.getPalo(), 9));
		// compruebaCante refreshes the enabled buttons before each tap; the second tap on button 4
		// must add nothing, so the total rises by exactly 60.
		for (int b : new int[] {5, 4, 4}) {
			p.compruebaCante(0);
			boton(v, b);
		}
		assertEquals(puntos + 40 + 20, p.getPuntos(0));

		// the ranking: trumps, then the suit led; in a suit points first, then numero
		p.vida = carta(v, 0, 5);
		p.setMano(1);
		p.carta_centro[1] = carta(v, 1, 2);
		// Player 1 leads numero 2 of suit 1 with trumps in suit 0: numero 0 of suit 1 wins for
		// player 0, numero 9 loses, so it must score fewer points, any trump wins, and suit 3
		// loses.
		for (int[] g : new int[][] {{1, 0, 0}, {1, 9, 1}, {0, 1, 0}, {3, 0, 1}}) {
			p.carta_centro[0] = carta(v, g[0], g[1]);
			assertEquals(g[2], p.calculaGanador());
		}
		// Emptying slot 0 leaves only the led card for the hand rule.
		p.carta_centro[0] = null;

		// a card the rule does not allow goes back and the board shakes
		Carta as = carta(v, 1, 0), rey = carta(v, 1, 9), triunfo = carta(v, 0, 1), oros = carta(v, 3, 0);
		mano(p, 0, as, rey, triunfo, oros);
		p.calculaMoviblesFase2(0);
		assertTrue(as.isMovible());
		// Holding numero 0 of the led suit, which beats its numero 2, only that card may be
		// played; the weaker same-suit card, the trump and suit 3 are refused.
		assertFalse(rey.isMovible() || triunfo.isMovible() || oros.isMovible());
		int x = rey.getX(), y = rey.getY();
		arrastra(v, rey, v.dim.rect_0_contiene);
		assertNull(p.carta_centro[0]);
		// A refused drag leaves the centre empty and puts the card back where it was, and the
		// animation set on the view is the board's shake.
		assertEquals(x + " " + y, rey.getX() + " " + rey.getY());
		assertNotNull(v.getAnimation());

		// the last trick adds 10 and a win offers to play again, which deals a new game
		p.carta_centro[1] = null;
		p.setMano(0);
		// Turns this into the last trick, with both scores zeroed.
		p.setCont(40);
		p.setJugada(p.getNumJugadas());
		p.setPuntos(0, 0);
		p.setPuntos(1, 0);
		mano(p, 1, carta(v, 3, 9));
		mano(p, 0, oros = carta(v, 3, 0));
		arrastra(v, oros, v.dim.rect_0_contiene);
		TransparentActivity t = overlay(a);
		// Player 0 wins the trick and scores 25, which includes the 10 for the last trick, wins
		// the game and is given 2 points.
		assertEquals("25 0 2", p.getPuntos(0) + " " + p.getGanadorPartida() + " " + p.getPuntosObtenidos(0));
		pulsa(a, t, R.id.chat_send_button);
		// Playing again closes this board and starts a new one with a fresh 8-card deal and a new
		// uuid.
		assertTrue(a.isFinishing());
		TableroOfflineActivity nueva = Robolectric.buildActivity(TableroOfflineActivity.class, Telefono.abierta(a, TableroOfflineActivity.class)).setup().get();
		Partida q = nueva.getTableroview().getPartida();
		assertEquals(8, q.cartas_mesa[0].size());
		assertTrue(Telefono.espera(() -> !"".equals(q.getUuid()) && !q.getUuid().equals(p.getUuid()), 10000));
	}

	@Test
	public void conDosTriunfosEnLaBazaCuentaElMasAlto() throws Exception {
		TableroOfflineActivity a = nivel(0);
		TableroOfflineView v = a.getTableroview();
		Partida p = v.getPartida();
		assertTrue(Telefono.espera(() -> miTurno(p), 20000));
		// suit 1 led, then the As and the 2 of trumps: a hand without suit 1 whose trump beats only the 2 may play any card
		p.vida = carta(v, 0, 5);
		p.setMano(1);
		p.carta_centro[1] = carta(v, 1, 2);
		p.carta_centro[2] = carta(v, 0, 0);
		// Slots 1 to 3 are filled, so only player 0's slot is open; its trump, numero 3, beats the
		// 2 of trumps but not the As, so oros is allowed.
		p.carta_centro[3] = carta(v, 0, 1);
		Carta oros = carta(v, 3, 3);
		mano(p, 0, carta(v, 0, 3), oros);
		p.calculaMoviblesFase2(0);
		assertTrue(oros.isMovible());
	}
}
