/*
 * Animates a waiting message. Every 500 ms it appends zero to three dots to the board's
 * initWaitingText and requests a redraw, until running is cleared.
 */
package com.quavilix.multiplayertute.util.thread;

import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.util.GlobalBean;

public class WaitingThread extends Thread {
	

	
	private TableroOnlineView tableroview;
	private volatile boolean running;
	
	public WaitingThread(TableroOnlineView tableroview){
		this.tableroview=tableroview;
	}

	@Override
	public void run() {

		

		
		String puntos="";
		
		while (this.running) {
			
			GlobalBean.d("WaitingThread");
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
			}

			// Four steps cycle "", ".", "..", "...", so a full cycle takes about 2 seconds.
			if (puntos.equals(""))
				puntos=".";
			else if (puntos.equals("."))
				puntos="..";
			else if (puntos.equals(".."))
				puntos="...";
			else if (puntos.equals("..."))
				puntos="";
				
			// Rebuilding from initWaitingText on each tick keeps dots from piling up.
			tableroview.waitingText=tableroview.initWaitingText+puntos;

			
			
			
			
			tableroview.postInvalidate();
			
		}//end while
		
				
		
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean run) {
		this.running= run;
	}
	
	

}
