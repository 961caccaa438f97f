// Stand-in for the FadingActionBar library's scroll view, which no registry serves: a ScrollView
// that reports each scroll to its callback.
package com.manuelpeinado.fadingactionbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView implements ObservableScrollable {
	private OnScrollChangedCallback mCallback;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallback != null) {
			mCallback.onScroll(l, t);
		}
	}

	@Override
	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mCallback = callback;
	}
}
