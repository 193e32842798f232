/*
 * Declares setters for a numeric offset, two string settings and two boolean swipe flags, each
 * applied to the given view.
 */
package app.tvui;

import android.view.View;

public interface SwipeSheetController extends com.facebook.react.uimanager.o0_2 {

	void setOffset(View view, double offset);

	void setTextInputNativeID(View view, String textInputNativeID);

	void setInterpolator(View view, String interpolator);

	void setEnableSwipeToDismiss(View view, boolean enableSwipeToDismiss);

	void setShowOnSwipeUp(View view, boolean showOnSwipeUp);
}
