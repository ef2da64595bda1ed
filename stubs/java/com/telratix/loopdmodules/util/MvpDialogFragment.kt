// Stand-in for the maker's library com.telratix.loopdmodules (not served): its Mosby dialog
// fragment is Mosby's own.
package com.telratix.loopdmodules.util

typealias MvpDialogFragment<V, P> = com.hannesdorfmann.mosby3.mvp.MvpDialogFragment<V, P>
