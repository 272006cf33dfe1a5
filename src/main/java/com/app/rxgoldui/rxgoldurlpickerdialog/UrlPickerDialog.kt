/*
 * Offers the base URL list with the current URL checked. A tap saves the pick first and only then
 * sends UrlSelectedEvent on the bus, so a receiver reading SharedPrefUtil already sees the new
 * URL.
 */
package com.app.rxgoldui.rxgoldurlpickerdialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.app.pro.R
import com.app.rxgoldevents.UrlSelectedEvent
import com.app.rxgoldutil.SharedPrefUtil
import com.michaelflisar.rxbus2.RxBus

/**
 * Lists the app's base URLs; a pick saves the URL and sends UrlSelectedEvent on the bus.
 */
class UrlPickerDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun getInstance() = UrlPickerDialog()

        @JvmStatic
        fun getTAG(): String = UrlPickerDialog::class.java.simpleName
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val urls = resources.getStringArray(R.array.base_urls)
        // indexOf gives -1 for a saved URL missing from the list, which leaves no item checked.
        val selected = urls.indexOf(SharedPrefUtil.getSelectedUrl(requireContext()))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_url)
            .setSingleChoiceItems(urls, selected) { dialog, which ->
                SharedPrefUtil.putSelectedUrl(requireContext(), urls[which])
                RxBus.get().send(UrlSelectedEvent(urls[which]))
                // The dialog closes on the first tap; there is no confirm button.
                dialog.dismiss()
            }
            .create()
    }
}
