/*
 * Blinks the online board's bolita. Every 500 ms while running it toggles the bolita and redraws.
 * When stopped, it leaves the bolita visible so it cannot end hidden.
 */
package com.quavilix.multiplayertute.util.thread;

import com.quavilix.multiplayertute.tablero.TableroOnlineView;
import com.quavilix.multiplayertute.util.GlobalBean;

public class ParpadeaBolitaThread extends Thread {

	private volatile boolean running;
	
	private TableroOnlineView tableroview;
	
	public ParpadeaBolitaThread(TableroOnlineView tableroview){
		this.tableroview=tableroview;
	}
	
	@Override
	public void run() {
		
		while (this.running) {
			
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
				
			}

			tableroview.parpadeaBolita();
			tableroview.postInvalidate();
			
			// running may be cleared during the sleep, so after the last toggle the bolita is
			// forced visible.
			if (!this.running)
				tableroview.setBolitaVisible(true);

		}//end while
		
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean run) {
		this.running= run;
	}
	

}
