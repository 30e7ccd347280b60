/*
 * Draws and drives the offline game board. The constructor reads difficulty, player count and
 * assist mode from the hosting activity's intent, sets the avatars, builds a PartidaOffline,
 * shuffles, picks the turn and moves the first player. It then starts an async profile image load
 * and tells the server about the new game (ACTION 3). When the game ends, finalPartida sends the
 * score (ACTION 4), adds the points to the user's offline total and opens the transparent result
 * screen, whose result returns to TableroOfflineActivity. Server replies arrive in
 * notifyAsyncTaskMessage by request code, where the returned UUID is stored.
 */
package com.quavilix.multiplayertute.tablerooffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.tablero.TableroView;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TableroOfflineView extends TableroView implements SurfaceHolder.Callback, OnAsyncTaskMessage{

	/**
	 * Taken from the intent, MEDIUM if absent. It is passed to PartidaOffline and to the header
	 * drawing.
	 */
	private int difficulty;
	public MensajesManager mm;
	Activity cont;
	/**
	 * Opponent avatar. It starts as the rounded generic drawable and is replaced by
	 * cargaImagenTask for any tag other than "me".
	 */
	Bitmap facebookImage_oponent;
	ConfiguracionManager cm;
	int requestCode;
	
	public TableroOfflineView(Activity context) {
		
		super(context);
		
		//pongo el fondo de la vista
		setBackgroundColor(getResources().getColor(R.color.background_tablero));
		
		//pongo el focus en la vista del tablero para capturar eventos
		setFocusable(true);
		
		cont = context;
		
		difficulty = ((android.app.Activity)getContext()).getIntent().getIntExtra(TableroOfflineActivity.KEY_DIFFICULTY, TableroOfflineActivity.DIFFICULTY_MEDIUM);
		// The player count defaults to 4. If there is no assist extra, asistir stays null unless
		// the line below overrides it.
		NUM_JUG = ((android.app.Activity)getContext()).getIntent().getIntExtra(TableroOfflineActivity.KEY_NUM_JUG, 4);
		asistir = ((android.app.Activity)getContext()).getIntent().getStringExtra(TableroOfflineActivity.KEY_ASISTIR);
		
		DisplayMetrics dm = new DisplayMetrics();
		((android.app.Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// With more than two players the assist mode is forced to "AS", overriding the intent
		// value.
		if(NUM_JUG>2)asistir = "AS";
		
		// Only slot 0 loads a real profile image. CPU slots get the generic opponent drawable.
		for(int i=0 ; i<NUM_JUG ; i++){
			if(i==0){
				ImageUtil.pintaImagen(GlobalBean.getUsuario(i).getIdPerfil(), GlobalBean.getUsuario(i).getIdFacebook(), usuarioImageView[i], imageLoader);
			}else{
				usuarioImageView[i].setImageResource(R.drawable.oponente);
			}
		}
		
		partida = new PartidaOffline(getResources(),this,difficulty,NUM_JUG,dim,asistir);
		
		GlobalBean.d("MainGamePanel Barajando..........");
		// Order matters: the deck is shuffled before the turn is worked out and the first player
		// moves.
		partida.enbaraja();
		partida.calculaTurno();
		partida.mueveJugador();
		
		this.drawTurno = true;
		
		cm = new ConfiguracionManager(context);
		
		facebookImage_oponent = ImageUtil.getRoundedCornerBitmap(dim.getRes().getDrawable(R.drawable.oponente), 8, true);
		
		String idF = GlobalBean.getUsuario().getIdPerfil();
		
		// An empty, single-space or "0" profile id falls back to the Facebook id for the avatar.
		if("".equals(idF) || " ".equals(idF) || "0".equals(idF)){
			idF = GlobalBean.getUsuario().getIdFacebook();
		}
		
		cargaImagenTask task = new cargaImagenTask();
		// Task parameters in order: image id, image size, and the tag "me", which sends the result
		// to dim.facebookImage[0].
		task.execute(new String[]{idF,dim.getImageSize(),"me"});
		
		partida.botones[3].setEnable(false);
		partida.botones[2].setEnable(true);
		
		mm = new MensajesManager(this.getContext());
		
		//focus para mensajes
		this.setFocusable(true);
		
		ProgressBar pg = null;
		
    	// Registers the game with the server. Request code 0 sends the reply to case 0, which
    	// stores the UUID used later by puntua.
    	List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION","3"));
        params.add(new BasicNameValuePair("NUM_JUG",Integer.toString(NUM_JUG)));
        params.add(new BasicNameValuePair("PUNTUA","true"));
        params.add(new BasicNameValuePair("ESTADO","-1"));
        params.add(new BasicNameValuePair("ASISTIR", asistir));
        
        JSONAsyncTask jsonTask = new JSONAsyncTask((android.app.Activity)this.getContext(), pg, GlobalBean.getUriGameOfflineServlet(), 0, params);
        jsonTask.setOnMensageListener(this);
        jsonTask.execute(new String[]{""});
        
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		//pinto tablero
		dim.onDrawTablero(canvas, partida,true,false,false);
		//pinto texto de puntos turnos y puntos
		dim.onDrawCabeceraTablero(canvas,usuarioImageView,drawTurno,partida,difficulty,true,true,partida.getNUM_JUG());
		
	}
	
	/**
	 * calculaPuntos runs first so getPuntosObtenidos(0) holds the final score. The request carries
	 * the UUID from the registration reply and uses code 1.
	 */
	private void puntua(){
		ProgressBar pg = null;
		//puntuo
		partida.calculaPuntos();
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("ACTION","4"));
        params.add(new BasicNameValuePair("PUNTOS",Integer.toString(partida.getPuntosObtenidos(0))));
        params.add(new BasicNameValuePair("PARTIDA",partida.getUuid()));
        params.add(new BasicNameValuePair("ASISTIR", asistir));
        
        JSONAsyncTask jsonTask = new JSONAsyncTask((android.app.Activity)this.getContext(), pg, GlobalBean.getUriGameOfflineServlet(), 1, params);
        jsonTask.setOnMensageListener(this);
        jsonTask.execute(new String[]{""});
	}
	
	@Override
	public void finalPartida(int tipo_cante) {
		// Nothing happens unless the game has reached its end.
		if(this.partida.esFinal()){//FINAL DE LA PARTIDA
			
			//puntuo
			this.puntua();
			
			//sumo los puntos del jugador
			GlobalBean.getUsuario().setPuntosOffline(GlobalBean.getUsuario().getPuntosOffline()+this.partida.getPuntosObtenidos(0));
			
			// Opens the result screen with code 0. Its result code comes back to
			// TableroOfflineActivity.onActivityResult.
			this.openTransparentActivity(0, this.partida.getTurno(), true);
			Thread t = new Thread(){
				@Override
				public void run(){
				}
			};
			t.start();
			
		}
	}
	
	@Override
	public void rendirse(){
		// Code 10 opens the surrender screen, passing the current turn.
		this.openTransparentActivity(10, this.partida.getTurno(), true);
	}
		
	@Override
	protected void enviaOtraVez(String tiempoMovimiento, int numJug){
		
		// Starts a new offline board with mode 1 (a single-round game), assist mode "AV" and the
		// given player count. tiempoMovimiento is not read here.
		Intent intent = new Intent(this.getContext(), TableroOfflineActivity.class);
         
    	intent.putExtra(TableroOfflineActivity.KEY_NUM_JUG,numJug);
    	intent.putExtra(TableroOfflineActivity.KEY_MODE,1);
    	intent.putExtra(TableroOfflineActivity.KEY_ASISTIR,"AV");
        
    	this.getContext().startActivity(intent);
   	 
	}
	
		
		
	    /* ASINCRONO PARA OBTENER EL JSON DEL SEVIDOR */
	    @Override
	    public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
	      
		  /*Manejo del JSon con respuesta del servidor*/
	      if(msg!=null&&msg.getJson()!=null){
	        GlobalBean.d("JSON:" + msg.getJson().toString());
	        JSONObject jsonPpal = msg.getJson();
	        try{
	        	
	        	String ret = jsonPpal.toString();
	        	
	            // The code matches the one given to JSONAsyncTask: 0 comes from the constructor
	            // and 1 from puntua. Other codes are ignored.
	            switch (msg.getCodigo()) {
	              //inicializa partida
		          case 0:
		        	  if(jsonPpal.getString("STATUS").equals("OK")){
		        		  
		        		  this.partida.setUuid(jsonPpal.getString("UUID"));
		        		  
		        	  }else{
		        		  // A non-OK reply shows the raw JSON in a toast and reports it on a
		        		  // separate ErrorHilo thread, with the UUID and stack trace.
		        		  Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
		        		  
		        		  //AÑADO UN ERROR
		        		  ErrorHilo errMgr = new ErrorHilo(new ErrorBean(this.partida.getUuid(),"TableroOffline","notifyAsyncTaskMessage",ret,Arrays.toString(Thread.currentThread().getStackTrace())));
		        		  errMgr.start();
		        		  
		        	  }
		              break;
		          //puntua
		          case 1:
		        	  if(jsonPpal.getString("STATUS").equals("OK")){
		        		  
		        		  this.partida.setUuid(jsonPpal.getString("UUID"));
		        		  
		        	  }else{
		        		  Toast.makeText(getContext(), "ERROR: "+ret, Toast.LENGTH_LONG).show();
		        		  
		        		//AÑADO UN ERROR
		        		  ErrorHilo errMgr = new ErrorHilo(new ErrorBean(this.partida.getUuid(),"TableroOffline","notifyAsyncTaskMessage",ret,Arrays.toString(Thread.currentThread().getStackTrace())));
		        		  errMgr.start();
		        		  
		        	  }
		              break;
	            }
	        }catch(Exception e){
	          e.printStackTrace();
	          Toast.makeText(getContext(), "Error JSONTASK", Toast.LENGTH_LONG).show();
	        }
	      }else{
	        // Reached when the task returned no message or no JSON.
	        Toast.makeText(getContext(), "Error obteniendo datos", Toast.LENGTH_LONG).show();
	      }
	    } /*ASINCRONO PARA OBTENER EL JSON DEL SEVIDOR*/
	    
	    /**
	     * Fetches an avatar off the UI thread. The parameters are the id, the size and a tag,
	     * where "me" means the local user and anything else the opponent.
	     */
	    private class cargaImagenTask extends AsyncTask<String,String,Bitmap>{
		
			@Override
			protected void onPreExecute(){
				
				
				
			}
			
			@Override
			protected Bitmap doInBackground(String... param){
				
				String urlBase = GlobalBean.getUriFacebookImage();
				String url = urlBase.replaceAll("XXXXXX", param[0]);
				
				url = url.replaceAll("TTTTTT", param[1]);
				
				// An id containing a dot is treated as a file on the app's own image server. For
				// example, "a.jpg" becomes the profile images URL plus "/m/a.jpg", replacing the
				// Facebook URL.
				if(param[0]!=null && param[0].contains(".")){
					url = GlobalBean.getUrlImagenesPerfil()+"/"+"m"+"/"+param[0];
				}
				
				Bitmap ret = ImageUtil.getImageBitmapFromFacebook(url);		
				
				if(param[2].equals("me")){
					
					//si esta reciclada la booro
		    		if(dim.facebookImage[0]!=null && dim.facebookImage[0].isRecycled()){
		    			dim.facebookImage[0].recycle();
		    		}
		    		
		    		// On HDPI the image is cropped to the board avatar side and then rounded with
		    		// radius 8. Other densities round first, then scale to that side without
		    		// filtering.
		    		if(dim.getDensidad() == Dimension.HDPI){
		    			// A failed download (null) keeps the previous bitmap.
		    			if(ret != null){
		    				dim.facebookImage[0] = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,dim.getLadoImagenTablero(), dim.getLadoImagenTablero()),8, true);
		    			}
		    		}else{
		    			if(ret != null){
		    				dim.facebookImage[0] = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret,8, true),dim.getLadoImagenTablero(), dim.getLadoImagenTablero(),false);
		    			}
		    		}
				}else{
					
					//si esta reciclada la booro
		    		if(facebookImage_oponent!=null && facebookImage_oponent.isRecycled()){
		    			facebookImage_oponent.recycle();
		    		}
		    		
		    		if(dim.getDensidad() == Dimension.HDPI){
		    			if(ret != null){
		    				facebookImage_oponent = ImageUtil.getRoundedCornerBitmap(ImageUtil.cropBitmap(ret,dim.getLadoImagenTablero(), dim.getLadoImagenTablero()),8, true);
		    			}
		    		}else{
		    			if(ret != null){
		    				facebookImage_oponent = Bitmap.createScaledBitmap(ImageUtil.getRoundedCornerBitmap(ret,8, true),dim.getLadoImagenTablero(), dim.getLadoImagenTablero(),false);
		    			}
		    		}
				}
				
				return ret;
			}
			
			@Override
			protected void onPostExecute(Bitmap result){
				
				if(result!=null){
					GlobalBean.d("IS NOT NULL: ");
				}
				
				// postInvalidate schedules a redraw so onDraw picks up the new avatar bitmap.
				postInvalidate();
			}
		
	    } /*ASINCRONO PARA CARGAR IMAGEN DE FACEBOOK*/
	    
	}
