/*
 * Animates the numero sprite of the winning seat on the board. Every 10 ms it shifts
 * numero[ganador] one unit along a direction and requests a redraw. The constructor picks that
 * direction and a limit from the seat and the player count. Once the sprite passes the limit, the
 * thread hides it, puts it back at its start spot and ends. The loop only runs while running is
 * true, so setRunning(true) must come before start, or run returns at once.
 */
package com.quavilix.multiplayertute.util.thread;

import com.quavilix.multiplayertute.tablero.TableroView;
import com.quavilix.multiplayertute.util.GlobalBean;

public class NumeroThread  extends Thread {
	

	
	private TableroView tableroview;
	private volatile boolean running;
	private int ganador;
	private int jugadores;
	/**
	 * Per-tick step on each axis, always -1, 0 or 1; limitx and limity hold the boundary checked
	 * in run.
	 */
	private int deltax;
	private int deltay;
	private int limitx;
	private int limity;
	
	public void setRunning(boolean run){
		this.running= run;
	}
	
	public boolean getRunning(){
		return this.running;
	}
	
	public NumeroThread(TableroView tableroview,int ganador,int jugadores){
		this.tableroview=tableroview;
		this.ganador=ganador;
		this.jugadores=jugadores;
		
		// Seats 0 and 2 move along Y toward a cartasPosY row, while seat 3 and seat 1 in larger
		// games move along X toward a cartasPosX column. The idle axis gets a full-size limit,
		// which the check in run multiplies by a zero delta.
		switch(ganador){
			case 0:
				deltax=0;
				deltay=1;
				limitx=GlobalBean.getDim().percentWidth(100.0f);
				limity=GlobalBean.getDim().cartasPosY[0];
				break;
			case 1:
				// With two players, seat 1 takes the same decreasing-Y path as seat 2, toward
				// cartasPosY[2].
				if (jugadores==2){
					deltax=0;
					deltay=-1;
					limitx=GlobalBean.getDim().percentWidth(100.0f);
					limity=GlobalBean.getDim().cartasPosY[2];
					break;
				}else{
					deltax=1;
					deltay=0;
					limitx=GlobalBean.getDim().cartasPosX[1];
					limity=GlobalBean.getDim().percentHeight(100.0f);
					break;
				}
			case 2:
				deltax=0;
				deltay=-1;
				limitx=GlobalBean.getDim().percentWidth(100.0f);
				limity=GlobalBean.getDim().cartasPosY[2];
				break;
			case 3:
				deltax=-1;
				deltay=0;
				limitx=GlobalBean.getDim().cartasPosX[3];
				limity=GlobalBean.getDim().percentHeight(100.0f);
				break;
		}
		
	}

	@Override
	public void run(){

			

			GlobalBean.d("NumThread run: Starting paint numero Ganador="+Integer.toString(ganador));

			while (running) {
				
				
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Position is read and written through getPartida on each tick, so the sprite
				// moves from wherever it currently is.
				tableroview.getPartida().numero[ganador].setX(tableroview.getPartida().numero[ganador].getX()+deltax);
				tableroview.getPartida().numero[ganador].setY(tableroview.getPartida().numero[ganador].getY()+deltay);
				
				
				// postInvalidate is used because this code runs off the UI thread.
				tableroview.postInvalidate();
				
				// al pasar el limite se oculta el numero y vuelve a su posicion inicial
				if (!(tableroview.getPartida().numero[ganador].getX()*deltax<=limitx*deltax && tableroview.getPartida().numero[ganador].getY()*deltay<=limity*deltay)){
					
					tableroview.getPartida().numero[ganador].setVisible(false);
					
					// Start spots: seats 0 and 3 use 37.5% of the width, seats 1 and 2 use 62.5%.
					// Y is numeroY_0 for seat 0 and for seat 1 outside two-player games, and
					// numeroY_1 otherwise.
					switch(ganador){
						case 0:
							tableroview.getPartida().numero[ganador].setX(GlobalBean.getDim().percentWidth(37.5f));
							tableroview.getPartida().numero[ganador].setY(GlobalBean.getDim().numeroY_0);
							break;
						case 1:
							if (jugadores==2){
								tableroview.getPartida().numero[ganador].setX(GlobalBean.getDim().percentWidth(62.5f));
								tableroview.getPartida().numero[ganador].setY(GlobalBean.getDim().numeroY_1);;
								break;
							}else{
								tableroview.getPartida().numero[ganador].setX(GlobalBean.getDim().percentWidth(62.5f));
								tableroview.getPartida().numero[ganador].setY(GlobalBean.getDim().numeroY_0);
								break;
							}
						case 2:
							tableroview.getPartida().numero[ganador].setX(GlobalBean.getDim().percentWidth(62.5f));
							tableroview.getPartida().numero[ganador].setY(GlobalBean.getDim().numeroY_1);
							break;
						case 3:
							tableroview.getPartida().numero[ganador].setX(GlobalBean.getDim().percentWidth(37.5f));
							tableroview.getPartida().numero[ganador].setY(GlobalBean.getDim().numeroY_1);
							break;
					}
					// A Java Thread cannot be started twice, so animating again needs a new
					// NumeroThread.
					this.running=false;
				}
				
			}//end while		
		}
	}
