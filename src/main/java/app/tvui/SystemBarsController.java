/*
 * Declares four boolean flag setters for a view, plus synchronizeFocusedInputLayout, which carries
 * no value and acts on the view alone.
 */
package app.tvui;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface SystemBarsController extends ViewManagerWithGeneratedInterface {

	void setEnabled(View view, boolean enabled);

	void setStatusBarTranslucent(View view, boolean translucent);

	void setNavigationBarTranslucent(View view, boolean translucent);

	void setPreserveEdgeToEdge(View view, boolean preserveEdgeToEdge);

	void synchronizeFocusedInputLayout(View view);
}
