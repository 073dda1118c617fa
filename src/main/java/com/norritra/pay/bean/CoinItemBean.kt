/*
 * Coin item whose price text getPrice_2 parses, falling back to 1.
 */
package com.norritra.pay.bean

data class CoinItemBean(var id:Int=1, var name:String?=null, var caseid:String?=null ){
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    var price:String?=null
    fun getPrice_2(): Float {
        return price?.toFloatOrNull()?:1f
    }
}
