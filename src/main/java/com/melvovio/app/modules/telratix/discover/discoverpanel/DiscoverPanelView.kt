/*
 * The contract the radar panel presenter drives. It covers starting and stopping the animation,
 * blocking bitmap loads and putting avatars on screen, toasts, getting the device location through
 * a callback, opening the discover page and closing the panel.
 */
package com.melvovio.app.modules.telratix.discover.discoverpanel

import android.graphics.Bitmap
import android.widget.Toast
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.telratix.loopdmodules.util.LocationGetter

/**
 * loadBitmap is called on an io thread by the presenter, so implementations must not need the main
 * thread to return. The other calls arrive on the main thread.
 */
interface DiscoverPanelView : MvpView {
    fun startDiscoveringAnimation()
    fun stopDiscoveringAnimation()
    /** Blocks for up to timeout seconds; null when the image cannot be had. */
    fun loadBitmap(url: String, width: Int, height: Int, timeout: Long): Bitmap?
    fun putAvatarsToScreen(avatarBitmaps: List<Bitmap>, delay: Long)
    fun requestEnableBluetooth(callback: (Boolean) -> Unit)
    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg strParams: Any?)
    fun closePanel()
    fun navigateToDiscoverPage()
    fun getDeviceLocation(callback: LocationGetter.LocationResult)
}
