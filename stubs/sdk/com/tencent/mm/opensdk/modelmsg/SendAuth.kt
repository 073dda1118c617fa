// Stand-in for the WeChat open SDK (sign-in and pay service): only the members this app calls.
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth private constructor() {
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null
    }

    class Resp : BaseResp() {
        var code: String? = null
        var state: String? = null
        override val type get() = ConstantsAPI.COMMAND_SENDAUTH
    }
}
