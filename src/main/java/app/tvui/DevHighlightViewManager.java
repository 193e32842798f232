/*
 * Routes view commands by name to the delegate in the inherited field a, cast to
 * HighlightController. Two commands pass along the first entry of args as a nested array, and
 * property updates go unchanged to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;

public class DevHighlightViewManager extends com.facebook.react.uimanager.c_2 {

	public DevHighlightViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		super.c(view, name, value);
	}

	@Override
	public void d(View view, String commandName, ReadableArray args) {
		switch (commandName) {
			case "highlightTraceUpdates":
				((HighlightController) a)
						.highlightTraceUpdates(view, args.getArray(0));
				break;

			case "highlightElements":
				((HighlightController) a)
						.highlightElements(view, args.getArray(0));
				break;

			case "clearElementsHighlights":
				((HighlightController) a)
						.clearElementsHighlights(view);
				break;

			// Unknown command names are ignored, not passed to the superclass.
			default:
				break;
		}
	}
}
