/*
 * Declares the three highlight operations that DevHighlightViewManager.receiveCommand calls on its
 * view manager, one for each command name.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface HighlightController extends ViewManagerWithGeneratedInterface {

	void highlightTraceUpdates(View view, ReadableArray paths);

	void highlightElements(View view, ReadableArray elements);

	void clearElementsHighlights(View view);
}
