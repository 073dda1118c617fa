/*
 * Shows HeadBean works as images, followed by one trailing "add" tile, and supports a multi-select
 * mode. The add tile exists only as an extra position: getItemCount returns one more than the data
 * size, and getItemViewType marks that last index. setState switches select mode and rebinds every
 * row. While select mode is on, each row shows a toggle whose state is written into the bean and
 * reported through itemSelectorAction.
 */
package com.ixravo.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.app.R
import com.ixravo.app.bean.HeadBean
import com.telnolin.myutils.base.BaseViewHolder

//作品 item
class HeadAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    companion object {
        private const val ITEM_TYPE_CONTENT = 1
        private const val ITEM_TYPE_ADD = 2
    }

    private val dataList = ArrayList<HeadBean>()
    /**
     * Called with the bean of a tapped content row; a tap on the add tile calls onAddAction
     * instead.
     */
    var itemOnClickAction: ((HeadBean) -> Unit)? = null
    var onAddAction: (() -> Unit)? = null
    var itemSelectorAction: ((HeadBean, isSelector: Boolean) -> Unit)? = null
    fun setData(list: List<HeadBean>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<HeadBean>) {
        dataList.addAll(list)
        // The inserted range starts at the old size, and the add tile moves down after the new
        // rows. With 4 items and 2 added, positions 4 and 5 are notified.
        notifyItemRangeInserted(dataList.size - list.size, list.size)
    }

    fun removeData(list: List<HeadBean>) {
        // Removes every element equal to one in the given list, then rebinds all rows because the
        // removed items may sit at any positions.
        dataList.removeAll(list)
        notifyDataSetChanged()
    }

    private var selectorEnabled = false
    fun setState(selector: Boolean) {
        selectorEnabled = selector

        notifyDataSetChanged()
    }

    // the last position is the "add" item
    override fun getItemViewType(position: Int): Int {
        // With an empty list, position 0 is the add tile, so it is the only item shown.
        return if (position == dataList.size)
            ITEM_TYPE_ADD
        else
            ITEM_TYPE_CONTENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = when (viewType) {
            ITEM_TYPE_ADD -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_works_create_item, parent, false)
            }
            else -> {
                LayoutInflater.from(parent.context).inflate(R.layout.item_works, parent, false)
            }
        }
        return BaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_ADD) {
            holder.itemView.setOnClickListener {
                onAddAction?.invoke()
            }
            return
        }
        val headBean = dataList[position]

        holder.getView<View>(R.id.selectView).apply {
            visibility = if (selectorEnabled) View.VISIBLE else View.GONE
            if (!this@HeadAdapter.selectorEnabled){
                // Leaving select mode clears the flag on the bean itself, so entering select mode
                // again starts with nothing selected.
                headBean.isSelector=false
            }
            isSelected = headBean.isSelector
            this.setOnClickListener { v ->
                v.isSelected = !v.isSelected
                headBean.isSelector = v.isSelected
                itemSelectorAction?.invoke(headBean, v.isSelected)
            }

        }

        with(holder.getView<ImageView>(R.id.worksImage)) {
            Glide.with(this).load(headBean.imgurl).placeholder(R.mipmap.ic_home_def_pic).into(this)
        }
        holder.itemView.setOnClickListener {
            itemOnClickAction?.invoke(headBean)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size + 1
    }

}
