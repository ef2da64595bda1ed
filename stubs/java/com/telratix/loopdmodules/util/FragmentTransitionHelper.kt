// Stand-in for the maker's library com.telratix.loopdmodules (not served): a zoom transition for a
// dialog fragment. A picture of the screen (shrunk by imageScale) is laid over the dialog at full
// size and moves/scales to widthAfter x heightAfter at (transX, transY) on enter, and back on exit.
package com.telratix.loopdmodules.util

import android.graphics.Bitmap
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorListenerAdapter
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator

class FragmentTransitionHelper(
    private val fragment: Fragment,
    private val bitmap: Bitmap,
    private val imageScale: Float,
    private val widthAfter: Int,
    private val heightAfter: Int,
    private val transX: Int,
    private val transY: Int,
    private val durationMs: Int
) {
    private var enterListener: Animator.AnimatorListener? = null
    private var duringTransition = false
    private var root: ViewGroup? = null

    fun setEnterAnimationListener(listener: Animator.AnimatorListener) {
        enterListener = listener
    }

    fun setIsDuringTransition(isDuringTransition: Boolean) {
        duringTransition = isDuringTransition
    }

    fun isDuringTransition(): Boolean = duringTransition

    fun onViewCreated(view: View) {
        root = view as? ViewGroup
        duringTransition = true
        animate(bitmap, true, enterListener)
    }

    fun startExitAnimation(bitmap: Bitmap, listener: Animator.AnimatorListener?) {
        animate(bitmap, false, listener)
    }

    private fun animate(image: Bitmap, enter: Boolean, listener: Animator.AnimatorListener?) {
        val parent = root
        val fullWidth = image.width / imageScale
        val fullHeight = image.height / imageScale
        if (parent == null || !fragment.isAdded) {
            listener?.onAnimationEnd(ObjectAnimator())
            return
        }
        val overlay = ImageView(parent.context).apply {
            setImageBitmap(image)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        parent.addView(overlay, ViewGroup.LayoutParams(fullWidth.toInt(), fullHeight.toInt()))
        val sx = widthAfter / fullWidth
        val sy = heightAfter / fullHeight
        val from = if (enter) floatArrayOf(1f, 1f, 0f, 0f) else floatArrayOf(sx, sy, transX.toFloat(), transY.toFloat())
        val to = if (enter) floatArrayOf(sx, sy, transX.toFloat(), transY.toFloat()) else floatArrayOf(1f, 1f, 0f, 0f)
        val set = AnimatorSet()
        set.playTogether(
            ObjectAnimator.ofFloat(overlay, "scaleX", from[0], to[0]),
            ObjectAnimator.ofFloat(overlay, "scaleY", from[1], to[1]),
            ObjectAnimator.ofFloat(overlay, "translationX", from[2], to[2]),
            ObjectAnimator.ofFloat(overlay, "translationY", from[3], to[3])
        )
        set.duration = durationMs.toLong()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                listener?.onAnimationStart(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                parent.removeView(overlay)
                listener?.onAnimationEnd(animation)
            }
        })
        set.start()
    }
}
