/*
 * Exercises the screens for finding players, statistics and ranking, friends and the shop, mostly
 * reached by tapping through from the online list as a logged-in Ana. arranca starts the server
 * and creates three accounts whose ids the tests compare against who was chosen. entra logs Ana in
 * with her server token, and conecta logs another player in over HTTP so that the server counts
 * him online. abre builds whichever activity the previous one started, while filas, toca and tiene
 * wait for a ListView's rows and click the first shown row whose text contains a string. para
 * clears the payment gateway's test answer and stops the server.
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
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.quavilix.multiplayertute.login.BuscarAmigosActivity;
import com.quavilix.multiplayertute.login.BuscarAmigosFacebookActivity;
import com.quavilix.multiplayertute.login.BuscarOponenteActivity;
import com.quavilix.multiplayertute.login.BuscarOponenteRecientesActivity;
import com.quavilix.multiplayertute.login.BuscarUsuariosOnlineActivity;
import com.quavilix.multiplayertute.login.CrearPartidaActivity;
import com.quavilix.multiplayertute.login.EstadisticasActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.login.PartidasAbiertasActivity;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.BuscarAmigosAdapter;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import billing.PasarelaPago;
import stubs.server.ServidorTute;

/** Finding players, statistics and ranking, friends and the shop, each opened from where the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class JugadoresTest {

	private ServidorTute servidor;
	/**
	 * Server ids filled in arranca and compared with GlobalBean.getOponente() and with the
	 * EstadisticasActivity.ID extra.
	 */
	private int ana, luis, lucia;

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		// Ana's third argument equals the ANDROID_ID just set; for Luis and Lucía it is the
		// password that conecta sends.
		ana = servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		luis = servidor.crearUsuario("Luis", "luis@example.com", "l1");
		lucia = servidor.crearUsuario("Lucía", "lucia@example.com", "l2");
	}

	@After
	public void para() {
		// laTiendaDesdeSinSaldo turns the test answer on halfway through, and clearing it here
		// happens even when that test fails.
		PasarelaPago.setRespuestaDePrueba(false);
		servidor.stop();
	}

	/** Ana enters with her stored login and opens the online list from the menu. */
	private TuteActivity entra() throws Exception {
		// Uses the token the server holds for Ana, so no login form is filled, and then the online
		// button opens the list.
		MenuLoginActivity m = Telefono.entra("ana@example.com", servidor.getToken(ana), ana);
		m.findViewById(R.id.menu_online).performClick();
		return abre(m, TuteActivity.class);
	}

	/** Another player logs in from his own phone (so he is online). */
	private void conecta(String email, String password) throws Exception {
		// Posts email, password, aplicacion and an empty token to the login URI through the app's
		// own ConnectionManager, and the reply must contain OK.
		List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
		p.add(new BasicNameValuePair("email", email));
		p.add(new BasicNameValuePair("password", password));
		p.add(new BasicNameValuePair("aplicacion", "TUTE"));
		p.add(new BasicNameValuePair("token", ""));
		assertTrue(new ConnectionManager(RuntimeEnvironment.getApplication()).postData(GlobalBean.getUriLogin(), p).contains("OK"));
	}

	/** The screen the activity started, created as Android would. */
	private static <T extends Activity> T abre(Activity desde, Class<T> pantalla) {
		Intent i = Telefono.abierta(desde, pantalla);
		// Fails with the screen's name when the activity did not start it, rather than passing
		// null on to buildActivity.
		assertNotNull(pantalla.getSimpleName() + " not opened", i);
		return Robolectric.buildActivity(pantalla, i).setup().get();
	}

	/** Waits for the list to show n rows. */
	private static void filas(ListView l, int n) throws InterruptedException {
		// Requires the adapter, the item count and the drawn child count all to equal n, so that
		// toca finds every row laid out.
		assertTrue("rows: " + l.getCount(), Telefono.espera(() -> l.getAdapter() != null && l.getCount() == n && l.getChildCount() == n, 10000));
	}

	/** Taps the shown row that has a text containing t. */
	private static void toca(ListView l, String t) {
		for (int i = 0; i < l.getChildCount(); i++) {
			// Child index i is adapter position first-visible + i, and that position is passed as
			// both position and id.
			int pos = l.getFirstVisiblePosition() + i;
			if (tiene(l.getChildAt(i), t)) {
				l.performItemClick(l.getChildAt(i), pos, pos);
				return;
			}
		}
		throw new AssertionError("no row with " + t);
	}

	private static boolean tiene(View v, String t) {
		// Depth-first search of the row's views for a TextView whose text contains t.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(t)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tiene(((ViewGroup) v).getChildAt(i), t)) return true;
		return false;
	}

	/** The names of a list's rows, in order. */
	private static String nombres(ListView l) {
		String s = "";
		// Each item is read as a map, and its nombre is appended with a trailing space, so three
		// rows give "Luis Lucía Ana ".
		for (int i = 0; i < l.getCount(); i++) s += ((java.util.Map<?, ?>) l.getItemAtPosition(i)).get("nombre") + " ";
		return s;
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static CrearPartidaActivity crear(TuteActivity tute) {
		// Opens CrearPartidaActivity from the list's create button.
		tute.findViewById(R.id.tute_crear).performClick();
		return abre(tute, CrearPartidaActivity.class);
	}

	@Test
	public void buscarPorNombreDevuelveElOponenteACrearPartida() throws Exception {
		CrearPartidaActivity crear = crear(entra());
		crear.findViewById(R.id.letrabuscarusuarios).performClick();
		// Peeked, which leaves it in the started queue for abre, and kept so that the search's
		// result can be handed back to crear.
		Intent pedida = shadowOf(crear).peekNextStartedActivityForResult().intent;
		BuscarOponenteActivity busca = abre(crear, BuscarOponenteActivity.class);
		ListView lista = busca.findViewById(R.id.lista_buscaroponentes);
		((EditText) busca.findViewById(R.id.buscar_nameonick_edit)).setText("LU");
		// "LU" matches both Luis and Lucía regardless of case, and Lucía's row comes first.
		busca.findViewById(R.id.buscar_buscar).performClick();
		filas(lista, 2);
		assertTrue(Telefono.textos(busca).matches("(?s).*Lucía.*Luis.*"));

		// Pull-to-refresh reruns the search, so the newly created Lucas makes three rows.
		servidor.crearUsuario("Lucas", "lucas@example.com", "l3");
		((PullToRefreshScrollView) busca.findViewById(R.id.pull_refresh_scrollview)).setRefreshing();
		filas(lista, 3);
		toca(lista, "Luis");
		// The tap stores Luis as GlobalBean's opponent and finishes with RESULT_OK. Fed back to
		// crear, that result shows the game_resto_crearpartida label and crear stays open.
		assertEquals(luis, GlobalBean.getOponente().getId());
		assertEquals(Activity.RESULT_OK, shadowOf(busca).getResultCode());
		shadowOf(crear).receiveResult(pedida, Activity.RESULT_OK, shadowOf(busca).getResultIntent());
		assertEquals(crear.getString(R.string.game_resto_crearpartida), texto(crear, R.id.game_resto_crearpartida));
		assertFalse(crear.isFinishing());
	}

	@Test
	public void losOponentesRecientesSeEligenParaLaPartida() throws Exception {
		// A game created by Luis and joined by Ana makes Luis Ana's single recent opponent.
		servidor.apuntar(servidor.crearPartida(luis, 2, 43200, "AS"), ana);
		CrearPartidaActivity crear = crear(entra());
		crear.findViewById(R.id.letraoponentesrecientes).performClick();
		BuscarOponenteRecientesActivity recientes = abre(crear, BuscarOponenteRecientesActivity.class);
		ListView lista = recientes.findViewById(R.id.lista_usuariosrecientes);
		filas(lista, 1);
		((java.util.Map<?, ?>) lista.getItemAtPosition(0)).remove("puntos"); // a row without score, as the row display allows
		toca(lista, "Luis");
		assertEquals(luis, GlobalBean.getOponente().getId());
		assertEquals(Activity.RESULT_OK, shadowOf(recientes).getResultCode());
	}

	@Test
	public void losJugadoresConectadosAbrenSusEstadisticas() throws Exception {
		// Luis is online before the list opens, so the first load has one row and shows la_hace2.
		conecta("luis@example.com", "l1");
		CrearPartidaActivity crear = crear(entra());
		crear.findViewById(R.id.usuariosonline).performClick();
		BuscarUsuariosOnlineActivity online = abre(crear, BuscarUsuariosOnlineActivity.class);
		ListView lista = online.findViewById(R.id.lista_usuariosonline);
		filas(lista, 1);
		assertTrue(Telefono.textos(online).contains(online.getString(R.string.la_hace2)));

		// Lucía logs in after that load, and tapping the header reloads the list to two rows.
		conecta("lucia@example.com", "l2");
		online.findViewById(R.id.cabecerausuariosonline).performClick();
		filas(lista, 2);
		// Both rows lose puntos_offline before the tap, which must still open the statistics.
		for (int i = 0; i < 2; i++) ((java.util.Map<?, ?>) lista.getItemAtPosition(i)).remove("puntos_offline");
		toca(lista, "Luis");
		Intent est = Telefono.abierta(online, EstadisticasActivity.class);
		// The player's id reaches EstadisticasActivity as a string extra.
		assertEquals("" + luis, est.getStringExtra(EstadisticasActivity.ID));
	}

	@Test
	public void lasEstadisticasMuestranPuntosRankingYAnadenAmigo() throws Exception {
		// The four numbers come back as est_puntos2, est_puntos3, est_puntos4 and
		// est_puntosoffline, in that order, as the assertions below read them.
		servidor.setPuntos(luis, 120, 30, 12, 7);
		servidor.setPuntos(lucia, 50, 200, 0, 0);
		conecta("luis@example.com", "l1");
		TuteActivity tute = entra();
		CrearPartidaActivity crear = crear(tute);
		crear.findViewById(R.id.usuariosonline).performClick();
		BuscarUsuariosOnlineActivity online = abre(crear, BuscarUsuariosOnlineActivity.class);
		ListView conectados = online.findViewById(R.id.lista_usuariosonline);
		filas(conectados, 1);
		toca(conectados, "Luis");
		EstadisticasActivity est = abre(online, EstadisticasActivity.class);
		// The statistics load after the screen opens, and the name appearing marks that the load
		// is done.
		assertTrue(Telefono.espera(() -> texto(est, R.id.est_nombre).equals("Luis"), 10000));
		assertEquals(est.getString(R.string.est_puntos2, 120), texto(est, R.id.est_puntos2));
		assertEquals(est.getString(R.string.est_puntos3, 30), texto(est, R.id.est_puntos3));
		assertEquals(est.getString(R.string.est_puntos4, 12), texto(est, R.id.est_puntos4));
		assertEquals(est.getString(R.string.est_puntosoffline, 7), texto(est, R.id.est_puntosoffline));
		// (120*2 + 30*3 + 12*4) / 9 = 42
		assertEquals(est.getString(CategoriaManager.getNombreCategoria(42)), texto(est, R.id.est_categoria));

		ListView ranking = est.findViewById(R.id.lista_ranking);
		// Ordered by the first score: Luis 120, then Lucía 50, then Ana, who has no score set, and
		// the top row shows ": 120".
		assertEquals("Luis Lucía Ana ", nombres(ranking));
		assertTrue(Telefono.textos(est).contains(est.getString(R.string.ranking_puntos) + ": 120"));
		// est_ranking3 re-sorts by the second score, Lucía 200 before Luis 30 and Ana last, and
		// the shown points become 200.
		est.findViewById(R.id.est_ranking3).performClick();
		assertEquals("Lucía Luis Ana ", nombres(ranking));
		assertTrue(Telefono.espera(() -> Telefono.textos(est).contains(est.getString(R.string.ranking_puntos) + ": 200"), 5000));

		// Adding Luis hides the button once the server accepts it, after which the friend panel in
		// TuteActivity grows to two rows.
		est.findViewById(R.id.est_anadiramigo).performClick();
		assertTrue(Telefono.espera(() -> est.findViewById(R.id.est_anadiramigo).getVisibility() == View.GONE, 10000));
		ListView amigos = tute.mPullRefreshListView.getRefreshableView();
		assertTrue(Telefono.espera(() -> amigos.getCount() == 2 && amigos.getChildCount() == 2, 10000));
		// A friend row in the panel opens that friend's statistics as well.
		toca(amigos, "Luis");
		assertEquals("" + luis, Telefono.abierta(tute, EstadisticasActivity.class).getStringExtra(EstadisticasActivity.ID));
		toca(ranking, "Lucía");
		// A ranking row sets the opponent with country code ES and a profile id equal to Lucía's
		// id.
		assertEquals("ES " + lucia, GlobalBean.getOponente().getCodPais() + " " + GlobalBean.getOponente().getIdPerfil());
	}

	@Test
	public void losAmigosSeBuscanYFacebookDiceQueNoHaySesion() throws Exception {
		TuteActivity tute = entra();
		tute.findViewById(R.id.tute_buscaramigos).performClick();
		BuscarAmigosActivity amigos = abre(tute, BuscarAmigosActivity.class);
		ListView lista = amigos.findViewById(R.id.lista_buscaroponentes);
		((EditText) amigos.findViewById(R.id.buscar_nameonick_edit)).setText("lucia@");
		// Part of an e-mail is enough to find Lucía, and in this search a row opens statistics
		// instead of returning an opponent.
		amigos.findViewById(R.id.buscar_buscar).performClick();
		filas(lista, 1);
		toca(lista, "Lucía");
		assertEquals("" + lucia, Telefono.abierta(amigos, EstadisticasActivity.class).getStringExtra(EstadisticasActivity.ID));

		tute.findViewById(R.id.tute_amigosfacebook).performClick();
		BuscarAmigosFacebookActivity fb = abre(tute, BuscarAmigosFacebookActivity.class);
		// With no Facebook session the progress bar is gone and the no-session text is shown.
		assertEquals(View.GONE, fb.findViewById(R.id.progressbar).getVisibility());
		assertTrue(Telefono.textos(fb).contains(fb.getString(R.string.amigosfacebook_sin_sesion)));

		// a row drawn for a friend without points, then recycled for one with points and back
		HashMap<String, String> sin = new HashMap<String, String>(), con = new HashMap<String, String>();
		con.put("puntos", "120");
		// Row 0 has no puntos and row 1 has puntos 120. Drawn into row 0's view, row 1 must show
		// the category icon and label again, and the same view reused for row 0 must hold empty
		// points text.
		BuscarAmigosAdapter a = new BuscarAmigosAdapter(fb, new ArrayList<HashMap<String, String>>(List.of(sin, con)), null);
		View fila = a.getView(1, a.getView(0, null, null), null);
		assertEquals(View.VISIBLE, fila.findViewById(R.id.icono_categoria).getVisibility());
		assertEquals(View.VISIBLE, fila.findViewById(R.id.buscar_categoria).getVisibility());
		assertEquals("", ((TextView) a.getView(0, fila, null).findViewById(R.id.buscar_puntos)).getText().toString());
	}

	@Test
	public void laTiendaDesdeSinSaldoNoCobraSinPago() throws Exception {
		// With zero coins, joining Luis's open game ends in the bil_not_coin dialog.
		servidor.setCoins(ana, 0);
		servidor.crearPartida(luis, 2, 43200, "AS");
		TuteActivity tute = entra();
		tute.findViewById(R.id.tute_abiertas).performClick();
		PartidasAbiertasActivity abiertas = abre(tute, PartidasAbiertasActivity.class);
		ListView lista = abiertas.findViewById(R.id.lista_partidasabiertas);
		filas(lista, 1);
		toca(lista, "Luis");
		assertTrue(Telefono.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& abiertas.getString(R.string.bil_not_coin).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
		// The negative button leads to the shop. Idling the main looper runs whatever the click
		// left there before abre looks for the shop's intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		TiendaActivity tienda = abre(abiertas, TiendaActivity.class);
		assertEquals(tienda.getString(R.string.tute_coins, 0), texto(tienda, R.id.tienda_coins));
		ListView productos = tienda.findViewById(R.id.lista_tienda);
		// Four products, one of whose rows shows tienda_veroponente with 5.
		filas(productos, 4);
		assertTrue(Telefono.textos(tienda).contains(tienda.getString(R.string.tienda_veroponente, 5)));
		// With the test answer off, the 100-coin pack ends in tienda_no_pagado, and both the shown
		// balance and the server's stay at 0.
		toca(productos, tienda.getString(R.string.tienda_paquete, 100));
		assertEquals(tienda.getString(R.string.tienda_no_pagado), ShadowToast.getTextOfLatestToast());
		assertEquals(tienda.getString(R.string.tute_coins, 0), texto(tienda, R.id.tienda_coins));
		assertEquals(0, servidor.getCoins(ana));

		// With the test answer on, the 500-coin pack is credited, and the balance shown goes from
		// 0 to 500.
		PasarelaPago.setRespuestaDePrueba(true);
		toca(productos, tienda.getString(R.string.tienda_paquete, 500));
		assertEquals(tienda.getString(R.string.tute_coins, 500), texto(tienda, R.id.tienda_coins));
	}

	@Test
	public void lasBusquedasSinResultadoMuestranSuFilaVacia() throws Exception {
		CrearPartidaActivity crear = crear(entra());
		crear.findViewById(R.id.letrabuscarusuarios).performClick();
		BuscarOponenteActivity busca = abre(crear, BuscarOponenteActivity.class);
		((EditText) busca.findViewById(R.id.buscar_nameonick_edit)).setText("nadie");
		busca.findViewById(R.id.buscar_buscar).performClick();
		ListView encontrados = busca.findViewById(R.id.lista_buscaroponentes);
		// A search with no match still sets an adapter, holding zero rows.
		assertTrue(Telefono.espera(() -> encontrados.getAdapter() != null, 10000));
		assertEquals(0, encontrados.getCount());

		crear.findViewById(R.id.letraoponentesrecientes).performClick();
		Intent pedida = shadowOf(crear).peekNextStartedActivityForResult().intent;
		BuscarOponenteRecientesActivity recientes = abre(crear, BuscarOponenteRecientesActivity.class);
		ListView lista = recientes.findViewById(R.id.lista_usuariosrecientes);
		// With no recent opponents the list has one buscando_nohay row. Tapping it finishes with
		// RESULT_FIRST_USER, which crear takes without finishing and without setting an opponent.
		filas(lista, 1);
		toca(lista, recientes.getString(R.string.buscando_nohay));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(recientes).getResultCode());
		shadowOf(crear).receiveResult(pedida, Activity.RESULT_FIRST_USER, null);
		assertFalse(crear.isFinishing());
		assertNull(GlobalBean.getOponente());

		crear.findViewById(R.id.usuariosonline).performClick();
		BuscarUsuariosOnlineActivity online = abre(crear, BuscarUsuariosOnlineActivity.class);
		ListView conectados = online.findViewById(R.id.lista_usuariosonline);
		filas(conectados, 1);
		// The online list's no-players row opens no statistics.
		toca(conectados, online.getString(R.string.buscando_nohay2));
		assertNull(Telefono.abierta(online, EstadisticasActivity.class));
	}
}
