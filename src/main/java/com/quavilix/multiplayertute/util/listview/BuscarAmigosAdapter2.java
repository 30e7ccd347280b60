/*
 * Binds user search results, HashMap rows keyed by strings such as "nombre", "puntos", "pais" and
 * "ciudad", to recycled rows that show the full name, combined points, category, country flag,
 * location and picture. On a tap it builds a new UsuarioBean from the row, stores it as user 1 in
 * GlobalBean and opens EstadisticasActivity with that user's id, leaving the current activity
 * open.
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

import com.quavilix.multiplayertute.Dimension;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.EstadisticasActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adaptador de lista personalizado para el listado de búsqueda de usuarios
 */
public class BuscarAmigosAdapter2 extends BaseAdapter implements AdapterView.OnItemClickListener{
    
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Being static, the inflater is shared by all instances, and each constructor replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    public Dimension dim;
    ProgressDialog pg;
    
    public BuscarAmigosAdapter2(Activity a, ArrayList<HashMap<String, String>> d,Dimension dim) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        this.dim=dim;
        pg=new ProgressDialog(activity);
		pg.setMessage(activity.getResources().getString(R.string.text_login));
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_buscarusuarios_row, null);

        TextView username = (TextView)vi.findViewById(R.id.buscar_username);
        TextView puntos = (TextView)vi.findViewById(R.id.buscar_puntos);
        ImageView pais = (ImageView)vi.findViewById(R.id.buscar_imagenflag);
        ImageView idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
        TextView ubi = (TextView)vi.findViewById(R.id.buscar_ubicacion);
        ImageView imgCat=(ImageView) vi.findViewById(R.id.icono_categoria);
    	TextView cat=(TextView) vi.findViewById(R.id.buscar_categoria);

        HashMap<String, String> item = (HashMap<String,String>) getItem(position);
        
        //Nombre completo
        String nom = item.get("nombre");
        String ap1 = item.get("apellido1");
        String ap2 = item.get("apellido2");
        String comp = "";
        // Parts that are null, empty or the text "null" are skipped; the name keeps a trailing
        // space unless apellido2 is present.
        if(nom!=null&&!"".equals(nom)&&!"null".equals(nom)) comp+=nom+" ";
        if(ap1!=null&&!"".equals(ap1)&&!"null".equals(ap1)) comp+=ap1+" ";
        if(ap2!=null&&!"".equals(ap2)&&!"null".equals(ap2)) comp+=ap2;
        username.setText(comp);
        
        //Puntos totales
        int puntos2j=Integer.valueOf(item.get("puntos"));
        // Unlike "puntos" above, which must be present and numeric, missing 3- and 4-player points
        // count as 0.
        int puntos3j=0; if(item.get("puntos_3j")!=null) puntos3j=Integer.valueOf(item.get("puntos_3j"));
        int puntos4j=0; if(item.get("puntos_4j")!=null) puntos4j=Integer.valueOf(item.get("puntos_4j"));
        int ipuntos=0;
        // When there are only 2-player points they are shown as they are; otherwise a weighted
        // mean with weights 2, 3 and 4 over 9 is computed in integer division before Math.round
        // sees it, so 900, 600 and 300 give 4800/9 = 533.
        if(puntos3j==0 && puntos4j==0) ipuntos=puntos2j;
        else ipuntos=Math.round((puntos2j*2 + puntos3j*3 + puntos4j*4)/9);

        puntos.setText(activity.getString(R.string.ranking_puntos)+": "+ipuntos);

        String strPais = item.get("pais");
        // The category comes from the combined points, and the flag comes from the "pais" value.
        imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
        cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
        pais.setImageResource(FlagManager.getFlag(strPais));
        
        
        String com_aut = item.get("com_aut");
        String ciudad = item.get("ciudad");
        String pueblo = item.get("pueblo");
        // Uses the fullest combination whose parts are each longer than one character: com_aut,
        // ciudad and pueblo, then ciudad with pueblo, then com_aut with ciudad, then pueblo alone,
        // and otherwise a single space; every branch sets the text, so recycled rows never keep an
        // old location.
        if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1){
        	ubi.setText(com_aut+", "+ciudad+", "+pueblo);
        }else{
        	if(ciudad!=null && ciudad.length()>1 && pueblo!=null && pueblo.length()>1){
        		ubi.setText(ciudad+", "+pueblo);
        	}else{
        		if(com_aut!=null && com_aut.length()>1 && ciudad!=null && ciudad.length()>1){
        			ubi.setText(com_aut+", "+ciudad);
        		}else{
        			if(pueblo!=null && pueblo.length()>1){
        				ubi.setText(pueblo);
        			}else{
        				ubi.setText(" ");
        			}
        		}
        	}
        }
        
        //Imagen
        String idF = item.get("ID_PERFIL");
        // ID_PERFIL is used unless it is "", " " or "0", in which case id_facebook is used
        // instead; a missing ID_PERFIL is not replaced and ends in the placeholder. After that, no
        // dot means a Facebook id and a dot means a file under the profile image URL plus "/p/".
        if("".equals(idF) || " ".equals(idF) || "0".equals(idF)) idF = item.get("id_facebook");
        if( idF != null && !"0".equals(idF)  && !idF.contains(".")){
            imageLoader.DisplayImage(FacebookUtil.getUrlById(idF,"square"), idFacebook);
        }else {
        	if( idF != null && idF.contains(".")){
        		String idIm=GlobalBean.getUrlImagenesPerfil()+"/p/"+idF;
        		imageLoader.DisplayImage(idIm, idFacebook);
        	}else{
        		idFacebook.setImageResource(R.drawable.no_user_image);
        	}
        }
        return vi;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		HashMap<String, String> item = (HashMap<String,String>) getItem(position);
		// Row values are copied into a fresh UsuarioBean; only "id" and "puntos" must be numeric,
		// and the other point fields default to 0.
		int puntos3j=0; if(item.get("puntos_3j")!=null) puntos3j=Integer.valueOf(item.get("puntos_3j"));
	    int puntos4j=0; if(item.get("puntos_4j")!=null) puntos4j=Integer.valueOf(item.get("puntos_4j"));
	    
	    int puntos_offline = 0;
		if(item.get("puntos_offline")!=null) puntos_offline=Integer.valueOf(item.get("puntos_offline"));
		
		UsuarioBean oponente=new UsuarioBean(
				Integer.valueOf(item.get("id")),
				item.get("nombre"),  
				item.get("apellido1"),  
				item.get("apellido2"), 
				item.get("EMAIL"), 
				item.get("PASSWORD"), 
				item.get("pais"), 
				item.get("CODPAIS"), 
				item.get("COMAUT"), 
				item.get("CIUDAD"), 
				item.get("PUEBLO"), 
				item.get("CP"), 
				"ANGRYSTICKS",
				"",
				Integer.valueOf(item.get("puntos")), 
				puntos_offline, 
				item.get("idfacebook"), 
				"",
				item.get("ID_PERFIL"),
				puntos3j,
				puntos4j);
		
		// The bean is stored as user 1 before the activity starts, and the id is passed as a
		// string extra under a key qualified with the EstadisticasActivity name.
		GlobalBean.setUsuario(1, oponente);
		Intent intentEs1 = new Intent(view.getContext(), EstadisticasActivity.class);
		intentEs1.putExtra("com.quavilix.multiplayertute.EstadisticasActivity.id", oponente.getId()+"");
		view.getContext().startActivity(intentEs1); 
		
	}
}
