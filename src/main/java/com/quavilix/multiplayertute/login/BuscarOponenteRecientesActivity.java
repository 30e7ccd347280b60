/*
 * Loads the users the current player has recently played with and shows them in a pull-to-refresh
 * list. onCreate and each pull start a HiloHtml with the same URL, the player's id as the only
 * parameter and action code 24. The handler field parses the reply into one map per user and
 * installs a new adapter. GCMIntentService.other_activity holds this activity between onResume and
 * onPause.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.BuscarUsuariosRecientesAdapter;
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

public class BuscarOponenteRecientesActivity extends Activity implements
        View.OnClickListener 
{
	PullToRefreshScrollView mPullRefreshScrollView; 
	ScrollView mScrollView;

	ListView lista_buscaroponentes;
	ProgressBar progressbar;

	private Tracker mTracker;
	
	/**
	 * Built with no Looper while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread and may touch views. It cannot run before onCreate returns, so
	 * mPullRefreshScrollView is already set.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);

			MensajeHilo mh = (MensajeHilo) men.obj;

			new ConfiguracionManager(
					BuscarOponenteRecientesActivity.this);
			new MensajesManager(
					BuscarOponenteRecientesActivity.this);

			String html = mh.getHtml();
			
			switch (mh.getAccion()) 
			{
				// Only action 24, the code given to both HiloHtml calls here, is handled; any
				// other action leaves the screen unchanged.
				case 24:
					Dimension dim = new Dimension(0, 0, getResources());
					ArrayList<HashMap<String, String>> usuarios = new ArrayList<HashMap<String, String>>();
					// split drops trailing empty parts but keeps inner ones: a<br/><br/>b gives
					// three parts with an empty middle one, which is skipped below. An empty reply
					// gives one empty part and so no users.
					String[] arrRes = html.split("<br/>");

					for (int i = 0; i < arrRes.length; i++) {
						if (!arrRes[i].isEmpty()) {
							// Each row goes to ParametrosManager with 13 pipe-separated field
							// names; a row whose resulting map is empty is left out.
							ParametrosManager par = new ParametrosManager(
									"id|nombre|apellido1|apellido2|email|pais|com_aut|ciudad|pueblo|aplicacion|puntos|id_facebook|ID_PERFIL",
									arrRes[i]);
							if (!par.getDato().isEmpty())
								usuarios.add(par.getDato());
						}
					}
					
					// With no users, a single placeholder row with id EMPTY and the no-results
					// text is shown instead of an empty list.
					if(usuarios.size()==0)
					{
						HashMap<String, String> usu = new HashMap<String, String>();
						usu.put("id", "EMPTY");
						usu.put("nombre", getString(R.string.buscando_nohay));
						usuarios.add(usu);
					}

					BuscarUsuariosRecientesAdapter adapterT = new BuscarUsuariosRecientesAdapter(BuscarOponenteRecientesActivity.this, usuarios, dim);

					lista_buscaroponentes.setAdapter(adapterT);
					// The same adapter also serves as the row click listener.
					lista_buscaroponentes.setOnItemClickListener(adapterT);
					lista_buscaroponentes.setDivider(null);
					Utility.setListViewHeightBasedOnChildren(lista_buscaroponentes);

					progressbar.setVisibility(View.GONE);
					// Ends the pull indicator; this is also reached after the first load from
					// onCreate, where no pull happened.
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
		setContentView(R.layout.usuariosrecientes);
		Typeface font = GlobalBean.getFont();

		TextView txtCabBuscarOponente = (TextView) findViewById(R.id.cabecerausuariosrecientes);
		lista_buscaroponentes = (ListView) findViewById(R.id.lista_usuariosrecientes);

		txtCabBuscarOponente.setTypeface(font);

		progressbar = (ProgressBar) findViewById(R.id.progressbar);

		progressbar.setVisibility(View.VISIBLE);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
		
		String url = GlobalBean.getUriBuscarUsuReciente();
		GlobalBean.d("Buscar en " + url);
		HiloHtml hh = new HiloHtml(null, this, handler, url, params, 24);
		hh.start();
		
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);  
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {  
            @Override  
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {  
             
            	String url = GlobalBean.getUriBuscarUsuReciente();

    			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    			params.add(new BasicNameValuePair("id", Integer.toString(GlobalBean.getUsuario().getId())));
    			
    			// Built afresh on each pull, so the id is read from the current user at that
    			// moment.
    			HiloHtml hh = new HiloHtml(null, BuscarOponenteRecientesActivity.this, handler, url,params, 24);
    			hh.start();
            }  
        }); 
		
		mScrollView = mPullRefreshScrollView.getRefreshableView(); 
		
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        
	}

	@Override
	public void onClick(View v) {
		int id;
		id = v.getId();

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
		
        // mTracker is assigned in onCreate, which always runs before onResume, so it is set here
        // on every resume.
        mTracker.setScreenName("Pantalla~BuscarOponenteRecientesActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
