/*
 * Shows users as rows with name, points, category, flag, location and avatar, and tolerates rows
 * without "puntos". For such rows the points text is cleared and the category views are hidden.
 * Tapping a real row stores an opponent in GlobalBean slot 1 that carries only the two-player
 * score, with the other scores set to 0, and returns RESULT_OK. A row whose "id" is "EMPTY"
 * returns code 1 instead. Either way the activity then finishes.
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
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BuscarUsuariosRecientesAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * The inflater is static, so it is shared by all instances and replaced by each constructor
	 * with one from the newest activity.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Dimension dim;

	ProgressDialog pg;

	public BuscarUsuariosRecientesAdapter(Activity act,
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

		// imgCate only gets a drawable id when "puntos" is present. The missing-score branch hides
		// the icon instead of showing this initial 0.
		int imgCate = 0;

		// A name part is skipped when it is null, empty or the literal "null". So nombre "Eva"
		// with apellido1 "null" and apellido2 "Mora" gives "Eva Mora".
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

		// When "puntos" is missing the points text is cleared, so a recycled row does not show the
		// previous user's score.
		if (item.get("puntos") != null) {
			puntos.setText(activity.getString(R.string.ranking_puntos) + ": "
					+ item.get("puntos"));// puntos
		} else {
			puntos.setText("");
		}

		String strPais = item.get("pais");

		pais.setImageResource(FlagManager.getFlag(strPais));

		String com_aut = item.get("com_aut");
		String ciudad = item.get("ciudad");
		String pueblo = item.get("pueblo");
		String strPuntos = item.get("puntos");

		// A non-null score must be an integer. A missing score hides the category views, and a row
		// with a score shows them again.
		if (strPuntos != null) {

			int ipuntos = Integer.valueOf(strPuntos);

			imgCate = CategoriaManager.getCodigoCategoria(ipuntos);

			int nombre = CategoriaManager.getNombreCategoria(ipuntos);

			imgCat.setImageResource(imgCate);

			cat.setText(activity.getString(nombre));
			imgCat.setVisibility(View.VISIBLE);
			cat.setVisibility(View.VISIBLE);

		} else {
			imgCat.setVisibility(View.GONE);
			cat.setVisibility(View.GONE);
		}

		// Every part a branch needs must be longer than one character, and the first branch that
		// matches wins. So com_aut "X", ciudad "Lugo" and pueblo "Sarria" give "Lugo, Sarria".
		// With none usable, a single space overwrites the recycled row's text.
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

		// id_facebook replaces ID_PERFIL only when ID_PERFIL is "", " " or "0". A missing
		// ID_PERFIL stays null and the placeholder image is used.
		if ("".equals(idF) || " ".equals(idF) || "0".equals(idF)) {
			idF = item.get("id_facebook");
		}

		// An id without a dot is treated as a Facebook id and loaded as its square picture. An id
		// with a dot, such as "u7.png", is loaded from the profile image base plus "/p/u7.png".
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

		Intent intent = new Intent();

		// An "EMPTY" row returns result code 1 instead of an opponent. A real row needs an integer
		// "id"; "puntos" is read as getView allows it, a missing one giving -1.
		if (!item.get("id").equals("EMPTY")) {

			// Only the two-player score comes from the row. The offline, 3-player and 4-player
			// scores are passed as 0.
			UsuarioBean oponente = new UsuarioBean(Integer.valueOf(
					item.get("id")).intValue(), item.get("nombre"),
					item.get("apellido1"), item.get("apellido2"),
					item.get("EMAIL"), item.get("PASSWORD"), item.get("pais"),
					item.get("CODPAIS"), item.get("com_aut"), item.get("ciudad"),
					item.get("pueblo"), item.get("CP"), "ANGRYSTICKS", "",
					StringUtil.parseInt(item.get("puntos")), 0,
					item.get("id_facebook"), "", item.get("ID_PERFIL"), 
					0, 0);

			GlobalBean.setUsuario(1, oponente);// Usuario oponente

			// setResult is called before finish, so the result code is delivered to the calling
			// activity.
			activity.setResult(Activity.RESULT_OK, intent);
		} else {
			activity.setResult(1, intent);
		}

		// Both branches reach this call, so a tap on the placeholder row also closes the list,
		// with code 1.
		activity.finish();
	}

}
