/*
 * Shows each Server's country name in an item_server row and passes row clicks, with the row's
 * adapter position, to the itemClickListener from BaseRecyclerViewAdapter.
 */
package com.app.rxgoldui.rxgoldhome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.app.pro.R
import com.app.pro.model.Server
import com.app.rxgoldcore.BaseRecyclerViewAdapter

class RxGoldServerSpinnerAdapter : BaseRecyclerViewAdapter<Server>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val serverViewHolder = holder as? ServerViewHolder
        // The safe cast skips holders of any other type; a null item leaves the recycled row's
        // previous text in place.
        serverViewHolder?.setUpView(getItem(position))
    }

    inner class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        private val textView: AppCompatTextView = itemView.findViewById(R.id.serverNameTextView)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * To set the data to the item view
         */
        fun setUpView(server: Server?) {
            server?.let { textView.text = server.country }
        }

        override fun onClick(v: View) {
            // adapterPosition can be NO_POSITION (-1) when the row was removed before the click is
            // handled; it is passed on unchanged.
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }
}
