/*
 * Registers a user: the form fields plus the application id from GlobalBean are checked locally by
 * validaUsuario, then posted with the device's Android ID as password on a HiloHtml thread. The
 * reply comes back through handler, which finishes the activity on an "OK" answer and otherwise
 * shows an error with the raw reply. onCreate loads a button sound, fonts and the analytics
 * tracker; onResume and onPause set and clear GCMIntentService.other_activity so it refers to this
 * screen only while it is in the foreground.
 */
package com.quavilix.multiplayertute.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.HiloHtml;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CreateUserActivity extends Activity implements View.OnClickListener{
	/**
	 * Loads PULSABOTONERA for this screen, while onClick plays PULSABOTON through GlobalBean's
	 * shared manager.
	 */
	private SoundManager mSoundManager;

	private Tracker mTracker;
	/**
	 * Built in onCreate with the base context and used for validation messages in onClick; handler
	 * builds its own with the activity.
	 */
	MensajesManager msg;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createuser);
        
    	//Cargamos los sonidos
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(SoundManager.PULSABOTONERA, R.raw.pulsabotonera);
		msg=new MensajesManager(getBaseContext());
		
        //Asignamos la fuente
        Typeface font=GlobalBean.getFont();
        TextView txtNombre=(TextView)findViewById(R.id.user_name_label);
        TextView txtAp1=(TextView)findViewById(R.id.user_subname1_label);
        TextView txtAp2=(TextView)findViewById(R.id.user_subname2_label);
        TextView txtCorr=(TextView)findViewById(R.id.user_mail_label);
        TextView txtCabecera=(TextView)findViewById(R.id.cabeceralogin);
        TextView letraCrearUsuario=(TextView)this.findViewById(R.id.letracrearusuario);
        TextView txtBtCreate=(TextView)this.findViewById(R.id.txtbtcreate);

        txtNombre.setTypeface(font);
        txtAp1.setTypeface(font);
        txtAp2.setTypeface(font);
        txtCorr.setTypeface(font);
        txtCabecera.setTypeface(font);
        letraCrearUsuario.setTypeface(font);
        txtBtCreate.setTypeface(font);

        letraCrearUsuario.setOnClickListener(this);
        txtBtCreate.setOnClickListener(this);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();		
	}
	
	//Handler para la respuesta del hilo que crea el usuario
	Handler handler=new Handler(){
        
        @Override
        public void handleMessage(Message men) {
        	super.handleMessage(men);
        	
        	// Expects men.obj to be a MensajeHilo holding the server text and the action code; 5
        	// matches the code passed to HiloHtml in onClick.
        	MensajeHilo mh=(MensajeHilo)men.obj;
        	MensajesManager msg=new MensajesManager(CreateUserActivity.this);
        	String res=mh.getHtml();
        	GlobalBean.d(res);
        	
        	switch (mh.getAccion()) {
        	case 5: //Ejecuta accion de usuario OK o KO
    			// A reply starting "OK" means success and closes the form; "-1" is a user-level
    			// rejection; anything else, such as an empty or error page, is reported as a
    			// server failure.
    			if(res.startsWith("OK")){
    				msg.showText(getString(R.string.text_user_ok), 1);
    				finish();
    			}else if(res.startsWith("-1")){
    				msg.showText(getString(R.string.text_user_ko)+" INFO: "+res, 1);
    			}else{
    				msg.showText(getString(R.string.text_server_ko)+" INFO: "+res, 2);
    			}
    			break;
    		}
        }
	};
	
	/**
	 * Returns "" when every field passes, otherwise "-2|" plus the message for the first failing
	 * field only; e.g. a 16-character name returns "-2|" + val_nombre before the email is checked.
	 * Second surname may be empty and has no length limit, and the password is not checked.
	 */
	private String validaUsuario(UsuarioBean usu){
		String ret="";
    	
		//Nombre
    	if("".equals(usu.getNombre())||usu.getNombre().length()>15||usu.getNombre().contains("\n")||usu.getNombre().contains("\t"))
    		ret="-2|"+getString(R.string.val_nombre);
    	//Apellido 1
    	else if("".equals(usu.getApellido1())||usu.getApellido1().length()>15||usu.getApellido1().contains("\n")||usu.getApellido1().contains("\t"))
    		ret="-2|"+getString(R.string.val_ap1);
    	//Apellido 2
    	else if(usu.getApellido2().contains("\n")||usu.getApellido2().contains("\t"))
    		ret="-2|"+getString(R.string.val_ap2);
    	//Email
    	else if("".equals(usu.getEmail())||usu.getEmail().length()>50||
    			usu.getEmail().contains(" ")||usu.getEmail().contains("\n")||usu.getEmail().contains("\t")||!StringUtil.validarMail(usu.getEmail()))
    		ret="-2|"+getString(R.string.val_email);
        //Aplicacion
    	else if("".equals(usu.getAplicacion())||usu.getAplicacion().length()>50)
    		ret="-2|"+getString(R.string.val_application);
    	
    	return ret;
    }

	@Override
	public void onClick(View v) {
		//Reproducimos el sonido
		GlobalBean.getSoundManager().playSound(SoundManager.PULSABOTON);
		switch (v.getId()) {
		case R.id.txtbtcreate:
			
			//Cargamos el usuario
			UsuarioBean usu=new UsuarioBean();
			EditText nombreEdit=(EditText)findViewById(R.id.user_name_edit);
			EditText apellido1Edit=(EditText)findViewById(R.id.user_subname1_edit);
			EditText apellido2Edit=(EditText)findViewById(R.id.user_subname2_edit);
			EditText emailEdit=(EditText)findViewById(R.id.user_mail_edit);
			usu.setNombre(nombreEdit.getText().toString());
			usu.setApellido1(apellido1Edit.getText().toString());
			usu.setApellido2(apellido2Edit.getText().toString());
			usu.setEmail(emailEdit.getText().toString());
			// The device's Android ID is used as the account password.
			usu.setPassword(ConfiguracionManager.getAndroidID(getContentResolver()));
			usu.setAplicacion(GlobalBean.getAplicacion());
			String res=validaUsuario(usu);
			// An empty result is the only signal that validation passed.
			if("".equals(res)){
				ProgressDialog pg = ProgressDialog.show(this, "", getString(R.string.text_creating_user));
				List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		        // Fields are read again from the edit texts in the same click, so the posted
		        // values are the ones just validated.
		        params.add(new BasicNameValuePair("nombre", nombreEdit.getText().toString()));
		        params.add(new BasicNameValuePair("apellido1", apellido1Edit.getText().toString()));
		        params.add(new BasicNameValuePair("apellido2",apellido2Edit.getText().toString()));
		        params.add(new BasicNameValuePair("email", emailEdit.getText().toString()));
		        params.add(new BasicNameValuePair("password", usu.getPassword()));
		        params.add(new BasicNameValuePair("aplicacion", GlobalBean.getAplicacion()));
		        
		        String url=GlobalBean.getUriCreateUser();
		   
		        //Creamos el hilo
		        HiloHtml hh=new HiloHtml(pg,this,handler, url, params, 5,true);
		        hh.start();
			}else if(res.startsWith("-2")){
    			// split takes a regex, so the pipe is escaped; index 1 is the message after the
    			// "-2" prefix.
    			String men=res.split("\\|")[1];
    			msg.showText(getString(R.string.text_user_val)+" INFO: "+men, 2);
    		}else{
    			msg.showText(getString(R.string.text_server_ko)+" INFO: "+res, 2);
    		}
			break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the static reference so GCMIntentService does not target this paused screen.
		GCMIntentService.other_activity=null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity=this;
		
		// Set screen name.
		mTracker.setScreenName("Pantalla~" + CreateUserActivity.class.getSimpleName());
		
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
