/*
 * Shows a help menu of ten clickable text views in five label/text pairs, where both views of a
 * pair lead to the same place. Three pairs open web pages whose address is GlobalBean's server
 * prefix plus a path chosen for the current locale, and two pairs open the in-app settings and
 * suggestion screens. onCreate loads the font, wires every view to the single onClick dispatcher
 * and obtains the tracker that onResume needs. While visible, the screen registers itself in
 * GCMIntentService.other_activity and clears that field on pause.
 */
package com.quavilix.multiplayertute.ayuda;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

/**
 * Actividades de ayuda en pantalla.
 */
public class AyudaActivity extends Activity implements View.OnClickListener {

	private SoundManager mSoundManager;
	/**
	 * Set in onCreate and read in onResume; the activity lifecycle runs onCreate first, so it is
	 * assigned before the first screen-view hit.
	 */
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda);

		// Init SoundManager
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(SoundManager.PULSABOTONERA,
				R.raw.pulsabotonera);

		// The header and all ten row views share the one font from GlobalBean.
		Typeface font = GlobalBean.getFont();
		TextView cabecera = (TextView) findViewById(R.id.cabeceraayuda);
		TextView letrainstrucciones = (TextView) findViewById(R.id.letrainstrucciones);
		TextView letraterminos = (TextView) findViewById(R.id.letraterminos);
		TextView letrapoliticas = (TextView) findViewById(R.id.letrapoliticas);
		TextView letraconfiguracion = (TextView) findViewById(R.id.letraconfiguracion);
		TextView letrasugerencias = (TextView) findViewById(R.id.letrasugerencias);
		TextView txtinstrucciones = (TextView) findViewById(R.id.txtinstrucciones);
		TextView txtterminos = (TextView) findViewById(R.id.txtterminos);
		TextView txtpoliticas = (TextView) findViewById(R.id.txtpoliticas);
		TextView txtconfiguracion = (TextView) findViewById(R.id.txtconfiguracion);
		TextView txtsugerencias = (TextView) findViewById(R.id.txtsugerencias);
		cabecera.setTypeface(font);
		letrainstrucciones.setTypeface(font);
		letraterminos.setTypeface(font);
		letrapoliticas.setTypeface(font);
		letraconfiguracion.setTypeface(font);
		letrasugerencias.setTypeface(font);
		txtinstrucciones.setTypeface(font);
		txtterminos.setTypeface(font);
		txtpoliticas.setTypeface(font);
		txtconfiguracion.setTypeface(font);
		txtsugerencias.setTypeface(font);

		// Labels and texts route to this activity's onClick, which tells them apart only by view
		// id.
		letrainstrucciones.setOnClickListener(this);
		letraterminos.setOnClickListener(this);
		letrapoliticas.setOnClickListener(this);
		letraconfiguracion.setOnClickListener(this);
		letrasugerencias.setOnClickListener(this);
		txtinstrucciones.setOnClickListener(this);
		txtterminos.setOnClickListener(this);
		txtpoliticas.setOnClickListener(this);
		txtconfiguracion.setOnClickListener(this);
		txtsugerencias.setOnClickListener(this);

		 // Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onClick(View v) {
		// The shared sound manager may be absent, and then the click goes ahead without sound.
		if (GlobalBean.getSoundManager() != null) {
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		}
		Intent i;
		switch (v.getId()) {
		case R.id.letrainstrucciones:
		case R.id.txtinstrucciones:
			try
			{
			// The URL is plain concatenation with no separator added, so a prefix "S" and a path
			// "P" give "SP"; the path varies with GlobalBean.getLocale().
			Intent browserIntentLI = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalBean.getServidor()
					+ GlobalBean.getUriInstrucciones(GlobalBean.getLocale())));
			startActivity(browserIntentLI);
			}
			catch (ActivityNotFoundException e) {
				// When no app handles ACTION_VIEW, the user gets a long toast and an ErrorHilo is
				// started with an ErrorBean carrying the class name, exception name and current
				// stack trace.
				Toast.makeText(this, "No tienes navegador configurado en tu dispositivo", Toast.LENGTH_LONG).show();
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "AyudaActivity", "ActivityNotFoundException", "", 
						Arrays.toString(Thread.currentThread().getStackTrace())));
		        // start() runs the report on its own thread, so the click handler returns without
		        // waiting for it.
		        errMgr.start();
			}
			break;
		case R.id.letraconfiguracion:
		case R.id.txtconfiguracion:
			// Settings open as a new activity above this one; choosing a language there relaunches
			// the app's entry activity.
			i = new Intent(this, ConfiguracionActivity.class);
			startActivity(i);
			break;
		case R.id.letraterminos:
		case R.id.txtterminos:
			try
			{
			Intent browserIntentT = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(GlobalBean.getServidor() + GlobalBean.getUriTerminosdeuso(GlobalBean.getLocale())));
			startActivity(browserIntentT);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No tienes navegador configurado en tu dispositivo", Toast.LENGTH_LONG).show();
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0", "AyudaActivity", "ActivityNotFoundException", "", 
						Arrays.toString(Thread.currentThread().getStackTrace())));
		        errMgr.start();
			}
			break;

		// Both privacy rows build the same URL and, like instructions and terms, show a toast when
		// no app can open it.
		case R.id.letrapoliticas:
			// Here the intent is built before the try, and a missing browser only shows the toast,
			// with no ErrorHilo report as in the instructions and terms cases.
			Intent browserIntentLP = new Intent(Intent.ACTION_VIEW, Uri
					.parse(GlobalBean.getServidor()
							+ GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
			try
			{
			startActivity(browserIntentLP);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No tienes navegador configurado en tu dispositivo", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.txtpoliticas:
			Intent browserIntentTP = new Intent(Intent.ACTION_VIEW, Uri
					.parse(GlobalBean.getServidor()
							+ GlobalBean.getUriPoliticaprivacidad(GlobalBean.getLocale())));
			try
			{
			startActivity(browserIntentTP);
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(this, "No tienes navegador configurado en tu dispositivo", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.letrasugerencias:
		case R.id.txtsugerencias:
			// Suggestions open in their own activity, which sends the message through an email
			// app.
			i = new Intent(this, SugessActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Clearing the static reference on pause means GCMIntentService refers to this screen only
        // while it is in the foreground; onResume sets it again.
        GCMIntentService.other_activity=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GCMIntentService.other_activity=this; // Registrar clase
        
        // Every resume, including a return from the browser or a child screen, sends one more
        // screen-view hit under this name.
        mTracker.setScreenName("Pantalla~AyudaActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
}
