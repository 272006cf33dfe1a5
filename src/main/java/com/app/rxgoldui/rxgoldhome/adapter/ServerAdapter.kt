/*
 * Binds each Server into an item_server row. The connection state chooses the button image and the
 * row background, the country fills the text, and Glide loads the flag. Clicks anywhere on the row
 * go to the base adapter's itemClickListener with the adapter position. The layout must contain
 * itemContainerLayout, connectButton and flagImage as well as serverNameTextView, since the holder
 * looks all of them up.
 */
package com.app.rxgoldui.rxgoldhome.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.pro.R
import com.app.pro.model.Server
import com.app.rxgoldcore.BaseRecyclerViewAdapter
import com.bumptech.glide.Glide

class ServerAdapter : BaseRecyclerViewAdapter<Server>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val serverViewHolder = holder as? ServerViewHolder
        serverViewHolder?.setUpView(getItem(position))
    }

    inner class ServerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        /**
         * Views are looked up once per holder at creation, not on every bind.
         */
        private val itemContainerLayout: ConstraintLayout =
            itemView.findViewById(R.id.itemContainerLayout)
        private val textView: AppCompatTextView = itemView.findViewById(R.id.serverNameTextView)
        private val connectButton: AppCompatImageButton = itemView.findViewById(R.id.connectButton)
        private val flagImage: AppCompatImageView = itemView.findViewById(R.id.flagImage)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * To set the data to the item view
         */
        fun setUpView(server: Server?) {
            // A null server leaves every view of the recycled row showing the previous row's
            // state.
            server?.let {
                // Both branches set the image and the background, so a recycled row never keeps
                // the other state's look.
                if (server.isConnected) {
                    connectButton.setImageResource(R.drawable.button_disconnected)
                    itemContainerLayout.setBackgroundResource(R.drawable.connect_bg)
                } else {
                    connectButton.setImageResource(R.drawable.button_connected)
                    itemContainerLayout.setBackgroundResource(R.drawable.disconnect_bg)
                }
                textView.text = server.country
                // into(flagImage) replaces any earlier request for this view, so a recycled row
                // does not receive the previous row's flag; ic_web shows until the image loads.
                Glide.with(flagImage.context)
                    .load(server.flagUrl)
                    .centerCrop()
                    .placeholder(R.drawable.ic_web)
                    .into(flagImage)
            }
        }

        override fun onClick(v: View) {
            // adapterPosition may be NO_POSITION (-1) if the row left the adapter before the click
            // was handled.
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }
}
