/*
 * Checks the help area reached from the menu. Each help row starts a browser intent for a page
 * that the started server serves in the app's language, and a missing browser shows a toast and
 * sends an error to the server. A chosen language is saved and restarts the menu in it, and a
 * suggestion leaves as a mail intent whose result shows a toast. pagina fetches each intent's URL
 * over HTTP to prove the page exists. para restores the US default locale and clears GlobalBean's
 * locale, since the language test changes both.
 */
package com.quavilix.multiplayertute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavilix.multiplayertute.ayuda.AyudaActivity;
import com.quavilix.multiplayertute.ayuda.ConfiguracionActivity;
import com.quavilix.multiplayertute.ayuda.SugessActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServidorTute;

/** Help pages, the language setting and suggestions, each reached from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AyudaTest {

	private ServidorTute servidor;

	@Before
	public void arranca() throws Exception {
		servidor = Telefono.arranca();
	}

	@After
	public void para() {
		servidor.stop();
		Locale.setDefault(Locale.US);
		GlobalBean.setLocale(null);
	}

	/** Opens the menu, waits for the start, and opens help from it. */
	private AyudaActivity ayuda() throws Exception {
		// Help is opened only after the start has finished, and the activity is built from the
		// very intent the menu started.
		MenuLoginActivity m = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		assertTrue(Telefono.espera(() -> SplashActivity.veces == 0, 10000));
		m.findViewById(R.id.menu_ayuda).performClick();
		return Robolectric.buildActivity(AyudaActivity.class, Telefono.abierta(m, AyudaActivity.class)).setup().get();
	}

	/** Follows a help row's browser intent to the server and returns the page. */
	private String pagina(AyudaActivity a, int fila) throws Exception {
		// Takes the view intent the tap started and requires a 200 reply. The \A delimiter makes
		// next() return the whole body, which is prefixed with the URL so callers can match on the
		// file name.
		a.findViewById(fila).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		HttpURLConnection c = (HttpURLConnection) new URL(i.getDataString()).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return i.getDataString() + "\n" + s.next();
		}
	}

	@Test
	public void laAyudaAbreLasPaginasDelServidorEnSuIdioma() throws Exception {
		AyudaActivity a = ayuda();
		// Under the default US locale, every page name ends in _en.
		assertTrue(pagina(a, R.id.letrainstrucciones).contains("instrucciones_en.html"));
		assertTrue(pagina(a, R.id.txtterminos).contains("terminos_en.html"));
		assertTrue(pagina(a, R.id.letrapoliticas).contains("privacidad_en.html"));

		// Without a browser the instructions say so and the error goes to the server.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checking on, no activity resolves the view intent, so starting it throws
		// ActivityNotFoundException. The app answers with this toast and with an error that the
		// server records in errores().
		a.findViewById(R.id.txtinstrucciones).performClick();
		assertEquals("No tienes navegador configurado en tu dispositivo", ShadowToast.getTextOfLatestToast());
		// The error reaches the server after the toast is shown, so the test polls for it.
		assertTrue(Telefono.espera(() -> !servidor.errores().isEmpty(), 5000));
	}

	@Test
	public void elIdiomaElegidoSeGuardaYReiniciaLaAppEnEseIdioma() throws Exception {
		AyudaActivity a = ayuda();
		a.findViewById(R.id.letraconfiguracion).performClick();
		ConfiguracionActivity conf = Robolectric.buildActivity(ConfiguracionActivity.class,
				Telefono.abierta(a, ConfiguracionActivity.class)).setup().get();
		ListPreference idioma = (ListPreference) conf.findPreference("idiomaPref");
		// Calls the preference's listener directly, as picking Italian would, and true means the
		// change is accepted. The app stores "it", sets GlobalBean's locale to "IT" and restarts
		// the menu with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue(idioma.getOnPreferenceChangeListener().onPreferenceChange(idioma, conf.getString(R.string.italiano)));
		assertEquals("it", new ConfiguracionManager(conf).getIdioma());
		assertEquals("IT", GlobalBean.getLocale());
		Intent reinicio = Telefono.abierta(conf, MenuLoginActivity.class);
		assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The JVM default is set back to US, so the Italian menu text and the _it page can only
		// come from the app's stored choice.
		Locale.setDefault(Locale.US);
		MenuLoginActivity m = Robolectric.buildActivity(MenuLoginActivity.class, reinicio).setup().get();
		assertTrue(Telefono.textos(m).contains("Gioca online"));
		m.findViewById(R.id.menu_ayuda).performClick();
		AyudaActivity enItaliano = Robolectric.buildActivity(AyudaActivity.class, Telefono.abierta(m, AyudaActivity.class)).setup().get();
		assertTrue(pagina(enItaliano, R.id.txtinstrucciones).contains("instrucciones_it.html"));
	}

	@Test
	public void unaSugerenciaSeEnviaPorCorreo() throws Exception {
		AyudaActivity a = ayuda();
		a.findViewById(R.id.txtsugerencias).performClick();
		SugessActivity s = Robolectric.buildActivity(SugessActivity.class, Telefono.abierta(a, SugessActivity.class)).setup().get();
		Spinner asunto = (Spinner) s.findViewById(R.id.sugess_subject_spinner);
		// Item 1 is chosen, and the subject must be that item's text, a space and GlobalBean's
		// version.
		asunto.setSelection(1);
		((EditText) s.findViewById(R.id.sugess_content_text)).setText("Me gusta el juego");
		s.findViewById(R.id.sugess_send_button).performClick();

		Intent correo = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals(asunto.getItemAtPosition(1) + " " + GlobalBean.getVersion(), correo.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Me gusta el juego", correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals(s.getString(R.string.sugess_mail), correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The mail app's result code picks the toast: 0 gives text_message_ok and 5 gives
		// text_message_ko, and the screen stays open after both.
		shadowOf(s).receiveResult(correo, 0, null);
		assertEquals(s.getString(R.string.text_message_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(s).receiveResult(correo, 5, null);
		assertEquals(s.getString(R.string.text_message_ko), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		assertNotNull(correo);
	}
}
