/*
 * Gives adapters typed lookup of child views inside a row's item view.
 */
package com.telnolin.myutils.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 通用ViewHolder，getView按id查找itemView中的子View
 */
class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun <T : View> getView(id: Int): T = itemView.findViewById(id)
}
