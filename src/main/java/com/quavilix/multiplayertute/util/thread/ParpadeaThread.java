/*
 * Blinks a changeable set of cards on a view. Every 500 ms it toggles each card in cartas and
 * requests a redraw. Callers replace or clear the set through synchronized methods, which first
 * make the old cards visible so none is left hidden. Stopping also restores visibility.
 */
package com.quavilix.multiplayertute.util.thread;

import android.view.View;

import com.quavilix.multiplayertute.tablero.Carta;
import com.quavilix.multiplayertute.util.GlobalBean;

import java.util.LinkedList;
import java.util.List;

public class ParpadeaThread extends Thread {
	

	
	private View tableroview;
	private volatile boolean running;
	private List<Carta> cartas;
	
	public ParpadeaThread(View tableroview){
		this.tableroview=tableroview;
		cartas=new LinkedList<Carta>();
	}

	@Override
	public void run() {


		while (this.running) {
			
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				GlobalBean.d(e.toString());
				
			}
			// With no cards the loop still wakes every 500 ms but skips toggling and redrawing.
			if (!cartas.isEmpty()){
				parpadea();
				tableroview.postInvalidate();
				
				if (!this.running)
					setVisible();

			}

		}//end while
		
	}
	
	public boolean isRunning() {
		return running;
	}
	
	private synchronized void parpadea() {
		for (Carta c: cartas){
			c.parpadea();
		}
	}
	
	private synchronized void setVisible() {
		for (Carta c: cartas){
			c.setVisible(true);
		}
	}
	
	public void setRunning(boolean run) {
		this.running= run;
		// Visibility is restored right away, since run may be mid-sleep when stopped.
		if (!run && !cartas.isEmpty()){
			setVisible();
		}
	}
	
	public synchronized void clearCartas(){
		if (!cartas.isEmpty())
			setVisible();
		cartas.clear();
	}

	public synchronized void addCartas(List<Carta> newcartas) {
		if (!cartas.isEmpty())
			setVisible();
		this.cartas.clear();
		// Elements are copied into the internal list, so later changes to the caller's list do not
		// reach it.
		this.cartas.addAll(newcartas);
	}
	



}
