// Stand-in for the maker's library com.telratix.loopdmodules (not served): turns a failure into a
// user message by its API error code, its API or exception message, or else a default text.
package com.telratix.loopdmodules.error2message

import android.content.Context
import android.support.annotation.StringRes
import com.telratix.loopdmodules.util.TelratixErrorAdapter

class ErrorConfig private constructor(
    val context: Context,
    val adapter: TelratixErrorAdapter,
    val defaultError: Int?,
    val byMessage: Map<String, Int>,
    val byCode: Map<Int, Int>
) {
    class Builder(private val context: Context, private val adapter: TelratixErrorAdapter) {
        private var defaultError: Int? = null
        private val byMessage = LinkedHashMap<String, Int>()
        private val byCode = HashMap<Int, Int>()

        fun defaultError(@StringRes resId: Int) = apply { defaultError = resId }
        fun handleError(message: String, @StringRes resId: Int) = apply { byMessage[message] = resId }
        fun handleError(code: Int, @StringRes resId: Int) = apply { byCode[code] = resId }
        fun build() = ErrorConfig(context.applicationContext ?: context, adapter, defaultError, byMessage, byCode)
    }
}

object Error2Message {
    private var config: ErrorConfig? = null

    fun init(config: ErrorConfig) {
        this.config = config
    }

    fun convertMessage(throwable: Throwable?): String? {
        val c = config ?: return throwable?.message
        val error = c.adapter.adapt(throwable)
        val resId = error.code?.let { c.byCode[it] }
            ?: c.byMessage.entries.firstOrNull { (key, _) ->
                error.message?.contains(key) == true || throwable?.message?.contains(key) == true
            }?.value
            ?: c.defaultError
        return if (resId != null) c.context.getString(resId) else error.message
    }
}
