/*
 * Single setter called by NamedViewManager, which never passes null.
 */
package app.tvui;

import android.view.View;

public interface NameController extends com.facebook.react.uimanager.o0_2 {

	void setName(View view, String name);
}
