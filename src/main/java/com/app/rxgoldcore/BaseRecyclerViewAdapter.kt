/*
 * Keeps the rows in items and redraws every row on each change. addItems appends, so replacing the
 * list means calling clear and then addItems.
 */
package com.app.rxgoldcore

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter over a list of items, telling its listener of item clicks.
 */
abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<T>()
    var itemClickListener: OnItemClickListener? = null
        private set

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * A position out of range gives null instead of throwing.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(list: List<T>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size
}
