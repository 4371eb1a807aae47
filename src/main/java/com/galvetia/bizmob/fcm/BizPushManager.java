package com.galvetia.bizmob.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.web.BaseWebFragment;
import config.AppConfig;
import log.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * bizMOB PUSH를 이용하기 위한 PUSH 매니저 클래스
 */
public class BizPushManager {
    private static BizPushManager instance = new BizPushManager();

    public static BizPushManager getInstance(){
        if (instance == null) {
            instance = new BizPushManager();
        }
        return instance;
    }

    public static String pushKeyCallback = "";

    public static Activity activity;
    public static BaseWebFragment fragment;

    public static final int TIME_OUT_NETWORK = 20 * 1000; //소켓으로 연결 한 뒤 응답을 기다리는 시간

    /**
     * bizMOB Push Server나 Application Server로 http connect 를 하고 작업결과를 JSONObject로 리턴
     * @param context
     * @param urlType :접속할 Url을 구분하는 String
     * @param savedPushUrl : 저장된 Push Server의 URL (사용되지 않으며, app.config의 URL을 사용)
     * @param params : http post로 전송할 Parameter
     * @return JSONObject형태의 리턴 값
     */
    private JSONObject pushConnect(Context context, String urlType, String savedPushUrl, byte[] params){
        JSONObject jsonRes = new JSONObject();

        HttpURLConnection http = null;
        try {
            String pushUrl = getPushUrl(context);
            URL url;

            if (pushUrl.length() != pushUrl.lastIndexOf("/")+1) {
                pushUrl = pushUrl + "/";
            }

            // Each urlType maps to a fixed path under the push URL. "getMessages" has no branch of
            // its own: it, and any unrecognised or misspelled type, falls through to
            // messages/getMessages.
            if(urlType.equals("regist"))
                url = new URL(pushUrl + "pushkeys");
            else if(urlType.equals("check"))
                url = new URL(pushUrl + "messages/updateReceiptNotification");
            else if(urlType.equals("getUnreadPushMessage"))
                url = new URL(pushUrl + "messages/getUnreadPushMessagesCount");
            else if(urlType.equals("updateAlarmSetting"))
                url = new URL(pushUrl + "pushkeys/updateAlarmSetting");
            else if(urlType.equals("markAsRead"))
                url = new URL(pushUrl + "messages/markAsRead");
            else if(urlType.equals("alarmSettingInfo"))
                url = new URL(pushUrl + "pushkeys/getAlarmSetting");
            else if(urlType.equals("messageSend"))
                url = new URL(pushUrl + "messages/fireMessages");
            else if(urlType.equals("getMessageTypeList"))
                url = new URL(pushUrl + "messages/messageType/getMessageTypeList");
            else if(urlType.equals("getAgreementInfo"))
                url = new URL(pushUrl + "messages/messageType/getAgreementInfo");
            else if(urlType.equals("updateAgreementInfo"))
                url = new URL(pushUrl + "messages/messageType/updateAgreementInfo");
            else
                url = new URL(pushUrl + "messages/getMessages");

            AppLog.info("pushManager", url.toString());
            http = (HttpURLConnection) url.openConnection();
            http.setDoOutput(true);
            http.setUseCaches(false);

            // The same 20000 ms limit applies separately to connect and to read, so one call can
            // block for about 40 seconds. Do not call this on the UI thread.
            http.setConnectTimeout(TIME_OUT_NETWORK);
            http.setReadTimeout(TIME_OUT_NETWORK);

            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            // The length comes from the encoded bytes, not from the string's characters, so
            // multi-byte characters are counted correctly. A null params throws here and is
            // reported through the catch block.
            http.setRequestProperty("Content-Length", Integer.toString(params.length));

            // send Data
            OutputStream os = http.getOutputStream();
            os.write(params);
            // Closing the stream finishes the request body. getResponseCode then waits for the
            // server's reply.
            os.close();

            int responseCode = http.getResponseCode();
            AppLog.info("PushManager", "ResponseCode : " + responseCode);

            // Only 200 counts as success. Any other status, including other 2xx codes, is turned
            // into the local error object below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // recive Data
                InputStream is = http.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[1024];
                byte[] byteData = null;
                int nLength = 0;
                // read may return fewer than 1024 bytes per call. The loop keeps appending until
                // end of stream (-1), so the whole body is collected before parsing.
                while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }

                is.close();
                byteData = baos.toByteArray();

                String result = new String(byteData);
                // On 200, the server's own JSON, including its result and resultCode, is returned
                // unchanged. A body that is not a JSON object throws, and the catch block reports
                // "org.json.JSONException".
                jsonRes = new JSONObject(result);
                AppLog.info("PushManager", "response data : " + jsonRes.toString());
            }
            else {
                // This is the same result/resultCode/resultMessage shape as the "not valid"
                // replies in the public methods, so callers can always test "result".
                jsonRes.put("result", false);
                jsonRes.put("resultCode", "9999");
                jsonRes.put("resultMessage", "http response error (" + responseCode + ")");
                AppLog.info("PushManager", "response data : " + jsonRes.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                jsonRes.put("result", false);
                jsonRes.put("resultCode", "9999");
                jsonRes.put("resultMessage", e.getClass().getName());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return jsonRes;
    }

    /**
     * This is an ordered list of key/value pairs, serialised by toRDataJSONObject in insertion
     * order. Duplicate keys are kept. As an inner (non-static) class, it needs an enclosing
     * BizPushManager instance to construct.
     */
    public class RDataDTO {

        private List<KeyValueDataDTO> keyValueData;

        public RDataDTO(){
            keyValueData = new ArrayList<KeyValueDataDTO>();
        }

        public void addKeyValueData(KeyValueDataDTO keyValueDataDTO){
            keyValueData.add(keyValueDataDTO);
        }

        public void clearAllKeyValueData(){
            keyValueData.clear();
        }

        public List<KeyValueDataDTO> getKeyValueData() {
            return keyValueData;
        }

        public void removeKeyValueData(KeyValueDataDTO keyValueDataDTO){
            // KeyValueDataDTO does not override equals, so this removes only the exact instance
            // that was added. An equal-looking new pair is not matched.
            keyValueData.remove(keyValueDataDTO);
        }

        public void setKeyValueData(List<KeyValueDataDTO> keyValueData) {
            // The given list is stored as the field itself, so later changes by the caller show up
            // here. A null list makes toRDataJSONObject leave out KeyValueData.
            this.keyValueData = keyValueData;
        }
    }

    /**
     * Equality is by identity, because equals and hashCode are not overridden.
     */
    public class KeyValueDataDTO {
        private String value;
        private String key;

        public KeyValueDataDTO(){}

        public KeyValueDataDTO(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }
        public String getValue() {
            return value;
        }
        public void setKey(String key) {
            this.key = key;
        }
        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * RData를 JSONObject로 변환
     * @param rData RData 커스텀 class
     * @return JSONObject형태의 RData
     * @throws JSONException
     */
    private JSONObject toRDataJSONObject(RDataDTO rData) throws JSONException{
        // Example output: {"KeyValueData":[{"Key":"app_name","Value":"x"}]}. An entry with a null
        // key or value loses that field, because put with a null value removes the mapping.
        JSONObject jsonKeyValueDatas = new JSONObject();
        if(rData != null && rData.getKeyValueData() != null){

            JSONArray jsonArrKeyValue = new JSONArray();
            List<KeyValueDataDTO> listKeyValueDatas = rData.getKeyValueData();

            for (KeyValueDataDTO keyValueDatas : listKeyValueDatas) {
                JSONObject objKeyValue = new JSONObject();
                objKeyValue.put("Key", keyValueDatas.getKey());
                objKeyValue.put("Value", keyValueDatas.getValue());
                jsonArrKeyValue.put(objKeyValue);
            }
            jsonKeyValueDatas.put("KeyValueData", jsonArrKeyValue);
        }
        else {
            // With org.json, putting null removes the key, so a null rData or list yields {}
            // rather than an explicit null.
            jsonKeyValueDatas.put("KeyValueData", null);
        }
        return jsonKeyValueDatas;
    }

    /**
     * PushSever의 URL을 App.config에서 가져옴
     * @param context
     * @return PUSH URL
     */
    public static String getPushUrl(Context context) {
        // The URL is read from the app's settings (push_url of app_config.json, or its stored
        // value), not from the pushPref preferences.
        return AppConfig.getModel(context).getPushUrl();
    }

    /**
     * Push를 수신할 단말기 등록
     * @param context
     * @param pushKey : 단말을 PUSH 서버에 식별하기 위한 사용하기 위한 Token
     * @param userId : 단말의 사용자명
     * @param appName : push를 사용하는 App Name
     * @param appVersion : push를 사용하는 App Version
     * @param deviceOsType : Android,ios등
     * @param pushProviderType : ( GCM or APNS )
     * @param deviceOsVersion : 디바이스의 OS 버전
     * @param deviceUid : 디바이스 고유 ID
     * @param deviceType : Phone,Pad구분
     * @param deviceModel : 모델명
     * @param carrierCode : 사업자 코드
     * @return 작업결과 JSONObject
     * @throws JSONException
     */
    public JSONObject bizPushRegistDeviceInterface(Context context,
                                                   String pushKey, String userId, String appName, String appVersion,
                                                   String deviceOsType, String pushProviderType, String deviceOsVersion, String deviceUid,
                                                   String deviceType, String deviceModel, String carrierCode) throws Exception{
        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String url = pref.getString("push_url", "");

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("pushKey", pushKey);
        jsonParam.put("userId", userId);
        jsonParam.put("appName", appName);
        jsonParam.put("appVersion", appVersion);
        jsonParam.put("deviceOsType", deviceOsType);
        jsonParam.put("pushProviderType", pushProviderType);
        jsonParam.put("deviceOsVersion", deviceOsVersion);
        jsonParam.put("deviceUid", deviceUid);
        jsonParam.put("deviceType", deviceType);
        jsonParam.put("deviceModel", deviceModel);
        jsonParam.put("carrierCode", carrierCode);
        // The body is built before validation. This costs nothing extra, because rejected input
        // never reaches the network.
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // deviceType, deviceModel and carrierCode are optional. A null value just drops that key
        // from the body.
        if (pushKey != null && userId != null && appName != null && appVersion != null
                && deviceOsType != null && pushProviderType != null && deviceOsVersion != null
                && deviceUid != null ) {
            jsonRes = pushConnect(context, "regist", url, params);

            // getBoolean throws if the reply has no boolean "result". In that case push_type is
            // not written and the exception reaches the caller.
            if(jsonRes.getBoolean("result")){
                // Only a successful registration marks the device as "biz_push", which isBizPush
                // reads. A failure leaves any earlier value unchanged.
                editor.putString("push_type", "biz_push");
                editor.commit();
            }
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }

        return jsonRes;
    }

    /**
     * 일반 Push 서버(RegistPushDeviceServlet)에 단말기 등록
     * @param context
     * @param pushKey : 단말을 PUSH 서버에 식별하기 위한 사용하기 위한 Token
     * @param userId : 단말의 사용자명
     * @param appName : push를 사용하는 App Name
     * @param appVersion : push를 사용하는 App Version
     * @param deviceOsType : 사용되지 않음
     * @param pushProviderType : 사용되지 않음
     * @param deviceOsVersion : 디바이스의 OS 버전
     * @param deviceUid : 디바이스 고유 ID
     * @param deviceType : 사용되지 않음
     * @param deviceModel : 모델명
     * @param carrierCode : 사용되지 않음
     * @return 작업결과 JSONObject
     * @throws Exception
     */
    public JSONObject pushRegistDeviceInterface(Context context,
                                                String pushKey, String userId, String appName, String appVersion,
                                                String deviceOsType, String pushProviderType, String deviceOsVersion, String deviceUid,
                                                String deviceType, String deviceModel, String carrierCode) throws Exception{
        JSONObject jsonRes = new JSONObject();

        // Preferences get
        SharedPreferences.Editor editor = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE).edit();

        String pushUrl = getPushUrl(context);
        if (pushUrl.length() != pushUrl.lastIndexOf("/")+1) {
            pushUrl = pushUrl + "/";
        }

        JSONObject jsonParam = new JSONObject();
        new JSONObject();
        RDataDTO rData = new RDataDTO();
        // These keys are sent in this order inside RData. email and password are always empty, and
        // device_os is always "Android" whatever deviceOsType holds.
        rData.addKeyValueData(new KeyValueDataDTO("email", ""));
        rData.addKeyValueData(new KeyValueDataDTO("password", ""));
        rData.addKeyValueData(new KeyValueDataDTO("device_model", deviceModel));
        rData.addKeyValueData(new KeyValueDataDTO("device_os", "Android"));
        rData.addKeyValueData(new KeyValueDataDTO("os_version", deviceOsVersion));
        rData.addKeyValueData(new KeyValueDataDTO("device_id", deviceUid));
        rData.addKeyValueData(new KeyValueDataDTO("app_name", appName));
        rData.addKeyValueData(new KeyValueDataDTO("app_version", appVersion));
        rData.addKeyValueData(new KeyValueDataDTO("push_key", pushKey));
        jsonParam.put("RData", toRDataJSONObject(rData));
        jsonParam.put("UserID", userId);
        AppLog.info("json Data ---------------- ", jsonParam.toString());
        byte[] params = jsonParam.toString().getBytes();

        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(pushUrl + "RegistPushDeviceServlet").openConnection();
            http.setDoOutput(true);
            http.setUseCaches(false);

            // This call uses a 5 second limit, not TIME_OUT_NETWORK. The response body is never
            // read: success is decided by the status code alone.
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);

            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Content-Length", Integer.toString(params.length));

            // send Data
            OutputStream os = http.getOutputStream();
            os.write(params);
            os.close();

            int responseCode = http.getResponseCode();

            // resultCode is built from the status, so success always reports "C200".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                jsonRes.put("result", true);
                jsonRes.put("resultCode", "C" + responseCode);
                jsonRes.put("resultMessage", "regist success");
                // This overwrites push_type, so after this call isBizPush returns false until a
                // biz registration succeeds again.
                editor.putString("push_type", "normal_push");
                editor.commit();
            }
            else {
                jsonRes.put("result", false);
                jsonRes.put("resultCode", "9999");
                jsonRes.put("resultMessage", "http response error (" + responseCode + ")");
            }
            return jsonRes;
        } catch (Exception e) {
            throw e;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Push 등록된 단말인지 확인
     * @param context
     * @return push 등록되지 않았으면 false return
     */
    public boolean isBizPush(Context context){
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String pushType = pref.getString("push_type", "");

        // This is true only when the last successful registration went through
        // bizPushRegistDeviceInterface. It is false if the device was never registered or was last
        // registered as normal_push.
        if(pushType.equals("biz_push")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 단말기 Push 설정 값 요청
     * @param context
     * @param pushKey : 단말을 PUSH 서버에 식별하기 위한 사용하기 위한 Token
     * @param userId : 사용자 이름
     * @return 각 항목에 대한 설정내용 JSONObject
     * @throws JSONException
     */
    public JSONObject alarmSettingInfo(Context context, String pushKey, String userId) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("pushKey", pushKey);
        jsonParam.put("userId", userId);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // Only pushKey and userId are checked. Empty strings pass and go to the server.
        if (pushKey != null && userId != null) {
            jsonRes = pushConnect(context, "alarmSettingInfo", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }

        return jsonRes;
    }

    /**
     * 단말기 Push Setting 변경
     * @param context
     * @param pushKey : 단말을 PUSH 서버에 식별하기 위한 사용하기 위한 Token
     * @param userId : 사용자 이름
     * @param enabled : Push설정을 on/off
     * @return 변경되었는지 작업 결과값
     * @throws JSONException
     */
    public JSONObject updateAlarmSetting(Context context, String pushKey, String userId, boolean enabled) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("pushKey", pushKey);
        jsonParam.put("userId", userId);
        jsonParam.put("enabled", enabled);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        if (pushKey != null && userId != null) {
            jsonRes = pushConnect(context, "updateAlarmSetting", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * 메시지 목록 페이지 정보 요청
     * @param context
     * @param pageIndex : 조회하고자 하는 페이지 번호
     * @param itemCount : 페이지에 표시되는 Message Item 수
     * @param userId : 사용자 이름
     * @param appName : app Name 구분자
     * @return 해당 페이지의 메시지 목록 JSONObject
     * @throws JSONException
     */
    public JSONObject getMessages(Context context, int pageIndex, int itemCount, String userId, String appName) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("pageIndex", pageIndex);
        jsonParam.put("itemCount", itemCount);
        jsonParam.put("appName", appName);
        jsonParam.put("userId", userId);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // A zero pageIndex or itemCount is rejected as not valid. Negative values are not checked
        // and are sent as given.
        if (pageIndex != 0 && itemCount != 0 && appName != null && userId != null) {
            jsonRes = pushConnect(context, "getMessages", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }

        return jsonRes;
    }

    /**
     * 미조회 메시지 개수 요청
     * @param context
     * @param userId : 사용자 이름
     * @param appName : App Name 구분자
     * @return 미조회 메시지 개수 JSONObject
     * @throws JSONException
     */
    public JSONObject getUnreadPushMessage(Context context, String userId, String appName) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("userId", userId);
        jsonParam.put("appName", appName);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // Both fields must be non-null for the request to be sent.
        if (userId != null && appName != null ) {
            jsonRes = pushConnect(context, "getUnreadPushMessage", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * 메시지 읽음정보 설정
     * @param context
     * @param trxDay : 메시지 수신된 날짜
     * @param userId : 사용자 이름
     * @param trxId : 메시지 ID
     * @param read : read값 boolean
     * @return 각 항목을 update 했는지 확인할 수 있다.
     * @throws JSONException
     */
    public JSONObject markAsRead(Context context, String trxDay, String userId, String trxId, boolean read) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("trxDay", trxDay);
        jsonParam.put("trxId", trxId);
        jsonParam.put("userId", userId);
        jsonParam.put("read", read);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // read is a primitive and is always sent. trxDay, trxId and userId must be non-null.
        if (trxDay != null && trxId != null && userId != null) {
            jsonRes = pushConnect(context, "markAsRead", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * Push 발송 Server에 접속하여  Message 발송 요청
     * @param context
     * @param trxType : tran Type 구분자
     * @param scheduleDate : 스케줄 날짜
     * @param appName : app Name 구분자
     * @param toUsers : 수신자 Name 구분자
     * @param toGroups : 수신그룹 Name 구분자
     * @param toAll : 전체 발송 여부
     * @param fromUser : 발신자 구분자
     * @param messageSubject : 메시지 제목
     * @param messageCategory : 메시지 카테고리 이름
     * @param messageContent : 메시지 내용
     * @param messagePayload : 메시지 Payload
     * @return Push Server에 접속하여 작업 결과값 리턴
     * @throws JSONException
     */
    public JSONObject sendMessages(Context context, String trxType, String scheduleDate, String appName,
                                   JSONArray toUsers, JSONArray toGroups, boolean toAll, String fromUser, String messageSubject, String messageCategory,
                                   String messageContent, JSONObject messagePayload) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("trxType", trxType);
        jsonParam.put("scheduleDate", scheduleDate);
        jsonParam.put("appName", appName);
        // Null toUsers, toGroups or messagePayload drop their keys from the body. trxType,
        // scheduleDate and fromUser are not validated.
        jsonParam.put("toUsers", toUsers);
        jsonParam.put("toGroups", toGroups);
        jsonParam.put("toAll", toAll);
        jsonParam.put("fromUser", fromUser);
        jsonParam.put("messageSubject", messageSubject);
        jsonParam.put("messageCategory", messageCategory);
        jsonParam.put("messageContent", messageContent);
        jsonParam.put("messagePayload", messagePayload);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // toAll and the recipient arrays are not checked here. Which recipients are valid is
        // decided by the server.
        if (appName != null && messageCategory != null && messageSubject != null
                && messageContent != null  ) {
            jsonRes = pushConnect(context, "messageSend", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * 수신자가 메시지를 받았는지,조회했는지 여부, 메시지 조회시간 업데이트 요청
     * @param context
     * @param messageId : 메시지 ID
     * @param userId : 사용자 이름
     * @param status : 수신:"RECEIVED", 조회:"CHECK"
     * @param date : 수신 및 조회일시
     * @param messageRequest : 메시지 발신시간 설정
     * @return 수신 및 조회 업데이트된 결과값을 리턴
     * @throws Exception
     */
    public JSONObject receivedCheck(Context context, String messageId, String userId, String status, String date, String messageRequest) throws Exception{
        JSONObject jsonParam = new JSONObject();

        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("userId", userId);
        jsonParam.put("messageId", messageId);

        // status must not be null, or this throws. Any value other than "RECEIVED" is treated as a
        // check: arrived false, checked true.
        if(status.equals("RECEIVED")) {
            jsonParam.put("arrived", true);
            jsonParam.put("checked", false);
        }else {
            jsonParam.put("arrived", false);
            jsonParam.put("checked", true);
        }

        jsonParam.put("messageRequest", messageRequest);
        // The same date goes into both checkedDate and arrivedDate. Which one applies follows from
        // the arrived/checked flags above.
        jsonParam.put("checkedDate", date);
        jsonParam.put("arrivedDate", date);
        byte[] params = jsonParam.toString().getBytes();

        // This method has no null validation. It always calls the server and returns pushConnect's
        // result or error object.
        return pushConnect(context, "check", url, params);
    }

    /**
     * 특정 App에 대하여 메시지 타입별 수신동의여부를 설정함
     * @param context
     * @param userId
     * @param typeId
     * @param accepted
     * @param appName
     * @return 작업결과 JSONObject
     * @throws JSONException
     */
    public JSONObject updateAgreementInfo(Context context, String userId, String typeId, boolean accepted, String appName) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("userId", userId);
        // The server field names differ from the parameters: typeId is sent as messageTypeId and
        // accepted as agreeFlag.
        jsonParam.put("messageTypeId", typeId);
        jsonParam.put("agreeFlag", accepted);
        jsonParam.put("appName", appName);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        if (userId != null && appName != null && typeId != null) {
            jsonRes = pushConnect(context, "updateAgreementInfo", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * 특정 App에 대하여 메시지 타입의 수신 허용정보 확인
     * @param context
     * @param userId
     * @param appName
     * @param typeIds
     * @return 작업결과 JSONObject
     * @throws JSONException
     */
    public JSONObject getAgreementInfo(Context context, String userId, String appName, JSONArray typeIds) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("userId", userId);
        jsonParam.put("appName", appName);
        jsonParam.put("messageTypeIds", typeIds);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // An empty typeIds array passes the check. Only null is rejected.
        if (userId != null && appName != null && typeIds != null) {
            jsonRes = pushConnect(context, "getAgreementInfo", url, params);
        }
        else {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        return jsonRes;
    }

    /**
     * 수신가능한 메시지 타입 목록 및 수신여부 조회 <br/>
     * ※ typeIds가 null일 경우는 "not valid" 결과를 리턴한다.
     *
     * @param context
     * @param isAgreed
     * @param isDeleted
     * @param typeIds
     * @return 작업결과 JSONObject
     * @throws JSONException
     */
    public JSONObject getMessageTypeList(Context context, boolean isAgreed, boolean isDeleted, JSONArray typeIds) throws JSONException{
        JSONObject jsonParam = new JSONObject();

        // Preferences get
        SharedPreferences pref = context.getSharedPreferences("pushPref", Context.MODE_PRIVATE);
        String url = pref.getString("push_url", "");

        jsonParam.put("agreeFlag", isAgreed);
        jsonParam.put("deletedFlag", isDeleted);
        jsonParam.put("messageTypeIds", typeIds);
        byte[] params = jsonParam.toString().getBytes();

        JSONObject jsonRes = new JSONObject();

        // Only a null typeIds is rejected. An empty array is sent to the server.
        if (typeIds == null) {
            jsonRes.put("result", false);
            jsonRes.put("resultCode", "9999");
            jsonRes.put("resultMessage", "not valid");
        }
        else {
            jsonRes = pushConnect(context, "getMessageTypeList", url, params);
        }
        return jsonRes;
    }

}
