/*
 * Lists users with their points averaged over the 2-, 3- and 4-player scores and a red label
 * showing a number of hours taken from "hace". A row whose "id" is "EMPTY" acts as a placeholder:
 * its time and flag are hidden, and tapping it sets result code 1. Tapping a real user builds a
 * UsuarioBean that includes the offline, 3-player and 4-player scores, and stores it in GlobalBean
 * slot 1. It then sets RESULT_OK and opens EstadisticasActivity for that user's id. This activity
 * is left open in both cases.
 */
package com.quavilix.multiplayertute.util.listview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.quavilix.multiplayertute.login.EstadisticasActivity;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.manager.CategoriaManager;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BuscarUsuariosOnlineAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * The inflater is static, so every instance shares it, and each new adapter replaces it with
	 * one from its own activity.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Dimension dim;

	ProgressDialog pg;

	public BuscarUsuariosOnlineAdapter(Activity act,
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
			vi = inflater.inflate(R.layout.list_buscarusuariosonline_row, null);

		TextView username = (TextView) vi.findViewById(R.id.buscar_username); // username
		TextView puntos = (TextView) vi.findViewById(R.id.buscar_puntos); // puntos
		TextView hace = (TextView) vi.findViewById(R.id.buscar_hace); // hace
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
		// "hace" is read for every row but is only parsed and shown for rows that are not
		// placeholders.
		String tiempo = item.get("hace");
		String comp = "";

		// A name part is dropped when it is null, empty or the text "null". Only the first two
		// parts add a trailing space.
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

		// These three mode scores feed the weighted average below: each score is multiplied by its
		// player count, and the sum is divided by 2+3+4 = 9. So 100, 90 and 80 give 790/9 = 87.8,
		// shown as 88.
		int puntos2j = StringUtil.parseInt(item.get("puntos"));
		int puntos3j = StringUtil.parseInt(item.get("puntos_3j"));
		int puntos4j = StringUtil.parseInt(item.get("puntos_4j"));
		
		// media ponderada por numero de jugadores
		int puntos_medios = Math.round((puntos2j*2 + puntos3j*3 + puntos4j*4)/9f);
		
		// The points text is only written when the average is not -1. Otherwise the text view is
		// left as it is.
		if (puntos_medios != -1) {
			puntos.setText(activity.getString(R.string.ranking_puntos) + ": "
					+ puntos_medios);// puntos
		}

		String strPais = item.get("pais");

		pais.setImageResource(FlagManager.getFlag(strPais));

		String com_aut = item.get("com_aut");
		String ciudad = item.get("ciudad");
		String pueblo = item.get("pueblo");
		// The category below is chosen from the two-player "puntos" alone, not from the average
		// shown in the points text.
		String strPuntos = item.get("puntos");

		// A missing score hides the category icon and name. A score that is present must be an
		// integer or Integer.valueOf throws. The rows that do show them set them back to
		// VISIBLE, so a recycled hidden row shows them again.
		if (strPuntos != null) {
			int ipuntos = Integer.valueOf(strPuntos);
			imgCat.setImageResource(CategoriaManager.getCodigoCategoria(ipuntos));
			cat.setText(activity.getString(CategoriaManager.getNombreCategoria(ipuntos)));
			imgCat.setVisibility(View.VISIBLE);
			cat.setVisibility(View.VISIBLE);

		} else {
			imgCat.setVisibility(View.GONE);
			cat.setVisibility(View.GONE);
		}

		// The first combination whose parts are all longer than one character is shown. For
		// example, ciudad "Lugo" with pueblo "Sarria" and no com_aut gives "Lugo, Sarria". If none
		// matches, a single space is shown.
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
		
		System.out.println("Online: " + item.get("ID_PERFIL") + ", F: " + item.get("id_facebook"));

		// The code uses id_facebook only when ID_PERFIL is "", " " or "0". A null ID_PERFIL skips
		// that fallback and ends at the placeholder image.
		if ("".equals(idF) || " ".equals(idF) || "0".equals(idF)) {
			idF = item.get("id_facebook");
		}

		// An id without a dot becomes a Facebook square picture URL. An id with a dot is a file
		// under the profile image base plus "/p/".
		if (idF != null && !"0".equals(idF) && !idF.contains(".")) {

			imageLoader.DisplayImage(FacebookUtil.getUrlById(idF, "square"),
					idFacebook);// cargo imagen facebook
		} else if (idF != null && idF.contains(".")) { // si viene de foto de perfil

			String idIm = GlobalBean.getUrlImagenesPerfil() + "/p/" + idF;

			imageLoader.DisplayImage(idIm, idFacebook);

		} else {
			idFacebook.setImageResource(R.drawable.no_user_image);
		}

		// "id" must be present in every row, or equals is called on null. A real row shows the
		// la_hace2 label followed by the hours from "hace", formatted by GlobalBean.formateaHoras.
		if (item.get("id").equals("EMPTY")) {
			hace.setVisibility(View.INVISIBLE);
			pais.setVisibility(View.INVISIBLE);

		} else {
			// The time view is set visible again here because a recycled placeholder row may have
			// hidden it.
			hace.setVisibility(View.VISIBLE);
			hace.setTextColor(Color.RED);
			hace.setText(activity.getString(R.string.la_hace2) + " "
					+ GlobalBean.formateaHoras(StringUtil.parseInt(tiempo)));
		}//horas

		return vi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		HashMap<String, String> item = (HashMap<String, String>) getItem(position);

		Intent intent = new Intent();

		// The id must be an integer here; the scores are read as getView reads them, so a missing
		// one gives -1.
		if (!item.get("id").equals("EMPTY")) {

			UsuarioBean oponente = new UsuarioBean(Integer.valueOf(
					item.get("id")).intValue(), item.get("nombre"),
					item.get("apellido1"), item.get("apellido2"),
					item.get("EMAIL"), item.get("PASSWORD"), item.get("pais"),
					item.get("CODPAIS"), item.get("com_aut"), item.get("ciudad"),
					item.get("pueblo"), item.get("CP"), "ANGRYSTICKS", "",
					StringUtil.parseInt(item.get("puntos")),
					StringUtil.parseInt(item.get("puntos_offline")),
					item.get("id_facebook"), "", item.get("ID_PERFIL"),
					StringUtil.parseInt(item.get("puntos_3j")),
					StringUtil.parseInt(item.get("puntos_4j")));

			// The opponent is stored in slot 1 before the statistics screen starts.
			GlobalBean.setUsuario(1, oponente);// Usuario oponente

			activity.setResult(Activity.RESULT_OK, intent);
			
			// The statistics screen receives the opponent's id as a string extra. No finish call
			// follows, so this activity stays beneath the new one with RESULT_OK already set.
			Intent intentEs = new Intent(view.getContext(),
					EstadisticasActivity.class);
			intentEs.putExtra(
					"com.quavilix.multiplayertute.EstadisticasActivity.id", "" + oponente.getId());
			view.getContext().startActivity(intentEs);
		}else{
			// Result code 1 marks a tap on the placeholder row. Nothing is stored in GlobalBean
			// and no screen is opened.
			activity.setResult(1, intent);
		}

		
	}

}
