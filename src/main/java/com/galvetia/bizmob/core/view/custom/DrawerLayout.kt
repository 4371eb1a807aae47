package com.galvetia.bizmob.core.view.custom

import android.content.Context
import android.util.AttributeSet

/** The launcher's drawer: androidx's DrawerLayout under the name the activities look up. */
class DrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.drawerlayout.widget.DrawerLayout(context, attrs)
