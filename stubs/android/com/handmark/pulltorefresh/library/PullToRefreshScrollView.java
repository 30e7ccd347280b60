// Stand-in for the PullToRefresh library's PullToRefreshScrollView (chrisbanes Android-PullToRefresh),
// which no registry serves. Here it wraps a ScrollView; the children declared inside it in a layout
// go into that ScrollView, and a pull is possible when it is scrolled to the top.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView que se refresca al tirar hacia abajo. */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// Unlike the library, attrs is not passed on.
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() <= 0;
	}
}
