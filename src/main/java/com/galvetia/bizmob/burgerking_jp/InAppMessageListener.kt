/*
 * Holds Braze in-app messages back instead of showing them. Every message is returned as
 * DISPLAY_LATER, so the SDK queues it rather than showing it when it arrives.
 */
package com.galvetia.bizmob.burgerking_jp

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.DefaultInAppMessageManagerListener

class InAppMessageListener internal constructor() : DefaultInAppMessageManagerListener() {
    override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
        // Set the in-app message to be displayed later
        return InAppMessageOperation.DISPLAY_LATER
    }
}
