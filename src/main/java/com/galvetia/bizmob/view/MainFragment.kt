/*
 * Inflates the fragment_web layout as the page's wrapper, leaves initialize empty, and passes
 * touch events straight to the window callback.
 */
package com.galvetia.bizmob.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.web.BaseWebFragment2
import resource.ResourceUtil

/** A pushed page (MAIN_FRAGMENT): BaseWebFragment2 loads its `target_page` argument. */
open class MainFragment : BaseWebFragment2() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        wrapper = inflater.inflate(ResourceUtil.getResourceId(requireContext(), "layout", "fragment_web"), container, false)
        return wrapper
    }

    override fun initialize() {}

    /**
     * Touches go to the window callback unchanged, and its result becomes this fragment's result.
     */
    override fun dispatchTouchEvent(window: Window.Callback, event: MotionEvent): Boolean = window.dispatchTouchEvent(event)
}
