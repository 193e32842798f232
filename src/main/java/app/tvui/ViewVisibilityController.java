/*
 * Receives VisibilityViewManager's visible property, false when unset.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ViewVisibilityController extends ViewManagerWithGeneratedInterface {

	void setVisible(View view, boolean visible);
}
