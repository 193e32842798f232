/*
 * Declares setters for a numeric offset, two string settings and two boolean swipe flags, each
 * applied to the given view.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface SwipeSheetController extends ViewManagerWithGeneratedInterface {

	void setOffset(View view, double offset);

	void setTextInputNativeID(View view, String textInputNativeID);

	void setInterpolator(View view, String interpolator);

	void setEnableSwipeToDismiss(View view, boolean enableSwipeToDismiss);

	void setShowOnSwipeUp(View view, boolean showOnSwipeUp);
}
