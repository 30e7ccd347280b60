package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quavilix.multiplayertute.chat.ChatActivity;
import com.quavilix.multiplayertute.chat.ChatUtils;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.tablero.TableroOnlineActivity;
import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.tablero.TransparentImageActivity;
import com.quavilix.multiplayertute.tablero.Boton;
import com.quavilix.multiplayertute.tablero.Carta;
import com.quavilix.multiplayertute.util.GlobalBean;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServidorTute;

/** Pushes through the GCM stand-in (socket off), the chat and the opponent's picture, as two users meet them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushChatTest {

	private ServidorTute servidor;
	/**
	 * User ids returned by crearUsuario: yo is Ana, the phone's user, and otro is Bea. Both are
	 * recreated before every test.
	 */
	private int yo, otro;

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
		servidor.setCaducidad(false);
		// With the socket off, every game and chat event in these tests has to arrive through the
		// push service.
		servidor.setParametro("SOCKET_ACTIVO", "false");
		// These fields are static, so they could still point at activities from an earlier test.
		// Clearing them means a push finds no open screen until a test opens one.
		GCMIntentService.listar_activity = null;
		GCMIntentService.main_activity = null;
		GCMIntentService.tablero_activity = null;
		GCMIntentService.other_activity = null;
		GCMIntentService.chat_activity = null;
		GCMIntentService.post_activity = null;
		// The device id is set to "a1b2c3", the same value passed as Ana's third argument below.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		yo = servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		otro = servidor.crearUsuario("Bea", "bea@example.com", "zz");
	}

	@After
	public void para() {
		GCMRegistrar.stopPolling();
		servidor.stop();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Turns the looper and runs each service the app starts (the GCM stand-in's intents) until the condition holds. */
	private static boolean reparte(BooleanSupplier condicion, long ms) throws Exception {
		// Each poll first delivers any pushes the app has queued and then tests the condition, so
		// a push-driven change is seen on the same tick.
		return Telefono.espera(() -> {
			Telefono.entregaPushes();
			return condicion.getAsBoolean();
		}, ms);
	}

	/** The user logs in with the stored login and enters the online list, which registers for pushes. */
	private TuteActivity entraEnLaLista() throws Exception {
		MenuLoginActivity menu = Telefono.entra("ana@example.com", servidor.getToken(yo), yo);
		menu.findViewById(R.id.menu_online).performClick();
		Intent i = Telefono.abierta(menu, TuteActivity.class);
		assertNotNull(i);
		TuteActivity lista = Robolectric.buildActivity(TuteActivity.class, i).setup().get();
		// yo is boxed so that equals also copes with usuarioDeRegistro returning null while the
		// registration has not reached the server.
		assertTrue(reparte(() -> ((Integer) yo).equals(servidor.usuarioDeRegistro(GCMRegistrar.getRegistrationId(app()))), 10000));
		return lista;
	}

	/** Whether a row of the list names the player. */
	private static boolean muestra(ListView mesas, String nombre) {
		// The adapter is checked on every pass, so a list with no adapter yet, or an empty one,
		// simply returns false. Rows are matched by the substring of their String.valueOf text.
		for (int k = 0; mesas.getAdapter() != null && k < mesas.getAdapter().getCount(); k++) {
			if (String.valueOf(mesas.getAdapter().getItem(k)).contains(nombre)) return true;
		}
		return false;
	}

	/** A 2-player game with Bea: her joining is pushed and the list opens the board. */
	private TableroOnlineActivity tablero(String[] partida) throws Exception {
		TuteActivity lista = entraEnLaLista();
		// partida works as an out-parameter because the method already returns the activity. The
		// caller gets the game id in partida[0].
		partida[0] = servidor.crearPartida(yo, 2, 600, "NA");
		servidor.apuntar(partida[0], otro);
		Intent[] i = new Intent[1];
		// The one-slot array lets the lambda keep the Intent it found.
		assertTrue(reparte(() -> (i[0] = Telefono.abierta(lista, TableroOnlineActivity.class)) != null, 10000));
		TableroOnlineActivity a = Robolectric.buildActivity(TableroOnlineActivity.class, i[0]).setup().get();
		// Ana created the game, so the loaded board must place her at position 0.
		assertTrue(Telefono.espera(() -> a.getTableroview().getPos() == 0, 10000));
		return a;
	}

	/** A POST as Bea (or anyone) to a servlet of the stand-in. */
	private String post(String servlet, String... kv) throws Exception {
		// Bea's id, her pre-encoded email and her token always lead the form. The kv arguments
		// follow as key/value pairs and must come in an even count, or kv[k + 1] throws. Only
		// values are URL-encoded: ("TEXTO", "hola Ana") appends &TEXTO=hola+Ana.
		StringBuilder f = new StringBuilder("ID=" + otro + "&email=bea%40example.com&token=" + servidor.getToken(otro));
		for (int k = 0; k < kv.length; k += 2) f.append('&').append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(GlobalBean.getServidor() + "/" + servlet).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(f.toString().getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes the whole body a single token. An empty body returns "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** Bea plays the first card of her hand that the rules allow; "palo num" of it. */
	private String juegaBea(String partida) throws Exception {
		// Entry 0 of the '#'-split hand is skipped. In each card entry, space-split fields 1 and 2
		// are the suit and number, so an entry whose fields 1 and 2 are 2 and 5 becomes PARAMS
		// {"NUM":5,"PALO":2}.
		String[] mano = servidor.estadoPartida(partida).getJSONObject("PARTIDA").getString("CARTAS_2").split("#");
		for (int k = 1; k < mano.length; k++) {
			String[] c = mano[k].split(" ");
			String params = "{\"NUM\":" + c[2] + ",\"PALO\":" + c[1] + "}";
			// Cards are offered in hand order. A reply without "OK" counts as a refusal and the
			// next card is tried; if none is accepted, the method throws.
			if (post("GameServlet", "ACTION", "17", "PARTIDA", partida, "PARAMS", params).contains("\"OK\"")) return c[1] + " " + c[2];
		}
		throw new AssertionError("Bea no puede jugar");
	}

	private static void toca(TableroOnlineView v, int x, int y) {
		// A down and an up at the same point with zero timestamps, which the board treats as a
		// tap.
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void alEntrarLaAppSeRegistraYRecibeLosPushes() throws Exception {
		entraEnLaLista();
		String p = servidor.crearPartida(yo, 3, 600, "NA");
		servidor.apuntar(p, otro);
		Intent[] i = new Intent[1];
		// This polls through Telefono.espera rather than reparte, which would hand the intent to
		// the service before the test can inspect it.
		assertTrue(Telefono.espera(() -> (i[0] = shadowOf(app()).getNextStartedService()) != null, 10000));
		assertEquals(GCMBaseIntentService.ACCION_MENSAJE, i[0].getAction());
		assertTrue(i[0].getStringExtra("msg").startsWith("PUSH|AS|6|"));
	}

	@Test
	public void elRegistroEsperaAlUsuarioYMandaErroresYBajas() throws Exception {
		// An empty user stands in for the app before anyone logs in, so the service has a
		// registration id but no user to report it for.
		GlobalBean.setUsuario(0, new UsuarioBean());
		servidor.setParametro("SEGUNDOS_ESPERA_GCM", "5");
		Intent alta = new Intent(GCMBaseIntentService.ACCION_REGISTRO).putExtra(GCMBaseIntentService.EXTRA_ID, "REG-X");
		Robolectric.buildService(GCMIntentService.class, alta).create().startCommand(0, 1);
		Thread.sleep(1500);
		// After 1.5 s the id is still unknown to the server: the service holds the registration
		// back while no real user is set.
		assertNull(servidor.usuarioDeRegistro("REG-X"));
		entraEnLaLista();
		// Once Ana logs in, the waiting registration is sent under her id within the 8 s window.
		assertTrue(reparte(() -> ((Integer) yo).equals(servidor.usuarioDeRegistro("REG-X")), 8000));

		Intent error = new Intent(GCMBaseIntentService.ACCION_REGISTRO).putExtra(GCMBaseIntentService.EXTRA_ERROR, "INVALID_SENDER");
		Intent recuperable = new Intent(GCMBaseIntentService.ACCION_REGISTRO)
				.putExtra(GCMBaseIntentService.EXTRA_ERROR, GCMBaseIntentService.ERROR_NO_DISPONIBLE);
		Robolectric.buildService(GCMIntentService.class, error).create().startCommand(0, 1);
		Robolectric.buildService(GCMIntentService.class, recuperable).create().startCommand(0, 2);
		// The two errors reach the server as registration ids prefixed ERROR_UNRECOVERABLE_ and
		// ERROR_RECOVERABLE_, both tied to Ana.
		assertTrue(Telefono.espera(() -> ((Integer) yo).equals(servidor.usuarioDeRegistro("ERROR_UNRECOVERABLE_INVALID_SENDER"))
				&& ((Integer) yo).equals(servidor.usuarioDeRegistro("ERROR_RECOVERABLE_SERVICE_NOT_AVAILABLE")), 5000));

		String id = GCMRegistrar.getRegistrationId(app());
		GlobalBean.setUsuario(0, null); // logged out: the server still learns of the unregistration
		GCMRegistrar.unregister(app());
		// Success means the server no longer maps the old id to any user.
		assertTrue(reparte(() -> servidor.usuarioDeRegistro(id) == null, 5000));
	}

	@Test
	public void dosUsuariosJueganSoloConPushes() throws Exception {
		String[] p = new String[1];
		TableroOnlineView v = tablero(p).getTableroview();
		// The server's MANO is 1 when Bea leads, so her card must show up in centre slot 1 before
		// Ana can play.
		if (servidor.estadoPartida(p[0]).getJSONObject("PARTIDA").getInt("MANO") == 1) {
			// Bea leads; the push replays her card on Ana's board
			String jugada = juegaBea(p[0]);
			assertTrue(reparte(() -> v.getPartida().carta_centro[1] != null && jugada.equals(
					v.getPartida().carta_centro[1].getPalo() + " " + v.getPartida().carta_centro[1].getNumero()), 15000));
		}
		// Ana plays: the server pushes it to Bea
		int n = servidor.pushes(otro).size();
		v.getPartida().mueveCarta(0, 0, true);
		assertTrue(Telefono.espera(() -> servidor.pushes(otro).size() > n, 10000));
		assertTrue(servidor.pushes(otro).get(n).startsWith("PUSH|AS|3|"));
		// An empty slot 1 means Bea has not answered this trick yet.
		if (v.getPartida().carta_centro[1] == null) {
			// Bea answers; the pushes replay her card and the draw: Ana's board holds her new hand
			juegaBea(p[0]);
			// manoServidor returns null until the server hand holds 8 cards, so the wait lasts
			// until the draw has been replayed on Ana's board.
			assertTrue(reparte(() -> mano(v).equals(manoServidor(p[0])), 15000));
		}
	}

	private static Set<String> mano(TableroOnlineView v) {
		Set<String> r = new TreeSet<String>();
		for (Carta c : v.getPartida().cartas_mesa[0]) r.add(c.getPalo() + " " + c.getNumero());
		return r;
	}

	/** Ana's hand on the server, once she holds 8 cards again. */
	private Set<String> manoServidor(String partida) {
		Set<String> r = new TreeSet<String>();
		String[] m = servidor.estadoPartida(partida).optJSONObject("PARTIDA").optString("CARTAS_1").split("#");
		for (int k = 1; k < m.length; k++) r.add(m[k].split(" ")[1] + " " + m[k].split(" ")[2]);
		// Comparing against null keeps failing, which makes callers keep polling.
		return r.size() == 8 ? r : null;
	}

	/** Taps the board's chat button (button 3). */
	private static void tocaChat(TableroOnlineView v) {
		// The button is probed every 2 pixels down the view at its horizontal centre. The first y
		// it accepts is its top edge, so the real tap goes half a bitmap lower, inside it. If no y
		// hits, nothing is tapped.
		Boton b = v.getPartida().botones[3];
		int x = b.getX() + b.getBitmap().getWidth() / 2;
		for (int y = 0; y < v.dim.getHeight(); y += 2) {
			if (b.handleActionDown(x, y)) {
				// The probe left the button marked as touched; this is cleared so the tap's own
				// down event is handled afresh.
				b.setTouched(false);
				toca(v, x, y + b.getBitmap().getHeight() / 2);
				return;
			}
		}
	}

	private static List<String> lineas(ChatActivity c) {
		ListView l = (ListView) c.findViewById(R.id.chat_lista);
		List<String> r = new ArrayList<String>();
		for (int k = 0; k < l.getAdapter().getCount(); k++) {
			ChatUtils.LineaChat x = (ChatUtils.LineaChat) l.getAdapter().getItem(k);
			// Each line reads "posicion:texto", where 1 marks Bea's lines and 0 marks Ana's in
			// these tests.
			r.add(x.posicion + ":" + x.texto);
		}
		return r;
	}

	@Test
	public void elChatVaYVieneEnLaPartidaYEnPrivado() throws Exception {
		String[] p = new String[1];
		TableroOnlineActivity t = tablero(p);
		// Bea writes while Ana is on the board: stored and counted on the badge
		post("ChatServlet", "PARTIDA", p[0], "TEXTO", "hola Ana");
		// The board stores Bea's line and shows the unread count on its badge.
		assertTrue(reparte(() -> "+1".equals(t.badge.getText().toString()), 10000));
		tocaChat(t.getTableroview());
		Intent i = Telefono.abierta(t, ChatActivity.class);
		assertEquals(p[0], i.getStringExtra("com.quavilix.multiplayertute.chat.partida"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		assertEquals("[1:hola Ana]", lineas(chat).toString());
		// Ana answers: the server pushes it to Bea; Bea's reply arrives in the open chat
		((EditText) chat.findViewById(R.id.chat_texto)).setText("hola Bea");
		chat.findViewById(R.id.chat_enviar).performClick();
		// A chat push carries sender id, text, game id and a trailing 1. In the private case
		// further down, the game field is empty.
		assertTrue(Telefono.espera(() -> servidor.pushes(otro).contains("PUSH|CHAT|" + yo + "|hola Bea|" + p[0] + "|1"), 10000));
		post("ChatServlet", "PARTIDA", p[0], "TEXTO", "suerte");
		assertTrue(reparte(() -> lineas(chat).contains("1:suerte"), 10000));
		assertEquals("[1:hola Ana, 0:hola Bea, 1:suerte]", lineas(chat).toString());

		// a private chat with the opponent; with no screen open a line becomes a notification
		ChatActivity privado = Robolectric.buildActivity(ChatActivity.class).setup().get();
		((EditText) privado.findViewById(R.id.chat_texto)).setText("otra?");
		privado.findViewById(R.id.chat_enviar).performClick();
		assertTrue(Telefono.espera(() -> servidor.pushes(otro).contains("PUSH|CHAT|" + yo + "|otra?||1"), 10000));
		// With every screen field cleared, the next chat line has no activity to go to.
		GCMIntentService.chat_activity = null;
		GCMIntentService.tablero_activity = null;
		GCMIntentService.listar_activity = null;
		GCMIntentService.other_activity = null;
		// An empty PARTIDA together with DESTINO sends Bea's line privately to Ana.
		post("ChatServlet", "PARTIDA", "", "DESTINO", "" + yo, "TEXTO", "vale");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(reparte(() -> shadowOf(nm).size() == 1, 10000));
		// A fresh private chat shows both lines, so the notified line was stored as well.
		assertEquals("[0:otra?, 1:vale]", lineas(Robolectric.buildActivity(ChatActivity.class).setup().get()).toString());
	}

	@Test
	public void laFotoDelOponenteSeCobraSeVeYSeGuarda() throws Exception {
		servidor.setVerOponente(yo, true);
		String[] p = new String[1];
		TableroOnlineView v = tablero(p).getTableroview();
		TableroOnlineActivity t = (TableroOnlineActivity) v.getContext();
		if (v.getPartida().getTurno() != 0) juegaBea(p[0]);
		// The photo tap is only tried on Ana's own turn, with no card moving.
		assertTrue(reparte(() -> v.getPartida().getTurno() == 0 && !v.getPartida().isMueveAndroid(), 15000));
		int lado = v.dim.getLadoImagenTablero();
		// the server refuses the charge: nothing opens
		servidor.setCoins(yo, 0);
		// This taps the centre of the lado-by-lado square in the board's top-right corner.
		toca(v, v.dim.getWidth() - lado / 2, lado / 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Telefono.espera(() -> t.getString(R.string.bil_not_coin).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Telefono.abierta(t, TransparentImageActivity.class));
		// with coins: charged, opened, loaded and saved
		servidor.setCoins(yo, 12);
		toca(v, v.dim.getWidth() - lado / 2, lado / 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] i = new Intent[1];
		assertTrue(Telefono.espera(() -> (i[0] = Telefono.abierta(t, TransparentImageActivity.class)) != null, 10000));
		// Twelve coins become seven, so the picture cost 5, and the local billing copy below must
		// match it.
		assertEquals(7, servidor.getCoins(yo));
		assertEquals(7, GlobalBean.getUsuario().getBilling().getCoins());
		// save tapped before the picture is laid out: nothing to save, no crash
		Robolectric.buildActivity(TransparentImageActivity.class, i[0]).create().get().findViewById(R.id.image_sabe_button).performClick();
		TransparentImageActivity foto = Robolectric.buildActivity(TransparentImageActivity.class, i[0]).setup().get();
		ImageView img = (ImageView) foto.findViewById(R.id.img_grande);
		assertTrue(Telefono.espera(() -> img.getDrawable() != null, 10000));
		foto.findViewById(R.id.image_sabe_button).performClick();
		// The file is named after the opponent, Bea.
		File f = new File(Environment.getExternalStorageDirectory(), "Bea.jpg");
		assertEquals(foto.getString(R.string.msg_image_guardada) + f.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(f.length() > 0);
	}

	@Test
	public void losAvisosDePartidaRefrescanLaListaOVanALaBarra() throws Exception {
		int tercero = servidor.crearUsuario("Carlos", "carlos@example.com", "c3");
		// Bea creates the 4-player game, so Ana's list already has a row naming her before Carlos
		// joins.
		String p = servidor.crearPartida(otro, 4, 600, "AS");
		servidor.apuntar(p, yo);
		TuteActivity lista = entraEnLaLista();
		ListView mesas = (ListView) lista.findViewById(R.id.lista_mesas);
		assertTrue(reparte(() -> muestra(mesas, "Bea"), 10000));
		// Carlos joining reaches the list only by its push, which refreshes it
		servidor.apuntar(p, tercero);
		// Carlos's name can only appear in the row if the push made the list reload.
		assertTrue(reparte(() -> muestra(mesas, "Carlos"), 10000));

		// with no screen open: a status-bar notice that opens the list
		GCMIntentService.listar_activity = null;
		GCMIntentService.other_activity = null;
		post("GameServlet", "ACTION", "16", "PARTIDA", p);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(reparte(() -> shadowOf(nm).size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bea " + lista.getString(R.string.notify_desapuntado), n.extras.getString(Notification.EXTRA_TEXT));
		// The notice's content intent reopens the game list.
		assertEquals(TuteActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// This push goes straight to the service and must add a second notification next to the
		// first.
		Intent publi = new Intent(GCMBaseIntentService.ACCION_MENSAJE).putExtra("msg", "PUSH|PUBLI|Oferta|10 coins|market://details?id=x");
		Robolectric.buildService(GCMIntentService.class, publi).create().startCommand(0, 1);
		assertTrue(Telefono.espera(() -> shadowOf(nm).size() == 2, 5000));
	}
}
