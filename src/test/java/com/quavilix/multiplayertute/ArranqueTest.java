/*
 * Drives the app's start through Robolectric against a ServidorTute that arranca gets from
 * Telefono.arranca and para stops. It checks what a new user meets: the splash's result, the
 * server parameters loaded into GlobalBean, the maintenance mode each start problem opens, the
 * logout on a rejected token, and registration followed by login. Several tests build
 * MenuLoginActivity, which starts SplashActivity for a result, and wait for SplashActivity.veces
 * to reach 0 before reading what the menu shows or opened. Server state is set through the
 * servidor setters before a start, and the app's stored state is read back through GlobalBean and
 * ConfiguracionManager.
 */
package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.quavilix.multiplayertute.login.CreateUserActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServidorTute;

/** The start, the splash, the maintenance modes and the registration, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	private ServidorTute servidor;

	@Before
	public void arranca() throws Exception {
		// Each test gets its own server here, and para stops it even when the test fails, since
		// JUnit runs @After methods regardless of the outcome.
		servidor = Telefono.arranca();
		// Fixes the device id; cadaProblema later creates Ana with this same value as the third
		// argument to crearUsuario.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void para() {
		servidor.stop();
	}

	/**
	 * setup() runs the menu through create, start and resume, so its start has already launched
	 * SplashActivity for a result when this returns.
	 */
	private MenuLoginActivity menu() {
		return Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
	}

	/** The mode that the start opens MaintenanceActivity in, or -1 when it shows the menu. */
	private int modoDelArranque() throws Exception {
		MenuLoginActivity m = menu();
		// Fails the test, rather than returning a mode, when the start has not finished within the
		// wait.
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		Intent abierta = Telefono.abierta(m, MaintenanceActivity.class);
		// -1 means nothing opened MaintenanceActivity; -2 marks an intent that carries no MODO
		// extra.
		return abierta == null ? -1 : abierta.getIntExtra(MaintenanceActivity.MODO, -2);
	}

	@Test
	public void elArranqueCargaLosParametrosYMuestraElMenu() throws Exception {
		// Set before the menu is built, so only the start's parameter load can bring "7" into
		// GlobalBean.getParamServer().
		servidor.setParametro("PROB_PUBLI_MOV", "7");
		MenuLoginActivity m = menu();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		assertEquals("7", GlobalBean.getParamServer().get("PROB_PUBLI_MOV"));
		// MARKET_URL_INTERNA is not set by this test, yet it is expected in the loaded map too.
		assertNotNull(GlobalBean.getParamServer().get("MARKET_URL_INTERNA"));
		assertTrue(Telefono.textos(m).contains(m.getString(R.string.menu_online)));
	}

	@Test
	public void losResultadosDelSplashReintentanOCierran() throws Exception {
		MenuLoginActivity m = menu();
		ShadowActivity s = shadowOf(m);
		Intent splash = s.getNextStartedActivityForResult().intent;
		// The menu reacts to the splash's result code: 123 makes it start SplashActivity again,
		// and 10 makes it finish.
		s.receiveResult(splash, 123, new Intent());
		assertEquals(SplashActivity.class.getName(), s.getNextStartedActivityForResult().intent.getComponent().getClassName());
		s.receiveResult(splash, 10, new Intent());
		assertTrue(m.isFinishing());
	}

	@Test
	public void cadaProblemaDelArranqueAbreSuModoDeMantenimiento() throws Exception {
		// The cases share one server and run in order, each undoing the previous setting:
		// maintenance, minimum version 99, a failing server, a rejected token, then no network.
		servidor.setParametro("MANTENIMIENTO", "true");
		assertEquals(MaintenanceActivity.MODOMANTENIMIENTO, modoDelArranque());

		servidor.setParametro("MANTENIMIENTO", "false");
		servidor.setParametro("VERSION_MINIMA", "99");
		// Clears the open-maintenance flag before each later start, so the previous start's
		// MaintenanceActivity does not carry into this one.
		GlobalBean.setOpenMaintenanceActivity(false);
		assertEquals(MaintenanceActivity.MODOVERSION, modoDelArranque());

		servidor.setParametro("VERSION_MINIMA", "1");
		servidor.setFalla(true);
		GlobalBean.setOpenMaintenanceActivity(false);
		assertEquals(MaintenanceActivity.MODOPROBLEMAS, modoDelArranque());

		servidor.setFalla(false);
		// The stored login pairs Ana's e-mail with a made-up token, and the start is expected to
		// answer it with MODOTOKEN.
		int id = servidor.crearUsuario("Ana", "ana@example.com", "a1b2c3");
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setDatosLogin("ana@example.com|token-caducado");
		conf.setLogado(true);
		GlobalBean.setOpenMaintenanceActivity(false);
		assertEquals(MaintenanceActivity.MODOTOKEN, modoDelArranque());
		assertTrue(id > 0);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the start report MODONOINTERNET.
		shadowOf(cm).setActiveNetworkInfo(null);
		GlobalBean.setOpenMaintenanceActivity(false);
		assertEquals(MaintenanceActivity.MODONOINTERNET, modoDelArranque());
	}

	@Test
	public void unTokenRechazadoCierraLaSesionYVuelveAlMenuSinSplash() {
		// A user put in slot 0 that MaintenanceActivity in MODOTOKEN clears on creation, as the
		// assertNull right after setup shows.
		GlobalBean.setUsuario(0, new com.quavilix.multiplayertute.login.UsuarioBean());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MaintenanceActivity.class);
		i.putExtra(MaintenanceActivity.MODO, MaintenanceActivity.MODOTOKEN);
		MaintenanceActivity a = Robolectric.buildActivity(MaintenanceActivity.class, i).setup().get();
		assertNull(GlobalBean.getUsuario());
		// In this mode the retry button ends the session: it reopens the menu with its splash
		// turned off, clears the stored logged-in flag and finishes the maintenance screen.
		a.findViewById(R.id.maintenance_reintentar).performClick();
		assertFalse(MenuLoginActivity.muestraSplash);
		assertNotNull(Telefono.abierta(a, MenuLoginActivity.class));
		assertFalse(new ConfiguracionManager(a).isLogado());
		assertTrue(a.isFinishing());
	}

	/**
	 * Fills the form with an empty second surname and taps create, then returns without waiting,
	 * so each caller waits on finishing or on the toast itself.
	 */
	private CreateUserActivity registra(String nombre, String email) throws Exception {
		CreateUserActivity a = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
		((EditText) a.findViewById(R.id.user_name_edit)).setText(nombre);
		((EditText) a.findViewById(R.id.user_subname1_edit)).setText("Pérez");
		((EditText) a.findViewById(R.id.user_subname2_edit)).setText("");
		((EditText) a.findViewById(R.id.user_mail_edit)).setText(email);
		a.findViewById(R.id.txtbtcreate).performClick();
		return a;
	}

	@Test
	public void unUsuarioNuevoSeRegistraYEntraDesdeElMenu() throws Exception {
		MenuLoginActivity m = menu();
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		// With no logged-in user, the online button opens registration instead of the game list.
		m.findViewById(R.id.menu_online).performClick();
		assertNotNull(Telefono.abierta(m, CreateUserActivity.class));
		CreateUserActivity a = registra("Luis", "luis@example.com");
		assertTrue(Telefono.espera(a::isFinishing, 10000));
		assertEquals(a.getString(R.string.text_user_ok), ShadowToast.getTextOfLatestToast());

		// A second registration with the same name and e-mail is refused: the toast starts with
		// text_user_ko and the screen stays open.
		CreateUserActivity otra = registra("Luis", "luis@example.com");
		assertTrue(Telefono.espera(() -> ShadowToast.getTextOfLatestToast().startsWith(otra.getString(R.string.text_user_ko)), 10000));
		assertFalse(otra.isFinishing());

		// An empty name is refused on the phone, since the validation toast is already there when
		// registra returns, with no wait.
		CreateUserActivity mala = registra("", "nadie@example.com");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(mala.getString(R.string.text_user_val)));

		((EditText) m.findViewById(R.id.menu_email_edit)).setText("luis@example.com");
		// Only the e-mail is entered; once the server answers, the app opens TuteActivity and
		// stores Luis as the current user.
		m.findViewById(R.id.menu_entrar).performClick();
		assertTrue(Telefono.espera(() -> Telefono.abierta(m, TuteActivity.class) != null, 10000));
		assertEquals("Luis", GlobalBean.getUsuario().getNombre());
	}
}
