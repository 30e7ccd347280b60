/*
 * Screen that searches users by the typed text and can open an online board for a given game. The
 * search flow matches BuscarAmigosActivity: the button or pull-to-refresh calls buscar, which
 * sends the text, the current user's id and code 18 to HiloHtml with the handler. The handler
 * splits the HTML on "<br/>", then logs and parses each record with the 13-field layout only. It
 * sorts the rows by nombre and binds a BuscarUsuarioAdapter. openTablero builds the intent that
 * starts TableroOnlineActivity with fixed starting values. onResume and onPause publish and clear
 * this activity in GCMIntentService.other_activity.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.quavilix.multiplayertute.tablero.TableroOnlineActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.UsuariosComparator;
import com.quavilix.multiplayertute.util.listview.BuscarUsuarioAdapter;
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

public class BuscarOponenteActivity extends Activity implements
		View.OnClickListener {
	
	/**
	 * Pull-to-refresh wrapper; its listener reruns buscar, and onRefreshComplete ends the
	 * animation after binding.
	 */
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	private Tracker mTracker;
	
	/**
	 * Field handler created on the main thread, so handleMessage runs there and may update the
	 * list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message men) {
			super.handleMessage(men);
			// Any message whose obj is not a MensajeHilo throws ClassCastException here.
			MensajeHilo mh = (MensajeHilo) men.obj;
			ConfiguracionManager conf = new ConfiguracionManager(BuscarOponenteActivity.this);
			MensajesManager msg = new MensajesManager(BuscarOponenteActivity.this);
			String html = mh.getHtml();

			// Only code 18 is handled; other codes leave the screen and the refresh animation
			// unchanged.
			switch (mh.getAccion()) {
			// CARGA LOS USUARIOS ENCONTRADOS
			case 18:
				Dimension dim = new Dimension(0, 0, getResources());
				ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
				// split drops trailing empty strings but keeps empty ones that come before or
				// between separators.
				String[] arrRes = html.split("<br/>");
				for (int i = 0; i < arrRes.length; i++) {
					//SHOW DATOS
					GlobalBean.d(arrRes[i]);
					ParametrosManager par;
					// Only the 13-field layout is tried, with no fallback and no emptiness check
					// on the raw text; blank rows are kept out only by the check on the parsed map
					// below.
					par = new ParametrosManager("id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL",
							arrRes[i]);
					//SOLO AÑADIMOS SI TENEMOS ALGO, PARA NO PONER LINEAS EN BLANCO
					if (!par.getDato().isEmpty()) {
						usuarios.add(par.getDato());
					}
				}
				
				// Rows are ordered by UsuariosComparator on nombre.
				Collections.sort(usuarios, 
						new UsuariosComparator("nombre"));
				
				// A fresh adapter per search, also used as the click listener for rows.
				BuscarUsuarioAdapter adapterT = new BuscarUsuarioAdapter(
						BuscarOponenteActivity.this, usuarios, dim);
				lista_buscaroponentes.setAdapter(adapterT);
				lista_buscaroponentes
						.setOnItemClickListener(adapterT);
				// Runs after setAdapter so the new rows are the ones measured, since the list
				// lives inside a scroll view.
				Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);
				
				// Ends the pull animation whichever way the search started.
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

		// Same layout as BuscarAmigosActivity, but the header keeps the layout's own text here.
		setContentView(R.layout.buscarusuariospornick);

		Typeface font = GlobalBean.getFont();
		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerabuscarusuario);
		TextView txtIntro = (TextView) findViewById(R.id.buscar_nombre_label);
		Button btBuscar = (Button) findViewById(R.id.buscar_buscar);
		lista_buscaroponentes = (ListView) findViewById(R.id.lista_buscaroponentes);
		// A null divider removes separators between rows.
		lista_buscaroponentes.setDivider(null);
		
		btBuscar.setOnClickListener(this);
		txtCabBuscarOponente.setTypeface(font);
		txtIntro.setTypeface(font);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Pulling down repeats the current search.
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
	
	private void buscar(){
		MensajesManager msg = new MensajesManager(BuscarOponenteActivity.this);
		// The typed text goes as is, so an empty field is sent too.
		String nombre = ((EditText)findViewById(R.id.buscar_nameonick_edit)).getText().toString();
		// The dialog is passed to HiloHtml; buscar never dismisses it.
		ProgressDialog pg = ProgressDialog.show(BuscarOponenteActivity.this, "",
				getString(R.string.buscando_usuarios));
		String url = "";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("nombre", nombre));
		// Needs a logged user in GlobalBean; a null getUsuario() throws here.
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean
				.getUsuario().getId())));
		url = GlobalBean.getUriBuscarUsuByNickOrEmail();
		
		GlobalBean.d("Buscar en " + url);
		// CARGAMOS EN UN THREAD UNA LLAMADA A UNA WEB
		HiloHtml hh = new HiloHtml(pg, BuscarOponenteActivity.this, handler,
				url, params, 18);
		// Results reach the list only when the handler gets code 18.
		hh.start();
	}
	
	/**
	 * Public so other classes can open a game from this screen; id_partida is passed through
	 * unchanged.
	 */
	public void openTablero(String id_partida) {
		// Entramos a la partida
		Intent intent = new Intent(this, TableroOnlineActivity.class);
		// Extra keys carry the tablero package prefix, and TableroOnlineActivity must read the
		// same keys.
		intent.putExtra("com.quavilix.multiplayertute.tablero.id_partida", id_partida);
		// turno 0 and jugada 1 are put as int extras, so the reader must use getIntExtra.
		intent.putExtra("com.quavilix.multiplayertute.tablero.turno", 0);
		intent.putExtra("com.quavilix.multiplayertute.tablero.jugada", 1);
		// Both orientations receive the same fixed string literal.
		intent.putExtra("com.quavilix.multiplayertute.tablero.vertical",
				"LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
		intent.putExtra("com.quavilix.multiplayertute.tablero.horizontal",
				"LLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNNNLLNNNLLNNLLLLLLLLLLLLLNNLLLNNLLLLLLLLLLLLLNNLLNNNLLNNLLLLLLLLLLL");
		// Both scores start at zero.
		intent.putExtra("com.quavilix.multiplayertute.tablero.puntos_usu", 0);
		intent.putExtra("com.quavilix.multiplayertute.tablero.puntos_opo", 0);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared so GCMIntentService refers here only while the screen is resumed.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The last resumed screen is the one GCMIntentService sees.
		GCMIntentService.other_activity = this;
		
		// The name is set before the screen view hit is built and sent.
		mTracker.setScreenName("Pantalla~BuscarOponenteActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
