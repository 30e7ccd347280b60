// Stand-in for the PullToRefresh library (chrisbanes Android-PullToRefresh, com.handmark.pulltorefresh.library),
// which no registry serves. Here it is a vertical LinearLayout with a header text over the wrapped view:
// dragging down while the wrapped view is at its top pulls the header out, and releasing it past a
// threshold starts a refresh that calls the listener; onRefreshComplete() hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Vista que envuelve otra (T) y la refresca al tirar hacia abajo desde arriba. */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Recibe la peticion de refresco. */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** El dedo recorre el doble de lo que baja la cabecera. */
	private static final float FRICCION = 2f;
	private static final String TEXTO_TIRA = "Tira para actualizar";
	private static final String TEXTO_SUELTA = "Suelta para actualizar";
	private static final String TEXTO_ACTUALIZANDO = "Actualizando...";

	private final TextView cabecera;
	private final T vista;
	private final int umbral;
	private final int holgura;
	private OnRefreshListener<T> listener;
	private boolean refrescando;
	private boolean arrastrando;
	private float xInicial, yInicial;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		umbral = (int) (60 * getResources().getDisplayMetrics().density);
		holgura = ViewConfiguration.get(context).getScaledTouchSlop();

		cabecera = new TextView(context);
		cabecera.setGravity(Gravity.CENTER);
		cabecera.setTextColor(Color.GRAY);
		cabecera.setVisibility(GONE);
		super.addView(cabecera, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		vista = createRefreshableView(context, attrs);
		super.addView(vista, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	/** Crea la vista envuelta. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** true si la vista envuelta esta en su tope y se puede tirar de ella. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return vista;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	/** Muestra la cabecera de actualizando y llama al listener. */
	public void setRefreshing() {
		refrescando = true;
		muestraCabecera(umbral, TEXTO_ACTUALIZANDO);
		if (listener != null) listener.onRefresh(this);
	}

	public boolean isRefreshing() {
		return refrescando;
	}

	/** Acaba el refresco y oculta la cabecera. */
	public void onRefreshComplete() {
		refrescando = false;
		cabecera.setVisibility(GONE);
	}

	/** Los hijos declarados en el layout van a la vista envuelta (si admite hijos). */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// An AdapterView, or a wrapped view that is no ViewGroup, leaves the child in this layout
		// here; the library passes it to any ViewGroup and throws otherwise.
		if (vista instanceof ViewGroup && !(vista instanceof AdapterView)) {
			((ViewGroup) vista).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			empieza(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			compruebaArrastre(ev);
			break;
		}
		return arrastrando;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			empieza(ev);
			return !refrescando && isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			compruebaArrastre(ev);
			if (arrastrando) {
				int alto = (int) ((ev.getY() - yInicial) / FRICCION);
				muestraCabecera(Math.max(alto, 0), alto >= umbral ? TEXTO_SUELTA : TEXTO_TIRA);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!arrastrando) return false;
			arrastrando = false;
			boolean suelta = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (suelta && (ev.getY() - yInicial) / FRICCION >= umbral) setRefreshing();
			else cabecera.setVisibility(GONE);
			return true;
		}
		return false;
	}

	private void empieza(MotionEvent ev) {
		xInicial = ev.getX();
		yInicial = ev.getY();
		arrastrando = false;
	}

	/** Empieza a arrastrar si el dedo baja (mas que de lado) mas de la holgura con la vista en su tope. */
	private void compruebaArrastre(MotionEvent ev) {
		if (arrastrando || refrescando) return;
		float dy = ev.getY() - yInicial;
		if (dy > holgura && dy > Math.abs(ev.getX() - xInicial) && isReadyForPull()) arrastrando = true;
	}

	private void muestraCabecera(int alto, String texto) {
		cabecera.setText(texto);
		cabecera.setVisibility(VISIBLE);
		ViewGroup.LayoutParams lp = cabecera.getLayoutParams();
		lp.height = alto;
		cabecera.setLayoutParams(lp);
	}
}
