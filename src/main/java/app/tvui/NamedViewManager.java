/*
 * Forwards the name property to NameController.setName and all other properties to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class NamedViewManager extends com.facebook.react.uimanager.c_2 {

	public NamedViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		switch (name) {
			case "name":
				((NameController) a).setName(view, value != null ? (String) value : "");
				break;

			default:
				super.c(view, name, value);
				break;
		}
	}
}
