/*
 * Holds app-wide UI and feature settings as public static, non-final fields that start from
 * defaults and can be overwritten at runtime: page lists, title bar and bottom toolbar look, web
 * view colors, slide menu layout, push settings and on/off feature flags. No locking guards the
 * fields, so reads and writes from different threads are not coordinated.
 */
package com.galvetia.bizmob.core.util.config;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

    public static int MAX_ACTIVITY_STACK_SIZE = 100; 

    public static String START_PAGE = "";
    /**
     * Stays null until assigned, as do titlebarsConfig and ALLOWED_DOMAIN, so readers must handle
     * null.
     */
    public static JSONArray HOME_PAGE_LIST;

    public static JSONObject titlebarsConfig;

    /**
     * Color.rgb sets full alpha, so (255, 255, 255) is opaque white.
     */
    public static int TEXTCOLOR = Color.rgb(255, 255, 255);
    //타이틀바 배경 defualt
    public static int DEFAULT_TITLEBAR_COLOR = Color.rgb(255, 255, 255);
    public static boolean DEFAULT_TITLEBAR_VISIBLE = false;
    public static String DEFAULT_TITLEBAR_IMAGE = "";
    //타이틀바 백버튼 이미지 defualt
    public static String DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = "";
    public static int DEFAULT_TITLEBAR_HEIGHT = 44;
    public static int DEFAULT_TITLEBAR_TEXTSIZE = 22;
    public static Boolean USE_DEFAULT_BACKBUTTON = false;
    public static Boolean TITLEBAR_AUTO_HEDDEN = false;
    public static boolean DEFAULT_BOTTOM_TOOLBAR_VISIBLE = false;
    public static String DEFAULT_BOTTOM_TOOLBAR_IMAGE = "";
    public static int DEFAULT_BOTTOM_TOOLBAR_HEIGHT = 44;
    public static Boolean BOTTOM_TOOLBAR_AUTO_HEDDEN = false;

    public static JSONArray ALLOWED_DOMAIN = null;

    //웹뷰 컬러
    public static int WEBVIEW_BACKGROUNDCOLOR_NORMAL = Color.WHITE;
    /**
     * Parsed as a long because 0x80000000 (2147483648) exceeds Integer.MAX_VALUE; the cast to int
     * gives -2147483648, an ARGB color with alpha 0x80 and zero red, green and blue, i.e.
     * half-transparent black.
     */
    public static int WEBVIEW_DIALOGOUTSIDECOLOR = (int) Long.parseLong("80000000", 16);

    public static String SLIDE_MENU_LEFT_URL = "";
    public static String SLIDE_MENU_LEFT_SIZE = "";
    public static String SLIDE_MENU_RIGHT_URL = "";
    public static String SLIDE_MENU_RIGHT_SIZE = "";
    public static String SLIDE_MENU_MODE = "";
    public static boolean SLIDE_MENU_BACKGROUND_VISIBLE = false;
    public static int SLIDE_MENU_BACKGROUND_COLOR = 0;

    public static String PUSH_URL = "";
    public static String PUSH_PRODUCT_ID = "";

    public static String PROGRESS_IMAGEPATH = "";

    public static boolean checkRooted = false;
    public static boolean checkAppHashKey = false;
    public static boolean useEncryptedComm = false;
    public static boolean checkContentsIntegrity = false;
    public static boolean useNotice = false;

    public static boolean useNetworkStatusChecker = false;

    public static boolean useOldSetAppLayout = false;

}
