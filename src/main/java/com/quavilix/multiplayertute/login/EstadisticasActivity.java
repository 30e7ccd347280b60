/*
 * Shows one player's statistics and rankings, which arrive from a single AmigosServlet
 * ESTADISTICAS request started in onCreate. The reply fills the name, points, category, flag and
 * photo. Its RANKING entries are stored in ranking, which muestraRanking re-sorts and renumbers
 * whenever a ranking button picks 2, 3 or 4 players. The add-friend button is shown in onCreate
 * only to a logged-in user viewing someone who is not yet a friend. AnadirAmigoTask posts ADDAMIGO
 * off the UI thread and, on success, reloads the main screen's friends panel. While resumed, the
 * activity registers itself with GCMIntentService and sends a screen view.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.listview.ImageLoader;
import com.quavilix.multiplayertute.util.listview.RankingAdapter;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.paneles.AmigosAdapter;
import com.quavilix.multiplayertute.util.paneles.VerAmigosTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estadisticas del jugador del extra "...EstadisticasActivity.id" (AmigosServlet,
 * ACTION=ESTADISTICAS): puntos de 2, 3 y 4 jugadores y offline, categoria, bandera y foto, y el
 * ranking por numero de jugadores (RankingAdapter). Permite anadirlo como amigo.
 */
public class EstadisticasActivity extends Activity implements View.OnClickListener, OnAsyncTaskMessage {
	/**
	 * Intent extra key holding the viewed player's id as a string; it is compared as text with the
	 * user's own id and sent as the "id" parameter.
	 */
	public static final String ID = "com.quavilix.multiplayertute.EstadisticasActivity.id";

	private String idUsuario;
	/**
	 * Filled once from the reply; each muestraRanking call sorts this same list in place and
	 * rewrites its "pos" entries, so a ranking button pressed before the reply shows an empty
	 * list.
	 */
	private ArrayList<HashMap<String, String>> ranking = new ArrayList<HashMap<String, String>>();
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estadisticas);
		idUsuario = getIntent().getStringExtra(ID);

		Typeface font = GlobalBean.getFont();
		((TextView) findViewById(R.id.cabeceraestadisticas)).setTypeface(font);
		int[] ids = { R.id.est_ranking2, R.id.est_ranking3, R.id.est_ranking4, R.id.est_anadiramigo };
		for (int id : ids) {
			TextView t = (TextView) findViewById(id);
			t.setTypeface(font);
			t.setOnClickListener(this);
		}
		UsuarioBean yo = GlobalBean.getUsuario();
		// The button stays hidden when there is no user, when the user's id is 0 or less, when
		// viewing one's own id, or when AmigosAdapter.isAmigo reports the player; this also
		// guarantees AnadirAmigoTask a user.
		boolean esAmigable = yo != null && yo.getId() > 0 && !String.valueOf(yo.getId()).equals(idUsuario)
				&& !AmigosAdapter.isAmigo(this, StringUtil.parseInt(idUsuario));
		findViewById(R.id.est_anadiramigo).setVisibility(esAmigable ? View.VISIBLE : View.GONE);

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "ESTADISTICAS"));
		params.add(new BasicNameValuePair("id", idUsuario));
		JSONAsyncTask task = new JSONAsyncTask(this, GlobalBean.getUriAmigosServlet(), 1, params);
		task.setOnMensageListener(this);
		task.execute("");

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
		JSONObject json = msg != null ? msg.getJson() : null;
		// A missing reply and any ESTADO other than "OK" both show the same server-error toast and
		// leave the screen unfilled.
		if (json == null || !"OK".equals(json.optString("ESTADO"))) {
			Toast.makeText(this, getString(R.string.text_server_ko), Toast.LENGTH_LONG).show();
			return;
		}
		// A parse error is only logged; views set before the failing step keep their new text, and
		// the ranking stays empty if the failure comes first.
		try {
			UsuarioBean u = UsuarioBean.fromJson(json.getJSONObject("USUARIO"));
			((TextView) findViewById(R.id.est_nombre)).setText((u.getNombre() + " " + u.getApellido1() + " " + u.getApellido2()).trim());
			((TextView) findViewById(R.id.est_puntos2)).setText(getString(R.string.est_puntos2, u.getPuntosXj(2)));
			((TextView) findViewById(R.id.est_puntos3)).setText(getString(R.string.est_puntos3, u.getPuntosXj(3)));
			((TextView) findViewById(R.id.est_puntos4)).setText(getString(R.string.est_puntos4, u.getPuntosXj(4)));
			((TextView) findViewById(R.id.est_puntosoffline)).setText(getString(R.string.est_puntosoffline, u.getPuntosOffline()));
			// The average points choose both the category icon and its name.
			int puntos = u.getPuntosMedios();
			((ImageView) findViewById(R.id.est_icono_categoria)).setImageResource(CategoriaManager.getCodigoCategoria(puntos));
			((TextView) findViewById(R.id.est_categoria)).setText(getString(CategoriaManager.getNombreCategoria(puntos)));
			((ImageView) findViewById(R.id.est_flag)).setImageResource(FlagManager.getFlag(u.getCodPais()));
			ImageUtil.pintaImagen(u.getIdPerfil(), u.getIdFacebook(), (ImageView) findViewById(R.id.est_imagen),
					new ImageLoader(getApplicationContext()));

			JSONArray arr = json.optJSONArray("RANKING");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				// aMapa stores every value as text, so the comparator parses the points back into
				// numbers.
				ranking.add(TuteActivity.aMapa(arr.getJSONObject(i)));
			}
			// The two-player ranking is shown first.
			muestraRanking(0);
		} catch (Exception e) {
			GlobalBean.d("Estadisticas: " + e);
		}
	}

	/**
	 * Ranking ordenado por los puntos de un numero de jugadores; jug es el de RankingAdapter
	 * (0 = 2 jugadores, 6 = 3, 7 = 4).
	 */
	private void muestraRanking(int jug) {
		// 6 sorts by "puntos3j", 7 by "puntos4j", and any other value, 0 included, by "puntos".
		final String clave = jug == 6 ? "puntos3j" : jug == 7 ? "puntos4j" : "puntos";
		Collections.sort(ranking, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> a, HashMap<String, String> b) {
				// Descending order: with a at 120 and b at 300 the result is 180, which is
				// positive, so b comes first.
				return StringUtil.parseInt(b.get(clave)) - StringUtil.parseInt(a.get(clave));
			}
		});
		// Positions start at 1 and follow the order just sorted, so they change with each chosen
		// column.
		for (int i = 0; i < ranking.size(); i++) ranking.get(i).put("pos", "" + (i + 1));
		ListView lista = (ListView) findViewById(R.id.lista_ranking);
		RankingAdapter adapter = new RankingAdapter(this, ranking, jug);
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(adapter);
	}

	@Override
	public void onClick(View v) {
		if (GlobalBean.getSoundManager() != null) {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}
		switch (v.getId()) {
		case R.id.est_ranking2:
			muestraRanking(0);
			break;
		case R.id.est_ranking3:
			muestraRanking(6);
			break;
		case R.id.est_ranking4:
			muestraRanking(7);
			break;
		case R.id.est_anadiramigo:
			// The viewed player's id arrives in doInBackground as id[0].
			new AnadirAmigoTask().execute(idUsuario);
			break;
		}
	}

	/** ACTION=ADDAMIGO; si va bien recarga el panel de amigos. */
	private class AnadirAmigoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... id) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "ADDAMIGO"));
			params.add(new BasicNameValuePair("id", "" + GlobalBean.getUsuario().getId()));
			params.add(new BasicNameValuePair("idAmigo", id[0]));
			try {
				// Runs off the UI thread; a ConnectionException returns null, which onPostExecute
				// treats as a failed request.
				return new ConnectionManager(EstadisticasActivity.this).postData(GlobalBean.getUriAmigosServlet(), params);
			} catch (ConnectionException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String ret) {
			// Only a reply starting with "OK" counts as success; hiding the button then prevents a
			// second request for the same player.
			if (ret != null && ret.startsWith("OK")) {
				findViewById(R.id.est_anadiramigo).setVisibility(View.GONE);
				Toast.makeText(EstadisticasActivity.this, getString(R.string.est_amigo_anadido), Toast.LENGTH_LONG).show();
				// GlobalBean.activity is set by TuteActivity in its onCreate; its friends panel is
				// reloaded with a VerAmigosTask for the user's id, and this step is skipped when
				// the field is null.
				if (GlobalBean.activity != null) new VerAmigosTask(GlobalBean.activity).execute("" + GlobalBean.getUsuario().getId());
			} else {
				Toast.makeText(EstadisticasActivity.this, getString(R.string.text_server_ko), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set again on resume, so other_activity refers to this screen only
		// while it is in the foreground.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		// mTracker is assigned in onCreate, which always runs before the first onResume.
		mTracker.setScreenName("Pantalla~" + "EstadisticasActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
