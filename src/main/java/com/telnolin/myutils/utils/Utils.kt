/*
 * Holds small Android helpers. They convert dp and sp to whole pixels using the display metrics,
 * load a bitmap with Glide off the main thread, and read a content Uri's display name. View and
 * Fragment overloads forward to their Context.
 */
package com.telnolin.myutils.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * toInt truncates the result. For example, 1.5dp at density 2.625 gives 3.9375, which becomes 3.
 */
fun Context.dp2px(dp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    dp,
    resources.displayMetrics
).toInt()

fun Context.sp2px(sp: Float) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_SP,
    sp,
    resources.displayMetrics
).toInt()

fun View.dp2px(dp: Float) = context.dp2px(dp)

/**
 * requireContext throws if the fragment is not attached.
 */
fun Fragment.dp2px(dp: Float) = requireContext().dp2px(dp)

fun View.sp2px(sp: Float) = context.sp2px(sp)

fun Fragment.sp2px(sp: Float) = requireContext().sp2px(sp)


suspend fun Context.loadBitmap(path: String?): Bitmap? {
    if (path == null) return null
    // submit().get() blocks until Glide finishes, so it runs on the IO dispatcher, and a failed
    // load throws from get.
    return withContext(Dispatchers.IO) {
        Glide.with(this@loadBitmap)
            .asBitmap()
            .load(path).run {
                submit().get()
            }
    }
}

suspend fun View.loadBitmap(path: String?): Bitmap? {
    return context?.loadBitmap(path)
}

suspend fun Fragment.loadBitmap(path: String?): Bitmap? {
    // A detached fragment has no context, so this returns null without loading anything.
    return context?.loadBitmap(path)
}


fun Uri.getFileName(): String? {
    val contentResolver = MyUtils.application.contentResolver
    val cursor = contentResolver.query(this, null, null, null, null)

    // use closes the cursor afterwards, a null cursor yields null, and only the first row is read.
    return cursor?.use {
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.getString(columnIndex)
        } else {
            null
        }
    }
}
