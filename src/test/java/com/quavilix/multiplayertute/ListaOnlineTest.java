/*
 * Drives TuteActivity's online game list while several users take turns logging in through the
 * menu's e-mail box against one server. It covers the two action rows, joining, leaving and
 * deleting games through a row's QuickAction popup, open games, creating a game with friends and
 * limits, the friends panel, the coin recharge countdown, and the dialog for each server refusal.
 * fila finds a game's row by UUID, pulsa and opcion tap it and its popup items, and dialogo and
 * mensaje read the AlertDialog that follows. mide lays out lists and windows before their rows are
 * read or clicked. Every activity that abre builds is kept in abiertas and closed in para before
 * the server stops.
 */
package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilix.multiplayertute.login.CrearPartidaActivity;
import com.quavilix.multiplayertute.login.CreateUserActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.login.PartidasAbiertasActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.tablero.TableroOnlineActivity;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.BadgeView;
import com.quavilix.multiplayertute.util.paneles.AmigosAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ServidorTute;

/** The online list, its row actions, random/open/created games, the friends panel and the recharge. */
@RunWith(RobolectricTestRunner.class)
public class ListaOnlineTest {

	private ServidorTute servidor;
	/**
	 * Holds only controllers built through abre; the menus that login builds directly are not
	 * closed in para.
	 */
	private final List<ActivityController<?>> abiertas = new ArrayList<ActivityController<?>>();

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void para() {
		for (ActivityController<?> c : abiertas) c.pause().stop().destroy();
		servidor.stop();
	}

	private TuteActivity entra(String email) throws Exception {
		return abre(TuteActivity.class, login(email));
	}

	/** Logs in with the menu's e-mail box; the intent the menu opens the list with. */
	private Intent login(String email) throws Exception {
		// Clears the current user first, so one test can log in as several users in turn.
		GlobalBean.setUsuario(0, null);
		MenuLoginActivity m = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		((EditText) m.findViewById(R.id.menu_email_edit)).setText(email);
		m.findViewById(R.id.menu_entrar).performClick();
		// A one-element array lets the lambda store the intent it finds, since a captured local
		// cannot be assigned.
		Intent[] i = {null};
		assertTrue(Telefono.espera(() -> (i[0] = Telefono.abierta(m, TuteActivity.class)) != null, 10000));
		return i[0];
	}

	private <T extends Activity> T abre(Class<T> c, Intent i) {
		assertNotNull(i);
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		abiertas.add(ctl);
		return ctl.get();
	}

	private static ListView lista(TuteActivity t) {
		return (ListView) t.findViewById(R.id.lista_mesas);
	}

	/** Waits for the game's row in the list; its position. */
	private static int fila(TuteActivity t, String id) throws Exception {
		// Scans every item on each poll and keeps the last index whose UUID equals id. "EMPTY" is
		// the id of the action row that creates a random game.
		int[] pos = {-1};
		assertTrue(id, Telefono.espera(() -> {
			ListView l = lista(t);
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
				if (id.equals(((HashMap<?, ?>) l.getAdapter().getItem(i)).get("UUID"))) pos[0] = i;
			return pos[0] >= 0;
		}, 10000));
		return pos[0];
	}

	/** Lays the view out (the paused looper draws no frames). */
	private static void mide(View v) {
		ShadowLooper.idleMainLooper();
		v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1000, 4000);
	}

	private static boolean ve(TuteActivity t, String texto) throws Exception {
		return Telefono.espera(() -> {
			mide(lista(t));
			mide(t.mPullRefreshListView.getRefreshableView());
			return Telefono.textos(t).contains(texto);
		}, 10000);
	}

	private static boolean monedas(TuteActivity t, int n) throws Exception {
		return ve(t, t.getString(R.string.tute_coins, n));
	}

	private static void pulsa(TuteActivity t, int pos) {
		ListView l = lista(t);
		mide(l);
		// Subtracting the first visible position turns the adapter position into a child index, so
		// the row must already be laid out.
		l.performItemClick(l.getChildAt(pos - l.getFirstVisiblePosition()), pos, pos);
	}

	/** Taps the game's row, then the QuickAction item with that text. */
	private static void opcion(TuteActivity t, String id, int texto) throws Exception {
		pulsa(t, fila(t, id));
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		// The popup's content holds one group per action, and an item matches when its last
		// child's text equals the string resource texto.
		ViewGroup fila = (ViewGroup) p.getContentView();
		for (int i = 0; i < fila.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) fila.getChildAt(i);
			if (t.getString(texto).equals(((TextView) item.getChildAt(item.getChildCount() - 1)).getText().toString())) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no " + t.getString(texto));
	}

	/** The dialog on screen, not the progress one. */
	private static AlertDialog dialogo() throws Exception {
		// ProgressDialog is itself an AlertDialog, so it is skipped to avoid taking a
		// still-showing progress dialog for the answer.
		assertTrue(Telefono.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog on screen, which is then closed. */
	private static String mensaje() throws Exception {
		AlertDialog d = dialogo();
		// Dismissed before its message is returned, so that the next dialogo call waits for a new
		// dialog instead of finding this one.
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void laListaMuestraLasFilasDeAccionYLasPartidasDelServidor() throws Exception {
		servidor.crearUsuario("Luis", "luis@example.com", "a1b2c3");
		TuteActivity t = entra("luis@example.com");
		// The list registers itself as GlobalBean.activity.
		assertEquals(t, GlobalBean.activity);
		// A new account shows 20 coins, and the list opens with the random-game and create-game
		// action rows.
		assertTrue(ve(t, t.getString(R.string.tute_aleatoria)) && ve(t, t.getString(R.string.tute_crearpartida)) && monedas(t, 20));
		String id = servidor.crearPartida(servidor.crearUsuario("Ana", "ana@example.com", "x"), 2, 43200, "NA");
		// After the refresh Ana's game sits at position 2, right after the two action rows.
		t.refrescaLista(true);
		assertEquals(2, fila(t, id));
		assertTrue(ve(t, "Ana"));
	}

	@Test
	public void unUsuarioNuevoCreaUnaPartidaAleatoriaYOtroSeUne() throws Exception {
		MenuLoginActivity m = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		m.findViewById(R.id.menu_online).performClick();
		// Luis is registered through the app instead of on the server and then logs in by e-mail.
		CreateUserActivity c = abre(CreateUserActivity.class, Telefono.abierta(m, CreateUserActivity.class));
		((EditText) c.findViewById(R.id.user_name_edit)).setText("Luis");
		((EditText) c.findViewById(R.id.user_subname1_edit)).setText("Pérez");
		((EditText) c.findViewById(R.id.user_mail_edit)).setText("luis@example.com");
		c.findViewById(R.id.txtbtcreate).performClick();
		assertTrue(Telefono.espera(c::isFinishing, 10000));

		TuteActivity t = entra("luis@example.com");
		// Tapping the EMPTY row creates a random game: the dialog mentions bil_coste, the server's
		// only game appears, and Luis's coins go from 20 to 10.
		pulsa(t, fila(t, "EMPTY"));
		assertTrue(mensaje().contains(t.getString(R.string.bil_coste)));
		String id = servidor.partidas().get(0);
		fila(t, id);
		assertTrue(monedas(t, 10));

		servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		TuteActivity a = entra("ana@example.com");
		// Joining costs Ana one coin, 20 to 19, and Luis's name then shows in her list.
		opcion(a, id, R.string.la_unir);
		assertTrue(mensaje().contains(a.getString(R.string.text_apuntado_game)));
		assertTrue(monedas(a, 19) && ve(a, "Luis"));
		TuteActivity l = entra("luis@example.com");
		int pos = fila(l, id);
		// After Ana joins, the game's ESTADO in Luis's list is "2".
		assertEquals("2", ((HashMap<?, ?>) lista(l).getAdapter().getItem(pos)).get("ESTADO"));
		assertTrue(ve(l, "Ana"));

		// the row with unread messages drawn twice, then its view recycled for a row without
		((HashMap<String, String>) lista(l).getAdapter().getItem(pos)).put("NOREADMSJ", "2");
		// NOREADMSJ "2" gives one visible badge, and reusing the same view for position 0, an
		// action row, must leave none.
		View v = lista(l).getAdapter().getView(pos, lista(l).getAdapter().getView(pos, null, lista(l)), lista(l));
		assertEquals(1, globos(v));
		assertEquals(0, globos(lista(l).getAdapter().getView(0, v, lista(l))));
	}

	/** The unread-message badges shown in the view. */
	private static int globos(View v) {
		// Counts visible BadgeViews through the view tree, depth-first.
		int n = v instanceof BadgeView && v.getVisibility() == View.VISIBLE ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += globos(((ViewGroup) v).getChildAt(i));
		return n;
	}

	@Test
	public void lasOpcionesDeLaFilaUnenAbandonanEliminanYAbrenElTablero() throws Exception {
		int ana = servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		int beto = servidor.crearUsuario("Beto", "beto@example.com", "a1b2c3");
		// Both games are Ana's, a three-player and a two-player one, so Beto can join and then
		// leave the first before joining the second.
		String trio = servidor.crearPartida(ana, 3, 43200, "AS"), duo = servidor.crearPartida(ana, 2, 43200, "NA");
		TuteActivity b = entra("beto@example.com");
		opcion(b, trio, R.string.la_unir);
		mensaje();
		assertTrue(monedas(b, 19));
		opcion(b, trio, R.string.la_quitar);
		// Leaving refunds the coin, 19 back to 20, both on screen and on the server.
		assertTrue(monedas(b, 20));
		assertEquals(20, servidor.getCoins(beto));

		opcion(b, duo, R.string.la_unir);
		mensaje();
		// Once the two-player game at position 2 reaches ESTADO=2, tapping it opens
		// TableroOnlineActivity with the game id and 2 players as extras.
		assertTrue(Telefono.espera(() -> lista(b).getAdapter().getItem(2).toString().contains("ESTADO=2"), 10000));
		pulsa(b, 2);
		Intent tablero = Telefono.abierta(b, TableroOnlineActivity.class);
		assertEquals(duo, tablero.getStringExtra("com.quavilix.multiplayertute.tablero.id_partida"));
		assertEquals(2, tablero.getIntExtra("com.quavilix.multiplayertute.tablero.NUM_JUG", 0));

		TuteActivity a = entra("ana@example.com");
		// Deleting the three-player game leaves Ana showing 30 coins and removes the game from the
		// server.
		opcion(a, trio, R.string.la_eliminar);
		assertTrue(monedas(a, 30));
		assertFalse(servidor.partidas().contains(trio));
	}

	@Test
	public void lasPartidasAbiertasUnenOLlevanACrearUna() throws Exception {
		int beto = servidor.crearUsuario("Beto", "beto@example.com", "a1b2c3");
		String id = servidor.crearPartida(servidor.crearUsuario("Ana", "ana@example.com", "x"), 2, 43200, "NA");
		TuteActivity b = entra("beto@example.com");
		b.findViewById(R.id.tute_abiertas).performClick();
		// Kept to return a result to b at the end, and each pass builds a new
		// PartidasAbiertasActivity from this same intent.
		Intent i = shadowOf(b).getNextStartedActivityForResult().intent;
		ListAdapter juego = null;
		// First pass: item 0 is Ana's game, and tapping it joins and finishes with RESULT_OK.
		// Second pass: item 0 is the EMPTY row, and tapping it finishes with 1.
		for (String fila : new String[] {id, "EMPTY"}) {
			PartidasAbiertasActivity p = abre(PartidasAbiertasActivity.class, i);
			ListView l = (ListView) p.findViewById(R.id.lista_partidasabiertas);
			assertTrue(Telefono.espera(() -> l.getAdapter() != null && l.getAdapter().getItem(0).toString().contains("ID_PARTIDA=" + fila), 10000));
			if (juego != null) { // the row view of "no games" recycled for the game
				// The first pass's game adapter draws row 0 into a view made by the EMPTY adapter,
				// and the flag and category icon must become visible again.
				View v = juego.getView(0, l.getAdapter().getView(0, null, l), l);
				assertEquals(View.VISIBLE, v.findViewById(R.id.imagenflag).getVisibility());
				assertEquals(View.VISIBLE, v.findViewById(R.id.icono_categoria).getVisibility());
			}
			juego = l.getAdapter();
			l.performItemClick(null, 0, 0);
			assertTrue(Telefono.espera(p::isFinishing, 10000));
			assertEquals("EMPTY".equals(fila) ? 1 : Activity.RESULT_OK, shadowOf(p).getResultCode());
		}
		// Beto is in the game state and paid one coin, 20 to 19, and result 1 makes the list open
		// CrearPartidaActivity.
		assertTrue(servidor.estadoPartida(id).toString().contains("\"Beto\""));
		assertEquals(19, servidor.getCoins(beto));
		shadowOf(b).receiveResult(i, 1, null);
		assertNotNull(Telefono.abierta(b, CrearPartidaActivity.class));
	}

	@Test
	public void crearPartidaPideTresAmigosLimitaLasRapidasYCobraLaMesa() throws Exception {
		int luis = servidor.crearUsuario("Luis", "luis@example.com", "a1b2c3");
		TuteActivity t = entra("luis@example.com");
		t.findViewById(R.id.tute_crear).performClick();
		CrearPartidaActivity c = abre(CrearPartidaActivity.class, Telefono.abierta(t, CrearPartidaActivity.class));
		c.findViewById(R.id.game_letra_crearpartida).performClick();
		// With nothing chosen yet, the create tap answers game_detallecrearpartida.
		assertEquals(c.getString(R.string.game_detallecrearpartida), mensaje());

		int[] buscar = {R.id.usuariosonline, R.id.letrabuscarusuarios, R.id.letraoponentesrecientes};
		// Each pass adds one friend through a different search screen: the chosen user is put in
		// GlobalBean slot 1 and RESULT_OK is delivered, after which AmigosAdapter lists n friends.
		for (int n = 1; n <= 3; n++) {
			int amigo = servidor.crearUsuario("Amigo" + n, "amigo" + n + "@example.com", "x"), cuantos = n;
			c.findViewById(buscar[n - 1]).performClick();
			Intent elegir = shadowOf(c).getNextStartedActivityForResult().intent;
			GlobalBean.setUsuario(1, UsuarioBean.fromJson(new JSONObject().put("ID", amigo)));
			shadowOf(c).receiveResult(elegir, Activity.RESULT_OK, null);
			assertTrue(Telefono.espera(() -> AmigosAdapter.getListAmigos().size() == cuantos, 10000));
		}
		// Clearing drops the opponent, and with numPartidasRapidas at 1 the create tap answers
		// limite_partidasrapidas and no game reaches the server.
		c.findViewById(R.id.game_letra_limpiardatos).performClick();
		assertNull(GlobalBean.getOponente());
		GlobalBean.numPartidasRapidas = 1;
		c.findViewById(R.id.game_letra_crearpartida).performClick();
		assertEquals(c.getString(R.string.limite_partidasrapidas), mensaje());
		assertTrue(servidor.partidas().isEmpty());

		((Spinner) c.findViewById(R.id.game_time_per_move_spinner)).setSelection(3);
		((Spinner) c.findViewById(R.id.game_regla_spinner)).setSelection(0);
		// Spinner selection listeners fire during layout, so the window is laid out and the looper
		// idled before the tap. Positions 3 and 0 give a stored game with 43200 and "NA".
		mide(c.getWindow().getDecorView());
		ShadowLooper.idleMainLooper();
		c.findViewById(R.id.game_resto_crearpartida).performClick();
		AlertDialog hecho = dialogo();
		// The success message contains the cost 10, and the server takes Luis from 20 to 10 coins.
		assertTrue(shadowOf(hecho).getMessage().toString().startsWith(c.getString(R.string.creamesa_exito)));
		assertTrue(shadowOf(hecho).getMessage().toString().contains("10"));
		String id = servidor.partidas().get(0), partida = servidor.estadoPartida(id).getJSONObject("PARTIDA").toString();
		assertTrue(partida, partida.contains("43200") && partida.contains("\"NA\""));
		assertEquals(10, servidor.getCoins(luis));
		// Confirming finishes the screen, and a refresh then lists the new game.
		hecho.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Telefono.espera(c::isFinishing, 5000));
		t.refrescaLista(false);
		fila(t, id);
	}

	@Test
	public void conDosJugadoresSeMandaLaReglaQueSeVe() throws Exception {
		int luis = servidor.crearUsuario("Luis", "luis@example.com", "a1b2c3");
		// Three friends made on the server give Luis's panel three entries before the create
		// screen opens.
		for (int n = 1; n <= 3; n++) servidor.hacerAmigos(luis, servidor.crearUsuario("Amigo" + n, "amigo" + n + "@example.com", "x"));
		TuteActivity t = entra("luis@example.com");
		assertTrue(Telefono.espera(() -> AmigosAdapter.getListAmigos().size() == 3, 10000));
		t.findViewById(R.id.tute_crear).performClick();
		CrearPartidaActivity c = abre(CrearPartidaActivity.class, Telefono.abierta(t, CrearPartidaActivity.class));
		for (int jug : new int[] {2, 0}) { // 4 players, then back to 2 with the rule spinner shown on AV
			((Spinner) c.findViewById(R.id.game_players_spinner)).setSelection(jug);
			// Laying the window out after each selection runs that selection's listener, and the
			// game sent must then carry rule "AV".
			mide(c.getWindow().getDecorView());
		}
		ShadowLooper.idleMainLooper();
		c.findViewById(R.id.game_resto_crearpartida).performClick();
		dialogo();
		assertTrue(servidor.estadoPartida(servidor.partidas().get(0)).getJSONObject("PARTIDA").toString().contains("\"AV\""));
	}

	@Test
	public void elPanelDeAmigosSeLlenaSeRefrescaYMarcaLosBloqueados() throws Exception {
		int luis = servidor.crearUsuario("Luis", "luis@example.com", "a1b2c3");
		int ana = servidor.crearUsuario("Ana", "ana@example.com", "x"), beto = servidor.crearUsuario("Beto", "beto@example.com", "x");
		servidor.hacerAmigos(luis, ana);
		TuteActivity t = entra("luis@example.com");
		assertTrue(ve(t, "Ana"));
		// Beto becomes a friend and is blocked after the first load. The refresh shows his name,
		// two spaces and amigo_bloqueado_corto in brackets, then stops refreshing, and the adapter
		// counts him as blocked instead of as a friend, with two entries in all.
		servidor.hacerAmigos(luis, beto);
		servidor.bloquear(beto);
		t.mPullRefreshListView.setRefreshing();
		assertTrue(ve(t, "Beto  (" + t.getString(R.string.amigo_bloqueado_corto) + ")"));
		assertFalse(t.mPullRefreshListView.isRefreshing());
		assertTrue(AmigosAdapter.isAmigo(t, ana) && !AmigosAdapter.isAmigo(t, beto));
		assertTrue(!AmigosAdapter.isBloqueadoOBloqueante(t, ana) && AmigosAdapter.isBloqueadoOBloqueante(t, beto));
		assertEquals(2, AmigosAdapter.getListAmigos().size());
	}

	@Test
	public void laCuentaAtrasDeLaRecargaTerminaConLasMonedasRecargadas() throws Exception {
		int luis = servidor.crearUsuario("Luis", "luis@example.com", "a1b2c3");
		Intent i = login("luis@example.com");
		// The recharge is set after login but before the list opens. The list first shows the "+10
		// coins - " countdown, then 20 + 10 = 30 coins with "+10 coins" ending its line.
		servidor.setRecarga(luis, 8);
		TuteActivity t = abre(TuteActivity.class, i);
		assertTrue(ve(t, "+10 coins - "));
		assertTrue(monedas(t, 30) && ve(t, "+10 coins\n"));
	}

	@Test
	public void cadaRechazoDelServidorMuestraSuDialogo() throws Exception {
		int beto = servidor.crearUsuario("Beto", "beto@example.com", "a1b2c3");
		String id = servidor.crearPartida(servidor.crearUsuario("Ana", "ana@example.com", "x"), 2, 43200, "NA");
		TuteActivity b = entra("beto@example.com");
		// The balance is set to zero after login, so the list opened with coins but the join is
		// refused.
		servidor.setCoins(beto, 0);
		opcion(b, id, R.string.la_unir);
		AlertDialog sinSaldo = dialogo();
		assertEquals(b.getString(R.string.bil_not_coin), shadowOf(sinSaldo).getMessage().toString());
		// The negative button of the no-coins dialog opens the shop.
		sinSaldo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(Telefono.espera(() -> Telefono.abierta(b, TiendaActivity.class) != null, 5000));

		servidor.setCoins(beto, 20);
		// Each refusal is set up on the server in turn: five surrenders give
		// creapartida_limite_rendidas, ten games of Beto's give creapartida_limite2, and blocking
		// gives usuario_bloqueado, also for the random-game row.
		servidor.setRendidas(beto, 5);
		opcion(b, id, R.string.la_unir);
		assertEquals(b.getString(R.string.creapartida_limite_rendidas), mensaje());
		servidor.setRendidas(beto, 0);
		for (int n = 0; n < 10; n++) servidor.crearPartida(beto, 2, 43200, "NA");
		opcion(b, id, R.string.la_unir);
		assertEquals(b.getString(R.string.creapartida_limite2), mensaje());
		servidor.bloquear(beto);
		opcion(b, id, R.string.la_unir);
		assertEquals(b.getString(R.string.usuario_bloqueado), mensaje());
		pulsa(b, fila(b, "EMPTY"));
		assertEquals("Error creando partida", mensaje());
		// None of the refused attempts charged Beto, who still has 20.
		assertEquals(20, servidor.getCoins(beto));

		// A user whose token the server rejects makes the next refresh finish the list and open
		// MaintenanceActivity in MODOTOKEN.
		GlobalBean.setUsuario(0, UsuarioBean.fromJson(new JSONObject().put("ID", beto).put("TOKEN", "caducado")));
		b.refrescaLista(false);
		assertTrue(Telefono.espera(b::isFinishing, 10000));
		assertEquals(MaintenanceActivity.MODOTOKEN, Telefono.abierta(b, MaintenanceActivity.class).getIntExtra(MaintenanceActivity.MODO, -1));
	}
}
