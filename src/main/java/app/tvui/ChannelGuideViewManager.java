/*
 * Translates eight property names into ChannelGuideController calls, unboxing each value and
 * substituting null, false, NaN or zero when the value is null; unmatched names go to the
 * superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class ChannelGuideViewManager extends BaseViewManagerDelegate {

	public ChannelGuideViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			case "channelsJson":
				((ChannelGuideController) mViewManager)
						.setChannelsJson(view, value != null ? (String) value : null);
				break;

			case "programsJson":
				((ChannelGuideController) mViewManager)
						.setProgramsJson(view, value != null ? (String) value : null);
				break;

			case "stylesJson":
				((ChannelGuideController) mViewManager)
						.setStylesJson(view, value != null ? (String) value : null);
				break;

			case "playingChannelId":
				((ChannelGuideController) mViewManager)
						.setPlayingChannelId(view, value != null ? (String) value : null);
				break;

			case "focusChannelId":
				((ChannelGuideController) mViewManager)
						.setFocusChannelId(view, value != null ? (String) value : null);
				break;

			// Null means false here; the && stops the unboxing cast from running on a null value.
			case "claimsFocus":
				((ChannelGuideController) mViewManager)
						.setClaimsFocus(view, value != null && (boolean) value);
				break;

			// NaN marks an unset scale, so it cannot be confused with an explicit zero.
			case "designScale":
				((ChannelGuideController) mViewManager)
						.setDesignScale(view, value != null ? (double) value : Double.NaN);
				break;

			// Numbers arrive boxed as Double, so the tag is truncated with intValue: 42.0 and 42.9
			// both give 42, and a null tag is sent as 0.
			case "nextFocusLeftTag":
				((ChannelGuideController) mViewManager)
						.setNextFocusLeftTag(view, value != null ? ((Double) value).intValue() : 0);
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
