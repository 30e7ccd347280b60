package com.quavilix.multiplayertute.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quavilix.multiplayertute.R;

/**
 * A board button; x and y are its top-left corner. tipo picks the artwork: 0, 1 and 6 have no
 * action, 2 surrender, 3 chat, 4 sing 20, 5 sing 40 in trumps, 7 tute. The kinds without their
 * own place on the bar (0, 1, 6, 7) start disabled and are drawn only while enabled; a disabled
 * button is drawn faded and reports no hit.
 */
public class Boton {

	private static final int[] IMAGENES = {R.drawable.boton0, R.drawable.boton1, R.drawable.boton2, R.drawable.boton3,
		R.drawable.boton4, R.drawable.boton5, R.drawable.boton6, R.drawable.boton7};
	/**
	 * This array is indexed by tipo like IMAGENES, so tipo must be 0 to 7 or both lookups throw.
	 */
	private static final boolean[] SIEMPRE_VISIBLE = {false, false, true, true, true, true, false, false};

	private static final Paint DESACTIVADO = new Paint();
	private static final Paint PULSADO = new Paint();
	static {
		DESACTIVADO.setAlpha(90);
		PULSADO.setAlpha(180);
	}

	private Resources res;
	private int x;
	private int y;
	private int tipo;
	private Bitmap bitmap;
	private boolean enable;
	private boolean touched;

	public Boton(Resources res, int x, int y, int tipo) {
		this.res = res;
		this.x = x;
		this.y = y;
		setTipo(tipo);
		// The starting state comes from the kind. Later calls to setTipo leave enable unchanged.
		this.enable = SIEMPRE_VISIBLE[tipo];
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
		// Each call decodes a new bitmap from resources.
		this.bitmap = BitmapFactory.decodeResource(res, IMAGENES[tipo]);
	}

	public void draw(Canvas canvas) {
		// A permanent kind is still drawn while disabled, using the faded paint.
		if (enable || SIEMPRE_VISIBLE[tipo])
			canvas.drawBitmap(bitmap, x, y, enable ? (touched ? PULSADO : null) : DESACTIVADO);
	}

	/**
	 * Hit test at touch-down; only an enabled button can be touched.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		// Both edges count as inside. touched stays true until setTouched(false).
		if (enable && eventX >= x && eventX <= x + bitmap.getWidth() && eventY >= y && eventY <= y + bitmap.getHeight()) {
			touched = true;
			return true;
		}
		return false;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getX() {
		return x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}
}
