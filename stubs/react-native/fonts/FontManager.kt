/*
 * Stand-in for React Native's font manager (see stubs/react-native/README.md): loads
 * assets/fonts/<name>.ttf (or .otf) once and caches it; an unknown name gives the default typeface.
 */
package fonts

import android.content.res.AssetManager
import android.graphics.Typeface

class FontManager private constructor() {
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
    private val instance = FontManager()

    fun getInstance(): FontManager = instance
  }
}
