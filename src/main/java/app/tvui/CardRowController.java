/*
 * Receives CardRowViewManager's converted properties: rowsJson may be null, and unset sizes arrive
 * as 72.0 start padding, 16.0 spacing, NaN width, and 0 for top padding and both offsets.
 */
package app.tvui;

import android.view.View;

public interface CardRowController extends com.facebook.react.uimanager.o0_2 {

	void setRowsJson(View view, String rowsJson);

	void setContentPaddingStart(View view, double start);

	void setContentPaddingTop(View view, double top);

	void setClaimsFocus(View view, boolean claimsFocus);

	void setArtworkSuspended(View view, boolean artworkSuspended);

	void setCardSpacing(View view, double cardSpacing);

	void setCardWidth(View view, double cardWidth);

	void setRowAlignmentOffset(View view, double rowAlignmentOffset);

	void setRowAlignmentOffsetPercent(View view, double rowAlignmentOffsetPercent);
}
