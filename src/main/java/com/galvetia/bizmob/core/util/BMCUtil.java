/*
 * Static helpers with no shared state beyond the log tag. They check Wi-Fi state and read the
 * Wi-Fi IP, classify tablets by physical screen size, and turn language tags into Locale objects.
 * They also wrap JSON results and errors, read digits of a numeric framework version, and run
 * script in a WebView. Each method stands alone; none needs another to be called first.
 */
package com.galvetia.bizmob.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galvetia.bizmob.core.util.log.Logger;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BMCUtil
{
    public static String TAG = "BMCUtil";

    /**
     * Only the listed result targets trigger a real Wi-Fi check; any other target returns false
     * without touching WifiManager. A null target throws NullPointerException.
     */
    public static boolean checkWifi(Context context, String resultTarget)
    {
        boolean isWifi = false;

        if (resultTarget.equals("RELOAD_WEB") || resultTarget.equals("AUTH") || resultTarget.equals("DOWNLOAD_IMAGE") || resultTarget.equals("GOTO_FILE_UPLOAD") || resultTarget.equals("UPDATE20"))
        {
            isWifi = isWifiConnected(context);
        }

        return isWifi;
    }

    /**
     * Builds a new object holding the request and the error text, and does not modify param
     * itself.
     */
    public static JSONObject exceptionMessageParser(JSONObject param, String message) throws JSONException
    {
        JSONObject responseJo = new JSONObject();

        responseJo.put("param", param);
        responseJo.put("error_message", message);

        return responseJo;
    }

    /**
     * 단말의 WIFI IP주소를 반환
     */
    public static String getCurrentWIFIAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wifiManager.getConnectionInfo();
        int ip = wi.getIpAddress();
        InetAddress address = null;
        String ipString = null;

        byte[] ipByte = null;

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
        {
            ip = Integer.reverseBytes(ip);
        }

        ipByte = BigInteger.valueOf(ip).toByteArray();

        try
        {
            address = InetAddress.getByAddress(ipByte);
            ipString = address.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            Logger.e(TAG, "Unable to get host address.");
            ipString = null;
        }

        return ipString;
    }

    /**
     * Drops the first digit and keeps the next eleven, so the input needs at least 12 digits or
     * substring throws. For example, 123456789012 becomes 23456789012. The log then reads fields
     * from character pairs 1-2, 3-4, 5-6, 7-8 and 9-10 of that string. Zero or negative input is
     * returned unchanged.
     */
    public static Long getDateVersion(Long versionId)
    {
        Logger.d(TAG, "bizMOB framework version = " + versionId);
        String tempId = "";
        Long changeId = versionId;

        if (versionId > 0)
        {
            tempId = Long.toString(versionId).substring(1, 12);

            changeId = Long.parseLong(tempId);

            Logger.d(TAG, "bizMOB framework created date( " + ("20" + tempId.substring(1, 3)) + "Year "
                    + tempId.substring(3, 5) + "Monty " + tempId.substring(5, 7) + "Day " + tempId.substring(7, 9)
                    + "Hour " + tempId.substring(9, 11) + "Minute Created)");
        }

        return changeId;
    }

    /**
     * Returns the digit at that zero-based position of the decimal string, so (1234L, 2) gives 3.
     * An index past the end throws StringIndexOutOfBoundsException.
     */
    public static int getTargetIndexNumber(Long framewrokVersion, int index)
    {
        String framewrokString = framewrokVersion.toString();
        char temp = framewrokString.charAt(index);

        int intTempValue = Character.getNumericValue(temp);

        Logger.d(TAG, "target Index Number = " + intTempValue);

        return intTempValue;
    }


    /**
     * Unlike exceptionMessageParser, this writes into the caller's own object and returns it,
     * overwriting any existing result and exception_msg keys.
     */
    public static JSONObject resultMessageParser(boolean result , JSONObject responseJo, String message) throws JSONException
    {
        responseJo.put("result", result);
        responseJo.put("exception_msg", message);

        return responseJo;
    }

    /**
     * Needs both a large or bigger screen size class and a physical diagonal of at least 6.5
     * inches; the context must be an Activity, or the cast throws. For example, 1200×1920 px at
     * 240 dpi both ways is 5 by 8 inches, a diagonal of about 9.4, so the result is true. One
     * listed model always counts as not a tablet.
     */
    public static boolean isTablet(Context context)
    {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        String phoneModel = Build.MODEL;
        Logger.d(TAG, "phoneModel = " + phoneModel);
        if (xlarge == true)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

            if (diagonalInches >= 6.5)
            {
                if (phoneModel.equals("SM-T255S"))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Wifi 인터넷을 이용중인지 판단하기 위한 메서드
     */
    public static boolean isWifiConnected(Context context)
    {
        // A network id of -1 means no current network, so Wi-Fi counts as connected only when the
        // radio is on and associated.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled() == true)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int id = wifiInfo.getNetworkId();
            if (id == -1)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Splits on "_" first, else on "-", and upper-cases the second part: "ko_kr" and "ko-kr" both
     * give language ko and country KR, while "en" gives a language-only Locale. Only the first two
     * parts are used, so "zh-Hant-TW" gets country HANT. An empty language part, as in "" or
     * "_kr", returns null.
     */
    public static Locale languageToLocale(String name)
    {
        String lang = "";
        String locale = "";
        Locale l = null;

        if (name.contains("_"))
        {
            String[] temp = name.split("_");
            lang = temp[0];
            locale = temp[1].toUpperCase();
        }
        else if (name.contains("-"))
        {
            String[] temp = name.split("-");
            lang = temp[0];
            locale = temp[1].toUpperCase();
        }
        else
        {
            lang = name;
        }

        if (!lang.equals("") && !locale.equals(""))
        {
            l = new Locale(lang, locale);
        }
        else if (!lang.equals(""))
        {
            l = new Locale(lang);
        }

        if (l != null)
        {
            return l;
        }

        return null;
    }

    /**
     * 설명 : 웹뷰에서 evaluateJavascript로 스크립트를 실행함. 인자 : 웹뷰(WebView), 스크립트(String)
     */
    public static void loadUrlOrEvaluateJavascript(WebView webView, String javascript)
    {

        // Only evaluateJavascript is called, never loadUrl. A null or empty script is skipped
        // without any log, and the callback only logs the returned value.
        if (webView != null)
        {
            if (!TextUtils.isEmpty(javascript))
            {
                webView.evaluateJavascript(javascript, new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String data)
                    {
                        Logger.d(TAG, "onReceiveValue data == " + data);
                    }
                });
            }
        }
        else
        {
            Logger.d(TAG, "webView is null !");
        }
    }
}
