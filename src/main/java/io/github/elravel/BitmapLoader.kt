/*
 * Loads an image through Coil, takes its bitmap and shows it in the subsampling view on the main
 * thread; any failure leaves the view unchanged.
 */
package io.github.elravel

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BitmapLoader(
    private val context: Context,
    private val data: Any?,
    private val imageView: SubsamplingScaleImageView
) {
    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    public suspend fun load() {
        try {
            val imageLoader = ImageLoader(context)
            // Hardware bitmaps are turned off so Coil returns a software bitmap.
            val request = ImageRequest.Builder(context)
                .data(data)
                .allowHardware(false)
                .build()

            // A failed request yields a non-SuccessResult, so this cast throws and the catch below
            // absorbs it.
            val drawable = (imageLoader.execute(request) as SuccessResult).drawable
            // Drawables that are not BitmapDrawable end the load without changing the view.
            val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return

            // The view is updated on the main thread.
            withContext(Dispatchers.Main) {
                imageView.setImage(ImageSource.bitmap(bitmap))
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

}
