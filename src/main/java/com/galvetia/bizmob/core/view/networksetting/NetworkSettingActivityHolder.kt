package com.galvetia.bizmob.core.view.networksetting

/** The open settings screen, which ViewerSocketClient tells the viewer room to. */
object NetworkSettingActivityHolder {
    var activity: NetworkSettingActivity? = null
}
