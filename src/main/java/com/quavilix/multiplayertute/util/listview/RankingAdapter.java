/*
 * Binds ranking entries, each a map of lowercase string keys, to rows of the ranking layout and
 * handles taps on them. The jug value given to the constructor decides which points field feeds
 * the points text and the category icon and name. getView builds the display name and the location
 * line from whichever parts are present, and it chooses a profile picture source. A tap builds a
 * UsuarioBean from the same map, stores it through GlobalBean.setUsuario under index 1, and
 * finishes the activity with RESULT_OK.
 */
package com.quavilix.multiplayertute.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static and shared by all instances; each constructor call replaces it with one from its own
	 * activity.
	 */
	private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    ProgressDialog pg ;
    /**
     * Points-field selector read in getView: 6 and 7 pick other fields, and any other value picks
     * the default one.
     */
    private int jug = 0;

	
	public RankingAdapter(Activity act, ArrayList<HashMap<String,String>> datos, int jug) {
		activity = act;
		data = datos;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext());
		this.jug = jug;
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
            vi = inflater.inflate(R.layout.list_usuariosranking_row, null);
        
        TextView  username = (TextView)  vi.findViewById(R.id.buscar_username); // username
    	TextView  puntos = (TextView)  vi.findViewById(R.id.buscar_puntos); // puntos
    	ImageView pais = (ImageView) vi.findViewById(R.id.buscar_imagenflag); // pais
    	ImageView idFacebook = (ImageView) vi.findViewById(R.id.buscar_imagefacebook); // facebookpicture
    	TextView pos = (TextView)  vi.findViewById(R.id.ranking_pos); // posicion
    	TextView ubi = (TextView)  vi.findViewById(R.id.buscar_ubicacion); // Ubicacion
    	ImageView imgCat = (ImageView)vi.findViewById(R.id.icono_categoria); //categoria
    	TextView cat = (TextView)vi.findViewById(R.id.buscar_categoria); //categoria
    	
    	HashMap<String, String> item = data.get(position);
    	
    	String nom = item.get("nombre");
    	String ap1 = item.get("apellido1");
    	String ap2 = item.get("apellido2");
    	
    	String comp = "";
    	
    	// A name part is kept only if it is non-null, non-empty and not the literal text "null";
    	// for example "Ana", "null", "Ruiz" gives "Ana Ruiz", while a skipped apellido2 leaves a
    	// trailing space.
    	if ((nom != null) && (!"".equals(nom)) && (!"null".equals(nom))) {
    		comp += nom+" ";
    	}
    	if ((ap1 != null) && (!"".equals(ap1)) && (!"null".equals(ap1))) {
    		comp += ap1+" ";
    	}
    	if ((ap2 != null) && (!"".equals(ap2)) && (!"null".equals(ap2))) {
    		comp += ap2;
    	}
        
        username.setText(StringUtil.recorta(comp));
        int ipuntos;
        
        
        // jug 6 reads puntos3j, 7 reads puntos4j, and anything else reads puntos; the same parsed
        // value goes to CategoriaManager below.
        if (jug==6) {
        	ipuntos = StringUtil.parseInt(item.get("puntos3j"));
        } else if (jug==7) {
        	ipuntos = StringUtil.parseInt(item.get("puntos4j"));
        } else {
        	ipuntos = StringUtil.parseInt(item.get("puntos"));
        }
        
        puntos.setText(activity.getString(R.string.ranking_puntos)  + ": "+ipuntos);
        pais.setImageResource(FlagManager.getFlag(item.get("cod_pais")));
        // The rank is shown exactly as sent, not derived from the list position.
        pos.setText(item.get("pos"));
        
        String com_aut = item.get("com_aut");
        String ciudad = item.get("ciudad");
        String pueblo = item.get("pueblo");
        
        imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
        cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
        
        // A location part counts only if it is non-null and longer than one character. The cases
        // are tried in order: all three, ciudad and pueblo, com_aut and ciudad, pueblo alone, else
        // a single space. For example com_aut "X", ciudad "Ciudad" and pueblo "Pueblo" fail the
        // first case and show "Ciudad, Pueblo".
        if ((com_aut!=null && com_aut.length()>1) && (ciudad!=null && ciudad.length()>1) && (pueblo!=null && pueblo.length()>1)) {
        	ubi.setText(com_aut+", "+ciudad+", "+ pueblo);
        } else if ((ciudad!=null && ciudad.length()>1) && (pueblo!=null && pueblo.length()>1)) {
        	ubi.setText(ciudad+", "+ pueblo);
        } else if ((com_aut!=null && com_aut.length()>1) && (ciudad!=null && ciudad.length()>1)) {
        	ubi.setText(com_aut+", "+ciudad);
        } else if ((pueblo!=null && pueblo.length()>1)) {
        	ubi.setText(pueblo);
        } else {
        	ubi.setText(" ");
    	}

        String idF = item.get("id_facebook");
        String idP = item.get("id_perfil");
        
	        // An id_perfil that is set and is neither "0" nor "null" gives base + "/p/" + id,
	        // while null or "null" shows the local no_user_image_des. So only an id_perfil of "0"
	        // reaches the id_facebook branch, which falls back to FacebookUtil.getUrlById("0",
	        // "square") when id_facebook is null or "0".
	        if (idP != null && !"0".equals(idP) && !"null".equals(idP)){
	        	String idIm = GlobalBean.getUrlImagenesPerfil()+"/p/"+idP;
	        	imageLoader.DisplayImage(idIm, idFacebook);
	        } else if (idP == null || "null".equals(idP)) {
	        	idFacebook.setImageResource(R.drawable.no_user_image_des);
	        } else {
	    		if (idF != null && !"0".equals(idF)){
	    			imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"), idFacebook);
	        	} else {
	        		imageLoader.DisplayImage(FacebookUtil.getUrlById("0", "square"), idFacebook);
	        	}
	        } 
	        
        return vi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//Aqui nos llega el usuario y cerramos la activity con un resultado ok
		HashMap<String, String> item = (HashMap<String, String>)getItem(position);
        // id, puntos, puntos3j and puntos4j must all parse as integers, or the tap throws; the
        // other fields read the keys getView reads, and EMAIL, PASSWORD and CP may be absent and
        // pass as null.
        UsuarioBean oponente = new UsuarioBean(Integer.valueOf(item.get("id")),
        item.get("nombre"), item.get("apellido1"), item.get("apellido2"),
        item.get("EMAIL"), item.get("PASSWORD"), item.get("pais"), 
        item.get("cod_pais"), item.get("com_aut"), item.get("ciudad"),
        item.get("pueblo"), item.get("CP"), "ANGRYSTICKS", "", Integer.valueOf(item.get("puntos")), 0, 
        item.get("id_facebook"), "", item.get("id_perfil"), Integer.valueOf(item.get("puntos3j")), 
        Integer.valueOf(item.get("puntos4j")));
       	// The tapped user is handed over only through this call, since the result intent below is
       	// empty.
       	GlobalBean.setUsuario(1, oponente);
       	
       	Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
