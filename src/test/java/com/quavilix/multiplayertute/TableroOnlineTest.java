package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ListView;

import com.quavilix.multiplayertute.chat.ChatActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.tablero.Carta;
import com.quavilix.multiplayertute.tablero.ComandosComunes;
import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tablero.TableroOnlineActivity;
import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.tablero.TransparentActivity;
import com.quavilix.multiplayertute.util.GlobalBean;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServidorTute;

/** The online board: a 2-player game against a second user whose plays the test sends to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableroOnlineTest {

	private ServidorTute servidor;
	private int yo, otro;
	private MenuLoginActivity menu;
	private ActivityController<TableroOnlineActivity> tablero;
	private Socket socketOtro;
	private BufferedReader deOtro;
	private PrintWriter aOtro;
	/** Pushes handed to the phone by the push service (not by the socket). */
	private static int avisosGcm;

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
		avisosGcm = 0;
		servidor.setCaducidad(false);
		// Same value as Ana's third argument, so the phone's device matches Ana.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		yo = servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		otro = servidor.crearUsuario("Bea", "bea@example.com", "zz");
	}

	@After
	public void para() throws Exception {
		// Bea's socket is closed first, so the server sees her leave before it stops.
		if (socketOtro != null) socketOtro.close();
		// the board's socket client stops with the screen, so it does not reconnect into the next test
		if (tablero != null) tablero.pause().stop().destroy();
		servidor.stop();
	}

	/** Turns the looper (and hands the started push service its intents) until the condition holds. */
	private static boolean espera(BooleanSupplier c, long ms) throws InterruptedException {
		return Telefono.espera(() -> {
			// Counts every push delivered, so the socket test can require none.
			avisosGcm += Telefono.entregaPushes();
			return c.getAsBoolean();
		}, ms);
	}

	/** Logs the phone's user in with the stored login, as the app's start does. */
	private void entra() throws Exception {
		menu = Telefono.entra("ana@example.com", servidor.getToken(yo), yo);
	}

	/** A started 2-player game of the other user (seat 0) and the phone's user (seat 1), its board opened from the list row. */
	private TableroOnlineActivity abre() throws Exception {
		entra();
		String p = servidor.crearPartida(otro, 2, 600, "NA");
		servidor.apuntar(p, yo);
		TuteActivity t = Robolectric.buildActivity(TuteActivity.class, Telefono.abierta(menu, TuteActivity.class)).setup().get();
		ListView lista = t.findViewById(R.id.lista_mesas);
		// The list shows 3 rows once loaded; row 2 is the one clicked to open the game.
		assertTrue(espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 3, 10000));
		lista.performItemClick(lista.getAdapter().getView(2, null, lista), 2, 2);
		Intent i = Telefono.abierta(t, TableroOnlineActivity.class);
		assertNotNull(i);
		tablero = Robolectric.buildActivity(TableroOnlineActivity.class, i).setup();
		TableroOnlineActivity a = tablero.get();
		// Ana joined Bea's game, so her board waits for position 1.
		assertTrue(espera(() -> a.getTableroview().getPos() == 1, 10000));
		return a;
	}

	private JSONObject partida(TableroOnlineActivity a) {
		return servidor.estadoPartida(a.getId_partida()).optJSONObject("PARTIDA");
	}

	private static int cartas(JSONObject p, int seat) {
		// seat is the server's seat from 0; CARTAS_n begins with the card count, e.g. "8#…" gives
		// 8.
		return Integer.parseInt(p.optString("CARTAS_" + (seat + 1)).split("#")[0]);
	}

	/** Whether the board's centre holds as many cards as the server's, so the board has taken every play pushed so far. */
	private static boolean mismoCentro(Partida tp, JSONObject p) {
		int n = 0;
		for (Carta c : tp.carta_centro) if (c != null) n++;
		try {
			// CARTAS_CENTRO must parse as a JSON array; otherwise the test fails.
			return n == new JSONArray(p.optString("CARTAS_CENTRO")).length();
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** What the plays change in the server's game. */
	private static String jugadas(JSONObject p) {
		// Any change in this string means the server took a play.
		return p.optInt("ESTADO") + " " + p.optInt("TURNO") + " " + p.optString("CARTAS_CENTRO") + " " + p.optInt("JUGADA");
	}

	/** The other user's play as the stand-in receives it: by its own socket or by HTTP. */
	private JSONObject juegaOtro(String partida, int accion, String params) throws Exception {
		// Each field ends in '|'. A value containing '|' would break the HTTP split below.
		String campos = "ACTION=" + accion + "|ID=" + otro + "|token=" + servidor.getToken(otro) + "|email=bea@example.com|PARTIDA="
				+ partida + "|PARAMS=" + params + "|";
		if (socketOtro != null) {
			aOtro.print("JUEGA?|" + campos + "\n");
			aOtro.flush();
			// Lines that are not the ack, such as pushes on the same socket, are skipped. 9 is the
			// length of "JUEGAACK|". A closed socket gives null.
			for (String l; (l = deOtro.readLine()) != null;) if (l.startsWith("JUEGAACK|")) return new JSONObject(l.substring(9));
			return null;
		}
		StringBuilder form = new StringBuilder();
		for (String kv : campos.split("\\|")) {
			int i = kv.indexOf('=');
			// Only the first '=' separates, so '=' inside a value is kept; the key and '=' are
			// copied unencoded.
			form.append(form.length() > 0 ? "&" : "").append(kv, 0, i + 1).append(URLEncoder.encode(kv.substring(i + 1), "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(GlobalBean.getUriGameServlet()).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.toString().getBytes("UTF-8"));
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			return new JSONObject(r.readLine());
		}
	}

	private void conectaOtro() throws Exception {
		socketOtro = new Socket("127.0.0.1", GlobalBean.getSocketPuerto());
		deOtro = new BufferedReader(new InputStreamReader(socketOtro.getInputStream(), "UTF-8"));
		aOtro = new PrintWriter(socketOtro.getOutputStream());
		aOtro.print("LOGIN|ID=" + otro + "|token=" + servidor.getToken(otro) + "|\n");
		aOtro.flush();
		// Plays go through this socket only after the server answers the login.
		assertEquals("LOGINOK|" + otro, deOtro.readLine());
	}

	private static void toca(TableroOnlineView v, int accion, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
	}

	/** Drags the phone user's first playable card onto the centre, as a finger does on its visible left edge; that card is played. */
	private static void arrastra(TableroOnlineView v) {
		Partida p = v.getPartida();
		// The width of one card bitmap; getX is taken as the card's centre, so x - half width + 2
		// lands 2 px inside its left edge.
		int ancho = BitmapFactory.decodeResource(v.getResources(), R.drawable.bastos10_c).getWidth();
		for (Carta c : p.cartas_mesa[0]) {
			if (!c.isMovible()) continue;
			toca(v, MotionEvent.ACTION_DOWN, c.getX() - ancho / 2 + 2, c.getY());
			Rect centro = v.dim.rect_0_contiene;
			// The move is offset by pluscarta before the lift at the centre.
			toca(v, MotionEvent.ACTION_MOVE, centro.centerX(), centro.centerY() + Math.round(v.getResources().getDimension(R.dimen.pluscarta)));
			toca(v, MotionEvent.ACTION_UP, centro.centerX(), centro.centerY());
			// The board places the card at once, before any server reply.
			assertSame(c, p.carta_centro[0]);
			return;
		}
		throw new AssertionError("sin carta jugable");
	}

	/** Saves the board's picture under /tmp. */
	private static void foto(TableroOnlineView v, String nombre) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream("/tmp/" + nombre + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}

	/** Plays the whole game: the phone's user drags cards, the other user's plays go to the stand-in; returns the end overlay's state. */
	private TableroOnlineActivity juegaHastaElFinal(boolean socketOtro, String foto) throws Exception {
		TableroOnlineActivity a = abre();
		if (socketOtro) conectaOtro();
		TableroOnlineView v = a.getTableroview();
		Partida tp = v.getPartida();
		String id = a.getId_partida();
		// The loop runs while the server state is 2, capped at 60 rounds so a stuck game fails
		// instead of looping forever.
		for (int n = 0; partida(a).getInt("ESTADO") == 2 && n < 60; n++) {
			JSONObject p = partida(a);
			int turno = p.getInt("TURNO");
			if (turno == 0) {
				// the other user plays at once, as a quick player can, even while the board still shows the last plays
				String c = p.getString("CARTAS_1").split("#")[1];
				String[] pn = c.split(" ");
				assertEquals("OK", juegaOtro(id, 17, "{\"NUM\":" + pn[2] + ",\"PALO\":" + pn[1] + "}").getString("ESTADO"));
			} else {
				// The board's slot 0 is server seat 1 and slot 1 is seat 0; the board acts only
				// once its counts and centre match the server.
				assertTrue("mi turno " + n, espera(() -> tp.getTurno() == 0 && !tp.isMueveAndroid() && !tp.isWaitingRoba
						&& tp.cartas_mesa[0].size() == cartas(p, 1) && tp.cartas_mesa[1].size() == cartas(p, 0) && mismoCentro(tp, p), 15000));
				if (n == 3) foto(v, foto);
				arrastra(v);
			}
			String antes = jugadas(p);
			assertTrue("jugada " + n, espera(() -> !jugadas(partida(a)).equals(antes), 10000));
		}
		assertTrue(espera(() -> v.transparentActivityOpened >= 0, 20000));
		return a;
	}

	/** The end overlay's state after the game, checked against the server's points for the phone's user. */
	private void compruebaFinal(TableroOnlineActivity a) {
		TableroOnlineView v = a.getTableroview();
		JSONObject p = partida(a);
		assertEquals(0, p.optInt("ESTADO"));
		assertNotNull(Telefono.abierta(a, TransparentActivity.class));
		assertEquals(0, v.transparentActivityOpened);
		// PUNTOS_OBT_2 is server seat 1, which is Ana.
		assertEquals(p.optInt("PUNTOS_OBT_2"), GlobalBean.getParametrosActivity().getPuntos());
		assertEquals(p.optInt("PUNTOS_OBT_2") > 0, v.getPartida().getGanadorPartida() == 0);
		// the board took each play as it came: it reported no card it could not find
		assertEquals("[]", servidor.errores().toString());
	}

	@Test
	public void elTableroCargaLaPartidaConElUsuarioEnElAsiento0() throws Exception {
		TableroOnlineActivity a = abre();
		TableroOnlineView v = a.getTableroview();
		Partida p = v.getPartida();
		JSONObject s = partida(a);
		assertEquals(8, p.cartas_mesa[0].size());
		assertEquals(8, p.cartas_mesa[1].size());
		assertEquals(s.getInt("TURNO") == 1 ? 0 : 1, p.getTurno());
		assertEquals("Bea", GlobalBean.getUsuario(1).getNombre());
		assertEquals(2, v.dim.flag.length);
		assertTrue(p.getSegundos() > 590 && p.getSegundos() <= 600);
		assertEquals(a, GCMIntentService.tablero_activity);
	}

	@Test
	public void unaPartidaPorSocketLlegaAlFinal() throws Exception {
		compruebaFinal(juegaHastaElFinal(true, "tablero-socket"));
		// Over the socket, no play arrives by push.
		assertEquals(0, avisosGcm);
	}

	@Test
	public void unaPartidaPorHttpLlegaAlFinal() throws Exception {
		servidor.setParametro("SOCKET_ACTIVO", "false");
		compruebaFinal(juegaHastaElFinal(false, "tablero-http"));
		assertTrue(avisosGcm > 10);
	}

	@Test
	public void rendirseConAtrasTerminaLaPartida() throws Exception {
		TableroOnlineActivity a = abre();
		TableroOnlineView v = a.getTableroview();
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(10, v.transparentActivityOpened);
		Intent i = Telefono.abierta(a, TransparentActivity.class);
		TransparentActivity t = Robolectric.buildActivity(TransparentActivity.class, i).setup().get();
		t.findViewById(R.id.chat_send_button).performClick();
		assertTrue(t.isFinishing());
		// The overlay's result is handed back by hand.
		shadowOf(a).receiveResult(i, shadowOf(t).getResultCode(), new Intent());
		assertTrue(espera(() -> v.transparentActivityOpened == 9, 10000));
		JSONObject p = partida(a);
		assertEquals("RENDIDO", p.optString("ESTADOJUGADOR_2"));
		assertEquals(p.optInt("PUNTOS_OBT_2"), GlobalBean.getParametrosActivity().getPuntos());
		assertTrue(GlobalBean.getParametrosActivity().getPuntos() < 0);
		t = Robolectric.buildActivity(TransparentActivity.class, Telefono.abierta(a, TransparentActivity.class)).setup().get();
		assertTrue(Telefono.textos(t).contains("You surrendered. You get " + p.optInt("PUNTOS_OBT_2") + " points"));
	}

	@Test
	public void unaJugadaRechazadaRecargaYSinSocketVaPorHttp() throws Exception {
		// Port 1 makes the socket connection fail, so plays go by HTTP.
		servidor.setParametro("SOCKET_PUERTO", "1");
		TableroOnlineActivity a = abre();
		TableroOnlineView v = a.getTableroview();
		Partida tp = v.getPartida();
		if (partida(a).getInt("TURNO") == 0) {
			String[] pn = partida(a).getString("CARTAS_1").split("#")[1].split(" ");
			juegaOtro(a.getId_partida(), 17, "{\"NUM\":" + pn[2] + ",\"PALO\":" + pn[1] + "}");
			assertTrue(espera(() -> tp.getTurno() == 0 && !tp.isMueveAndroid(), 15000));
		}
		// the board holds a card the server does not give the user: the play is refused and the board reloaded
		String[] ajena = partida(a).getString("CARTAS_1").split("#")[1].split(" ");
		Carta c = tp.cartas_mesa[0].get(0);
		// A card from Bea's hand is placed where Ana's first card was.
		Carta falsa = new Carta(v.getResources(), Integer.parseInt(ajena[1]), Integer.parseInt(ajena[2]), c.getX(), c.getY());
		// Every other card is made immovable, so arrastra picks the foreign card.
		for (int k = 0; k < tp.cartas_mesa[0].size(); k++) tp.cartas_mesa[0].get(k).setMovible(false);
		tp.cartas_mesa[0].set(0, falsa);
		int errores = servidor.errores().size();
		String centro = partida(a).getString("CARTAS_CENTRO");
		arrastra(v);
		// The refusal is logged on the server, and the reload brings back 8 cards without the
		// foreign one.
		assertTrue(espera(() -> servidor.errores().size() > errores && tp.cartas_mesa[0].size() == 8
				&& !tp.cartas_mesa[0].contains(falsa), 10000));
		// The refused play left the server's centre unchanged.
		assertEquals(centro, partida(a).getString("CARTAS_CENTRO"));
		// with no socket the next play goes by HTTP and the server takes it
		assertTrue(espera(() -> tp.getTurno() == 0 && !tp.isMueveAndroid(), 10000));
		arrastra(v);
		assertTrue(espera(() -> !partida(a).optString("CARTAS_CENTRO").equals(centro), 10000));
	}

	@Test
	public void elRelojCuentaAtrasDesdeLosSegundosDelServidor() throws Exception {
		TableroOnlineActivity a = abre();
		Partida p = a.getTableroview().getPartida();
		int inicio = p.getSegundos();
		assertTrue(inicio <= 600 && inicio > 590);
		assertTrue(espera(() -> p.getSegundos() < inicio - 1, 5000));
	}

	/** A first load that fails is asked again, with the deal. */
	@Test
	public void unaPrimeraCargaFallidaSeRepiteYReparte() throws Exception {
		TableroOnlineActivity a = abre();
		// The first board is destroyed so its socket client stops before the second loads.
		tablero.pause().stop().destroy();
		servidor.setFalla(true);
		// Every request now fails until setFalla(false).
		tablero = Robolectric.buildActivity(TableroOnlineActivity.class, a.getIntent()).setup();
		assertTrue(espera(() -> "Error obteniendo datos".equals(ShadowToast.getTextOfLatestToast()), 10000));
		servidor.setFalla(false);
		Partida p = tablero.get().getTableroview().getPartida();
		assertTrue(espera(() -> {
			ShadowLooper.idleMainLooper(1000); // the retry waits a second
			return p.cartas_mesa[0].size() == 8;
		}, 10000));
	}

	/** A your-turn push that comes while the board waits for a draw waits on the push's thread: the screen's thread goes on. */
	@Test
	public void unAvisoDeTurnoNoDetieneLaPantalla() throws Exception {
		TableroOnlineActivity a = abre();
		a.getTableroview().getPartida().isWaitingRoba = true;
		Thread push = new Thread(() -> ComandosComunes.ejecutaComandoGCM(a, "PUSH|AS|11|{\"NOMBRE\":\"Bea\",\"ID_PARTIDA\":\""
				+ a.getId_partida() + "\",\"ID_JUGADOR\":" + otro + "}"));
		// The push runs on its own thread; join(1000) gives it time to reach its wait before the
		// main looper is run.
		push.start();
		push.join(1000);
		long t = System.currentTimeMillis();
		ShadowLooper.idleMainLooper();
		// The screen's thread must not block on the push's wait.
		assertTrue(System.currentTimeMillis() - t < 2000);
		push.join();
	}

	/** Only the game's chat is open, its board gone: the game's pushes and another game's chat line do not crash. */
	@Test
	public void conSoloElChatAbiertoLosAvisosNoRompen() throws Exception {
		String id = abre().getId_partida();
		tablero.pause().stop().destroy();
		tablero = null;
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class,
				new Intent(menu, ChatActivity.class).putExtra("com.quavilix.multiplayertute.chat.partida", id)).setup().get();
		String d = "{\"NOMBRE\":\"Bea\",\"ID_PARTIDA\":\"" + id + "\",\"ID_JUGADOR\":" + otro + ",\"ERES_TU\":false}";
		for (int n : new int[] {2, 4, 7, 9, 10, 11, 12, 13}) ComandosComunes.ejecutaComandoGCM(c, "PUSH|AS|" + n + "|" + d);
		// A chat line from Carlos for a game other than this one.
		ComandosComunes.ejecutaComandoGCM(c, "PUSH|CHAT|" + servidor.crearUsuario("Carlos", "carlos@example.com", "c3") + "|hola|otra|1");
	}
}
