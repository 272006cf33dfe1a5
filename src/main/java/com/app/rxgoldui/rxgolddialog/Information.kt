/*
 * A dialog fragment exposing a TAG for the fragment manager and a factory.
 */
package com.app.rxgoldui.rxgolddialog

import androidx.fragment.app.DialogFragment

class Information : DialogFragment() {
    companion object {
        val TAG: String = Information::class.java.simpleName

        fun getInstance() = Information()
    }
}
