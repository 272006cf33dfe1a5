/*
 * Implemented by BaseActivity; a fragment reaches toasts and the single loading dialog through it.
 */
package com.app.rxgoldcore

/**
 * What a fragment asks of its host activity.
 */
interface BaseCommunicator {
    fun showToast(message: String)

    fun showLoader()

    fun hideLoader()
}
