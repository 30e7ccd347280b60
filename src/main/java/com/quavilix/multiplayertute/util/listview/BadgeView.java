package com.quavilix.multiplayertute.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Globo con un texto corto (por ejemplo "+3" mensajes sin leer) sobre una esquina de otra vista.
 * La vista destino se mete en un FrameLayout junto al globo; si no tiene padre y es un
 * RelativeLayout o FrameLayout (la fila de una lista), el globo se añade dentro. Empieza oculto.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int posicion = POSITION_TOP_RIGHT;
	private int margenHorizontal;
	private int margenVertical;

	public BadgeView(Context context, View target) {
		super(context);
		// Sizes are in dp scaled to pixels. At density 2, margins and padding are 10 px and the
		// corner radius is 16 px.
		float den = getResources().getDisplayMetrics().density;
		margenHorizontal = margenVertical = Math.round(5 * den);

		float r = 8 * den;
		// RoundRectShape takes an x and a y radius for each of the four corners, hence eight
		// values.
		float[] radios = new float[8];
		Arrays.fill(radios, r);
		ShapeDrawable fondo = new ShapeDrawable(new RoundRectShape(radios, null, null));
		// CC is the alpha, so the red background is slightly see-through.
		fondo.getPaint().setColor(Color.parseColor("#CCFF0000"));
		setBackgroundDrawable(fondo);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setPadding(Math.round(5 * den), 0, Math.round(5 * den), 0);
		setVisibility(View.GONE);

		// With no parent, the badge goes inside the target only if it is a RelativeLayout or
		// FrameLayout; otherwise it is attached nowhere.
		ViewGroup padre = (ViewGroup) target.getParent();
		if (padre != null) {
			// The index and layout params are read before the target is removed, so the wrapper
			// takes its exact place and size in the parent.
			int indice = padre.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			padre.removeView(target);
			FrameLayout contenedor = new FrameLayout(context);
			padre.addView(contenedor, indice, lp);
			contenedor.addView(target);
			// Added after the target so the badge draws on top of it.
			contenedor.addView(this);
		} else if (target instanceof RelativeLayout || target instanceof FrameLayout) {
			((ViewGroup) target).addView(this);
		}
		// Layout params depend on the parent type, so they are set only after attaching.
		colocar();
	}

	/** Esquina del destino: POSITION_TOP_LEFT, POSITION_TOP_RIGHT, POSITION_BOTTOM_LEFT o POSITION_BOTTOM_RIGHT. */
	public void setBadgePosition(int posicion) {
		this.posicion = posicion;
		colocar();
	}

	/** Separación en píxeles del globo a los bordes del destino. */
	public void setBadgeMargin(int horizontal, int vertical) {
		margenHorizontal = horizontal;
		margenVertical = vertical;
		colocar();
	}

	public void show() {
		show(null);
	}

	public void hide() {
		hide(null);
	}

	/** Muestra el globo si está oculto y lo oculta si se ve, con la animación dada (o null). */
	public void toggle(Animation animEntrada, Animation animSalida) {
		if (getVisibility() == View.VISIBLE) hide(animSalida); else show(animEntrada);
	}

	private void show(Animation anim) {
		setVisibility(View.VISIBLE);
		if (anim != null) startAnimation(anim);
	}

	private void hide(Animation anim) {
		setVisibility(View.GONE);
		if (anim != null) startAnimation(anim);
	}

	private void colocar() {
		// Any value other than the four constants ends up bottom-right, since both flags are
		// false.
		boolean izquierda = posicion == POSITION_TOP_LEFT || posicion == POSITION_BOTTOM_LEFT;
		boolean arriba = posicion == POSITION_TOP_LEFT || posicion == POSITION_TOP_RIGHT;
		ViewGroup.MarginLayoutParams lp;
		// A RelativeLayout parent needs alignment rules. Any other parent gets FrameLayout params
		// with gravity.
		if (getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(izquierda ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addRule(arriba ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp = rl;
		} else {
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					(izquierda ? Gravity.LEFT : Gravity.RIGHT) | (arriba ? Gravity.TOP : Gravity.BOTTOM));
		}
		lp.setMargins(margenHorizontal, margenVertical, margenHorizontal, margenVertical);
		setLayoutParams(lp);
	}
}
