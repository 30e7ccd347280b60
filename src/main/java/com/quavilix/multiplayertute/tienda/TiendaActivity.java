/*
 * Shop screen that lists the coin packs first and, after them, the paid feature for viewing the
 * opponent with its coin price. Tapping a pack starts a purchase through PasarelaPago, and the
 * onCompraTerminada callback adds the bought coins to the local BillingBean and refreshes the
 * balance. Tapping the feature row only shows an information toast. While resumed, the screen
 * registers itself in GCMIntentService and reports a screen view to Analytics.
 */
package com.quavilix.multiplayertute.tienda;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilix.multiplayertute.AnalyticsApplication;
import com.quavilix.multiplayertute.GCMIntentService;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import billing.PasarelaPago;

/**
 * Tienda: paquetes de coins, que se compran por la pasarela de pagos, y las caracteristicas de
 * pago de BillingBean (p. ej. VerOponente) con su precio en coins, que se gastan en la partida.
 */
public class TiendaActivity extends Activity implements AdapterView.OnItemClickListener, PasarelaPago.OnCompraListener {
	/** Coins de cada paquete; el producto es "COINS_" + coins. */
	private static final int[] PAQUETES = { 100, 500, 1000 };

	private BillingBean billing;
	private Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tienda);
		// Falls back to a new UsuarioBean, so the screen still opens without a logged-in user.
		UsuarioBean usuario = GlobalBean.getUsuario() != null ? GlobalBean.getUsuario() : new UsuarioBean();
		billing = usuario.getBilling();

		Typeface font = GlobalBean.getFont();
		((TextView) findViewById(R.id.cabeceratienda)).setTypeface(font);
		((TextView) findViewById(R.id.tienda_coins)).setTypeface(font);
		muestraCoins();

		ArrayList<String> filas = new ArrayList<String>();
		for (int coins : PAQUETES) filas.add(getString(R.string.tienda_paquete, coins));
		// This tag is known, so the feature row is added; it always comes after the packs, at
		// position PAQUETES.length.
		ComplementoBean verOponente = billing.getCaracteristicaByTag(BillingBean.VerOponente);
		if (verOponente != null) filas.add(getString(R.string.tienda_veroponente, verOponente.getPrecio()));
		ListView lista = (ListView) findViewById(R.id.lista_tienda);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filas));
		lista.setOnItemClickListener(this);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	private void muestraCoins() {
		((TextView) findViewById(R.id.tienda_coins)).setText(getString(R.string.tute_coins, billing.getCoins()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 to 2 follow PAQUETES, so row 1 buys "COINS_500"; any later row is the feature
		// row.
		if (position < PAQUETES.length) {
			PasarelaPago.comprar("COINS_" + PAQUETES[position], this);
		} else {
			Toast.makeText(this, getString(R.string.tienda_complemento_info), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCompraTerminada(String producto, boolean pagado) {
		if (pagado) {
			// The amount is read back from the product id: "COINS_1000" becomes 1000 coins.
			billing.incrementaCoins(Integer.parseInt(producto.substring("COINS_".length())));
			muestraCoins();
		}
		Toast.makeText(this, getString(pagado ? R.string.tienda_pagado : R.string.tienda_no_pagado), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The static reference is kept only while this screen is in front; onResume sets it again.
		GCMIntentService.other_activity = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GCMIntentService.other_activity = this;
		mTracker.setScreenName("Pantalla~" + "TiendaActivity");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
