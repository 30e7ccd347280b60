package com.quavilix.multiplayertute.tablero;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * A card on the board. x and y are the centre of the card in pixels. tamano -1 is the small size
 * (opponents, stock, score piles), 0 the normal one and 1 the enlarged one while it is held;
 * rotate draws it turned 90 degrees. A new card is face up, visible and movable.
 */
public class Carta implements Comparable<Carta> {

	/**
	 * One decoded bitmap per drawable id, shared by every card; it is only read and written inside
	 * the synchronized bitmap().
	 */
	private static final Map<Integer, Bitmap> BITMAPS = new HashMap<Integer, Bitmap>();
	private static final Paint MARCO = new Paint();
	static {
		MARCO.setStyle(Style.STROKE);
		MARCO.setStrokeWidth(3);
		MARCO.setColor(Color.YELLOW);
	}

	private int palo;
	private int numero;
	private int x;
	private int y;
	private int orig_x;
	private int orig_y;
	private boolean dorso;
	private boolean rotate;
	private int tamano;
	private boolean visible = true;
	private boolean movible = true;
	private boolean touched;
	private Bitmap cara;
	private Bitmap reverso;

	public Carta(Resources res, int palo, int numero, int x, int y) {
		this(res, palo, numero, x, y, false, false);
	}

	public Carta(Resources res, int palo, int numero, int x, int y, boolean dorso, boolean rotate) {
		this.palo = palo;
		this.numero = numero;
		this.x = x;
		this.y = y;
		this.orig_x = x;
		this.orig_y = y;
		this.dorso = dorso;
		this.rotate = rotate;
		ValoresBaraja vb = new ValoresBaraja();
		this.cara = bitmap(res, vb.getBitmapCarta(palo, numero));
		// The numero passed here does not matter, because palo 4 always maps to the back drawable.
		this.reverso = bitmap(res, vb.getBitmapCarta(4, 9));
	}

	/**
	 * Each drawable is decoded once for the screen's density and shared by every card.
	 */
	private static synchronized Bitmap bitmap(Resources res, int id) {
		Bitmap b = BITMAPS.get(id);
		// A cached bitmap decoded at another density is decoded again and replaces the entry, so
		// each id keeps one bitmap at the current density.
		if (b == null || b.getDensity() != res.getDisplayMetrics().densityDpi) {
			b = BitmapFactory.decodeResource(res, id);
			BITMAPS.put(id, b);
		}
		return b;
	}

	private float escala() {
		// With a 100 px wide drawable, a small card is 80 px, a normal one 100 px and a held one
		// 125 px.
		return tamano < 0 ? 0.8f : (tamano > 0 ? 1.25f : 1f);
	}

	/** Width on screen before rotation. */
	private int ancho() {
		return Math.round(cara.getWidth() * escala());
	}

	/** Height on screen before rotation. */
	private int alto() {
		return Math.round(cara.getHeight() * escala());
	}

	public void draw(Canvas canvas) {
		draw(canvas, null, true, false);
	}

	/**
	 * Draws the card with an optional paint (for example a translucent one). rotar applies the
	 * rotate flag and marcar adds a frame around the card.
	 */
	public void draw(Canvas canvas, Paint paint, boolean rotar, boolean marcar) {
		if (!visible)
			return;
		int w = ancho();
		int h = alto();
		// Halving is integer division, so an odd size loses a pixel: w 81 gives a rect from x-40
		// to x+40. The bitmap is scaled into this rect.
		Rect destino = new Rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
		// save/restore keeps the rotation from affecting anything drawn after this card.
		canvas.save();
		if (rotar && rotate)
			canvas.rotate(90, x, y);
		canvas.drawBitmap(dorso ? reverso : cara, null, destino, paint);
		if (marcar)
			canvas.drawRect(destino, MARCO);
		canvas.restore();
	}

	/**
	 * Hit test at touch-down. A hit marks the card as touched and records the position it returns
	 * to when the drop is not valid.
	 */
	public boolean handleActionDown(int eventX, int eventY) {
		// A rotated card is drawn turned about its centre, so width and height swap for the hit
		// test. The edges count as inside.
		int w = rotate ? alto() : ancho();
		int h = rotate ? ancho() : alto();
		if (visible && eventX >= x - w / 2 && eventX <= x + w / 2 && eventY >= y - h / 2 && eventY <= y + h / 2) {
			touched = true;
			// The return position is only updated on a hit, so a miss keeps the previous one.
			orig_x = x;
			orig_y = y;
			return true;
		}
		return false;
	}

	/**
	 * Toggles visibility; called repeatedly it makes the card blink.
	 */
	public void parpadea() {
		visible = !visible;
	}

	/**
	 * Orders by suit, then by rank (points first, then numero), lowest first.
	 */
	@Override
	public int compareTo(Carta otra) {
		if (palo != otra.palo)
			return palo - otra.palo;
		if (getPuntos() != otra.getPuntos())
			return getPuntos() - otra.getPuntos();
		// Cards with equal points (the 2 to the 7) fall back to numero order.
		return numero - otra.numero;
	}

	public int getPuntos() {
		return new ValoresBaraja().getPuntos(palo, numero);
	}

	public int getPalo() {
		return palo;
	}

	public int getNumero() {
		return numero;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getOrig_x() {
		return orig_x;
	}

	public int getOrig_y() {
		return orig_y;
	}

	public void setDorso(boolean dorso) {
		this.dorso = dorso;
	}

	public void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	public void setTamano(int tamano) {
		this.tamano = tamano;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isMovible() {
		return movible;
	}

	public void setMovible(boolean movible) {
		this.movible = movible;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}
}
