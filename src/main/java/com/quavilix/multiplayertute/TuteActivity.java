package com.quavilix.multiplayertute;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.login.BuscarAmigosActivity;
import com.quavilix.multiplayertute.login.BuscarAmigosFacebookActivity;
import com.quavilix.multiplayertute.login.CrearPartidaActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.login.PartidasAbiertasActivity;
import com.quavilix.multiplayertute.tienda.BillingBean;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.listview.MesasAbiertasAdapter;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.paneles.AmigosAdapter;
import com.quavilix.multiplayertute.util.paneles.VerAmigosTask;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.quavilix.multiplayertute.util.thread.RecargaThread;
import com.quavilix.multiplayertute.util.thread.crearPartidaTask;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla principal online: las partidas y mesas del usuario (MesasAbiertasAdapter, con las filas
 * EMPTY = partida aleatoria y EMPTY2 = crear partida), sus coins con la cuenta atras de la recarga
 * y el panel de amigos (mPullRefreshListView con AmigosAdapter).
 */
public class TuteActivity extends Activity implements View.OnClickListener, OnAsyncTaskMessage {
	/**
	 * Request code for PartidasAbiertasActivity; onActivityResult only acts on results carrying
	 * this code.
	 */
	private static final int REQ_ABIERTAS = 1;
	/** Partida aleatoria: 2 jugadores, 12 h por movimiento (no cuenta como rapida). */
	private static final String ALEATORIA_TIEMPO = "43200";
	/**
	 * Sent with the mode "ALEATORIA" and ALEATORIA_TIEMPO to crearPartidaTask in
	 * creaPartidaAleatoria.
	 */
	private static final String ALEATORIA_JUGADORES = "2";

	/** Panel de amigos; CrearPartidaActivity lee su AmigosAdapter. */
	public PullToRefreshListView mPullRefreshListView;
	private ListView listaMesas;
	private TextView txtCoins;
	private TextView txtRecarga;
	private Dimension dim;
	private RecargaThread recarga;
	private Tracker mTracker;

	/** Mensajes de RecargaThread: 32 empieza, 33 texto de la cuenta atras, 31 recargado. */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			// Tras onDestroy el hilo de recarga aun manda su 31: una pantalla muerta no refresca
			if (isFinishing() || isDestroyed()) return;
			// Every message sent to this handler must carry a MensajeHilo in obj, or this cast
			// throws.
			MensajeHilo mh = (MensajeHilo) men.obj;
			switch (mh.getAccion()) {
			case 32:
				txtRecarga.setVisibility(View.VISIBLE);
				break;
			case 33:
				txtRecarga.setText(mh.getHtml());
				break;
			case 31:
				// After a recharge the list is reloaded so the coin count shown comes from the
				// server.
				txtRecarga.setText("+" + GlobalBean.getCoinsRecarga() + " coins");
				refrescaLista(false);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tute);
		// Other screens reach this activity through GlobalBean.activity; EstadisticasActivity uses
		// it to reload the friends panel.
		GlobalBean.activity = this;

		// Alta en el servicio push al entrar con un usuario; GCMIntentService.onRegistered envia el id al servidor
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// Registration runs only while no registration id is stored, so later launches skip it.
		if (GCMRegistrar.getRegistrationId(this).equals("")) GCMRegistrar.register(this);
		dim = new Dimension(0, 0, getResources());

		Typeface font = GlobalBean.getFont();
		int[] ids = { R.id.cabeceratute, R.id.tute_crear, R.id.tute_abiertas, R.id.tute_buscaramigos,
				R.id.tute_amigosfacebook, R.id.tute_tienda };
		// Each id must be a TextView in R.layout.tute, or the cast throws; all clicks go to
		// onClick.
		for (int id : ids) {
			TextView t = (TextView) findViewById(id);
			t.setTypeface(font);
			t.setOnClickListener(this);
		}
		txtCoins = (TextView) findViewById(R.id.tute_coins);
		txtRecarga = (TextView) findViewById(R.id.tute_recarga);
		listaMesas = (ListView) findViewById(R.id.lista_mesas);
		listaMesas.setDivider(null);

		// La cabecera hace que el ListView envuelva su adaptador en un HeaderViewListAdapter,
		// que es lo que espera CrearPartidaActivity
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_amigos);
		TextView cabeceraAmigos = new TextView(this);
		cabeceraAmigos.setText(getString(R.string.tute_amigos));
		cabeceraAmigos.setTypeface(font);
		ListView amigos = mPullRefreshListView.getRefreshableView();
		amigos.addHeaderView(cabeceraAmigos, null, false);
		// The same adapter fills the friends panel and handles its item clicks.
		AmigosAdapter adapter = new AmigosAdapter(this, AmigosAdapter.getListAmigos());
		amigos.setAdapter(adapter);
		amigos.setOnItemClickListener(adapter);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refrescaListaAmigos();
			}
		});
		refrescaListaAmigos();

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	/**
	 * Pide al servidor la lista de partidas (ACTION 5). El argumento dice si la pide un aviso del
	 * servidor (true) o una accion del usuario (false); la carga es la misma.
	 */
	public void refrescaLista(boolean desdeAviso) {
		GlobalBean.d("refrescaLista " + desdeAviso);
		// Without a user nothing is requested and the current list stays as it is.
		if (GlobalBean.getUsuario() == null) return;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "5"));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		// The task code 5 matches the ACTION value sent to the server.
		JSONAsyncTask task = new JSONAsyncTask(this, GlobalBean.getUriGameServlet(), 5, params);
		task.setOnMensageListener(this);
		task.execute("");
	}

	@Override
	public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
		JSONObject json = msg != null ? msg.getJson() : null;
		if (json == null) {
			Toast.makeText(this, getString(R.string.text_server_ko), Toast.LENGTH_LONG).show();
			return;
		}
		if (!"OK".equals(json.optString("ESTADO"))) {
			// A rejected token ends this screen; any other non-OK state is ignored and the old
			// list stays.
			if ("TOKEN".equals(json.optString("ESTADO_MENSAJE"))) tokenRechazado();
			return;
		}
		try {
			final ArrayList<HashMap<String, String>> partidas = new ArrayList<HashMap<String, String>>();
			// The two action rows always take positions 0 and 1, even when PARTIDAS is missing or
			// empty.
			partidas.add(filaVacia("EMPTY"));
			partidas.add(filaVacia("EMPTY2"));
			JSONArray arr = json.optJSONArray("PARTIDAS");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				partidas.add(aMapa(arr.getJSONObject(i)));
			}
			MesasAbiertasAdapter adapter = new MesasAbiertasAdapter(this, partidas, dim) {
				// Las dos filas de accion llevan su propio texto en el hueco (lay_0)
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View vi = super.getView(position, convertView, parent);
					// partidas is the list handed to the adapter, so position indexes the same row
					// here.
					String uuid = partidas.get(position).get("UUID");
					View texto = ((ViewGroup) vi.findViewById(R.id.lay_0)).getChildAt(0);
					// Only the two action rows get a fixed text; game rows keep what the adapter
					// drew.
					if (texto instanceof TextView && ("EMPTY".equals(uuid) || "EMPTY2".equals(uuid))) {
						((TextView) texto).setText("EMPTY".equals(uuid) ? R.string.tute_aleatoria : R.string.tute_crearpartida);
					}
					return vi;
				}
			};
			listaMesas.setAdapter(adapter);
			listaMesas.setOnItemClickListener(adapter);

			// A missing PARTIDAS_RAPIDAS keeps the previous count.
			GlobalBean.numPartidasRapidas = json.optInt("PARTIDAS_RAPIDAS", GlobalBean.numPartidasRapidas);
			BillingBean billing = GlobalBean.getUsuario().getBilling();
			// Brings local coins to the server value by adding the difference: local 40 and server
			// 55 give incrementaCoins(15).
			if (json.has("COINS")) billing.incrementaCoins(json.getInt("COINS") - billing.getCoins());
			txtCoins.setText(getString(R.string.tute_coins, billing.getCoins()));

			int segundos = json.optInt("RECARGA");
			// A new countdown starts only above 3 seconds and when none is running, so repeated
			// refreshes never start a second thread; 1 to 3 seconds leaves the label untouched.
			if (segundos > 3 && (recarga == null || !recarga.isAlive())) {
				recarga = new RecargaThread(handler, segundos, GlobalBean.getCoinsRecarga());
				recarga.start();
			} else if (segundos <= 0) {
				txtRecarga.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A parse failure is only logged; whatever was already applied stays on screen.
			GlobalBean.d("refrescaLista: " + e);
		}
	}

	/** Fila de accion (sin partida) que el adaptador pinta como hueco. */
	private static HashMap<String, String> filaVacia(String uuid) {
		HashMap<String, String> fila = new HashMap<String, String>();
		fila.put("UUID", uuid);
		fila.put("VACIO", "TRUE");
		return fila;
	}

	/** Objeto JSON como mapa de textos. */
	public static HashMap<String, String> aMapa(JSONObject obj) {
		HashMap<String, String> mapa = new HashMap<String, String>();
		Iterator<String> claves = obj.keys();
		while (claves.hasNext()) {
			String clave = claves.next();
			// Every value becomes text: nested objects and arrays give their JSON text and a JSON
			// null gives "null".
			mapa.put(clave, String.valueOf(obj.opt(clave)));
		}
		return mapa;
	}

	/**
	 * Token rechazado: si la abrio el menu, este abre MaintenanceActivity; si no (notificacion), la
	 * abre esta pantalla.
	 */
	private void tokenRechazado() {
		// getCallingActivity is non-null only when this screen was started for a result.
		if (getCallingActivity() != null) {
			setResult(MenuLoginActivity.RESULT_TOKEN);
		} else if (!GlobalBean.isOpenMaintenanceActivity()) {
			// The flag keeps several rejected requests from opening more than one
			// MaintenanceActivity.
			GlobalBean.setOpenMaintenanceActivity(true);
			Intent i = new Intent(this, MaintenanceActivity.class);
			i.putExtra(MaintenanceActivity.MODO, MaintenanceActivity.MODOTOKEN);
			startActivity(i);
		}
		// This screen closes in both cases.
		finish();
	}

	public void openCrearPartida() {
		startActivity(new Intent(this, CrearPartidaActivity.class));
	}

	/** Crea una partida de 2 jugadores sin oponente elegido y recarga la lista. */
	public void creaPartidaAleatoria() {
		new crearPartidaTask(this) {
			@Override
			protected void onPostExecute(String resultados) {
				// The list is reloaded only once the creation task has finished, so the new game
				// can appear.
				super.onPostExecute(resultados);
				refrescaLista(false);
			}
		}.execute("ALEATORIA", ALEATORIA_TIEMPO, ALEATORIA_JUGADORES);
	}

	/** Recarga el panel de amigos. */
	public void refrescaListaAmigos() {
		if (GlobalBean.getUsuario() == null) return;
		// The user id travels as text.
		new VerAmigosTask(this).execute("" + GlobalBean.getUsuario().getId());
	}

	@Override
	public void onClick(View v) {
		// A click is silent when no SoundManager exists.
		if (GlobalBean.getSoundManager() != null) {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}
		switch (v.getId()) {
		case R.id.cabeceratute:
			refrescaLista(false);
			break;
		case R.id.tute_crear:
			openCrearPartida();
			break;
		case R.id.tute_abiertas:
			startActivityForResult(new Intent(this, PartidasAbiertasActivity.class), REQ_ABIERTAS);
			break;
		case R.id.tute_buscaramigos:
			startActivity(new Intent(this, BuscarAmigosActivity.class));
			break;
		case R.id.tute_amigosfacebook:
			startActivity(new Intent(this, BuscarAmigosFacebookActivity.class));
			break;
		case R.id.tute_tienda:
			startActivity(new Intent(this, TiendaActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resultado 1 de PartidasAbiertasActivity: no hay partidas, se crea una
		if (requestCode == REQ_ABIERTAS && resultCode == 1) openCrearPartida();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the resumed screen is kept in GCMIntentService.listar_activity; onResume sets it
		// again.
		GCMIntentService.listar_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.listar_activity = this;
		// The list is reloaded on every return to this screen, so games and coins changed
		// elsewhere show up.
		refrescaLista(false);
		mTracker.setScreenName("Pantalla~" + "TuteActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown thread; a message it already queued is dropped by the check in
		// handler.
		if (recarga != null) recarga.setRunning(false);
		super.onDestroy();
	}
}
