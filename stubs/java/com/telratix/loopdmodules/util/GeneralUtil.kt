// Stand-in for the maker's library com.telratix.loopdmodules (not served): general helpers (screen
// size, dp, keyboard, toast, crouton banner, vibration, mail and phone intents, connectivity).
package com.telratix.loopdmodules.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

object GeneralUtil {
    private const val CROUTON_DURATION = 3000L

    fun getScreenSize(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    fun convertDpToPixel(dp: Float, context: Context?): Float {
        val metrics = (context?.resources ?: android.content.res.Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
    }

    fun convertDpToPixel(dp: Int, context: Context?): Float = convertDpToPixel(dp.toFloat(), context)

    fun hideSoftKeyboard(view: View?) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun message(context: Context?, text: String?, resId: Int?, strParams: Array<out Any?>): String? =
        text ?: if (resId != null && context != null) context.getString(resId, *strParams) else null

    fun showToast(context: Context?, text: String?, resId: Int?, duration: Int, vararg strParams: Any?) {
        val msg = message(context, text, resId, strParams) ?: return
        Toast.makeText(context, msg, duration).show()
    }

    /** A banner at the top of the parent (or of the activity content) that goes away by itself. */
    fun showCrouton(activity: Activity?, text: String?, resId: Int?, parent: ViewGroup?, vararg strParams: Any) {
        val host = parent ?: activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        val msg = message(activity ?: host.context, text, resId, strParams) ?: return
        val banner = TextView(host.context).apply {
            this.text = msg
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xE0333333.toInt())
            gravity = Gravity.CENTER
            val pad = convertDpToPixel(12f, host.context).toInt()
            setPadding(pad, pad, pad, pad)
        }
        if (host is FrameLayout) {
            host.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        } else {
            host.addView(banner, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        Handler(Looper.getMainLooper()).postDelayed({ host.removeView(banner) }, CROUTON_DURATION)
    }

    fun vibrate(context: Context?, durationMs: Long = 200L) {
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        @Suppress("DEPRECATION")
        vibrator?.vibrate(durationMs)
    }

    fun composeEmail(activity: Activity?, to: String, subject: String, body: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        activity?.startActivity(intent)
    }

    fun composePhoneCall(activity: Activity?, number: String) {
        activity?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    fun generateViewIdDependOnSDKVersion(): Int = View.generateViewId()

    fun haveInternet(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}
