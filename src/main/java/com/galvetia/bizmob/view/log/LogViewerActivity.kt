/*
 * Displays the text of AppLog.logBuffer in an untitled window with a transparent background,
 * closing on the bt_close button. Layout and view ids are looked up by name through ResourceUtil,
 * and the log text is copied once at creation.
 */
package com.galvetia.bizmob.view.log

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import log.AppLog

import resource.ResourceUtil

/**
 * 로그 뷰어
 */
class LogViewerActivity : Activity() {
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which Android otherwise rejects
        // with an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(ResourceUtil.getLayoutId(this, "activity_log_viewer"))

        (findViewById<View>(ResourceUtil.getId(this, "bt_close")) as Button).setOnClickListener { view -> onCloseClicked(view) }

        (findViewById<View>(ResourceUtil.getId(this, "tv_log")) as TextView).text = AppLog.logBuffer.toString()
    }

    /**
     * 닫기 버튼에 대한 클릭 이벤트 처리
     */
    private fun onCloseClicked(view: View) {
        finish()
    }
}
