/*
 * Turns a list of game tables, each a string-keyed map from the server, into list rows and reacts
 * when a row is tapped. getView fills one recycled row per map: a placeholder layout for a null
 * map or one marked VACIO = TRUE, otherwise up to four seats with names, scores, flags, category
 * icons and avatars, plus a result line, a time line and an unread-message badge. onItemClick
 * starts table creation, starts a random game, opens the board, or, for tables in state 7, shows a
 * popup whose chosen action is posted through JSONAsyncTask. The reply arrives in
 * notifyAsyncTaskMessage, which shows dialogs or toasts, adjusts coins and asks the hosting
 * TuteActivity to reload the list.
 */
package com.quavilix.multiplayertute.util.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.TuteActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.tablero.Partida;
import com.quavilix.multiplayertute.tienda.TiendaActivity;
import com.quavilix.multiplayertute.util.ConnectionException;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.JSONAsyncTask;
import com.quavilix.multiplayertute.util.JSONAsyncTaskMessage;
import com.quavilix.multiplayertute.util.OnAsyncTaskMessage;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.AdManager;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.ConfiguracionManager;
import com.quavilix.multiplayertute.util.manager.ConnectionManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;
import com.quavilix.multiplayertute.util.thread.ErrorBean;
import com.quavilix.multiplayertute.util.thread.ErrorHilo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One instance is the list's adapter, its item-click listener and the listener for the JSON tasks
 * it starts, so the position handed to onItemClick indexes the same data list that getView renders
 * and getCount sizes.
 */
public class MesasAbiertasAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, OnAsyncTaskMessage {
    /**
     * Used to inflate rows, read strings, build dialogs and popups, and, in onItemClick and
     * notifyAsyncTaskMessage, cast to TuteActivity; a host of any other class makes those casts
     * throw ClassCastException.
     */
    private Activity activity;
    /**
     * Held by reference, not copied, so the row count and contents follow whatever the caller puts
     * in this list. An entry may be null: getView then draws the placeholder row and onItemClick
     * opens table creation.
     */
    private List<HashMap<String, String>> data;
    /**
     * Static, so it is shared by every instance of the adapter; each constructor call replaces it
     * with the inflater of the newest activity.
     */
    private static LayoutInflater inflater=null;
    /**
     * Built on the application context rather than on the activity; pintaImagen routes every
     * remote avatar through it.
     */
    public ImageLoader imageLoader;
    
    /**
     * Supplies, through getRes(), the Resources used for the result texts and most of the
     * time-line texts in getView.
     */
    public Dimension dim;
    private Resources res;
	/**
	 * Only the success branch of notifyAsyncTaskMessage assigns this field, so the timer it
	 * schedules can dismiss that dialog later; the KO branches declare local dialogs with the same
	 * name that shadow it.
	 */
	AlertDialog alertDialog;
    
    /**
     * Takes no copy of the list; the inflater and image loader are created here once per adapter
     * instead of once per row.
     */
    public MesasAbiertasAdapter(Activity a, List<HashMap<String, String>> d, Dimension dimen) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        dim=dimen;
        res=activity.getResources();
    }
 
    public int getCount() {
        return data.size();
    }
 
    public Object getItem(int position) {
        return data.get(position);
    }
 
    /**
     * The id is the position itself, so ids are not stable when entries are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Picks one avatar source per seat. A profile id that is non-null and neither "0" nor "null"
     * loads GlobalBean's profile image URL plus "/p/" plus that id. A profile id of exactly "0"
     * falls back to Facebook's square picture for idF, or for "0" when idF is null or "0". A null
     * or "null" profile id shows the local no-user drawable. Example: idP "0" and idF "123" load
     * the square picture for "123".
     */
    public void pintaImagen(String idP, String idF, ImageView img) {
		if (idP!=null && !"0".equals(idP) && !"null".equals(idP)) {
			String idIm = GlobalBean.getUrlImagenesPerfil()+"/p/"+idP;
	    	imageLoader.DisplayImage(idIm, img);
	    } else if (idP!=null && !"null".equals(idP)) {
			if (idF!=null && !"0".equals(idF)) imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"), img);
			else imageLoader.DisplayImage(FacebookUtil.getUrlById("0", "square"), img);
	    } else {
	    	img.setImageResource(R.drawable.no_user_image_des);
	    }
    }
    
    /**
     * Compares the decimal text of id against ID_JUGADOR_1 to ID_JUGADOR_4 and returns the first
     * matching seat, 1 to 4, or 0 when the user sits at none. Example: id 42 with ID_JUGADOR_3
     * equal to "42" gives 3.
     */
    public int getPosicionById(int id, HashMap part) {
		String strId = ""+id;
    	return strId.equals(part.get("ID_JUGADOR_1"))?1:strId.equals(part.get("ID_JUGADOR_2"))?2:strId.equals(part.get("ID_JUGADOR_3"))?3:strId.equals(part.get("ID_JUGADOR_4"))?4:0;
    }
    
    /**
     * Seats 1 to 4 read PUNT_OBT_n through StringUtil.parseInt; any other seat, including the 0
     * that getPosicionById returns for a non-seated user, gives 0.
     */
    public int getPuntosObtenidosByPos(int pos, HashMap part) {
    	return pos==1?StringUtil.parseInt((String)part.get("PUNT_OBT_1")):pos==2?StringUtil.parseInt((String)part.get("PUNT_OBT_2")):pos==3?StringUtil.parseInt((String)part.get("PUNT_OBT_3")):pos==4?StringUtil.parseInt((String)part.get("PUNT_OBT_4")):0;
    }
    
    /**
     * Any seat outside 1 to 4 yields an empty string, so getView can call contains on the result
     * for a user who is not seated at the table.
     */
    public String getEstadoByPos(int pos, HashMap part) {
    	return pos==1?(String)part.get("ESTADOJUGADOR_1"):pos==2?(String)part.get("ESTADOJUGADOR_2"):pos==3?(String)part.get("ESTADOJUGADOR_3"):pos==4?(String)part.get("ESTADOJUGADOR_4"):"";
    }
    
    /**
     * Fills one row from the map at this position. A recycled row may still show the previous
     * table, so most views get an explicit visibility or text on each pass; the score columns,
     * result text and time text all depend on the table's player count and ESTADO.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A new row is inflated only when there is no view to recycle; with a null parent its root
        // layout params are not taken from the list.
        if(convertView==null)
            vi = inflater.inflate(R.layout.mesasabiertas_row, null);
 
        TextView tipoMesa = (TextView)vi.findViewById(R.id.txt_publica);
        TextView tipoPartida = (TextView)vi.findViewById(R.id.tipo_partida);
        TextView tiempoMovimiento = (TextView)vi.findViewById(R.id.txt_movimientos);
        TextView nombreJ1 = (TextView)vi.findViewById(R.id.txt_jug1_nombre);
        TextView nombreJ2 = (TextView)vi.findViewById(R.id.txt_jug2_nombre);
        TextView nombreJ3 = (TextView)vi.findViewById(R.id.txt_jug3_nombre);
        TextView nombreJ4 = (TextView)vi.findViewById(R.id.txt_jug4_nombre);
        TextView puntosJ1 = (TextView)vi.findViewById(R.id.txt_jug1_elo);
        TextView puntosJ2 = (TextView)vi.findViewById(R.id.txt_jug2_elo);
        TextView puntosJ3 = (TextView)vi.findViewById(R.id.txt_jug3_elo);
        TextView puntosJ4 = (TextView)vi.findViewById(R.id.txt_jug4_elo);
        ImageView flagJ1 = (ImageView)vi.findViewById(R.id.img_flg1);
        ImageView flagJ2 = (ImageView)vi.findViewById(R.id.img_flg2);
        ImageView flagJ3 = (ImageView)vi.findViewById(R.id.img_flg3);
        ImageView flagJ4 = (ImageView)vi.findViewById(R.id.img_flg4);
        ImageView imgCategoriaJ1 = (ImageView)vi.findViewById(R.id.icono_categoria1);
        ImageView imgCategoriaJ2 = (ImageView)vi.findViewById(R.id.icono_categoria2);
        ImageView imgCategoriaJ3 = (ImageView)vi.findViewById(R.id.icono_categoria3);
        ImageView imgCategoriaJ4 = (ImageView)vi.findViewById(R.id.icono_categoria4);
        TextView txtCategoriaJ1 = (TextView)vi.findViewById(R.id.txt_categoria1);
        TextView txtCategoriaJ2 = (TextView)vi.findViewById(R.id.txt_categoria2);
        TextView txtCategoriaJ3 = (TextView)vi.findViewById(R.id.txt_categoria3);
        TextView txtCategoriaJ4 = (TextView)vi.findViewById(R.id.txt_categoria4);
        TextView txtResultado = (TextView)vi.findViewById(R.id.txt_resultado);
        ImageView imgJ1 = (ImageView)vi.findViewById(R.id.img_jug1);
        ImageView imgJ2 = (ImageView)vi.findViewById(R.id.img_jug2);
        ImageView imgJ3 = (ImageView)vi.findViewById(R.id.img_jug3);
        ImageView imgJ4 = (ImageView)vi.findViewById(R.id.img_jug4);
        LinearLayout lay0 = (LinearLayout)vi.findViewById(R.id.lay_0);
        LinearLayout lay1 = (LinearLayout)vi.findViewById(R.id.lay_1);
        LinearLayout lay2 = (LinearLayout)vi.findViewById(R.id.lay_2);
        LinearLayout layres = (LinearLayout)vi.findViewById(R.id.lay_resultado);
        RelativeLayout rel1 = (RelativeLayout)vi.findViewById(R.id.rel_1);
        RelativeLayout rel2 = (RelativeLayout)vi.findViewById(R.id.rel_2);
        RelativeLayout rel3 = (RelativeLayout)vi.findViewById(R.id.rel_3);
        RelativeLayout rel4 = (RelativeLayout)vi.findViewById(R.id.rel_4);
        
        // Stay 0 when JUGADORES is not 2, 3 or 4, so the category icon and name below are still
        // computed from 0 for every seat.
        int iPuntosJ1=0;
        int iPuntosJ2=0;
        int iPuntosJ3=0;
        int iPuntosJ4=0;
 
        HashMap partida = data.get(position);
        
        // A null map or one with VACIO equal to "TRUE" is a placeholder row and takes the else
        // branch, which shows lay_0 and hides the table views.
        if (partida!=null && !"TRUE".equals(partida.get("VACIO"))) {
        	lay0.setVisibility(View.GONE);
        	lay1.setVisibility(View.VISIBLE);
        	lay2.setVisibility(View.VISIBLE);
        	tipoMesa.setVisibility(View.VISIBLE);
            tiempoMovimiento.setVisibility(View.VISIBLE);
            
            // The player count decides which score columns are read: PUNTOS3J_ for three,
            // PUNTOS4J_ for four and PUNTOS_ for two; all four seats are read and displayed in
            // each case.
            int jugadores = StringUtil.parseInt((String)partida.get("JUGADORES"));
            
            // For three players the fourth seat is INVISIBLE, not GONE, so it keeps its space in
            // the layout.
            if (jugadores==3) {
        		rel1.setVisibility(View.VISIBLE);
            	rel2.setVisibility(View.VISIBLE);
            	rel3.setVisibility(View.VISIBLE);
            	rel4.setVisibility(View.INVISIBLE);
            	
            	iPuntosJ1 = StringUtil.parseInt((String)partida.get("PUNTOS3J_JUGADOR_1"));
            	iPuntosJ2 = StringUtil.parseInt((String)partida.get("PUNTOS3J_JUGADOR_2"));
	            iPuntosJ3 = StringUtil.parseInt((String)partida.get("PUNTOS3J_JUGADOR_3"));
	            iPuntosJ4 = StringUtil.parseInt((String)partida.get("PUNTOS3J_JUGADOR_4"));
	            
	            puntosJ1.setText(""+iPuntosJ1);
	            puntosJ2.setText(""+iPuntosJ2);
	            puntosJ3.setText(""+iPuntosJ3);
	            puntosJ4.setText(""+iPuntosJ4);
            } else if (jugadores==4) {
            	rel1.setVisibility(View.VISIBLE);
            	rel2.setVisibility(View.VISIBLE);
            	rel3.setVisibility(View.VISIBLE);
            	rel4.setVisibility(View.VISIBLE);
            	
            	iPuntosJ1 = StringUtil.parseInt((String)partida.get("PUNTOS4J_JUGADOR_1"));
            	iPuntosJ2 = StringUtil.parseInt((String)partida.get("PUNTOS4J_JUGADOR_2"));
	            iPuntosJ3 = StringUtil.parseInt((String)partida.get("PUNTOS4J_JUGADOR_3"));
	            iPuntosJ4 = StringUtil.parseInt((String)partida.get("PUNTOS4J_JUGADOR_4"));
	            
	            puntosJ1.setText(""+iPuntosJ1);
	            puntosJ2.setText(""+iPuntosJ2);
	            puntosJ3.setText(""+iPuntosJ3);
	            puntosJ4.setText(""+iPuntosJ4);

            } else if (jugadores==2) {
            	// Two-player tables hide lay_2, which the line above has just made visible; the
            	// rel_ seat containers keep whatever visibility they had.
            	lay2.setVisibility(View.GONE);
            	
            	iPuntosJ1 = StringUtil.parseInt((String)partida.get("PUNTOS_JUGADOR_1"));
            	iPuntosJ2 = StringUtil.parseInt((String)partida.get("PUNTOS_JUGADOR_2"));
	            iPuntosJ3 = StringUtil.parseInt((String)partida.get("PUNTOS_JUGADOR_3"));
	            iPuntosJ4 = StringUtil.parseInt((String)partida.get("PUNTOS_JUGADOR_4"));
	            
	            puntosJ1.setText(""+iPuntosJ1);
	            puntosJ2.setText(""+iPuntosJ2);
	            puntosJ3.setText(""+iPuntosJ3);
	            puntosJ4.setText(""+iPuntosJ4);
            }
            
            int estado = StringUtil.parseInt((String)partida.get("ESTADO"));
            
            // The logged-in user's seat, 1 to 4, or 0 when watching; both the result text and the
            // time text depend on that seat's state string.
            int posJugador = getPosicionById(GlobalBean.getUsuario().getId(), partida);
            String estadoJug = getEstadoByPos(posJugador, partida);
            // The ASISTIR value appears in parentheses only for two-player tables, with "(NA)"
            // when the key is missing.
            if (jugadores == 2) {
            	tipoPartida.setVisibility(View.VISIBLE);
            	if (partida.get("ASISTIR")!=null) tipoPartida.setText("("+partida.get("ASISTIR")+")");
            	else tipoPartida.setText("(NA)");
            } else {
            	tipoPartida.setVisibility(View.GONE);
            }
            
            // States 0 and 3 show a result line. A positive PUNT_OBT for the user's seat reads as
            // a win; zero or less is a loss. In state 0 the loss text depends on the seat state
            // (EXPIRED, RENDIDO or plain); state 3 always uses the expired text. Example: state 0,
            // seat 2, PUNT_OBT_2 "-15", ESTADOJUGADOR_2 "RENDIDO" gives the pierdes_rendido text,
            // then -15 and the ta_puntos text; the number keeps its sign as stored.
            if (estado==0 || estado==3) {
            	layres.setVisibility(View.VISIBLE);
            	
            	int puntosObtenidos = getPuntosObtenidosByPos(posJugador, partida);
            	
            	if (puntosObtenidos>0) {
            		txtResultado.setText(dim.getRes().getString(R.string.ganaste)+puntosObtenidos+" "+dim.getRes().getString(R.string.ta_puntos));
            	} else {
            		if (estado==0) {
            			if (estadoJug.contains("EXPIRED")) {
            				txtResultado.setText("¡"+dim.getRes().getString(R.string.la_expired)+"! "+dim.getRes().getString(R.string.pierdes)+" "+puntosObtenidos+" "+dim.getRes().getString(R.string.ta_puntos));
            			} else if (estadoJug.contains("RENDIDO")) {
            				txtResultado.setText(dim.getRes().getString(R.string.pierdes_rendido)+" "+puntosObtenidos+" "+dim.getRes().getString(R.string.ta_puntos));
            			} else {
            				txtResultado.setText(dim.getRes().getString(R.string.perdiste)+" "+puntosObtenidos+" "+dim.getRes().getString(R.string.ta_puntos));
            			}
            		} else txtResultado.setText("¡"+dim.getRes().getString(R.string.la_expired)+"! "+dim.getRes().getString(R.string.pierdes)+" "+puntosObtenidos+" "+dim.getRes().getString(R.string.ta_puntos));
            	}
            } else {
            	layres.setVisibility(View.GONE);
            }
            
            
    		
    		// Names are cut to 18 characters with StringUtil.recorta before the empty-seat test,
    		// so that test sees the shortened text.
    		String strNombreJ1 = StringUtil.recorta((String)partida.get("NOMBRE_JUGADOR_1"), 18);
	        String strNombreJ2 = StringUtil.recorta((String)partida.get("NOMBRE_JUGADOR_2"), 18);
	        String strNombreJ3 = StringUtil.recorta((String)partida.get("NOMBRE_JUGADOR_3"), 18);
	        String strNombreJ4 = StringUtil.recorta((String)partida.get("NOMBRE_JUGADOR_4"), 18);
	        
	        
	        // A seat whose name text is "null" or "NO EXISTE" counts as free: it shows "LIBRE" and
	        // hides its score, category and flag. The same rule repeats for seats 2, 3 and 4.
	        if (!"null".equals(strNombreJ1) && !"NO EXISTE".equals(strNombreJ1)) {
		        nombreJ1.setText(strNombreJ1);
		        puntosJ1.setVisibility(View.VISIBLE);
		        imgCategoriaJ1.setVisibility(View.VISIBLE);
		        flagJ1.setVisibility(View.VISIBLE);
		        txtCategoriaJ1.setVisibility(View.VISIBLE);
	        } else {
	        	nombreJ1.setText("LIBRE");
		        puntosJ1.setVisibility(View.GONE);
		        imgCategoriaJ1.setVisibility(View.GONE);
		        flagJ1.setVisibility(View.GONE);
		        txtCategoriaJ1.setVisibility(View.GONE);
	        }
	        
	        if (!"null".equals(strNombreJ2) && !"NO EXISTE".equals(strNombreJ2)) {
		        nombreJ2.setText(strNombreJ2);
		        puntosJ2.setVisibility(View.VISIBLE);
		        imgCategoriaJ2.setVisibility(View.VISIBLE);
		        flagJ2.setVisibility(View.VISIBLE);
		        txtCategoriaJ2.setVisibility(View.VISIBLE);
	        } else {
	        	nombreJ2.setText("LIBRE");
		        puntosJ2.setVisibility(View.GONE);
		        imgCategoriaJ2.setVisibility(View.GONE);
		        flagJ2.setVisibility(View.GONE);
		        txtCategoriaJ2.setVisibility(View.GONE);
	        }
	        
	        if (!"null".equals(strNombreJ3) && !"NO EXISTE".equals(strNombreJ3)) {
		        nombreJ3.setText(strNombreJ3);
		        puntosJ3.setVisibility(View.VISIBLE);
		        imgCategoriaJ3.setVisibility(View.VISIBLE);
		        flagJ3.setVisibility(View.VISIBLE);
		        txtCategoriaJ3.setVisibility(View.VISIBLE);
	        } else {
	        	nombreJ3.setText("LIBRE");
		        puntosJ3.setVisibility(View.GONE);
		        imgCategoriaJ3.setVisibility(View.GONE);
		        flagJ3.setVisibility(View.GONE);
		        txtCategoriaJ3.setVisibility(View.GONE);
	        }
	        
	        if (!"null".equals(strNombreJ4) && !"NO EXISTE".equals(strNombreJ4)) {
		        nombreJ4.setText(strNombreJ4);
		        puntosJ4.setVisibility(View.VISIBLE);
		        imgCategoriaJ4.setVisibility(View.VISIBLE);
		        flagJ4.setVisibility(View.VISIBLE);
		        txtCategoriaJ4.setVisibility(View.VISIBLE);
	        } else {
	        	nombreJ4.setText("LIBRE");
		        puntosJ4.setVisibility(View.GONE);
		        imgCategoriaJ4.setVisibility(View.GONE);
		        flagJ4.setVisibility(View.GONE);
		        txtCategoriaJ4.setVisibility(View.GONE);
	        }
	        
	        
	        // Flags and category images are assigned to every seat, including free ones, whose
	        // views were hidden above.
	        flagJ1.setImageResource(FlagManager.getFlag((String)partida.get("COD_PAIS_1")));
	        flagJ2.setImageResource(FlagManager.getFlag((String)partida.get("COD_PAIS_2")));
	        flagJ3.setImageResource(FlagManager.getFlag((String)partida.get("COD_PAIS_3")));
	        flagJ4.setImageResource(FlagManager.getFlag((String)partida.get("COD_PAIS_4")));
	        
	        // Icon and category name both come from the score picked for this player count, so the
	        // two always describe the same number.
	        imgCategoriaJ1.setImageResource(CategoriaManager.getCodigoCategoria(iPuntosJ1));
	        imgCategoriaJ2.setImageResource(CategoriaManager.getCodigoCategoria(iPuntosJ2));
	        imgCategoriaJ3.setImageResource(CategoriaManager.getCodigoCategoria(iPuntosJ3));
	        imgCategoriaJ4.setImageResource(CategoriaManager.getCodigoCategoria(iPuntosJ4));
	        txtCategoriaJ1.setText(activity.getString(CategoriaManager.getNombreCategoria(iPuntosJ1)));
	        txtCategoriaJ2.setText(activity.getString(CategoriaManager.getNombreCategoria(iPuntosJ2)));
	        txtCategoriaJ3.setText(activity.getString(CategoriaManager.getNombreCategoria(iPuntosJ3)));
	        txtCategoriaJ4.setText(activity.getString(CategoriaManager.getNombreCategoria(iPuntosJ4)));
	        
	        //pinto las imagenes de los usuarios;
	        String idF1 = (String)partida.get("ID_FACEBOOK_J1");
	        String idF2 = (String)partida.get("ID_FACEBOOK_J2");
	        String idF3 = (String)partida.get("ID_FACEBOOK_J3");
	        String idF4 = (String)partida.get("ID_FACEBOOK_J4");
	        
	        String idP1 = (String)partida.get("ID_PERFIL_J1");
	        String idP2 = (String)partida.get("ID_PERFIL_J2");
	        String idP3 = (String)partida.get("ID_PERFIL_J3");
	        String idP4 = (String)partida.get("ID_PERFIL_J4");
	        
	        // Each seat pairs its profile id with its Facebook id; see pintaImagen for the order
	        // in which they are tried.
	        pintaImagen(idP1, idF1, imgJ1);
	        pintaImagen(idP2, idF2, imgJ2);
	        pintaImagen(idP3, idF3, imgJ3);
	        pintaImagen(idP4, idF4, imgJ4);
	        
	        // TIEMPO_MOVIMIENTO must be present and hold an integer: it goes through toString and
	        // Integer.valueOf, which throw on null or on non-numeric text.
	        String tiempoRestante = GlobalBean.formateaHorasCortas(Integer.valueOf(partida.get("TIEMPO_MOVIMIENTO").toString()));
	        
        	// State 2 shows the expired or surrendered text when the user's seat state contains
        	// EXPIRED or RENDIDO; otherwise it shows the la_quedan text followed by the short time
        	// formatted from TIEMPO_MOVIMIENTO.
        	if (estado==2) {	    
            	if (estadoJug.contains("EXPIRED")) {
            		tiempoMovimiento.setText(dim.getRes().getString(R.string.la_expired));
            	} else if (estadoJug.contains("RENDIDO")) {
            		tiempoMovimiento.setText(dim.getRes().getString(R.string.la_tehasrendido));
            	} else {
	        		tiempoMovimiento.setText(res.getString(R.string.la_quedan)+" "+tiempoRestante);
            	}
        	} else if (estado==3 || estado==0) {
        		// States 3 and 0 show how long ago LAST_UPDATE_1 was, parsed in the device's
        		// default time zone. Example: an update 90 seconds old gives 90000 ms, then 90
        		// seconds, passed to formateaHoras.
        		String fec2 = partida.get("LAST_UPDATE_1").toString();
			    
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				try {

					Date fecha2 = sdf.parse(fec2);

					Date fechaActual = new Date();

					// Date en milisegundos
					long millse = fechaActual.getTime() - fecha2.getTime();

					// conversion de mileg a segundos /1000
					long segundos = (int) (millse / 1000);
	        		
			        tiempoMovimiento.setText(activity.getString(R.string.la_hace2)+" "+GlobalBean.formateaHoras((int)segundos));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		    } else {
	        	// Any other state shows "TM: " followed by the short formatted time.
	        	tiempoMovimiento.setText("TM: "+tiempoRestante);
	        }
        	
        	// Only PRIVADA equal to "1" shows the black "Privada" label; anything else, including
        	// a missing key, shows the blue "Pública" label.
        	if ("1".equals(partida.get("PRIVADA"))) {
            	tipoMesa.setText("Privada");
            	tipoMesa.setTextColor(Color.BLACK);
            } else {
            	tipoMesa.setText("Pública");
            	tipoMesa.setTextColor(Color.BLUE);
            }
	        
        } else {
        	// Placeholder row: only lay_0 is shown, and the result line, table type and time line
        	// are hidden.
        	lay0.setVisibility(View.VISIBLE);
        	lay1.setVisibility(View.GONE);
        	lay2.setVisibility(View.GONE);
        	layres.setVisibility(View.GONE);
        	tipoMesa.setVisibility(View.GONE);
            tiempoMovimiento.setVisibility(View.GONE);
        }
        
        // Read for placeholder rows too; only a null map forces 0.
        int noread = partida!=null ? StringUtil.parseInt((String)partida.get("NOREADMSJ")) : 0;
        // The row view keeps its one badge in its tag; it is hidden until this row has unread messages.
        BadgeView badge = (BadgeView) vi.getTag();
        if (badge!=null) badge.hide();
        
    	if (noread>0) {
	        RelativeLayout listaitem = (RelativeLayout) vi.findViewById(R.id.listaitem);
	
	        // The badge is attached on the row view's first call where unread > 0. It slides in
	        // from 70 px to the left over one second with a bounce.
	        if (badge==null) vi.setTag(badge = new BadgeView(activity, listaitem));
	        // The text is the count with a leading plus, e.g. "+3", placed in the bottom-right
	        // corner with margins of 4 and 60.
	        badge.setText("+"+noread);
	        badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
	        badge.setBadgeMargin(4, 60);
	
	        TranslateAnimation anim = new TranslateAnimation(-70,0, 0, 0);
	        anim.setInterpolator(new BounceInterpolator());
	        anim.setDuration(1000);
	
	        badge.toggle(anim, null);
    	}
        
        
        return vi;
    }

	/**
	 * Routes a tap. A null entry opens table creation; UUID "EMPTY" starts a random game; UUID
	 * "EMPTY2" opens table creation. For a real table, UUID must be present, since trim is called
	 * on it. The other seats are stored in GlobalBean by their place relative to the user, and
	 * then either a join, leave or delete popup appears for state 7, or the board opens.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		
		if (item == null) {
			((TuteActivity)activity).openCrearPartida();
			return;
		} else if (item.get("UUID").trim().equals("EMPTY")) {
			((TuteActivity)activity).creaPartidaAleatoria();
			
			return;
		} else if (item.get("UUID").trim().equals("EMPTY2")) {
			((TuteActivity)activity).openCrearPartida();
			return;
		}
		
		// Every ID_JUGADOR_n used below, plus JUGADORES, ESTADO and PRIVADA, goes through
		// Integer.valueOf, so each must hold integer text or the tap throws.
		int NUM_JUG = Integer.valueOf(item.get("JUGADORES"));
		int pos = -1;
		
		// Seats 1 and 2 are always built; seats 3 and 4 only when the table has more players, so
		// the array never holds a null inside its NUM_JUG range.
		UsuarioBean[] lista_usu = new UsuarioBean[NUM_JUG];
		lista_usu[0] = new UsuarioBean(Integer.valueOf(item.get("ID_JUGADOR_1")), item.get("NOMBRE_JUGADOR_1"), "", "", null,"", item.get("COD_PAIS_1"), "", "", "", "", "", "ANGRYSTICKS", null, 0, 0, item.get("ID_FACEBOOK_J1"), "", item.get("ID_PERFIL_J1"), StringUtil.parseInt(item.get("PUNTOS3J_JUGADOR_1")), StringUtil.parseInt(item.get("PUNTOS4J_JUGADOR_1")));
		lista_usu[1] = new UsuarioBean(Integer.valueOf(item.get("ID_JUGADOR_2")), item.get("NOMBRE_JUGADOR_2"), "", "", null,"", item.get("COD_PAIS_2"), "", "", "", "", "", "ANGRYSTICKS", null, 0, 0, item.get("ID_FACEBOOK_J2"), "", item.get("ID_PERFIL_J2"), StringUtil.parseInt(item.get("PUNTOS3J_JUGADOR_2")), StringUtil.parseInt(item.get("PUNTOS4J_JUGADOR_2")));
		if (NUM_JUG>2) lista_usu[2] = new UsuarioBean(Integer.valueOf(item.get("ID_JUGADOR_3")), item.get("NOMBRE_JUGADOR_3"), "", "", null,"", item.get("COD_PAIS_3"), "", "", "", "", "", "ANGRYSTICKS", null, 0, 0, item.get("ID_FACEBOOK_J3"), "", item.get("ID_PERFIL_J3"), StringUtil.parseInt(item.get("PUNTOS3J_JUGADOR_3")), StringUtil.parseInt(item.get("PUNTOS4J_JUGADOR_3")));
		if (NUM_JUG>3) lista_usu[3] = new UsuarioBean(Integer.valueOf(item.get("ID_JUGADOR_4")), item.get("NOMBRE_JUGADOR_4"), "", "", null,"", item.get("COD_PAIS_4"), "", "", "", "", "", "ANGRYSTICKS", null, 0, 0, item.get("ID_FACEBOOK_J4"), "", item.get("ID_PERFIL_J4"), StringUtil.parseInt(item.get("PUNTOS3J_JUGADOR_4")), StringUtil.parseInt(item.get("PUNTOS4J_JUGADOR_4")));
		
		
		// pos becomes the first 0-based index whose id matches the logged-in user, or stays -1
		// when the user is not seated.
		for (int i=0;i<NUM_JUG;i++) {
			if (lista_usu[i].getId() == GlobalBean.getUsuario().getId()) {
				pos=i;
				break;
			}
		}
		int huecosLibres=0;
		for (int i=0;i<NUM_JUG;i++) {
			// cuenta los huecos libres y coloca a los demás jugadores relativos a la posición del usuario
			if ("NO EXISTE".equals(lista_usu[i].getNombre())) huecosLibres++;
			
			// Each other seat goes into GlobalBean under Partida.transformaPos(i - pos, NUM_JUG);
			// a result of 0 is skipped. When pos is -1, i - pos is i + 1. Example: four players
			// with pos 1, seat i = 3 is stored under transformaPos(2, 4). This runs before the
			// branches below, so it also happens when the board is opened.
			if (i!=pos && Partida.transformaPos(i-pos, NUM_JUG)!=0) GlobalBean.setUsuario(Partida.transformaPos(i-pos, NUM_JUG), lista_usu[i]);
		}
		
		//el usuario no está en la partida
		if (Integer.valueOf(item.get("ESTADO"))==7 && pos==-1) {
			// A state-7 table without the user offers only the join item.
			NewQuickActionApuntarseQuitarEliminar(true, false, false, position, view, item.get("UUID"));
			return;
		} else if (Integer.valueOf(item.get("ESTADO"))==7 && pos==0 && huecosLibres==NUM_JUG-1 && Integer.valueOf(item.get("PRIVADA"))==1) {
			NewQuickActionApuntarseQuitarEliminar(false, false, true, position, view, item.get("UUID"));
			return;
		} else if (Integer.valueOf(item.get("ESTADO"))==7 && pos==0 && huecosLibres==NUM_JUG-1 && Integer.valueOf(item.get("PRIVADA"))==0) {
			NewQuickActionApuntarseQuitarEliminar(false,true, false, position, view, item.get("UUID"));
			return;
		} else if (Integer.valueOf(item.get("ESTADO"))==7 && pos==0 && huecosLibres<NUM_JUG-1) {
			NewQuickActionApuntarseQuitarEliminar(false, true, false, position, view, item.get("UUID"));
			return;
		} else if (Integer.valueOf(item.get("ESTADO"))==7 && pos>0) {
			NewQuickActionApuntarseQuitarEliminar(false, true, false, position, view, item.get("UUID"));
			return;
		} else {
			// Any state other than 7 opens the board for this table's UUID and player count.
			ImageUtil.openTablero(activity, item.get("UUID"), NUM_JUG);
			return;
		}
	}

	/**
	 * Anchors a popup with accept and reject labels to the given view; its click listener only
	 * looks up the chosen item.
	 */
	private void NewQuickAction (int position, View view, final String id_partida) {
		ActionItem acceptItem 		= new ActionItem(1, res.getString(R.string.user_accept_label), activity.getResources().getDrawable(R.drawable.menu_ok));
        ActionItem addItem 		= new ActionItem(2, res.getString(R.string.la_rechazar), activity.getResources().getDrawable(R.drawable.menu_cancel));
        
        final QuickAction mQuickAction 	= new QuickAction(activity);
        
        mQuickAction.addActionItem(acceptItem);
        mQuickAction.addActionItem(addItem);
        
        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        quickAction.getActionItem(pos);
                }
        });
        
        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {        
                @Override
                public void onDismiss() {
                 
                }
        });
        
        mQuickAction.show(view);
	}
	
	/**
	 * Builds a popup with only the items whose flags are set: id 1 is delete, id 2 is leave, id 3
	 * is join. The chosen id decides the ACTION sent to the game servlet.
	 */
	private void NewQuickActionApuntarseQuitarEliminar (boolean apuntarse, boolean quitar, boolean eliminar, int position, View view, final String id_partida) {
        ActionItem addItemEliminar 		= new ActionItem(1, res.getString(R.string.la_eliminar), activity.getResources().getDrawable(R.drawable.menu_cancel));
        ActionItem addItemQuitar 		= new ActionItem(2, res.getString(R.string.la_quitar), activity.getResources().getDrawable(R.drawable.menu_quitar));
        ActionItem addItemUnirse 		= new ActionItem(3, res.getString(R.string.la_unir), activity.getResources().getDrawable(R.drawable.menu_ok));
        
        final QuickAction mQuickAction 	= new QuickAction(activity);
        
        if (eliminar) mQuickAction.addActionItem(addItemEliminar);
        if (quitar) mQuickAction.addActionItem(addItemQuitar);
        if (apuntarse) mQuickAction.addActionItem(addItemUnirse);
        
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                	quickAction.getActionItem(pos);
                	// The inscribed flag is set to 1 in ConfiguracionManager for whichever item is
                	// chosen, before the request is built.
                	ConfiguracionManager conf = new ConfiguracionManager(activity);
                	conf.setInscrito(1);
                	
                	// Every action sends the table id, the user's id, token and email, and showAds
                	// as YES or NO from AdManager.
                	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                	params.add(new BasicNameValuePair("PARTIDA", id_partida));
            		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
            		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
            		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
            		if (AdManager.isShowingAds()) params.add(new BasicNameValuePair("showAds", "YES"));
    				else params.add(new BasicNameValuePair("showAds", "NO"));
                	// Item 1 sends ACTION "15", item 2 "16" and item 3 "8". The same ids 1 to 3
                	// are passed to JSONAsyncTask and are the codes that notifyAsyncTaskMessage
                	// handles, with this adapter as the listener.
                	if (actionId==1) {
                		params.add(new BasicNameValuePair("ACTION", "15"));
                		JSONAsyncTask jsonTaskEliminar = new JSONAsyncTask(activity, null, GlobalBean.getUriGameServlet(), actionId, params);
	                	jsonTaskEliminar.setOnMensageListener(MesasAbiertasAdapter.this);
	            		jsonTaskEliminar.execute(id_partida);
            		} else if (actionId==2) {
            			params.add(new BasicNameValuePair("ACTION", "16"));
            			JSONAsyncTask jsonTaskQuitar = new JSONAsyncTask(activity, null, GlobalBean.getUriGameServlet(), actionId, params);
	                	jsonTaskQuitar.setOnMensageListener(MesasAbiertasAdapter.this);
	            		jsonTaskQuitar.execute(id_partida);
            		} else if (actionId==3) {
            			params.add(new BasicNameValuePair("ACTION", "8"));
            			JSONAsyncTask jsonTaskUnir = new JSONAsyncTask(activity, null, GlobalBean.getUriGameServlet(), actionId, params);
	                	jsonTaskUnir.setOnMensageListener(MesasAbiertasAdapter.this);
	            		jsonTaskUnir.execute(id_partida);
            		}
                }
        });
        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {        
                @Override
                public void onDismiss() {
                 
                }
        });
        
        mQuickAction.show(view);
	}
	
	/**
	 * Handles the replies to the popup actions. A null message or null JSON shows "Error
	 * obteniendo datos" and reloads the list only for code 0. With JSON, only codes 1 to 3 are
	 * handled: ESTADO "KO" picks a dialog or toast from ESTADO_MENSAJE; any other ESTADO updates
	 * coins and reloads the list.
	 */
	@Override
	public void notifyAsyncTaskMessage(JSONAsyncTaskMessage msg) {
		if (msg!=null && msg.getJson()!=null) {
			JSONObject jsonPpal = msg.getJson();
			try {
				if (msg.getCodigo()==1 || msg.getCodigo()==2 || msg.getCodigo()==3) {
					// jsonPpal.get throws JSONException when ESTADO or ESTADO_MENSAJE is missing;
					// the catch below turns that into the "Error refrescando partida" toast.
					if (((String)jsonPpal.get("ESTADO")).equals("KO")) {
						String mensaje = ((String)jsonPpal.get("ESTADO_MENSAJE"));
						// Lack of balance offers a single button that opens TiendaActivity.
						if (mensaje.equals("NOT_SALDO")) {
							AlertDialog alertDialog;
						       
					        alertDialog = new AlertDialog.Builder(activity).create();
					        
					        alertDialog.setTitle(activity.getString(R.string.app_name));
					        alertDialog.setMessage(activity.getString(R.string.bil_not_coin));
					        alertDialog.setButton2(activity.getString(R.string.tienda), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
						            Intent intent = new Intent(activity.getBaseContext(), TiendaActivity.class);
						            activity.startActivity(intent);
									
								}
					        });
					        
					        alertDialog.setIcon(R.drawable.shop);
					        alertDialog.show();
						} else if (mensaje.equals("MAX_PAR_RENDIDAS")) {
							AlertDialog alertDialog;
						       
					        alertDialog = new AlertDialog.Builder(activity).create();
					        
					        alertDialog.setTitle(activity.getString(R.string.app_name));
					        alertDialog.setMessage(activity.getString(R.string.creapartida_limite_rendidas));
					        alertDialog.setButton2(activity.getString(R.string.user_accept_label), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
					        });
					        
					        alertDialog.setIcon(R.drawable.ic_launcher);
					        alertDialog.show();
						} else if (mensaje.equals("MAX_PAR_X_USU")) {
							AlertDialog alertDialog;
						       
					        alertDialog = new AlertDialog.Builder(activity).create();
					        
					        alertDialog.setTitle(activity.getString(R.string.app_name));
					        alertDialog.setMessage(activity.getString(R.string.creapartida_limite2));
					        alertDialog.setButton2(activity.getString(R.string.user_accept_label), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
					        });
					        
					        alertDialog.setIcon(R.drawable.ic_launcher);
					        alertDialog.show();
						} else if (mensaje.equals("UNKNOWN STATE")) {
							// This message toasts and reloads the list; the limit, surrender and
							// locked-user messages only show a dialog with an accept button.
							Toast.makeText(activity, activity.getString(R.string.not_partida), Toast.LENGTH_LONG).show();
	            			((TuteActivity)activity).refrescaLista(false);
						} else if (mensaje.equals("USER_LOCKED")){
							AlertDialog alertDialog;
						       
					        alertDialog = new AlertDialog.Builder(activity).create();
					        
					        alertDialog.setTitle(activity.getString(R.string.app_name));
					        alertDialog.setMessage(activity.getString(R.string.usuario_bloqueado));
					        alertDialog.setButton2(activity.getString(R.string.user_accept_label), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
					        });
					        
					        alertDialog.setIcon(R.drawable.ic_launcher);
					        alertDialog.show();
						} else {
							((TuteActivity)activity).refrescaLista(false);
							// An unrecognised message reloads the list, starts an ErrorHilo thread
							// that reports the JSON and the current stack trace, and toasts the
							// raw JSON.
							ErrorHilo errMgr = new ErrorHilo(new ErrorBean("REFRESCALISTA", "TABLEROVIEW", "REFRESCALISTA", "BUCLE INFINITO PARAMETROS: "+jsonPpal.toString(), Arrays.toString(Thread.currentThread().getStackTrace())));
							errMgr.start();
							Toast.makeText(activity.getBaseContext(), "ERROR: "+jsonPpal, Toast.LENGTH_LONG).show();
						}
					} else {
						// The field dialog gets an OK button for every code, but only code 3 sets
						// a message and shows it.
						int valor=0;
						alertDialog = new AlertDialog.Builder(activity).create();
				        
				        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
				        }); 
				        
				        switch (msg.getCodigo()) {
						case 1:
							// Coin change per code: 1 gives the creation price times -10, 2 the
							// join price negated, 3 the join price as is. Example: join price 5
							// with code 2 gives -5, which is passed to decrementaCoins.
							valor = GlobalBean.getPrecioCreaPartida()*-1*10;
							break;
						case 2:
							valor = GlobalBean.getPrecioApuntaPartida()*-1;
							break;
						case 3:
							valor = GlobalBean.getPrecioApuntaPartida();
							String creapartida_exito = res.getString(R.string.text_apuntado_game)+"\n\n";
				    		creapartida_exito += res.getString(R.string.bil_coste)+" "+GlobalBean.getPrecioApuntaPartida()+" "+res.getString(R.string.bil_coin)+"s";
							alertDialog.setMessage(creapartida_exito);
				    		alertDialog.show();
				    		
				    		// Closes the dialog 8000 ms later and then cancels its own timer, so
				    		// the timer's thread ends after that single run.
				    		final Timer timer2 = new Timer();
							timer2.schedule(new TimerTask() {
								@Override
								public void run() {
									alertDialog.dismiss();
									timer2.cancel();
								}
					        }, 8000);
				    		break;
						}
						
						// Coins change only when billing is enabled for the user; the list reloads
						// either way.
						if (GlobalBean.getUsuario().getBilling().isBilling()) GlobalBean.getUsuario().getBilling().decrementaCoins(valor);
						((TuteActivity)activity).refrescaLista(false);
					}
				}
			} catch (Exception e1) {
				// Any exception in the handling above, including the casts and dialog code, ends
				// in a stack trace and a toast.
				e1.printStackTrace();
				Toast.makeText(activity, "Error refrescando partida", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, "Error obteniendo datos", Toast.LENGTH_LONG).show();
			// Only code 0 reloads the list when the reply carried no data.
			if (msg!=null && msg.getCodigo()==0) ((TuteActivity)activity).refrescaLista(false);
		}
	}
	
	/**
	 * Posts ACTION 15 for the table id given as the first execute argument through
	 * ConnectionManager while a progress dialog shows, then reloads the list in onPostExecute.
	 */
	private class eliminarPartidaTask extends AsyncTask<String, Integer, String> {

		ProgressDialog pg = null;

		@Override
		protected void onPreExecute() {
			GlobalBean.d(" eliminarPartidaTask Lanza onPreExecute");
			// Created before the background work starts, so doInBackground and onPostExecute can
			// both dismiss it.
			pg = new ProgressDialog(activity);
			pg.setMessage(res.getString(R.string.text_loading));
			pg.show();
		}

		@Override
		protected String doInBackground(String... response) {
			GlobalBean.d("eliminarPartidaTask Lanza doInBackground");
			ConnectionManager cm = new ConnectionManager(activity);

			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("ACTION", "15"));
			params.add(new BasicNameValuePair("PARTIDA", response[0]));
			params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean
					.getUsuario().getId())));

			params.add(new BasicNameValuePair("token", GlobalBean.getUsuario()
					.getToken()));
			params.add(new BasicNameValuePair("email", GlobalBean.getUsuario()
							.getEmail()));

			// Starts empty rather than null, so a ConnectionException still returns a non-null
			// string to onPostExecute.
			String ret = new String();

			try {
				ret = cm.postData(GlobalBean.getUriGameServlet(), params);
			} catch (ConnectionException e) {
				pg.dismiss();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			if (ret != null) {
				GlobalBean.d("eliminarPartidaTask Lanza onPostExecute:" + ret);

				// The reply is split on the pipe character and only its first field is tested
				// against OK; both outcomes reload the list the same way.
				String resultados[] = ret.split("\\|");

				if (!resultados[0].trim().equals("OK")) {
					((TuteActivity)activity).refrescaLista(false);
				} else {
					((TuteActivity)activity).refrescaLista(false);
				}

				// Dismissed only when a result is present; a null result skips this block
				// entirely.
				pg.dismiss();
			}
		}
	}
}
