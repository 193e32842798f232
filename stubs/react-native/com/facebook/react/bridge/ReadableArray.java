/* Stand-in for React Native's ReadableArray (see stubs/react-native/README.md): list-backed. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
  private final List<Object> values;

  public ReadableArray(List<Object> values) { this.values = new ArrayList<>(values); }

  public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }
}
