/*
 * Adds no property handling of its own, so every name and value given to setProperty reaches the
 * superclass untouched.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class FallbackViewManager extends BaseViewManagerDelegate {

	public FallbackViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		super.setProperty(view, name, value);
	}
}
