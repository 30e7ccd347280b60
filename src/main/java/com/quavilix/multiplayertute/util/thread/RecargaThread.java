/*
 * Counts down a recharge timer and reports it to a Handler as MensajeHilo messages. It sends code
 * 32 at start, code 33 with a "+coins - time" text each second, and code 31 when the countdown
 * ends. running starts true, so start alone begins the countdown.
 */
package com.quavilix.multiplayertute.util.thread;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.quavilix.multiplayertute.util.GlobalBean;

public class RecargaThread extends Thread {

	int tInicial =0;
	int coinsRecargados=0;
	private volatile boolean running=true;
	private TextView text;
	
	Handler handler;

	
	
	public RecargaThread(Handler hand,int tInicial,int coins){
		this.tInicial=tInicial;
		handler=hand;
		coinsRecargados=coins;
	}
	
			
	/**
	 * Sends the same code 32 message that run sends first.
	 */
	public void muestraReloj(){

		
					Message msg = new Message();
					msg.obj = new MensajeHilo(32);
					handler.sendMessage(msg);			
			
	}
	
	@Override
	public void run() {

		

		// The count starts three below tInicial. For example, tInicial 60 gives 57, and the first
		// tick shows 56.
		int tActual=tInicial-3;		
		
		
		
			Message msg = new Message();
			msg.obj = new MensajeHilo(32);
			handler.sendMessage(msg);
			
			// With tInicial of 3 or less the loop is skipped, and 32 is followed at once by 31.
			while (running && tActual>0) {
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					GlobalBean.d(e.toString());
				}
	
					
				try {
			
					
					tActual--;
					
					
					String strActual="+"+GlobalBean.getCoinsRecarga()+" coins - "+GlobalBean.formateaHorasCortas(tActual);

					msg = new Message();
					msg.obj = new MensajeHilo(33,""+strActual);
					
					handler.sendMessage(msg);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}//end while	
			
			
			// Sent whether the loop ended by reaching zero or by setRunning(false).
			msg = new Message();
			msg.obj = new MensajeHilo(31);
			
			handler.sendMessage(msg);
			
		

	}
	

	public boolean isRunning() {
		return running;
	}
	
	public void setRunning(boolean run) {
		this.running= run;
	}


}
