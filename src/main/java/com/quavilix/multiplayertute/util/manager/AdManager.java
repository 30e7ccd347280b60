package com.quavilix.multiplayertute.util.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quavilix.multiplayertute.R;
import com.quavilix.multiplayertute.login.UsuarioBean;
import com.quavilix.multiplayertute.util.GlobalBean;

/**
 * Publicidad de una pantalla: banner AdMob en la zona de anuncios (internLayout2 o publipago) y
 * anuncio a pantalla completa. Solo se muestra a usuarios cuyo billing tiene publicidad
 * (isPubli) y si el servidor no la ha quitado (TIPO_PUBLI 0).
 */
public class AdManager {

	/** Valor de TIPO_PUBLI que quita la publicidad; cualquier otro usa AdMob. */
	public static final int TIPO_NINGUNA = 0;

	// Banners mostrados ahora mismo en la app; se envía al servidor como showAds.
	private static volatile int bannersVisibles = 0;

	private Activity activity;
	private int tipoPubli;
	private AdView adViewAdmob;

	public AdManager(Activity activity, int tipoPubli) {
		this.activity = activity;
		this.tipoPubli = tipoPubli;
	}

	/** Pone el banner en la zona de anuncios de la pantalla, si la hay y toca publicidad. */
	public void showAdsIfPossible() {
		// One banner per manager at most; a second call does nothing.
		if (adViewAdmob != null || !hayPublicidad()) return;
		// internLayout2 is tried first. Without either zone no banner is made and the counter
		// stays unchanged.
		ViewGroup zona = (ViewGroup) activity.findViewById(R.id.internLayout2);
		if (zona == null) zona = (ViewGroup) activity.findViewById(R.id.publipago);
		if (zona == null) return;

		adViewAdmob = new AdView(activity);
		zona.addView(adViewAdmob);
		// Counted only when a banner was actually added, so destroy() decrements it in step.
		bannersVisibles++;
	}

	/** Muestra un anuncio a pantalla completa, que el usuario cierra con la tecla atrás. */
	public void showInterstitialAdIfPossible() {
		// A dialog cannot be shown on an activity that is finishing.
		if (!hayPublicidad() || activity.isFinishing()) return;
		final AdView anuncio = new AdView(activity);
		Dialog dialogo = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialogo.setContentView(anuncio);
		dialogo.setCancelable(true);
		dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Releases the full-screen ad when the dialog closes, however it was closed.
				anuncio.destroy();
			}
		});
		dialogo.show();
	}

	public AdView getAdViewAdmob() {
		return adViewAdmob;
	}

	/** El banner que se muestra, o null si no hay. */
	public Object getAdView() {
		// Same object as getAdViewAdmob(), typed as Object.
		return adViewAdmob;
	}

	/** Quita el banner; se llama al destruir la pantalla. */
	public void destroy() {
		// Does nothing without a banner, so a second call leaves the counter unchanged.
		if (adViewAdmob == null) return;
		adViewAdmob.destroy();
		if (adViewAdmob.getParent() != null) ((ViewGroup) adViewAdmob.getParent()).removeView(adViewAdmob);
		adViewAdmob = null;
		bannersVisibles--;
	}

	/** true si alguna pantalla muestra un banner. */
	public static boolean isShowingAds() {
		return bannersVisibles > 0;
	}

	private boolean hayPublicidad() {
		UsuarioBean usuario = GlobalBean.getUsuario();
		// No ads without a logged user or billing data. TIPO_PUBLI 0 turns them off for every
		// user.
		return tipoPubli != TIPO_NINGUNA && usuario != null && usuario.getBilling() != null && usuario.getBilling().isPubli();
	}
}
