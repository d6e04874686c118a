/*
 * Shows an image in a zoomable SubsamplingScaleImageView hosted through AndroidView. The first
 * overload starts a coroutine on each view update, waits there until the lifecycle is at least
 * STARTED, and passes the view to BitmapLoader. The second overload loads a software bitmap with
 * Coil into remembered state. Its update block then hands that bitmap to a view that handles
 * touches with two fingers.
 */
package io.github.elravel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.annotation.Keep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlinx.coroutines.launch

@Keep
@Composable
public fun SubsamplingImage(
    modifier: Modifier,
    data: Any?,
    maxScale: Float = 2.0f
) {
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on maxScale, so a new factory lambda is built only when the scale changes.
    val createView = remember(maxScale) {
        { context: Context ->
            SubsamplingScaleImageView(context).apply {
                setMaxScale(maxScale)
            }
        }
    }

    AndroidView(
        factory = createView,
        modifier = modifier,
        update = { imageView ->
            val context = imageView.context

            lifecycleOwner.lifecycleScope.launch {
                // The block runs only while the lifecycle is at least STARTED. Because update can
                // run again on recomposition, each run launches another load.
                lifecycleOwner.lifecycle.whenStateAtLeast(Lifecycle.State.STARTED) {
                    BitmapLoader(
                        context = context,
                        data = data,
                        imageView = imageView
                    ).load()
                }
            }
        }
    )
}

@Keep
@Composable
fun SubsamplingImage(
    modifier: Modifier,
    data: Any?,
    maxScale: Float = 2f,
    enableMoveByOneFinger: Boolean = false,
) {
    val context = LocalContext.current

    // The state resets to null whenever data changes, so the previous bitmap is not kept for the
    // new data.
    val bitmapState = remember(data) { mutableStateOf<Bitmap?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keying on the null check restarts the effect, and so reloads, whenever the bitmap returns to
    // null. onDispose cancels any load that has not finished.
    DisposableEffect(data, bitmapState.value == null) {
        val job = coroutineScope.launch {
            bitmapState.value = loadBitmap(context, data)
        }
        onDispose {
            job.cancel()
        }
    }

    AndroidView(
        factory = { context ->
            SubsamplingScaleTouchHandledWithTwoFingersImageView(context)
                .also {
                    it.enableMoveByOneFinger = enableMoveByOneFinger
                }
        },
        modifier = modifier,
        update = { imageView ->
            imageView.maxScale = maxScale
            bitmapState.value?.let {
                // Until the bitmap arrives, update sets only the scale and the view stays empty.
                imageView.setImage(ImageSource.bitmap(it))
            }
        }
    )
}

/**
 * Returns null if the request fails or the resulting drawable is not a BitmapDrawable.
 */
private suspend fun loadBitmap(context: Context, data: Any?): Bitmap? {
    val imageLoader = ImageLoader(context)
    // Software bitmaps are needed so the view can tile and decode them
    val request = ImageRequest.Builder(context)
        .data(data)
        .allowHardware(false)
        .build()
    val drawable = (imageLoader.execute(request) as? SuccessResult)?.drawable
    return (drawable as? BitmapDrawable)?.bitmap
}
