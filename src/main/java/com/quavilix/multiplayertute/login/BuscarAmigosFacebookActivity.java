/*
 * Screen that lists Facebook friends. On creation it shows a loading spinner. When SimpleFacebook
 * reports no session, it hides the spinner and shows a no-session notice instead. The handler acts
 * only on code 21: it takes an already parsed list of user maps from the MensajeHilo, sorts it,
 * binds a BuscarAmigosAdapter and hides the spinner. buscar sends a name search tagged with code
 * 18, which this handler's switch sends to its default branch. onResume and onPause publish and
 * clear the activity in GCMIntentService and send the analytics screen view.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.UsuariosComparator;
import com.quavilix.multiplayertute.util.listview.BuscarAmigosAdapter;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.thread.HiloHtml;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BuscarAmigosFacebookActivity extends Activity implements
		View.OnClickListener {
	private Tracker mTracker;
	/**
	 * Created with the activity; handleMessage and buscar each declare their own local msg, which
	 * shadows this field.
	 */
	MensajesManager msg = new MensajesManager(BuscarAmigosFacebookActivity.this);
	/**
	 * Visible from onCreate until a code 21 list is bound.
	 */
	ProgressBar progressbar;
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			MensajesManager msg = new MensajesManager(BuscarAmigosFacebookActivity.this);

			switch (mh.getAccion()) {
			// CARGA LOS AMIGOS ENCONTRADOS
			case 21:
				// Unlike the name-search screens, the rows arrive already as maps, with no HTML
				// splitting.
				ArrayList<HashMap<String, String>> usuarios = mh.getLista();
				Dimension dim = new Dimension(0, 0, getResources());
				// No key is passed to UsuariosComparator here, unlike the nombre key used by the
				// name-search screens.
				Collections.sort(usuarios, new UsuariosComparator());
				BuscarAmigosAdapter adapterT = new BuscarAmigosAdapter(
						BuscarAmigosFacebookActivity.this, usuarios, dim);
				lista_buscaramigos.setAdapter(adapterT);
				lista_buscaramigos.setOnItemClickListener(adapterT);
				// INVISIBLE keeps the spinner's space in the layout, while the no-session path
				// uses GONE.
				progressbar.setVisibility(View.INVISIBLE);
				// The divider is cleared each time a list is bound rather than in onCreate.
				lista_buscaramigos.setDivider(null);
				break;
			default:
				break;
			}
		}

	};
	ListView lista_buscaramigos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buscarusuariosporfacebook);

		Typeface font = GlobalBean.getFont();
		TextView txtCabBuscarAmigos = (TextView) findViewById(R.id.cabeceraamigosfacebook);
		lista_buscaramigos = (ListView) findViewById(R.id.lista_buscaramigos);
		
		txtCabBuscarAmigos.setTypeface(font);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		//MOSTRAMOS LA RUEDA DE CARGA HASTA TENER LA LISTA
		progressbar.setVisibility(View.VISIBLE);
		// Sin sesion de Facebook no llega ninguna lista: se dice en lugar de la rueda de carga
		if (!SimpleFacebook.getInstance().isLogin()) {
			// GONE frees the spinner's space for the notice view.
			progressbar.setVisibility(View.GONE);
			findViewById(R.id.amigosfacebook_sin_sesion).setVisibility(View.VISIBLE);
		}
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// Tracker stored for onResume.
		mTracker = application.getDefaultTracker();
		
	}// FIN ONCREATE

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the buscar_buscar id is handled.
		case R.id.buscar_buscar:
			buscar();
			break;
		}
	}
	/**
	 * Same request as in BuscarAmigosActivity: the typed text and the current user's id, which
	 * needs GlobalBean.getUsuario() to be non-null.
	 */
	private void buscar() {
		MensajesManager msg = new MensajesManager(
				BuscarAmigosFacebookActivity.this);
		String nombre = ((EditText) findViewById(R.id.buscar_nameonick_edit))
				.getText().toString();
		ProgressDialog pg = ProgressDialog.show(BuscarAmigosFacebookActivity.this,
				"", getString(R.string.buscando_usuarios));
		String url = "";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("nombre", nombre));
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean
				.getUsuario().getId())));
		url = GlobalBean.getUriBuscarUsuByNickOrEmail();

		GlobalBean.d("Buscar en " + url);
		// CARGAMOS EN UN THREAD UNA LLAMADA A UNA WEB
		HiloHtml hh = new HiloHtml(pg, BuscarAmigosFacebookActivity.this, handler,
				url, params, 18);
		hh.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so GCMIntentService refers to this screen only while it is resumed.
		GCMIntentService.other_activity=null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		
		// The screen name is set before the view hit is sent.
		mTracker.setScreenName("Pantalla~BuscarAmigosFacebookActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
