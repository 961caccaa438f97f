// Stand-in for the FadingActionBar library's callback, which no registry serves: only what the app calls.
package com.manuelpeinado.fadingactionbar.view;

public interface OnScrollChangedCallback {
	void onScroll(int l, int t);
}
