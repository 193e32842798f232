/*
 * Target of RenderStateViewManager, which sends state 0 and false flags for null values.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface RenderStateController extends ViewManagerWithGeneratedInterface {

	void setRenderState(View view, int state);

	void setInitialHidden(View view, boolean hidden);

	void setRemoveClippedSubviews(View view, boolean enabled);
}
