/*
 * Posts the user id off the UI thread, then on the UI thread parses the JSON reply. It stores the
 * friends list in AmigosAdapter for other screens and binds a new adapter to the pull-to-refresh
 * list. Any failure leaves the previous list in place: no reply, unreadable JSON, or an ESTADO
 * other than OK. The refresh indicator is stopped in every case.
 */
package com.quavilix.multiplayertute.util.paneles;

import android.os.AsyncTask;
import android.widget.ListView;

import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carga los amigos del usuario (AmigosServlet, ACTION=VERAMIGOS) y rellena el panel de amigos de
 * la pantalla principal; execute(idUsuario).
 */
public class VerAmigosTask extends AsyncTask<String, Void, String> {
	private final TuteActivity activity;

	public VerAmigosTask(TuteActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... id) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "VERAMIGOS"));
		params.add(new BasicNameValuePair("id", id[0]));
		try {
			return new ConnectionManager(activity).postData(GlobalBean.getUriAmigosServlet(), params);
		} catch (ConnectionException e) {
			// A connection failure becomes null, which the JSON parsing below cannot read, so it
			// ends up in the logging catch.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String ret) {
		try {
			JSONObject json = new JSONObject(ret);
			if ("OK".equals(json.optString("ESTADO"))) {
				ArrayList<HashMap<String, String>> lista = new ArrayList<HashMap<String, String>>();
				JSONArray amigos = json.optJSONArray("AMIGOS");
				// A missing AMIGOS array yields an empty list, and that empty list still replaces
				// the stored one.
				for (int i = 0; amigos != null && i < amigos.length(); i++) {
					lista.add(TuteActivity.aMapa(amigos.getJSONObject(i)));
				}
				// The list is stored before any view is touched, so isAmigo and
				// isBloqueadoOBloqueante see the new list even when there is no screen to refresh.
				AmigosAdapter.setListAmigos(lista);
				if (activity != null) {
					ListView lv = activity.mPullRefreshListView.getRefreshableView();
					AmigosAdapter adapter = new AmigosAdapter(activity, lista);
					lv.setAdapter(adapter);
					// The same adapter is the click listener, so tapping a friend opens that
					// friend's statistics.
					lv.setOnItemClickListener(adapter);
				}
			}
		} catch (Exception e) {
			GlobalBean.d("VerAmigosTask: " + e + " " + ret);
		}
		// Kept outside the try so the pull-to-refresh spinner also stops after a failure.
		if (activity != null) activity.mPullRefreshListView.onRefreshComplete();
	}
}
