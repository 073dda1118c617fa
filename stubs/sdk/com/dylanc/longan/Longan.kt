// Stand-in for the Longan utility library: only the members this app calls.
package com.dylanc.longan

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * Live activities, the most recently resumed last. Filled by [LonganInitializer].
 */
private val activities = mutableListOf<Activity>()

val topActivity: Activity
    get() = activities.last()

/**
 * Declared in the manifest so that it starts with the process and tracks every activity from the
 * first one on.
 */
class LonganInitializer : ContentProvider() {
    override fun onCreate(): Boolean {
        activities.clear()
        (context!!.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    activities += activity
                }

                override fun onActivityResumed(activity: Activity) {
                    activities -= activity
                    activities += activity
                }

                override fun onActivityDestroyed(activity: Activity) {
                    activities -= activity
                }

                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            })
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ) = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0
}

inline fun <reified T : Activity> startActivity(vararg pairs: Pair<String, *>) =
    topActivity.startActivity<T>(*pairs)

inline fun <reified T : Activity> Context.startActivity(vararg pairs: Pair<String, *>) =
    startActivity(Intent(this, T::class.java).putExtras(bundleOf(*pairs)))

/**
 * A missing extra reads as null.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.intentExtras(name: String): Lazy<T> = lazy { intent.extras?.get(name) as T }

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.intentExtras(name: String, default: T): Lazy<T> =
    lazy { intent.extras?.get(name) as T? ?: default }

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Fragment.arguments(key: String): Lazy<T> = lazy { arguments?.get(key) as T }

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Fragment.arguments(key: String, default: T): Lazy<T> =
    lazy { arguments?.get(key) as T? ?: default }

fun <T : Fragment> T.withArguments(vararg pairs: Pair<String, *>): T =
    apply { arguments = bundleOf(*pairs) }

fun Context.toast(text: CharSequence?) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Lays the content out under a transparent status bar; light mode asks for dark status icons.
 */
@Suppress("DEPRECATION")
fun Activity.immerseStatusBar(lightMode: Boolean) {
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = Color.TRANSPARENT
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            if (lightMode) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
}

fun Context.shareImage(imageUri: Uri) = startActivity(
    Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, imageUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null
    )
)

fun Fragment.shareImage(imageUri: Uri) = requireContext().shareImage(imageUri)
