package com.melvovio.app.modules.telratix.base.view

import android.widget.Toast

/** A screen that shows a toast, given as text or as a string resource with format arguments. */
interface ToastView {
    fun showToast(text: String? = null, resId: Int? = null, duration: Int = Toast.LENGTH_SHORT, vararg strParams: Any)
}
