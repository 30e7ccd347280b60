/*
 * Shows the opponent's large profile picture and lets the user save it as a JPEG on external
 * storage. onCreate starts an ImageHilo thread with the handler; when the thread posts action 19,
 * the handler stores the bitmap in dim.facebookImage[0] and puts it in the image view. The save
 * button writes the view's drawing cache to a file named after the opponent. While resumed the
 * activity is GCMIntentService.other_activity.
 */
package com.quavilix.multiplayertute.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.quavilix.multiplayertute.util.thread.ImageHilo;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class TransparentImageActivity extends Activity implements View.OnClickListener {

	MensajesManager msg;    
	ProgressDialog pg;
	
    Bitmap bmp;
    ImageView userpicture;
    private Tracker mTracker;
    /**
     * Created with zero sizes; in this class it only receives the downloaded bitmap.
     */
    private Dimension dim;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparentimage_activity);

        dim = new Dimension(0,0,getResources());
        	
		userpicture = (ImageView)  findViewById(R.id.img_grande);
        
		// Hilo para cargar imagen
		ImageHilo ih = new ImageHilo(handler, GlobalBean.getUriFacebookImage(),GlobalBean.getOponente().getIdPerfil(),"large");
		// The thread posts its result to handler, so the picture appears only once the download
		// finishes.
		ih.start();
        
        Button btnSave = (Button) findViewById(R.id.image_sabe_button);
        btnSave.setOnClickListener(this);
        
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
    }
	
	Handler handler = new Handler() {  
	    @Override  
	    public void handleMessage(Message message) {  
	      super.handleMessage(message);  
	      MensajeHilo mh = (MensajeHilo) message.obj;
	      String error = mh.getHtml();
	      
	      switch (mh.getAccion() ) {
	      
	      	// Action 19 carries the loaded bitmap; other actions are ignored.
	      	case 19:
	        	dim.facebookImage[0] = mh.getBitmap();
	      		userpicture.setImageBitmap(mh.getBitmap());
	      		break;
	        
	      }  
	 
	    }  
	  };	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.image_sabe_button:
				saveImageToSD();
				break;
		}
	}

	private void saveImageToSD(){
		File file;
		FileOutputStream fos = null;
		
		// The file is written from the view's drawing cache, so it holds the picture as shown on
		// screen. If nothing has been drawn yet, the cache can be null and nothing is saved.
		userpicture.buildDrawingCache();

	    Bitmap bitmap = userpicture.getDrawingCache();
	    if (bitmap == null) {
	    	return;
	    }
	    
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    
	    // The data is JPEG at the best quality, as the file's .jpg name says.
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	    
	    // The path is the external storage root plus the opponent's name and ".jpg". For example,
	    // name X gives root/X.jpg; a name holding separators or ".." can resolve elsewhere, which
	    // the next check rejects.
	    String ubicacion = Environment.getExternalStorageDirectory()+File.separator+GlobalBean.getOponente().getNombre()+".jpg";
	    
	    file = new File(ubicacion);

	    if (!isInsideFolder(file, Environment.getExternalStorageDirectory())) {
	    	return;
	    }

	    // A failed createNewFile is reported on an ErrorHilo thread but does not stop the save,
	    // because opening the stream can still create the file.
	    try {
	    	file.createNewFile();
	    } catch (IOException e) {
			ErrorBean eb = new ErrorBean("0","TransparentImageActivity","saveImageToSD","IOException",Arrays.toString(e.getStackTrace()));
			ErrorHilo errMgr = new ErrorHilo(eb);
			errMgr.start();

	    }

	    // If opening fails, fos stays null, so the write below throws NullPointerException, which
	    // the last catch reports.
	    try {
	       fos = new FileOutputStream(file);       	
	    } catch (FileNotFoundException e) {
			ErrorBean eb = new ErrorBean("0","TransparentImageActivity","saveImageToSD","FileNotFoundException",Arrays.toString(e.getStackTrace()));
			ErrorHilo errMgr = new ErrorHilo(eb);
			errMgr.start();
	    }
	    
	    try{
	    	fos.write(stream.toByteArray());
		    fos.close();
		    
			Toast.makeText(this, getString(R.string.msg_image_guardada) + ubicacion, Toast.LENGTH_SHORT).show();

	    }catch(IOException e){
	    	// A second close is tried after a write error, and any error it raises is dropped.
	    	try { fos.close(); } catch (IOException e2) { }
			ErrorBean eb = new ErrorBean("0","TransparentImageActivity","saveImageToSD","IOException",Arrays.toString(e.getStackTrace()));
			ErrorHilo errMgr = new ErrorHilo(eb);
			errMgr.start();
	       
	    } catch (NullPointerException e){
			ErrorBean eb = new ErrorBean("0","TransparentImageActivity","saveImageToSD","NullPointerException",Arrays.toString(e.getStackTrace()));
			ErrorHilo errMgr = new ErrorHilo(eb);
			errMgr.start();
	            
	    }   
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as /sdcard2/x.jpg from matching the base /sdcard. Any
	 * IOException counts as outside.
	 */
	private boolean isInsideFolder(File file, File folder) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Back always closes this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
	    super.onStop(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the field only when it still holds this instance, so an activity registered after
		// this one keeps its place.
		if (GCMIntentService.other_activity == this) GCMIntentService.other_activity = null;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
		// Registers as other_activity; onDestroy clears it.
		GCMIntentService.other_activity   = this;
		mTracker.setScreenName("Pantalla~TransparetImageActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }  
}
