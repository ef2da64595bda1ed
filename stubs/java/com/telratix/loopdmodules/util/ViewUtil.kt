// Stand-in for the maker's library com.telratix.loopdmodules (not served): view helpers, both the
// ViewUtil object and the extension/top-level functions (visible, gone, invisible, inflate).
package com.telratix.loopdmodules.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object ViewUtil {
    /** Draws the view into a bitmap scaled by scale (0.5 gives half width and height). */
    fun getBitmapFromViewWithCompression(view: View, scale: Float): Bitmap {
        val width = Math.max(1, (view.width * scale).toInt())
        val height = Math.max(1, (view.height * scale).toInt())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        view.draw(canvas)
        return bitmap
    }
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

@JvmName("visibleView")
fun visible(v: View?) {
    v?.visible()
}

@JvmName("goneView")
fun gone(v: View?) {
    v?.gone()
}

@JvmName("invisibleView")
fun invisible(v: View?) {
    v?.invisible()
}

fun Context.inflate(@LayoutRes res: Int, parent: ViewGroup? = null, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this).inflate(res, parent, attachToRoot)

fun inflate(context: Context?, @LayoutRes res: Int, root: ViewGroup? = null): View =
    LayoutInflater.from(context).inflate(res, root, false)
