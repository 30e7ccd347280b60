/*
 * Asks the game server to create a private game and shows the outcome. doInBackground posts ACTION
 * 9 with the user's id, token and email, datos[1] as move time, datos[2] as player count, and an
 * ad flag. onPostExecute runs on the UI thread and parses the JSON reply. When ESTADO is OK, it
 * takes the creation price from the user's coins and shows a dialog whose OK closes the activity.
 * Any other state shows an error dialog that also closes it, plus either a debug toast or a
 * background error report.
 */
package com.quavilix.multiplayertute.util.thread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class crearPartidaTask extends AsyncTask<String, Integer, String> {
	/**
	 * Used for the connection manager, toasts and dialogs, so it must still be alive when
	 * onPostExecute runs.
	 */
	Activity activity=null;
	
	public crearPartidaTask(Activity activity){
		this.activity=activity;
	}
	
	@Override
	protected void onPreExecute() {

	}// end onPreExecute

	@Override
	protected String doInBackground(String... datos) {

		ConnectionManager cm = new ConnectionManager(this.activity);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("ACTION", "9"));
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("TIMEMOVE", datos[1]));
		params.add(new BasicNameValuePair("PRIVADA", "true"));
		params.add(new BasicNameValuePair("BILLING_COMP", "false"));
		params.add(new BasicNameValuePair("NUM_JUG", datos[2]));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		// Reflects the ad state at request time.
		if (AdManager.isShowingAds())
			params.add(new BasicNameValuePair("showAds", "YES"));
		else
			params.add(new BasicNameValuePair("showAds", "NO"));
		
		GlobalBean.d("Solicitud de creacion de partida desde thread: "+datos[0]);
		
		
		String response = null;
		// A ConnectionException leaves the response null, and onPostExecute then shows the error.
		try {
			// Only ConnectionException is caught here; any other exception from postData
			// propagates out of doInBackground.
			response = cm.postData(GlobalBean.getUriGameServlet(), params);
		} catch (ConnectionException e) {

		}

		return response;

	}// end doInBackground

	@Override
	protected void onPostExecute(String resultados) {
		// A null result comes from a failed connection.
		if (resultados==null){
			Toast.makeText(activity, R.string.text_server_ko, Toast.LENGTH_LONG).show();
		}else{
			String creapartida_exito = "";
		
			
			GlobalBean.d("El servidor devuelve:"+resultados);
			
			try {
				JSONObject respuestaJSON = new JSONObject(resultados);
				// A missing ESTADO key makes getString throw, and the catch below swallows it, so
				// no dialog appears.
				if ("OK".equals(respuestaJSON.getString("ESTADO"))){

					//Restamos coins
					GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPrecioCreaPartida());
					
					// The message starts with two newlines because creapartida_exito is empty
					// here.
					creapartida_exito += "\n\n" +this.activity.getResources().getString(R.string.bil_coste) + " " +GlobalBean.getPrecioCreaPartida() + " " +this.activity.getResources().getString(R.string.bil_coin);
					
					
					AlertDialog alertDialog = new AlertDialog.Builder(
							activity).create();
					alertDialog.setMessage(creapartida_exito);
					
					
					alertDialog.setButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											activity.finish();
										}
									});
					alertDialog.show();
				}
				else
				{
				
					
					AlertDialog alertDialog = new AlertDialog.Builder(
							activity).create();
					alertDialog.setMessage("Error creando partida");
					
					alertDialog.setButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											activity.finish();
										}
									});
					alertDialog.show();
					
					if (GlobalBean.isDebug()){
						Toast.makeText(activity, "ERROR "+resultados, Toast.LENGTH_LONG).show();
					}
					else{
						
						
						// The report carries code "0", the raw reply and the current stack trace,
						// and is sent from ErrorHilo's own thread.
						ErrorBean errBean=new ErrorBean("0", "CREARPARTIDAACTIVITY", "CREARPARTIDA", "RETORNO: "+resultados, Arrays.toString(Thread.currentThread().getStackTrace()));					
			  			ErrorHilo errMgr = new ErrorHilo(errBean);
						
						errMgr.start();
						
						
						
					}
					
				}//end else

			} catch (Exception e) {
				// Parse failures are only printed; the user gets no message.
				e.printStackTrace();
			}
		}//end else

		
	}//end onPostExecute

}//end class
