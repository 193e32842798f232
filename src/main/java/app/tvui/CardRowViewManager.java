/*
 * Dispatches nine layout and content properties to CardRowController, casting each value and
 * filling in a fixed fallback when it is null; names outside the switch go to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;

public class CardRowViewManager extends BaseViewManagerDelegate {

	public CardRowViewManager(BaseViewManager viewManager) {
		super(viewManager);
	}

	@Override
	public void setProperty(View view, String name, Object value) {
		switch (name) {
			case "rowsJson":
				((CardRowController) mViewManager)
						.setRowsJson(view, value == null ? null : (String) value);
				break;

			// Null fallbacks differ by property: start padding falls back to 72.0 and card spacing
			// to 16.0, while top padding and both alignment offsets fall back to 0.
			case "contentPaddingStart":
				((CardRowController) mViewManager)
						.setContentPaddingStart(view, value == null ? 72.0 : (double) value);
				break;

			// The literal 0 in the ternary is widened to double, so the setter receives 0.0.
			case "contentPaddingTop":
				((CardRowController) mViewManager)
						.setContentPaddingTop(view, value != null ? (double) value : 0);
				break;

			case "claimsFocus":
				((CardRowController) mViewManager)
						.setClaimsFocus(view, value != null && (boolean) value);
				break;

			case "artworkSuspended":
				((CardRowController) mViewManager)
						.setArtworkSuspended(view, value != null && (boolean) value);
				break;

			case "cardSpacing":
				((CardRowController) mViewManager).setCardSpacing(view, value == null ? 16.0 : (double) value);
				break;

			// A null width becomes NaN instead of a number, which keeps it distinct from an
			// explicit width of zero.
			case "cardWidth":
				((CardRowController) mViewManager)
						.setCardWidth(view, value == null ? Double.NaN : (double) value);
				break;

			case "rowAlignmentOffset":
				((CardRowController) mViewManager)
						.setRowAlignmentOffset(view, value != null ? (double) value : 0);
				break;

			case "rowAlignmentOffsetPercent":
				((CardRowController) mViewManager)
						.setRowAlignmentOffsetPercent(view, value != null ? (double) value : 0);
				break;

			default:
				super.setProperty(view, name, value);
				break;
		}
	}
}
