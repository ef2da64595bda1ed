// Stand-in for the maker's library com.telratix.loopdmodules (not served): a TextView with extra
// space between letters (spacing 10 adds a tenth of the text size).
package com.telratix.loopdmodules.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class LetterSpacingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun setSpacing(spacing: Float) {
        letterSpacing = spacing / 100f
    }
}
