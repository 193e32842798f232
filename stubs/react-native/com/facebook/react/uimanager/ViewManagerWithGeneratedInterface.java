/* Stand-in for React Native's ViewManagerWithGeneratedInterface, which the app's controllers extend (see stubs/react-native/README.md). */
package com.facebook.react.uimanager;

public interface ViewManagerWithGeneratedInterface {}
