/*
 * Binds a list of HashMap rows, keyed by strings such as "nombre", "puntos", "idfacebook" and
 * "id", to recycled row views that show a name, points, a picture and the points category. As the
 * item click listener, a tap copies the row into GlobalBean's opponent, stores it as user 1, and
 * closes the activity with RESULT_OK so the caller gets the choice.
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
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adaptador de lista personalizado para mostrar el listado de amigos de facebook o Angry Sticks
 */
public class BuscarAmigosAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
    
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    public Dimension dim;
    ProgressDialog pg;
    
    public BuscarAmigosAdapter(Activity a, ArrayList<HashMap<String, String>> d,Dimension dim) {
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
        // A recycled row is reused when one is given, so every field below must be set on each
        // call, including clearing it.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_buscaramigos_row, null);

        TextView username = (TextView)vi.findViewById(R.id.buscar_username);
        TextView puntos = (TextView)vi.findViewById(R.id.buscar_puntos);
        ImageView idFacebook = (ImageView)vi.findViewById(R.id.buscar_imagefacebook);
        ImageView imgCat=(ImageView) vi.findViewById(R.id.icono_categoria);
    	TextView cat=(TextView) vi.findViewById(R.id.buscar_categoria);

        HashMap<String, String> item = (HashMap<String,String>) getItem(position);

        username.setText(item.get("nombre"));
        if(item.get("puntos")!=null){
        	puntos.setText(activity.getString(R.string.ranking_puntos)+": "+item.get("puntos"));
        }else{
        	// Clears the text that a recycled row may still hold from a user who had points.
        	puntos.setText("");
        }
        
        String idF = item.get("idfacebook");
        // The picture depends on idfacebook: a non-null value other than "0" with no dot is taken
        // as a Facebook id and its square picture is loaded; a value with a dot is taken as a file
        // name under GlobalBean's profile image URL plus "/p/"; anything else gets the
        // placeholder.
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
        
        String strPuntos=item.get("puntos");
        if(strPuntos!=null){
	        // The category icon and name are derived from the points; a non-numeric value throws
	        // NumberFormatException here.
	        int ipuntos=Integer.valueOf(strPuntos);
	        imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
	        cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
	        imgCat.setVisibility(View.VISIBLE);
	        cat.setVisibility(View.VISIBLE);
        }else{
        		// Hidden explicitly so that recycled rows do not keep another user's category.
        		imgCat.setVisibility(View.GONE);
        		cat.setVisibility(View.GONE);
        }        	
        return vi;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> item = (HashMap<String,String>) getItem(position);
		// Reuses the bean that GlobalBean already holds as the opponent and overwrites only the
		// id, name and Facebook id; a non-numeric "id" throws.
		UsuarioBean opo=GlobalBean.getOponente();
		opo.setId(Integer.valueOf(item.get("id")));
		opo.setNombre(item.get("nombre"));
		opo.setIdFacebook(item.get("idfacebook"));
		GlobalBean.setUsuario(1, opo);
		Intent intent = new Intent();
		// The empty Intent only signals success, because the chosen user travels through
		// GlobalBean and not through the result.
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
