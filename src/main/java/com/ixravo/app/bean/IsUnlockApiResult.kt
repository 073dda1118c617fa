/*
 * Reads the unlock flag from the response data once and caches it; missing data counts as 0,
 * meaning locked.
 */
package com.ixravo.app.bean

class IsUnlockApiResult : ApiResult() {
    private var unlock: Int? = null

    val isUnlock: Boolean
        get() {
            if (unlock == null){
                unlock = data?.asJsonObject?.get("unlock")?.asInt?:0
            }

            return unlock == null || unlock!=0
        }
}
