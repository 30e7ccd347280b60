package com.quavilix.multiplayertute.util.listview;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Utilidades de listas.
 */
public class Utility {

	/**
	 * Da a la ListView la altura de todas sus filas y divisores, para que se vea entera dentro de
	 * un ScrollView.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (adapter == null || params == null) return;

		// Before the first layout the width is 0, so rows are measured at their natural width.
		// After it, rows are no wider than the list.
		int ancho = listView.getWidth() > 0 ? MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int alto = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh view for each row, never recycled, so every item is inflated once per call.
			View fila = adapter.getView(i, null, listView);
			fila.measure(ancho, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			alto += fila.getMeasuredHeight();
		}
		// Dividers sit only between rows: three 40 px rows with a 1 px divider give 122 px. An
		// empty adapter gives 0.
		params.height = alto + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
