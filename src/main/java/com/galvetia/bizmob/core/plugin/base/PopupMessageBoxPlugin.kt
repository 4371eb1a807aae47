/*
 * Shows native alert dialogs described by a JSON command and reports the tapped button to its
 * script callback. handle stores the activity and posts showMessageBox to the handler.
 * showMessageBox reads the title, the message and the "buttons" array, then picks a layout from
 * the button count. One button gives a single positive button, two give a negative (first) and
 * positive (second) pair, and any other count gives a list dialog. Each tap points the manager at
 * the fragment captured when the dialog was built, then calls the listener with that button's
 * callback name and an empty JSON object.
 */
package com.galvetia.bizmob.core.plugin.base

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import json.JsonArrayWrapper
import json.JsonException
import json.JsonObject2
import app.web.BaseWebFragment
import com.galvetia.bizmob.core.plugin.BMCPlugin
import log.AppLog

/**
 * 버튼이 있는 Alert 창 기능을 담당하는 플러그인 클래스.
 *
 * @see  BMCPlugin
 */
class PopupMessageBoxPlugin:BMCPlugin(){
    
    private lateinit var mActivity: Activity
    
    /**
     * Plain one-line list adapter whose rows are forced to 18sp black text.
     */
    class MessageBoxItemAdapter(data:Array<String>,activity:Activity)
        :ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,data){
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View = super.getView(position, convertView, parent)
            val tv = v.findViewById<View>(android.R.id.text1) as TextView
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            tv.setTextColor(Color.BLACK)
            return v
        }
    }
    
    /**
     * Runs for the first item of a two-button dialog; an empty callback name only logs and sends
     * nothing.
     */
    private fun handleNegativeButton(sCallback:String,activity:PopupMessageBoxPlugin,bwFragment:BaseWebFragment?,dialog:DialogInterface,which:Int){
        AppLog.info("", "javascript:${sCallback}()")
        if(sCallback != "") {
            activity.manager.run{
                setFragment(bwFragment)
                setFWebView(bwFragment!!.fWebView)
            }
            
            activity.listener!!.onResult("callback",sCallback,JsonObject2())
        }
        
    }
    
    /**
     * Builds parallel arrays of labels and callbacks from each {text, callback} item, so the
     * tapped position maps to its callback. Unlike the button handlers, a tap here reports the
     * callback even when its name is empty. Any exception while reading the items or building the
     * dialog is only printed, and no dialog appears.
     */
    private fun showListDialog(activity: Activity, title: String, aryData:JsonArrayWrapper) {
        val bwFragment = fragment as BaseWebFragment? // 콜백 실행용
        var json: JsonObject2
        
        // 1. aryData의 각 요소로부터 sMenuList, sCallbackList 생성
        try {
            val len: Int = aryData.length()
            val sMenuList:Array<String> = Array<String>(len) {""}
            val sCallbackList:Array<String> = Array<String>(len) {""}
            
            for (i in 0..len- 1) {
                json = aryData.getObject(i)
                sMenuList[i] =  json.getString("text")
                sCallbackList[i] = json.getString("callback")
            }
            
            // 2. adapter 생성
            val adapter = MessageBoxItemAdapter(sMenuList, activity)

        // 3. create dialog
            AlertDialog.Builder(activity).run{
                setTitle(title).setCancelable(true).setAdapter(adapter){ _,which ->
                    val sCallback = sCallbackList[which]
                    AppLog.info("", sCallback)
                    manager.run{
                        setFragment(bwFragment)
                        setFWebView(bwFragment!!.fWebView)
                    }
                    
                    listener!!.onResult("callback",sCallback,JsonObject2())
                }.show()
            }
            
        }catch(e:Exception){
            e.printStackTrace()
        }
        
    }
    
    /**
     * 현재 플러그인의 핵심 실행 메소드
     *
     * @param  [JsonObject2] json 자바스크립트 BizMOB명령 JSon 오브젝트
     */
    private fun showMessageBox(json: JsonObject2?,activity: PopupMessageBoxPlugin){
        
        var sTitle = ""
        // Stays empty when param has no message, and the dialog then shows no message text.
        var sMessage = "" // Message가 빈 명령어들이 있음.
        var aryData:JsonArrayWrapper? = null
        val param: JsonObject2
        
        //1. parsing
        try {
            param = json!!.getObject("param")
            
            sTitle = if(param.has("title")) param.getString("title") else ""
            
            try {
                if(param.has("message")) {
                    sMessage = param.getString("message")
                }
                // "buttons" is read in its own try, so a JsonException here keeps the title and
                // message already parsed but leaves aryData null.
                aryData = param.getArray("buttons")
            } catch(e: JsonException) {
                e.printStackTrace()
            }
        } catch(e: JsonException) {
            e.printStackTrace()
        }
        
        // 2. create dialog
        val sfragment = activity.fragment as BaseWebFragment? // 콜백 실행용
        
        // 버튼 정보가 없으면 표시하지 않음
        if (aryData == null) {
            // With no buttons array the command ends silently, and no callback is ever called.
            return
        }
        
        if(aryData.length() == 1){
            try {
                val sMenu = aryData.getObject(0).getString("text")
                val sCallback = aryData.getObject(0).getString("callback")
                AlertDialog.Builder(activity.mActivity).run{
                    // The dialog is not cancelable, so it closes only through its button.
                    setTitle(sTitle).setMessage(sMessage).setCancelable(false).setPositiveButton(sMenu){ dialog,which ->activity.handlePositiveButton(sCallback,activity,sfragment,dialog,which) }
                    create().show()
                }
            } catch(e: JsonException) {
                e.printStackTrace()
            }
        } else if(aryData.length() == 2) {
            try {
                val sNegativeButtonText = aryData.getObject(0).getString("text")
                // Item 0 becomes the negative button and item 1 the positive button, and the
                // positive button is handled by handleSecondaryButton.
                val sPositiveButtonText = aryData.getObject(1).getString("text")
                val sNegativeCallback = aryData.getObject(0).getString("callback")
                val sPositiveCallback = aryData.getObject(1).getString("callback")
                
                AlertDialog.Builder(activity.mActivity).run{
                    setTitle(sTitle).setMessage(sMessage).setCancelable(false)
                        .setPositiveButton(sPositiveButtonText){ dialog,which->activity.handleSecondaryButton(sPositiveCallback,activity,sfragment,dialog,which) }
                        .setNegativeButton(sNegativeButtonText){ dialog,which -> activity.handleNegativeButton(sNegativeCallback,activity,sfragment,dialog,which) }
                    create().show()
                }
            } catch(e: JsonException) {
                e.printStackTrace()
            }
        }else{
            // With zero buttons, or three or more, the title and message are joined with no
            // separator into the list title, so "Pick" and "one" give "Pickone".
            activity.showListDialog(activity.mActivity,sTitle+sMessage,aryData)
        }
        
    }
    
    /**
     * Handles the only button of a one-button dialog, and sends nothing when the callback is null
     * or empty.
     */
    private fun handlePositiveButton(sCallback:String,activity: PopupMessageBoxPlugin,bwfragment: BaseWebFragment?,dialog: DialogInterface,which: Int){
        AppLog.info("", "javascript:${sCallback}()")
        if(!TextUtils.isEmpty(sCallback)) {
            activity.manager.run{
                setFragment(bwfragment)
                setFWebView(bwfragment!!.fWebView)
            }
            
            activity.listener!!.onResult("callback", sCallback, JsonObject2())
        }
    }
    
    /**
     * Handles the second item of a two-button dialog; it behaves like handlePositiveButton except
     * that it logs at debug level.
     */
    private fun handleSecondaryButton(sCallback:String,activity: PopupMessageBoxPlugin,bwfragment: BaseWebFragment?,dialog: DialogInterface,which:Int){
        AppLog.debug("", "javascript:${sCallback}()")
        if(!TextUtils.isEmpty(sCallback)) {
            activity.manager.run{
                setFragment(bwfragment)
                setFWebView(bwfragment!!.fWebView)
            }
            
            activity.listener!!.onResult("callback", sCallback, JsonObject2())
        }
    }
    
    public override fun handle(json: JsonObject2?) {
        try {
            // mActivity must be set before posting, because showMessageBox reads it when the
            // posted block runs later through the handler.
            mActivity = this.activity!!
            handler.post{
                showMessageBox(json,this)
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }
}
