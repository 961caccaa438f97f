// Stand-in for the FadingActionBar library's interface, which no registry serves: only what the app calls.
package com.manuelpeinado.fadingactionbar.view;

public interface ObservableScrollable {
	void setOnScrollChangedCallback(OnScrollChangedCallback callback);
}
