// Stand-in for the AdMob banner view (Google Play services ads, com.google.android.gms.ads.AdView),
// which no registry serves. Here it is a plain view that draws a labelled "Publicidad" box and keeps
// its pause/resume/destroy state; it loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Caja de anuncio: un recuadro con el texto "Publicidad". */
public class AdView extends View {
	/**
	 * A plain View here, with no loadAd; the AdMob AdView is a ViewGroup.
	 */
	public static final String TEXTO = "Publicidad";
	private final Paint fondo = new Paint();
	private final Paint borde = new Paint();
	private final Paint texto = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float densidad;
	private boolean pausado;
	private boolean destruido;

	public AdView(Context context) {
		super(context);
		densidad = getResources().getDisplayMetrics().density;
		fondo.setColor(Color.rgb(255, 236, 160));
		borde.setColor(Color.rgb(200, 150, 0));
		borde.setStyle(Paint.Style.STROKE);
		borde.setStrokeWidth(2 * densidad);
		texto.setColor(Color.rgb(120, 80, 0));
		texto.setTextSize(18 * densidad);
		texto.setTextAlign(Paint.Align.CENTER);
	}

	/** Banner estandar: 320x50 dp, o lo que deje el padre. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (320 * densidad), widthMeasureSpec),
				resolveSize((int) (50 * densidad), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (destruido) return;
		canvas.drawRect(0, 0, getWidth(), getHeight(), fondo);
		canvas.drawRect(0, 0, getWidth(), getHeight(), borde);
		canvas.drawText(TEXTO, getWidth() / 2f, (getHeight() - texto.ascent() - texto.descent()) / 2f, texto);
	}

	public void pause() {
		pausado = true;
	}

	public void resume() {
		if (!destruido) pausado = false;
	}

	/** Deja el anuncio sin uso: ya no se dibuja ni se reanuda. */
	public void destroy() {
		destruido = true;
		pausado = true;
		invalidate();
	}

	public boolean isPaused() {
		return pausado;
	}

	public boolean isDestroyed() {
		return destruido;
	}
}
