/*
 * Styles a support action bar from a fragment's arguments and app-wide settings. At construction
 * it reads the default title from the first "app" record in DB and the logo drawable and bar color
 * from LO, so these stay fixed for the helper's lifetime. initActionbar(Bundle) unpacks the title
 * and up-button flag and hands them to the private overload, which applies them along with the
 * background color. getLogoBgDrawable composes a screen-wide bitmap of the navbar background with
 * the title logo centered on it.
 */
package com.melvovio.app.modules.telratix.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.util.TypedValue

import com.telratix.loopdmodules.util.GeneralUtil
import com.melvovio.app.utils.Converter
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.database.DB

class ActionBarHelper(private val context: Context, private val actionBar: ActionBar) {

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_SHOW_HOME_AS_UP = "showHomeAsUp"
    }

    private var defaultTitle: String = DB.getFirstObject("app").get("name")
    private var actionBarLogoDrawable = LO.getLoDrawable(context, "navbarTitleImage")
    private var actionBarBgColor = LO.getLo("navbarColor")

    fun initActionbar(arguments: Bundle?) {
        // With null arguments nothing is applied, so the bar keeps its current title, up button
        // and background.
        arguments?.let {
            val title = it.getString(ARG_TITLE)
            // The up button is shown by default when the key is absent.
            val showHomeAsUp = it.getBoolean(ARG_SHOW_HOME_AS_UP, true)
            initActionbar(showHomeAsUp, title)
        }
    }

    private fun initActionbar(showHomeAsUp: Boolean, title: String?) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp)
        // A missing or null title falls back to the app name read at construction.
        actionBar.title = title ?: defaultTitle
        actionBar.setDisplayShowTitleEnabled(true)
        actionBar.setBackgroundDrawable(ColorDrawable(actionBarBgColor))
    }

    private fun hasActionBarImage(): Boolean {
        // True only when a logo drawable exists and holds a bitmap.
        return actionBarLogoDrawable != null
                && ((actionBarLogoDrawable as BitmapDrawable).bitmap != null)
    }

    private fun getLogoBgDrawable(): Drawable? {
        val bg = LO.getNavbarBackground(context)

        var heightPixels = 0
        val tv = TypedValue()
        // Converts the theme's actionBarSize to pixels. If the attribute does not resolve, or
        // resolves to 0, the 48dp fallback below is used.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            heightPixels = TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        }

        if (heightPixels == 0) {
            heightPixels = Converter.convertDpToPixel(48f, context)
        }

        // The context must be an Activity because the screen size is read from it. The result
        // spans the full screen width.
        val widthPixels = GeneralUtil.getScreenSize(context as Activity).widthPixels
        val result = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        // The background is stretched to exactly screen width by bar height, without keeping its
        // own aspect ratio.
        val newBg = Bitmap.createScaledBitmap(bg, widthPixels, heightPixels, true)
        canvas.drawBitmap(newBg, 0f, 0f, null)

        val logo = (LO.getLoDrawable(context, "navbarTitleImage") as BitmapDrawable).bitmap

        // Scale the logo to the bar height, keeping its aspect ratio.
        val logoWidth = (logo.width * (heightPixels / logo.height.toDouble())).toInt()

        val scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, heightPixels, true)
        // Example: a 200x100 logo on a 56px bar becomes 112x56. On a 1080px-wide bitmap it is
        // drawn at x = (1080 - 112) / 2 = 484, aligned to the top, with integer division dropping
        // any odd pixel.
        canvas.drawBitmap(scaledLogo, ((canvas.width - scaledLogo.width) / 2).toFloat(), 0f, null)

        return BitmapDrawable(context.resources, result)
    }
}
