/*
 * Lists the offline games, one row for each of three levels both without and with assistance, and
 * passes row taps to PartidasOfflineAdapter. refrescaLista rebuilds the list every time the screen
 * resumes and whenever the header is tapped. While in the foreground the activity stores itself in
 * GCMIntentService.other_activity, and onPause clears that field. Help from HelpManager is shown
 * on create and on restart, and each resume sends a screen view to analytics.
 */
package com.quavilix.multiplayertute.tablerooffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.Utility;
import com.quavilix.multiplayertute.util.manager.HelpManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class PartidasOfflineActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Wraps the resources; it is created with zero sizes and handed to each new adapter, which
	 * reads strings and bitmaps through it.
	 */
	private Dimension dim;
	/**
	 * Set in onCreate and used in onResume, which the Android lifecycle always runs after
	 * onCreate.
	 */
	private Tracker mTracker;
	ListView partidasOffline;

	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partidasoffline);
		dim = new Dimension(0,0, getResources());
		// Fuente chula
		Typeface font = Typeface.createFromAsset(getAssets(), "Bauhaus93.TTF");

		TextView txtCabecera = (TextView) findViewById(R.id.cabecerapartidasabiertas);
		txtCabecera.setTypeface(font);
		// The header also serves as a refresh button; see onClick.
		txtCabecera.setOnClickListener(this);
		partidasOffline = (ListView) findViewById(R.id.lista_partidasabiertas);
		
		HelpManager hm = new HelpManager(this);
		hm.show();
		
		// Mobile analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
														
	}

	/**
	 * Builds six fixed rows: ID_PARTIDA 0, 1 and 2 for Nivel 1 to 3, each once with ASISTIR false
	 * and once with true. The add order dato1, dato4, dato2, dato5, dato3, dato6 makes the list
	 * alternate: level 1 unassisted, level 1 assisted, level 2 unassisted, and so on. Each call
	 * creates a new adapter that replaces the old one.
	 */
	public void refrescaLista() {
		ArrayList<HashMap<String, String>> partidasOfflineArray = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> dato1 = new HashMap<String, String>();
		HashMap<String, String> dato2 = new HashMap<String, String>();
		HashMap<String, String> dato3 = new HashMap<String, String>();
		HashMap<String, String> dato4 = new HashMap<String, String>();
		HashMap<String, String> dato5 = new HashMap<String, String>();
		HashMap<String, String> dato6 = new HashMap<String, String>();
		
			// The adapter parses ID_PARTIDA as an integer for the difficulty and the points, so it
			// must stay numeric; for example 2 shows +/- 30.
			dato1.put("ID_PARTIDA", "0");
			dato1.put("NOMBRE", "Nivel 1");
			dato1.put("APELLIDO1", "");
			dato1.put("APELLIDO2", "");
			dato1.put("PAIS", " ");
			dato1.put("PUNTOS", "");
			dato1.put("TIME", "");
			dato1.put("TIEMPOMOVIMIENTO", "");
			// PUNTUA true makes the adapter show (P); ASISTIR appears in the row text and is
			// passed to the game as a string extra.
			dato1.put("PUNTUA", "true");
			dato1.put("ASISTIR", "false");
			
			dato4.put("ID_PARTIDA", "0");
			dato4.put("NOMBRE", "Nivel 1");
			dato4.put("APELLIDO1", "");
			dato4.put("APELLIDO2", "");
			dato4.put("PAIS", " ");
			dato4.put("PUNTOS", "");
			dato4.put("TIME", "");
			dato4.put("TIEMPOMOVIMIENTO", "");
			dato4.put("PUNTUA", "true");
			dato4.put("ASISTIR", "true");
			
			dato2.put("ID_PARTIDA", "1");
			dato2.put("NOMBRE", "Nivel 2");
			dato2.put("APELLIDO1", "");
			dato2.put("APELLIDO2", "");
			dato2.put("PAIS", "");
			dato2.put("PUNTOS", "");
			dato2.put("TIME", "");
			dato2.put("TIEMPOMOVIMIENTO", "");
			dato2.put("PUNTUA", "true");
			dato2.put("ASISTIR", "false");
			
			dato5.put("ID_PARTIDA", "1");
			dato5.put("NOMBRE", "Nivel 2");
			dato5.put("APELLIDO1", "");
			dato5.put("APELLIDO2", "");
			dato5.put("PAIS", "");
			dato5.put("PUNTOS", "");
			dato5.put("TIME", "");
			dato5.put("TIEMPOMOVIMIENTO", "");
			dato5.put("PUNTUA", "true");
			dato5.put("ASISTIR", "true");
			
			dato3.put("ID_PARTIDA", "2");
			dato3.put("NOMBRE", "Nivel 3");
			dato3.put("APELLIDO1", "");
			dato3.put("APELLIDO2", "");
			dato3.put("PAIS", "");
			dato3.put("PUNTOS", "");
			dato3.put("TIME", "");
			dato3.put("TIEMPOMOVIMIENTO", "");
			dato3.put("PUNTUA", "true");
			dato3.put("ASISTIR", "false");
			
			dato6.put("ID_PARTIDA", "2");
			dato6.put("NOMBRE", "Nivel 3");
			dato6.put("APELLIDO1", "");
			dato6.put("APELLIDO2", "");
			dato6.put("PAIS", "");
			dato6.put("PUNTOS", "");
			dato6.put("TIME", "");
			dato6.put("TIEMPOMOVIMIENTO", "");
			dato6.put("PUNTUA", "true");
			dato6.put("ASISTIR", "true");
		partidasOfflineArray.add(dato1);
		partidasOfflineArray.add(dato4);
		partidasOfflineArray.add(dato2);
		partidasOfflineArray.add(dato5);
		partidasOfflineArray.add(dato3);
		partidasOfflineArray.add(dato6);
		PartidasOfflineAdapter adapterPA = new PartidasOfflineAdapter(this,
				partidasOfflineArray,dim);
		partidasOffline.setAdapter(adapterPA);
		// The same adapter object handles taps and starts the game for the tapped row.
		partidasOffline.setOnItemClickListener(adapterPA);
		partidasOffline.setDivider(null);
		
		// Runs after setAdapter so it measures the new rows.
		Utility.setListViewHeightBasedOnChildren(partidasOffline);
	

	}

	@Override
	public void onClick(View v) {
		// Sonido
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		// The button sound plays for every click, before the view id is checked.
		switch (v.getId()) {
		case R.id.cabecerapartidasabiertas:
			refrescaLista();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause; onResume registers this activity again.
		GCMIntentService.other_activity = null;

		 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate never fills the list, so this call is what populates it, and it rebuilds it on
		// every resume.
		refrescaLista();
		GCMIntentService.other_activity = this;
		mTracker.setScreenName("Pantalla~PartidasOfflineActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		
	}
	
	@Override
	public void onRestart() {
		super.onRestart();

		// Help is shown again after returning from a stopped state, not only on first creation.
		HelpManager hm = new HelpManager(this);
		hm.show();
	}
	
	/**
	 * Checks the result brought by from another Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 from a child activity closes this screen as well; any other code leaves
		// it open.
		if (resultCode == 10) {
			finish();
		}
	}

}
