/* Stand-in for React Native's view-manager interface, under the minified name the app's controllers extend (see stubs/react-native/README.md). */
package com.facebook.react.uimanager;

public interface o0_2 {}
