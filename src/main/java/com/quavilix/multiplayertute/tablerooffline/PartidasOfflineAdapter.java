/*
 * Adapter that turns each HashMap row into a list item and starts the chosen game when a row is
 * tapped. getView fills a new or recycled row. An ID_PARTIDA of EMPTY gives a placeholder row; any
 * other value is parsed as a difficulty that sets the title, the points at stake and a status line
 * built from PUNTUA and ASISTIR. onItemClick reads the same map and either closes the host
 * activity with result 1 or opens TableroOfflineActivity with the difficulty, mode and assist flag
 * as extras.
 */
package com.quavilix.multiplayertute.tablerooffline;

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
import com.quavilix.multiplayertute.util.FacebookUtil;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.listview.ImageLoader;
import com.quavilix.multiplayertute.util.manager.FlagManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PartidasOfflineAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private Activity activity;
	/**
	 * Each map needs ID_PARTIDA; getView and onItemClick also read PAIS, PUNTUA and ASISTIR from
	 * rows that are not EMPTY.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so one inflater is shared by all instances and replaced by each constructor.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public Dimension dim;
	

	public PartidasOfflineAdapter(Activity activity,
			ArrayList<HashMap<String, String>> partidas, Dimension dim) {
		this.activity = activity;
		data = partidas;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Used only for rows whose IDFACEBOOK is present and not 0.
		imageLoader = new ImageLoader(this.activity.getApplicationContext());
		this.dim = dim;
		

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
		View vi = convertView;
		// A recycled row keeps whatever an earlier position set, so both branches below write
		// every text field again.
		if (convertView == null)
			vi = inflater.inflate(R.layout.list_movimientospendientes_row, null);

		// Titulo de la partida
		TextView nombre_jugador = (TextView) vi.findViewById(R.id.title);
		TextView informacion = (TextView) vi.findViewById(R.id.artist);
		TextView jugada = (TextView) vi.findViewById(R.id.movimientosrestantes);
		// Puntos en juego
		TextView puntos = (TextView) vi.findViewById(R.id.puntos);
		TextView restante = (TextView) vi.findViewById(R.id.restante);
		// tiempomovimiento is hidden for each row right after lookup, so a reused row does not
		// carry its line onto an EMPTY row; only the other branch shows it again.
		TextView tiempomovimiento = (TextView) vi
				.findViewById(R.id.tiempomovimiento);
		// Foto del oponente
		ImageView imagen = (ImageView) vi.findViewById(R.id.list_image);
		// Bandera
		ImageView bandera = (ImageView) vi.findViewById(R.id.imagenflag);
		// En el primer momentono aparece
		tiempomovimiento.setVisibility(View.INVISIBLE);
		// Partida entera
		HashMap<String, String> partida = data.get(position);
		if (partida.get("ID_PARTIDA").trim().equals("EMPTY")) {
			nombre_jugador.setText(dim.getRes().getString(R.string.paa_nohay));
			informacion.setText(dim.getRes().getString(R.string.paa_presshere));
			restante.setText("");
			jugada.setText("");
			puntos.setText("");
			bandera.setVisibility(View.INVISIBLE);
		} else {
			// The difficulty drives both points and title: points are (difficulty + 1) * 10, so
			// ID_PARTIDA 1 gives +/- 20.
			int difficulty = Integer.valueOf(partida.get("ID_PARTIDA"));
			puntos.setText(dim.getRes().getString(R.string.text_points2)+" "+"+/- "+
					((difficulty + 1)*10));
			bandera.setImageBitmap(BitmapFactory.decodeResource(dim.getRes(),
					FlagManager.getFlag(partida.get("PAIS"))));
			String idFa = partida.get("IDFACEBOOK");
			// Rows with no IDFACEBOOK, such as every row PartidasOfflineActivity builds, get the
			// default opponent picture.
			if (idFa == null || "0".equals(idFa)) {
				imagen.setImageResource(R.drawable.oponente);
			} else {
				imageLoader.DisplayImage(FacebookUtil.getUrlById(idFa, "square"),
						imagen);
			}
			GlobalBean.d("Error en: "+partida.get("TIME")+" "+ partida.get("NOMBRE") + ""
					+ partida.get("APELLIDO1"));
			String puntua = " (P)";
			// Any value other than the string true shows (NP). ASISTIR is shown raw in brackets,
			// so false gives (false).
			if (!partida.get("PUNTUA").equals("true")) {
				puntua = " (NP)";
			}
			// Asistir
			String asistir = " (" + partida.get("ASISTIR") + ")";
			String titulo = "0";
			{
				// This prefix comes from GlobalBean's Dimension, not this adapter's dim; if
				// reading it fails, the title stays 0 and the label is appended to that.
				try {
					titulo = GlobalBean.getDim().getRes()
							.getString(R.string.new_game_title)+ ": ";
				} catch (Exception e) {
					GlobalBean.d("Error obteniendo puntos del oponente, " + e.getMessage());
				}
				// If a label cannot be read, the whole title becomes 10, 20 or 30. A difficulty
				// that matches none of the three constants leaves only the prefix.
				switch (difficulty) {
				case TableroOfflineActivity.DIFFICULTY_EASY:
					try {
						titulo += GlobalBean.getDim().getRes()
								.getString(R.string.easy_label);
					} catch (Exception e) {
						GlobalBean.d("Error obteniendo puntos del oponente, " + e.getMessage());
						titulo = "10";
					}
					break;
				case TableroOfflineActivity.DIFFICULTY_MEDIUM:
					try {
						titulo += GlobalBean.getDim().getRes()
								.getString(R.string.medium_label);
					} catch (Exception e) {
						GlobalBean.d("Error obteniendo puntos del oponente, " + e.getMessage());
						titulo = "20";
					}
					break;
				case TableroOfflineActivity.DIFFICULTY_HARD:
					try {
						titulo += GlobalBean.getDim().getRes()
							.getString(R.string.hard_label);
					} catch (Exception e) {
						GlobalBean.d("Error obteniendo puntos del oponente, " + e.getMessage());
						titulo = "30";
					}
					break;
				}
				nombre_jugador.setText(titulo);
				informacion.setText(dim.getRes().getString(R.string.paa_presshere));
				jugada.setText("");
				restante.setText("");
				tiempomovimiento.setVisibility(View.VISIBLE);
				tiempomovimiento.setTextColor(Color.RED);
				// With PUNTUA true and ASISTIR true this reads TM: N/A (P) (true).
				tiempomovimiento.setText("TM: N/A"+puntua+asistir);
			}
			 
		}
		return vi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		// The EMPTY row closes the host screen with result code 1.
		if (item.get("ID_PARTIDA").trim().equals("EMPTY")) {
			Intent intent = new Intent();
			activity.setResult(1, intent);
			activity.finish();
		} else {
			// Pone la actividad para la siguiente partida
			Intent intent = new Intent(
					activity,
					TableroOfflineActivity.class);
			// difficulty is sent as an Integer, asistir as the string true or false from the map,
			// and mode is always 1.
			intent.putExtra("com.quavilix.multiplayertute.difficulty",  Integer.valueOf(item.get("ID_PARTIDA")));
			intent.putExtra("com.quavilix.multiplayertute.mode",  1);
			intent.putExtra("com.quavilix.multiplayertute.asistir",
					 item.get("ASISTIR"));	
			// Lanza la actividad
			activity.startActivity(intent);
			
			
		}

	}
}
