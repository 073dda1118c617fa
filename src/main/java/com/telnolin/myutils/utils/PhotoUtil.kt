/*
 * Converts image bytes to and from Base64 text. The file-path overload opens a stream and hands it
 * to the stream version, which closes it after reading.
 */
package com.telnolin.myutils.utils

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 图片流转base64，读取完毕后关闭流
 */
fun imageToBase64Str(inputStream: InputStream): String {
    return inputStream.use {
        // The DEFAULT flag breaks the output into lines, so the following replace removes the
        // newlines to give a single-line string.
        Base64.encodeToString(it.readBytes(), Base64.DEFAULT)
    }.replace("\n", "")
}

/**
 * 图片文件转base64
 */
fun imageToBase64Str(imgFile: String): String {
    return imageToBase64Str(FileInputStream(File(imgFile)))
}

/**
 * base64转图片
 */
@Throws(IOException::class)
fun base64StrToImage(imgStr: String, imgFile: String) {
    //将Base64编码的图像数据解码为字节数组
    val bytes = Base64.decode(imgStr, Base64.DEFAULT).apply {
        for (i in indices) {
            if (this[i] < 0) {
                this[i] = (this[i] + 256).toByte()
            }
        }
    }
    //字节数组写出为图片
    FileOutputStream(File(imgFile)).use {
        // The stream is opened without append, so an existing file at imgFile is overwritten.
        it.write(bytes)
    }
}
