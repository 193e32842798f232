/*
 * Handles no properties itself: setProperty forwards every name and value unchanged to the
 * superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class DefaultViewManager extends BaseViewManagerDelegate {

	public DefaultViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		super.setProperty(view, name, value);
	}
}
