package com.quavilix.multiplayertute.tablero;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.quavilix.multiplayertute.R;

/**
 * Speech bubble of a seat, centred on (x, y). The bubble is turned by angBubble so its tail
 * points to the player, and the text by angText. It is drawn only while visible.
 */
public class Bocadillo {

	private int x;
	private int y;
	private String texto;
	private int angBubble;
	private int angText;
	private boolean visible;
	private boolean texto_little;
	private Paint color;
	private final Paint fondo;
	private final Paint borde;
	private final Paint normal;
	private final float pequeno;

	/**
	 * grosor is the width of the outline in pixels; color is the text paint, null for black.
	 */
	public Bocadillo(Resources res, int x, int y, int grosor, String texto, int angBubble, int angText, Paint color) {
		this.x = x;
		this.y = y;
		this.texto = texto;
		this.angBubble = angBubble;
		this.angText = angText;
		this.color = color;
		fondo = new Paint(Paint.ANTI_ALIAS_FLAG);
		fondo.setColor(Color.WHITE);
		borde = new Paint(Paint.ANTI_ALIAS_FLAG);
		borde.setStyle(Style.STROKE);
		borde.setStrokeWidth(grosor);
		borde.setColor(Color.BLACK);
		normal = new Paint(Paint.ANTI_ALIAS_FLAG);
		normal.setColor(Color.BLACK);
		normal.setTypeface(Typeface.DEFAULT_BOLD);
		normal.setTextAlign(Align.CENTER);
		normal.setTextSize(res.getDimension(R.dimen.texto20));
		pequeno = res.getDimension(R.dimen.texto15);
	}

	public void draw(Canvas canvas) {
		if (!visible)
			return;
		// The paint is copied so the small-text size never changes the caller's shared paint.
		Paint p = new Paint(color != null ? color : normal);
		p.setTextAlign(Align.CENTER);
		if (texto_little)
			p.setTextSize(pequeno);
		// The half width is half the text plus half the text size as margin. Text 100 px wide at
		// size 40 gives 70, a 140 px box, and a height of 2*36 = 72.
		float medio = p.measureText(texto) / 2 + p.getTextSize() / 2;
		float alto = p.getTextSize() * 0.9f;
		RectF caja = new RectF(x - medio, y - alto, x + medio, y + alto);
		// tail towards the player, below the bubble before turning
		Path cola = new Path();
		// Starting 1 px inside the box hides the tail's top edge under the box fill.
		cola.moveTo(x - alto / 2, caja.bottom - 1);
		cola.lineTo(x, caja.bottom + alto);
		cola.lineTo(x + alto / 2, caja.bottom - 1);
		cola.close();

		canvas.save();
		canvas.rotate(angBubble, x, y);
		// The tail is drawn before the box, so the box fill covers the joint and both read as one
		// shape.
		canvas.drawPath(cola, fondo);
		canvas.drawPath(cola, borde);
		canvas.drawRoundRect(caja, alto / 2, alto / 2, fondo);
		canvas.drawRoundRect(caja, alto / 2, alto / 2, borde);
		canvas.restore();

		canvas.save();
		// The text turns separately from the bubble, so it can stay readable whichever way the
		// tail points.
		canvas.rotate(angText, x, y);
		// Raising the baseline by a third of the text size roughly centres the letters on y.
		canvas.drawText(texto, x, y + p.getTextSize() / 3, p);
		canvas.restore();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setColor(Paint color) {
		this.color = color;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public void setTexto_little(boolean texto_little) {
		this.texto_little = texto_little;
	}

	public void setY(int y) {
		this.y = y;
	}
}
