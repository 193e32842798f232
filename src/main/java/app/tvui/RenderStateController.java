/*
 * Target of RenderStateViewManager, which sends state 0 and false flags for null values.
 */
package app.tvui;

import android.view.View;

public interface RenderStateController extends com.facebook.react.uimanager.o0_2 {

	void setRenderState(View view, int state);

	void setInitialHidden(View view, boolean hidden);

	void setRemoveClippedSubviews(View view, boolean enabled);
}
