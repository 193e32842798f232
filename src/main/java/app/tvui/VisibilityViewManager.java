/*
 * Sends the visible property to the delegate, cast as ViewVisibilityController, and all other
 * properties to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class VisibilityViewManager extends com.facebook.react.uimanager.c_2 {

	public VisibilityViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		switch (name) {
			// A null value counts as not visible, and the && keeps the unboxing cast from running
			// on null.
			case "visible":
				((ViewVisibilityController) a).setVisible(view, value != null && (boolean) value);
				break;

			default:
				super.c(view, name, value);
				break;
		}
	}
}
