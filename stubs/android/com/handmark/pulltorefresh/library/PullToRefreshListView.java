// Stand-in for the PullToRefresh library's PullToRefreshListView (chrisbanes Android-PullToRefresh),
// which no registry serves. Here it wraps a ListView (callers set its adapter through
// getRefreshableView()); a pull is possible when the first row is fully shown.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** ListView que se refresca al tirar hacia abajo. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lista = getRefreshableView();
		View primera = lista.getChildAt(0);
		return lista.getChildCount() == 0
				|| (lista.getFirstVisiblePosition() == 0 && primera.getTop() >= lista.getPaddingTop());
	}
}
