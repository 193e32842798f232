/*
 * Receives CardRowViewManager's converted properties: rowsJson may be null, and unset sizes arrive
 * as 72.0 start padding, 16.0 spacing, NaN width, and 0 for top padding and both offsets.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface CardRowController extends ViewManagerWithGeneratedInterface {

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
