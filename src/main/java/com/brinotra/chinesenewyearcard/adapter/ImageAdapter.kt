/*
 * Binds a list of DBModel items to RecyclerView rows, each showing one image, and passes the
 * tapped item to the listener. Each image is loaded by Glide from Constants.CATALOG, then the
 * item's catalog, a slash and its image name. The adapter reads the list it was given on every
 * bind and count, and it makes no change-notification calls itself.
 */
package com.brinotra.chinesenewyearcard.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brinotra.chinesenewyearcard.R
import com.brinotra.chinesenewyearcard.model.DBModel
import com.brinotra.chinesenewyearcard.utils.Constants

class ImageAdapter(context: Context, feedList: List<DBModel> , private val listener : RecyAdapterListener) : RecyclerView.Adapter<ImageAdapter.CustomViewHolder>() {

    private val feedItemList: List<DBModel>
    private val mContext: Context

    interface RecyAdapterListener {
        fun onItemSelected(data: DBModel?)
    }

    init {
        feedItemList = feedList
        mContext = context

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ImageAdapter.CustomViewHolder {
        // With a null parent, the layout_ attributes on the row layout's root are not applied when
        // the view is inflated.
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_img, null)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(customViewHolder: ImageAdapter.CustomViewHolder, i: Int) {

        val feedItem = feedItemList[i]

        // Items with a null or empty image name start no Glide load; their recycled row is cleared.
        if (!(TextUtils.isEmpty(feedItem.image))) {
            // The placeholder is shown while the image loads and stays in place if the load fails.
            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.drawable.placeholder)
            requestOptions.error(R.drawable.placeholder)
            // The options become the defaults of the request manager for this context, and the
            // load then uses them.
            Glide.with(mContext)
                .setDefaultRequestOptions(requestOptions)
                .load(Constants.CATALOG +feedItem.catalog+"/"+ feedItem.image)
                .into(customViewHolder.imageView)
        } else
            Glide.with(mContext).clear(customViewHolder.imageView)

    }

    override fun getItemCount(): Int {
        return feedItemList.size
    }

    inner class CustomViewHolder(view: View) : RecyclerView.ViewHolder(view) {


        var imageView: ImageView
        init {
            imageView = view.findViewById(R.id.imageView)
            // adapterPosition is read when the tap happens, so the listener gets the item the row
            // is currently bound to.
            view.setOnClickListener {
                listener.onItemSelected(feedItemList[adapterPosition])
            }
        }
    }
}
