/*
 * Shows a list of users as rows with name, points, category, flag, location and avatar, and turns
 * a tap on a row into a chosen opponent. Each user is a map of string fields. getView reads one
 * map per row and fills either a recycled row or a newly inflated one. It writes every field it
 * shows on each call, so a reused row carries nothing over. onItemClick builds a UsuarioBean from
 * the tapped map, stores it in GlobalBean slot 1, returns RESULT_OK to the calling activity and
 * closes it.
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
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BuscarUsuarioAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private Activity activity;
	/**
	 * This is the caller's own list, not a copy, and getCount and getItem read it on every call.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * The inflater is static, so all instances share one, and each constructor replaces it with
	 * one taken from its own activity.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Dimension dim;

	ProgressDialog pg;

	public BuscarUsuarioAdapter(Activity act,
			ArrayList<HashMap<String, String>> items, Dimension dim) {

		this.activity = act;
		this.data = items;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = new ImageLoader(activity.getApplicationContext());

		this.dim = dim;

		pg = new ProgressDialog(activity);
		pg.setMessage(activity.getResources().getString(R.string.text_login));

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

		if (convertView == null)
			vi = inflater.inflate(R.layout.list_buscarusuarios_row, null);

		TextView username = (TextView) vi.findViewById(R.id.buscar_username); // username
		TextView puntos = (TextView) vi.findViewById(R.id.buscar_puntos); // puntos
		ImageView pais = (ImageView) vi.findViewById(R.id.buscar_imagenflag); // iconopais
		ImageView idFacebook = (ImageView) vi
				.findViewById(R.id.buscar_imagefacebook); // imagen
															// facebook
		TextView ubi = (TextView) vi.findViewById(R.id.buscar_ubicacion); // ubicacion
		ImageView imgCat = (ImageView) vi.findViewById(R.id.icono_categoria);
		TextView cat = (TextView) vi.findViewById(R.id.buscar_categoria);

		HashMap<String, String> item = (HashMap<String, String>) getItem(position);

		String nom = item.get("nombre");
		String ap1 = item.get("apellido1");
		String ap2 = item.get("apellido2");
		String comp = "";

		// A name part is skipped when it is null, empty or the literal text "null". Parts keep
		// their trailing space, so nombre "Ana" with apellido1 "Gil" and no apellido2 gives "Ana
		// Gil ".
		if (nom != null && !"".equals(nom) && !"null".equals(nom)) {
			comp += nom + " ";
		}

		if (ap1 != null && !"".equals(ap1) && !"null".equals(ap1)) {
			comp += ap1 + " ";
		}

		if (ap2 != null && !"".equals(ap2) && !"null".equals(ap2)) {
			comp += ap2;
		}

		username.setText(comp);// username

		puntos.setText(activity.getString(R.string.ranking_puntos) + ": "
				+ item.get("puntos"));// puntos

		String strPais = item.get("pais");
		// "puntos" must be an integer string. If it is null or any other text, Integer.valueOf
		// throws and the row is not drawn.
		int ipuntos = Integer.valueOf(item.get("puntos"));
		imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
		cat.setText(activity.getString(CategoriaManager
				.getNombreCategoria(ipuntos)));

		pais.setImageResource(FlagManager.getFlag(strPais));

		String com_aut = item.get("com_aut");
		String ciudad = item.get("ciudad");
		String pueblo = item.get("pueblo");

		// The first branch whose parts are all longer than one character wins. So com_aut "X",
		// ciudad "Lugo" and pueblo "Sarria" skip the first branch and give "Lugo, Sarria". When no
		// branch matches, a single space replaces the recycled row's old text.
		if (com_aut != null && com_aut.length() > 1 && ciudad != null
				&& ciudad.length() > 1 && pueblo != null && pueblo.length() > 1) {
			ubi.setText(com_aut + ", " + ciudad + ", " + pueblo);
		} else if (ciudad != null && ciudad.length() > 1 && pueblo != null
				&& pueblo.length() > 1) {
			ubi.setText(ciudad + ", " + pueblo);

		} else if (com_aut != null && com_aut.length() > 1 && ciudad != null
				&& ciudad.length() > 1) {
			ubi.setText(com_aut + ", " + ciudad);

		} else if (pueblo != null && pueblo.length() > 1) {
			ubi.setText(pueblo);
		} else {
			ubi.setText(" ");
		}

		String idF = item.get("ID_PERFIL");

		// The code falls back to id_facebook only when ID_PERFIL is "", " " or "0". A missing
		// ID_PERFIL stays null and leads to the placeholder image without id_facebook being read.
		if ("".equals(idF) || " ".equals(idF) || "0".equals(idF)) {
			idF = item.get("id_facebook");
		}

		// A value without a dot is taken as a Facebook id and turned into its square picture URL.
		// A value with a dot, such as "u12.jpg", is loaded from the profile image base followed by
		// "/p/u12.jpg".
		if (idF != null && !"0".equals(idF) && !idF.contains(".")) {

			imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"),
					idFacebook);// cargo imagen facebook
		} else if (idF != null && idF.contains(".")) { // si viene de foto de perfil

			String idIm = GlobalBean.getUrlImagenesPerfil() + "/p/" + idF;

			imageLoader.DisplayImage(idIm, idFacebook);

		} else {
			idFacebook.setImageResource(R.drawable.no_user_image);
		}

		return vi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		HashMap<String, String> item = (HashMap<String, String>) getItem(position);

		// "id" and "puntos" must be integer strings, or Integer.valueOf throws before anything is
		// stored or returned.
		UsuarioBean oponente = new UsuarioBean(Integer.valueOf(
				item.get("id")).intValue(), item.get("nombre"),
				item.get("apellido1"), item.get("apellido2"),
				item.get("EMAIL"), item.get("PASSWORD"), item.get("pais"),
				item.get("CODPAIS"), item.get("COMAUT"), item.get("CIUDAD"),
				item.get("PUEBLO"), item.get("CP"), "ANGRYSTICKS", "",
				Integer.valueOf(item.get("puntos")).intValue(), 0,
				item.get("idfacebook"), "", 
				item.get("ID_PERFIL"), 0, 0);
	
		// The opponent is stored before setResult and finish, so it is already in place when the
		// calling activity gets RESULT_OK.
		GlobalBean.setUsuario(1, oponente);// Usuario oponente 

		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
		return;
	}

}
