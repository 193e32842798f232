/*
 * Setters invoked by ChannelGuideViewManager: strings may be null, booleans default to false,
 * scale defaults to NaN and the left-focus tag defaults to 0 when unset.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ChannelGuideController extends ViewManagerWithGeneratedInterface {

	void setChannelsJson(View view, String channelsJson);

	void setProgramsJson(View view, String programsJson);

	void setStylesJson(View view, String stylesJson);

	void setPlayingChannelId(View view, String playingChannelId);

	void setFocusChannelId(View view, String focusChannelId);

	void setClaimsFocus(View view, boolean claimsFocus);

	void setDesignScale(View view, double scale);

	void setNextFocusLeftTag(View view, int tag);
}
