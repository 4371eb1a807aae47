/*
 * Loads a JSON app configuration and copies its sections into static fields of AppConfig and into
 * Def.topTitleColor_02. LoadAppConfig asks getFileToJson for the parsed object. getFileToJson
 * picks network, APK assets or a local file from the stored contents mode, and for assets and
 * files it reads the text through inputStreamToString. The sections are applied in a fixed order,
 * so fields written by later sections can replace earlier ones. An exception in the middle keeps
 * what was already assigned and skips every later section. Some keys reset their field to a
 * default when absent, while others change it only when present, so a second load can keep values
 * left by an earlier one.
 */
package com.galvetia.bizmob.core.util.config;

import android.content.Context;
import android.graphics.Color;

import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.util.res.ImageUtil;
import com.galvetia.bizmob.core.util.res.ImageWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own; all results land in AppConfig, Def, or
 * the returned JSON object.
 */
public class AppConfigReader {

    public static final String TAG = "AppConfigReader";
    /**
     * Fills AppConfig section by section from the file named FNAME. In most sections an absent key
     * falls back to a default and logs an info line through Logger, and a nested key named
     * DEFAULT_* is tried when the primary key is missing. The method returns false on every path,
     * so callers cannot use the result to tell success from failure.
     */
    @SuppressWarnings("deprecation")
    public static boolean LoadAppConfig(Context context, String FNAME) {
        JSONObject config = null;
        try {
            // When getFileToJson yields null (network error, missing file, unknown mode), the
            // whole body is skipped and every AppConfig field keeps whatever value it had before.
            config = getFileToJson(context, FNAME);
            if (config != null) {

                // LOGIN becomes the start page string and MAIN is stored as the JSONArray itself.
                // Without the URL section both are cleared to empty so no stale value from an
                // earlier load survives.
                if (config.has("URL")) {
                    JSONObject urls = config.getJSONObject("URL");
                    if (urls.has("LOGIN")) {
                        AppConfig.START_PAGE = urls.getString("LOGIN");
                    } else {
                        AppConfig.START_PAGE = "";
                        Logger.i(TAG, "URL : LOGIN not found!!");
                    }
                    if (urls.has("MAIN")) {
                        AppConfig.HOME_PAGE_LIST = urls.getJSONArray("MAIN");
                    } else {
                        AppConfig.HOME_PAGE_LIST = new JSONArray();
                        Logger.i(TAG, "URL : MAIN not found!!");
                    }
                } else {
                    AppConfig.HOME_PAGE_LIST = new JSONArray();
                    AppConfig.START_PAGE = "";
                }
                // These boolean flags, down to USE_OLD_SET_APP_LAYOUT, are assigned only when
                // their key exists and are never reset, so an absent key keeps the prior value. A
                // non-boolean value makes getBoolean throw JSONException, which reaches the outer
                // catch and skips all remaining sections.
                if (config.has("CHECK_ROOTED")) { // Check Port Rooting or AppTampering
                    AppConfig.checkRooted = config.getBoolean("CHECK_ROOTED");
                }
                if (config.has("CHECK_APP_HASH_KEY")) { // Check Port Rooting or AppTampering
                    AppConfig.checkAppHashKey = config.getBoolean("CHECK_APP_HASH_KEY");
                }
                if (config.has("CHECK_CONTENTS_INTEGRITY")) { // Check Port Rooting or AppTampering
                    AppConfig.checkContentsIntegrity = config.getBoolean("CHECK_CONTENTS_INTEGRITY");
                }
                if (config.has("USE_ENCRYPTED_COMM")) {
                    AppConfig.useEncryptedComm = config.getBoolean("USE_ENCRYPTED_COMM");
                }

				if (config.has("USE_NOTICE")) {
					AppConfig.useNotice = config.getBoolean("USE_NOTICE");
				}

                if (config.has("USE_NETWORK_STATUS_CHECKER")) {
                    AppConfig.useNetworkStatusChecker = config.getBoolean("USE_NETWORK_STATUS_CHECKER");
                }

                if (config.has("USE_OLD_SET_APP_LAYOUT")) {
                    AppConfig.useOldSetAppLayout = config.getBoolean("USE_OLD_SET_APP_LAYOUT");
                }
                
                // The progress image path is stored as given and becomes empty when either the
                // PROGRESS object or its IMAGEPATH key is missing.
                if (config.has("PROGRESS")) {
                    JSONObject progress = config.getJSONObject("PROGRESS");
                    if (progress.has("IMAGEPATH")) {
                        AppConfig.PROGRESS_IMAGEPATH = progress
                                .getString("IMAGEPATH");
                    } else {
                        AppConfig.PROGRESS_IMAGEPATH = "";
                    }
                } else {
                    AppConfig.PROGRESS_IMAGEPATH = "";
                }

                // Each TITLEBAR key has its own fallback. When the whole object is absent, the
                // else branch below applies the same defaults in one place.
                if (config.has("TITLEBAR")) {
                    JSONObject titlebar = config.getJSONObject("TITLEBAR");
                    if (titlebar.has("TEXTCOLOR")) {
                        try {
                            // The hex is parsed as a long and then narrowed to int, so eight-digit
                            // ARGB values above Integer.MAX_VALUE still fit. For example
                            // "FF336699" parses to 4281558681 and becomes the int -13408615, which
                            // is 0xFF336699. A six-digit value such as "336699" leaves the alpha
                            // byte at 00.
                            AppConfig.TEXTCOLOR = (int) Long.parseLong(
                                    titlebar.getString("TEXTCOLOR"), 16);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // This runs even when parsing failed above, in which case
                        // Def.topTitleColor_02 receives the TEXTCOLOR left from before.
                        Def.topTitleColor_02 = AppConfig.TEXTCOLOR;
                    } else {
                        Def.topTitleColor_02 = Color.rgb(255, 255, 255);
                        Logger.i(TAG, "TITLEBAR : TEXTCOLOR not found!!");
                    }

                    // With no BACKGROUNDCOLOR key the title bar color keeps its prior value.
                    // Unparsable hex sets it to white instead of aborting the load.
                    if (titlebar.has("BACKGROUNDCOLOR")) {
                        try {
                            AppConfig.DEFAULT_TITLEBAR_COLOR = (int) Long
                                    .parseLong(titlebar.getString("BACKGROUNDCOLOR"), 16);

                        } catch (Exception ex) {
                            AppConfig.DEFAULT_TITLEBAR_COLOR = Color.rgb(255, 255, 255);
                        }
                    }

                    // VISIBLE wins when present. Otherwise DEFAULT_VISIBLE is consulted, and false
                    // remains if neither exists.
                    if (titlebar.has("VISIBLE")) {
                        AppConfig.DEFAULT_TITLEBAR_VISIBLE = titlebar
                                .getBoolean("VISIBLE");
                    } else {
                        AppConfig.DEFAULT_TITLEBAR_VISIBLE = false;
                        Logger.i(TAG, "TITLEBAR : VISIBLE not found!!");
                        if (titlebar.has("DEFAULT_VISIBLE")) {
                            AppConfig.DEFAULT_TITLEBAR_VISIBLE = titlebar
                                    .getBoolean("DEFAULT_VISIBLE");
                        } else {
                            AppConfig.DEFAULT_TITLEBAR_VISIBLE = false;
                            Logger.i(TAG,
                                    "TITLEBAR : DEFAULT_VISIBLE not found!!");
                        }
                    }

                    // Same two-key lookup as VISIBLE: BACKGROUNDIMAGE first, then DEFAULT_IMAGE,
                    // else empty string.
                    if (titlebar.has("BACKGROUNDIMAGE")) {
                        AppConfig.DEFAULT_TITLEBAR_IMAGE = titlebar
                                .getString("BACKGROUNDIMAGE");
                    } else {
                        AppConfig.DEFAULT_TITLEBAR_IMAGE = "";
                        Logger.i(TAG, "TITLEBAR : BACKGROUNDIMAGE not found!!");
                        if (titlebar.has("DEFAULT_IMAGE")) {
                            AppConfig.DEFAULT_TITLEBAR_IMAGE = titlebar
                                    .getString("DEFAULT_IMAGE");
                        } else {
                            AppConfig.DEFAULT_TITLEBAR_IMAGE = "";
                            Logger.i(TAG,
                                    "TITLEBAR : DEFAULT_IMAGE not found!!");
                        }
                    }

                    // BACKBUTTONIMAGE first, then DEFAULT_BACKBUTTONIMAGE, else empty string.
                    if (titlebar.has("BACKBUTTONIMAGE")) {
                        AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = titlebar
                                .getString("BACKBUTTONIMAGE");
                    } else {
                        AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = "";
                        Logger.i(TAG,
                                "TITLEBAR : BACKBUTTONIMAGE not found!!");
                        if (titlebar.has("DEFAULT_BACKBUTTONIMAGE")) {
                            AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = titlebar
                                    .getString("DEFAULT_BACKBUTTONIMAGE");
                        } else {
                            AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = "";
                            Logger.i(TAG,
                                    "TITLEBAR : DEFAULT_BACKBUTTONIMAGE not found!!");
                        }
                    }

                    // Height defaults to 44 and text size to 22. The same numbers are used in the
                    // else branch when TITLEBAR is absent.
                    if (titlebar.has("HEIGHT")) {
                        AppConfig.DEFAULT_TITLEBAR_HEIGHT = titlebar
                                .getInt("HEIGHT");
                    } else {
                        AppConfig.DEFAULT_TITLEBAR_HEIGHT = 44;
                        Logger.i(TAG, "TITLEBAR : HEIGHT not found!!");
                    }

                    if (titlebar.has("TEXTSIZE")) {
                        AppConfig.DEFAULT_TITLEBAR_TEXTSIZE = titlebar
                                .getInt("TEXTSIZE");
                    } else {
                        AppConfig.DEFAULT_TITLEBAR_TEXTSIZE = 22;
                        Logger.i(TAG, "TITLEBAR : TEXTSIZE not found!!");
                    }
                    if (titlebar.has("USEBACKBUTTON")) {
                        AppConfig.USE_DEFAULT_BACKBUTTON = titlebar
                                .getBoolean("USEBACKBUTTON");
                    } else {
                        AppConfig.USE_DEFAULT_BACKBUTTON = false;
                        Logger.i(TAG, "TITLEBAR : USEBACKBUTTON not found!!");
                    }

                    if (titlebar.has("AUTOHIDDEN")) {
                        AppConfig.TITLEBAR_AUTO_HEDDEN = titlebar
                                .getBoolean("AUTOHIDDEN");
                    } else {
                        AppConfig.TITLEBAR_AUTO_HEDDEN = false;
                        Logger.i(TAG, "TITLEBAR : LANDSCAPEHIDDEN not found!!");
                    }

                    // The FIXLAYER object is kept whole for later use and is set to null when the
                    // key is missing.
                    if (titlebar.has("FIXLAYER")) {
                        AppConfig.titlebarsConfig = titlebar
                                .getJSONObject("FIXLAYER");
                    } else {
                        AppConfig.titlebarsConfig = null;
                    }
                } else {
                    // Without a TITLEBAR section, TEXTCOLOR, DEFAULT_TITLEBAR_COLOR and
                    // titlebarsConfig are not touched here and keep their earlier values; only the
                    // fields listed are reset.
                    Def.topTitleColor_02 = Color.rgb(255, 255, 255);
                    AppConfig.DEFAULT_TITLEBAR_VISIBLE = false;
                    AppConfig.DEFAULT_TITLEBAR_IMAGE = "";
                    AppConfig.DEFAULT_TITLEBAR_BACKBUTTON_IMAGE = "";
                    AppConfig.DEFAULT_TITLEBAR_HEIGHT = 44;
                    AppConfig.DEFAULT_TITLEBAR_TEXTSIZE = 22;
                    AppConfig.TITLEBAR_AUTO_HEDDEN = false;
                    AppConfig.USE_DEFAULT_BACKBUTTON = false;
                }

                // The bottom toolbar follows the title bar pattern: VISIBLE then DEFAULT_VISIBLE,
                // BACKGROUNDIMAGE then DEFAULT_IMAGE, height defaulting to 44.
                if (config.has("TOOLBAR")) {
                    JSONObject toolbar = config.getJSONObject("TOOLBAR");

                    if (toolbar.has("VISIBLE")) {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE = toolbar
                                .getBoolean("VISIBLE");
                    } else {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE = false;
                        Logger.i(TAG, "BOTTOM_TOOLBAR : VISIBLE not found!!");
                        if (toolbar.has("DEFAULT_VISIBLE")) {
                            AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE = toolbar
                                    .getBoolean("DEFAULT_VISIBLE");
                        } else {
                            AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE = false;
                            Logger.i(TAG,
                                    "BOTTOM_TOOLBAR : DEFAULT_VISIBLE not found!!");
                        }
                    }

                    if (toolbar.has("BACKGROUNDIMAGE")) {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE = toolbar
                                .getString("BACKGROUNDIMAGE");
                    } else {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE = "";

                        Logger.i(TAG, "TOOLBAR : BACKGROUNDIMAGE not found!!");

                        if (toolbar.has("DEFAULT_IMAGE")) {
                            AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE = toolbar
                                    .getString("DEFAULT_IMAGE");
                        } else {
                            AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE = "";
                            Logger.i(TAG,
                                    "TOOLBAR : DEFAULT_IMAGE not found!!");
                        }
                    }

                    if (toolbar.has("HEIGHT")) {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_HEIGHT = toolbar
                                .getInt("HEIGHT");
                    } else {
                        AppConfig.DEFAULT_BOTTOM_TOOLBAR_HEIGHT = 44;
                        Logger.i(TAG, "TOOLBAR : HEIGHT not found!!");
                    }

                    if (toolbar.has("AUTOHIDDEN")) {
						AppConfig.BOTTOM_TOOLBAR_AUTO_HEDDEN = toolbar
								.getBoolean("AUTOHIDDEN");
					} else {
						AppConfig.BOTTOM_TOOLBAR_AUTO_HEDDEN = false;
						Logger.i(TAG, "TOOLBAR : LANDSCAPEHIDDEN not found!!");
					}
                } else {
                    AppConfig.DEFAULT_BOTTOM_TOOLBAR_VISIBLE = false;
                    AppConfig.DEFAULT_BOTTOM_TOOLBAR_IMAGE = "";
                    AppConfig.DEFAULT_BOTTOM_TOOLBAR_HEIGHT = 44;
                    AppConfig.BOTTOM_TOOLBAR_AUTO_HEDDEN = false;
                }
                // ALLOWED_DOMAIN holds the JSONArray as read, and null when either SECURITY or
                // ALLOWED_DOMAIN is absent.
                if (config.has("SECURITY")) {
                    JSONObject security = config.getJSONObject("SECURITY");
                    if (security.has("ALLOWED_DOMAIN")) {
                        AppConfig.ALLOWED_DOMAIN = security
                                .getJSONArray("ALLOWED_DOMAIN");
                    } else {
                        AppConfig.ALLOWED_DOMAIN = null;
                    }
                } else {
                    AppConfig.ALLOWED_DOMAIN = null;
                }

                // A MAXCOUNT of zero or below is replaced by 100, so 0 gives 100 and 30 gives 30.
                // If HISTORY exists but has no MAXCOUNT, the stack size is left unchanged.
                if (config.has("HISTORY")) {
                    JSONObject history = config.getJSONObject("HISTORY");
                    if (history.has("MAXCOUNT")) {
                        int tmp = history.getInt("MAXCOUNT");
                        if (tmp <= 0) AppConfig.MAX_ACTIVITY_STACK_SIZE = 100;
                        else          AppConfig.MAX_ACTIVITY_STACK_SIZE = tmp;
                    }
                } else {
                     AppConfig.MAX_ACTIVITY_STACK_SIZE = 100;
                }

                // This section writes the same MAX_ACTIVITY_STACK_SIZE field as HISTORY and runs
                // after it, so its value decides. With HISTORY MAXCOUNT 30 and a WEBVIEW section
                // lacking MAXIMUMCOUNT, the final size is 100. It is also 100 when WEBVIEW is
                // absent.
                if (config.has("WEBVIEW")) {
                    JSONObject webview = config.getJSONObject("WEBVIEW");
                    if (webview.has("MAXIMUMCOUNT")) {
                        int tmp = webview.getInt("MAXIMUMCOUNT");
                        if (tmp <= 0) AppConfig.MAX_ACTIVITY_STACK_SIZE = 100;
                        else          AppConfig.MAX_ACTIVITY_STACK_SIZE = tmp;
                    } else {
                        AppConfig.MAX_ACTIVITY_STACK_SIZE = 100;
                    }
                    if (webview.has("BACKGROUNDCOLOR")) {
                        JSONObject bgColor = webview.getJSONObject("BACKGROUNDCOLOR");
						// A missing NORMAL key gives Color.WHITE. Bad hex is printed and leaves
						// the field unchanged, and a missing BACKGROUNDCOLOR object also leaves it
						// unchanged.
						try {
							if (bgColor.has("NORMAL"))
								AppConfig.WEBVIEW_BACKGROUNDCOLOR_NORMAL = (int) Long
										.parseLong(bgColor.getString("NORMAL"), 16);
							else
								AppConfig.WEBVIEW_BACKGROUNDCOLOR_NORMAL = Color.WHITE;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
                    }
                    if (webview.has("DIALOGOUTSIDECOLOR")) {
                        // This parse has no local try, so invalid hex throws NumberFormatException
                        // into the outer catch, and SIDEVIEW and PUSH are then not applied.
                        AppConfig.WEBVIEW_DIALOGOUTSIDECOLOR = (int)Long.parseLong(webview.getString("DIALOGOUTSIDECOLOR"), 16);
                    } else {
                        AppConfig.WEBVIEW_DIALOGOUTSIDECOLOR = (int)Long.parseLong("80000000", 16);
                    }
                } else {
                    AppConfig.MAX_ACTIVITY_STACK_SIZE = 100;
                    AppConfig.WEBVIEW_BACKGROUNDCOLOR_NORMAL = Color.WHITE;
                    // 색의 앞 2자리는 알파값을 가리킵니다 (AARRGGBB 형태)
                    AppConfig.WEBVIEW_DIALOGOUTSIDECOLOR = (int)Long.parseLong("80000000", 16);
                }

                // Left and right menus each take a URL and a SIZE. SIZE is kept as the raw string
                // and not parsed here.
                if (config.has("SIDEVIEW")) {
                    JSONObject sideview = config.getJSONObject("SIDEVIEW");

                    if (sideview.has("LEFT")) {
                        JSONObject side = sideview.getJSONObject("LEFT");

                        if (side.has("URL")) {
                            AppConfig.SLIDE_MENU_LEFT_URL = side.getString("URL");
                        } else {
                            AppConfig.SLIDE_MENU_LEFT_URL = "";
                            Logger.i(TAG, "URL : SLIDE_MENU_LEFT_URL not found!!");
                        }

                        if (side.has("SIZE")) {
                            AppConfig.SLIDE_MENU_LEFT_SIZE = side.getString("SIZE");
                        } else {
                            AppConfig.SLIDE_MENU_LEFT_SIZE = "";
                            Logger.i(TAG, "URL : SLIDE_MENU_LEFT_SIZE not found!!");
                        }
                    } else {
                        AppConfig.SLIDE_MENU_LEFT_URL = "";
                        AppConfig.SLIDE_MENU_LEFT_SIZE = "";
                    }

                    if (sideview.has("RIGHT")) {
                        JSONObject side = sideview.getJSONObject("RIGHT");

                        if (side.has("URL")) {
                            AppConfig.SLIDE_MENU_RIGHT_URL = side.getString("URL");
                        } else {
                            AppConfig.SLIDE_MENU_RIGHT_URL = "";
                            Logger.i(TAG, "URL : SLIDE_MENU_RIGHT_URL not found!!");
                        }

                        if (side.has("SIZE")) {
                            AppConfig.SLIDE_MENU_RIGHT_SIZE = side.getString("SIZE");
                        } else {
                            AppConfig.SLIDE_MENU_RIGHT_SIZE = "";
                            Logger.i(TAG, "URL : SLIDE_MENU_RIGHT_SIZE not found!!");
                        }
                    } else {
                        AppConfig.SLIDE_MENU_RIGHT_URL = "";
                        AppConfig.SLIDE_MENU_RIGHT_SIZE = "";
                    }

                    // MODE is stored as an unchecked string and is empty when missing.
                    if (sideview.has("MODE")) {
                        AppConfig.SLIDE_MENU_MODE = sideview.getString("MODE");
                    } else {
                        AppConfig.SLIDE_MENU_MODE = "";
                        Logger.i(TAG, "URL : SLIDE_MENU_MODE not found!!");
                    }
                    
                    if (sideview.has("BACKGROUNDVISIBLE")) {
                    	AppConfig.SLIDE_MENU_BACKGROUND_VISIBLE = sideview.getBoolean("BACKGROUNDVISIBLE");
                    } else {
                    	AppConfig.SLIDE_MENU_BACKGROUND_VISIBLE = false;
                        Logger.i(TAG, "URL : SLIDE_MENU_MODE not found!!");
                    }
                    
                    // The color is parsed like the others via Long then int. It has no local try,
                    // so invalid hex aborts the PUSH section that follows. The default of 0 is
                    // fully transparent black.
                    if (sideview.has("BACKGROUNDCOLOR")) {
                    	AppConfig.SLIDE_MENU_BACKGROUND_COLOR = (int) Long
								.parseLong(sideview.getString("BACKGROUNDCOLOR"), 16);
                    } else {
                    	AppConfig.SLIDE_MENU_BACKGROUND_COLOR = 0;
                        Logger.i(TAG, "URL : SLIDE_MENU_BACKGROUNDCOLOR not found!!");
                    }
                } else {
                    // Without SIDEVIEW every slide-menu field is reset, so menus configured by an
                    // earlier load do not persist.
                    AppConfig.SLIDE_MENU_LEFT_SIZE = "";
                    AppConfig.SLIDE_MENU_LEFT_URL = "";
                    AppConfig.SLIDE_MENU_RIGHT_SIZE = "";
                    AppConfig.SLIDE_MENU_RIGHT_URL = "";
                    AppConfig.SLIDE_MENU_MODE = "";
                    AppConfig.SLIDE_MENU_BACKGROUND_VISIBLE = false;
                    AppConfig.SLIDE_MENU_BACKGROUND_COLOR = 0;
                }

                // PUSH URL and PRODUCTID are stored as strings and become empty when the key or
                // the whole section is missing.
                if (config.has("PUSH")) {
                    JSONObject push = config.getJSONObject("PUSH");

                    if (push.has("URL")) {
                        AppConfig.PUSH_URL = push.getString("URL");
                    }
                    else {
                        AppConfig.PUSH_URL = "";
                        Logger.i(TAG, "PUSH : PUSH_URL not found!!");
                    }
                    
                    if (push.has("PRODUCTID")) {
                        AppConfig.PUSH_PRODUCT_ID = push.getString("PRODUCTID");
                    }
                    else {
                        AppConfig.PUSH_PRODUCT_ID = "";
                        Logger.i(TAG, "PUSH : PRODUCTID not found!!");
                    }
                } else {
                    AppConfig.PUSH_URL = "";
                    AppConfig.PUSH_PRODUCT_ID = "";
                }
            }
        } catch (Exception ex) {
            // Whatever was assigned before the failing statement remains in AppConfig. Nothing is
            // rolled back, and the caller receives the same false result.
            ex.printStackTrace();
        }
        // The single return point; no path yields true.
        return false;
    }

    /**
     * Picks the source from the contents mode stored in config.AppConfig. Mode 3 and mode 5 fetch over
     * HTTP, mode 2 reads the APK assets, and modes 1 and 4 read a local file through a file URI.
     * Any other mode returns null. Most failures are caught and logged, and they also return null.
     */
    public static JSONObject getFileToJson(Context context, String fileName) throws JSONException, IOException { // 콘텐츠 모드에 따라 json 파일을 가져옴
        // Stays null unless a branch parses a body successfully, so null is the result for unknown
        // modes, non-200 replies and all caught errors.
        JSONObject jObject = null;
        HttpResponse response;

        try {
            config.AppConfig sm = config.AppConfig
                    .getModel(context);
            // The mode is kept as a string in the model. A non-numeric value throws
            // NumberFormatException, which the generic handler at the end catches, returning null.
            int CONTENTS_MODE = Integer.parseInt(sm.getContentsMode());
            if( CONTENTS_MODE == 3 ) {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "utf-8");

                // Both the connection wait and the socket read wait are capped at 3000 ms.
                // Timeouts that surface as SocketTimeoutException are logged by the dedicated
                // handler below, and others reach the generic handler.
                int TIMEOUT_MILLISEC = 3000;
                HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
                HttpClient client = new DefaultHttpClient(httpParams);
                try {

                // The URL comes from ImageWrapper.getUri(fileName), the same value logged on the
                // next line and in the failure handlers.
                HttpGet post = new HttpGet(ImageWrapper.getUri(fileName));
                Logger.i(TAG, "JSONUTIL: " + post+ " , " + ImageWrapper.getUri(fileName));
                response = client.execute(post);
                /*Checking response */
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();

                    String txt = EntityUtils.toString(entity, "UTF-8");

                    jObject = new JSONObject(txt);
                }
                } finally {
                    // The finally block shuts down the connection manager whether execute or JSON
                    // parsing succeeded or threw, so each call releases its client.
                    client.getConnectionManager().shutdown();
                }
            } else if( CONTENTS_MODE == 2 ) {
                // Assets are looked up under the contents folder, so fileName must be relative to
                // assets/contents. A missing entry raises FileNotFoundException.
                InputStream is = context.getAssets().open("contents/" + fileName);

                try {
                    jObject = new JSONObject( inputStreamToString(is) );
                } finally {
                    // The asset stream is closed after the parse attempt even if the text is not
                    // valid JSON.
                    is.close();
                }
            } else if( CONTENTS_MODE == 1 ) {
                // Mode 1 passes Def.CONTENTS_MODE to ImageUtil.getUri, while mode 4 below passes
                // the literal 4. A string that is not an absolute file URI makes URI.create or new
                // File throw IllegalArgumentException, which the generic handler catches.
                URI uri = URI.create(ImageUtil.getUri(Def.CONTENTS_MODE, fileName));
                File file = new File(uri);
                FileInputStream is = new FileInputStream(file);

                // Reading happens before the try. inputStreamToString catches its own IOException,
                // so the finally below still closes the stream.
                String ret = inputStreamToString(is);
                try {
                    jObject = new JSONObject( ret );
                } finally {
                    is.close();
                }
            } else if( CONTENTS_MODE == 4 ) {
                URI uri = URI.create(ImageUtil.getUri(4, fileName));
                File file = new File(uri);
                FileInputStream is = new FileInputStream(file);
                String ret = inputStreamToString(is);
                try {
                    jObject = new JSONObject( ret );
                } finally {
                    is.close();
                }
			} else if( CONTENTS_MODE == 5 ) {
				// Same request, timeouts and cleanup as mode 3.
				BasicHttpParams httpParams = new BasicHttpParams();
				 HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				 HttpProtocolParams.setContentCharset(httpParams, "utf-8");

				 int TIMEOUT_MILLISEC = 3000;
				 HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
				 HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
				 HttpClient client = new DefaultHttpClient(httpParams);
				 try {

				 HttpGet post = new HttpGet(ImageWrapper.getUri(fileName));
				 Logger.i(TAG, "JSONUTIL: " + post+ " , " + ImageWrapper.getUri(fileName));
				 response = client.execute(post);
				 /*Checking response */
				 if (response.getStatusLine().getStatusCode() == 200) {
					 HttpEntity entity = response.getEntity();

					 String txt = EntityUtils.toString(entity, "UTF-8");

					 jObject = new JSONObject(txt);
				 }				
				 } finally {
					 client.getConnectionManager().shutdown();
				 }
			}
        } catch (FileNotFoundException e) {
            // FileNotFoundException can come from the asset open or from FileInputStream; the
            // logged value is the ImageWrapper URI whichever mode was active.
            Logger.i(TAG, "FileNotFoundException : " + ImageWrapper.getUri(fileName));
        } catch (SocketTimeoutException e) {
            Logger.i(TAG, "Can't Connect : " + ImageWrapper.getUri(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObject;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and returns the text. The collected bytes are
     * decoded together with the platform default charset. The stream is not closed here; callers close it.
     */
    public static String inputStreamToString(InputStream in) {

        StringBuffer stringBuffer = new StringBuffer();
        // Each read fills at most 4096 bytes. A larger file takes several passes through the loop.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            while (true) {
                int count = in.read(buffer);
                // -1 marks end of stream. A read of 0 bytes is not possible here because the
                // buffer is never empty.
                if (count == -1)
                    break;
                // The chunk is decoded only for this comparison. A chunk is dropped only when the
                // entire read returned exactly one newline, tab or carriage return, for example a
                // final read of just "\n". A chunk such as "{\n" is kept whole, newline included.
                String tmpStr = new String(buffer, 0, count);
                if( tmpStr.equals("\n") || tmpStr.equals("\t") || tmpStr.equals("\r") )
                    continue;
                // Raw bytes are collected rather than the decoded chunk, so multi-byte characters
                // split across two reads are rejoined correctly at the final decode.
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // On a read error the text gathered so far is still returned, which may then fail to
            // parse as JSON in the caller.
            e.printStackTrace();
        }

        // The full byte array is decoded in one step, which is why the per-chunk string above is
        // never appended.
        stringBuffer.append(bytes.toString());
        return stringBuffer.toString();
    }
}
