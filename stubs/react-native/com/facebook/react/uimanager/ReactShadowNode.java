/* Stand-in for React Native's ReactShadowNode (see stubs/react-native/README.md): a type only. */
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode<?>> {}
