/*
 * Sets up an offline game: a level spinner picks the number of players and a rule spinner picks
 * the assist rule, and tapping either create view starts TableroOfflineActivity for a result with
 * those choices as extras. Choosing a level above the first hides the rule controls, because
 * crearPartida then forces the "AS" rule anyway. The two clear-data views rebuild both spinners.
 * onActivityResult relabels the create view, resets the spinners or closes the screen depending on
 * the result code. onResume hands this activity to GCMIntentService and sends an analytics screen
 * view through the tracker fetched in onCreate.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.tablerooffline.TableroOfflineActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.HelpManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CrearPartidaOfflineActivity extends Activity implements View.OnClickListener{

	MensajesManager msg =new MensajesManager(this);
	Spinner reglaSpiner;
	TextView txtRegla;
	TextView restoCreateGame;
    ProgressDialog pg;
    String creapartida_exito;
	
    boolean hayBuscaName;
	/**
	 * Never assigned in this class, so it keeps Java's default 0; crearPartida passes it as the
	 * request code, and onActivityResult branches only on resultCode.
	 */
	int requestCode;
	int tiempoMovimiento;
	
	private Tracker mTracker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.crearpartidaoffline);
        
        //Asignamos las fuentes
        Typeface font=GlobalBean.getFont();
        TextView txtCabCrearPartida=(TextView)this.findViewById(R.id.cabeceracrearpartida);
        TextView txtRated=(TextView)this.findViewById(R.id.game_rated_check);
        TextView txtLevel=(TextView)this.findViewById(R.id.game_level_label);
        TextView letraCreateGame=(TextView)this.findViewById(R.id.game_letra_crearpartida);
        restoCreateGame =(TextView)this.findViewById(R.id.game_resto_crearpartida);
        TextView letraLimpiar=(TextView)this.findViewById(R.id.game_letra_limpiardatos);
        TextView restoLimpiar=(TextView)this.findViewById(R.id.game_resto_limpiardatos);
        txtRegla=(TextView)this.findViewById(R.id.game_regla_label);
        // All four views share this activity as click listener; onClick dispatches on the view id,
        // and each letter/rest pair triggers the same action.
        letraCreateGame.setOnClickListener(this);
        restoCreateGame.setOnClickListener(this);
        letraLimpiar.setOnClickListener(this);
        restoLimpiar.setOnClickListener(this);
        //Aplicamos las fuentes
        txtCabCrearPartida.setTypeface(font);
        txtLevel.setTypeface(font);
        txtRated.setTypeface(font);
        txtRegla.setTypeface(font);
        letraCreateGame.setTypeface(font);
        restoCreateGame.setTypeface(font);
        letraLimpiar.setTypeface(font);
        restoLimpiar.setTypeface(font);
   	
        // Initial label; onActivityResult replaces it with game_resto_crearpartida once the board
        // returns RESULT_OK.
        restoCreateGame.setText(getString(R.string.game_resto_crearmesa));
                
        //Creamos los spiners
        ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter.createFromResource(
                this, R.array.level, android.R.layout.simple_spinner_item);
        
        ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter.createFromResource(
                this, R.array.regla, android.R.layout.simple_spinner_item);

        Spinner levelSpiner = (Spinner) findViewById(R.id.game_level_spinner);
        // Kept in a field, unlike levelSpiner, because the anonymous level listener below shows
        // and hides it.
        reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);

        levelSpiner.setAdapter(adapterLevel);
        reglaSpiner.setAdapter(adapterRegla);
        
        levelSpiner.setSelection(0);
        // ArrayAdapter item ids equal positions, so these defaults mean 2 players (level 0 + 2)
        // and rule id 1, which crearPartida turns into "AV".
        reglaSpiner.setSelection(1);
        
        levelSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
                // Positions 1 and 2 mean 3 and 4 players, where crearPartida overrides the rule to
                // "AS", so the rule controls are hidden as irrelevant.
                switch (pos) {
 		            case 0:
 		            	// Shows the rule label and spinner again when the first level is chosen.
 		            	txtRegla.setVisibility(View.VISIBLE);
 		            	reglaSpiner.setVisibility(View.VISIBLE);
 		                break;
 		            case 1:
 		            	txtRegla.setVisibility(View.GONE);
 		            	reglaSpiner.setVisibility(View.GONE);	
 		                break;
 		            case 2:
 		            	txtRegla.setVisibility(View.GONE);
 		            	reglaSpiner.setVisibility(View.GONE);	            	
 		                break;
 		            default:
 		                break;
 		            }
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        //Cremos el diologo de progreso de crear partida
		pg = new ProgressDialog(this);
		pg.setMessage(getString(R.string.text_creating_game));
		
        hayBuscaName=false;
        
        creapartida_exito=getString(R.string.creapartida_exito);
        
        //Mostramos help
        HelpManager hm=new HelpManager(this);
        hm.show();
        
     // Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// onResume uses this tracker, and it always runs after onCreate, so mTracker is set by
		// then.
		mTracker = application.getDefaultTracker();
    }   

	@Override
	public void onClick(View v) {
		// The shared sound manager may be absent, so the click sound is skipped rather than
		// dereferencing null.
		if(GlobalBean.getSoundManager()!=null)
			GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
		switch (v.getId()) {
		case R.id.game_letra_crearpartida:
				crearPartida();
			break;
		case R.id.game_resto_crearpartida:
				crearPartida();
			break;
		case R.id.game_letra_limpiardatos:
			limpiarDatos();
			break;
		case R.id.game_resto_limpiardatos:
			limpiarDatos();
			break;	
		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK relabels the create view, code 1 resets the spinners via limpiarDatos, and any
		// other code (including RESULT_CANCELED from Back) closes this screen.
		if(resultCode==RESULT_OK)
			restoCreateGame.setText(getString(R.string.game_resto_crearpartida));
		else if(resultCode==1)
			limpiarDatos();
		else
			finish();
	}
	
	/**
	 * Resets both spinners with fresh adapters; unlike onCreate, the rule goes to position 0, so a
	 * following create sends "NA" for two players.
	 */
	private void limpiarDatos(){
		
		ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter.createFromResource(
                this, R.array.level, android.R.layout.simple_spinner_item);
        
        ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter.createFromResource(
                this, R.array.regla, android.R.layout.simple_spinner_item);

        Spinner levelSpiner = (Spinner) findViewById(R.id.game_level_spinner);
        // Local variable shadows the field, but findViewById returns the same view, so the field
        // still refers to the reset spinner.
        Spinner reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);

        levelSpiner.setAdapter(adapterLevel);
        reglaSpiner.setAdapter(adapterRegla);
        
        levelSpiner.setSelection(0);
        reglaSpiner.setSelection(0);		
		
	}
	
    /**
     * Same id-to-code mapping that crearPartida applies inline; any id other than 0 or 1,
     * negatives included, yields "AS".
     */
    private String getCodigoPartida(long codigo){
        if(codigo==0)
        	return "NA";//No asiste a ciegas
        else if(codigo==1)
        	return "AV";//Asistir al vecino
        else
        	return "AS";//Asistir siempre
    }
    
	public void crearPartida(){
		Spinner spLevel = (Spinner) findViewById(R.id.game_level_spinner);
        Spinner spRegla = (Spinner) findViewById(R.id.game_regla_spinner);
        String asistir="";
        // With an ArrayAdapter the selected id is the position: 0 gives "NA", 1 gives "AV", 2 or
        // no selection gives "AS".
        if(spRegla.getSelectedItemId()==0)
        	asistir="NA";//No asiste a ciegas
        else if(spRegla.getSelectedItemId()==1)
        	asistir="AV";//Asistir al vecino
        else
        	asistir="AS";//Asistir siempre
        // Level position plus two: 0→2, 1→3, 2→4 players.
        int numJugadores=(int)spLevel.getSelectedItemId()+2;
		
		Intent intent = new Intent(CrearPartidaOfflineActivity.this, TableroOfflineActivity.class);
		intent.putExtra("com.quavilix.multiplayertute.num_jug", numJugadores);
		intent.putExtra("com.quavilix.multiplayertute.mode", 1);
		// For example level position 1 gives 3 players, so "AS" is sent even if the hidden rule
		// spinner still shows "NA".
		if(numJugadores>2)
			asistir="AS";
		intent.putExtra("com.quavilix.multiplayertute.asistir", asistir);
		// The board's result comes back to onActivityResult.
		startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume stores this activity in the static GCMIntentService.other_activity field.
		GCMIntentService.other_activity=this;
		mTracker.setScreenName("Pantalla~" + CrearPartidaOfflineActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
