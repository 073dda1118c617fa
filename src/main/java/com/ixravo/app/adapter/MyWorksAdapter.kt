/*
 * A RecyclerView adapter that shows a list of DrawItemBean works followed by one extra trailing
 * "add" cell. getItemCount reports one more than the list size, and getItemViewType marks the
 * position equal to that size as the add cell, which onBindViewHolder wires to onAddAction.
 * Content cells load the bean image with Glide and show a selection toggle only while selector
 * mode, set through setState, is on. The host hears about toggles and cell clicks through the
 * callback fields.
 */
package com.ixravo.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.telnolin.myutils.base.BaseViewHolder

class MyWorksAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private val dataList = ArrayList<DrawItemBean>()
    /**
     * toList returns a new list, so callers cannot change the adapter's backing list through it.
     */
    fun getData() = dataList.toList()
    fun setData(list: List<DrawItemBean>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<DrawItemBean>) {
        dataList.addAll(list)
        // New items start at the old size; with 3 items and 2 added, positions 3 and 4 are
        // inserted, and the add cell shifts behind them.
        notifyItemRangeInserted(dataList.size - list.size, list.size)
    }

    fun removeData(list: List<DrawItemBean>) {
        dataList.removeAll(list)
        notifyDataSetChanged()
    }

    var itemSelectorAction: ((DrawItemBean, Boolean) -> Unit)? = null
    var itemOnClickAction: ((List<DrawItemBean>, Int) -> Unit)? = null
    var onAddAction: (() -> Unit)? = null
    private var selectorEnabled: Boolean = false
    fun setState(selector: Boolean) {
        this.selectorEnabled = selector
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Because getItemCount adds one, the position just past the last bean is the add cell.
        return if (position == dataList.size) {
            ITEM_TYPE_ADD
        } else {
            ITEM_TYPE_CONTENT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            if (viewType == ITEM_TYPE_ADD) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_works_create_item, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(R.layout.item_works, parent, false)
            }
        )
    }

    private var createItemText: String? = null
    fun setCreateItemText(text: String) {
        createItemText = text
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_ADD) {
            createItemText?.let { holder.getView<TextView>(R.id.creteItemText).text = it }
            holder.itemView.setOnClickListener { onAddAction?.invoke() }
        } else {
            val bean = dataList[position]
            holder.getView<View>(R.id.selectView).apply {
                visibility = if (selectorEnabled) View.VISIBLE else View.GONE
                // Leaving selector mode clears the bean flag on rebind, so earlier choices do not
                // reappear when the mode is turned on again.
                if (!selectorEnabled) {
                    bean.isSelector = false
                }
                isSelected = bean.isSelector
                setOnClickListener {
                    // The view state is written back to the bean so a recycled and rebound cell
                    // restores the same selection.
                    it.isSelected = !it.isSelected
                    bean.isSelector = it.isSelected
                    itemSelectorAction?.invoke(bean, it.isSelected)
                }
            }

            holder.getView<ImageView>(R.id.worksImage).apply {
                Glide.with(this).load(bean.img).placeholder(R.mipmap.ic_home_def_pic).into(this)
            }
            holder.itemView.setOnClickListener {
                // Passes the whole backing list plus the position captured at bind time.
                itemOnClickAction?.invoke(dataList, position)
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is the add cell, so an empty list still shows one cell.
        return dataList.size + 1
    }

    companion object {
        private const val ITEM_TYPE_CONTENT = 1
        private const val ITEM_TYPE_ADD = 2
    }
}
