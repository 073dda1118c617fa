package com.ixravo.app

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.host.Host
import com.ixravo.app.model.HomeViewModel
import com.norritra.sign.AccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

private var phone = 13900000000L + System.nanoTime() % 100000
private val hosts = mutableListOf<ActivityController<AppCompatActivity>>()

// A plain host; closeHosts() ends it and its observers of the shared user.
fun hostActivity() = Robolectric.buildActivity(AppCompatActivity::class.java).also { hosts += it }.setup().get()
fun closeHosts() { hosts.forEach { it.pause().stop().destroy() }; hosts.clear() }

fun <T> AppCompatActivity.run(block: suspend CoroutineScope.() -> T): T {
    var out: Any? = null; var done = false
    lifecycleScope.launch { out = block(); done = true }
    waitFor(15_000) { done }
    @Suppress("UNCHECKED_CAST") return out as T
}

// A new user, signed in through the app's SMS sign-in.
fun AppCompatActivity.signInNewUser(): Int {
    val p = (++phone).toString()
    run { AccountManager.getCode(this@signInNewUser, p) }
    assertTrue(run { AccountManager.phoneSign(this@signInNewUser, p, Host.backend.smsCode(p)) }.isSuccess())
    return AccountManager.userId!!
}

fun AppCompatActivity.latestWorks() = run { HomeViewModel().refreshClassItem(-1) }.data!!.list!!
fun pngFile(a: Activity) = File(a.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(16, 16, 1), "png", it) }

fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0
fun item(list: RecyclerView, position: Int): View {
    list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
fun clickItem(list: RecyclerView, position: Int) = item(list, position).performClick()

fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = window.decorView.click(id)
fun Activity.text(id: Int) = window.decorView.text(id)

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
inline fun <reified T> assertStarted() = assertEquals(T::class.java.name, started())
fun waitFor(ms: Long = 10_000, condition: () -> Boolean) = assertTrue(Host.waitUntil(ms, condition))
