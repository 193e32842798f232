/*
 * Declares the three highlight operations that DevHighlightViewManager.d calls on its delegate,
 * one for each command name.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public interface HighlightController extends com.facebook.react.uimanager.o0_2 {

	void highlightTraceUpdates(View view, ReadableArray paths);

	void highlightElements(View view, ReadableArray elements);

	void clearElementsHighlights(View view);
}
