package com.quavilix.multiplayertute.tablero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.client.ClienteComandos;
import com.quavilix.multiplayertute.client.ClienteJuegos;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.HelpManager;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.SoundManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;
import com.quavilix.multiplayertute.util.thread.ParpadeaBolitaThread;
import com.quavilix.multiplayertute.util.thread.ParpadeaThread;
import com.quavilix.multiplayertute.util.thread.TimeThread;
import com.quavilix.multiplayertute.util.thread.WaitingThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableroOnlineView extends TableroView implements
		SurfaceHolder.Callback, OnAsyncTaskMessage {
	String asistir;
	
	public int pos = -1;
	
	
	// business
	String cartas0;
	String cartas1;
	String cartas2;
	String cartas3;
	String cartascentro;
	String lista_cartas;
	
	boolean refrescaPartidaActualizaPuntos = true;
	public boolean refrescaPartidaReparte = true;
	
	// waiting message

	public String waitingText = " ";
	
	public String initWaitingText = " ";
	public String waitingText_sta1 = "";
	public String waitingText_sta2 = "";
	// waiting thread
	WaitingThread waitingthread;
	// time thread
	TimeThread timethread;
	ParpadeaThread parpadeathread;
	// first movement
	public boolean primeraJugada = true;

	public String latencia_ok = "";
	public String latencia_ko = "";
	public String latencia_m = "";
	
	// waiting dialog
	public ProgressDialog progressDialog;
	ProgressDialog pg;
	Activity cont;
	public ConfiguracionManager cm;
	
	MensajesManager msg;
	public MensajesManager mm;

	// parpadeo de la bolita de status (socket)
	ParpadeaBolitaThread parpadeaBolitaThread;
	private boolean bolitaVisible;
	
	int jugada;
	int turno;
	int numjugadas;
	int mano;
	volatile int estado;
	int requestCode;
	int contador;
	public int vez = -1;
	/** 
	 * constructor principal
	 * @param context
	 * @param cli
	 */
	public TableroOnlineView(Activity context, ClienteJuegos cli) {
		// The Activity is kept both as cont and through getContext, and later casts expect the
		// context to be a TableroOnlineActivity.
		super(context);

		cont = context;
		cliSocket = cli;
		
		cm = new ConfiguracionManager(cont);
		msg = new MensajesManager(cont);
		this.setBackgroundColor(Color.BLACK);
		// allow to get focus
		setFocusable(true);
		
		
		System.gc();
		
		
		
		// calculamos dimension si se necesita
		if(dim == null){
			Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay(); 
			dim = new Dimension(display.getWidth(), display.getHeight(), getResources());
		}
		
		drawTurno = false;
		partida = new PartidaOnline(getResources(), this, NUM_JUG, dim, "AS");
		
		

		
		if(dim!=null){
			System.gc();
		}else{
			((Activity) getContext()).finish();
		}
		
		
		

		// The status dot blink thread starts here. No code in this view stops it.
		parpadeaBolitaThread = new ParpadeaBolitaThread(this);
		parpadeaBolitaThread.setRunning(true);
		parpadeaBolitaThread.start();

		partida.botones[6].setEnable(false);
		
		pg = new ProgressDialog(getContext());
		pg.setMessage(dim.getRes().getString(R.string.text_loading));
		
		setDrawingCacheEnabled(true);

		bolitaVisible = true;

		waitingText_sta1=dim.getRes().getString(R.string.ta_esperando_robe1);
		latencia_ok=dim.getRes().getString(R.string.ta_latencia_ok);
		latencia_m=dim.getRes().getString(R.string.ta_latencia_m);
		latencia_ko=dim.getRes().getString(R.string.ta_latencia_ko);
		
		initWaitingText = " ";
		
		mm=new MensajesManager(getContext());
		
		GlobalBean.d("MainGamePanel create: turno="+Integer.toString(turno));
		
		// The loading dialog is shown before the first refresh, and is dismissed once the game
		// data arrives.
		pg.show();
		numjugadas=0;
		refrescaPartida(true);
	}

	/** just draw the game */
	@Override
	protected void onDraw(Canvas canvas){
		if(GlobalBean.isSocketActivo()){
			dim.onDrawTablero(canvas, partida, false, cliSocket.isReconectando(),cliSocket.isConectado());
		}else{
			dim.onDrawTablero(canvas, partida, false, false,false);
		}
		dim.onDrawCabeceraTablero(canvas, usuarioImageView, drawTurno, partida, 0, false, bolitaVisible, partida.getNUM_JUG());
		
		if(GlobalBean.isSocketActivo() && GlobalBean.isDebug() ){
			if(cliSocket.isReconectando()){
				canvas.drawText("Reconectando", dim.conectado_texto_x, dim.conectado_texto_y, dim.p_cabecera_izq);
			}else if(cliSocket.isConectado()){
				canvas.drawText("Conectado", dim.conectado_texto_x, dim.conectado_texto_y, dim.p_cabecera_izq);
			}else{
				canvas.drawText("Desconectado", dim.conectado_texto_x, dim.conectado_texto_y, dim.p_cabecera_izq);
			}
			
		}
	}

	/**
	 * cancela la partida
	 */
	public void cancelar() {
		partida.soundManager.playSound(SoundManager.PULSABOTONERA);
		if(GlobalBean.isSocketActivo()){
			cliSocket.desconecta();
		}
		((Activity) getContext()).finish();
		
	}

	
	/**
	 * action al llamar al dialog para rendirse
	 */
	@Override
	public void rendirse(){
		// The surrender dialog uses code 10 with the current board turn.
		openTransparentActivity(10, this.turno, false);
	}
	/**
	 * cuando recibe un mensaje de socket que avisa que jugaron refresca la partida y para el cante
	 * @param refrescaPartidaReparte
	 */
	public void recibeJugada(boolean refrescaPartidaReparte){
		// Any running cante thread is stopped before the refresh, so it does not act on an
		// outdated board.
		this.refrescaPartidaReparte = refrescaPartidaReparte;
		getPartida().stopCanteThread();
		refrescaPartida(false);
	}
	

	
	/**
	 * Obtiene la partida por http
	 * @param reparteCartas
	 */
	public void refrescaPartida(boolean reparteCartas){
		this.refrescaPartidaReparte = reparteCartas;
		List params = new LinkedList<>();
		// ACTION 6 fetches the game state. The response comes back with task code 0.
		params.add(new BasicNameValuePair("ACTION", "6"));
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 0, params);
		jsonTask.setOnMensageListener(this);
		jsonTask.execute("");	
	}

	/**
	 *  invoked when the Surface has been destroyed
	 */
	@Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the threads to shut down
        GlobalBean.d("Surface is being destroyed");
        // Only the timer threads are stopped here. The blink thread keeps running.
        if(timethread!=null){
	        timethread.setRunning(false);
	    }
	    if(waitingthread!=null){
	    	waitingthread.setRunning(false);
	    }
    }


	/**
	 * actualiza el tablero aunque no haya cambiado para mostrar las cartas
	 * @param turno
	 * @param jugadas
	 * @param mano
	 * @param cartas0
	 * @param cartas1
	 * @param cartas2
	 * @param cartas3
	 * @param cartascentro
	 */
	public void actualizaTablero(int turno, int jugadas, int mano, String cartas0, String cartas1, String cartas2, String cartas3, String cartascentro, String baraja, int status){
		this.turno = turno;
		this.jugada = jugadas;
		this.cartas0 = cartas0;
		this.cartas1 = cartas1;
		this.cartas2 = cartas2;
		this.cartas3 = cartas3;
		this.cartascentro = cartascentro;
		
		partida.botones[3].setEnable(true);
		// The button at index 2 is enabled only on the local player's own turn, board seat 0.
		if(turno == 0){
			partida.botones[2].setEnable(true);
		}else{
			partida.botones[2].setEnable(false);
		}
		
		partida.enbaraja(baraja);
		// solo se reparten las cartas si se ha pedido
		if(refrescaPartidaReparte){
			// Server hands CARTAS_1..4 are in server seat order. Each one is rotated by -pos so
			// that the local player's hand lands on board seat 0.
			partida.reparte(Partida.transformaPos(0-pos, NUM_JUG), cartas0, false);
			partida.reparte(Partida.transformaPos(1-pos, NUM_JUG), cartas1, false);
			if (NUM_JUG > 2) {
				partida.reparte(Partida.transformaPos(2-pos, NUM_JUG), cartas2, false);
			}
			if (NUM_JUG > 3) {
				partida.reparte(Partida.transformaPos(3-pos, NUM_JUG), cartas3, false);
			}
			partida.reparteCentro(cartascentro,pos);
			// calculaMovibles runs only when the current turn is not the mano, that is, when the
			// trick has already been opened and the playable cards depend on the cards in the
			// centre.
			if(turno!=mano){
				partida.calculaMovibles();
			}
			// When every centre slot holds a card, the trick is complete and the board waits for
			// the draw. While isWaitingRoba is set, the turn timer is stopped instead of being
			// restarted.
			if(partida.isAllCartasCentroNotNull()){
				partida.isWaitingRoba = true;
			}else{
				partida.isWaitingRoba = false;
			}
			
		}

		// A cante is checked only when it is the local player's turn, the player is mano, and at
		// least two plays have been made in the hand.
		if(turno == 0 && jugadas > 1 && mano == 0){
			
			partida.compruebaCante(0);
		}
		// After the first refresh has drawn the board, the first-move state is over.
		primeraJugada = false;
		this.postInvalidate();
	}

	/**
	 * pinta el numero de chat nuevos
	 */
	@Override
	public void setNewChatMsj(int newChatMsj){
		((TableroOnlineActivity)getContext()).setBadgeText(newChatMsj);
		this.newChatMsj = newChatMsj;
		invalidate();
	}

	/**
	 * +1 al chat
	 */
	@Override
	public void plusNewChatMsj() {
		this.newChatMsj++;
		((TableroOnlineActivity)getContext()).setBadgeText(newChatMsj);
		invalidate();
	}

	/**
	 * invocado por los asynctask para refrescar la partida
	 * @param jsonPartidaObj
	 * @param jsonUsuariosArray
	 */
	public void refrescaPartida(JSONObject jsonPartidaObj, JSONArray jsonUsuariosArray){
		try {
			// NUM_JUG is overwritten from the server before any seat rotation or hand dealing.
			// Every transformaPos call and every loop over players depends on this value.
			NUM_JUG = jsonPartidaObj.getInt("JUGADORES");
			
			
			turno = jsonPartidaObj.getInt("TURNO");
			mano = jsonPartidaObj.getInt("MANO");
			estado = jsonPartidaObj.getInt("ESTADO");
			jugada = jsonPartidaObj.getInt("JUGADA");
			cartas0 = jsonPartidaObj.getString("CARTAS_1");
			cartas1 = jsonPartidaObj.getString("CARTAS_2");
			cartas2 = jsonPartidaObj.getString("CARTAS_3");
			cartas3 = jsonPartidaObj.getString("CARTAS_4");
			lista_cartas = jsonPartidaObj.getString("LISTA_CARTAS");
			cartascentro = jsonPartidaObj.getString("CARTAS_CENTRO");
			newChatMsj= Integer.valueOf(jsonPartidaObj.getString("NOREADMSJ"));
			contador = jsonPartidaObj.getInt("CONT");
			numjugadas = jsonPartidaObj.getInt("NUMJUGADAS");
			
			
			// If the server sends no ASISTIR value, a 2-player game defaults to "NA" and any
			// larger game defaults to "AS".
			if(jsonPartidaObj.has("ASISTIR")){
				asistir = jsonPartidaObj.getString("ASISTIR");
			}else{
				if(NUM_JUG == 2){
					asistir = "NA";
				}else{
					asistir = "AS";
				}
			}
			partida.setAsistir(asistir);	
			

			// transforma pos manda. Si yo estoy en pos3 y el turno es para
			// pos1(status) debo transformar la posicion del turno a posicion
			// de tablero

			JSONObject usuarioObj;
			
			
			// pos is the index of the logged user in the USUARIOS array. If no entry matches the
			// user ID, pos keeps its earlier value, which starts at -1, and every seat rotation
			// below uses it.
			for (int j = 0; j < NUM_JUG; j++) {
				usuarioObj = jsonUsuariosArray.getJSONObject(j);
				if(usuarioObj.getInt("ID") == GlobalBean.getUsuario().getId()){
					pos = j;
					break;
				}
			}
			turno=Partida.transformaPos(turno-pos, NUM_JUG);
			mano=Partida.transformaPos(mano-pos, NUM_JUG);

			// On the local player's turn the automatic mover is switched off, and buttons 0 and 1
			// are disabled.
			if (turno == 0){
				partida.setMueveAndroid(false);
				
				partida.botones[0].setEnable(false);
				partida.botones[1].setEnable(false);
				
			}
			

			partida.setUuid(jsonPartidaObj.getString("UUID"));
			partida.setTurno(turno);
			partida.setJugada(jugada);
			partida.setMano(mano);
			partida.setPrivada(jsonPartidaObj.getBoolean("PRIVADA"));
			partida.setCont(contador);
			partida.setNumJugadas(numjugadas);
			partida.setTiempoMovimiento(jsonPartidaObj.getInt("TIEMPO_MOVIMIENTO"));
	
			
			partida.yaCantados[0] = jsonPartidaObj.getBoolean("YACANTADOS_BASTO");
			partida.yaCantados[1] = jsonPartidaObj.getBoolean("YACANTADOS_COPA");
			partida.yaCantados[2] = jsonPartidaObj.getBoolean("YACANTADOS_ESPADA");
			partida.yaCantados[3] = jsonPartidaObj.getBoolean("YACANTADOS_ORO");
			
			drawTurno = true;

					// transforma las posiciones del servidor a posiciones de tablero
					if(refrescaPartidaReparte){
						for (int j = 0; j < NUM_JUG; j++) {
							usuarioObj = jsonUsuariosArray.getJSONObject(j);
							UsuarioBean usuarioBean = new UsuarioBean(
									usuarioObj.getInt("ID"), 
									usuarioObj.getString("NOMBRE"),
									usuarioObj.getString("APELLIDO1"),
									usuarioObj.getString("APELLIDO2"),
									usuarioObj.getString("EMAIL"),
									null,
									usuarioObj.getString("PAIS"),
									usuarioObj.getString("CODPAIS"),
									usuarioObj.getString("COMAUT"), 
									usuarioObj.getString("CIUDAD"),
									usuarioObj.getString("PUEBLO"), 
									usuarioObj.getString("CP"), 
									"ANGRYSTICKS", 
									null,
									usuarioObj.getInt("PUNTOS"),
									0,
									usuarioObj.getString("IDFACEBOOK"),
									"",
									usuarioObj.getString("ID_PERFIL"),
									usuarioObj.getInt("PUNTOS3J"),
									usuarioObj.getInt("PUNTOS4J")
									);

							// Board seat 0 is the logged user, so that entry in GlobalBean is
							// never overwritten with the server copy, which carries a null token
							// and null billing. The avatar image is still painted for every seat.
							if (j != pos
									&& Partida.transformaPos(j - pos, NUM_JUG) != 0) { // no machacamos
																	// el usuario
																	// logeado
								GlobalBean.setUsuario(Partida.transformaPos(j
										- pos, NUM_JUG), usuarioBean);
							}
							ImageUtil.pintaImagen(usuarioBean.getIdPerfil(),usuarioBean.getIdFacebook(),usuarioImageView[Partida.transformaPos(j
											- pos, NUM_JUG)], imageLoader);
						}
						
						//inicio status players
						
						partida.setPlayerStatus(Partida.transformaPos(
								0 - pos, NUM_JUG), jsonPartidaObj
								.getString("ESTADOJUGADOR_1"));
						partida.setPlayerStatus(Partida.transformaPos(
								1 - pos, NUM_JUG), jsonPartidaObj
								.getString("ESTADOJUGADOR_2"));
			
						if (NUM_JUG > 2) {
							partida.setPlayerStatus(Partida.transformaPos(
									2 - pos, NUM_JUG), jsonPartidaObj
									.getString("ESTADOJUGADOR_3"));
						}
						if (NUM_JUG > 3) {
							partida.setPlayerStatus(Partida.transformaPos(
									3 - pos, NUM_JUG), jsonPartidaObj
									.getString("ESTADOJUGADOR_4"));
						}

						//fin status players
						
						// setting flags
						dim.calculaBanderas(NUM_JUG);
						
					}
					// The loading dialog may already be detached from its window. In that case
					// dismiss throws IllegalArgumentException, which is ignored so the refresh can
					// continue.
					if(pg!=null){
						try{
							pg.dismiss();
						}catch(IllegalArgumentException e){
							
						}
					}
					actualizaTablero(turno, jugada, mano, cartas0, cartas1,
							cartas2, cartas3, cartascentro, lista_cartas, estado);

			this.postInvalidate();
			// para el hilo del tiempo
			if(timethread!=null){
				timethread.setRunning(false);
			}
			// A single refresh can skip the score update by clearing this flag. The flag is set
			// back to true right after, so only that one refresh is skipped.
			if(refrescaPartidaActualizaPuntos){
				partida.setPuntos(
					Partida.transformaPos(0 - pos, NUM_JUG),
					jsonPartidaObj.getInt("PUNTOS_1"));
				partida.setPuntos(
					Partida.transformaPos(1 - pos, NUM_JUG),
					jsonPartidaObj.getInt("PUNTOS_2"));
				if (NUM_JUG > 2) {
					partida.setPuntos(
						Partida.transformaPos(2 - pos, NUM_JUG),
						jsonPartidaObj.getInt("PUNTOS_3"));
				}if (NUM_JUG > 3) {
					partida.setPuntos(
						Partida.transformaPos(3 - pos, NUM_JUG),
						jsonPartidaObj.getInt("PUNTOS_4"));
				}
				for (int j = 0; j < NUM_JUG; j++) {
					partida.ganaBaza[j]=true;
				}
			}else{
				refrescaPartidaActualizaPuntos=true;
			}
				
				// estado 2 is treated as a game still in progress unless the local player's status
				// says EXPIRED or RENDIDO. Any other state shows the end dialog.
				if(estado==2 && !partida.getPlayerStatus(0).contains("EXPIRED") && !partida.getPlayerStatus(0).contains("RENDIDO")){
					new HelpManager((TableroOnlineActivity)getContext()).show();
					((TableroOnlineActivity)getContext()).setBadgeText(newChatMsj);
					
					
					
					if(!partida.isWaitingRoba){
						refrescaTiempo(jsonPartidaObj.getInt("SEGUNDOS"));
					}else{
						paraTiempo();
					}
					
				}else{
					partida.setPuntosObtenidos(Partida.transformaPos(0 - pos, NUM_JUG),jsonPartidaObj.getInt("PUNTOS_OBT_1"));
					partida.setPuntosObtenidos(Partida.transformaPos(1 - pos, NUM_JUG),jsonPartidaObj.getInt("PUNTOS_OBT_2"));
					if (NUM_JUG > 2) {
						partida.setPuntosObtenidos(Partida.transformaPos(2 - pos, NUM_JUG),jsonPartidaObj.getInt("PUNTOS_OBT_3"));
					}if (NUM_JUG > 3) {
						partida.setPuntosObtenidos(Partida.transformaPos(3 - pos, NUM_JUG),jsonPartidaObj.getInt("PUNTOS_OBT_4"));
					}
					// buscamos el ganador de la partida para ponerlo en status
					
					for (int i = 0; i < NUM_JUG; i++) {
						if(partida.getPuntosObtenidos(i)>0){
							partida.setGanadorPartida(i);
							break;
						}
					}
					
					// An expired local player opens dialog 8 and a surrendered local player opens
					// dialog 9. These checks come before the generic estado dialog.
					if(partida.getPlayerStatus(0).contains("EXPIRED")){
						openTransparentActivity(8, 0, false);
					}else if(partida.getPlayerStatus(0).contains("RENDIDO")){
						openTransparentActivity(9, 0, false);
					}else{
						openTransparentActivity(estado, turno, false);
					}
				}

				
				
				
				// calculaMovibles runs again if the next turn after the current play is not the
				// mano.
				if(partida.calculaTurnoPlus()!= mano ){
					partida.calculaMovibles();
				}

				if (turno == 0 && jugada > 1 && mano == 0) {
					partida.compruebaCante(0);
				}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
	
	public void refrescaTiempo(int seg){
		partida.setSegundos(seg);
		// Above 15 seconds the header timer paints are reset to white. At 15 seconds or fewer,
		// this method leaves their colour unchanged.
		if(partida.getSegundos()>15){
			GlobalBean.getDim().p_cabecera_tiempo.setColor(Color.WHITE);
			GlobalBean.getDim().p_cabecera_cent.setColor(Color.WHITE);
		}
		
		
		// The old timer thread is told to stop before a new one starts, so only one TimeThread is
		// started by this method at a time.
		if(timethread!=null){
			timethread.setRunning(false);
		}
		timethread = new TimeThread(this);
		timethread.setRunning(true);
		timethread.start();
	}

	
	@Override
	public void paraTiempo(){
		if(timethread!=null){
			timethread.setRunning(false);
		}
	}
	
	/**
	 * parametros para rendirse
	 * @return
	 */
	private List getParamsForRendirse(){
		// This list carries no showAds field. Task code 6 sends getParamsRendirse instead.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "3"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		// id usuario
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		// token seguridad
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		// email
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		return params;

	}
	
	/**
	 * parametros para cantar
	 * @return
	 */
	private List getParamsForCanta(){
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "13"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		return params;

	}
	
	/**
	 * parametros para intercambiar el 7 de bastos
	 * @param env
	 * @return
	 */
	private List getParamsForIntercambia(JSONObject env){
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "12"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		// carta a echar
		params.add(new BasicNameValuePair("PARAMS", env.toString()));
		return params;

	}
	
	/**
	 * parametros para juega la carta en vez de andar liandola con un solo
	 * parametro de texto
	 * 
	 * @param env
	 * @return
	 */
	private List getParamsForJuega(JSONObject env) {
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "17"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		// carta a echar
		params.add(new BasicNameValuePair("PARAMS", env.toString()));
		return params;
	}
	
	
	private List getParamsForOtravez(String timemove, String NUM_JUG){
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "9"));
		// tipo tiempo de movimiento
		params.add(new BasicNameValuePair("TIMEMOVE", timemove));
		// numero de jugadores
		params.add(new BasicNameValuePair("NUM_JUG", NUM_JUG));
		// es privada?
		params.add(new BasicNameValuePair("PRIVADA", "true"));
		return params;
	}
	
	
	private List getParamsRendirse(){
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "3"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		return params;
	}
	/**
	 * parametros estandar para todos los asynctask
	 * @return
	 */
	private List getParamsStandard(){
		// create the list and add parameters
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		
		// indica al servidor si se muestran anuncios
		
		if(AdManager.isShowingAds()){
			params.add(new BasicNameValuePair("showAds","YES"));
		}else{
			params.add(new BasicNameValuePair("showAds","NO"));
		}
		
		// put here all parameters common to all requests
		params.add(new BasicNameValuePair("ID",""+GlobalBean.getUsuario().getId()));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		return params;
		
	}
	
	/**
	 * mandamos el mensaje de refrescatiempo con el id de usuario del que se le va a refrescar el tiempo
	 * @return
	 */
	private List getParamsRefrescaTiempo(){
		List params = getParamsStandard();
		// indica la accion en el servlet
		params.add(new BasicNameValuePair("ACTION", "14"));
		// id de la partida
		params.add(new BasicNameValuePair("PARTIDA", this.id_partida));
		// id usuario
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		return params;
	}
	
	/**
	 * metodo comun para enviar el canta
	 */
	public void enviaCantaSocket(){
		// The command goes through the socket only when the socket mode is active, the client
		// exists and is connected, and envia returns true. In every other case it falls back to
		// HTTP with task code 1. The same pattern is used for intercambia (code 3), juega (code 2)
		// and refresca tiempo (code 4).
		if(!GlobalBean.isSocketActivo() || cliSocket == null || !cliSocket.isConectado()
			|| !cliSocket.envia(ClienteComandos.canta+"|"+StringUtil.listToString(getParamsForCanta()))){
			JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 1, getParamsForCanta());
			jsonTask.setOnMensageListener(this);
			jsonTask.execute("");
		}
	}
	
	/**
	 * metodo comun para enviar el intercambia
	 * @param env
	 */
	public void enviaIntercambiaSocket(JSONObject env){
		if(!GlobalBean.isSocketActivo() || cliSocket == null || !cliSocket.isConectado()
			|| !cliSocket.envia(ClienteComandos.intercambia+"|"+StringUtil.listToString(getParamsForIntercambia(env)))){
			JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 3, getParamsForIntercambia(env));
			jsonTask.setOnMensageListener(this);
			jsonTask.execute("");
		}
	}
	
	/**
	 * common method to send juega
	 * @param env
	 */
	public void enviaJuegaSocket(JSONObject env){
		if(!GlobalBean.isSocketActivo() || cliSocket == null || !cliSocket.isConectado()
				|| !cliSocket.envia(ClienteComandos.juega+"|"+StringUtil.listToString(getParamsForJuega(env)))){
				JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 2, getParamsForJuega(env));
				jsonTask.setOnMensageListener(this);
				jsonTask.execute("");
			}
		
	}
	
	/**
	 * common method to send OTRA VEZ
	 * @param timemove
	 * @param NUM_JUG
	 */
	@Override
	public void enviaOtraVez(String timemove, int NUM_JUG){
		JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 5, getParamsForOtravez(timemove, String.valueOf(NUM_JUG)));
		jsonTask.setOnMensageListener(this);
		jsonTask.execute("");
	}
	
	
	
	
	/**
	 * common method to send refresca tiempo
	 */
	public void enviaRefrescaTiempo(){
		if(!GlobalBean.isSocketActivo() || cliSocket == null || !cliSocket.isConectado()
				|| !cliSocket.envia(ClienteComandos.refrescaTiempo+"|"+StringUtil.listToString(getParamsRefrescaTiempo()))){
				JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 4, getParamsRefrescaTiempo());
				jsonTask.setOnMensageListener(this);
				jsonTask.execute("");
			}
	}

	
	
	
	@Override
	public void parpadeaBolita() {
		if(bolitaVisible){
			bolitaVisible=false;
		}else{
			bolitaVisible=true;
		}
		
	}

	/**
	 * @param status
	 */
	@Override
	public void setBolitaVisible(boolean status) {
		bolitaVisible = status;
		
	}

	/**
	 * Common notify async task message
	 */
	@Override
	public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
		// Task codes map responses to requests: 0 refresh, 1 canta, 2 juega, 3 intercambia, 4
		// refresca tiempo, 5 otra vez, 6 rendirse. For codes 1 to 4, a KO is logged and then
		// followed by a full refresh with redeal so the board matches the server again.
		if(msg != null && msg.getJson() != null){
			JSONObject jsonPpal = msg.getJson();
			try{
				if(msg.getCodigo() == 0){
					String estado = (String) jsonPpal.get("ESTADO");
					JSONObject jsonPartidaObj = jsonPpal.optJSONObject("PARTIDA");
					JSONArray jsonUsuariosArray = jsonPpal.optJSONArray("USUARIOS");
					// On a KO refresh the error is only logged and the board is left unchanged.
					if(estado.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"REFRESCAPARTIDA", "PARTIDA NULA (CONTROLADO) PARAMETROS: " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();	
					}else{
						refrescaPartida(jsonPartidaObj, jsonUsuariosArray);
					}	
				}else if(msg.getCodigo() == 1){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");
					// averiguamos si ha habido algun error
					if(estadoMensaje.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"Canta", " " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						refrescaPartida(true);
					}
				}else if(msg.getCodigo() == 2){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");	
					// averiguamos si ha habido algun error
					if(estadoMensaje.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"JUEGA + REFRESCA", " " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						refrescaPartida(true);
					}else{
						JSONObject jsonPartidaObj = (JSONObject) jsonPpal.get("PARTIDA");
						// si tenemos cartas en el centro no toca
						// cambiar el indicador de tiempo
						if(!partida.isAllCartasCentroNotNull()){
							refrescaTiempo(jsonPartidaObj.getInt("SEGUNDOS"));
						}
					}	
				}else if(msg.getCodigo() == 3){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");
					// averiguamos si ha habido algun error
					if(estadoMensaje.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"Intercambia", " " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						refrescaPartida(true);
					}
				}else if(msg.getCodigo() == 4){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");
					// averiguamos si ha habido algun error
					if(estadoMensaje.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"REFRESCATIEMPO", " " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						refrescaPartida(true);
					}else{
						int segundos = jsonPpal.getInt("ESTADO_MENSAJE");
						// refrescamos tiempo y paramos el hilo por si estuviera en marcha 
						refrescaTiempo(segundos);
					}	
				}else if(msg.getCodigo() == 5){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");
					// averiguamos si ha habido algun error
					if(estadoMensaje.equals("KO")){
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"OTRAVEZ", " " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
					}else{
						// cobramos si estamos en billing
						if(GlobalBean.getUsuario().getBilling().isBilling()){
							GlobalBean.getUsuario().getBilling().decrementaCoins(GlobalBean.getPrecioApuntaPartida());
						}
					}	
				}else if(msg.getCodigo() == 6){
					String estadoMensaje = (String) jsonPpal.get("ESTADO");
					if(estadoMensaje.equals("KO")){
						Toast.makeText(getContext(), "ERROR: " + jsonPpal.toString(), Toast.LENGTH_LONG).show();
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida, "TABLEROVIEW",
								"RENDIRSETASK", "RETORNO: " + jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						refrescaPartida(true);
					}else{
						// recibe con refresca partida
						refrescaPartida(true);	
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Toast.makeText(getContext(), "Error refrescando partida", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getContext(), "Error obteniendo datos", Toast.LENGTH_LONG).show();
			// primera carga no hay mensaje y necesitamos pedir el refresca para poder continuar
			// (asked again a second later, dealing if the failed request was to deal)
			if(msg != null && msg.getCodigo() == 0){
				postDelayed(new Runnable() {
					public void run() {
						refrescaPartida(refrescaPartidaReparte);
					}
				}, 1000);
			}
		}
		
	}	


	public void enviaRendirse(){
		JSONAsyncTask jsonTask = new JSONAsyncTask((Activity) getContext(), GlobalBean.getUriGameServlet(), 6, getParamsRendirse());
		jsonTask.setOnMensageListener(this);
		jsonTask.execute("");
	}
	
	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	@Override
	public void finalPartida(final int tipo_cante) {
		if(partida.esFinal()){
			// When the local player won, or tipo_cante is 130, a background thread refreshes once
			// per second for as long as estado stays 2. It stops when a refresh changes estado or
			// the screen is destroyed.
			if(partida.getGanadorPartida() == 0 || tipo_cante == 130){
				Thread t = new Thread(){
					@Override
					public void run(){
						while(estado == 2 && !cont.isDestroyed()){
							try {
								sleep(1000);
								refrescaPartida(false);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				t.start();
			}	
			// The points obtained by the local player are added to that player's stored total for
			// the current player count.
			GlobalBean.getUsuario().setPuntosXj(GlobalBean.getUsuario().getPuntosXj(partida.getNUM_JUG()) + partida.getPuntosObtenidos(0), partida.getNUM_JUG());
		}
	}


}
