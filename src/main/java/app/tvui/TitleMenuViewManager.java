/*
 * Maps five property names onto TitleMenuController setters, converting each loosely typed value
 * and substituting a default when it is null; any other name falls to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class TitleMenuViewManager extends com.facebook.react.uimanager.c_2 {

	public TitleMenuViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		switch (name) {
			case "titlesJson":
				((TitleMenuController) a)
						.setTitlesJson(view, value != null ? (String) value : null);
				break;

			case "selectedTitle":
				((TitleMenuController) a)
						.setSelectedTitle(view, value != null ? (String) value : null);
				break;

			case "stylesJson":
				((TitleMenuController) a)
						.setStylesJson(view, value != null ? (String) value : null);
				break;

			// A null flag counts as false, and the short-circuit keeps the unboxing cast from
			// running on null.
			case "claimsFocus":
				((TitleMenuController) a)
						.setClaimsFocus(view, value != null && (boolean) value);
				break;

			// A null scale is sent as NaN rather than zero, so an unset scale stays distinct from
			// a real one.
			case "designScale":
				((TitleMenuController) a).setDesignScale(
						view,
						value != null ? (double) value : Double.NaN
				);
				break;

			default:
				super.c(view, name, value);
				break;
		}
	}
}
