package com.quavilix.multiplayertute.util.listview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Menú emergente bajo una vista con una fila de opciones (ActionItem). Al pulsar una opción se
 * avisa al listener y el menú se cierra; también se cierra al tocar fuera.
 */
public class QuickAction extends PopupWindow {

	/** Recibe la opción pulsada: su posición en el menú y su identificador. */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private LinearLayout fila;
	private List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		super(context);
		this.context = context;
		fila = new LinearLayout(context);
		fila.setOrientation(LinearLayout.HORIZONTAL);
		int pad = dp(6);
		fila.setPadding(pad, pad, pad, pad);
		setContentView(fila);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE333333")));
		// Focusable together with outside-touchable makes a touch outside the menu or the back key
		// dismiss it.
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		// The position is the item's index in items, fixed when the item is added.
		final int pos = items.size();
		final int actionId = item.getActionId();
		items.add(item);

		LinearLayout vista = new LinearLayout(context);
		vista.setOrientation(LinearLayout.VERTICAL);
		vista.setGravity(Gravity.CENTER);
		vista.setPadding(dp(10), dp(4), dp(10), dp(4));
		if (item.getIcon() != null) {
			ImageView icono = new ImageView(context);
			icono.setImageDrawable(item.getIcon());
			vista.addView(icono);
		}
		TextView titulo = new TextView(context);
		titulo.setText(item.getTitle());
		titulo.setTextColor(Color.WHITE);
		vista.addView(titulo);
		vista.setClickable(true);
		vista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is read at click time, so it can be set after the items. The menu
				// closes even when there is no listener.
				if (listener != null) listener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});
		fila.addView(vista);
	}

	public ActionItem getActionItem(int pos) {
		// Throws IndexOutOfBoundsException for a position that was never added.
		return items.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Muestra el menú pegado bajo la vista (o encima si no cabe). */
	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	private int dp(int valor) {
		// Example: 6 dp at density 2 gives 12 px.
		return Math.round(valor * context.getResources().getDisplayMetrics().density);
	}
}
