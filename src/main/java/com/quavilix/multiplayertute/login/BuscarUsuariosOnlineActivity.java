/*
 * Loads the users who are online now and shows them in a pull-to-refresh list. refrescaLista does
 * every load: onCreate, a pull and a tap on the header all call it. It starts a HiloHtml for the
 * game servlet with action 1034, the player's id, token and email, tagged with code 30. The
 * handler field, on the main thread, turns the reply into one map per user, replaces the adapter
 * and swaps the progress bar back for the refresh icon. GCMIntentService.other_activity holds this
 * activity between onResume and onPause.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.BuscarUsuariosOnlineAdapter;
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BuscarUsuariosOnlineActivity extends Activity implements
		View.OnClickListener 
{
	PullToRefreshScrollView mPullRefreshScrollView; 
	ScrollView mScrollView;
	
	ListView lista_buscaroponentes;
	ProgressBar progressbar;

	private Tracker mTracker;
	
	/**
	 * Created on the main thread with no Looper, so it runs on the UI thread. It cannot fire
	 * before onCreate has set mPullRefreshScrollView, even though refrescaLista is first called
	 * before that field is assigned.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;

			new ConfiguracionManager(
					BuscarUsuariosOnlineActivity.this);
			new MensajesManager(
					BuscarUsuariosOnlineActivity.this);

			String html = mh.getHtml();
			
			switch (mh.getAccion()) {
			case 30:
				Dimension dim = new Dimension(0, 0, getResources());
				ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
				
				// Only a fully empty reply gets the placeholder row with id EMPTY; a non-empty
				// reply whose rows all give empty maps leaves the list with no rows.
				if(!"".equals(html))
				{
					// split drops trailing empty parts, but inner ones, like the middle of
					// a<br/><br/>b, are passed on like any other row.
					String[] arrRes = html.split("<br/>");
					for (int i = 0; i < arrRes.length; i++) 
					{
						// Each row goes to ParametrosManager with 16 pipe-separated field names;
						// rows giving an empty map are skipped.
						ParametrosManager par = new ParametrosManager(
								"id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|puntos|id_facebook|hace|ID_PERFIL|puntos_3j|puntos_4j|puntos_offline",
								arrRes[i]);
						if (!par.getDato().isEmpty()){
							usuarios.add(par.getDato());
						}
					}					
				}
				else
				{
					HashMap<String, String> usu = new HashMap<String, String>();
					usu.put("id", "EMPTY");
					usu.put("nombre", getString(R.string.buscando_nohay2));
					usuarios.add(usu);
				}
			
					
			
				// A new adapter replaces the previous one on every reply and also handles row
				// clicks.
				BuscarUsuariosOnlineAdapter adapterT = new BuscarUsuariosOnlineAdapter(BuscarUsuariosOnlineActivity.this, usuarios, dim);

				lista_buscaroponentes.setAdapter(adapterT);
				lista_buscaroponentes.setOnItemClickListener(adapterT);
				lista_buscaroponentes.setDivider(null);
				Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);

				progressbar.setVisibility(View.GONE);
				// Shows again the refresh icon that refrescaLista hid when the request started.
				ImageView btnRefresh = (ImageView) findViewById(R.id.btnrefrescar);
				btnRefresh.setVisibility(View.VISIBLE);
				// Ends the pull indicator; this is also reached after loads started from onCreate
				// or the header, where no pull happened.
				mPullRefreshScrollView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usuariosonline);
		Typeface font = GlobalBean.getFont();

		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerausuariosonline);
		lista_buscaroponentes = (ListView) findViewById(R.id.lista_usuariosonline);

		txtCabBuscarOponente.setOnClickListener(this);
		txtCabBuscarOponente.setTypeface(font);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		
		// Must follow the progressbar lookup, because refrescaLista shows the bar at once.
		refrescaLista();
		 
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);  
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {  
            @Override  
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {  
            	refrescaLista();
            }  
        }); 
		
		mScrollView = mPullRefreshScrollView.getRefreshableView(); 
		
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

	}

	@Override
	public void onClick(View v) {
		// Only the header reloads; onCreate registers this activity as its click listener.
		switch (v.getId()) {
			case R.id.cabecerausuariosonline:
				refrescaLista();
				break;
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		
        mTracker.setScreenName("Pantalla~BuscarUsuariosOnlineActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	
	//Desc: Refresca el contenido de la lista de usuarios online
	public void refrescaLista(){
		// Each call starts its own request, and nothing stops overlapping calls, so the reply
		// handled last sets the list. The icon is made INVISIBLE rather than GONE, so it keeps its
		// space in the layout.
		progressbar.setVisibility(View.VISIBLE);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btnrefrescar);
		btnRefresh.setVisibility(View.INVISIBLE);		
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ACTION", "1034"));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		
		String url = GlobalBean.getUriGameServlet();
		GlobalBean.d("Buscar en " + url);
		// Code 30 is the action the handler switches on; with any other code the reply would be
		// ignored and the progress bar would stay visible.
		HiloHtml hh = new HiloHtml(null, this, handler, url, params, 30);
		hh.start();
	}	
}
