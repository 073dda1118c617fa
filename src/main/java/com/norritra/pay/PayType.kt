/*
 * The two payment channels, each with a fixed lowercase code.
 */
package com.norritra.pay

/**
 * 支付方式；type 写入订单号
 */
enum class PayType(val type: String) {
    ali("ali"),
    wx("wx"),
}
