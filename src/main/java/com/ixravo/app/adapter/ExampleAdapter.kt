/*
 * Lists DrawItemBean entries with a style label, an image and author text, and tracks one selected
 * row to highlight. selectorIndex holds the selected position, and preView caches the view last
 * highlighted so that view can be unhighlighted directly without a rebind. A row click and an
 * outside write to selectorIndex both go through the setter. The setter clears preView and asks
 * for the new row to be rebound, and binding then highlights that row and caches it as preView.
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

class ExampleAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private val dataList = ArrayList<DrawItemBean>()
    var itemOnClickAction: ((MutableList<DrawItemBean>, position: Int) -> Unit)? = null
    fun setData(list: List<DrawItemBean>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<DrawItemBean>) {
        // New rows start at the old size, so with 8 items and 3 added, positions 8 to 10 are
        // announced.
        notifyItemRangeInserted(dataList.size,list.size)
        dataList.addAll(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_hot_words, parent, false)
        return BaseViewHolder(itemView)
    }
    private var preView: View?=null
    /**
     * A value of -1 means no selection. Any value outside 0 until itemCount clears the old
     * highlight without rebinding any row.
     */
    var selectorIndex: Int = -1
        set(value) {
            if (field != value) {
                preView?.isSelected = false
            }
            field = value
            if (field in 0 until itemCount){
                notifyItemChanged(field)
            }
        }
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val drawItemBean = dataList[position]
        holder.getView<TextView>(R.id.picType).text = drawItemBean.style
        with(holder.getView<ImageView>(R.id.hotWordsImage)) {
            Glide.with(this).load(drawItemBean.img).placeholder(R.mipmap.ic_home_def_pic).into(this)
        }
        // Rows without a name show no text at all, not even the entry.
        val description =
                if (drawItemBean.name.isNullOrEmpty()){
                    ""
                }else{
                    "@${drawItemBean.name}\n${drawItemBean.entry}"
                }
        holder.getView<TextView>(R.id.hotWordsDes).text = description

        // A recycled holder may be the cached preView. Clearing it first stops a stale highlight
        // from showing on a different row; the selected row elsewhere keeps its highlight.
        if (preView == holder.itemView) preView?.isSelected=false
        holder.itemView.isSelected = selectorIndex == position
        if (selectorIndex == position){
            preView = holder.itemView
        }
        holder.itemView.setOnClickListener {
            preView?.isSelected=false
            // This assignment runs the setter, which also schedules a rebind of this row. The
            // direct isSelected below updates the view at once.
            selectorIndex=position
            holder.itemView.isSelected=true
            preView = holder.itemView

            // Passes the live backing list and the position captured when this row was bound.
            itemOnClickAction?.invoke(dataList, position)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

}
