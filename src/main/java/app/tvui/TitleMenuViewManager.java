/*
 * Maps five property names onto TitleMenuController setters, converting each loosely typed value
 * and substituting a default when it is null; any other name falls to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class TitleMenuViewManager extends BaseViewManagerDelegate {

	public TitleMenuViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			case "titlesJson":
				((TitleMenuController) mViewManager)
						.setTitlesJson(view, value != null ? (String) value : null);
				break;

			case "selectedTitle":
				((TitleMenuController) mViewManager)
						.setSelectedTitle(view, value != null ? (String) value : null);
				break;

			case "stylesJson":
				((TitleMenuController) mViewManager)
						.setStylesJson(view, value != null ? (String) value : null);
				break;

			// A null flag counts as false, and the short-circuit keeps the unboxing cast from
			// running on null.
			case "claimsFocus":
				((TitleMenuController) mViewManager)
						.setClaimsFocus(view, value != null && (boolean) value);
				break;

			// A null scale is sent as NaN rather than zero, so an unset scale stays distinct from
			// a real one.
			case "designScale":
				((TitleMenuController) mViewManager).setDesignScale(
						view,
						value != null ? (double) value : Double.NaN
				);
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
