/* Stand-in for React Native's ReactActivity (see stubs/react-native/README.md). */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  /** JavaScript handles no back press here, so back takes the default path. */
  @Override
  public void onBackPressed() { invokeDefaultOnBackPressed(); }

  public void invokeDefaultOnBackPressed() { super.onBackPressed(); }

  protected String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  /** The host of this activity's application. */
  protected ReactHost getReactHost() { return ((ReactApplication) getApplication()).getReactHost(); }
}
