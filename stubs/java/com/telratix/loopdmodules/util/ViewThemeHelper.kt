// Stand-in for the maker's library com.telratix.loopdmodules (not served): colours views by id.
// A text view takes the colour as text colour, an image view as tint, any other view as background.
package com.telratix.loopdmodules.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView

object ViewThemeHelper {
    /** "LIGHT" content sits on a light background (dark colour), "DARK" on a dark one (white). */
    private const val LIGHT_THEME_COLOR = 0xFF333333.toInt()
    private const val DARK_THEME_COLOR = 0xFFFFFFFF.toInt()

    fun initViewThemeById(theme: String, root: View, vararg ids: Int) {
        val color = if (theme == "DARK") DARK_THEME_COLOR else LIGHT_THEME_COLOR
        ids.forEach { root.findViewById<View>(it)?.let { v -> color(v, color) } }
    }

    fun changeViewColor(root: View, color: Int, ids: IntArray) {
        ids.forEach { root.findViewById<View>(it)?.let { v -> color(v, color) } }
    }

    fun changeViewColor(root: View, color: Int, firstId: Int, vararg moreIds: Int) {
        changeViewColor(root, color, intArrayOf(firstId, *moreIds))
    }

    fun changeViewColor(color: Int, vararg views: View?) {
        views.forEach { it?.let { v -> color(v, color) } }
    }

    /** With no ids the root itself is coloured. */
    fun changeViewBackgroundColor(root: View, color: Int, vararg ids: Int) {
        if (ids.isEmpty()) root.setBackgroundColor(color)
        else ids.forEach { root.findViewById<View>(it)?.setBackgroundColor(color) }
    }

    private fun color(view: View, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            else -> view.setBackgroundColor(color)
        }
    }
}
