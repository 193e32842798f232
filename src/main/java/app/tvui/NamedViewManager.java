/*
 * Forwards the name property to NameController.setName and all other properties to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class NamedViewManager extends BaseViewManagerDelegate {

	public NamedViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			case "name":
				((NameController) mViewManager).setName(view, value != null ? (String) value : "");
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
