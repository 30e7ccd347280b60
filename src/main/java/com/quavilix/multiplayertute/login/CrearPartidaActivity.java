/*
 * Sets up and submits a private card-game table: three spinners fill the fields tiempoMovimiento
 * (seconds per move), jugadores (2 to 4) and asistir (a rule code), and crearPartida sends them to
 * the game servlet through enviaCreaPartidaTask. An opponent can be picked in one of three search
 * screens started for result. A successful pick switches the create label and, unless the opponent
 * is already a friend or blocked either way, posts an add-friend request through AnadirAmigoTask.
 * Before the request, crearPartida checks the friend-list size and the quick-game limit. The
 * task's onPostExecute then reads the JSON reply's ESTADO and ESTADO_MENSAJE to choose a dialog,
 * most of which close the screen.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;
import com.quavilix.multiplayertute.util.manager.HelpManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.paneles.AmigosAdapter;
import com.quavilix.multiplayertute.util.paneles.VerAmigosTask;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CrearPartidaActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key; any non-zero int value tells onCreate that an opponent is already chosen
	 * in GlobalBean.
	 */
	public static final String MODE = "com.quavilix.multiplayertute.CrearPartidaActivity.mode";
	/**
	 * Progress dialog shown by enviaCreaPartidaTask; crearPartida replaces it with a fresh
	 * instance before each request.
	 */
	ProgressDialog pg;
	Spinner reglaSpiner;
	/**
	 * Seconds per move as set by the time spinner's listener; crearPartida compares it with 120 to
	 * detect quick games.
	 */
	int tiempoMovimiento;
	int jugadores;
	TextView txtRegla;
	/**
	 * Rule code sent as ASISTIR: "NA", "AV" or "AS"; the default "AV" matches rule-spinner
	 * position 1.
	 */
	String asistir = "AV";
	int requestCode;
	/**
	 * True once an opponent has been chosen, either through the MODE extra or a RESULT_OK from a
	 * search screen; limpiarDatos clears it.
	 */
	boolean hayBuscaName;
	TextView restoCreateGame;
	MensajesManager msg = new MensajesManager(this);
	/**
	 * Success text for the creation dialog; crearPartida resets it before each request, and a
	 * success appends the coin cost to it.
	 */
	String creapartida_exito;
	
	 private Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.crearpartida);
		
		Typeface font = GlobalBean.getFont();
		TextView txtCabCrearPartida = (TextView) findViewById(R.id.cabeceracrearpartida);
		
		TextView txtTime = (TextView) findViewById(R.id.game_time_per_move_label);
		TextView txtPlayers = (TextView) findViewById(R.id.game_players_label);
		final TextView  letraCreateGame = (TextView) findViewById(R.id.game_letra_crearpartida);
		restoCreateGame = (TextView) findViewById(R.id.game_resto_crearpartida);
		final TextView letraLimpiar = (TextView) findViewById(R.id.game_letra_limpiardatos);
		final TextView restoLimpiar = (TextView) findViewById(R.id.game_resto_limpiardatos);
		
		
		final TextView letraBuscarOpo = (TextView) findViewById(R.id.letrabuscarusuarios);
		final TextView letraOpoReci = (TextView) findViewById(R.id.letraoponentesrecientes);
		final TextView letraUsuariosOnline = (TextView) findViewById(R.id.usuariosonline);
		
		txtRegla = (TextView) findViewById(R.id.game_regla_label);
		
		letraUsuariosOnline.setOnClickListener(this);
		letraBuscarOpo.setOnClickListener(this);
		letraCreateGame.setOnClickListener(this);
		restoCreateGame.setOnClickListener(this);
		letraLimpiar.setOnClickListener(this);
		restoLimpiar.setOnClickListener(this);
		letraOpoReci.setOnClickListener(this);
		letraUsuariosOnline.setTypeface(font);
		txtCabCrearPartida.setTypeface(font);
		txtTime.setTypeface(font);
		txtPlayers.setTypeface(font);
		letraCreateGame.setTypeface(font);
		restoCreateGame.setTypeface(font);
		letraBuscarOpo.setTypeface(font);
		letraOpoReci.setTypeface(font);
		letraLimpiar.setTypeface(font);
		restoLimpiar.setTypeface(font);
		restoCreateGame.setText(getString(R.string.game_resto_crearmesa));
		
		
		// Only the time and rule adapters come from resources; the player adapter is built from
		// the literal labels below.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.puntos, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterTiempo = ArrayAdapter.createFromResource(this, R.array.tiempo, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapterRegla = ArrayAdapter.createFromResource(this, R.array.regla, android.R.layout.simple_spinner_item);
		// Labels "2", "3" and "4" line up with positions 0 to 2 in the players listener, which
		// maps them to jugadores.
		String [] players = new String [3]; 
		players[0]="2" ;
		players[1]="3" ;
		players[2]="4" ;
		ArrayAdapter<CharSequence> adapterPlayers = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,players);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	
		Spinner timeSpiner = (Spinner) findViewById(R.id.game_time_per_move_spinner);
		final Spinner playersSpiner = (Spinner) findViewById(R.id.game_players_spinner);
		reglaSpiner = (Spinner) findViewById(R.id.game_regla_spinner);
		
		
		timeSpiner.setAdapter(adapterTiempo);
		playersSpiner.setAdapter(adapterPlayers);
		reglaSpiner.setAdapter(adapterRegla);
		// Default selections: index 1 is 30 seconds, 3 players (which hides the rule controls and
		// forces "AS") and rule "AV".
		timeSpiner.setSelection(1);
		playersSpiner.setSelection(1);
		reglaSpiner.setSelection(1);
		
		
		timeSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Maps the list position to seconds; a position outside 0 to 3 leaves
				// tiempoMovimiento unchanged.
				switch (pos) {
				case 0:
					tiempoMovimiento = 15;
					break;
					
				case 1:
					tiempoMovimiento = 30;
					break;
					
				case 2:
					tiempoMovimiento = 60;
					break;
					
				case 3:
					tiempoMovimiento = 43200; // 12 horas
					break;
					
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		playersSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// Only the 2-player game offers a choice of rule. Choosing 3 or 4 hides the rule
				// controls and sets "AS". Going back to 2 shows the controls again and takes the
				// rule they show.
				switch (pos) {
				case 0:
					jugadores = 2;
					txtRegla.setVisibility(View.VISIBLE);
					reglaSpiner.setVisibility(View.VISIBLE);
					// Replays the rule spinner's own listener with its current position; the
					// listener reads only pos, so a null view and id 0 are harmless here.
					reglaSpiner.getOnItemSelectedListener().onItemSelected(reglaSpiner, null, reglaSpiner.getSelectedItemPosition(), 0);
					break;
					
				case 1:
					jugadores = 3;
					asistir ="AS";
					txtRegla.setVisibility(View.GONE);
					reglaSpiner.setVisibility(View.GONE);
					break;
					
				case 2:
					jugadores = 4;
					asistir ="AS";
					txtRegla.setVisibility(View.GONE);
					reglaSpiner.setVisibility(View.GONE);
					break;
					
				
				}
				

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		
		reglaSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// Position 0 gives "NA", 1 gives "AV" and 2 gives "AS"; these codes go unchanged
				// into the ASISTIR request parameter.
				switch (pos) {
				case 0:
					asistir = "NA";
					break;
					
				case 1:
					asistir = "AV";
					break;
					
				case 2:
					asistir = "AS";
					break;
					
				
				}
				

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Built here so the field is never null; crearPartida swaps in a new dialog before
		// starting the task.
		pg = new ProgressDialog(this);
		pg.setMessage(getString(R.string.text_creating_game));
		hayBuscaName = false;
		creapartida_exito = getString(R.string.creapartida_exito);
		
		
		// A non-zero MODE means the caller already stored an opponent, so the screen behaves as it
		// does after a successful search result.
		if (getIntent().getIntExtra(MODE, 0) != 0){
			hayBuscaName = true;
			restoCreateGame.setText(getString(R.string.game_resto_crearpartida));
			
			// Both friend checks use the opponent id read from GlobalBean, so an opponent must
			// already be stored there when MODE is set.
			if (!AmigosAdapter.isAmigo(this,GlobalBean.getOponente().getId())){
				
				// Si no es amigo compruebo que no esté bloqueado (en cualquiera de los dos sentidos)
				if (!AmigosAdapter.isBloqueadoOBloqueante(this,GlobalBean.getOponente().getId())) anadirAmigo();
							
			}
		}
				
		// Help is shown on create and again in onRestart.
		HelpManager hm = new HelpManager(this);
		hm.show();
		  // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    // The tracker is needed in onResume, which runs after onCreate.
	    mTracker = application.getDefaultTracker();
		
	
	}

	

	/**
	 * Every click plays the button sound first, then dispatches on the view id; each action has
	 * two views, a letter view and a rest view, that do the same thing.
	 */
	public void onClick(View v) {
		
		//Reproduce sonido
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		
		switch (v.getId()) {
		
		case R.id.usuariosonline: {
			
			Intent intent = new Intent(CrearPartidaActivity.this, BuscarUsuariosOnlineActivity.class);
		    // requestCode is never set in this class, so it keeps its default of 0;
		    // onActivityResult acts only on resultCode.
		    startActivityForResult(intent, requestCode);
		    break;
		}
		
		case R.id.letrabuscarusuarios: {
			
			Intent intent = new Intent(CrearPartidaActivity.this, BuscarOponenteActivity.class);
		    startActivityForResult(intent, requestCode);
		    break;
		}
		
		case R.id.letraoponentesrecientes: {
			
			Intent intent = new Intent(CrearPartidaActivity.this, BuscarOponenteRecientesActivity.class);
		    startActivityForResult(intent, requestCode);
		    break;
		}
		
		case R.id.game_letra_limpiardatos: {
			limpiarDatos();
			break;

		}
			
		case R.id.game_resto_limpiardatos: {
			
			limpiarDatos();
			break;
			
		}
		
		case R.id.game_letra_crearpartida: {
			
			crearPartida();
			break;
			
		}
		
		case R.id.game_resto_crearpartida: {
			
			crearPartida();
			break;
			
			
		}

			
		}

	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// RESULT_OK repeats the opponent-chosen path from onCreate; RESULT_FIRST_USER resets the
		// form; any other code, including RESULT_CANCELED from the back button, closes this screen
		// as well.
		if(resultCode == android.app.Activity.RESULT_OK){  
            hayBuscaName = true;
        	restoCreateGame.setText(getString(R.string.game_resto_crearpartida));
        	
        	if (!AmigosAdapter.isAmigo(this,GlobalBean.getOponente().getId())){
        		// Si no es amigo compruebo que no esté bloqueado (en cualquiera de los dos sentidos)
    			if (!AmigosAdapter.isBloqueadoOBloqueante(this,GlobalBean.getOponente().getId())) anadirAmigo();
        						
        	}
        	
        	
        }else if (resultCode == android.app.Activity.RESULT_FIRST_USER){  
            
        	limpiarDatos();
            
        }else {
        	finish();
        	
        }
		
		
		
	}
	
	
	/**
	 * Resets the time spinner to position 0 (15 s), the players spinner to position 0 (2 players,
	 * rule controls shown) and the rule spinner to "AV"; the listeners update the fields when the
	 * selections change.
	 */
	private void limpiarDatos(){
		
		Spinner tiempoSpinner =
		    (Spinner)findViewById(R.id.game_time_per_move_spinner);
		
		Spinner playersSpinner =
			    (Spinner)findViewById(R.id.game_players_spinner);
		
		tiempoSpinner.setSelection(0);
		playersSpinner.setSelection(0);
		reglaSpiner.setSelection(1);
    	hayBuscaName = false;
    	
    	// Passes 1 and null to GlobalBean.setUsuario; what that clears is defined in GlobalBean.
    	GlobalBean.setUsuario(1, null);
	}
	
 
	/**
	 * Requests a private table; nothing is sent while the friend list has fewer than 3 entries or
	 * a quick game is blocked by the limit.
	 */
	public void crearPartida(){
		
		
		  // Needs GlobalBean.activity set, with a list adapter that is a HeaderViewListAdapter
		  // wrapping an AmigosAdapter; otherwise these lines throw before any check below.
		  ListView actualListView = GlobalBean.activity.mPullRefreshListView.getRefreshableView();
	      HeaderViewListAdapter adapterList = (HeaderViewListAdapter) actualListView.getAdapter();
		  AmigosAdapter wrappedAdapter = (AmigosAdapter) adapterList.getWrappedAdapter();
	      
		
		// With 0 to 2 friends, only a confirm dialog is shown, and its positive listener does
		// nothing, so no request is made.
		if (AmigosAdapter.getListAmigos().size() < 3){
			
			
			MensajesManager msg = new MensajesManager(this);
			
			 DialogInterface.OnClickListener si = new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			    
			        	
			        } };
			
			        	
			        DialogInterface.OnClickListener no=new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	
				        }};
					        	
			msg.showConfirm(getString(R.string.game_crearpartida), getString(R.string.game_detallecrearpartida), si);
			

					
			
		} else {
		
			
		   Spinner spinner = (Spinner)findViewById(R.id.game_regla_spinner);
		   CheckBox box = (CheckBox)findViewById(R.id.game_rated_check);
		  
		  
		   
		   // Every spinner time except 12 hours is 120 s or less, so 15, 30 or 60 s with
		   // numPartidasRapidas at 1 shows the limit dialog, while 43200 s goes through.
		   if (tiempoMovimiento <= 120 && GlobalBean.numPartidasRapidas > 0){
				
				
				String partidasrapidas = getString(R.string.limite_partidasrapidas);
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				
				alertDialog.setMessage(partidasrapidas);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
				                public void onClick(DialogInterface dialog, int which) {
				                		
				                		
				                }
				}); 
				alertDialog.show(); 
			}
						
			else {
		   
		    	
		    	  	// Resetting the message here keeps earlier successes from piling their cost
		    	  	// lines onto it.
		    	  	creapartida_exito = getString(R.string.creamesa_exito);
		    	  	pg = new ProgressDialog(this);
		    	  	
					enviaCreaPartidaTask task = new enviaCreaPartidaTask();
			    	
					String datos[] = new String[4];
					
					// Repeats the players listener's rule so games for 3 or 4 always send "AS",
					// whatever the hidden rule spinner still shows.
					if (jugadores > 2) {
						asistir = "AS";
					}
					
					// datos[0] is empty and is only logged by the task; indexes 1 to 3 become
					// TIMEMOVE, NUM_JUG and ASISTIR.
					datos[0] = "";
					datos[1] = Integer.toString(tiempoMovimiento);
					datos[2] = Integer.toString(jugadores);
					datos[3] = asistir;
					
					
					task.execute(datos);
				
		      			
		    }
		
		}

	}
	
	
	/**
	 * Sends the add-friend request for the opponent currently stored in GlobalBean.
	 */
	private void anadirAmigo(){
		
		AnadirAmigoTask anadir = new AnadirAmigoTask();
		anadir.execute("" + GlobalBean.getOponente().getId());
		

		
	}
	
	/**
	 * Returns the index of the first numeric item at or above the user's average points plus plus,
	 * skipping "---" entries. For example, 1450 plus 100 with items "---", "1000", "1500", "2000"
	 * gives index 3. A sum of 3000 or more gives the last index; when no item qualifies the result
	 * stays 0. Any other non-numeric item makes Integer.valueOf throw NumberFormatException.
	 */
	private int buscaPuntos(ArrayAdapter<CharSequence> adapter, int plus){
		
		int ret = 0;
		int puntos = GlobalBean.getUsuario().getPuntosMedios();
		
		if (puntos + plus >= 3000){
			ret = adapter.getCount() - 1;
		} else {
		
			for (int i=0;i<adapter.getCount();i++){
				
				if (!adapter.getItem(i).toString().equals("---")){
				
					int aux = Integer.valueOf(adapter.getItem(i).toString());
					if (aux >= puntos + plus){
						ret = i;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // GCMIntentService gets a reference to this screen only while it is in the foreground.
	    GCMIntentService.other_activity = null;
	}
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    GCMIntentService.other_activity = this;
	    
	    // Records one screen view each time the screen comes back to the foreground.
	    mTracker.setScreenName("Pantalla~CrearPartidaActivity");
	    mTracker.send(new HitBuilders.ScreenViewBuilder()
	            .build());
	}
	
	
	 @Override
	   public void onRestart() {
		  super.onRestart();
		  HelpManager hm = new HelpManager(this);
		  hm.show();
	   }
	
	
	
	// Añade un amigo a mi lista de amigos
		private class AnadirAmigoTask extends AsyncTask<String, String, String> {

			/**
			 * A separate dialog from the activity's pg field, so this task never dismisses the
			 * game-creation dialog.
			 */
			ProgressDialog pg;
			
			@Override
			protected void onPreExecute() {

				pg = new ProgressDialog(CrearPartidaActivity.this);
				pg.setMessage("Cargando...");
				pg.show();

			}

			@Override
			protected String doInBackground(String... param) {

				ConnectionManager cm = new ConnectionManager(CrearPartidaActivity.this);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// The server identifies both users by id: the current user's id and the opponent's
				// id passed to execute.
				params.add(new BasicNameValuePair("ACTION", "ADDAMIGO"));
				params.add(new BasicNameValuePair("id", ""+GlobalBean.getUsuario().getId()));
				params.add(new BasicNameValuePair("idAmigo", param[0]));

				String ret = null;
				
				
				try {
					
					// A ConnectionException leaves ret null, which onPostExecute handles as a
					// failure.
					ret = cm.postData(GlobalBean.getUriAmigosServlet(), params);
					
				} catch (ConnectionException e) {

				}

				return ret;
			}

			@Override
			protected void onPostExecute(String ret) {

				// Any reply beginning with "OK" is a success; null, meaning a connection failure,
				// falls into the error branch.
				if (ret != null && ret.startsWith("OK") ){
					
					
					if (GlobalBean.isDebug())
						Toast.makeText(CrearPartidaActivity.this, "OK", Toast.LENGTH_LONG).show();
					
					if (GlobalBean.getUsuario() != null){
						
						// Reloads the friend list on GlobalBean.activity so the new friend shows
						// up there.
						VerAmigosTask va = new VerAmigosTask(GlobalBean.activity);
						va.execute(""+GlobalBean.getUsuario().getId());
											
					}
					
				} else {
					
					if (GlobalBean.isDebug())
					Toast.makeText(CrearPartidaActivity.this, "ERROR "+ret, Toast.LENGTH_LONG).show();
					else {
						
						// Outside debug builds the failure is reported on its own ErrorHilo thread
						// with the server reply and the current stack trace.
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0","ESTADISTICASACTIVITY","ADDAMIGO","RETORNO: "+ret,Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						
					}
					
				}
				
				// The dialog is dismissed on both success and failure.
				if (pg != null ){
					pg.dismiss();
				}
			}
			
			
		}
		
			
	
	/**
	 * Posts the table request off the main thread. onPostExecute runs on the main thread and shows
	 * the dialog for the server's answer.
	 */
	private class enviaCreaPartidaTask extends AsyncTask<String, Integer, String> {
		boolean esConComplementos = false;

		protected void onPreExecute() {
			
			pg.setMessage(getString(R.string.text_creating_game));
			try{
				// Any exception from show is caught, so the request still goes out without a
				// visible progress dialog.
				pg.show();
			}catch (Exception e){
				
				
			}
			
			

		}

		// Metodo que se va a ejecutar para crear la partida
		@Override
		protected String doInBackground(String... datos) {

			ConnectionManager cm = new ConnectionManager(CrearPartidaActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			params.add(new BasicNameValuePair("ACTION", "9"));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
			
			params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
			// PRIVADA and BILLING_COMP are fixed for every request sent from this screen; only
			// time, player count and rule vary.
			params.add(new BasicNameValuePair("PRIVADA", "true"));
			params.add(new BasicNameValuePair("BILLING_COMP", "false"));
			params.add(new BasicNameValuePair("NUM_JUG", datos[2]));
			params.add(new BasicNameValuePair("ASISTIR", datos[3]));
			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
			
			// showAds reports whether AdManager is currently showing ads.
			if (AdManager.isShowingAds()) {
				
				params.add(new BasicNameValuePair("showAds", "YES"));
				
			} else {
				
				params.add(new BasicNameValuePair("showAds", "NO"));
				
			}
			
			GlobalBean.d("Solicitud de creacion de partida desde crear partida activity: " + datos[0]);
			
			
			
			String ret=null;
			
			try {
				 ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException ce){
				ret = null;
		    	// This dismiss runs on the background thread. On a connection failure,
		    	// onPostExecute receives null and tells the user the server could not be reached.
		    	pg.dismiss();
				
			}
			
			
			return ret;

		}

		// Una vez que se crea la partida hay que comprobar que todo ha ido bien
		@Override
		protected void onPostExecute(String resultados) {

			// A null result means the post failed, so only the server-unreachable toast is shown.
			if (resultados != null) {
				
				GlobalBean.d("El servidor devuelve:" + resultados);
				pg.dismiss();
				try {
					
					// A reply that is not valid JSON, or that lacks ESTADO, throws here and ends
					// in the catch block below with no dialog. So does a failure reply that lacks
					// ESTADO_MENSAJE.
					JSONObject jsonRet = new JSONObject(resultados);
					
					 if ("OK".equals(jsonRet.getString("ESTADO"))) {
						// SE CREA LA PARTIDA
						
		    			// Decrementa las coins del billing en la clase singleton
			    		GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPrecioCreaPartida() * 10);
			    		// Mirrors the local coin decrement in the message: a price of 5 gives 50
			    		// coins, so the text gains a blank line, then the bil_coste string, 50 and
			    		// the bil_coin string.
			    		creapartida_exito += "\n\n"+getString(R.string.bil_coste)+" "+(GlobalBean.getPrecioCreaPartida() * 10)+" "+getString(R.string.bil_coin);
			    		
			    		
			    		final AlertDialog alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
						alertDialog.setMessage(creapartida_exito);
						alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
						      public void onClick(DialogInterface dialog, int which) {
						              
						            // Closing the success dialog also closes this screen.
						            finish();      
						      } 
						      }); 
						alertDialog.show(); 
						
					 } else {

						 // The failure reason chooses the dialog: the per-user table limit and the
						 // generic error close the screen on OK; the shop button closes it and
						 // opens TiendaActivity; the abandoned-games limit leaves the user here.
						 if ("MAX_PAR_X_USU".equals(jsonRet.getString("ESTADO_MENSAJE"))){
							// No se puede crear partida porque se exceden el maximo de partidas x usuario
							
							AlertDialog alertDialog;
							alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
							alertDialog.setIcon(R.drawable.ic_launcher);
							alertDialog.setTitle(getString(R.string.app_name));
							alertDialog.setMessage(getString(R.string.creapartida_limite2));
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
				                public void onClick(DialogInterface dialog, int which) {
				                		
				                		finish();
				                }
							}); 
							alertDialog.show(); 
						 
						 } else if ("NOT_SALDO".equals(jsonRet.getString("ESTADO_MENSAJE"))){
			    			 // No se puede crear partida porque no se tiene suficiente coins
			    			 
			    			 AlertDialog alertDialog;
							 alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
							 alertDialog.setTitle(getString(R.string.app_name));
							 alertDialog.setMessage(getString(R.string.bil_not_coin));
							 alertDialog.setButton2(getString(R.string.tienda), new DialogInterface.OnClickListener() { 
				                public void onClick(DialogInterface dialog, int which) {
				                	finish();
				                	finish();
				                	Intent intent = new Intent(CrearPartidaActivity.this, TiendaActivity.class);   
				    				startActivity(intent);
				                	
				                }
							}); 
							 alertDialog.setIcon(R.drawable.shop);
							 alertDialog.show(); 
			    			 
			    		 
			    		} else if ("MAX_PAR_RENDIDAS".equals(jsonRet.getString("ESTADO_MENSAJE"))){
			    			 // No se puede crear partida porque se exceden el maximo de partidas con abandono
			    			 
			    			 AlertDialog alertDialog;
							 alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
							 alertDialog.setTitle(getString(R.string.app_name));
							 alertDialog.setMessage(getString(R.string.creapartida_limite_rendidas));
							 alertDialog.setButton2(getString(R.string.user_accept_label), new DialogInterface.OnClickListener() { 
				                public void onClick(DialogInterface dialog, int which) {
				                
				                	
				                }
							}); 
							 alertDialog.setIcon(R.drawable.ic_launcher);
							 alertDialog.show(); 
			    		 
			    		 } else {

			    			 final AlertDialog alertDialog;
						      alertDialog = new AlertDialog.Builder(CrearPartidaActivity.this).create();
						      // Unknown failure reasons show this fixed text and also log the raw
						      // reply, as a toast in debug builds or as an ErrorHilo report
						      // otherwise.
						      alertDialog.setMessage("Error creando partida");
						      alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
						             public void onClick(DialogInterface dialog, int which) {
						                    
						           
						                 finish();  
						             } 
						      }); 
						      alertDialog.show();
			    		    // Mostrando error si no se crea la partida
			    		    	
			    		    	if (GlobalBean.isDebug()){
			    		    		
			    		    		Toast.makeText(CrearPartidaActivity.this, "ERROR "+resultados, Toast.LENGTH_LONG).show();

									
			    		    		
			    		    	} else {
			    		    		
			    		    		ErrorHilo errMgr = new ErrorHilo(new ErrorBean("0","CREARPARTIDAACTIVITY","CREARPARTIDA","RETORNO: "+resultados,Arrays.toString(Thread.currentThread().getStackTrace())));
									errMgr.start();
			    		    		
			    		    	}
			    		    	
					     }
					 }
					
				} catch (Exception e) {
					// Parse errors are only printed; the progress dialog was already dismissed
					// above, so the screen stays open with no message.
					e.printStackTrace();
				}

			} else {
				Toast.makeText(CrearPartidaActivity.this, getString(R.string.text_server_ko), Toast.LENGTH_LONG).show();
			}

		}

		
	}
	
	
}
