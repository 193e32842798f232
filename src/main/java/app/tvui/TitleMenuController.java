/*
 * Receives TitleMenuViewManager's updates: the JSON and title strings may be null, claimsFocus is
 * false when unset, and scale is NaN when unset.
 */
package app.tvui;

import android.view.View;

public interface TitleMenuController extends com.facebook.react.uimanager.o0_2 {

	void setTitlesJson(View view, String titlesJson);

	void setSelectedTitle(View view, String selectedTitle);

	void setStylesJson(View view, String stylesJson);

	void setClaimsFocus(View view, boolean claimsFocus);

	void setDesignScale(View view, double scale);
}
