/* Stand-in for React Native's ReactApplicationContext (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context context) {
    super(context, new Shared());
  }

  /** Called by the host once its modules exist. */
  public void setActive(boolean active) { shared.active = active; }
}
