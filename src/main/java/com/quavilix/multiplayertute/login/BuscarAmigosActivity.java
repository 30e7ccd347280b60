/*
 * Screen that searches other users by the typed text and lists the matches. A tap on the search
 * button or a pull-to-refresh gesture calls buscar. buscar shows a progress dialog and hands the
 * text, the current user's id, action code 18 and the handler to a HiloHtml. For code 18 the
 * handler splits the HTML it receives into records, parses and sorts them, binds a fresh
 * BuscarAmigosAdapter2 and ends the refresh animation. While resumed, the activity is published in
 * GCMIntentService.other_activity and a screen view goes to the analytics tracker.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.UsuariosComparator;
import com.quavilix.multiplayertute.util.listview.BuscarAmigosAdapter2;
import com.quavilix.multiplayertute.util.listview.Utility;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.ParametrosManager;
import com.quavilix.multiplayertute.util.thread.HiloHtml;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BuscarAmigosActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * Pull-to-refresh wrapper around the result list; its listener reruns buscar, and the handler
	 * calls onRefreshComplete once results are bound.
	 */
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	/**
	 * Assigned in onCreate and read in onResume, which the lifecycle runs later.
	 */
	private Tracker mTracker;
	
	/**
	 * Built as a field with no Looper argument, so it binds to the thread that creates the
	 * activity, the main thread, and handleMessage may update views directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message men) {
			super.handleMessage(men);
			// The message object must be a MensajeHilo; any other type throws ClassCastException
			// here.
			MensajeHilo mh = (MensajeHilo) men.obj;
			ConfiguracionManager conf = new ConfiguracionManager(BuscarAmigosActivity.this);
			MensajesManager msg = new MensajesManager(BuscarAmigosActivity.this);
			String html = mh.getHtml();

			// Only code 18 is handled; any other code does nothing, not even onRefreshComplete.
			switch (mh.getAccion()) {
			// CARGA LOS USUARIOS ENCONTRADOS
			case 18:
				Dimension dim = new Dimension(0, 0, getResources());
				ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
				// Records are separated by "<br/>"; for "a<br/><br/>b" split yields "a", "" and
				// "b", and the empty middle entry is skipped below.
				String[] arrRes = html.split("<br/>");
				for (int i = 0; i < arrRes.length; i++) {
					if (!arrRes[i].isEmpty()) {
						ParametrosManager par;
						// COMPROBAMOS SI TENEMOS TAMBIEN PUNTOS DE LOS TABLEROS
						par = new ParametrosManager("id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL|puntos_3j|puntos_4j|puntos_offline",
								arrRes[i]);
						// If the 16-field layout with puntos_3j, puntos_4j and puntos_offline
						// yields an empty map, the same record is reparsed with the 13-field
						// layout, so both record shapes are accepted.
						if (par.getDato().isEmpty()){
							par = new ParametrosManager("id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL",
									arrRes[i]);
						}
						//SOLO AÑADIMOS SI TENEMOS ALGO, PARA NO PONER LINEAS EN BLANCO
						if (!par.getDato().isEmpty()) {
							usuarios.add(par.getDato());
						}
					}
				}
				
				// Sorted with UsuariosComparator keyed on nombre, so list positions follow that
				// order.
				Collections.sort(usuarios, 
						new UsuariosComparator("nombre"));
				
				// A new adapter per search replaces the previous results, and it also serves as
				// the item click listener.
				BuscarAmigosAdapter2 adapterT = new BuscarAmigosAdapter2(
						BuscarAmigosActivity.this, usuarios, dim);
				lista_buscaroponentes.setAdapter(adapterT);
				lista_buscaroponentes
						.setOnItemClickListener(adapterT);
				// Called after setAdapter so it works from the new adapter's rows, since the list
				// sits inside a scroll view.
				Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);
				
				// Stops the refresh animation also when the search came from the button.
				mPullRefreshScrollView.onRefreshComplete();
				break;
			}
		}

	};
	//FIN HANDLER
	ListView lista_buscaroponentes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Same layout as BuscarOponenteActivity; the header text is replaced just below with
		// buscar_amigos.
		setContentView(R.layout.buscarusuariospornick);

		Typeface font = GlobalBean.getFont();
		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerabuscarusuario);
		TextView txtIntro = (TextView) findViewById(R.id.buscar_nombre_label);
		txtCabBuscarOponente.setText(getString(R.string.buscar_amigos));
		Button btBuscar = (Button) findViewById(R.id.buscar_buscar);
		lista_buscaroponentes = (ListView) findViewById(R.id.lista_buscaroponentes);
		// A null divider removes the line between rows.
		lista_buscaroponentes.setDivider(null);
		
		btBuscar.setOnClickListener(this);
		txtCabBuscarOponente.setTypeface(font);
		txtIntro.setTypeface(font);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        // The pull gesture runs the same search as the button.
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
 
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	buscar();
            }
        });
        mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}// FIN ONCREATE

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buscar_buscar:
			buscar();
			break;
		}
	}
	
	/**
	 * Needs GlobalBean.getUsuario() to be non-null, since its id is sent with the query.
	 */
	private void buscar(){
		MensajesManager msg = new MensajesManager(BuscarAmigosActivity.this);
		String nombre = ((EditText)findViewById(R.id.buscar_nameonick_edit)).getText().toString();
		// The dialog is handed to HiloHtml; nothing in this method dismisses it.
		ProgressDialog pg = ProgressDialog.show(BuscarAmigosActivity.this, "",
				getString(R.string.buscando_usuarios));
		String url = "";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The text goes as typed, so an empty field is still sent.
		params.add(new BasicNameValuePair("nombre", nombre));
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean
				.getUsuario().getId())));
		url = GlobalBean.getUriBuscarUsuByNickOrEmail();
		
		GlobalBean.d("Buscar en " + url);
		// CARGAMOS EN UN THREAD UNA LLAMADA A UNA WEB
		HiloHtml hh = new HiloHtml(pg, BuscarAmigosActivity.this, handler,
				url, params, 18);
		hh.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause so GCMIntentService holds this activity only while it is in the
		// foreground.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume; the last activity resumed is the one referenced.
		GCMIntentService.other_activity = this;
		
		// The screen name is set before the view hit is built and sent.
		mTracker.setScreenName("Pantalla~BuscarAmigosActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
