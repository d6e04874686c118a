/*
 * Robolectric tests that launch ExampleActivity with a generated 200x300 PNG, or a file that is
 * not there, and inspect the SubsamplingScaleImageView in its view tree. show builds the Intent,
 * starts the activity and waits for an image, find locates the view, and touch synthesizes
 * multi-pointer events. The tests check which view class each form creates, the image size and
 * default maxScale, pinch zoom and one-finger panning, and that a missing file leaves the view
 * empty.
 */
package io.github.elravel

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubsamplingImageTest {
    private fun image(): Uri {
        // The fixed size lets tests compare sWidth and sHeight with 200 and 300.
        val file = File.createTempFile("image", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    // Launches ExampleActivity; idles the main looper until the view holds an image, or a while.
    // An exception that a load leaves uncaught (it would crash the app) fails the test.
    private fun show(data: Uri, enableMoveByOneFinger: Boolean? = null): SubsamplingScaleImageView {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java).setData(data)
        // The extra is added only when not null, so null makes ExampleActivity take the
        // three-argument form.
        enableMoveByOneFinger?.let { intent.putExtra("enableMoveByOneFinger", it) }
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // The !! fails the test at once if no SubsamplingScaleImageView is in the tree.
        val view = find(activity.window.decorView)!!
        // 100 rounds of 10 ms idling plus 10 ms sleeping bound the wait at about two seconds; the
        // sleep gives loading off the main thread real time.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (view.sWidth > 0) {
                // Lets the view take the image's size and scale before it is touched.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                return view
            }
            Thread.sleep(10)
        }
        return view
    }

    /**
     * Depth-first: the view itself if it matches, else the first match among children in order; a
     * non-ViewGroup has no children.
     */
    private fun find(view: View): SubsamplingScaleImageView? = view as? SubsamplingScaleImageView
        ?: (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((view as ViewGroup).getChildAt(it)) }

    @Test
    fun threeArgumentFormShowsImageAtTrueSize() {
        val view = show(image())
        // An exact class check, so the three-argument form must not create the two-finger
        // subclass.
        assertEquals(SubsamplingScaleImageView::class.java, view.javaClass)
        assertEquals(200, view.sWidth)
        assertEquals(300, view.sHeight)
        assertEquals(2f, view.maxScale)
    }

    @Test
    fun fourArgumentFormShowsImageOnTwoFingersView() {
        val view = show(image(), true) as SubsamplingScaleTouchHandledWithTwoFingersImageView
        assertEquals(200, view.sWidth)
        assertTrue(view.enableMoveByOneFinger)
    }

    private fun touch(view: View, action: Int, vararg xy: Float) {
        // xy holds x,y pairs, so four floats make two pointers with ids 0 and 1.
        val properties = Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun pinchZoomsAndOneFingerDragPansOnlyWhenEnabled() {
        for (enable in listOf(true, false)) {
            val view = show(image(), enable)
            val scale = view.scale
            touch(view, MotionEvent.ACTION_DOWN, 20f, 20f)
            // (1 shl 8) sets pointer index 1, so the second finger goes down; moving apart from
            // about 14 px to 35 px should zoom in.
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 20f, 20f, 30f, 30f)
            touch(view, MotionEvent.ACTION_MOVE, 15f, 15f, 40f, 40f)
            touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl 8), 15f, 15f, 40f, 40f)
            touch(view, MotionEvent.ACTION_UP, 15f, 15f)
            assertTrue(view.scale > scale)
            val center = view.center
            // A one-finger drag of 20 px; the center moves only when one-finger moving is enabled.
            touch(view, MotionEvent.ACTION_DOWN, 40f, 40f)
            touch(view, MotionEvent.ACTION_MOVE, 20f, 20f)
            touch(view, MotionEvent.ACTION_UP, 20f, 20f)
            assertEquals(enable, view.center != center)
        }
    }

    @Test
    fun missingFileLeavesNoImageAndThrowsNothing() {
        // Loading fails, so show waits out its limit and returns the view with sWidth 0.
        val missing = Uri.fromFile(File("missing.png"))
        assertEquals(0, show(missing).sWidth)
        assertEquals(0, show(missing, false).sWidth)
    }
}
