/*
 * Searches the device contacts and returns them as a JSON list. handle stores the request and sets
 * the callback, then requests READ_CONTACTS. Once the permission is granted, either at once or in
 * onRequestPermissionsResult, dispatchRequest routes the id "GET_CONTACT" to queryContacts.
 * queryContacts runs ContactSearcher.search and maps each contact to a JSON object. Closing the
 * denied dialog returns an empty list, while request errors are reported as ERR001 or PLG001.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.PermissionRequester
import contacts.ContactSearcher
import org.json.JSONArray
import org.json.JSONException
import json.JsonObject2 as JSONObject
import resource.ResourceUtil

class ContactPlugin : BMCPlugin() {
    /**
     * Kept so that onRequestPermissionsResult can dispatch the original request after the user
     * answers.
     */
    private var data: JSONObject? = null
    private lateinit var mActivity: Activity
    private var requiredPermissions: PermissionRequester? = null

    private val CONTACT_COUNT = "contact_count"
    private val CONTACT_TOTAL_COUNT = "total_count"
    private val CONTACT_FAX_NUMBER = "fax_number"
    private val CONTACT_DEPARTMENT = "department"
    private val CONTACT_CONCURRENT = "concurrent"
    private val CONTACT_COMPANY_TELEPHONE = "company_telphone"
    private val CONTACT_TITLE = "title"
    private val CONTACT_FULL_NAME = "full_name"
    private val CONTACT_COMPANY_NAME = "company_name"
    private val CONTACT_CONTACT_UID = "contact_uid"
    private val CONTACT_CONTACT_BOX_ID = "contact_box_id"
    private val CONTACT_EMAIL = "email"
    private val CONTACT_MOBILE_NUMBER = "mobile_number"
    private val PARAM = "param"
    private val RESULT = "result"
    private val CONTACT_NAME = "contact_name"
    private val PHONE_NUMBER = "phone_number"
    private val TEL_NUMBER = "tel_number"
    private val GROUP_ID = "group_id"
    private val GROUP_NAME = "group_name"
    private val CONTACT_UID = "contact_uid"
    private val REQ_CODE_PERMISSION_CONTACT = 125

    /**
     * Reads search_type, search_text and callback from "param". A failing lookup lands in
     * dispatchRequest's catch blocks and is reported as ERR001.
     */
    private fun queryContacts(c: JSONObject?) {
        val result = JSONObject()
        val search_type = c!!.getJSONObject(PARAM).getString("search_type")
        val search_text = c.getJSONObject(PARAM).getString("search_text")
        val callback = c.getJSONObject(PARAM).getString("callback")

        val cs = ContactSearcher.search(mActivity, search_type, search_text)
        val conSize = cs.size
        val list = JSONArray()
        for (i in 0 until conSize) {
            val contact = JSONObject()
            // This c shadows the request parameter for the rest of the loop body.
            val c = cs[i]

            contact.put(CONTACT_FAX_NUMBER, c.faxNumber)
            contact.put(CONTACT_DEPARTMENT, c.department)
            // "concurrent" and "title" are always sent as empty strings.
            contact.put(CONTACT_CONCURRENT, "") // 겸직
            contact.put(CONTACT_COMPANY_TELEPHONE, c.companyTelephone)
            contact.put(CONTACT_TITLE, "")  // 직함
            contact.put(CONTACT_FULL_NAME, c.fullName)
            contact.put(CONTACT_EMAIL, c.email)
            contact.put(CONTACT_MOBILE_NUMBER, c.mobileNumber)
            contact.put(CONTACT_COMPANY_NAME, c.companyName)
            contact.put(CONTACT_CONTACT_UID, c.contactUid)
            contact.put(CONTACT_CONTACT_BOX_ID, c.contactBoxId)
            list.put(contact)
        }

        // Both counts equal the list size, so a search that returns 3 contacts reports total_count
        // 3 and contact_count 3.
        result.put(CONTACT_TOTAL_COUNT, conSize)
        result.put(CONTACT_COUNT, conSize)
        result.put("list", list)

        sendResultOrError(true, result, null)
    }

    public override fun handle(data: JSONObject?) {
        this.data = data
        // Errors while reading the callback are only logged, and the permission request still goes
        // ahead.
        try {
            mActivity = activity!!

            if (data!!.has(PARAM)) {
                val param = data.getJSONObject(PARAM)

                if (param.has("callback")) {
                    setCallback(param.getString("callback"))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val requiredPermissionsBuilder = PermissionRequester.PermissionRequestBuilder(
            mActivity,
            REQ_CODE_PERMISSION_CONTACT,
            Manifest.permission.READ_CONTACTS
        )
        requiredPermissionsBuilder.fragment = fragment
        requiredPermissionsBuilder.plugin = this
        requiredPermissionsBuilder.deniedMessage = mActivity.getString(ResourceUtil.getResourceId(mActivity, "txt_contact_permission_guide"))
        // Closing the denied dialog sends counts of 0 with an empty list, a false flag and no
        // error object.
        requiredPermissionsBuilder.setPositiveButton(mActivity.getString(ResourceUtil.getResourceId(mActivity, "txt_close"))) { dialog, which ->
            val result = JSONObject()
            try {
                result.put(CONTACT_TOTAL_COUNT, 0)
                result.put(CONTACT_COUNT, 0)
                result.put("list", JSONArray())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            sendResultOrError(false, result, null)
        }
        requiredPermissions = requiredPermissionsBuilder.build()
        if (requiredPermissions!!.ensurePermissions()) {
            dispatchRequest(data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == requiredPermissions!!.getRequestCode()) {
            // Only the first grant result is checked, since READ_CONTACTS is the only permission
            // requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchRequest(data)
            } else {
                //권한 획득 여부 확인 문구
                requiredPermissions!!.showDeniedDialog()
            }
        }
    }

    fun dispatchRequest(c: JSONObject?) {
        try {
            // Only "GET_CONTACT" is handled. Any other id does nothing and sends no reply.
            when (c!!.getString("id")) {
                "GET_CONTACT" -> queryContacts(c)
                else -> {
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()

            val error = JSONObject()
            try {
                error.put("code", "ERR001")
                error.put("message", "Parameter error")

            } catch (e1: JSONException) {
                e1.printStackTrace()

            } finally {
                // Sending in finally makes sure the error reply goes out even if building the
                // error object fails.
                sendResultOrError(false, JSONObject(), error)
            }
        } catch (e: Exception) {
            e.printStackTrace()

            val error = JSONObject()
            try {
                error.put("code", "PLG001")
                error.put("message", "Unknown error")

            } catch (e1: JSONException) {
                e1.printStackTrace()

            } finally {
                sendResultOrError(false, JSONObject(), error)
            }
        }
    }
}
