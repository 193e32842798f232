/* Stand-in for React Native's Promise (see stubs/react-native/README.md); the JS side implements it. */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
