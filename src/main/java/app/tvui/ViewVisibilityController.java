/*
 * Receives VisibilityViewManager's visible property, false when unset.
 */
package app.tvui;

import android.view.View;

public interface ViewVisibilityController extends com.facebook.react.uimanager.o0_2 {

	void setVisible(View view, boolean visible);
}
