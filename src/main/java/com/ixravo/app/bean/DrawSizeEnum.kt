/*
 * Fixed drawing sizes in pixels, each pairing a width with a height.
 */
package com.ixravo.app.bean

/**
 * 绘画尺寸：s为标准，m为大图；phone为竖屏9:16，computer为横屏16:9
 */
enum class DrawSizeEnum(val width: Int, val height: Int) {
    square512s(512, 512),
    square1024m(1024, 1024),
    phone360s(360, 640),
    phone720m(720, 1280),
    computer360s(640, 360),
    computer720m(1280, 720),
}
