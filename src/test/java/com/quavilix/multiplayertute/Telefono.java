package com.quavilix.multiplayertute;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ServidorTute;

/**
 * Test helper: the phone side of a run. Starts the stand-in server at the app's server setting,
 * turns the main looper while background work finishes, and reads what a screen shows.
 */
public final class Telefono {

	private static ServiceController<GCMIntentService> servicioPush;
	private static int inicios;

	private Telefono() {
	}

	/**
	 * Starts the stand-in server where GlobalBean's setting points, with the app's statics reset as in a
	 * new process; a push registration or poller left by an earlier test
	 * (it holds that test's application) is finished and stopped.
	 */
	public static ServidorTute arranca() throws Exception {
		// Each thread named GCMRegistrar gets up to 15 s to end, so a late registration result
		// does not reach this test.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("GCMRegistrar")) t.join(15000); // a registration still under way
		}
		GCMRegistrar.stopPolling();
		// Destroyed, not only dropped, so the old service gets onDestroy; entregaPushes then
		// builds a fresh one.
		if (servicioPush != null) servicioPush.destroy();
		servicioPush = null;
		GCMIntentService.listar_activity = null;
		GCMIntentService.main_activity = null;
		GCMIntentService.post_activity = null;
		GCMIntentService.tablero_activity = null;
		GCMIntentService.other_activity = null;
		GCMIntentService.chat_activity = null;
		GlobalBean.activity = null;
		for (int i = 0; i < 4; i++) GlobalBean.setUsuario(i, null);
		GlobalBean.setOpenMaintenanceActivity(false);
		MenuLoginActivity.muestraSplash = true;
		SplashActivity.veces = 10000;
		SplashActivity.result = Activity.RESULT_CANCELED;
		java.net.URL url = new java.net.URL(GlobalBean.getServidor());
		// The server takes the setting's port and the next one; a setting without a port gives
		// getPort() -1.
		return new ServidorTute(url.getPort(), url.getPort() + 1).start();
	}

	/**
	 * Hands the intents started for the push service to one running GCMIntentService, in their order,
	 * as the system does; returns how many of them carried a push message.
	 */
	public static int entregaPushes() {
		int mensajes = 0;
		Intent i;
		// Services started while a command runs are delivered too, since the loop reads until none
		// is left.
		while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.hasExtra("msg")) mensajes++;
			if (servicioPush == null) servicioPush = Robolectric.buildService(GCMIntentService.class).create();
			// inicios is never reset, so start ids keep rising across calls and tests.
			servicioPush.withIntent(i).startCommand(0, ++inicios);
		}
		return mensajes;
	}

	/** Turns the main looper until the condition holds; false after the given milliseconds. */
	public static boolean espera(BooleanSupplier condicion, long ms) throws InterruptedException {
		// With ms at 0 or less the condition is never tested and false comes back. The sleep lets
		// background threads move between turns.
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			ShadowLooper.idleMainLooper();
			if (condicion.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The next intent that the activity started for the given screen, or null; the ones before it are dropped. */
	public static Intent abierta(Activity a, Class<?> pantalla) {
		Intent i;
		while ((i = Shadows.shadowOf(a).getNextStartedActivity()) != null) {
			// Intents without a component, and all before the match, are consumed and lost.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(pantalla.getName())) return i;
		}
		return null;
	}

	/** Stores a login as a past session leaves it, starts the app at its menu and waits until the user is in. */
	public static MenuLoginActivity entra(String email, String token, int id) throws InterruptedException {
		ConfiguracionManager conf = new ConfiguracionManager(RuntimeEnvironment.getApplication());
		conf.setDatosLogin(email + "|" + token);
		conf.setLogado(true);
		MenuLoginActivity menu = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		// Gives up with an AssertionError after 10 s; a logged-in user with another id counts as
		// no login.
		if (!espera(() -> SplashActivity.veces == 0 && GlobalBean.getUsuario() != null && GlobalBean.getUsuario().getId() == id, 10000)) {
			throw new AssertionError("no login for " + email);
		}
		return menu;
	}

	/** The texts of the visible TextViews of the activity, one a line. */
	public static String textos(Activity a) {
		StringBuilder sb = new StringBuilder();
		textos(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void textos(View v, StringBuilder sb) {
		// An INVISIBLE or GONE view hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) textos(g.getChildAt(i), sb);
		}
	}
}
