package io.github.elravel

import android.content.Context
import androidx.annotation.Keep
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStateAtLeast
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext

@Keep
@Composable
public fun SubsamplingImage(
    modifier: Modifier,
    data: Any?,
    maxScale: Float = 2.0f
) {
    val scope = LocalLifecycleOwner.current

    // The factory lambda is kept across recompositions and rebuilt only when maxScale changes.
    val createView = remember(maxScale) {
        { context: Context ->
            SubsamplingScaleImageView(context).apply {
                setMaxScale(maxScale)
            }
        }
    }

    // Each call to update launches a new, independent load.
    AndroidView(
        factory = createView,
        modifier = modifier,
        update = { imageView ->
            val context = imageView.context

            scope.lifecycleScope.launch(context = EmptyCoroutineContext) {
                // Loading waits until the lifecycle reaches STARTED. The coroutine runs in
                // lifecycleScope, so it is cancelled when that lifecycle is destroyed.
                scope.whenStateAtLeast(Lifecycle.State.STARTED) {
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
