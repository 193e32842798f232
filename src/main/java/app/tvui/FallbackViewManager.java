/*
 * Adds no property handling of its own, so every name and value given to c reaches the superclass
 * untouched.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class FallbackViewManager extends com.facebook.react.uimanager.c_2 {

	public FallbackViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		super.c(view, name, value);
	}
}
