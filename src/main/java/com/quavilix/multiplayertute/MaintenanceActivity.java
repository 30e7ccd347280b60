/*
 * Shows a blocking screen whose text and buttons depend on the MODO intent extra, which defaults
 * to maintenance. The retry action also depends on that mode: it checks the connection, opens the
 * store link, resets the login, or simply closes the screen. Exit always returns result 10. It
 * drives SplashActivity through that class's static fields. Setting veces to 0 ends the splash
 * wait loop, and result becomes the splash's own result. On leaving, it clears GlobalBean's
 * open-maintenance flag.
 */
package com.quavilix.multiplayertute;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MaintenanceActivity extends Activity implements View.OnClickListener{
	/**
	 * Mode values read from the MODO extra. Each one selects the message in onCreate and the
	 * branch in clickAction.
	 */
	public static final int MODOMANTENIMIENTO = 0;
	public static final int MODONOINTERNET = 1;
	public static final int MODOVERSION =2;
	public static final int MODOPROBLEMAS=3;
	public static final int MODOTOKEN=4;
	public static final int NORETURNCODE=-1;
	public static final String MODO="com.quavilix.multiplayertute.modo";
	/**
	 * Extra holding the result code to return once a no-internet retry finds a connection.
	 */
	public static final String RETURNCODE="com.quavilix.multiplayertute.returcode";
	private int modo;
	private int returnCode;
	private Tracker mTracker;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_maintenance);
	    modo = getIntent().getIntExtra(MODO, MODOMANTENIMIENTO);
	    returnCode = getIntent().getIntExtra(RETURNCODE, NORETURNCODE);
	    // Android's RESULT_OK is also -1, so a missing extra gives -1 either way.
	    if ( returnCode == NORETURNCODE ) {
	    	returnCode = RESULT_OK;
	    }
	   
	    Typeface font = GlobalBean.getFont();
	    TextView letra_reintentar = (TextView)this.findViewById(R.id.maintenance_letra_reintentar);
	    TextView reintentar = (TextView)this.findViewById(R.id.maintenance_reintentar);
	    TextView letra_salir = (TextView)this.findViewById(R.id.maintenance_letra_salir);
	    TextView salir = (TextView)this.findViewById(R.id.maintenance_salir);
	    TextView txt = (TextView)this.findViewById(R.id.maintenance_txt);
	    TextView txt_cabecera = (TextView)this.findViewById(R.id.cabeceramain);
	    letra_salir.setTypeface(font);
	    salir.setTypeface(font);
	    letra_reintentar.setTypeface(font);
	    reintentar.setTypeface(font);
	    txt.setTypeface(font);
	    txt_cabecera.setTypeface(font);
	    letra_salir.setOnClickListener(this);
	    salir.setOnClickListener(this);
	    reintentar.setOnClickListener(this);
	    letra_reintentar.setOnClickListener(this);
	    
	    Resources res = getResources();
	    // Each mode sets its message. Maintenance mode keeps the layout's text and hides both
	    // retry views, leaving exit as the only action.
	    if ( modo == MODONOINTERNET ) {
	    	 txt.setText(res.getString(R.string.maintenance_intenet));
	    } else if ( modo == MODOPROBLEMAS ) {
	    	 txt.setText(res.getString(R.string.maintenance_problemas));
	    } else if ( modo == MODOVERSION ) {
	    	 txt.setText(res.getString(R.string.maintenance_version));
	    	 letra_reintentar.setText(res.getString(R.string.letra_actualizar));
	    	 reintentar.setText(res.getString(R.string.resto_actualizar));
	    } else if (modo == MODOTOKEN)  {
	    	// In token mode, the user is cleared as soon as the screen opens, before any button is
	    	// pressed.
	    	GlobalBean.setUsuario(0, null);
	    	txt.setText(res.getString(R.string.maintenance_token));
	    } else if ( modo == MODOMANTENIMIENTO) {
	    	letra_reintentar.setVisibility(View.GONE);
	    	reintentar.setVisibility(View.GONE);
	    }
	    
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	  }
	
	@Override
 public void onBackPressed() {
	 return;
 }

	@Override
	public void onClick(View v) {
		// The sound manager may not exist yet. The exception is caught so that the click is still
		// handled.
		try {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
			
		} catch (NullPointerException e ) {
			e.printStackTrace();
		}
		switch(v.getId()) {
		case R.id.maintenance_letra_salir:
		case R.id.maintenance_salir:
			clickActionSalir();
			break;
		case R.id.maintenance_reintentar:
		case R.id.maintenance_letra_reintentar:
			clickAction();
			break;
		}
	}
	
	private void clickAction() {
		Intent result =new Intent();
		
		if ( modo == MODONOINTERNET ) {
			ConnectionManager connection = new ConnectionManager(this);
			// The screen closes only when the connection check passes. Otherwise it stays open for
			// another retry.
			if ( connection.verificaConexion(this)) {
				this.setResult(returnCode, result);
				finish();
			}
			
		} else if ( modo == MODOVERSION ) {
			// In version mode, the store URL comes from the server parameter MARKET_URL_INTERNA,
			// and this screen stays open underneath.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getParamServer().get("MARKET_URL_INTERNA")));
		    startActivity(intent);
		    
		} else if ( modo == MODOTOKEN ) {
			GlobalBean.d("Reintentar MODO TOKEN");
			// Resets the login state: an empty user, logged out, and cleared saved login data. It
			// then skips the splash and opens the login menu directly.
			GlobalBean.setUsuario(0, new UsuarioBean());
			ConfiguracionManager conf =new  ConfiguracionManager(this);
			conf.setLogado(false);
			conf.setDatosLogin("");
			MenuLoginActivity.muestraSplash=false;
			Intent i = new Intent(this, com.quavilix.multiplayertute.login.MenuLoginActivity.class);
		    startActivity(i);
		    GlobalBean.setOpenMaintenanceActivity(false);
		    
		    finish();
			
		} else {
			// For maintenance and problems, result 123 plus veces = 0 makes the waiting splash
			// finish with result 123.
			SplashActivity.result =123; 
			SplashActivity.veces=0;
			this.setResult(RESULT_OK, result);
			GlobalBean.setOpenMaintenanceActivity(false);
			finish();
		}
	}
	
	public void clickActionSalir() {
		// Exit gives result 10 both to this screen's caller and, through the static field, to the
		// splash.
		SplashActivity.result =10; 
		SplashActivity.veces=0;
		Intent intent = new Intent();
		setResult(10, intent);
		GlobalBean.setOpenMaintenanceActivity(false);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registering as other_activity only while resumed lets GCMIntentService.onStart fall back
		// to this screen for its dialog.
		GCMIntentService.other_activity = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		mTracker.setScreenName("Pantalla~" + "MaintenanceActivity");

	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
