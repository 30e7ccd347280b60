/*
 * Binds a list of open games, each a map of string fields, to rows of the pending-moves layout and
 * handles taps on them. getView shows either a placeholder row, when ID_PARTIDA is "EMPTY", or the
 * opponent's name, points, category, flag, picture and times. onItemClick reads the same map. The
 * placeholder finishes the hosting activity with result code 1, while a real game stores the
 * opponent through GlobalBean.setUsuario and asks the hosting PartidasAbiertasActivity to join it.
 * Both methods index the list reference passed to the constructor by position.
 */
package com.quavilix.multiplayertute.util.listview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.PartidasAbiertasActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PartidasAbiertasAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so every instance shares one inflater, and each constructor call replaces it with
	 * one from its own activity.
	 */
	private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    public Dimension dim;
	
	/**
	 * The activity supplies string resources and is the target of setResult and finish on a tap,
	 * but the ImageLoader gets the application context instead.
	 */
	public PartidasAbiertasAdapter(Activity act, ArrayList<HashMap<String,String>> datos, Dimension dim) {
		activity = act;
		data = datos;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		this.dim = dim;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);
        
        TextView nombre_jugador = (TextView)vi.findViewById(R.id.title); // nombre del jugador
        TextView informacion = (TextView)vi.findViewById(R.id.artist);
        TextView jugada = (TextView)vi.findViewById(R.id.movimientosrestantes);
        TextView puntos = (TextView)vi.findViewById(R.id.puntos); // puntos
        TextView restante = (TextView)vi.findViewById(R.id.restante); // tiempo restante
        TextView tiempomovimiento = (TextView)vi.findViewById(R.id.tiempomovimiento); // tiempo por movimiento
        ImageView imagen=(ImageView)vi.findViewById(R.id.list_image); // thumb image
        ImageView bandera=(ImageView)vi.findViewById(R.id.imagenflag); // bandera
        ImageView imgCat = (ImageView)vi.findViewById(R.id.icono_categoria); //categoria
    	TextView cat = (TextView)vi.findViewById(R.id.buscar_categoria); //categoria
    	ImageView imCompl = (ImageView)vi.findViewById(R.id.bil_partida_complemento); //complemento
        
        // Hidden on every bind and shown again only in the real-game branch, so a recycled row
        // never carries a stale move time into the placeholder.
        tiempomovimiento.setVisibility(View.INVISIBLE);
        
        
        HashMap<String, String> song = new HashMap<String, String>();
        song = data.get(position);
        
        // The add-on icon shows only when BILLING_COMP is exactly "true" and the current user's
        // billing flag is set; the placeholder branch hides it again either way.
        if (("true").equals(song.get("BILLING_COMP")) && GlobalBean.getUsuario().getBilling().isBilling()){
        	imCompl.setVisibility(View.VISIBLE);
        } else {
        	imCompl.setVisibility(View.INVISIBLE);
        }
        
        // A trimmed ID_PARTIDA of "EMPTY" marks the no-games placeholder row; a row without
        // ID_PARTIDA throws here.
        if (song.get("ID_PARTIDA").trim().equals("EMPTY")){
        	imCompl.setVisibility(View.INVISIBLE);
        	nombre_jugador.setText(dim.getRes().getString(R.string.paa_nohay));
        	informacion.setText(dim.getRes().getString(R.string.paa_presshere));
        	restante.setText("");
        	jugada.setText("");
        	puntos.setText("");
        	cat.setText("");
            bandera.setVisibility(View.INVISIBLE);
            imgCat.setVisibility(View.INVISIBLE);
        } else {
	        bandera.setVisibility(View.VISIBLE);
	        imgCat.setVisibility(View.VISIBLE);
	        // PUNTOS must be a decimal integer or Integer.valueOf throws NumberFormatException;
	        // the parsed value picks both the category icon and the category name resource.
	        int ipuntos =  Integer.valueOf(song.get("PUNTOS"));
	        imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
	        cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
	        nombre_jugador.setText(StringUtil.recorta(song.get("NOMBRE") + " " + song.get("APELLIDO1") + " " + song.get("APELLIDO2")));
	        puntos.setText(dim.getRes().getString(R.string.text_points)+" "+song.get("PUNTOS"));
	        
	        bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(), FlagManager.getFlag(song.get("PAIS"))));

	        // A blank, single-space or "0" ID_PERFIL falls back to IDFACEBOOK. An id containing a
	        // dot is a file under the profile-image base URL, so "abc.jpg" becomes base +
	        // "/p/abc.jpg". Any other non-null id except "0" goes to FacebookUtil.getUrlById with
	        // "square", and null or "0" gets the local no_user_image.
	        String idF = song.get("ID_PERFIL");
	        if ("".equals(idF) || " ".equals(idF) || "0".equals(idF)) {
	        	idF = song.get("IDFACEBOOK");
	        }
	        if (idF != null && !"0".equals(idF) && !idF.contains(".")){
	        	imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"), imagen);
	        } else if (idF != null && idF.contains(".")) {
	        	String idIm = GlobalBean.getUrlImagenesPerfil()+"/p/"+idF;
	        	imageLoader.DisplayImage(idIm, imagen);
	        } else {
	        	imagen.setImageResource(R.drawable.no_user_image);
	        }
	        
	        GlobalBean.d("Error en: "+song.get("TIME")+" "+song.get("NOMBRE")+song.get("APELLIDO1"));
	        // TIME is split on colons and the parts are handed to formateaHora, so "01:30:00"
	        // arrives as ["01","30","00"]; a missing TIME throws. TIEMPOMOVIMIENTO is handled the
	        // same way below.
	        String tiempoRestante = GlobalBean.formateaHora(song.get("TIME").split("\\:"));
	        String puntua = " (P)";
	        // Any PUNTUA other than exactly "true" marks the game " (NP)"; a missing PUNTUA
	        // throws.
	        if (!song.get("PUNTUA").equals("true")) puntua = " (NP)";
	        
	        informacion.setText(dim.getRes().getString(R.string.paa_presshere));
	        jugada.setText(dim.getRes().getString(R.string.paa_partidaaceptada));
	        restante.setText(dim.getRes().getString(R.string.la_quedan)+" "+tiempoRestante);
	        tiempomovimiento.setVisibility(View.VISIBLE);
	        tiempomovimiento.setTextColor(Color.RED);
	        tiempomovimiento.setText("TM: "+GlobalBean.formateaHora(song.get("TIEMPOMOVIMIENTO").split("\\:"))	+ puntua);
        }
        return vi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> item = (HashMap<String, String>)getItem(position);
        
    	// Same placeholder test as in getView; the empty row hands result code 1 with an empty
    	// intent back to the starter of the activity.
    	if (item.get("ID_PARTIDA").trim().equals("EMPTY")) {
	    	//Finalizamos la activity devolviendo el resultado 1
			Intent intent = new Intent();
			activity.setResult(1, intent);
			activity.finish();
    	} else {
	        UsuarioBean oponente = new UsuarioBean(0, item.get("NOMBRE"), item.get("APELLIDO1"), 
	        		item.get("APELLIDO2"), null, "", item.get("PAIS"), "", "", 
	        		"", "", "", "ANGRYSTICKS", null, Integer.valueOf(item.get("PUNTOS")), 0, 
	        		item.get("IDFACEBOOK"), "", item.get("ID_PERFIL"),
	        		Integer.valueOf(item.get("PUNTOS3J")), Integer.valueOf(item.get("PUNTOS3J")));
	       	// The opponent above is built with id 0, and PUNTOS and PUNTOS3J must parse as
	       	// integers or it throws; it is stored under index 1 before joining. The next call
	       	// casts the activity, so any host other than PartidasAbiertasActivity throws
	       	// ClassCastException.
	       	GlobalBean.setUsuario(1, oponente);
	       	//nos apuntamos a la partida seleccionada
			((PartidasAbiertasActivity)activity).apuntarsePartida(item.get("ID_PARTIDA"), item.get("BILLING_COMP"));
    	}
	}
}
