/*
 * Gates an action behind VIP status, with a one-time free trial per user. showTryUseDialog runs
 * the action at once for VIP users. Otherwise it reads a per-user flag from SPUtil: if the flag is
 * set it opens the VIP screen, and if not it shows this dialog. The dialog's start button stores
 * the flag and runs the action.
 */
package com.ixravo.app.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.ui.activity.OpenVipActivity
import com.telnolin.myutils.utils.SPUtil

class UserTryDialog(context: Context) : Dialog(context) {

    companion object {
        /**
         * Appended to the user id so each account has its own trial flag, e.g. id 42 gives
         * "42_user_count_k".
         */
        private const val USE_COUNT_KEY = "_user_count_k"

        fun showTryUseDialog(context: Context, action: () -> Unit) {
            if (AccountManager.isVip) {
                action.invoke()
            } else {
                // The free trial is used up once the per-user counter has been set
                if (SPUtil.getInstance().getInt(AccountManager.userId.toString() + USE_COUNT_KEY, 0) > 0) {
                    OpenVipActivity.start()
                } else {
                    val dialog = UserTryDialog(context)
                    dialog.showWithMake {
                        // Written only on tapping start, so closing the dialog leaves the trial
                        // unused.
                        SPUtil.getInstance().putInt(AccountManager.userId.toString() + USE_COUNT_KEY, 1)
                        action.invoke()
                    }
                }
            }
        }
    }

    /**
     * The window is made transparent, full-width and centred before the layout is set.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_user_try)
    }

    private var makeAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.startMake).setOnClickListener {
            // If show() was called without showWithMake, makeAction is null and the button only
            // dismisses.
            makeAction?.invoke()
            dismiss()
        }
    }

    fun showWithMake(action: () -> Unit) {
        // Assigned before show(), so the listener set in onCreate finds it at click time.
        this.makeAction = action
        show()
    }
}
