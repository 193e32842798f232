/*
 * Dispatches nine layout and content properties to CardRowController, casting each value and
 * filling in a fixed fallback when it is null; names outside the switch go to the superclass.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;

public class CardRowViewManager extends com.facebook.react.uimanager.c_2 {

	public CardRowViewManager(BaseViewManager viewDelegate) {
		super(viewDelegate);
	}

	@Override
	public void c(View view, String name, Object value) {
		switch (name) {
			case "rowsJson":
				((CardRowController) a)
						.setRowsJson(view, value == null ? null : (String) value);
				break;

			// Null fallbacks differ by property: start padding falls back to 72.0 and card spacing
			// to 16.0, while top padding and both alignment offsets fall back to 0.
			case "contentPaddingStart":
				((CardRowController) a)
						.setContentPaddingStart(view, value == null ? 72.0 : (double) value);
				break;

			// The literal 0 in the ternary is widened to double, so the setter receives 0.0.
			case "contentPaddingTop":
				((CardRowController) a)
						.setContentPaddingTop(view, value != null ? (double) value : 0);
				break;

			case "claimsFocus":
				((CardRowController) a)
						.setClaimsFocus(view, value != null && (boolean) value);
				break;

			case "artworkSuspended":
				((CardRowController) a)
						.setArtworkSuspended(view, value != null && (boolean) value);
				break;

			case "cardSpacing":
				((CardRowController) a).setCardSpacing(view, value == null ? 16.0 : (double) value);
				break;

			// A null width becomes NaN instead of a number, which keeps it distinct from an
			// explicit width of zero.
			case "cardWidth":
				((CardRowController) a)
						.setCardWidth(view, value == null ? Double.NaN : (double) value);
				break;

			case "rowAlignmentOffset":
				((CardRowController) a)
						.setRowAlignmentOffset(view, value != null ? (double) value : 0);
				break;

			case "rowAlignmentOffsetPercent":
				((CardRowController) a)
						.setRowAlignmentOffsetPercent(view, value != null ? (double) value : 0);
				break;

			default:
				super.c(view, name, value);
				break;
		}
	}
}
