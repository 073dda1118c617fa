/*
 * Keeps a group of views single-select. Each view's tag holds its paired value, and the first view
 * starts selected. A click moves the selected state, calls onClickListener, then publishes the
 * value to currentChoiceItem. setChoiceItem goes through the same click path.
 */
package com.telnolin.myutils.view

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * 当有一些View需要被
 *
 * 1.被单选
 * 2.需要用到选中选中后，选中需要获取该View的一些数据，用于UI初始化或交互
 *
 * 时，可用这个类。根据需要，可以直接使用变量currentChoiceItem，也可以设置onClickListener监听
 *
 *
 *
 * View的selector示例：
 *
 * <pre>
 * {@code
 *
 *  <selector xmlns:android="http://schemas.android.com/apk/res/android">
 *     <item android:drawable="@mipmap/sex_select" android:state_selected="true" />
 *     <item android:drawable="@mipmap/sex_normal" />
 * </selector>
 *
 *
 * }
 *
 * <pre/>
 */
class ViewSingleChoiceHelp<T>(val views: List<Pair<View, T>>) {

    var choiceView: View? = null
        private set
    var onClickListener: ((T) -> Unit)? = null
    val currentChoiceItem = MutableLiveData<T>()

    /**
     * Matching uses equals, so with duplicate values the first pair wins, and an unknown value
     * does nothing.
     */
    fun setChoiceItem(tag: T) {
        views.firstOrNull { it.second == tag }
            ?.first
            ?.performClick()
    }

    init {
        views.forEach {
            it.first.tag = it.second
        }
        // With an empty list no view is selected.
        choiceView = views.firstOrNull()?.first
        choiceView?.isSelected = true
        currentChoiceItem.value = choiceView?.tag as T
        initListener()
    }

    private fun initListener() {
        views.forEach {
            // Clicking the already-selected view still notifies the listener and LiveData again.
            it.first.setOnClickListener { view ->
                choiceView?.isSelected = false
                choiceView = view.apply {
                    isSelected = true
                }
                // The listener runs before the LiveData update, and setting value directly
                // requires the main thread.
                choiceView?.tag?.let { tag ->
                    onClickListener?.invoke(tag as T)
                }
                currentChoiceItem.value = choiceView?.tag as T
            }
        }
    }

}
