/*
 * Callback for a tapped row, given as its adapter position and its view.
 */
package com.app.rxgoldcore

import android.view.View

interface OnItemClickListener {
    fun onItemClick(position: Int, view: View?)
}
