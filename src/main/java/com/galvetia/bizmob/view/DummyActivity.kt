package com.galvetia.bizmob.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit

/** Opened by a tapped notification: hands its extras to the launcher activity and closes. */
class DummyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, BMCInit.LAUNCHER_ACTIVITY)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        this.intent.extras?.let { intent.putExtras(it) }
        startActivity(intent)
        finish()
    }
}
