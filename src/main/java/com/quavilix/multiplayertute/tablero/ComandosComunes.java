/*
 * Routes two kinds of incoming text to the card-game screens: replies to the online board's own
 * requests (ejecutaComando) and push messages (ejecutaComandoGCM). Both drop everything up to the
 * first "|" and split the rest on "|". Replies are matched against the prefix constants in
 * ClienteComandos. Pushes are matched by a type field of CHAT, AS or PUBLI and, for AS, by a
 * numeric subtype. Push handling reads the activity references that GCMIntentService keeps in
 * static fields and picks one target in a fixed order: chat, online board, game list, any other
 * screen, else a system notification. Several board pushes first block in waitYourTurn until the
 * board's Partida reaches the expected state, and most then store their JSON in
 * Partida.lista_cartas before acting on it.
 */
package com.quavilix.multiplayertute.tablero;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.chat.ChatUtils;
import com.quavilix.multiplayertute.client.ClienteComandos;
import com.quavilix.multiplayertute.tablerooffline.PartidaThread;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.manager.MensajesManager;
import com.quavilix.multiplayertute.util.manager.ParametrosManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. The dispatchers and waitYourTurn are static, and all the state they touch lives
 * in the activities, in GlobalBean and in the board's Partida.
 */
public class ComandosComunes {
	/**
	 * Handles one reply for the online board act. The branches are tested in the order written and
	 * only the first prefix that matches runs, so a reply that matches none is ignored.
	 */
	public static void ejecutaComando(TableroOnlineActivity act, final String strCom){
		// If strCom has no "|", indexOf gives -1 and -1 + 1 = 0, so the whole string becomes the
		// payload.
		String ret = strCom.substring(strCom.indexOf("|")+1);
		GlobalBean.d("Cadena cortada:"+ret);
		// Only the refrescaOK and robaOK failure paths assign this. Every other branch hands it to
		// ErrorBean unchanged.
		String id_partida="";
		if(strCom.startsWith(ClienteComandos.refrescaOK)){	
			
			// Only the field count and the first field are tested on this split. ParametrosManager
			// then gets the name list and the raw payload, and values are read from it by name.
			String[] lista = ret.split("\\|");
			
			
			// A reply counts as good when it has more than five fields and its first field,
			// trimmed, is not "KO". For example, "KO|x|y|z|w|v" goes to the report even though it
			// has six fields.
			if (lista.length > 5 && !lista[0].trim().equals("KO")) {				
				String lista_params = "ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR";						
				
				ParametrosManager parMgr = new ParametrosManager(lista_params, ret);		
				
				// CARTAS2 is only printed to the console. No other value is read from parMgr in
				// this branch.
				System.out.println("Cadena cartas2: " + parMgr.get("CARTAS2"));
				// A good refresh clears the board view's refrescaPartidaReparte flag. The AS
				// surrender and expiry pushes set it to true before their own rebuild.
				act.getTableroview().refrescaPartidaReparte = false;
			}
			else{
				
				// The lookup is wrapped in a try so that a payload ParametrosManager cannot handle
				// still reaches the error report below, with id_partida left unchanged.
				try {
					String lista_params = "ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR";
					id_partida = new ParametrosManager(lista_params, ret).get("ID_PARTIDA");
				} catch (Exception e) {					
					e.printStackTrace();
				}			
				
				// The failure is reported on its own ErrorHilo thread with the payload and the
				// current stack. The robaOK failure path below uses the same two labels.
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ENVIAMOVIMIENTOTASK",
						"RETORNO: "+ret,Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();	
			}
			
			
			
		}else if(strCom.startsWith(ClienteComandos.robaOK)){
					// A draw reply gets the same good-reply test as a refresh. Its name list has
					// one extra entry, ID_PERFIL.
					System.out.println("Cadena ROBAOK");		
			String[] lista = ret.split("\\|");		
			if (lista.length > 5 && !lista[0].trim().equals("KO")) {				
				String lista_params = "ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR|ID_PERFIL";
				ParametrosManager parMgr = new ParametrosManager(lista_params, ret);
				// After a good draw, board button 4 is disabled and the reparte flag is cleared.
				act.getTableroview().getPartida().botones[4].setEnable(false);
				act.getTableroview().refrescaPartidaReparte = false;
			}else{			
				
				String lista_params = "ID_PARTIDA|IS_TURNO|JUGADA|IS_MANO|LAST_UPDATE|LOGIN|ESTADO|CARTAS0|CARTAS1|CARTAS2|NECESITAROBAR0|NECESITAROBAR1|CONT|GANABAZA0|GANABAZA1|NOMBRE|APELLIDO1|APELLIDO2|PAIS|PUNTOS|ID|TIME|PUNTOS_USU|PUNTOS_OPO|IDFACEBOOK|NOREADMSJ|NUMJUGADAS|TIEMPOMOVIMIENTO|SEGUNDOS|PUNTOS_OBT|ASISTIR";
				// Unlike the refresh path, this lookup has no surrounding try.
				id_partida = new ParametrosManager(lista_params, ret).get("ID_PARTIDA");
				
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"TABLEROVIEW","ENVIAMOVIMIENTOTASK",
						"RETORNO: "+ret,Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();				
			}
		}else if(strCom.startsWith(ClienteComandos.refrescaKO)){
			// The flag is cleared before the new refresh. A NullPointerException raised while
			// getting the view or inside refrescaPartida(false) is reported instead of thrown.
			act.getTableroview().refrescaPartidaReparte = false;
			try{
				act.getTableroview().refrescaPartida(false);
			}catch(NullPointerException e){
				ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"COMANDOSCOMUNES","refrescaKO",
						e.getMessage(),Arrays.toString(Thread.currentThread().getStackTrace())));
				errMgr.start();
			}
			 
		}else if(strCom.startsWith(ClienteComandos.cantaACK)){
			// The ack's first "|" field is a JSON object.
			String[] lista = ret.split("\\|");	
			try {					
				JSONObject jsonPpal = new JSONObject(lista[0]);
				// ESTADO "KO" reports the whole JSON and asks the board for a full refresh with
				// true.
				if(((String)jsonPpal.get("ESTADO")).equals("KO")){
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"COMANDOSCOMUNES","ejecutaComando.cantaACK",
							" "+jsonPpal.toString(),Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
					act.getTableroview().refrescaPartida(true);
				}else{
					// Otherwise PARTIDA.SEGUNDOS is passed to refrescaTiempo.
					JSONObject partida = (JSONObject) jsonPpal.get("PARTIDA");
					act.getTableroview().refrescaTiempo(partida.getInt("SEGUNDOS"));
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
		}else if(strCom.startsWith(ClienteComandos.intercambiaACK)){
			// Same handling as the cantaACK branch above; only the report label differs.
			String[] lista = ret.split("\\|");	
			try {					
				JSONObject jsonPpal = new JSONObject(lista[0]);
				if(((String)jsonPpal.get("ESTADO")).equals("KO")){
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"COMANDOSCOMUNES","ejecutaComando.DESCARTAACK",
							" "+jsonPpal.toString(),Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();
					act.getTableroview().refrescaPartida(true);
				}else{
					JSONObject partida = (JSONObject) jsonPpal.get("PARTIDA");
					act.getTableroview().refrescaTiempo(partida.getInt("SEGUNDOS"));
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else if(strCom.startsWith(ClienteComandos.juegaACK)){
			String[] lista = ret.split("\\|");	
			try {					
				// PARTIDA is read before ESTADO is tested. A reply without PARTIDA therefore
				// throws JSONException, which is only printed, even when ESTADO is "KO".
				JSONObject jsonPpal = new JSONObject(lista[0]);
				String estado = (String)jsonPpal.get("ESTADO");
				
				JSONObject partida = (JSONObject) jsonPpal.get("PARTIDA");
				if(estado.equals("KO")){
					// With PARTIDA present, its UUID labels the report for a "KO" reply.
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(partida.getString("UUID"),"COMANDOSCOMUNES","ejecutaComando.JUEGAACK",
							" "+jsonPpal.toString(),Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();	
					act.getTableroview().refrescaPartida(true);
				
				}
				else if(!act.getTableroview().getPartida().isAllCartasCentroNotNull()){
					
					act.getTableroview().refrescaTiempo(partida.getInt("SEGUNDOS"));
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			
		}else if(strCom.startsWith(ClienteComandos.refrescaTiempoACK)){
			// Same "KO" handling as the other acks.
			String[] lista = ret.split("\\|");	
			try{
				JSONObject jsonPpal = new JSONObject(lista[0]);
				if(((String)jsonPpal.get("ESTADO")).equals("KO")){ 
					
					ErrorHilo errMgr = new ErrorHilo(new ErrorBean(id_partida,"COMANDOSCOMUNES","REFRESCATIEMPO",
							" "+jsonPpal.toString(),Arrays.toString(Thread.currentThread().getStackTrace())));
					errMgr.start();	
					act.getTableroview().refrescaPartida(true);
				
				}else{								
									
					// Unlike the other acks, the seconds come from the top-level ESTADO_MENSAJE
					// value, not from PARTIDA.SEGUNDOS.
					int segundos = jsonPpal.getInt("ESTADO_MENSAJE");				
				
					act.getTableroview().refrescaTiempo(segundos);
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
	}
	
	
	 
	/**
	 * Handles one push message. Work that touches a screen is posted through that activity's
	 * runOnUiThread. Database writes and system notifications on the no-screen paths run on the
	 * calling thread. Each routing check reads the static GCMIntentService fields as they are at
	 * that moment.
	 */
	public static void ejecutaComandoGCM(final Context act, String msg){
		String ret = msg.substring(msg.indexOf("|")+1);
		GlobalBean.d("Cliente llega: "+msg);
		// String.split drops trailing empty strings. A field meant to be empty, such as the CHAT
		// game id, therefore survives only when a later field follows it; otherwise indexing it
		// throws ArrayIndexOutOfBoundsException.
		final String[] msg_split =  ret.split("\\|");				
		
		// Resources come from the passed Context, so texts can be built even when no activity is
		// registered.
		final Resources res = act.getResources();	
		
		GlobalBean.d("GCMTest Mensaje: "+msg);
		
		// CHAT fields are [1] the sender's user id, [2] the text, [3] the game id (empty for a
		// private message) and [4] a number for the chat notification. Only length > 1 is checked
		// here, so [3] must also be present.
		if(msg_split[0].trim().equals("CHAT")){
			if(msg_split.length > 1){
				
				// Only the first screen found, in the order chat, online board, list, receives the
				// message.
				if(GCMIntentService.chat_activity != null){
					GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
						public void run() {
							// For a game message, the loop looks for the sender's seat 0 to 3 in
							// GlobalBean. If no seat matches, the loop ends with posicion at 4.
							if(!msg_split[3].equals("")){
								int posicion=0;
								for (posicion = 0; posicion < 4; posicion++) {
									if (GlobalBean.getUsuario(posicion) != null && GlobalBean.getUsuario(posicion).getId() == Integer.valueOf(msg_split[1])) {
										
										break;
									}
								}
								// The message is shown live only when the open chat belongs to
								// this same game. Otherwise it is stored in the history for that
								// game with position 1.
								if(GCMIntentService.chat_activity.getPartida() !=null && GCMIntentService.chat_activity.getPartida().equals(msg_split[3])){
									GCMIntentService.chat_activity.addItem(posicion ,msg_split[2]);
									// clean runs right after each live addition.
									GCMIntentService.chat_activity.clean();
								}else{									
									ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, msg_split[3], 0, true);	
								}							
								
							}else{
								// A private message is shown live, at position 1, only when it
								// comes from the current opponent and the chat screen is not tied
								// to a game (getPartida is null). Otherwise it is stored under the
								// sender's id.
								if(GlobalBean.getOponente().getId() == Integer.valueOf(msg_split[1]) && GCMIntentService.chat_activity.getPartida()==null){
									GCMIntentService.chat_activity.addItem(1, msg_split[2]);
								}else{
									ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, null, Integer.valueOf(msg_split[1]), false);
								}
								
							}
								
						}
					});	
					
				}
				else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
					
					GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {			
						public void run() {
							
							// With the online board open, a private message is only stored, never
							// shown.
							if(msg_split[3].equals("")){
								ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, null, Integer.valueOf(msg_split[1]), false);
								
							}else{
								// A message for the board's own game is stored under the sender's
								// seat and raises the board's new-message count. A message for
								// another game is stored with position 1.
								if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getId_partida().equals(msg_split[3])){
									int posicion=0;
									for (posicion = 0; posicion < 4; posicion++) {
										// The seat lookup works as in the chat-screen loop: an
										// unmatched sender leaves posicion at 4.
										if (GlobalBean.getUsuario(posicion).getId() == Integer.valueOf(msg_split[1])) {										
											break;
										}
									}							
									ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], posicion, msg_split[3], 0, true);										
									((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().plusNewChatMsj();
								}else{
									ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, msg_split[3], 0, true);	
									
								}
							}
								
						}
					});	 
					
				}
				else if(GCMIntentService.listar_activity != null){
					
					GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
						public void run() {
							
							// The list screen stores the message the same way, then reloads both
							// the game list and the friends list.
							if(msg_split[3].equals("")){
								ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, null, Integer.valueOf(msg_split[1]), false);
							}else{
								ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, msg_split[3], 0, true);	
								
							}
							GCMIntentService.listar_activity.refrescaLista(true);
							GCMIntentService.listar_activity.refrescaListaAmigos();
								
						}
					});	 
					
				}
				else{
					// With no chat, board or list screen, the message is stored immediately on
					// this thread before any alert is shown.
					if(msg_split[3].equals("")){
						ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, null, Integer.valueOf(msg_split[1]), false);
					}else{
						ChatUtils.insertRecordChatHistoryDB(act,msg_split[2], 1, msg_split[3], 0, true);	
						
					}
					
					if(GCMIntentService.other_activity != null){
						// When some other screen is open, the alert is a short toast built from
						// string resources; the message text itself is not shown.
						GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
							public void run() {
								Toast.makeText(GCMIntentService.other_activity, GCMIntentService.other_activity.getResources().getString(R.string.chat_label)+": "+GCMIntentService.other_activity.getResources().getString(R.string.mm_mensajessinleer), Toast.LENGTH_SHORT).show();
									
							}
						});
					}else{
						// With no screen at all, a system chat notification shows the text and
						// receives Integer.valueOf of field [4], which must therefore be numeric.
						MensajesManager.mostrarChatNotificacion(act, msg_split[2], res.getString(R.string.app_name)+" "+res.getString(R.string.chat_label), Integer.valueOf(msg_split[4]));
					}
					
				}
			}
		}else	
		if(msg_split[0].trim().equals("AS")){
			// Integer.valueOf throws NumberFormatException on a non-numeric subtype, and the
			// exception leaves the method. Subtype 8 and any unlisted value fall to default.
			switch(Integer.valueOf(msg_split[1])){
				case 0: //notificacion de encolado			
					
							// This is the routing most subtypes share. Only when neither chat nor
							// board is open, the list screen reloads; without a list, another open
							// screen gets a toast; with no screen, a system notification that
							// opens TuteActivity is shown. With chat or board open, this subtype
							// does nothing.
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}else{
									if(GCMIntentService.other_activity != null){
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, msg_split[2]+" "+GCMIntentService.other_activity.getResources().getString(R.string.notify_initgame), Toast.LENGTH_SHORT).show();
													
											}
										});	
									}else{
										// The notification text is field [2] followed by the
										// resource text.
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, msg_split[2]+" "+res.getString(R.string.notify_initgame), res.getString(R.string.app_name), notificationIntent);
									}
								}
							}		
							
					break;
				case 1: //notificacion de aceptacion	
					if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
						if(GCMIntentService.listar_activity != null){
							GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
								public void run() {
									GCMIntentService.listar_activity.refrescaLista(true);
										
								}
							});	
						}else{
							String cadena;
							// Field [2] equal to "true" picks the accept text; any other value
							// picks the reject text. Field [3] goes in front.
							if(msg_split[2].equals("true")){
								cadena = msg_split[3]+" "+res.getString(R.string.notify_acceptgame);
							}else{
								cadena = msg_split[3]+" "+res.getString(R.string.notify_rechazagame);
							}
							if(GCMIntentService.other_activity != null){
								final String s=cadena;
								GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
									public void run() {
										Toast.makeText(GCMIntentService.other_activity, s, Toast.LENGTH_SHORT).show();
											
									}
								});	
							}else{
								Intent notificationIntent = new Intent(act, TuteActivity.class);
								MensajesManager.mostrarNotificacion(act, cadena, res.getString(R.string.app_name), notificationIntent);
							}
						}
					}
					break;
				case 2: //notificacion de caducada					
					try {
						// The JSON must hold ERES_TU and NOMBRE. Every other key used below is
						// read only on the board path.
						final JSONObject params = new JSONObject(msg_split[2]);
						String cadena;
						// ERES_TU picks between two texts here and, on the board, between two
						// reactions.
						if(params.getBoolean("ERES_TU")){
							cadena = res.getString(R.string.notify_expiregame)+" "+params.getString("NOMBRE").trim();
						}else{
							cadena = res.getString(R.string.notify_a)+" "+params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_expiregame_other);
						}
						if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
							if(GCMIntentService.listar_activity != null){
								GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
									public void run() {
										GCMIntentService.listar_activity.refrescaLista(true);
											
									}
								});	
							}else{
								if(GCMIntentService.other_activity != null){
									final String s=cadena;
									GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
										public void run() {
											Toast.makeText(GCMIntentService.other_activity, s, Toast.LENGTH_SHORT).show();
												
										}
									});	
								}else{
									Intent notificationIntent = new Intent(act, TuteActivity.class);
									MensajesManager.mostrarNotificacion(act, cadena, res.getString(R.string.app_name), notificationIntent);
								}
							}
						}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){//Si estoy en el tablero
	
							// Only the online board takes it; with just the chat open (no board) or
							// the offline board, nothing is done.
							if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
								if(GCMIntentService.chat_activity != null){
									final String c=cadena;
									GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
										public void run() {
											// Position 5 is used for lines added by the system
											// rather than by a player, as in every case that adds
											// text to the chat.
											GCMIntentService.chat_activity.addItem(5, c);
												
										}
									});	
								}
								if(GCMIntentService.post_activity!=null){
									// post_activity is finished from this thread, before the board
									// update is posted.
									GCMIntentService.post_activity.finish();
								}
								
								GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {			
									public void run() {
										// The Runnable runs later on the UI thread, so the static
										// board reference is checked again here.
										if(GCMIntentService.tablero_activity!=null){
											try {
												
												if(params.getBoolean("ERES_TU")){													
													((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().openTransparentActivity(8, 0,false);													
												}else{
													// When not ERES_TU, the JSON must also hold USUARIOS
													// and PARTIDA. The board is rebuilt from them with
													// the reparte flag set first.
													JSONArray usuarios = params.getJSONArray("USUARIOS");							
													JSONObject partida = (JSONObject) params.get("PARTIDA");	
													
													((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartidaReparte = true;													
													((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartida(partida, usuarios);												 
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
										
							}
							
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					break;
				case 3: //notificacion de juego iniciado
					try {
						// The JSON must hold NOMBRE, and for the open game also ID_PARTIDA and
						// ID_JUGADOR. On the board it becomes the card list the move thread reads.
						final JSONObject params = new JSONObject(msg_split[2]);			
						final String cadena2 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_gameby)+" ";
						if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
							if(GCMIntentService.listar_activity != null){
								GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
									public void run() {
										GCMIntentService.listar_activity.refrescaLista(true);
											
									}
								});	
							}else{
								if(GCMIntentService.other_activity != null){							
									GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
										public void run() {
											Toast.makeText(GCMIntentService.other_activity, cadena2, Toast.LENGTH_SHORT).show();												
										}
									});	
								}else{
									Intent notificationIntent = new Intent(act, TuteActivity.class);
									MensajesManager.mostrarNotificacion(act, cadena2, res.getString(R.string.app_name),notificationIntent);
								}
							}
						}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
							try{
								// Every exception from here to the end of this block is reported
								// with the raw JSON and the stack trace rather than printed; this
								// includes a NullPointerException from getTableroview.
								if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
									if(GCMIntentService.chat_activity != null){
										
										GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
											public void run() {
												try{
													// A NullPointerException while adding the chat line
													// is reported with the fixed game label "N/A".
													GCMIntentService.chat_activity.addItem(5, cadena2);
												}catch(NullPointerException e){
													ErrorHilo errMgr = new ErrorHilo(new ErrorBean("N/A","GCMIntentService","case 3",
															msg_split[2]+" "+cadena2,Log.getStackTraceString(e)));
													errMgr.start();
												}
												
											}
										});	
									}
									if(GCMIntentService.post_activity!=null){
										GCMIntentService.post_activity.finish();
									}
									// The result of waitYourTurn is not used here. After a
									// timeout, the card list is still replaced and a TIPO_MOVER
									// thread is still started.
									new Runnable() {			
										public void run() {
											if(GCMIntentService.tablero_activity!=null){
												Partida partida = ((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getPartida();
												try {
													ComandosComunes.waitYourTurn(partida,params.getInt("ID_JUGADOR"),3);
													// lista_cartas is assigned before p_thread is
													// created and started, so the new thread reads this
													// push's JSON.
													partida.lista_cartas = params;
													partida.p_thread = new PartidaThread(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview(),PartidaThread.TIPO_MOVER,0);
													partida.p_thread.start(); 
												} catch (JSONException e) {
													e.printStackTrace();
												}
												
											}
										}
									}.run();
								
								}
							}catch(Exception e){
								// The report carries the game label "0" instead of a game id.
								ErrorHilo errMgr;
								if(msg_split[2]!=null){
									errMgr = new ErrorHilo(new ErrorBean("0","GCMIntentService","case 3",
										msg_split[2]+" "+cadena2,Log.getStackTraceString(e)));
								}else{
									errMgr = new ErrorHilo(new ErrorBean("0","GCMIntentService","case 3",
											"null",Log.getStackTraceString(e)));
								}
								errMgr.start();
								
							}						
							
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					
					
					break;
				case 4: //notificacion de se han rendido
					try {
						final JSONObject params4 = new JSONObject(msg_split[2]);
						// The text starts with "!" and is followed by NOMBRE.
						final String cadena3 = "!"+params4.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_seharendido);
						if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
							if(GCMIntentService.listar_activity != null){
								GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
									public void run() {
										GCMIntentService.listar_activity.refrescaLista(true);
											
									}
								});	
							}else{
								if(GCMIntentService.other_activity != null){
									
									GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
										public void run() {
											Toast.makeText(GCMIntentService.other_activity, cadena3, Toast.LENGTH_SHORT).show();
												
										}
									});	
								}else{
									Intent notificationIntent = new Intent(act, TuteActivity.class);
									MensajesManager.mostrarNotificacion(act, cadena3, res.getString(R.string.app_name), notificationIntent);
								}
							}
						}
						else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
							// For the open game, surrender follows the same steps as non-ERES_TU
							// expiry: chat line at position 5, post screen closed, board rebuilt
							// with the reparte flag set.
							if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params4.getString("ID_PARTIDA"))){	
								if(GCMIntentService.chat_activity != null){
									GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.chat_activity.addItem(5, cadena3);												
										}
									});	
								}if(GCMIntentService.post_activity!=null){
									GCMIntentService.post_activity.finish();
								}
								
								GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {			
									public void run() {
										try {
											JSONArray usuarios = params4.getJSONArray("USUARIOS");							
											JSONObject partida = (JSONObject) params4.get("PARTIDA");
											
											((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartidaReparte = true;
											((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartida(partida, usuarios);											
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					
					
					
						break;
					case 5: //notificacion de caducada
						
						// Nothing happens while chat or board is open. The JSON is parsed only on
						// the toast and notification path, so the list reload does not depend on
						// valid JSON.
						if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
							if(GCMIntentService.listar_activity != null){
								GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
									public void run() {
										GCMIntentService.listar_activity.refrescaLista(true);
											
									}
								});	
							}else{
								try {
									JSONObject params = new JSONObject(msg_split[2]);
									String cadena4;
									// ERES_TU gives the bare trimmed text; otherwise NOMBRE is
									// appended.
									if(params.getBoolean("ERES_TU")){
										cadena4 = res.getString(R.string.notify_tehacaducado).trim();
									}else{
										cadena4 = res.getString(R.string.notify_tehacaducado)+" "+params.getString("NOMBRE").trim();
									}
									
									if(GCMIntentService.other_activity != null){
										final String s=cadena4;
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, s, Toast.LENGTH_SHORT).show();
													
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena4, res.getString(R.string.app_name), notificationIntent);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								
							}
						}
								
						break;
					case 6: //notificacion de un usuario apuntado
							
						
						try {
							// The JSON must hold ESTADO, NUM_JUG and ID_PARTIDA. The inline
							// comments mark ESTADO 2 as the state in which the game is to start.
							final String mensaje = msg;							
							final JSONObject params = new JSONObject(msg_split[2]);
							final int estado = params.getInt("ESTADO");
							final int NUM_JUG = params.getInt("NUM_JUG");
							final String id_partida = params.getString("ID_PARTIDA");
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											if(estado==2){//en estado toca empezar 
												
												// Players are loaded into ImageUtil before
												// openTablero. A NullPointerException from opening
												// is reported and the list is reloaded instead.
												ImageUtil.cargaJugadores(id_partida, NUM_JUG, params);
												try{
													ImageUtil.openTablero(GCMIntentService.listar_activity, id_partida, NUM_JUG);
												}catch(NullPointerException e){
													ErrorHilo errMgr = new ErrorHilo(new ErrorBean("No hay garantias","ComandosComunes","Case 6",
															mensaje, Arrays.toString(Thread.currentThread().getStackTrace())));
													errMgr.start();
													GCMIntentService.listar_activity.refrescaLista(true);
												}											
											}else{
												GCMIntentService.listar_activity.refrescaLista(true);
											}											
										}
									});	
								}else{
									String cadena11;
									// Without a list screen, ESTADO still picks the text. On
									// another open screen, ESTADO 2 opens the board directly, and
									// errors there are only printed; the system notification shows
									// only the text.
									if(estado==2){//en estado toca empezar 
										cadena11 = params.getString("NOMBRE").trim()+" "+ res.getString(R.string.notify_apuntado_comienza);
									}else{
										cadena11 = params.getString("NOMBRE").trim()+" "+ res.getString(R.string.notify_apuntado);
									}
									
									if(GCMIntentService.other_activity != null){
										final String s=cadena11;
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												
												if(estado==2){//en estado toca empezar 
													
													try {
														ImageUtil.cargaJugadores(id_partida, NUM_JUG, params);
														ImageUtil.openTablero(GCMIntentService.other_activity, id_partida, NUM_JUG);
													} catch (Exception e) {
														
														e.printStackTrace();
													}											
												}else{
													Toast.makeText(GCMIntentService.other_activity, s, Toast.LENGTH_SHORT).show();
												}
												
													
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena11, res.getString(R.string.app_name), notificationIntent);
									}
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						
						
								
						break;
					case 7: //notificacion de partida terminada
						try {
							final JSONObject params = new JSONObject(msg_split[2]);
							// The text is the finish resource followed by NOMBRE.
							final String cadena5 = res.getString(R.string.notify_finalizo)+" "+params.getString("NOMBRE").trim();
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}else{
									if(GCMIntentService.other_activity != null){										
										
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, cadena5, Toast.LENGTH_SHORT).show();
													
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena5, res.getString(R.string.app_name), notificationIntent);
									}
								}
							}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){//Si estoy en el tablero					
								
								if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
									// For the board's own game, the chat and post screens are
									// finished directly from this thread before the rebuild is
									// posted.
									if(GCMIntentService.chat_activity != null)									
										GCMIntentService.chat_activity.finish();	
									if(GCMIntentService.post_activity!=null)
										GCMIntentService.post_activity.finish();
									
									GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {			
										public void run() {
											try {
												JSONArray usuarios = params.getJSONArray("USUARIOS");							
												JSONObject partida = (JSONObject) params.get("PARTIDA");
												
												((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartidaReparte = false;
												((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartida(partida, usuarios);											
												
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});	
						
								}
								
							}
						
								
						} catch (JSONException e1) {
							
							e1.printStackTrace();
						}												
									
							break;
					case 9: //notificacion de inicio en 15 min  
						   
						
								if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
									if(GCMIntentService.listar_activity != null){
										GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
											public void run() {
												GCMIntentService.listar_activity.refrescaLista(true);
													
											}
										});	
									}else{																						
										
										// The global dimension is set from the resources before
										// formateaHoras is called.
										GlobalBean.setDim(new Dimension(0,0,res));										
										// Field [3] must be an integer and is formatted by
										// formateaHoras. Field [2] is appended at the end of the
										// text.
										final String cadena7 = res.getString(R.string.notify_enn)+" "+GlobalBean.formateaHoras(Integer.valueOf(msg_split[3].trim()))+" "+res.getString(R.string.notify_en15min)+" "+msg_split[2];
										if(GCMIntentService.other_activity != null){
											
											GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
												public void run() {
													Toast.makeText(GCMIntentService.other_activity, cadena7, Toast.LENGTH_LONG).show();
														
												}
											});	
										}else{
											Intent notificationIntent = new Intent(act, TuteActivity.class);
											MensajesManager.mostrarNotificacion(act, cadena7, res.getString(R.string.app_name), notificationIntent);
										}
									}
								}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
									GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {
										public void run() {
											if(GCMIntentService.tablero_activity!=null){
												((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartida(false);
											}
										}
									});
								}
									
					   
					 
								
						break;
					case 10:
						
						
							
						try { 
							// Routing and chat line are the same as in case 3. On the board, the
							// posted Runnable waits for the draw state and only then stores the
							// cards, calls robaTodos and calls enviaRefrescaTiempo, in that order.
							final JSONObject params = new JSONObject(msg_split[2]);			
							final String cadena10 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_gameby)+" ";
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}else{
									if(GCMIntentService.other_activity != null){											
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, cadena10, Toast.LENGTH_SHORT).show();												
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena10, res.getString(R.string.app_name),notificationIntent);
									}
								}
							}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
								
								if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
									if(GCMIntentService.chat_activity != null){
										
										GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
											public void run() {
												GCMIntentService.chat_activity.addItem(5, cadena10);												
											}
										});	
									}
									if(GCMIntentService.post_activity!=null){
										GCMIntentService.post_activity.finish();
									}
									GCMIntentService.tablero_activity.runOnUiThread(new Runnable() {			
										public void run() {
											if(GCMIntentService.tablero_activity!=null){
												Partida partida = ((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getPartida();
												try {
													// If the wait times out, nothing is stored and
													// nothing is drawn.
													if(ComandosComunes.waitYourTurn(partida,params.getInt("ID_JUGADOR"),10)){
														partida.lista_cartas = params;
														partida.robaTodos();	
														partida.enviaRefrescaTiempo();
													}
																						
												} catch (JSONException e) {
													e.printStackTrace();
												} catch(NullPointerException e){
													((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().refrescaPartida(true);
													ErrorHilo errMgr = new ErrorHilo(new ErrorBean(partida.getUuid(),"ComandosComunes","Case 10",
															partida.getJSON().toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
													errMgr.start();
												}
												
											}
										}
									});
								
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
					 
						break;																		
					case 11: //Te toca jugar  
							
							
								
							try {
								final JSONObject params = new JSONObject(msg_split[2]);			
								// Same routing as case 10, but on the board it only waits: no card
								// list is stored and no thread is started.
								final String cadena10 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_gameby)+" ";
								if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
									if(GCMIntentService.listar_activity != null){
										GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
											public void run() {
												GCMIntentService.listar_activity.refrescaLista(true);
													
											}
										});	
									}else{
										if(GCMIntentService.other_activity != null){											
											GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
												public void run() {
													Toast.makeText(GCMIntentService.other_activity, cadena10, Toast.LENGTH_SHORT).show();												
												}
											});	
										}else{
											Intent notificationIntent = new Intent(act, TuteActivity.class);
											MensajesManager.mostrarNotificacion(act, cadena10, res.getString(R.string.app_name),notificationIntent);
										}
									}
								}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
									
									if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
										if(GCMIntentService.chat_activity != null){
											
											GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
												public void run() {
													GCMIntentService.chat_activity.addItem(5, cadena10);												
												}
											});	
										}
										if(GCMIntentService.post_activity!=null){
											GCMIntentService.post_activity.finish();
										}
										new Runnable() {			
											public void run() {
												if(GCMIntentService.tablero_activity!=null){
													Partida partida = ((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getPartida();
													try {
														ComandosComunes.waitYourTurn(partida,params.getInt("ID_JUGADOR"),11);
						
														
													} catch (JSONException e) {
														e.printStackTrace();
													}
													
												}
											}
										}.run();	
								
									}
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
						 
								break;		
								
					case 12:
								
									
								try {
									// Same as case 3, except that the thread started is
									// TIPO_INTERCAMBIA.
									final JSONObject params = new JSONObject(msg_split[2]);			
									final String cadena10 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_gameby)+" ";
									if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
										if(GCMIntentService.listar_activity != null){
											GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
												public void run() {
													GCMIntentService.listar_activity.refrescaLista(true);
														
												}
											});	
										}else{
											if(GCMIntentService.other_activity != null){											
												GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
													public void run() {
														Toast.makeText(GCMIntentService.other_activity, cadena10, Toast.LENGTH_SHORT).show();												
													}
												});	
											}else{
												Intent notificationIntent = new Intent(act, TuteActivity.class);
												MensajesManager.mostrarNotificacion(act, cadena10, res.getString(R.string.app_name),notificationIntent);
											}
										}
									}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
										
										if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
											if(GCMIntentService.chat_activity != null){
												
												GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
													public void run() {
														GCMIntentService.chat_activity.addItem(5, cadena10);												
													}
												});	
											}
											if(GCMIntentService.post_activity!=null){
												GCMIntentService.post_activity.finish();
											}
											new Runnable() {			
												public void run() {
													if(GCMIntentService.tablero_activity!=null){
														Partida partida = ((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getPartida();
														try {
															ComandosComunes.waitYourTurn(partida,params.getInt("ID_JUGADOR"),12);
															partida.lista_cartas = params;
															// The result of the wait is not used here either, so
															// the card list is replaced and the thread started
															// even after a timeout.
															partida.p_thread = new PartidaThread(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview(),PartidaThread.TIPO_INTERCAMBIA,0);
															partida.p_thread.start();
														} catch (JSONException e) {
															e.printStackTrace();
														}
														
													}
												}
											}.run();	
									
										}
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								
							 
									break;	
					case 13:
						try {
							// Same as case 3, except that the thread started is TIPO_CANTA.
							final JSONObject params = new JSONObject(msg_split[2]);			
							final String cadena10 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_gameby)+" ";
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}else{
									if(GCMIntentService.other_activity != null){											
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, cadena10, Toast.LENGTH_SHORT).show();												
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena10, res.getString(R.string.app_name),notificationIntent);
									}
								}
							}else if(GCMIntentService.tablero_activity instanceof TableroOnlineActivity){
								
								if(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getId_partida().equals(params.getString("ID_PARTIDA"))){
									if(GCMIntentService.chat_activity != null){
										
										GCMIntentService.chat_activity.runOnUiThread(new Runnable() {			
											public void run() {
												GCMIntentService.chat_activity.addItem(5, cadena10);												
											}
										});	
									}
									if(GCMIntentService.post_activity!=null){
										GCMIntentService.post_activity.finish();
									}
									new Runnable() {			
										public void run() {
											if(GCMIntentService.tablero_activity!=null){
												Partida partida = ((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview().getPartida();
												try {
													ComandosComunes.waitYourTurn(partida,params.getInt("ID_JUGADOR"),13);
													partida.lista_cartas = params;
													partida.p_thread = new PartidaThread(((TableroOnlineActivity) GCMIntentService.tablero_activity).getTableroview(),PartidaThread.TIPO_CANTA,0);
													partida.p_thread.start();
												} catch (JSONException e) {
													e.printStackTrace();
												}
												
											}
										}
									}.run();	
							
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
					 
								break;					
					case 14://cuando desapuntan
											
								
		
									
						try {
							// The JSON is parsed before routing, so malformed JSON also skips the
							// list reload. NOMBRE is read only when a text is needed.
							final JSONObject params = new JSONObject(msg_split[2]);			
							
							if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null){
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}else{
									final String cadena14 = params.getString("NOMBRE").trim()+" "+res.getString(R.string.notify_desapuntado);
									if(GCMIntentService.other_activity != null){											
										GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
											public void run() {
												Toast.makeText(GCMIntentService.other_activity, cadena14, Toast.LENGTH_SHORT).show();												
											}
										});	
									}else{
										Intent notificationIntent = new Intent(act, TuteActivity.class);
										MensajesManager.mostrarNotificacion(act, cadena14, res.getString(R.string.app_name),notificationIntent);
									}
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						
						
								break;	
					case 99://notificacion de que te han regalado coins	
								
								// With no registered screen at all, only the notification shows
								// and the local coin count is left unchanged. With any screen
								// registered, 20 coins are added to the current user instead.
								if(GCMIntentService.chat_activity == null && GCMIntentService.tablero_activity == null && GCMIntentService.listar_activity==null && GCMIntentService.other_activity==null){
										
									Intent notificationIntent = new Intent(act, TuteActivity.class);
									MensajesManager.mostrarNotificacion(act, msg_split[2], res.getString(R.string.app_name), notificationIntent);
										
								}else{
									GlobalBean.getUsuario().getBilling().incrementaCoins(20);  
									
								}
								// The list reload and the toast are independent ifs, so both can
								// happen for the same push.
								if(GCMIntentService.listar_activity != null){
									GCMIntentService.listar_activity.runOnUiThread(new Runnable() {			
										public void run() {
											GCMIntentService.listar_activity.refrescaLista(true);
												
										}
									});	
								}
								if(GCMIntentService.other_activity != null){	
									
									GCMIntentService.other_activity.runOnUiThread(new Runnable() {			
										public void run() {
											Toast.makeText(GCMIntentService.other_activity,msg_split[2], Toast.LENGTH_SHORT).show();
												
										}
									});	
								}
								
					 
								break;	
					default:
						
						
						// Any other subtype shows field [2] as a system notification, whatever
						// screen is open.
						Intent notificationIntent = new Intent(act, TuteActivity.class);
						MensajesManager.mostrarNotificacion(act, msg_split[2], res.getString(R.string.app_name), notificationIntent);
						
						break;
				}
			
			}else if(msg_split[0].trim().equals("PUBLI")){				
				// PUBLI passes fields [1] to [3] to mostrarPubliNotificacion. Any other type is
				// ignored.
				MensajesManager.mostrarPubliNotificacion(act, msg_split[1], msg_split[2], msg_split[3]);
			}
	
	}
	/**
	 * Maps a user id to seat 1, 2 or 3 by comparing against GlobalBean users in that order; the
	 * first match wins. Seat 0 is never compared, so its id, like an unknown one, gives -1. Each
	 * user compared before the match must be non-null.
	 */
	private static int getPosicionById(int id){
		int ret= -1;
		if(id==GlobalBean.getUsuario(1).getId()){
			ret=1;
		}else if(id==GlobalBean.getUsuario(2).getId()){
			ret=2;
		}else if(id==GlobalBean.getUsuario(3).getId()){
			ret=3;
		}
				
		return ret;
	}
	/**
	 * Polls every 400 ms, up to 12 tries (about 4.8 s), for the board to reach the state the
	 * notification expects; on timeout it logs through ErrorHilo and returns false. It blocks the
	 * calling thread. Cases 3, 11, 12 and 13 run it on the thread that handles the push (the push
	 * service's or the socket's), one push after another, each once the play thread started for
	 * the push before has ended. Case 10 runs it inside runOnUiThread, so no board refresh on the
	 * UI thread can end its wait while the play thread still scores the trick; there the UI
	 * thread sleeps until the trick is complete.
	 */
	private static boolean waitYourTurn(Partida partida,int id_jugador,int numcase){
		// count holds completed sleeps only. An interrupted sleep throws before the increment, so
		// it does not use up a try.
		int count=0;
		boolean ret = true;
		if(numcase==10){
			// Both conditions must hold together. If they already hold on entry, the method
			// returns true without sleeping.
			while(!partida.isWaitingRoba || !partida.isAllCartasCentroNotNull()){
				try {
					Thread.sleep(400);
					count+=1;
					if(count>=12){ 
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(partida.getUuid(),"ComandosComunes","Case "+numcase,"ROMPO EL BUCLE isWaitingRoba->"+partida.isWaitingRoba,
									Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();
						return false;
					}
						
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return ret;
		}else{
			// A seat of -1 matches the turn only if getTurno returns -1; in any other case the
			// loop can end only by timeout.
			int posicion = getPosicionById(id_jugador);
			// Other cases first let the play thread of the previous push end, as it reads the
			// card list that this push replaces.
			if(partida.p_thread != null){
				try {
					partida.p_thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Then they wait until it is that player's turn and no draw is pending.
			while(posicion!=partida.getTurno()|| partida.isWaitingRoba){
				try {
					Thread.sleep(400);
					count+=1;
					// The report records the wanted seat, the current turn and the mano, so a
					// stuck wait can be traced.
					if(count >=12){ 
						ErrorHilo errMgr = new ErrorHilo(new ErrorBean(partida.getUuid(),"ComandosComunes","Case "+numcase,
								"ROMPO EL BUCLE isWaitingRoba->"+partida.isWaitingRoba+" ID:"+posicion+" TURNO:"+partida.getTurno()+" MANO"+partida.getMano(),
								Arrays.toString(Thread.currentThread().getStackTrace())));
						errMgr.start();	
						ret = false;	
						return ret;
						
					}
					
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns true when seat id comes strictly after seat turno in playing order counted from
	 * mano. For example, with 4 players and mano 2: id 1 gives 3 and turno 3 gives 1; since 3 > 1
	 * the result is true. Equal seats give false.
	 */
	private boolean esMayorTurno(int id,int turno, int mano,int num_jug){
		
		boolean ret=true;
		if(turnoRelativo(id,mano,num_jug)<= turnoRelativo(turno,mano,num_jug)){
			ret=false;
		}
		return ret;
	}
	
	/**
	 * Counts how many places turno is after mano, going forward around num_jug seats; both are
	 * expected in 0 to num_jug-1. With num_jug 4 and mano 3: turno 3 gives 0, turno 0 gives 0+4-3
	 * = 1, and turno 2 gives 2+4-3 = 3.
	 */
	public int turnoRelativo(int turno, int mano, int num_jug) {
		int ret=0;
		if (turno >= mano) {
			ret = turno - mano;
		} else {
			ret = turno + num_jug - mano;
		}
		return ret;
	}

}
