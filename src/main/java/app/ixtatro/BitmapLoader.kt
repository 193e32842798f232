/*
 * Loads the large icon of a match alert from the message's image URL with Glide. It runs on the
 * messaging service's worker thread, so it waits for the bitmap, at most TIMEOUT_MS.
 */
package app.ixtatro

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import java.util.concurrent.TimeUnit

object BitmapLoader {
    private const val TIMEOUT_MS = 5_000L

    /** The bitmap, or null when the message has no image or it cannot be loaded in time. */
    fun loadBitmap(context: Context, data: Map<String, String>): Bitmap? {
        val url = data["image"]?.takeIf { it.isNotBlank() } ?: return null
        val size = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
        val future = Glide.with(context.applicationContext).asBitmap().load(url).submit(size, size)
        return try {
            future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            future.cancel(true)
            null
        }
    }
}
