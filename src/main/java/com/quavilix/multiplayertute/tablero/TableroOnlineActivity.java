package com.quavilix.multiplayertute.tablero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.client.ClienteComandos;
import com.quavilix.multiplayertute.client.ClienteJuegos;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.quavilix.multiplayertute.util.StringUtil;
import com.quavilix.multiplayertute.util.listview.BadgeView;
import com.quavilix.multiplayertute.util.manager.AdManager;

import java.util.HashMap;

/**
 * Online game screen. It reads the game id and the number of players from the intent, opens the
 * game-server socket when the socket is active, and shows the board with the unread-chat badge
 * near the chat button. Lines from the socket go to ComandosComunes.
 */
public class TableroOnlineActivity extends Activity implements ClienteJuegos.OnLineaRecibida {

	private TableroOnlineView tableroview;

	private ClienteJuegos cliente;

	private String id_partida;

	// contador de mensajes de chat sin leer, sobre el tablero
	public BadgeView badge;

	AdManager ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//sin barra de titulo y a pantalla completa
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tablero);

		// This is null when the intent carries no game id.
		id_partida = getIntent().getStringExtra("com.quavilix.multiplayertute.tablero.id_partida");

		LinearLayout gameLayout = (LinearLayout) findViewById(R.id.gamePanel);

		// The badge exists before the board, because dealing the hand moves it (Partida.ordena_baraja).
		badge = new BadgeView(this, gameLayout);
		badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
		// The badge wraps the panel in a frame, where the panel's 0dp weighted height would leave it
		// empty; the frame takes that place in the layout, so the panel fills it.
		if (gameLayout.getParent() instanceof FrameLayout) {
			gameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The client always exists so the board can ask it; it connects only with the socket active.
		cliente = new ClienteJuegos(GlobalBean.getSocketHost(), GlobalBean.getSocketPuerto(), this);
		// Without an active socket the client never connects, but onDestroy still calls desconecta
		// on it.
		if (GlobalBean.isSocketActivo()) {
			cliente.conecta();
		}

		tableroview = new TableroOnlineView(this, cliente);
		gameLayout.addView(tableroview);

		// posicion del badge con hasta diez cartas en la mano
		setBadgeY(tableroview.dim.percentHeight(29.5f) - tableroview.dim.percentHeight(7));

		HashMap<String, String> hsh = GlobalBean.getParamServer();
		// Ads show with probability 1 unless the server sends another value. A null parameter map
		// leaves this at 1 through the NullPointerException.
		int probPubli = 1;
		try {
			probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_TABLERO"));
		} catch (NullPointerException e) {

		}
		ad = new AdManager(this, GlobalBean.getTipoPubli());
		if (StringUtil.getAlea(probPubli) == 1) {
			ad.showAdsIfPossible();
		}
	}

	/**
	 * Linea recibida por el socket, en el hilo del cliente. Las lineas empujadas llevan el texto de
	 * un mensaje GCM; las respuestas se tratan en el hilo de la interfaz.
	 */
	@Override
	public void lineaRecibida(final String linea) {
		// Push lines run on the socket thread with the application context. All other lines need
		// this activity, so they go to the UI thread.
		if (linea.startsWith(ClienteComandos.push + "|")) {
			ComandosComunes.ejecutaComandoGCM(getApplicationContext(), linea);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					ComandosComunes.ejecutaComando(TableroOnlineActivity.this, linea);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GlobalBean.d("onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// The overlay marker is reset so the same overlay state can open again.
		this.tableroview.transparentActivityOpened = -1;

		// 1 sale de la partida; 3 se queda en el tablero
		if (resultCode == 1) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		GCMIntentService.tablero_activity = this;

		if (GlobalBean.getUsuario() != null && !GlobalBean.getUsuario().getBilling().isPubli()) {
			// The ad area is hidden for users whose billing has ads turned off.
			findViewById(R.id.internLayout2).setVisibility(View.GONE);
		}

		// The ad views can be null when no ad view was created, so each use checks first.
		if (ad.getAdViewAdmob() != null) {
			ad.getAdViewAdmob().resume();
		}
	}

	@Override
	protected void onPause() {
		if (ad.getAdViewAdmob() != null) {
			ad.getAdViewAdmob().pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		GlobalBean.d("Game Destroying...");

		// Another board may already be registered, so only this one is removed.
		if (GCMIntentService.tablero_activity == this) {
			GCMIntentService.tablero_activity = null;
		}

		// Called even when conecta was never called.
		cliente.desconecta();

		// The board threads stop with the screen.
		tableroview.paraTiempo();
		tableroview.parpadeaBolitaThread.setRunning(false);
		if (tableroview.partida.parpadeaThread != null) {
			tableroview.partida.parpadeaThread.setRunning(false);
		}

		if (ad.getAdView() != null) {
			ad.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Back does not close the board; it asks to surrender.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			tableroview.rendirse();
			// Returning true consumes Back, so the activity is not finished here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public TableroOnlineView getTableroview() {
		return tableroview;
	}

	public String getId_partida() {
		return id_partida;
	}

	/**
	 * Muestra "+num" en el badge, o lo oculta con 0 o menos.
	 */
	public void setBadgeText(final int num) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The text is set even when hiding, so a later reloadBadge shows the current
				// count.
				badge.setText("+" + Integer.toString(num));
				if (num <= 0) {
					badge.hide();
				} else {
					badge.show();
				}
			}
		});
	}

	/**
	 * Distancia del badge al borde inferior del tablero; la mano mueve el boton del chat.
	 */
	public void setBadgeY(final int y) {
		// Without a Dimension the badge gets no horizontal margin.
		final int x = GlobalBean.getDim() != null ? GlobalBean.getDim().percentWidth(15) : 0;
		runOnUiThread(new Runnable() {
			public void run() {
				badge.setBadgeMargin(x, y);
			}
		});
	}

	/**
	 * Vuelve a mostrar el badge para que tome la nueva posicion.
	 */
	public void reloadBadge() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Hiding and showing again makes the badge take its new margin.
				badge.hide();
				badge.show();
			}
		});
	}

}
