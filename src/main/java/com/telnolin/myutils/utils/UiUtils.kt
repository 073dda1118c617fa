package com.telnolin.myutils.utils

import java.io.File

/**
 * 将文件路径转为一个不存在文件路径，如果不存在就返回自身，如果存在就在后缀前加(1)
 */
fun File.getNotExistFile(): File {
    val fileName = this.name
    if (this.exists()) {
        // 没有后缀时把(1)加在文件名末尾
        val lastIndexOf = fileName.lastIndexOf('.').let { if (it == -1) fileName.length else it }
        // Splits at the last dot: "a.tar.gz" becomes "a.tar(1).gz".
        val prefix = fileName.substring(0, lastIndexOf)
        val suffix = fileName.substring(lastIndexOf, fileName.length)
        // The new name is checked again, so "a(1).jpg" existing too gives "a(1)(1).jpg".
        return File(this.parent, prefix + "(1)" + suffix).getNotExistFile()
    }
    return this
}
