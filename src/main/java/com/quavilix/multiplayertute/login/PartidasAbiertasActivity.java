/*
 * Lists the public games the user can join and handles joining one. onResume registers the screen
 * as GCMIntentService.other_activity and requests the list, and tapping the header requests it
 * again. Both the list request and the join request go through JSONAsyncTask with the same user
 * parameters, and every reply arrives at notifyAsyncTaskMessage, which tells them apart by the
 * task code. A list reply fills the ListView through PartidasAbiertasAdapter. A successful join
 * charges coins, sets RESULT_OK and closes the screen, while any rejection shows a dialog.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.listview.PartidasAbiertasAdapter;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Partidas publicas abiertas a las que el usuario puede apuntarse (ACTION 7). Sin partidas muestra
 * la fila EMPTY, que devuelve el resultado 1 (crear partida). Apuntarse (ACTION 8) vuelve a la lista
 * principal.
 */
public class PartidasAbiertasActivity extends Activity implements View.OnClickListener, OnAsyncTaskMessage {
	/**
	 * These request codes double as the ACTION value sent to the server ("7" and "8") and as the
	 * task code that comes back in the reply message.
	 */
	private static final int LISTA = 7;
	private static final int APUNTA = 8;

	/**
	 * Built from resources only, with zero width and height, and used only by the list adapter.
	 */
	private Dimension dim;
	private ListView lista;
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partidasabiertas);
		dim = new Dimension(0, 0, getResources());
		Typeface font = GlobalBean.getFont();
		TextView cabecera = (TextView) findViewById(R.id.cabecerapartidasabiertas);
		cabecera.setTypeface(font);
		cabecera.setOnClickListener(this);
		lista = (ListView) findViewById(R.id.lista_partidasabiertas);
		lista.setDivider(null);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	/**
	 * Every request carries the id, token and email of the user in seat 0 of GlobalBean. This
	 * throws NullPointerException if no user is set. The returned list is mutable, so
	 * apuntarsePartida can append its own fields.
	 */
	private List<BasicNameValuePair> parametros(String action) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", action));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		return params;
	}

	public void refrescaLista() {
		JSONAsyncTask task = new JSONAsyncTask(this, GlobalBean.getUriGameServlet(), LISTA, parametros("7"));
		task.setOnMensageListener(this);
		task.execute("");
	}

	/** Se apunta a la partida; la respuesta llega a notifyAsyncTaskMessage. */
	public void apuntarsePartida(String idPartida, String billingComp) {
		List<BasicNameValuePair> params = parametros("8");
		params.add(new BasicNameValuePair("PARTIDA", idPartida));
		// Concatenating with "" turns a null billingComp into the text "null" instead of failing.
		params.add(new BasicNameValuePair("BILLING_COMP", "" + billingComp));
		// Tells the server whether ads are currently being shown.
		params.add(new BasicNameValuePair("showAds", AdManager.isShowingAds() ? "YES" : "NO"));
		JSONAsyncTask task = new JSONAsyncTask(this, GlobalBean.getUriGameServlet(), APUNTA, params);
		task.setOnMensageListener(this);
		task.execute(idPartida);
	}

	@Override
	public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
		// A null message or a message without JSON counts as a server failure: only the toast is
		// shown and the list is left as it was.
		JSONObject json = msg != null ? msg.getJson() : null;
		if (json == null) {
			Toast.makeText(this, getString(R.string.text_server_ko), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// Any ESTADO other than OK is treated as a rejection, whichever request it answers.
			if (!"OK".equals(json.optString("ESTADO"))) {
				muestraRechazo(json.optString("ESTADO_MENSAJE"));
				// Only a failed join reloads the list; a failed list load just shows the dialog.
				if (msg.getCodigo() == APUNTA) refrescaLista();
			} else if (msg.getCodigo() == LISTA) {
				ArrayList<HashMap<String, String>> partidas = new ArrayList<HashMap<String, String>>();
				JSONArray arr = json.optJSONArray("PARTIDAS");
				// A missing PARTIDAS array is handled like an empty one.
				for (int i = 0; arr != null && i < arr.length(); i++) {
					partidas.add(TuteActivity.aMapa(arr.getJSONObject(i)));
				}
				// A single placeholder row marked EMPTY keeps the list from ever being empty.
				if (partidas.isEmpty()) {
					HashMap<String, String> vacia = new HashMap<String, String>();
					vacia.put("ID_PARTIDA", "EMPTY");
					partidas.add(vacia);
				}
				PartidasAbiertasAdapter adapter = new PartidasAbiertasAdapter(this, partidas, dim);
				lista.setAdapter(adapter);
				// The adapter both draws the rows and handles taps on them.
				lista.setOnItemClickListener(adapter);
			} else {
				// Coins are deducted locally, and only for billing users, using the price held in
				// GlobalBean. The reply is not read for a new balance.
				if (GlobalBean.getUsuario().getBilling().isBilling()) {
					GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPrecioApuntaPartida());
				}
				Toast.makeText(this, getString(R.string.text_apuntado_game), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			// A failure in getJSONObject or aMapa is only logged, and the screen keeps its
			// previous contents.
			GlobalBean.d("PartidasAbiertas: " + e);
		}
	}

	/** Dialogo con el motivo del rechazo; sin saldo ofrece la tienda. */
	private void muestraRechazo(String mensaje) {
		// An unknown or empty message falls back to not_partida. For example, "NOT_SALDO" picks
		// bil_not_coin and also adds the shop icon and button below.
		int texto = R.string.not_partida;
		if ("NOT_SALDO".equals(mensaje)) texto = R.string.bil_not_coin;
		else if ("MAX_PAR_X_USU".equals(mensaje)) texto = R.string.creapartida_limite2;
		else if ("MAX_PAR_RENDIDAS".equals(mensaje)) texto = R.string.creapartida_limite_rendidas;
		else if ("USER_LOCKED".equals(mensaje)) texto = R.string.usuario_bloqueado;
		AlertDialog.Builder dialogo = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(texto).setPositiveButton(R.string.user_accept_label, null);
		if ("NOT_SALDO".equals(mensaje)) {
			dialogo.setIcon(R.drawable.shop).setNegativeButton(R.string.tienda, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(PartidasAbiertasActivity.this, TiendaActivity.class));
				}
			});
		}
		dialogo.show();
	}

	@Override
	public void onClick(View v) {
		if (GlobalBean.getSoundManager() != null) {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}
		if (v.getId() == R.id.cabecerapartidasabiertas) refrescaLista();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The screen is GCMIntentService.other_activity only between onResume and onPause.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		// The list is reloaded every time the screen comes back to the front, including after
		// returning from the shop.
		refrescaLista();
		mTracker.setScreenName("Pantalla~" + "PartidasAbiertasActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
