/*
 * Turns a file into a content Uri through this provider. The authority is derived from the
 * application's package name on each call, which needs MyUtils.init first.
 */
package com.telnolin.myutils

import android.net.Uri
import androidx.core.content.FileProvider
import com.telnolin.myutils.utils.MyUtils
import java.io.File

/**
 * 分享文件用的FileProvider，authority为 包名.myutils.fileprovider，路径见 xml/my_utils_file_paths
 */
class MyUtilFileProvider : FileProvider() {

    companion object {
        fun getFileUri(file: File): Uri {
            val context = MyUtils.application
            return FileProvider.getUriForFile(context, "${context.packageName}.myutils.fileprovider", file)
        }
    }
}
