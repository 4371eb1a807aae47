/*
 * Bridges script-side requests to the Braze Android SDK: handle reads the "param" object, stores
 * the callback name and "data" payload in fields, then chooses one private method by "type". Each
 * method calls the Braze singleton for the current activity, for user identity, push subscription,
 * custom events, purchases or user attributes. It then reports a "result" boolean through
 * listener.onResult under the stored callback. Every action catches its own exceptions and reports
 * false instead of throwing. Most actions call requestImmediateDataFlush so Braze sends the change
 * right away instead of waiting for a batch.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import com.braze.Braze
import com.braze.enums.NotificationSubscriptionType
import com.braze.models.outgoing.BrazeProperties
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.JsonObject2
import log.AppLog
import java.math.BigDecimal

class BrazePlugin: BMCPlugin() {
    private lateinit var mActivity: Activity
    private val TAG = BrazePlugin::class.java.simpleName
    /**
     * Set by handle and read by registerUserId and setPushStatus, which take their inputs from
     * "param" directly rather than from "data".
     */
    private var param: JsonObject2 = JsonObject2() // 기본 파라미터
    /**
     * Shared by every action as the response object, so each one only adds its keys before sending
     * it.
     */
    private var resultData: JsonObject2 = JsonObject2() // 리턴값
    /**
     * Holds the "data" object from the request, and is only replaced when the request carries one;
     * logEvent, logPurchase2 and setUserAttribute read their inputs from it.
     */
    private var paramData: JsonObject2 = JsonObject2() // 데이터 파라미터
    /**
     * Entry point for each bridge call; it dispatches synchronously, and each action sends its own
     * result.
     */
    override fun handle(jsonObject: JsonObject2?) {
        // In App Message 처리위해 Braze 초기 설정
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(null)
        BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage()
        // This runs before the try block, so a null jsonObject or a missing "param" throws to the
        // caller and no result is sent.
        param = jsonObject!!.getJsonObject("param")
        try {
            mActivity = this.activity!!
            if (param.has("callback")) {
                // Stored in the inherited callback field, which every later onResult call uses as
                // the target name.
                callback = param.getString("callback")
            }
            val type = if (param.has("type"))  param.getString("type") else ""
            if(param.has("data")){
                paramData = param.getJsonObject("data")
            }
            // The three user and push types run without "data"; the others need at least one key
            // in it, e.g. "log_event" with "data": {} ends up in the else branch and reports
            // false.
            if(type == "regist_user_id" || type == "retrieve_user_id" || type == "set_push_status" || paramData.length() >= 1) {
                when (type) {
                    "retrieve_user_id"->{retrieveUserId()}
                    "regist_user_id"->{registerUserId()}
                    "set_push_status"->{setPushStatus()}
                    "log_event"->{ logEvent() }
                    "log_purchase_data"->{ logPurchase2() }
                    "set_user_attribute"->{ setUserAttribute()}
                }
            }
            else {
                resultData.putBoolean("result", false)
                // Also reached by an unknown type with no data.
                listener!!.onResult("callback", callback, resultData)
            }
        } catch (e: java.lang.Exception) {
            // Any failure during parsing or dispatch ends here, so the script side still gets a
            // false result.
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    /** Braze 사용자 아이디 등록  */
    private fun registerUserId() {
        try {
            // Without "user_id", an empty string is passed to changeUser.
            val userToken = if (param.has("user_id")) {
                param.getString("user_id")
            } else {
                ""
            }

            Braze.getInstance(mActivity).changeUser(userToken)
            // Flushes so the identified user reaches Braze right away.
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    /** Braze 사용자 아이디 리턴  */
    private fun retrieveUserId() {
        try {
            val currentUser = Braze.getInstance(mActivity).currentUser
            val userId =
                currentUser!!.userId
            resultData.putBoolean("result", true)
            resultData.putString("user_id", userId)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    /**
     * 앱 분석
     */
    private fun logEvent() {
        try {
            // getString throws when "event_name" is missing, which leads to a false result.
            val eventName = paramData.getString("event_name")
            var propertiesJSON = JsonObject2()
            if(paramData.has("properties")) {
                propertiesJSON = paramData.getJsonObject("properties")
            }
            val propertiesSize: Int = propertiesJSON.length()
            // With no properties, the plain event overload is used, and this branch does not
            // request an immediate flush.
            if (propertiesSize < 1) {
                Braze.getInstance(mActivity).logCustomEvent(eventName)
            } else {
                val properties = BrazeProperties()
                val jsonKeys = propertiesJSON.keys()
                while (jsonKeys.hasNext()) {
                    val key = jsonKeys.next()
                    // Each value is passed as the raw JSON value read by key, so nested objects
                    // and numbers keep whatever type JsonObject2 returns.
                    properties.addProperty(key, propertiesJSON[key])
                }
                Braze.getInstance(mActivity).logCustomEvent(eventName, properties)
                Braze.getInstance(mActivity).requestImmediateDataFlush()
            }
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    /**
     * 앱 구매
     */
    private fun logPurchase2() {
        try {
            var propertiesJSON = JsonObject2()
            val productId = paramData.getString("product_id")
            val currencyCode = paramData.getString("currency")
            // All four fields are required; a missing one throws and the result is false.
            val price = paramData.getDouble("price")
            val quantity = paramData.getInt("quantity")
            // The double is wrapped as-is, e.g. price 1200.0 becomes BigDecimal 1200.
            val priceAmount = BigDecimal(price)
            if(paramData.has("properties")) {
                propertiesJSON = paramData.getJsonObject("properties")
            }
            val propertiesSize: Int = propertiesJSON.length()

            // log purchase
            if (propertiesSize < 1) {
                Braze.getInstance(mActivity)
                    .logPurchase(productId, currencyCode, priceAmount, quantity)
            } else {
                val properties = BrazeProperties()
                val jsonKeys = propertiesJSON.keys()
                while (jsonKeys.hasNext()) {
                    val key = jsonKeys.next()
                    properties.addProperty(key, propertiesJSON[key])
                }
                Braze.getInstance(mActivity).logPurchase(
                    productId,
                    currencyCode,
                    priceAmount,
                    quantity,
                    properties
                )
            }
            // Unlike logEvent, the flush here runs whether or not properties were sent.
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    /**
     * 푸시 수신동의 설정
     * push_state [optedin 수신동의, subscribed 수신동의(마케팅), unsubscribed 수신거부]
     */
    private fun setPushStatus() {
        try {
            // Read from "param", not "data"; a missing "push_state" throws, and the result is
            // false.
            val pushState = param.getString("push_state")
            // Any other value matches no branch, so nothing changes, yet the flush still runs and
            // the result is true.
            when(pushState) {
                "optedin"->{
                    val currentUser = Braze.getInstance(mActivity).currentUser
                    currentUser!!.setPushNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN)
                }
                "subscribed"->{
                    val currentUser = Braze.getInstance(mActivity).currentUser
                    currentUser!!.setPushNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED)
                }
                "unsubscribed"->{
                    val currentUser = Braze.getInstance(mActivity).currentUser
                    currentUser!!.setPushNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED)
                }
            }
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }

    private fun setUserAttribute() {
        try {
            val attributeKey = paramData.getString("attribute_key")
            val attributeType = paramData.getString("attribute_type")
            val attributeValue: Any
            // Lowercased first, so "Integer" and "INTEGER" both select the integer branch; an
            // unmatched type sets nothing but still reports true.
            when(attributeType!!.lowercase())  {
                "integer"-> {
                    attributeValue = paramData.getInt("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Integer: $attributeValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    // The safe call skips the update when currentUser is null, and the result is
                    // still true.
                    user?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }
                "double"-> {
                    attributeValue = paramData.getDouble("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Double: $attributeValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    user?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }
                "boolean"-> {
                    attributeValue = paramData.getBoolean("attribute_value")
                    AppLog.debug(TAG, "attributeValue.Boolean: $attributeValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    user?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }
                "date"-> {
                    // Date values are sent as plain strings, in the same way as the "string"
                    // branch.
                    attributeValue = paramData.getString("attribute_value")
                    AppLog.debug(TAG, "attributeValue.String: $attributeValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    user?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }
                "string"-> {
                    attributeValue = paramData.getString("attribute_value")
                    AppLog.debug(TAG, "attributeValue.String: $attributeValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    user?.setCustomUserAttribute(attributeKey!!, attributeValue)
                }
                "array"->{
                    val attributeValueType = paramData.getJsonArray("attribute_value")
                    // Copies the JSON array into a String array of the same length, e.g. ["a","b"]
                    // becomes arrayOf("a","b"), before it is passed as a custom attribute array.
                    val arrayValue = arrayOfNulls<String>(attributeValueType.length())
                    for (i in 0 until attributeValueType.length()) {
                        arrayValue[i] = attributeValueType.getString(i)
                    }
                    AppLog.debug(TAG, "attributeValue.Array: $arrayValue")
                    val user = Braze.getInstance(mActivity).currentUser
                    user?.setCustomAttributeArray(attributeKey!!, arrayValue)
                }
            }
            Braze.getInstance(mActivity).requestImmediateDataFlush()
            resultData.putBoolean("result", true)
            listener!!.onResult("callback", callback, resultData)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            resultData.putBoolean("result", false)
            listener!!.onResult("callback", callback, resultData)
        }
    }
}
