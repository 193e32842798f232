/*
 * Handles no properties itself; c forwards every name and value unchanged to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class PassiveViewManager extends com.facebook.react.uimanager.c_2 {

	public PassiveViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		super.c(view, name, value);
	}
}
