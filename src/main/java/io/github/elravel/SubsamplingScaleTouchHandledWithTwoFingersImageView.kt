/*
 * Extends SubsamplingScaleImageView so that, unless enableMoveByOneFinger is set, touch events
 * reach the view only while two or more pointers are down. Single-pointer events are consumed
 * without being handled.
 */
package io.github.elravel

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.Keep
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

@Keep
class SubsamplingScaleTouchHandledWithTwoFingersImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SubsamplingScaleImageView(context, attrs) {
    var enableMoveByOneFinger: Boolean = false

    // Unless one-finger moves are enabled, touches reach the view only with two or more pointers down
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (enableMoveByOneFinger) {
            return super.dispatchTouchEvent(event)
        }

        touchable = event.pointerCount > 1
        return if (touchable) {
            super.dispatchTouchEvent(event)
        } else {
            // Returning true marks the single-pointer event as handled.
            true
        }
    }

    var touchable = false
}
