/*
 * Shared helpers for the Robolectric tests. They provide short view and dialog accessors and
 * polling waits that fail the test on timeout. Sign-in and drawing flows run through the app's own
 * AccountManager and view models. Rec is a local HTTP proxy that records the app's backend calls
 * and can delay or replace them. open() and plain() keep each activity controller in opened, and
 * done() tears those down, turns Rec off and resets the app-wide drawing state.
 */
package com.ixravo.app

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.app.bean.*
import com.ixravo.app.host.Host
import com.ixravo.app.model.AiDrawViewModel
import com.ixravo.app.model.HomeViewModel
import com.ixravo.app.ui.fragment.AiDrawFragment
import com.norritra.sign.AccountManager
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.*
import javax.imageio.ImageIO
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Assert.assertTrue
import org.robolectric.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowToast

fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun android.app.Dialog.click(id: Int) = findViewById<View>(id).performClick()
fun dialog() = ShadowDialog.getLatestDialog()
fun toast() = ShadowToast.getTextOfLatestToast()
/**
 * Fails the test if c is not seen true within ms, 10 s by default.
 */
fun until(ms: Long = 10_000, c: () -> Boolean) = assertTrue(Host.waitUntil(ms, c))
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun app() = shadowOf(RuntimeEnvironment.getApplication())
val opened = mutableListOf<ActivityController<*>>()
fun <C : ActivityController<*>> keep(c: C) = c.also { opened += it }
/**
 * setup() takes the activity through create, start and resume before it is returned.
 */
fun <T : Activity> open(c: Class<T>): T = keep(Robolectric.buildActivity(c).setup()).get()
fun plain() = open(AppCompatActivity::class.java)

fun fresh() { Host.start(); AccountManager.logout() }
// The drawing state is app-wide: a finished background drawing would make the next works list load twice.
fun done() {
    // runCatching keeps one failing teardown from leaving the other activities alive.
    Rec.off(); opened.forEach { runCatching { it.pause().stop().destroy() } }; opened.clear()
    AiDrawFragment.runDrawLiveData.value = DrawState.EmptyState
}

/** Signs a new device in through the app's own sign-in; returns the user id. */
fun signIn(a: AppCompatActivity): Int {
    // A new ANDROID_ID per call, taken from nanoTime, so deviceSign registers a new device and
    // user each time.
    Settings.System.putString(a.contentResolver, Settings.Secure.ANDROID_ID, "dev-" + System.nanoTime())
    a.lifecycleScope.launch { AccountManager.deviceSign(a) }
    until { AccountManager.user != null }
    return AccountManager.userId!!
}

fun submit(a: AppCompatActivity, prompt: String): String {
    var id: String? = null
    a.lifecycleScope.launch { id = AiDrawViewModel().drawing(prompt, "通用", DrawSizeEnum.square512s).date?.taskId }
    until { id != null }
    return id!!
}

fun draw(a: AppCompatActivity, prompt: String): DrawableResultBean {
    val id = submit(a, prompt)
    var bean: DrawableResultBean? = null
    // Polls every 200 ms until the drawing reports status 1; any other status leaves bean null and
    // keeps the loop going.
    a.lifecycleScope.launch { while (bean == null) { delay(200); bean = AiDrawViewModel().getDrawing(id).date?.takeIf { it.status == 1 } } }
    until(15_000) { bean != null }
    return bean!!
}

/** Whether the backend stand-in still holds the user. */
fun backendHasUser(userId: Int): Boolean {
    // Goes straight to the backend, past Rec, and reads code 200 as the user still existing.
    val c = URL(Host.backend.baseUrl() + "/drawing/index/refreshInfo").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.outputStream.use { it.write("user_id=$userId".toByteArray()) }
    return JSONObject(c.inputStream.use { String(it.readBytes()) }).getInt("code") == 200
}

object Rec {
    val calls = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /**
     * A non-null result is sent back instead of the backend's reply, and null forwards the call.
     * It runs on a server thread, so it may sleep to hold one reply back.
     */
    var answer: (String) -> String? = { null }
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val name = ex.requestURI.path.substringAfterLast('/')
                // Parses the form body. For example, user_id=5&q=a%20b gives user_id to 5 and q to
                // a b. A field without = maps its name to itself, since substringAfter returns the
                // whole string when the delimiter is missing.
                calls += name to String(body).split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                // A forwarded call reuses the same path and query on the backend as a POST. The
                // status sent back is always 200, and the backend's headers are dropped.
                val out = answer(name)?.toByteArray() ?: (URL(Host.backend.baseUrl() + ex.requestURI).openConnection() as HttpURLConnection).run {
                    doOutput = true
                    outputStream.use { it.write(body) }
                    inputStream.use { it.readBytes() }
                }
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            // A cached pool gives each request its own thread, so one reply held in answer does
            // not stall the others.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
    }

    fun on() { calls.clear(); System.setProperty("networkutil.base", "http://127.0.0.1:${server.address.port}") }
    fun off() { answer = { null }; System.setProperty("networkutil.base", Host.backend.baseUrl()) }
    /**
     * Throws NoSuchElementException when no call of that name was recorded.
     */
    fun last(name: String) = calls.last { it.first == name }.second
    fun waitFor(name: String, n: Int = 1) = until { calls.count { it.first == name } >= n }
}

/**
 * Starts at 13900000000 plus 0 to 99999 taken from nanoTime. signInNewUser adds 1 per user, so
 * numbers differ within a run.
 */
private var phone = 13900000000L + System.nanoTime() % 100000

/**
 * Blocks the test until block returns on the activity's scope; if it throws, done stays false and
 * the wait fails after 15 s. Same-package declarations outrank default imports, so run { } on an
 * AppCompatActivity here picks this over the standard run.
 */
fun <T> AppCompatActivity.run(block: suspend CoroutineScope.() -> T): T {
    var out: Any? = null; var done = false
    lifecycleScope.launch { out = block(); done = true }
    until(15_000) { done }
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
/**
 * Writes a black 16 by 16 image into the cache folder; type 1 is BufferedImage.TYPE_INT_RGB.
 */
fun pngFile(a: Activity) = File(a.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(16, 16, 1), "png", it) }

fun count(list: RecyclerView) = list.adapter?.itemCount ?: 0
fun item(list: RecyclerView, position: Int): View {
    // Forces a 1080 by 4000 layout so rows inside that height get view holders; a position below
    // it has none, and the !! throws.
    list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
fun clickItem(list: RecyclerView, position: Int) = item(list, position).performClick()

fun View.click(id: Int) = findViewById<View>(id).performClick()
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Robolectric removes the intent it returns, so each call reads the next start.
 */
fun started() = app().nextStartedActivity?.component?.className
inline fun <reified T> assertStarted() = assertEquals(T::class.java.name, started())

/** A member, by the app's own trial, who has granted storage access: the host activity. */
fun member(): AppCompatActivity {
    Host.start()
    return plain().also {
        it.signInNewUser()
        AccountManager.tryTrial { _, _ -> }
        app().grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
}

/** An image address the backend stand-in does not serve, so loading it fails. */
fun brokenImage() = Host.backend.baseUrl() + "/img/missing.png"

/** Waits for [message] as the latest toast with the loading dialog closed, then clears the toasts. */
fun loadingEndsWith(message: String) {
    until(20_000) { ShadowToast.shownToastCount() > 0 && toast() == message && !dialog().isShowing }
    // Cleared so the next wait cannot match this toast.
    ShadowToast.reset()
}

/** What the main thread's coroutines threw and left uncaught while [block] ran. */
fun uncaught(block: () -> Unit): List<Throwable> {
    val main = Thread.currentThread()
    val was = main.uncaughtExceptionHandler
    val seen = mutableListOf<Throwable>()
    main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> seen += e }
    // The old handler comes back in finally, even when block throws.
    try { block() } finally { main.uncaughtExceptionHandler = was }
    return seen
}
