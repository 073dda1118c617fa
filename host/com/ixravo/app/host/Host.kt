package com.ixravo.app.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dylanc.longan.LonganInitializer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendStub
import java.time.Duration

/**
 * The host's part, shared by the start (AppStart) and the tests: the backend stand-in on this machine,
 * the main looper run until a condition holds, the activities the app starts, and what a screen shows.
 */
object Host {
    /** Started once per JVM on a free port; the setting points NetworkUtil at it. */
    val backend: BackendStub by lazy {
        // Port 0 lets the system pick a free port; the property is set before anything reads it.
        BackendStub.start(0).also { System.setProperty("networkutil.base", it.baseUrl()) }
    }

    /** Also gives the device the Android id a real one has (device sign-in sends it). */
    fun start() {
        // Reading the lazy property starts the backend.
        backend
        Robolectric.setupContentProvider(LonganInitializer::class.java)
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    private const val ANDROID_ID = "a1b2c3d4e5f60718"

    /** Runs the main looper, its clock in step with real time, until [condition] holds; false after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        // The deadline is on the wall clock, since idleFor moves only the looper's own clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock 20 ms and runs what falls due; the sleep below keeps it from
            // running ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits for the next activity the app starts and creates, starts and resumes it as the system would. */
    fun follow(timeoutMs: Long = 10_000): Activity {
        var intent: Intent? = null
        check(waitUntil(timeoutMs) {
            // Each call takes the intent off the queue, so every started activity is followed
            // once.
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }) { "no activity was started" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        // setup() creates, starts and resumes the activity.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The visible views of [root] that have an id or a text, indented by depth. */
    fun describe(root: View, depth: Int = 0): String = buildString {
        // A view not shown is skipped with all its children.
        if (!root.isShown) return@buildString
        // runCatching: an id with no resource entry prints with no id.
        val id = if (root.id > 0) runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull() else null
        val text = (root as? TextView)?.text?.takeIf { it.isNotBlank() }
        if (id != null || text != null) {
            append("  ".repeat(depth)).append(root.javaClass.simpleName)
            id?.let { append(" #").append(it) }
            text?.let { append(" \"").append(it.toString().replace('\n', ' ')).append('"') }
            append('\n')
        }
        // Children are listed one level deeper.
        if (root is ViewGroup) for (i in 0 until root.childCount) append(describe(root.getChildAt(i), depth + 1))
    }

    fun print(title: String, root: View) = println("== $title\n${describe(root)}")
}
