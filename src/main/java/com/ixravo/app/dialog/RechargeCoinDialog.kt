/*
 * Bottom-anchored dialog that loads up to three coin packages, shows their names and prices, and
 * starts a payment with the ali pay type for the selected one. A coroutine in onCreate fetches the
 * list through the activity-scoped PayViewModel and pads it to three entries. It then fills the
 * labels and registers the three rows with SelectorGroup, preselecting the last one. The pay
 * button sends a signed-out user to LoginActivity. Otherwise it reads the choice from the group's
 * liveData and runs the payment in the activity's lifecycleScope, so the payment outlives the
 * dialog.
 */
package com.ixravo.app.dialog

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.pay.PayType
import com.norritra.pay.bean.CoinItemBean
import com.norritra.pay.viewmodel.PayViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.R
import com.ixravo.app.ui.activity.LoginActivity
import com.ixravo.app.view.SelectorGroup
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import java.text.NumberFormat
import kotlinx.coroutines.launch

class RechargeCoinDialog(val activity: ComponentActivity) : Dialog(activity) {


    /**
     * Scoped to the host activity, so anything else asking that activity's provider gets this same
     * PayViewModel instance.
     */
    private val payViewModel by lazy { ViewModelProvider(activity)[PayViewModel::class.java] }
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(activity) }
    private val selectorGroup by lazy { SelectorGroup<CoinItemBean>() }
    /**
     * Receives three packages each time onCreate's load coroutine runs, and stays empty until that
     * coroutine completes.
     */
    val coinList = ArrayList<CoinItemBean>()

    /**
     * Window setup makes the dialog full width and content height, pinned to the bottom edge with
     * no frame padding.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        setContentView(R.layout.dialog_recharge_coin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.lifecycleScope.launch {
            // This local list shadows the field, hence the this@RechargeCoinDialog qualifiers
            // below; take(3) drops any server entries past the third.
            val coinList = payViewModel.getCoinList().data?.take(3)
            // Fill up to three entries, using default items where the server returned fewer
            (0..2).forEach {
                if (coinList == null || coinList.size <= it) {
                    // The default for index i is built from i+1: for example, i=1 gives
                    // constructor values 2, "100" and "dianshu2", with price "10".
                    this@RechargeCoinDialog.coinList.add(CoinItemBean(it + 1, "${(it + 1) * 50}", "dianshu${it + 1}").apply {
                        price = "${(it + 1) * 5}"
                    })
                } else {
                    this@RechargeCoinDialog.coinList.add(coinList[it])
                }
            }
            // Two fixed fraction digits, so a price of 5 renders as 5.00, using the default
            // locale's separators.
            val numberFormat = NumberFormat.getInstance();
            numberFormat.maximumFractionDigits = 2
            numberFormat.minimumFractionDigits = 2
            findViewById<TextView>(R.id.rechargeCoinPoint1).text = this@RechargeCoinDialog.coinList[0].name.toString()
            findViewById<TextView>(R.id.rechargeCoinPrice1).text = numberFormat.format(this@RechargeCoinDialog.coinList[0].getPrice_2())

            findViewById<TextView>(R.id.rechargeCoinPoint2).text = this@RechargeCoinDialog.coinList[1].name.toString()
            findViewById<TextView>(R.id.rechargeCoinPrice2).text = numberFormat.format(this@RechargeCoinDialog.coinList[1].getPrice_2())

            findViewById<TextView>(R.id.rechargeCoinPoint3).text = this@RechargeCoinDialog.coinList[2].name.toString()
            findViewById<TextView>(R.id.rechargeCoinPrice3).text = numberFormat.format(this@RechargeCoinDialog.coinList[2].getPrice_2())

            selectorGroup.initSelector(
                findViewById<LinearLayoutCompat>(R.id.rechargeCoin1) to this@RechargeCoinDialog.coinList[0],
                findViewById<LinearLayoutCompat>(R.id.rechargeCoin2) to this@RechargeCoinDialog.coinList[1],
                findViewById<LinearLayoutCompat>(R.id.rechargeCoin3) to this@RechargeCoinDialog.coinList[2]
            )
            // Preselects the third package, so the pay button already has a choice without any
            // tap.
            selectorGroup.selector(this@RechargeCoinDialog.coinList.last())
        }
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        // Listener is set before the coroutine above fills coinList; pressing pay that early does
        // nothing, as there is no package yet.
        findViewById<TextView>(R.id.startPay).setOnClickListener {
            val userId = AccountManager.userId
            if (userId == null) {
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                return@setOnClickListener
            }
            // Uses the second half of the selected pair, falling back to the first package when
            // nothing has been selected.
            val coin = selectorGroup.liveData.value?.second ?: coinList.firstOrNull() ?: return@setOnClickListener
            // Launched on the activity's scope because the dialog is dismissed right after this
            // launch; the loading display, payment and account refresh still run, in that order,
            // after it closes.
            activity.lifecycleScope.launch {
                loadingDialog.show("请稍后...")
                payViewModel.startCoinPay(activity, userId, coin, PayType.ali);
                loadingDialog.dismiss()
                AccountManager.refreshInfo()
            }
            dismiss()
        }
    }
}
