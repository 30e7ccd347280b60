/*
 * Shows an overlay screen over a game, set up from the ParametrosActivityBean held in GlobalBean:
 * its text, button labels and listeners, an optional bitmap, and flags that pick a win, loss or
 * clock picture. onCreate builds the view from that bean, may request an ad, sets the chat badge
 * from the NEWCHATMSJ extra and loads the user's picture. onWindowFocusChanged then runs one of
 * the anima* effects chosen by the bean's points. While resumed the activity is
 * GCMIntentService.post_activity, and the chat button opens ChatActivity for the game id from the
 * PARTIDA extra.
 */
package com.quavilix.multiplayertute.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.chat.ChatActivity;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ParametrosActivityBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.animation.AnimationUtil;
import com.quavilix.multiplayertute.util.listview.BadgeView;
import com.quavilix.multiplayertute.util.listview.ImageLoader;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.Collection;
import java.util.HashMap;

public class TransparentActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra key for the game id; it is read in onCreate and handed on to ChatActivity when
	 * the chat button is pressed.
	 */
	static public final String PARTIDA = "com.quavilix.multiplayertute.tablero.TApartida" ;
	/**
	 * Intent extra key for the count of unread chat messages; when the extra is absent the count
	 * defaults to 0 and the badge stays hidden.
	 */
	static public final String NEWCHATMSJ = "com.quavilix.multiplayertute.tablero.TAnewChatMsj" ;
	
	BadgeView badge;
	ImageLoader imageLoader;
	AdManager anuncioPubli;
	String id_partida;
	
	/**
	 * Unread chat message count shown on the badge; it is reset to 0 when the chat button opens
	 * the chat screen.
	 */
	int newChatMsj;
	
	SoundManager soundManager;    
	ProgressDialog pg;
	MensajesManager msg;
	/**
	 * Screen settings taken from GlobalBean in onCreate and read again on focus changes and on the
	 * back key with no null check, so GlobalBean must hold them before this activity starts.
	 */
	ParametrosActivityBean par;
	/**
	 * Set only when the bean supplied a bitmap.
	 */
	Bitmap bmp;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_activity);
        
		msg = new MensajesManager(this);

		soundManager  = GlobalBean.getSoundManager();

        id_partida   = getIntent().getStringExtra(PARTIDA);
        newChatMsj   = getIntent().getIntExtra(NEWCHATMSJ, 0);
        
        ImageView     imPart    = (ImageView)     findViewById(R.id.imagenpartida  );        
        TextView      texto     = (TextView)      findViewById(R.id.game_juegas    );
        LinearLayout  lay       = (LinearLayout)  findViewById(R.id.publipago      );
    	Button btCompartir      = (Button)        findViewById(R.id.game_share_button); 
    	Button btAceptar        = (Button)        findViewById(R.id.chat_send_button);
    	Button btCancelar       = (Button)        findViewById(R.id.chat_cancel_button);
    	ImageButton btChat      = (ImageButton)   findViewById(R.id.chat_button      );
               
        par = GlobalBean.getParametrosActivity();

		texto.setText(par.getTexto());
        
		btAceptar.setText(par.getTextoAceptar());
		btCancelar.setText(par.getTextoCancelar());
		
		imageLoader =  new  ImageLoader(this);
		badge = new BadgeView(this,btChat);
		
		// A supplied bitmap takes the picture slot and enables sharing. Without one, the win, loss
		// and clock flags are tested in that order and the first true one picks a fixed drawable;
		// if none is true the picture is hidden.
		if(par.getBitmap()!=null){
			bmp = par.getBitmap();
			imPart.setImageBitmap(par.getBitmap());
			btCompartir.setOnClickListener(this);
			
			// The share button is hidden only when a SimpleFacebook instance exists and is not
			// logged in; with no instance it stays visible.
			SimpleFacebook sm = SimpleFacebook.getInstance();

			if (sm != null){
				if (!sm.isLogin())btCompartir.setVisibility(View.GONE);
			}
		}else{
			if(par.isMuestraGana())    imPart.setImageResource(R.drawable.trofeoorochico); else
			if(par.isMuestraPierde())  imPart.setImageResource(R.drawable.pierdechico);    else		
			if(par.isMuestraReloj())   imPart.setImageResource(R.drawable.reloj);          else
				imPart.setVisibility(View.GONE);
			
			btCompartir.setVisibility(View.GONE);
		}
		
		// Each button gets the listener the bean provides, or is hidden when there is none, so the
		// bean decides which of accept and cancel appear.
		if(par.getOnAceptar()!= null)
			btAceptar.setOnClickListener(par.getOnAceptar()); 
		else
			btAceptar.setVisibility(View.GONE);
		
		if(par.getOnCancel() != null)
			btCancelar.setOnClickListener(par.getOnCancel()); 
		else
			btCancelar.setVisibility(View.GONE);
		
		// The ad chance is 1 when server parameters are missing; otherwise it comes from the
		// PROB_PUBLI_TRANS entry. An ad is requested only when StringUtil.getAlea of that value
		// returns 1.
		int probPublicidad = 1;
        HashMap<String, String>  hsh = GlobalBean.getParamServer();
        
        if (hsh != null){
            probPublicidad  = StringUtil.parseInt(hsh.get("PROB_PUBLI_TRANS"));
        }
		
		anuncioPubli= new AdManager(this,GlobalBean.getTipoPubli());
		if (StringUtil.getAlea(probPublicidad)==1) anuncioPubli.showAdsIfPossible();

		if(!par.isMuestraChat())
			 btChat.setVisibility(View.GONE);
		btChat.setOnClickListener(this);
			
		// Draws the badge from the extra: for example 3 gives "+3" shown at the bottom right, and
		// 0 leaves it hidden.
		setBadgeText(newChatMsj);
		
		String id_perfil   = GlobalBean.getUsuario().getIdPerfil();
		String id_facebook = GlobalBean.getUsuario().getIdFacebook();

        ImageView imagen = (ImageView) findViewById (R.id.img_usu);
        
		// The picture source is chosen by id. A profile id other than "0" loads from the profile
		// image URL plus "/" and the id. Otherwise a Facebook id other than "0" loads its large
		// picture. When both are "0", a bundled placeholder is used.
		if (!"0".equals(id_perfil)){
			imageLoader.DisplayImage(GlobalBean.getUrlImagenesPerfil() + "/" + id_perfil,imagen);
		}else if (!"0".equals(id_facebook)){
			imageLoader.DisplayImage(FacebookUtil.getUrlById(id_facebook,"large"),imagen);
		}else{
			imagen.setImageResource(R.drawable.no_user_image);
		}
		
		     
		// The tracker is kept for the screen view sent in onResume, which the lifecycle always
		// runs after onCreate.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
    }
     
    /**
     * Effects start here rather than in onCreate because the anima* methods read the size of
     * lay_graficos, which is only laid out once the window is shown. This runs on each gain of
     * focus, for example when returning from the chat screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {		
		super.onWindowFocusChanged(hasFocus);
    	
	    if (hasFocus){
	    	// Win effect by points: 1 to 19 gives animaG1, 20 to 39 gives animaG2, and any other
	    	// value, including 0 or 40 and up, gives animaG3. For example, 25 points runs animaG2.
	    	if(par.isMuestraGana()){
	    		if (par.getPuntos()> 0  && par.getPuntos()< 20) animaG1();else
	    		if (par.getPuntos()>=20 && par.getPuntos()< 40) animaG2();else	    			
	    		                                                animaG3();
	    	}else if(par.isMuestraPierde() || par.isMuestraReloj() || par.isMuestraChat()){            
	    		// Loss, clock and chat screens use the negative ranges: -1 to -19 gives animaP1,
	    		// -20 to -39 gives animaP2, and anything else, including 0, gives animaP3. For
	    		// example, -20 runs animaP2.
	    		if (par.getPuntos()< 0  && par.getPuntos()>-20) animaP1();else
	    		if (par.getPuntos()<=-20 && par.getPuntos()>-40) animaP2();else
	    		                                                 animaP3();
	    	}else{
	    		// Screens with none of these flags only drop the user's picture.
	    		animaE();	    		
	    	}	
	    }
		
	}
	
	/**
	 * Shakes the user's picture and scatters 99 clover images at random points inside
	 * lay_graficos, each fading in over 4 to 8 seconds. The margins scale with the layout's
	 * measured size, so a zero-sized layout would stack them all at its top left corner.
	 */
	public void animaG1(){
		AnimationUtil.animate(Techniques.Tada,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();
    	
    	for (int i = 1; i < 100; i++){

    		ImageView iv = new ImageView(this);
    		iv.setImageResource(R.drawable.trebol);

    		RelativeLayout.LayoutParams params = 
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.leftMargin = (int) (Math.random()* ancho);
    		params.topMargin  = (int) (Math.random()* alto);

    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);

            
    		AnimationUtil.animate(Techniques.FadeIn,(int)(4000 + Math.random()*4000),iv,false);
    	}
    	
		// The picture is raised after the images are added, because later children of a
		// RelativeLayout draw over earlier ones.
		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();
	}
	
	/**
	 * Waves the picture and adds 9 sun images centred in the layout, each sliding up and out over
	 * 2 to 6 seconds.
	 */
	public void animaG2(){
		AnimationUtil.animate(Techniques.Wave,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();
    	
    	for (int i = 1; i < 10; i++){

    		ImageView iv = new ImageView(this);
    		iv.setImageResource(R.drawable.sol);

    		RelativeLayout.LayoutParams params = 
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);

            
    		AnimationUtil.animate(Techniques.SlideOutUp,(int)(2000 + Math.random()*4000),iv,true);
    	}
    	
		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();

	}

	/**
	 * Wobbles the picture and places 29 star images at random points, each wobbling for 2 to 6
	 * seconds.
	 */
	public void animaG3(){
		AnimationUtil.animate(Techniques.Wobble,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();

    	
    	for (int i = 1; i < 30; i++){

    		ImageView iv = new ImageView(this);
    		iv.setImageResource(R.drawable.estrella);

    		RelativeLayout.LayoutParams params = 
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.leftMargin = (int) (Math.random()* ancho);
    		params.topMargin  = (int) (Math.random()* alto);

    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);

            
    		AnimationUtil.animate(Techniques.Wobble,(int)(2000 + Math.random()*4000),iv,true);
    	}
    	
		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();
	}

	/**
	 * Bounces the picture and adds 39 drop images pinned to the bottom edge, each sliding in from
	 * above over 2 to 5 seconds.
	 */
	public void animaP1(){
		AnimationUtil.animate(Techniques.RubberBand,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();

    	for (int i = 1; i < 40; i++){	

    		ImageView iv = new ImageView(this);
    		iv.setImageResource(R.drawable.gota);

    		RelativeLayout.LayoutParams params =
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    		// The left margin ranges from 0 up to three times the layout width. For a 300 px wide
    		// layout, a drop lands anywhere from 0 to 899 px, and only those under 300 fall within
    		// the layout's bounds.
    		params.leftMargin = (int) (Math.random()* ancho*3);
    		
    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);
            
    		AnimationUtil.animate(Techniques.SlideInDown,(int)(2000 + Math.random()*3000),iv,true);
    	}

		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();
	}

	/**
	 * Shakes the picture and adds 49 images, drop for odd i and snow for even i (25 and 24 of
	 * each), placed and animated as in animaP1.
	 */
	public void animaP2(){
		AnimationUtil.animate(Techniques.Shake,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();
		
    	for (int i = 1; i < 50; i++){

    		ImageView iv = new ImageView(this);
    		iv.setImageResource((i%2==1)? R.drawable.gota:R.drawable.nieve);

    		RelativeLayout.LayoutParams params =
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    		params.leftMargin = (int) (Math.random()* ancho*3);
    		
    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);
            
    		AnimationUtil.animate(Techniques.SlideInDown,(int)(2000 + Math.random()*3000),iv,true);
    	}

		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();
	}

	/**
	 * Flashes the picture and adds 49 images cycling by i mod 3: remainder 1 gives drop, 2 gives
	 * thunder and 0 gives snow, so i = 1, 2, 3 gives drop, thunder, snow.
	 */
	public void animaP3(){
		AnimationUtil.animate(Techniques.Flash,AnimationUtil.TIEMPO_RAPIDO,findViewById (R.id.img_usu),true);
		
    	RelativeLayout rl = (RelativeLayout) findViewById (R.id.lay_graficos);

    	int ancho = rl.getWidth();
    	int alto  = rl.getHeight();
		
    	for (int i = 1; i < 50; i++){

    		ImageView iv = new ImageView(this);

    		iv.setImageResource((i%3==1)? R.drawable.gota: (i%3 == 0)? R.drawable.nieve:R.drawable.trueno);

    		RelativeLayout.LayoutParams params =
		        new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT, 
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    		params.leftMargin = (int) (Math.random()* ancho*3);
    		
    		iv.setLayoutParams(params);		
            
            rl.addView(iv,params);
            
    		AnimationUtil.animate(Techniques.SlideInDown,(int)(2000 + Math.random()*3000),iv,true);
    	}

		ImageView img = (ImageView) findViewById (R.id.img_usu);
		img.bringToFront();
	}
	
	/**
	 * Only animates the user's picture, at the medium duration, and adds no images.
	 */
	public void animaE(){
		AnimationUtil.animate(Techniques.DropOut,AnimationUtil.TIEMPO_MEDIO,findViewById (R.id.img_usu),false);
	}	

	/**
	 * Returns true when every string of subset is contained in superset; an empty subset gives
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.game_share_button:
				SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance();
				
			    if (mSimpleFacebook != null){
					mSimpleFacebook.isLogin();
			    }
		    	
				soundManager.playSound(SoundManager.PULSABOTONERA);            
			
				break;
			// Clearing the count before starting the chat hides the badge, since setBadgeText
			// hides it for 0 or less.
			case R.id.chat_button:
				newChatMsj = 0;
				setBadgeText(newChatMsj);
				
	            Intent intent = new Intent( this, ChatActivity.class );
	            // The chat screen receives the game id under its own extra key, which differs from
	            // PARTIDA.
	            intent.putExtra("com.quavilix.multiplayertute.chat.partida", id_partida);
	            startActivity( intent );

			break;
		}
	}
	
	/**
	 * Always sets the text to "+" and the number, then hides the badge for 0 or negative counts
	 * and shows it otherwise. A count of -2 would set "+-2" but stay hidden.
	 */
	public void setBadgeText(int num){
			badge.setText("+" + Integer.toString(num));
			badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			if (num<=0){
				badge.hide();
			}else{
				badge.show();
			}

	}    

	/**
	 * Receives MensajeHilo results on the main thread and handles only action 25. It closes the
	 * progress dialog if one exists, then shows the shared message when the result text is "true",
	 * or "ERROR " followed by the text otherwise.
	 */
	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
	      super.handleMessage(message);
	      MensajeHilo mh = (MensajeHilo) message.obj;
	      
	      switch (mh.getAccion() ) {
	      	case 25:
	      		if (pg!=null) pg.dismiss();
	      		
	      		if ("true".equals(mh.getHtml()))
	      			msg.showText(getString(R.string.ta_compartido),Toast.LENGTH_LONG); 
	      		else
	      			msg.showText("ERROR " + mh.getHtml(),Toast.LENGTH_LONG);
	      		break;
	      }
	 
	    }
	};
	
	/**
	 * Back closes the screen only when the bean supplied a bitmap; otherwise the key is consumed
	 * and the screen stays open.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (par.getBitmap()!=null){
					finish();
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private Tracker mTracker;

	@Override
	protected void onStop() {
	    super.onStop(); 
	}


	 /**
	  * Pauses the AdMob view if the ad manager created one, then unregisters from
	  * GCMIntentService.post_activity, which onResume sets again.
	  */
	 @Override
	 protected void onPause() {
		 if(anuncioPubli.getAdViewAdmob()!=null)
			 anuncioPubli.getAdViewAdmob().pause();
		 
		 super.onPause();
		 GCMIntentService.post_activity     = null;
	 }
	

	/**
	 * Publish callbacks. A failure shows "ERROR " with the reason. Completion closes the progress
	 * dialog if any and shows the shared message. Exceptions and the thinking state are ignored.
	 */
	SimpleFacebook.OnPublishListener onPublishListener = new SimpleFacebook.OnPublishListener() {

	    @Override
	    public void onException(Throwable thr) {
	    }

	    @Override
	    public void onThinking() {
	    }

	    @Override
	    public void onFail(String reason) {
	        msg.showText("ERROR " + reason,Toast.LENGTH_LONG);
	    }

	    @Override
	    public void onComplete(String arg0) {
	  		if (pg!=null) pg.dismiss();
      		msg.showText(getString(R.string.ta_compartido),Toast.LENGTH_LONG); 
	    }

	};
    
    /**
     * Registers this activity as post_activity and sends a screen view. It also hides both ad
     * containers when a user exists whose billing reports isPubli() false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GCMIntentService.post_activity   = this;
		     
		mTracker.setScreenName("Pantalla~TransparetActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());   
		
		if (GlobalBean.getUsuario()!=null && !GlobalBean.getUsuario().getBilling().isPubli()){
			LinearLayout layone = (LinearLayout)  findViewById(R.id.internLayout2);
			layone.setVisibility(View.GONE);
			LinearLayout laydos = (LinearLayout)  findViewById(R.id.publipago);
			laydos.setVisibility(View.GONE);
		} 
		
		// Resumes the AdMob view that onPause paused.
		if(anuncioPubli.getAdViewAdmob()!=null)
			anuncioPubli.getAdViewAdmob().resume();

    }    


    
 
	/**
	 * Releases the ad through the manager only when getAdView() is non-null, then clears
	 * post_activity.
	 */
	@Override
	protected void onDestroy() {
		if(anuncioPubli.getAdView()!=null)
			anuncioPubli.destroy();
		
		super.onDestroy();
		
		GCMIntentService.post_activity   = null;
	}

}
