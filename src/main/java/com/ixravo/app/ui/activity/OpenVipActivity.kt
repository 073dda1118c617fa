/*
 * Shows a membership purchase page. On create it loads up to three plans from PayViewModel into
 * three layout slots linked by a SelectorGroup and fills in their texts. It also starts an
 * endlessly scrolling strip of sample buyer entries and builds the agreement line with a tappable
 * link. The pay button checks, in order, that xieyiView is selected, that a plan is selected and
 * that AccountManager has a user id; it then runs the payment behind a loading dialog and closes
 * on success. The isFirst flag is shared by onBackPressed and finish, so the first attempt to
 * leave shows a stay dialog instead.
 */
package com.ixravo.app.ui.activity

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dylanc.longan.immerseStatusBar
import com.dylanc.longan.startActivity
import com.dylanc.longan.topActivity
import com.ixravo.app.R
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.pay.viewmodel.PayViewModel
import com.norritra.sign.AccountManager
import com.ixravo.app.view.SelectorGroup
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.base.BaseViewHolder
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OpenVipActivity : AppCompatActivity(R.layout.activity_open_vip) {

    /**
     * Stays null until the plan list loads with data; the pay button treats null the same as no
     * selection and shows a toast.
     */
    private var selectorGroup: SelectorGroup<VipItemBean>? = null
    private val payViewModel by lazy { ViewModelProvider(this)[PayViewModel::class.java] }
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    /**
     * Built on first use. Its confirm button dismisses the dialog, marks xieyiView as selected and
     * clicks startPay, so the payment still goes through the same checks as a direct tap.
     */
    private val stayDialog by lazy {
        createDialog(R.layout.dialog_vip_stay).apply {
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<View>(R.id.pay_stay_close).setOnClickListener { dismiss() }
            findViewById<View>(R.id.open_vip_btn).setOnClickListener {
                dismiss()
                this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).isSelected = true
                this@OpenVipActivity.findViewById<TextView>(R.id.startPay).performClick()
            }
            // The switch is synced on every show, because the agreement may have been toggled on
            // the page since the last show. Tapping it flips xieyiView and then copies that state
            // back, so the switch and xieyiView always match.
            setOnShowListener {
                findViewById<View>(R.id.agreement_switch).apply {
                    isSelected = this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).isSelected
                    setOnClickListener {
                        this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).isSelected = !it.isSelected
                        it.isSelected = this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).isSelected
                    }
                }
            }
        }
    }
    /**
     * True until the first back press or finish call; after that, leaving the page works normally.
     */
    private var isFirst = true

    /**
     * Current payment channel. It starts as ali, and initListener clicks the matching option once
     * so the highlighted option agrees with this value.
     */
    var payWay: PayType = PayType.ali
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immerseStatusBar(false)
        initListener()
        // The plan request runs in a lifecycle-bound coroutine, so it is cancelled if the activity
        // is destroyed before it answers.
        lifecycleScope.launch {
            val vipItems = listOf<LinearLayoutCompat>(findViewById(R.id.vipItem1), findViewById(R.id.vipItem2), findViewById(R.id.vipItem3))
            val data = payViewModel.getVipList().data?.take(3)
            if (data != null) {
                selectorGroup = SelectorGroup<VipItemBean>().apply {
                    // Pairs slots with plans in order. With two plans, take(2) of the three views
                    // zipped with two items gives two pairs, leaving the third slot out of the
                    // group.
                    initSelector(*vipItems.take(data.size).zip(data).toTypedArray())
                }
                findViewById<TextView>(R.id.vipItemTitle1).text = data[0].vip_name
                // A trailing ".00" is dropped, so "30.00" shows as ￥30 while "29.90" is shown
                // unchanged.
                findViewById<TextView>(R.id.vipItemPrice1).text = "￥${data[0].price?.removeSuffix(".00")}"
                findViewById<TextView>(R.id.vipItemDes1).text = data[0].desc
                findViewById<TextView>(R.id.oldPrice).text = "￥${data[0].or_price}"
                findViewById<TextView>(R.id.vipItemTitle2).text = data[1].vip_name
                findViewById<TextView>(R.id.vipItemPrice2).text = "￥${data[1].price?.removeSuffix(".00")}"
                findViewById<TextView>(R.id.vipItemDes2).text = data[1].desc
                findViewById<TextView>(R.id.oldPrice2).text = "￥${data[1].or_price}"
                findViewById<TextView>(R.id.vipItemTitle3).text = data[2].vip_name
                findViewById<TextView>(R.id.vipItemPrice3).text = "￥${data[2].price?.removeSuffix(".00")}"
                findViewById<TextView>(R.id.vipItemDes3).text = data[2].desc
                findViewById<TextView>(R.id.oldPrice3).text = "￥${data[2].or_price}"
                // Only the first slot shows its tip. The others use INVISIBLE, not GONE, so they
                // keep their space and the layout does not shift.
                findViewById<TextView>(R.id.vipItemTip1).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vipItemTip2).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.vipItemTip3).visibility = View.INVISIBLE
            }
        }
        findViewById<RecyclerView>(R.id.animateList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter reports Int.MAX_VALUE items, so scrolling one pixel at a time never reaches
        // the end in practice.
        findViewById<RecyclerView>(R.id.animateList).adapter = OpenVipAnimateAdapter()
        // Endless ticker: shift the list by one pixel every few milliseconds
        lifecycleScope.launch {
            // The loop stops only when lifecycleScope is cancelled at destroy.
            while (true) {
                delay(3)
                findViewById<RecyclerView>(R.id.animateList).scrollBy(1, 0)
            }
        }

        val xieyiSp = SpannableString("《会员服务协议》")

        // The whole bracketed title is the click target. It opens the agreement page in
        // WebViewActivity, passing the package name and BaseConstant.appName in the address.
        xieyiSp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    WebViewActivity.getIntent(
                        this@OpenVipActivity,
                        "https://privacy.example/privacy_policy/aaa_jianbao/$packageName/pay_protocol.html?appName=${BaseConstant.appName}&companyName=示例科技有限公司&email=contact@company.example"
                    )
                )
            }
        }, 0, xieyiSp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val ssb = SpannableStringBuilder()
        ssb.append("开通即同意")
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#FF338BFF"))
        // Records where the link text begins, so the colour span covers exactly the appended link
        // and nothing before it.
        val start = ssb.length

        ssb.append(xieyiSp)
        // INCLUSIVE_EXCLUSIVE means text inserted at the span's end is not coloured, so the
        // sentence appended next keeps the default colour.
        ssb.setSpan(foregroundColorSpan, start, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.append(",享受无限制保存特权，祝使用愉快")
        val xieyiText = SpannedString(ssb)

        findViewById<TextView>(R.id.xieyiText).text = xieyiText
        // Without LinkMovementMethod the ClickableSpan receives no taps and the link does nothing.
        findViewById<TextView>(R.id.xieyiText).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Called from onCreate before the plan list arrives, so the payment options and agreement
     * toggle work while the plans are still loading.
     */
    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.aliPayWay).setOnClickListener {
            findViewById<LinearLayoutCompat>(R.id.aliPayWay).isSelected = true
            findViewById<LinearLayoutCompat>(R.id.wePayWay).isSelected = false
            payWay = PayType.ali
        }
        findViewById<LinearLayoutCompat>(R.id.wePayWay).setOnClickListener {
            findViewById<LinearLayoutCompat>(R.id.aliPayWay).isSelected = false
            findViewById<LinearLayoutCompat>(R.id.wePayWay).isSelected = true
            payWay = PayType.wx
        }
        // Since payWay starts as ali, this clicks aliPayWay, which marks it selected before the
        // user touches anything.
        when (payWay) {
            PayType.ali -> {
                findViewById<LinearLayoutCompat>(R.id.aliPayWay).performClick()
            }

            PayType.wx -> {
                findViewById<LinearLayoutCompat>(R.id.wePayWay).performClick()
            }
        }
        // Taps on the agreement sentence toggle xieyiView through its own listener, keeping one
        // place that flips the state.
        findViewById<TextView>(R.id.xieyiText).setOnClickListener {
            findViewById<LinearLayoutCompat>(R.id.xieyiView).performClick()
        }
        findViewById<LinearLayoutCompat>(R.id.xieyiView).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.startPay).setOnClickListener {
            if (!findViewById<LinearLayoutCompat>(R.id.xieyiView).isSelected) {
                findViewById<NestedScrollView>(R.id.openVipNs).run {
                    // Scrolls so the bottom of xieyiView, plus the pay button's height and 16dp,
                    // lines up with the bottom of the viewport. For example, top 1200, viewport
                    // 800, view 40, button 50 and 16dp at density 2 (32) give scrollTo(0, 522).
                    scrollTo(0, this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).top - this@OpenVipActivity.findViewById<NestedScrollView>(R.id.openVipNs).height + this@OpenVipActivity.findViewById<LinearLayoutCompat>(R.id.xieyiView).height + this@OpenVipActivity.findViewById<TextView>(R.id.startPay).height + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics).toInt())
                }
                toast("请先同意《会员服务协议》")
                return@setOnClickListener
            }
            // Takes the plan half of the group's current pair. Null means nothing was chosen or
            // the list never loaded.
            val item = selectorGroup?.liveData?.value?.second ?: run { toast("未选择会员");return@setOnClickListener }
            // With no user id, the login screen opens and this tap ends; the user must tap pay
            // again after logging in.
            val userId = AccountManager.userId ?: run {
                startActivity(Intent(this@OpenVipActivity, LoginActivity::class.java))
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show("请稍后...")
                // On failure only the loading dialog is dismissed and the page stays open for
                // another try.
                val result = payViewModel.startPay(this@OpenVipActivity, userId, item, payWay)
                if (result.isSuccess()) {
                    toast("支付成功")
                    AccountManager.refreshInfo()
                    // Calls super.finish to bypass the overridden finish, which would otherwise
                    // show the stay dialog on its first call instead of closing.
                    super.finish()
                }
                loadingDialog.dismiss()
            }
        }
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            AccountManager.tryTrial { success, msg ->
                toast(msg)
                if (success) {
                    // Uses the same bypass of the stay-dialog check as after a successful payment.
                    super.finish()
                }
            }
        }
    }

    /**
     * Reports Int.MAX_VALUE items and wraps the position with modulo, so the eight images repeat
     * endlessly; for example, position 10 maps to index 2, the third image.
     */
    class OpenVipAnimateAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val resList by lazy {
            listOf(
                R.mipmap.ic_vip_user1,
                R.mipmap.ic_vip_user2,
                R.mipmap.ic_vip_user3,
                R.mipmap.ic_vip_user4,
                R.mipmap.ic_vip_user5,
                R.mipmap.ic_vip_user6,
                R.mipmap.ic_vip_user7,
                R.mipmap.ic_vip_user8
            )
        }
        private val textList by lazy {
            listOf(
                "开*乐   开通了永久会员",
                "胡*人  开通了年度会员",
                "天*心  开通了永久会员",
                "天*心  开通了永久会员",
                "天*心  开通了永久会员",
                "天*心  开通了永久会员",
                "天*心  开通了永久会员",
                "天*心  开通了永久会员",
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_open_vip_animate, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            holder.getView<ImageView>(R.id.animateImg).apply {
                Glide.with(this).load(resList[position % resList.size]).into(this)
            }
            holder.getView<TextView>(R.id.animateText).text = textList[position % resList.size]
        }

        override fun getItemCount(): Int = Int.MAX_VALUE
    }

    companion object {
        private const val DELAY_CLOSE_KEY = "delay_close_k"

        /**
         * Launches from topActivity, the activity currently on top, so callers need no Context of
         * their own.
         */
        fun start() {
            topActivity.startActivity<OpenVipActivity>()
        }

        /**
         * Same as start, but adds a true boolean extra under DELAY_CLOSE_KEY.
         */
        fun startWithDelayClose() {
            topActivity.startActivity<OpenVipActivity>(DELAY_CLOSE_KEY to true)
        }
    }

    // The first back press shows the stay dialog instead of leaving
    override fun onBackPressed() {
        if (isFirst) {
            isFirst = false
            stayDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun finish() {
        // While isFirst is true, any finish call is turned into the first back press, which shows
        // the stay dialog; the next call closes the page. Paths that must close at once call
        // super.finish directly.
        if (isFirst) {
            onBackPressed()
        } else {
            super.finish()
        }
    }
}
