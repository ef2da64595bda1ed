package com.melvovio.app.modules.telratix.base.view

/** A dialog screen that can show a banner message (e.g. an incoming networking message). */
interface BaseDialogView {
    fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any)
}
