/*
 * Passes renderState, initialHidden and removeClippedSubviews to RenderStateController and defers
 * every other property to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class RenderStateViewManager extends BaseViewManagerDelegate {

	public RenderStateViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			// The boxed Double is truncated to an int, so 2.0 becomes state 2, and a null value
			// becomes state 0.
			case "renderState":
				((RenderStateController) mViewManager)
						.setRenderState(view, value != null ? ((Double) value).intValue() : 0);
				break;

			case "initialHidden":
				((RenderStateController) mViewManager)
						.setInitialHidden(view, value != null && (boolean) value);
				break;

			case "removeClippedSubviews":
				((RenderStateController) mViewManager)
						.setRemoveClippedSubviews(view, value != null && (boolean) value);
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
