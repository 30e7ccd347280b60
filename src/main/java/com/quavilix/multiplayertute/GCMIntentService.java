/*
 * Receives push callbacks from the GCMBaseIntentService base class and links them to the app's
 * server and screens. Registration ids and error codes go to GCMManager.registraServer, and
 * incoming messages pass to ComandosComunes.ejecutaComandoGCM. The public static activity fields
 * are set by the screens themselves; MaintenanceActivity, for example, sets other_activity in
 * onResume and clears it in onPause. This lets the service reach a foreground activity when it
 * must show a dialog. Registration is reported only after a short wait for a logged-in user.
 */
package com.quavilix.multiplayertute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quavilix.multiplayertute.chat.ChatActivity;
import com.quavilix.multiplayertute.login.MenuLoginActivity;
import com.quavilix.multiplayertute.tablero.ComandosComunes;
import com.quavilix.multiplayertute.tablero.TransparentActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.GCMManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Arrays;

public class GCMIntentService extends GCMBaseIntentService {


	 public GCMIntentService() {
		    super("YOUR_GCM_SENDER_ID");
		  }
 
	public static TuteActivity listar_activity;
	public static MenuLoginActivity main_activity;
	public static TransparentActivity post_activity;
	public static Activity tablero_activity;
	public static Activity other_activity;
	public static ChatActivity chat_activity;
	
	
	/** Inicia el servicio GCM
	 * 
	 */
 @Override
  public void onStart(Intent intent, int startId) {
	 // A non-null intent is a normal start and is handed to the base class. A null intent is what
	 // Android delivers when it restarts a START_STICKY service, which is what onStartCommand
	 // returns.
	 if ( intent != null){
		  super.onStart(intent, startId);
		  System.out.println("Arrancado GCM correctamente!");
	 } else {
		 // Takes the first non-null of listar_activity, main_activity and other_activity. The
		 // tablero, post and chat fields are not consulted here.
		 Activity a = (listar_activity != null ? listar_activity : 
			 (main_activity != null ?  main_activity :
				 (other_activity!= null ?  other_activity : null )	 
			 )
		 );
		    a.runOnUiThread(new Runnable() {
		    	// The anonymous Runnable cannot take constructor arguments, so init stores the
		    	// activity and returns this, letting it be chained straight into runOnUiThread.
		    	Activity activity;
		    	public Runnable init(Activity a) {
		    		activity = a;
		    		return this;
		    	}
			    public void run() {
			    	AlertDialog dialog = new AlertDialog.Builder(activity).create();
			    	dialog.setTitle(GCMIntentService.this.getString(R.string.instalacion_informa));
			    	dialog.setMessage(GCMIntentService.this.getString(R.string.instalacion_completa));
			    	
			    	dialog.setButton2(GCMIntentService.this.getString(R.string.user_accept_label), new DialogInterface.OnClickListener() { 
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Accepting the installation dialog ends the whole process, not just
			    			// this screen.
			    			System.exit(0);
			    		}
			    	    
			    	});
			    	dialog.setIcon(R.drawable.ic_launcher);
			    	dialog.show();
			    }
		    }.init(a));
	        
	 }
 }
 
 @Override
 public int onStartCommand(final Intent intent, int flags, int startId) {
	 try {
		 // A NullPointerException from the base class is reported on a separate ErrorHilo thread
		 // instead of crashing the service. START_STICKY is returned on both paths.
		 super.onStartCommand(intent, flags, startId);
	    
	    return START_STICKY;
	} catch (NullPointerException e) {
		ErrorHilo gestorErrores = new ErrorHilo(new ErrorBean("0",
				  	"GCMIntentService","onStartCommand 3", "super.onStartCommand(intent, flags, startId);",
				  	Arrays.toString(e.getStackTrace())));
			  	gestorErrores.start();
	}
	return START_STICKY;
	
 }
  
  @Override
  protected void onError(Context context, final String errorId) {
	  GlobalBean.d("GCMTest REGISTRATION: Error -> " + errorId);
	  // The prefixes let the server tell unrecoverable errors from the ERROR_RECOVERABLE_ ones
	  // sent in onRecoverableError.
	  GCMManager.registraServer("ERROR_UNRECOVERABLE_" + errorId);
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
	  Bundle data = intent.getExtras();
	  // Only the "msg" extra is read. A message without it is ignored.
	  String message = data.getString("msg");
	  if ( message != null) {
		ComandosComunes.ejecutaComandoGCM(getBaseContext(), message);
	  }
  }


  @Override
  protected void onRegistered(Context context, String regId) {
	  // Polls once per second until a user with an id above 0 exists or seg seconds pass. With seg
	  // = 10, it reports after at most about 10 seconds, and it reports even if no user has logged
	  // in by then.
	  final int seg = GlobalBean.getSegundosEsperaGCM();
	  int c = 0;  
	  while((GlobalBean.getUsuario() == null || GlobalBean.getUsuario().getId() <= 0) && c < seg) {
		  	try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		  c++;
	  }
	  
	  GCMManager.registraServer(regId);
	  GlobalBean.d("GCMTest REGISTRATION: Registrado OK." + regId);
      
  }

  @Override
  protected boolean onRecoverableError(Context context, final String errorId) {
   GlobalBean.d("Received recoverable error: " + errorId);
   GCMManager.registraServer("ERROR_RECOVERABLE_" + errorId);
   // Returning the base class's answer leaves the retry decision to the GCM library.
   return super.onRecoverableError(context, errorId);
  }

  @Override
  protected void onUnregistered(Context context, String regId) {
	  // After a logout there is no user: the id is sent as "0", as registraServer does.
	  GCMManager.desregistraServer(regId, GlobalBean.getUsuario() == null ? "0" : Integer.toString(GlobalBean.getUsuario().getId()));
	  GlobalBean.d("GCMTest REGISTRATION: Desregistrado OK.");
      
      
  }

}
