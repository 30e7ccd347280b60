/*
 * Runs an offline card game against CPU players. onCreate reads the mode from the intent, resets
 * the round and point counters, fills player slots 1 to 3 with CPU user beans and adds a
 * TableroOfflineView to the game panel. Screens opened by the view report back through
 * onActivityResult. Depending on the result code, it rebuilds the view for a new game or the next
 * round, does nothing, or closes the activity. Ads are shown on a random draw from server
 * parameters, and the lifecycle callbacks pause, resume and destroy the ad views and register this
 * activity with GCMIntentService while it is resumed.
 */
package com.quavilix.multiplayertute.tablerooffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class TableroOfflineActivity extends Activity{
	
	/**
	 * Intent extra keys. The mode is read here, and the player count, assist mode and difficulty
	 * are read by the TableroOfflineView constructor.
	 */
	public static final String KEY_MODE = "com.quavilix.multiplayertute.mode";
	public static final String KEY_NUM_JUG = "com.quavilix.multiplayertute.num_jug";
	public static final String KEY_PUNTUA = "com.quavilix.multiplayertute.puntua";
	public static final String KEY_ASISTIR = "com.quavilix.multiplayertute.asistir";
	public static final String KEY_DIFFICULTY = "com.quavilix.multiplayertute.difficulty";
	
	
	/**
	 * Result codes checked in onActivityResult: EXIT closes the activity and NOEXIT leaves
	 * everything as it is. New game (0) and continue (2) are written there as plain numbers.
	 */
	public static final int EXIT = 1;
	public static final int NOEXIT = 3;
	
	//dificultad de la partida
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_HARD = 2;
	
    protected static final int DIFFICULTY_CONTINUE = -1;
    
    public static final String PUNTOS_TOT_0 = "com.quavilix.multiplayertute.puntos_tot_0";
    public static final String PUNTOS_TOT_1 = "com.quavilix.multiplayertute.puntos_tot_1";
    public static final String GANADOR_PARTIDA = "com.quavilix.multiplayertute.ganador_partida";
    public static final String PUNTOS_GANADOR = "com.quavilix.multiplayertute.puntos_ganador";
    public static final String PUNTOS_PERDEDOR = "com.quavilix.multiplayertute.puntos_perdedor";

	
	private TableroOfflineView tableroview;
	
	
	private int mode;
	private int rondas;
	/**
	 * ronda is the current round, starting at 1. rondas is the total round count that
	 * inicializaPartida derives from the mode.
	 */
	private int ronda;
	/**
	 * Two-entry point array, recreated with zeros on every new game.
	 */
	private int[] puntos;
	
	public int getRonda() {
		return ronda;
	}

	public void plusRonda() {
		this.ronda=this.ronda+1;
	}

	public int getRondas() {
		return rondas;
	}
	
	private Tracker mTracker;

	 public static final String RONDAS = "com.quavilix.multiplayertute.rondas";
	 public static final String RONDA = "com.quavilix.multiplayertute.ronda";
	 public static final String DIEZ_ULTIMAS = "com.quavilix.multiplayertute.diez_ultimas";
	 
	 AdManager ad;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//sin barra de titulo y a pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.tablero);
		
		// With no mode extra, mode is 0, which inicializaPartida treats as a single-round game
		// because 0 is below 5.
		mode = this.getIntent().getIntExtra(KEY_MODE, 0);
		
		inicializaPartida();

		LinearLayout gameLayout = (LinearLayout)findViewById(R.id.gamePanel);
		
		
		
		UsuarioBean oponente;
		// Slots 1 to 3 always get CPU users, whatever the player count. Slot 0 stays the local
		// user, whose profile and offline points the view reads and updates.
		for(int i=1;i<4;i++){
			oponente = new UsuarioBean(0, "Android CPU "+i, "", "", "","", "XXXXYYYY", "XXXXYYYY", "", "", "", "", "TUTE","",0,0,"0","","0",0,0);
			GlobalBean.setUsuario(i, oponente);
		}
		
		
		// Creating the view already shuffles, picks the first turn and registers the new game with
		// the server.
		tableroview = new TableroOfflineView(this);
		
		HashMap<String, String> hsh = GlobalBean.getParamServer();
		
		// Defaults to 1. A NullPointerException while reading the parameter is swallowed, so the
		// default stays.
		int probPubli = 1;
		try{
			probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_TABLERO"));
		}catch(NullPointerException e){
			
		}
		
		ad = new AdManager(this, GlobalBean.getTipoPubli());
		
		// The banner ad is requested only when StringUtil.getAlea returns 1 for the configured
		// value.
		if(StringUtil.getAlea(probPubli) == 1){
			ad.showAdsIfPossible();
		}
		
		
		gameLayout.addView(tableroview);
		
		GlobalBean.d("View added");
		
		// The tracker must be set here because onResume, which runs after onCreate, sends a screen
		// view through it.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		int probPubli = 1;
		GlobalBean.d("onActivityResult and resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any returning result resets the view's transparentActivityOpened field to -1.
        this.tableroview.transparentActivityOpened = -1;
        
        // Results with request code 101 only reset that field and are otherwise ignored.
        if(requestCode != 101){
        	// Ad Mob
        	
        	HashMap<String, String> paramServer = GlobalBean.getParamServer();
             
             try{
                 probPubli = StringUtil.parseInt(paramServer.get("PROB_PUBLI_MOV"));
             }catch(Exception e){
                 
             }
             
             
             // An interstitial needs all three conditions: the random draw returns 1, the user has
             // ads enabled and the result is EXIT.
             if(StringUtil.getAlea(probPubli) == 1){
            	 if(GlobalBean.getUsuario().getBilling().isPubli()){
	            	 if(resultCode==1){
	     			
	        			   ad.showInterstitialAdIfPossible();
	            	 }
            	 }
    		}
        	
        	
	        
	        // New game: points and rounds are reset, and the old view is swapped for a fresh one,
	        // which reshuffles and asks the server for a new game UUID.
	        if (resultCode == 0) {//nueva partida
	        	GlobalBean.d("RESULT_NEW_GAME");
	        	inicializaPartida();
	        	tableroview = new TableroOfflineView(this);
	        	LinearLayout gameLayout = (LinearLayout)findViewById(R.id.gamePanel);
	        	gameLayout.removeAllViews();
	        	gameLayout.addView(tableroview);
	         }else if(resultCode == 2){//continuar partida
	        	 GlobalBean.d("RESULT_CONTINUE");
	            //pinto el tablero
	        	 if(mode>2){
	        	 	this.plusRonda();
	        	 }
	        	 tableroview = new TableroOfflineView(this);
	        	 LinearLayout gameLayout = (LinearLayout)findViewById(R.id.gamePanel);
	        	 gameLayout.removeAllViews();
	        	 gameLayout.addView(tableroview);
	         }else if(resultCode == NOEXIT){//salir sin hacer nada
	             //HAGO NADA
	         }else if(resultCode == EXIT){//salir de la partida
	        	 GlobalBean.d("FINISH");
	        	 finish();
	         }
        }
      }
	
	@Override
	protected void onDestroy() {
		
		GlobalBean.d("Game Destroying...");
		
		// anulo la referencia a esta activity
		GCMIntentService.tablero_activity = null;
		
		// Stops the game's blinking thread so it does not outlive the activity.
		if(this.tableroview.partida.parpadeaThread!=null){
			this.tableroview.partida.parpadeaThread.setRunning(false);
    	}
		
		if(ad.getAdView()!=null){
			ad.destroy();
		}
		
		super.onDestroy();
		
		// Detaches drawables from the whole view tree of the board once the activity is torn down.
		unbindDrawables(this.tableroview.getRootView());
		
		System.gc();
		
	}
	
	/**
	 * Works depth first. It clears each background's callback, recurses into every child, then
	 * empties each ViewGroup after its children are processed.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	@Override
	 protected void onStop() {
		
		GlobalBean.d("Game Stopping...");
		
	    super.onStop();
	   
	}
	
	@Override
	protected void onPause() {
		
		GlobalBean.d("Game Pausing...");
		
		if(ad.getAdViewAdmob()!=null){
			ad.getAdViewAdmob().pause();
		 }
		
		super.onPause();
	}
	

	@Override
    protected void onResume() {
		
			GlobalBean.d("Game Resuming...");
		
            super.onResume();
            
            GCMIntentService.tablero_activity = this;
            
            mTracker.setScreenName("Pantalla~" + "TableroOfflineActivity");
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            
            // Users without ads get the ad container hidden. The null check skips this when no
            // user is loaded.
            if(GlobalBean.getUsuario()!=null){
        		if(!GlobalBean.getUsuario().getBilling().isPubli()){
            	LinearLayout layPubli = (LinearLayout)findViewById(R.id.internLayout2);
            	layPubli.setVisibility(View.GONE);
        		}
            }
            
            if(ad.getAdViewAdmob()!=null){
    			ad.getAdViewAdmob().resume();
    		 }
            
            
    }
	
	/**
	 * Listener for the keyboard buttons
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back does not close the game. It asks the view to surrender, and returning true
			// stops the default back handling.
			tableroview.rendirse();
			ret = true;
			break;
		}
		
		if(!ret){
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	public TableroOfflineView getTableroview() {
		return tableroview;
	}
	
	/**
	 * Mode to round count: below 5 gives 1, 5 or 6 gives 5, and 7 or 8 gives 10. Any other mode
	 * keeps the previous rondas. ronda always restarts at 1.
	 */
	private void inicializaPartida(){
		
	 // reinicio los puntos
        puntos = new int[2];
        puntos[0] = 0;
        puntos[1] = 0;
		
		//partida a puntos
		if(mode<5){
			rondas = 1;
		}else if (mode==5||mode==6){// partida a rondas
			rondas = 5;
		}else if (mode==7||mode==8){// partida diez ultimas
			rondas = 10;
		}
		
		ronda = 1;
		
	}
	
	
}
