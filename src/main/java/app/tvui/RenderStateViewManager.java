/*
 * Passes renderState, initialHidden and removeClippedSubviews to RenderStateController and defers
 * every other property to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class RenderStateViewManager extends com.facebook.react.uimanager.c_2 {

	public RenderStateViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		switch (name) {
			// The boxed Double is truncated to an int, so 2.0 becomes state 2, and a null value
			// becomes state 0.
			case "renderState":
				((RenderStateController) a)
						.setRenderState(view, value != null ? ((Double) value).intValue() : 0);
				break;

			case "initialHidden":
				((RenderStateController) a)
						.setInitialHidden(view, value != null && (boolean) value);
				break;

			case "removeClippedSubviews":
				((RenderStateController) a)
						.setRemoveClippedSubviews(view, value != null && (boolean) value);
				break;

			default:
				super.c(view, name, value);
				break;
		}
	}
}
