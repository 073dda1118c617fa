/*
 * Keeps one selected view in a group: initSelector wires each view's click to select, selector
 * picks by data, and select sets every view's selected flag before publishing the chosen pair.
 */
package com.ixravo.app.view

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * 一组View的单选：每个View对应一个数据，点击或调用selector选中，选中项通过liveData发布。
 * initSelector后没有默认选中项，liveData为null直到选中。
 */
class SelectorGroup<T> {

    private var items: List<Pair<View, T>> = listOf()
    val liveData = MutableLiveData<Pair<View, T>>()

    fun initSelector(vararg items: Pair<View, T>) {
        this.items = items.toList()
        this.items.forEach { item ->
            item.first.isSelected = false
            item.first.setOnClickListener { select(item) }
        }
    }

    /**
     * Selects the view paired with data; data not in the group is ignored.
     */
    fun selector(data: T) {
        items.firstOrNull { it.second == data }?.let { select(it) }
    }

    private fun select(item: Pair<View, T>) {
        // Compares by identity, so only the chosen pair's view is selected even if two pairs have
        // equal contents.
        items.forEach { it.first.isSelected = it === item }
        liveData.value = item
    }
}
