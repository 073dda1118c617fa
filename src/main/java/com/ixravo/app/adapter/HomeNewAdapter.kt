/*
 * Shows the newest DrawItemBean works as an image with entry text and an "@" author line. setData
 * replaces the list, and addData appends further rows. A tap passes the live backing list and the
 * tapped position to itemOnClickAction.
 */
package com.ixravo.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.telnolin.myutils.base.BaseViewHolder

//首页最新
class HomeNewAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private val dataList = ArrayList<DrawItemBean>()
    var itemOnClickAction: ((MutableList<DrawItemBean>, position: Int) -> Unit)? = null
    fun setData(list: List<DrawItemBean>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<DrawItemBean>) {
        dataList.addAll(list)
        // The list grows first, so the start of the range is the old size: 10 items plus 5 new
        // notifies positions 10 to 14.
        notifyItemRangeInserted(dataList.size - list.size, list.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_home_new, parent, false)
        return BaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val drawItemBean = dataList[position]
        with(holder.getView<ImageView>(R.id.classItemImage)) {
            Glide.with(this).load(drawItemBean.img).placeholder(R.mipmap.ic_home_def_pic).into(this)
        }
        holder.getView<TextView>(R.id.classItemDes).text = "${drawItemBean.entry}"
        holder.getView<TextView>(R.id.classItemAuthor).text = "@${drawItemBean.name}"
        holder.itemView.setOnClickListener {
            // The position is the one captured when this row was bound.
            itemOnClickAction?.invoke(dataList, position)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

}
