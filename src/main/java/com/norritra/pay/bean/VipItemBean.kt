/*
 * VIP item with a duration and price text; getPrice_2 reads price only, never or_price.
 */
package com.norritra.pay.bean

data class VipItemBean(var id:Int=1, var vip_name:String?=null, var desc:String?=null,var time:Int = 1,var caseid:String?=null ){
    var price:String?=null
    var or_price:String?=null
    fun getPrice_2(): Float {
        return price?.toFloatOrNull()?:1f
    }
}
