// Stand-in for the maker's library com.telratix.loopdmodules (not served): an ArrayAdapter whose
// subclasses build their own item views.
package com.telratix.loopdmodules.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

abstract class GenericArrayAdapter<T>(context: Context, items: MutableList<T>) : ArrayAdapter<T>(context, 0, items) {
    abstract override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
}
