/*
 * Single setter called by NamedViewManager, which never passes null.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface NameController extends ViewManagerWithGeneratedInterface {

	void setName(View view, String name);
}
