package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.MaintenanceActivity;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.SplashActivity;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.ayuda.AyudaActivity;
import com.quavilix.multiplayertute.tablerooffline.PartidasOfflineActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Pantalla de inicio (LAUNCHER). Muestra el splash mientras carga los parametros del servidor y,
 * si hay un login guardado, entra con el; despues cierra el splash y deja ver el menu. Cualquier
 * problema del arranque abre MaintenanceActivity en el modo que toque.
 */
public class MenuLoginActivity extends Activity implements View.OnClickListener {
	/** Si el arranque muestra el splash; MaintenanceActivity lo apaga al volver tras un token rechazado. */
	public static boolean muestraSplash = true;

	/** Resultado de TuteActivity cuando el servidor rechaza el token. */
	public static final int RESULT_TOKEN = 4;

	/**
	 * Request codes let onActivityResult tell the splash, maintenance and game results apart.
	 */
	private static final int REQ_SPLASH = 1;
	private static final int REQ_MANTENIMIENTO = 2;
	private static final int REQ_TUTE = 3;

	/** Resultados del login, ademas de los modos de MaintenanceActivity. */
	private static final int LOGIN_OK = -1;
	/**
	 * Every login result is negative, because CargaTask.onPostExecute sends any r >= 0 to
	 * MaintenanceActivity as a mode.
	 */
	private static final int LOGIN_NO_USER = -2;
	private static final int LOGIN_BLOQUEADO = -3;
	private static final int LOGIN_ERROR = -4;

	/**
	 * Set while the splash is up, so a retry from maintenance does not repeat a startup that the
	 * splash has already repeated.
	 */
	private boolean splashAbierto = false;
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// El idioma guardado en la configuracion (o el del dispositivo) rige textos y paginas de ayuda
		String idioma = new ConfiguracionManager(this).getIdioma();
		// The locale is applied before setContentView so the layout's texts come out in the saved
		// language.
		Locale.setDefault(new Locale(idioma));
		Configuration config = getBaseContext().getResources().getConfiguration();
		config.locale = Locale.getDefault();
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		GlobalBean.setLocale(idioma.toUpperCase());
		setContentView(R.layout.menulogin);
		// onDestroy clears this only if it still points here, because a newer menu may have
		// replaced it.
		GCMIntentService.main_activity = this;

		Typeface font = Typeface.createFromAsset(getAssets(), "Bauhaus93.TTF");
		GlobalBean.setFont(font);

		GlobalBean.setSoundManager(SoundManager.cargaSonidos(getApplicationContext()));

		// El tablero lee GlobalBean.getDim() sin comprobar null
		Display display = getWindowManager().getDefaultDisplay();
		// This must be set before the board is used, since the board reads it without a null
		// check.
		GlobalBean.setDim(new Dimension(display.getWidth(), display.getHeight(), getResources()));

		// Sin login, el asiento 0 es un usuario vacio: las partidas offline lo leen
		if (GlobalBean.getUsuario() == null) GlobalBean.setUsuario(0, new UsuarioBean());

		((TextView) findViewById(R.id.cabeceramenu)).setTypeface(font);
		((TextView) findViewById(R.id.menu_usuario)).setTypeface(font);
		int[] entradas = { R.id.menu_offline, R.id.menu_niveles, R.id.menu_online, R.id.menu_ayuda, R.id.menu_entrar };
		for (int id : entradas) {
			TextView t = (TextView) findViewById(id);
			t.setTypeface(font);
			t.setOnClickListener(this);
		}

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// This runs last because CargaTask and muestraMenu use the views and the GlobalBean values
		// set above.
		inicia();
	}

	/**
	 * Arranque: abre el splash (si muestraSplash) y lanza la carga en segundo plano.
	 */
	private void inicia() {
		if (muestraSplash) {
			// These static fields outlive the splash, so they are reset before each launch.
			// CargaTask and abreMantenimiento later set veces to 0, which lets the splash close.
			SplashActivity.veces = 10000;
			SplashActivity.result = RESULT_CANCELED;
			splashAbierto = true;
			startActivityForResult(new Intent(this, SplashActivity.class), REQ_SPLASH);
		}
		// The load also runs without a splash, as on the menu that MaintenanceActivity reopens.
		new CargaTask().execute();
	}

	/** Login guardado como {email, token}, o null si no hay. */
	private String[] getDatosLogin() {
		ConfiguracionManager conf = new ConfiguracionManager(this);
		String datos = conf.getDatosLogin();
		// An unlogged state, null data and empty data all count as having no saved login.
		if (!conf.isLogado() || datos == null || "".equals(datos)) return null;
		// The limit -1 keeps a trailing empty part. "e|t" gives {"e","t"}, while "e|" and "e" both
		// give {"e",""}.
		String[] partes = datos.split("\\|", -1);
		return new String[] { partes[0], partes.length > 1 ? partes[1] : "" };
	}

	private static boolean hayUsuario() {
		UsuarioBean u = GlobalBean.getUsuario();
		// The placeholder user on seat 0 has id 0, so it counts as no user.
		return u != null && u.getId() > 0;
	}

	/**
	 * Login sincrono (hilo de fondo). Devuelve LOGIN_OK, LOGIN_NO_USER, LOGIN_BLOQUEADO,
	 * LOGIN_ERROR o MaintenanceActivity.MODOTOKEN.
	 */
	private int login(String email, String token) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		// The password field carries the device's Android ID.
		params.add(new BasicNameValuePair("password", ConfiguracionManager.getAndroidID(getContentResolver())));
		params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
		// The token is "" when the user enters from the e-mail field.
		params.add(new BasicNameValuePair("token", token));
		try {
			// Any failure here, whether network, text that is not JSON or a missing USUARIO, ends
			// as LOGIN_ERROR.
			JSONObject json = new JSONObject(new ConnectionManager(this).postData(GlobalBean.getUriLogin(), params));
			ConfiguracionManager conf = new ConfiguracionManager(this);
			if ("OK".equals(json.optString("ESTADO"))) {
				JSONObject usu = json.getJSONObject("USUARIO");
				UsuarioBean u = UsuarioBean.fromJson(usu);
				GlobalBean.setUsuario(0, u);
				GlobalBean.numPartidasRapidas = usu.optInt("PARTIDAS_RAPIDAS");
				// The token saved is the one the server returned, in the "email|token" form that
				// getDatosLogin splits.
				conf.setDatosLogin(email + "|" + u.getToken());
				conf.setLogado(true);
				return LOGIN_OK;
			}
			String mensaje = json.optString("ESTADO_MENSAJE");
			// TOKEN and USER_LOCKED keep the saved login. Any other message clears it.
			if ("TOKEN".equals(mensaje)) return MaintenanceActivity.MODOTOKEN;
			if ("USER_LOCKED".equals(mensaje)) return LOGIN_BLOQUEADO;
			// El servidor no conoce el usuario: se olvida el login guardado
			conf.setLogado(false);
			conf.setDatosLogin("");
			return LOGIN_NO_USER;
		} catch (Exception e) {
			GlobalBean.d("Login: " + e);
			return LOGIN_ERROR;
		}
	}

	/**
	 * Carga de arranque: red, parametros del servidor y login guardado. Devuelve el modo de
	 * MaintenanceActivity que toca abrir, o un resultado de login.
	 */
	private class CargaTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... nada) {
			MenuLoginActivity act = MenuLoginActivity.this;
			ConnectionManager cm = new ConnectionManager(act);
			// With no connection, no request is made at all.
			if (!cm.verificaConexion(act)) return MaintenanceActivity.MODONOINTERNET;

			int version = 0;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("VERSION", "" + version));
				JSONObject json = new JSONObject(cm.postData(GlobalBean.getUriParametros(), params));
				if (!"OK".equals(json.optString("ESTADO"))) return MaintenanceActivity.MODOPROBLEMAS;
				HashMap<String, String> param = new HashMap<String, String>();
				Iterator<String> claves = json.keys();
				while (claves.hasNext()) {
					String clave = claves.next();
					// Every value is stored as text, so callers parse what they need.
					param.put(clave, json.getString(clave));
				}
				// Se guardan siempre: el modo version necesita MARKET_URL_INTERNA
				GlobalBean.setParamServer(param);
			} catch (Exception e) {
				GlobalBean.d("Parametros: " + e);
				return MaintenanceActivity.MODOPROBLEMAS;
			}
			// Only the text "true" enables maintenance mode, in any letter case.
			if ("true".equalsIgnoreCase(GlobalBean.getParamServer().get("MANTENIMIENTO"))) {
				return MaintenanceActivity.MODOMANTENIMIENTO;
			}
			// A server minimum above this build's versionCode forces the version mode.
			if (StringUtil.parseInt(GlobalBean.getParamServer().get("VERSION_MINIMA")) > version) {
				return MaintenanceActivity.MODOVERSION;
			}

			String[] datos = getDatosLogin();
			// With no saved login, or with a user already loaded, no request is sent, and LOGIN_OK
			// just shows the menu.
			if (datos == null || hayUsuario()) return LOGIN_OK;
			int r = login(datos[0], datos[1]);
			// At startup a network error opens maintenance. From the menu, LoginTask shows a toast
			// instead.
			return r == LOGIN_ERROR ? MaintenanceActivity.MODOPROBLEMAS : r;
		}

		@Override
		protected void onPostExecute(Integer r) {
			// Values of zero or more are MaintenanceActivity modes.
			if (r >= 0) {
				abreMantenimiento(r);
				return;
			}
			SplashActivity.veces = 0;
			if (r == LOGIN_BLOQUEADO) muestraTexto(getString(R.string.menu_bloqueado));
			muestraMenu();
		}
	}

	/** Login desde el menu; si entra, abre la lista online. */
	private class LoginTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... datos) {
			return login(datos[0], datos[1]);
		}

		@Override
		protected void onPostExecute(Integer r) {
			// The menu is refreshed first, so the header shows the user even when Tute opens.
			muestraMenu();
			if (r == LOGIN_OK) {
				abreTute();
			} else if (r == MaintenanceActivity.MODOTOKEN) {
				abreMantenimiento(r);
			} else if (r == LOGIN_NO_USER) {
				muestraTexto(getString(R.string.menu_no_user));
			} else if (r == LOGIN_BLOQUEADO) {
				muestraTexto(getString(R.string.menu_bloqueado));
			} else {
				muestraTexto(getString(R.string.text_server_ko));
			}
		}
	}

	/**
	 * Abre MaintenanceActivity (una sola vez) y cierra el splash, para que su resultado llegue a
	 * este menu. Reintentar vuelve a arrancar; salir cierra la app; con token rechazado,
	 * MaintenanceActivity abre un menu nuevo sin splash y este se cierra.
	 */
	private void abreMantenimiento(int modo) {
		// The shared flag stops two callers from each opening a maintenance screen.
		// onActivityResult clears it.
		if (GlobalBean.isOpenMaintenanceActivity()) return;
		SplashActivity.veces = 0;
		GlobalBean.setOpenMaintenanceActivity(true);
		Intent i = new Intent(this, MaintenanceActivity.class);
		i.putExtra(MaintenanceActivity.MODO, modo);
		startActivityForResult(i, REQ_MANTENIMIENTO);
	}

	/** Muestra el usuario logado, o el acceso por e-mail si no lo hay. */
	private void muestraMenu() {
		TextView usuario = (TextView) findViewById(R.id.menu_usuario);
		if (hayUsuario()) {
			usuario.setText(getString(R.string.menu_conectado) + " " + GlobalBean.getUsuario().getNombre());
			findViewById(R.id.menu_login_lay).setVisibility(View.GONE);
		} else {
			usuario.setText(getString(R.string.menu_sin_usuario));
			// The e-mail form appears only when there is no saved login. With a saved login, the
			// online entry retries it instead.
			findViewById(R.id.menu_login_lay).setVisibility(getDatosLogin() == null ? View.VISIBLE : View.GONE);
		}
	}

	private void muestraTexto(String texto) {
		Toast.makeText(this, texto, Toast.LENGTH_LONG).show();
	}

	private void abreTute() {
		startActivityForResult(new Intent(this, TuteActivity.class), REQ_TUTE);
	}

	@Override
	public void onClick(View v) {
		if (GlobalBean.getSoundManager() != null) {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}
		switch (v.getId()) {
		case R.id.menu_offline:
			startActivity(new Intent(this, CrearPartidaOfflineActivity.class));
			break;
		case R.id.menu_niveles:
			startActivity(new Intent(this, PartidasOfflineActivity.class));
			break;
		case R.id.menu_ayuda:
			startActivity(new Intent(this, AyudaActivity.class));
			break;
		case R.id.menu_online:
			String[] datos = getDatosLogin();
			if (hayUsuario()) {
				abreTute();
			} else if (datos != null) {
				new LoginTask().execute(datos[0], datos[1]);
			} else {
				// Sin login guardado se ofrece el registro; despues se entra con el e-mail
				startActivity(new Intent(this, CreateUserActivity.class));
			}
			break;
		case R.id.menu_entrar:
			// A blank or all-space e-mail is rejected before any request.
			String email = ((EditText) findViewById(R.id.menu_email_edit)).getText().toString().trim();
			if ("".equals(email)) {
				muestraTexto(getString(R.string.val_email));
			} else {
				new LoginTask().execute(email, "");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GlobalBean.d("MenuLogin onActivityResult " + requestCode + " " + resultCode);
		if (requestCode == REQ_SPLASH) {
			splashAbierto = false;
			// A result of 10 closes the menu and 123 repeats the startup. Any other result only
			// marks the splash closed.
			if (resultCode == 10) finish();
			else if (resultCode == 123) inicia();
		} else if (requestCode == REQ_MANTENIMIENTO) {
			GlobalBean.setOpenMaintenanceActivity(false);
			// RESULT_CANCELED is treated like exit, since the token case leaves another menu open.
			if (resultCode == 10 || resultCode == RESULT_CANCELED) {
				// Salir, o token rechazado: MaintenanceActivity ya abrio otro menu
				finish();
			} else if (!splashAbierto) {
				// Reintentar; si el splash ya devolvio 123, el arranque ya se repitio
				inicia();
			}
		} else if (requestCode == REQ_TUTE) {
			// The menu is redrawn after every game, because the user may have changed.
			if (resultCode == RESULT_TOKEN) abreMantenimiento(MaintenanceActivity.MODOTOKEN);
			muestraMenu();
		}
	}

	@Override
	protected void onDestroy() {
		if (GCMIntentService.main_activity == this) GCMIntentService.main_activity = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("Pantalla~" + "MenuLoginActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
