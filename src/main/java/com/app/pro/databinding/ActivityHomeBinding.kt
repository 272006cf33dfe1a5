/*
 * Holds the home screen's toolbar and its log-out, refresh and settings icons. Each is found once
 * in the inflated root when the binding is built. It also has a home view model slot that starts
 * null.
 */
package com.app.pro.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.ViewDataBinding
import com.app.pro.R
import com.app.rxgoldui.rxgoldhome.RxGoldHomeViewModel

/**
 * Binding of activity_home, written as data binding would generate it.
 */
class ActivityHomeBinding(root: View) : ViewDataBinding(root) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val logOutImageView: AppCompatImageView = root.findViewById(R.id.logOutImageView)
    val refreshButton: AppCompatImageView = root.findViewById(R.id.refreshButton)
    val settingsImageView: AppCompatImageView = root.findViewById(R.id.settingsImageView)
    var viewModel: RxGoldHomeViewModel? = null
}
