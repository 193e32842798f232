/*
 * Receives TitleMenuViewManager's updates: the JSON and title strings may be null, claimsFocus is
 * false when unset, and scale is NaN when unset.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface TitleMenuController extends ViewManagerWithGeneratedInterface {

	void setTitlesJson(View view, String titlesJson);

	void setSelectedTitle(View view, String selectedTitle);

	void setStylesJson(View view, String stylesJson);

	void setClaimsFocus(View view, boolean claimsFocus);

	void setDesignScale(View view, double scale);
}
