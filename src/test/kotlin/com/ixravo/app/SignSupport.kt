package com.ixravo.app

import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixravo.app.host.Host
import com.norritra.sign.AccountManager
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** Host.start() plus the Android id a real device has (Robolectric has none; device sign-in sends it). */
fun startDevice() {
    Host.start()
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
}

/** Signs the device in through the app's own sign-in; returns the user id. */
fun signIn(activity: AppCompatActivity): Int {
    activity.lifecycleScope.launch { AccountManager.deviceSign(activity) }
    check(Host.waitUntil { AccountManager.userId != null }) { "not signed in" }
    return AccountManager.userId!!
}

/** Whether the backend stand-in still holds the user. */
fun backendHasUser(userId: Int): Boolean {
    val c = URL(Host.backend.baseUrl() + "/drawing/index/refreshInfo").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.outputStream.use { it.write("user_id=$userId".toByteArray()) }
    return JSONObject(c.inputStream.use { String(it.readBytes()) }).getInt("code") == 200
}
