// Stand-in for the WeChat open SDK (sign-in and pay service): only the members this app calls.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq

abstract class BaseResp {
    var errCode = ErrCode.ERR_OK

    /**
     * One of the ConstantsAPI commands.
     */
    abstract val type: Int

    object ErrCode {
        const val ERR_OK = 0
        const val ERR_USER_CANCEL = -2
        const val ERR_AUTH_DENIED = -4
    }
}
