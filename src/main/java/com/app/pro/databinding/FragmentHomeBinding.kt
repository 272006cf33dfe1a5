/*
 * Holds the home fragment's text views for the expiry date, the connection state, the session time
 * and the two speeds. Each is looked up once in the inflated root at construction. It also has a
 * home view model slot that starts null until set.
 */
package com.app.pro.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.databinding.ViewDataBinding
import com.app.pro.R
import com.app.rxgoldui.rxgoldhome.RxGoldHomeViewModel

/**
 * Binding of fragment_home, written as data binding would generate it.
 */
class FragmentHomeBinding(root: View) : ViewDataBinding(root) {
    val expiryDateTextView: AppCompatTextView = root.findViewById(R.id.expiryDateTextView)
    val connectionStateTextView: AppCompatTextView = root.findViewById(R.id.connectionStateTextView)
    val sessionTimeTextView: AppCompatTextView = root.findViewById(R.id.sessionTimeTextView)
    val downloadSpeedTextView: AppCompatTextView = root.findViewById(R.id.downloadSpeedTextView)
    val uploadSpeedTextView: AppCompatTextView = root.findViewById(R.id.uploadSpeedTextView)
    var viewModel: RxGoldHomeViewModel? = null
}
