/*
 * Stand-in for React Native's autolinking PackageList (see stubs/react-native/README.md): this app
 * autolinks nothing else, so the list starts empty.
 */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() { return new ArrayList<>(); }
}
