/*
 * Maps a numeric font weight to an Inter font name and loads it through ReactFontManager from the
 * app's assets: 700 and up is Bold, 600 is SemiBold, 500 is Medium, and anything lower is Regular,
 * so a weight of 650 gives Inter-SemiBold. applyTypeface also tightens the letter spacing for
 * display faces.
 */
package com.renrovia.tvlist

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

import com.facebook.react.common.assets.ReactFontManager

object TypefaceHelper {
    fun createTypeface(context: Context, fontWeight: Int, display: Boolean = false): Typeface {
        val style = when {
            fontWeight >= 700 -> "Bold"
            fontWeight >= 600 -> "SemiBold"
            fontWeight >= 500 -> "Medium"
            else -> "Regular"
        }
        val family = if (display) "InterDisplay-" else "Inter-"
        val fontName = family + style
        return ReactFontManager.getInstance().getTypeface(fontName, Typeface.NORMAL, context.assets)
    }

    fun applyTypeface(view: TextView, fontWeight: Int, display: Boolean = false) = with(view) {
        typeface = createTypeface(context, fontWeight, display)
        letterSpacing = if (display) -0.011f else 0f
    }
}
