package com.galvetia.bizmob.plugin.sample

import json.JsonObject2

import com.galvetia.bizmob.core.plugin.BMCPlugin

/**
 * BMC 플러그인 샘플.
 */
class SamplePlugin : BMCPlugin() {
    override fun handle(command: JsonObject2?) {
        // A null command or missing param throws here and is only printed; no callback is invoked.
        try {
            // 요청 파라미터에서 콜백 이름을 꺼낸다
            val callback = command!!.getJsonObject("param").getString("callback")

            // plugin call
            listener!!.onResult("callback", callback, command)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
