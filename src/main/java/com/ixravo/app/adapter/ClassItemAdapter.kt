/*
 * Shows DrawItemBean image cards, each sized to its own image's aspect ratio. setData replaces the
 * list and redraws everything. getItemViewType packs each item's width and height into a view
 * type, and onCreateViewHolder unpacks it to fix the card's ratio once. onBindViewHolder then
 * fills the rounded image and text, and sets a click that hands the backing list and row position
 * to itemOnClickAction.
 */
package com.ixravo.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.ixravo.app.R
import com.ixravo.app.bean.DrawItemBean
import com.telnolin.myutils.base.BaseViewHolder
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.utils.dp2px

//分类 item
class ClassItemAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private val dataList = ArrayList<DrawItemBean>()
    /**
     * Receives the adapter's own backing list rather than a copy, so any change the caller makes
     * alters what this adapter holds.
     */
    var itemOnClickAction: ((MutableList<DrawItemBean>, position: Int) -> Unit)? = null
    fun setData(list: List<DrawItemBean>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    // view type packs the image width into the high 16 bits and the height into the low 16 bits
    override fun getItemViewType(position: Int): Int {
        val drawItemBean = dataList[position]
        // Missing or non-numeric sizes fall back to 1, which gives a 1:1 card.
        var width = 1
        var height = 1
        drawItemBean.width?.toIntOrNull()?.let {
            width = it
        }
        drawItemBean.hight?.toIntOrNull()?.let {
            height = it
        }
        // Example: width 720 and height 1280 give 720 shl 16 = 47185920, plus 1280 = 47187200.
        // Items of equal size share a view type, so a recycled holder already carries the right
        // ratio.
        return (width shl 16) + height
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_class_item, parent, false)
        val imgW = viewType shr 16
        // Reverses the packing: 47187200 shr 16 = 720, and 47187200 minus 47185920 leaves 1280, so
        // the ratio becomes "720:1280".
        val imgH = viewType - (imgW shl 16)
        iLog("$imgW:$imgH", "创建时")
        val layoutView: View = itemView.findViewById(R.id.layoutView)
        val params = layoutView.layoutParams as ConstraintLayout.LayoutParams
        // The ratio is set only here and never in bind, so correct sizing depends on the view type
        // keeping differently sized items apart.
        params.dimensionRatio = "$imgW:$imgH"
        layoutView.layoutParams = params
        return BaseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val drawItemBean = dataList[position]
        val options = RequestOptions()

        // The corner transform is built into options and applied to the Glide request below.
        val radius = holder.itemView.context.dp2px(9f)
        options.transform(RoundedCorners(radius))
        with(holder.getView<ImageView>(R.id.classItemImage)) {
            Glide.with(this).load(drawItemBean.img).apply(options).placeholder(R.mipmap.ic_home_def_pic).into(this)
        }
        holder.getView<TextView>(R.id.classItemDes).text = "@${drawItemBean.name}\n${drawItemBean.entry}"
        holder.itemView.setOnClickListener {
            itemOnClickAction?.invoke(dataList, position)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
