package com.quavilix.multiplayertute.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.thread.HiloHtml;
import com.quavilix.multiplayertute.util.thread.MensajeHilo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Chat of a game (extra "com.quavilix.multiplayertute.chat.partida") or, without that extra, the
 * private chat with GlobalBean.getOponente(). It shows the stored history, sends what the user types
 * to the chat servlet and receives the pushed lines through addItem.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	/**
	 * Marks the replies to a sent line so handler can tell them apart.
	 */
	private static final int ACCION_ENVIA = 40;

	// partida del chat; null en un chat privado
	private String partida;
	// el otro usuario en un chat privado
	private UsuarioBean oponente;

	private ArrayAdapter<ChatUtils.LineaChat> adapter;
	private ListView lista;
	private EditText texto;

	/**
	 * Respuesta del servlet de chat: "OK" o un error.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message men) {
			super.handleMessage(men);
			MensajeHilo mh = (MensajeHilo) men.obj;
			// Any reply not starting with "OK" after trimming shows the error; the line was
			// already added locally and stays.
			if (mh.getAccion() == ACCION_ENVIA && !mh.getHtml().trim().startsWith("OK")) {
				Toast.makeText(ChatActivity.this, getString(R.string.chat_errorenvio), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		partida = getIntent().getStringExtra("com.quavilix.multiplayertute.chat.partida");
		// An empty extra is treated as no extra: the screen becomes a private chat.
		if ("".equals(partida)) {
			partida = null;
		}
		if (partida == null) {
			oponente = GlobalBean.getOponente();
			// A private chat needs an opponent; without one the screen closes before any view is
			// set up.
			if (oponente == null) {
				finish();
				return;
			}
		}

		TextView cabecera = (TextView) findViewById(R.id.chat_cabecera);
		Typeface font = GlobalBean.getFont();
		cabecera.setTypeface(font);
		if (partida == null) {
			cabecera.setText(getString(R.string.chat_privado, oponente.getNombre()));
		} else {
			cabecera.setText(getString(R.string.chat_titulo));
		}

		lista = (ListView) findViewById(R.id.chat_lista);
		texto = (EditText) findViewById(R.id.chat_texto);
		Button enviar = (Button) findViewById(R.id.chat_enviar);
		enviar.setOnClickListener(this);

		// A game chat reads its history by game with user 0; a private chat reads it by the
		// opponent's id.
		adapter = new LineasAdapter(this, ChatUtils.getChatHistoryDB(this, partida, oponente == null ? 0 : oponente.getId()));
		lista.setAdapter(adapter);
		lista.setDivider(null);
		// Scrolls to the newest line; the history is ordered oldest first.
		lista.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While visible this screen receives pushed lines through GCMIntentService.chat_activity.
		GCMIntentService.chat_activity = this;
		// Clears the notifications on every return, since the lines are now on screen.
		clean();
	}

	@Override
	protected void onPause() {
		// Clears the field only if it still points here, so a chat resumed before this pause stays
		// registered.
		if (GCMIntentService.chat_activity == this) {
			GCMIntentService.chat_activity = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		String msj = texto.getText().toString().trim();
		// Input that is blank after trimming sends nothing and stays in the box.
		if (msj.length() == 0) {
			return;
		}
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ID", Integer.toString(GlobalBean.getUsuario().getId())));
		params.add(new BasicNameValuePair("token", GlobalBean.getUsuario().getToken()));
		params.add(new BasicNameValuePair("email", GlobalBean.getUsuario().getEmail()));
		params.add(new BasicNameValuePair("PARTIDA", partida == null ? "" : partida));
		params.add(new BasicNameValuePair("DESTINO", oponente == null ? "" : Integer.toString(oponente.getId())));
		params.add(new BasicNameValuePair("TEXTO", msj));
		// The reply reaches handler tagged ACCION_ENVIA.
		new HiloHtml(null, this, handler, GlobalBean.getUriChatServlet(), params, ACCION_ENVIA).start();

		// The line is shown and stored as seat 0 at once, without waiting for the server reply.
		addItem(0, msj);
		texto.setText("");
	}

	/**
	 * Partida del chat, o null en un chat privado.
	 */
	public String getPartida() {
		return partida;
	}

	/**
	 * Muestra y guarda una linea. pos es el asiento del que escribe (0 el usuario, 1..3 los demas;
	 * 1 el otro usuario en un chat privado) o 5 para una linea del sistema.
	 */
	public void addItem(int pos, String text) {
		// A game line stores the game and user 0; a private line stores a null game and the
		// opponent's id.
		ChatUtils.insertRecordChatHistoryDB(this, text, pos, partida, oponente == null ? 0 : oponente.getId(), partida != null);
		adapter.add(new ChatUtils.LineaChat(pos, text));
		lista.setSelection(adapter.getCount() - 1);
	}

	/**
	 * Quita los avisos de la barra de estado, pues los mensajes ya se estan viendo.
	 */
	public void clean() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Nombre del que escribe en el asiento pos.
	 */
	private String getNombre(int pos) {
		UsuarioBean usu = null;
		if (pos == 0) {
			usu = GlobalBean.getUsuario();
		} else if (partida == null) {
			usu = oponente;
		} else if (pos < 4) {
			// Seats 1 to 3 of a game; seat 5 and any other value give an empty name.
			usu = GlobalBean.getUsuario(pos);
		}
		return usu == null ? "" : usu.getNombre();
	}

	/**
	 * Una fila por linea: las del usuario a la derecha, las de los demas a la izquierda y las del
	 * sistema centradas.
	 */
	private class LineasAdapter extends ArrayAdapter<ChatUtils.LineaChat> {

		LineasAdapter(Context ctx, List<ChatUtils.LineaChat> lineas) {
			super(ctx, R.layout.chat_row, lineas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Rows are recycled, so both branches below must set every property the other one
			// changes.
			if (vi == null) {
				vi = LayoutInflater.from(getContext()).inflate(R.layout.chat_row, parent, false);
			}
			ChatUtils.LineaChat linea = getItem(position);
			TextView nombre = (TextView) vi.findViewById(R.id.chat_row_nombre);
			TextView txt = (TextView) vi.findViewById(R.id.chat_row_texto);
			txt.setText(linea.texto);
			if (linea.posicion == 5) {
				nombre.setVisibility(View.GONE);
				txt.setGravity(Gravity.CENTER_HORIZONTAL);
				txt.setTextColor(Color.GRAY);
				txt.setTypeface(null, Typeface.ITALIC);
			} else {
				nombre.setVisibility(View.VISIBLE);
				nombre.setText(getNombre(linea.posicion));
				int lado = linea.posicion == 0 ? Gravity.RIGHT : Gravity.LEFT;
				nombre.setGravity(lado);
				txt.setGravity(lado);
				txt.setTextColor(linea.posicion == 0 ? Color.rgb(0, 90, 160) : Color.BLACK);
				txt.setTypeface(null, Typeface.NORMAL);
			}
			return vi;
		}
	}

}
