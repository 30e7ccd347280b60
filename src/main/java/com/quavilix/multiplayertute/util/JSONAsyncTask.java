package com.quavilix.multiplayertute.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * POST de los parametros a url en segundo plano; la respuesta se lee como JSON y se entrega al
 * listener con el codigo de la peticion. Si la red o el JSON fallan, el mensaje lleva getJson()
 * null. La ProgressBar, si la hay, se ve mientras dura la peticion.
 */
public class JSONAsyncTask extends AsyncTask<String, Void, JSONObject> {
	private final Activity act;
	private final ProgressBar pb;
	private final String url;
	private final int codigo;
	private final List<BasicNameValuePair> params;
	private OnAsyncTaskMessage listener;

	public JSONAsyncTask(Activity act, String url, int codigo, List<BasicNameValuePair> params) {
		this(act, null, url, codigo, params);
	}

	public JSONAsyncTask(Activity act, ProgressBar pb, String url, int codigo, List<BasicNameValuePair> params) {
		this.act = act;
		this.pb = pb;
		this.url = url;
		this.codigo = codigo;
		this.params = params;
	}

	/**
	 * Read only in onPostExecute, so it can be set after execute() as long as the task has not
	 * finished.
	 */
	public void setOnMensageListener(OnAsyncTaskMessage listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground.
		if (pb != null) pb.setVisibility(View.VISIBLE);
	}

	@Override
	protected JSONObject doInBackground(String... sinUso) {
		try {
			// Network failures and a body that is not JSON both end as null. The error is only
			// logged.
			return new JSONObject(new ConnectionManager(act).postData(url, params));
		} catch (Exception e) {
			GlobalBean.d("JSONAsyncTask " + codigo + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// On the UI thread, the bar is hidden whether or not the request worked. With no listener
		// the result is dropped.
		if (pb != null) pb.setVisibility(View.GONE);
		if (listener != null) listener.notifyAsyncTaskMessage(new JSONAsyncTaskMessage(codigo, json));
	}
}
