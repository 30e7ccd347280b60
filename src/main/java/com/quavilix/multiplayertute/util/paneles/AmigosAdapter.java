package com.quavilix.multiplayertute.util.paneles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.EstadisticasActivity;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.ImageUtil;
import com.quavilix.multiplayertute.util.listview.ImageLoader;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Panel de amigos de la pantalla principal. La lista (filas del servidor con ID, NOMBRE, APELLIDO1,
 * PAIS, PUNTOS, ID_PERFIL, IDFACEBOOK y BLOQUEADO) es estatica para que otras pantallas la
 * consulten; la rellena VerAmigosTask.
 */
public class AmigosAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * volatile so a list set on one thread is seen on others. The list is replaced whole and never
	 * modified here.
	 */
	private static volatile List<HashMap<String, String>> listAmigos = new ArrayList<HashMap<String, String>>();

	private final Activity activity;
	private final List<HashMap<String, String>> data;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public AmigosAdapter(Activity a, List<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(a.getApplicationContext());
	}

	/** Amigos (y bloqueados) del usuario, tal como llegaron la ultima vez. */
	public static List<HashMap<String, String>> getListAmigos() {
		return listAmigos;
	}

	/**
	 * Package-private: only code in this package, such as VerAmigosTask, replaces the list.
	 */
	static void setListAmigos(List<HashMap<String, String>> lista) {
		listAmigos = lista;
	}

	/**
	 * Ids are compared as text against the ID field.
	 */
	private static HashMap<String, String> busca(int id) {
		for (HashMap<String, String> amigo : listAmigos) {
			if (String.valueOf(id).equals(amigo.get("ID"))) return amigo;
		}
		return null;
	}

	/** Si el usuario id es amigo (y no esta bloqueado). */
	public static boolean isAmigo(Activity act, int id) {
		HashMap<String, String> amigo = busca(id);
		// A user who is not in the list is not a friend.
		return amigo != null && !"true".equals(amigo.get("BLOQUEADO"));
	}

	/** Si la relacion con el usuario id esta bloqueada; en ese caso lo avisa. */
	public static boolean isBloqueadoOBloqueante(Activity act, int id) {
		HashMap<String, String> amigo = busca(id);
		// A user who is not in the list counts as not blocked, and no toast is shown.
		boolean bloqueado = amigo != null && "true".equals(amigo.get("BLOQUEADO"));
		if (bloqueado) Toast.makeText(act, act.getString(R.string.usuario_bloqueado), Toast.LENGTH_LONG).show();
		return bloqueado;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id; ids are not stable across reloads.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Rows are reused, so every field is set each time to avoid showing the previous friend's
		// data.
		if (vi == null) vi = inflater.inflate(R.layout.amigos_row, null);
		HashMap<String, String> amigo = data.get(position);
		// A missing field shows up as the text "null".
		String nombre = amigo.get("NOMBRE") + " " + amigo.get("APELLIDO1");
		if ("true".equals(amigo.get("BLOQUEADO"))) nombre += " (" + activity.getString(R.string.amigo_bloqueado_corto) + ")";
		((TextView) vi.findViewById(R.id.amigo_nombre)).setText(nombre);
		((TextView) vi.findViewById(R.id.amigo_puntos)).setText(activity.getString(R.string.ranking_puntos) + ": " + amigo.get("PUNTOS"));
		((ImageView) vi.findViewById(R.id.amigo_flag)).setImageResource(FlagManager.getFlag(amigo.get("PAIS")));
		ImageUtil.pintaImagen(amigo.get("ID_PERFIL"), amigo.get("IDFACEBOOK"), (ImageView) vi.findViewById(R.id.amigo_imagen), imageLoader);
		return vi;
	}

	/** Un toque en un amigo abre sus estadisticas (la cabecera del panel no es un amigo). */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions come from the parent, which counts the panel header, so items are read from it
		// rather than from data.
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof HashMap)) return;
		Intent intent = new Intent(activity, EstadisticasActivity.class);
		// The ID is passed as a string; a missing ID gives "null".
		intent.putExtra("com.quavilix.multiplayertute.EstadisticasActivity.id", ((HashMap<?, ?>) item).get("ID") + "");
		activity.startActivity(intent);
		GlobalBean.d("Amigo " + ((HashMap<?, ?>) item).get("ID"));
	}
}
