package com.ixravo.app.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.ixravo.app.bean.DrawState

/**
 * 绘画页；companion 保存正在后台绘制的任务状态，供制作页和作品页共享
 */
class AiDrawFragment : Fragment() {

    companion object {
        /**
         * Starts at EmptyState; lives in the companion, so all instances share it.
         */
        val runDrawLiveData = MutableLiveData(DrawState.EmptyState)

        /**
         * Id of the task being drawn, or null when none is running. Kept in memory only.
         */
        private var runDrawId: String? = null

        fun putRunDrawId(id: String) {
            runDrawId = id
        }

        fun removeRunDrawId() {
            runDrawId = null
        }

        /**
         * True from putRunDrawId until removeRunDrawId; a new process starts with none running.
         */
        fun isRunDraw(): Boolean = runDrawId != null
    }
}
