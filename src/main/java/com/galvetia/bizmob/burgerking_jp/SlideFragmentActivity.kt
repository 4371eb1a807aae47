package com.galvetia.bizmob.burgerking_jp

import android.os.Bundle
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import resource.ResourceUtil

/** The launcher activity: the drawer layout holding the page stack, then the launcher page. */
class SlideFragmentActivity : BMCSlideFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceUtil.getResourceId(this, "layout", "activity_main"))
        showLauncher()
    }
}
