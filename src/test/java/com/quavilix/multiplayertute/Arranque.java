package com.quavilix.multiplayertute;

import static org.robolectric.Shadows.shadowOf;

import com.quavilix.multiplayertute.login.MenuLoginActivity;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServidorTute;

/**
 * The app's start on its host: Robolectric as the phone, the stand-in server from stubs/ as the
 * game's server. Prints what the first screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	public static void main(String[] args) {
		// Set before JUnitCore starts, so the Robolectric runner reads it when it loads Arranque.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		// The exit code is 0 only when arranca passes, so the start command can tell a failed
		// start from a good one.
		System.exit(junit.run(Arranque.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void arranca() throws Exception {
		ServidorTute servidor = Telefono.arranca();
		try {
			MenuLoginActivity menu = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
			System.out.println("Abre: " + shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getShortClassName());
			// Waits up to 10 s for the start to finish; the server's parameters are loaded only
			// after it, so an earlier print shows an unfinished screen.
			Telefono.espera(() -> SplashActivity.veces == 0, 10000);
			System.out.println("Pantalla " + menu.getLocalClassName() + ":\n" + Telefono.textos(menu));
		} finally {
			// Stopped in finally so a failed start never leaves the server running.
			servidor.stop();
		}
	}
}
