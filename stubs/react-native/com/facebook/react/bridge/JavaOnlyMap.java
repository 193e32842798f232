/* Stand-in for React Native's map-backed WritableMap (see stubs/react-native/README.md). */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  public JavaOnlyMap() {}

  public JavaOnlyMap(Map<String, Object> values) { this.values.putAll(values); }

  @Override public void putString(String key, String value) { values.put(key, value); }

  /**
   * Keeps the int as is, whereas React Native's map stores it as a Double.
   */
  @Override public void putInt(String key, int value) { values.put(key, value); }

  @Override public void putDouble(String key, double value) { values.put(key, value); }

  @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

  @Override public String toString() { return values.toString(); }
}
