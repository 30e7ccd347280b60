/*
 * Runs the move clock of an online game. Each second it decrements the game's seconds and redraws
 * the board. At 5 and 0 seconds it asks the board, on the UI thread, to refresh the time. From 15
 * seconds down it turns the header paints red, and it stops itself at zero or below.
 */
package com.quavilix.multiplayertute.util.thread;

import android.app.Activity;
import android.graphics.Color;

import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.util.GlobalBean;

public class TimeThread extends Thread {
	

	
	private TableroOnlineView tableroview;
	private volatile boolean running;
	
	public TimeThread(TableroOnlineView tableroview){
		this.tableroview=tableroview;
	}

	@Override
	public void run() {


		while (this.running) {
			
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
			}

			GlobalBean.d("TIMETHREAD "+tableroview.getPartida().getSegundos());
			
			tableroview.getPartida().minusSegundos();
			

			
			tableroview.postInvalidate();
			
			
			//a los 5 y a los 0 segundos pedimos al tablero que refresque el tiempo
			if ((tableroview.getPartida().getSegundos()==5 || tableroview.getPartida().getSegundos()==0) && GCMIntentService.post_activity==null){
				((Activity) tableroview.getContext()).runOnUiThread(new Runnable() {
				     public void run() {
				    	 tableroview.enviaRefrescaTiempo();
				     }
				});
		           
			}	
			

			
			if (tableroview.getPartida().getSegundos()<=15){
				// These paints are shared through GlobalBean.getDim, so the red persists after
				// this thread ends; nothing here resets it.
				GlobalBean.getDim().p_cabecera_tiempo.setColor(Color.RED);
				GlobalBean.getDim().p_cabecera_cent.setColor(Color.RED);
			}
			
			
			// Using <=0 also stops the clock if seconds ever drop below zero.
			if (tableroview.getPartida().getSegundos()<=0) {
				this.running=false;
			}
			
		}//end while
		
		
		
				
		
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean run) {
		this.running= run;
	}
	
	

}
