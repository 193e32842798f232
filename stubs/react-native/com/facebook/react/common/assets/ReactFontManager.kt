/*
 * Stand-in for React Native's ReactFontManager (see stubs/react-native/README.md): loads
 * assets/fonts/<name>.ttf (or .otf) once and caches it; an unknown name gives the default typeface.
 */
package com.facebook.react.common.assets

import android.content.res.AssetManager
import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val cache = HashMap<String, Typeface>()

  fun getTypeface(name: String, style: Int, assets: AssetManager): Typeface = synchronized(cache) {
    cache.getOrPut("$name/$style") {
      val base = listOf("ttf", "otf").firstNotNullOfOrNull { ext ->
        runCatching { Typeface.createFromAsset(assets, "fonts/$name.$ext") }.getOrNull()
      } ?: Typeface.DEFAULT
      if (style == Typeface.NORMAL) base else Typeface.create(base, style)
    }
  }

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic
    fun getInstance(): ReactFontManager = instance
  }
}
