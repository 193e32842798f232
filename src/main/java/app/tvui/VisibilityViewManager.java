/*
 * Sends the visible property to the view manager, cast as ViewVisibilityController, and all other
 * properties to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class VisibilityViewManager extends BaseViewManagerDelegate {

	public VisibilityViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			// A null value counts as not visible, and the && keeps the unboxing cast from running
			// on null.
			case "visible":
				((ViewVisibilityController) mViewManager).setVisible(view, value != null && (boolean) value);
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
