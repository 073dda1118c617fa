package com.ixravo.app

import com.telnolin.myutils.BaseConstant
import java.io.File

/**
 * 非 jpg、png 的文件会被拷贝到外部缓存目录的 backups 下，并改用 .jpg 后缀
 */
fun File.huaweiShareImageBug(): File {
    return when {
        // jpg，或者 png都不需要修复
        name.endsWith(".jpg") || name.endsWith(".png") -> {
            this
        }
        else -> {
            val targetDir = File(BaseConstant.application.externalCacheDir, "backups")
            targetDir.mkdirs()

            // Only the part before the first dot is kept, so "a.b.gif" becomes "a.jpg" and
            // different files can share one name.
            val name = name.substringBefore(".") + ".jpg"
            File(targetDir, name).let {
                if (it.exists()) {
                    // An existing copy is reused only when its content matches; otherwise it is
                    // replaced.
                    if (it.length() != length() || !it.readBytes().contentEquals(readBytes())) {
                        // 文件大小不一致
                        it.delete()
                        copyTo(it)
                    }
                } else {
                    copyTo(it)
                }
                it
            }
        }
    }
}
