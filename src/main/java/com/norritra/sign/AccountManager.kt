/*
 * Keeps the signed-in user in a process-wide LiveData and restores it from SPUtil as Gson JSON
 * during init. QQ, WeChat, phone and device sign-in each go through their own implementation.
 * Every successful sign-in or refresh writes the returned UserInfo to both the LiveData and
 * storage, so the two stay in step; logout and a successful log-off clear both. A per-user trial
 * window is stored under keys suffixed with the user id, and observers are notified again when the
 * window starts and when it ends.
 */
package com.norritra.sign

import android.app.Application
import android.content.Intent

import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData

import com.norritra.sign.bean.UserInfo
import com.norritra.sign.sign.DeviceLoginImpl
import com.norritra.sign.sign.PhoneLoginImpl
import com.norritra.sign.sign.QQLoginImpl
import com.norritra.sign.sign.WechatLoginImpl
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.viewmodel.LoginViewModel
import com.google.gson.Gson
import com.tencent.tauth.Tencent
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.SPUtil

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

object AccountManager {

    lateinit var application: Application
    private const val USER_INFO_KEY = "user_info_k"
    private const val TRY_TRIAL_TIME = "try_trial_time"
    private const val TRY_TRIAL_KEY = "try_trial_k"
    /**
     * A null value means signed out. Every method except the delayed trial notification assigns
     * through value, so they must be called on the main thread, as LiveData requires.
     */
    val userInfoData: MutableLiveData<UserInfo> by lazy { MutableLiveData() }
    private val qqSignImpl: QQLoginImpl by lazy { QQLoginImpl() }
    private val wechatSignImpl: WechatLoginImpl by lazy { WechatLoginImpl() }
    private val phoneSignImpl by lazy { PhoneLoginImpl() }
    private val deviceSignImpl by lazy { DeviceLoginImpl() }

    fun init(application: Application) {
        this.application = application
        val string = SPUtil.getInstance().getString(USER_INFO_KEY)
        // An empty string counts as signed out, which is exactly what logout stores.
        if (!string.isNullOrEmpty())
            userInfoData.value = Gson().fromJson(string, UserInfo::class.java)
        else
            userInfoData.value = null
    }

    val userId: Int?
        get() = userInfoData.value?.user_id

    val user: UserInfo?
        get() = userInfoData.value

    val isVip: Boolean
        get() = user?.isVip() ?: false

    fun logout() {
        userInfoData.value = null
        // Stores an empty string rather than removing the key; init treats that the same as a
        // missing entry.
        SPUtil.getInstance().putString(USER_INFO_KEY, "")
    }

    suspend fun logOff(activity: ComponentActivity): ResponseBean<Unit> = supervisorScope {
        // Without a stored user id this returns an error response and skips the server call.
        val userId = userId ?: return@supervisorScope ResponseBean.error<Unit>("用户未登录")
        ViewModelProvider(activity)[LoginViewModel::class.java].logOff(userId).apply {
            if (isSuccess()) {
                logout()
            }
        }
    }

    suspend fun qqOneKeySign(activity: ComponentActivity): ResponseBean<UserInfo> =
        supervisorScope {
            qqSignImpl.sign(activity).apply {
                if (isSuccess()) {
                    userInfoData.value = data
                    SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
                }
            }
        }

    suspend fun wechatOneKeySign(activity: ComponentActivity): ResponseBean<UserInfo> =
        supervisorScope {
            wechatSignImpl.sign(activity).apply {
                if (isSuccess()) {
                    userInfoData.value = data
                    SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
                }
            }
        }

    suspend fun phoneSign(
        activity: ComponentActivity,
        phone: String,
        code: String
    ): ResponseBean<UserInfo> =
        supervisorScope {
            // Phone and code are held on the single shared instance, so each call sets them right
            // before sign, and overlapping calls would share them.
            phoneSignImpl.setPhone(phone)
            phoneSignImpl.setCode(code)

            phoneSignImpl.sign(activity).apply {
                if (isSuccess()) {
                    userInfoData.value = data
                    SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
                }
            }
        }

    suspend fun getCode(activity: ComponentActivity, phone: String): ResponseBean<Unit> =
        supervisorScope {
            ViewModelProvider(activity)[LoginViewModel::class.java].getCode(phone)
        }

    suspend fun deviceSign(activity: ComponentActivity): ResponseBean<out UserInfo> =
        supervisorScope {
            // An existing session that still refreshes is reused instead of signing in again
            refreshInfo().let { if (it.isSuccess()) return@supervisorScope it }

            // Reached only when no user is stored or the refresh failed.
            deviceSignImpl.sign(activity).apply {
                if (isSuccess()) {
                    userInfoData.value = data
                    SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
                }
            }
        }

    suspend fun refreshInfo(): ResponseBean<UserInfo> =
        supervisorScope {
            val userId = userId ?: return@supervisorScope ResponseBean.error<UserInfo>("用户未登录")
            // Fetches fresh data for the stored id; only a successful response overwrites the
            // LiveData and storage.
            LoginViewModel.refreshInfo(userId).apply {
                if (isSuccess()) {
                    userInfoData.value = data
                    SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
                }
            }
        }

    fun qqOnActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        // The QQ flow completes only when the activity forwards its result here; the result is
        // handed to the Tencent SDK together with the listener held by qqSignImpl.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqSignImpl.iUiListener)
    }

    fun trialExpireTime(): Long {
        // The key is the constant plus the user id, for example "try_trial_time42" for user 42.
        // When signed out, the suffix becomes the text "null", so all signed-out use shares one
        // key.
        return SPUtil.getInstance().getLong(TRY_TRIAL_TIME + user?.user_id)
    }

    fun inTrialTime(): Boolean {
        return System.currentTimeMillis() < trialExpireTime()
    }

    fun isHaveTryTrial(): Boolean
    {
        // Returns true while the used-trial flag is unset, meaning the user may still start a
        // trial.
        return !SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY + user?.user_id, false)
    }

    fun tryTrial(action: (isSuccess: Boolean, msg: String?) -> Unit) {
        // When the trial has already been used, this reports failure through action and skips the
        // block.
        if (isHaveTryTrial().also { if (!it) action(false, "每个用户只能申请试用一次") }) {

            // 3 * 60 * 1000 = 180000 ms, which the message converts back to 3 minutes.
            val tryDuration = (3 * 60 * 1000).toLong()

            SPUtil.getInstance().putLong(TRY_TRIAL_TIME + user?.user_id, System.currentTimeMillis() + tryDuration)
            SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY + user?.user_id, true)

            action(true, "恭喜您，成功试用${tryDuration / 60 / 1000}分钟")
            // Assigning the same value makes observers run again, so they can see that inTrialTime
            // is now true.
            userInfoData.value = userInfoData.value

            // Notify observers again once the trial period has run out
            GlobalScope.launch {
                // After 180000 ms this posts the value with postValue, because the coroutine does
                // not run on the main thread; observers then see inTrialTime as false. The job is
                // not tied to any lifecycle.
                delay(tryDuration)
                userInfoData.postValue(userInfoData.value)
            }
        }
    }
}
