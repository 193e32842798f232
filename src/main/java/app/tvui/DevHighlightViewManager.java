/*
 * Routes view commands by name to the view manager in the inherited field mViewManager, cast to
 * HighlightController. Two commands pass along the first entry of args as a nested array, and
 * property updates go unchanged to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class DevHighlightViewManager extends BaseViewManagerDelegate {

	public DevHighlightViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		super.setProperty(view, name, value);
	}

	@Override
	public void receiveCommand(View view, String commandName, ReadableArray args) {
		switch (commandName) {
			case "highlightTraceUpdates":
				((HighlightController) mViewManager)
						.highlightTraceUpdates(view, args.getArray(0));
				break;

			case "highlightElements":
				((HighlightController) mViewManager)
						.highlightElements(view, args.getArray(0));
				break;

			case "clearElementsHighlights":
				((HighlightController) mViewManager)
						.clearElementsHighlights(view);
				break;

			// Unknown command names are ignored, not passed to the superclass.
			default:
				break;
		}
	}
}
