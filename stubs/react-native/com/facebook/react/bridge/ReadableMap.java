/* Stand-in for React Native's ReadableMap (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
