/*
 * Configures the app process at startup and reports location and notification status to Braze.
 * onCreate sets framework options, launcher and push classes, file-provider paths and crash
 * reporting before super.onCreate(), then registers Braze activity tracking, clears the download
 * directory, fixes the locale to Japanese and creates a high-importance push channel. The static
 * locationManager is assigned in onCreate, so isLocationEnabled and sendLocationToBraze need
 * onCreate to have run first. The static locationListener stays non-null while a one-shot fix is
 * pending, and the SharedPreferences file "BrazeLocationPref" holds the opt-in flag and the last
 * send time. execJsOnWebview runs script in the WebView of the last fragment in the framework's
 * list.
 */
package com.galvetia.bizmob.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.BrazeUser;
import com.galvetia.bizmob.core.application.BMCInit;
import com.galvetia.bizmob.core.def.Def;
import com.galvetia.bizmob.core.download.AbstractDownloadService;
import com.galvetia.bizmob.core.manager.BMCManager;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.config.AppConfig;
import com.galvetia.bizmob.core.util.file.FileUtil;
import com.galvetia.bizmob.core.util.log.Logger;
import com.galvetia.bizmob.core.util.res.ImageUtil;
import com.galvetia.bizmob.core.util.res.ImageWrapper;
import com.galvetia.bizmob.core.view.crash.CrashHandler;
import com.galvetia.bizmob.core.view.fragment.BMCFragment;
import com.galvetia.bizmob.fcm.MyFirebaseMessagingService;
import com.galvetia.bizmob.view.DummyActivity;
import com.galvetia.bizmob.view.LauncherFragment;
import com.galvetia.bizmob.view.MainFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * 앱의 각종 초기화를 담당함.
 */
public class Init extends BMCInit {

    /**
     * Set in onCreate to the app's private data directory path, with a trailing slash. It is the
     * root for the file provider, images and downloads.
     */
    private String URI_PREFIX = "";
    private String URI_LOCALFILE = "";
    /**
     * Non-null only while a location request is waiting for its first fix. sendLocationToBraze
     * checks it so that it does not register a second listener.
     */
    private static LocationListener locationListener;
    private static LocationManager locationManager;
    public long osLocationDialogUnixtime = 0L;

    /**
     * Returns null when there is no current user or its user id is empty. Callers use this to skip
     * Braze updates for unidentified users.
     */
    private BrazeUser getBrazeActiveUser(final Context applicationctx){
        BrazeUser brazeUser = Braze.getInstance(applicationctx).getCurrentUser();
        if(brazeUser == null){
            return null;
        }
        else if("".equals(brazeUser.getUserId())){
            //未認証
            return null;
        }
        return brazeUser;
    }
    /**
     * Does nothing unless getBrazeActiveUser finds a user, then writes the attribute to the
     * current user.
     */
    public void brazeSetCustomUserAttribute(final Context applicationctx, String key, String value) {
        if(getBrazeActiveUser(applicationctx) == null){
            return;
        }
        Braze.getInstance(applicationctx).getCurrentUser().setCustomUserAttribute(key, value);
    }
    public void brazeSetLastKnownLocation(final Context applicationctx, Location location) {
        BrazeUser brazeUser = getBrazeActiveUser(applicationctx);
        if(brazeUser == null){
            return;
        }
        // Accuracy is a float on Location and is widened to the double that Braze expects.
        brazeUser.setLastKnownLocation(location.getLatitude(),location.getLongitude(),location.getAltitude(), (double)location.getAccuracy());
    }
    public void execJsOnWebview(String jsSnippet){
        // Posted to the UI thread because WebView methods must be called on the thread that owns
        // the view.
        ThreadUtils.runOnUiThread(new Runnable(){
            @SuppressLint("JavascriptInterface")
            @Override
            public void run() {
                ArrayList<BMCFragment> lst = BMCInit.getFragmentList();
                // Returns without doing anything when no fragment is registered, so calls made
                // before any screen exists are dropped.
                if( lst.size() < 1 ){
                    return;
                }
                BMCFragment targetFragment = lst.get( lst.size() - 1 );
                targetFragment.fWebView.loadUrl("javascript:"+jsSnippet);
            }
        });
    }
    public boolean isLocationEnabled() {
        // Both GPS and network providers must be on; if either is off the result is false,
        // whatever the permissions.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false){
            return false;
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false){
            return false;
        }
        boolean permissionOk = false;
        // Either fine or coarse permission is enough. Fine is checked first and coarse only when
        // fine is denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionOk = true;
        } else if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            permissionOk = true;
        }

        return permissionOk;
    }
    public boolean isOsPushOn() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before classes in secondary dex files are loaded on
        // devices without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        /* 初期共通設定 */

        /* ↓↓↓ 設定項目 ↓↓↓ */
        BIZMOB_FRAMEWORK_VERSION = 301702021522L;

        useIntroBg = false;
        encryptDeviceId = true;
        useAndbzDeviceId = true;

        AppConfig.checkRooted = false; // ルート化の有無チェック
        AppConfig.checkAppHashKey = false; // HashKeyの有無のチェック

        /* ↑↑↑ 設定項目 ↑↑↑ */
        URI_PREFIX = "/data/data/" + getPackageName() + "/";
        URI_LOCALFILE = getPackageName() + ".provider";
        // The build mode is the last segment of the package name: "a.b.c.dev" gives "dev", while
        // "a.b.c" gives "c" and falls to "release".
        String[] splitSource = getPackageName().split("\\.");
        String buildMode = splitSource[splitSource.length - 1];
        if (buildMode.equals("dev")) {
            config.AppConfig.useEncryptedFStorage = false;
            buildMode = "dev";
        } else {
            config.AppConfig.useEncryptedFStorage = false;
            buildMode = "release";
        }
        /* ↓↓↓ 設定項目 ↓↓↓ */
        BUILD_MODE = buildMode;
        CONFIG_VERSION = 1;

        LAUNCHER_ACTIVITY = SlideFragmentActivity.class;
        LAUNCHER_FRAGMENT = LauncherFragment.class;
        PUSH_ACTIVITY = com.galvetia.bizmob.view.DummyActivity.class;
        MAIN_FRAGMENT = MainFragment.class;

        BMCLocalFileProvider.setProviderPath(URI_PREFIX);
        BMCLocalFileProvider.setProviderName(URI_LOCALFILE);
        ImageUtil.ROOT_PATH = URI_PREFIX;
        logFilePath = getFilesDir() +"/crash_logs/";
        CrashHandler.projectCode = "BASE35";
        CrashHandler.companyCode = "MOBILECNC";
        CrashHandler.init( this );

        super.onCreate();

        // Braze SDK 初期化　
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener(true, true));


        // The contents mode setting must be a numeric string, or parseInt throws
        // NumberFormatException during startup.
        ImageWrapper.setMode(Integer.parseInt(BMCManager.getInstance().getSetting().getContentsMode()));

        // 로거기록여부에 대한 세팅값을 가져옴.
        Logger.setDefaultLogLevel();

        // Any download directory left from an earlier run is deleted just after its path is set,
        // so each launch starts with it empty.
        AbstractDownloadService.setDownloadPath(URI_PREFIX + Def.ROOT_DOWNLOAD_DIR);

        String targetDir = URI_PREFIX + Def.ROOT_DOWNLOAD_DIR;
        File f = new File(targetDir);
        if (f.exists()) {
            FileUtil.delete(f);
            Logger.d("Init", "delete : " + URI_PREFIX + Def.ROOT_DOWNLOAD_DIR);
        }


        // 앱내 기기언어 설정
        /* ↓↓↓ 설정항목 ↓↓↓ */

        // 시스템언어로 설정하는 경우 : "" (빈값)
        // 한국어로 강제 설정하는 경우 : ko
        // 일본어로 강제 설정하는 경우 : ja
        // 기타등등...
        initDefLocale("ja");

        /* ↑↑↑ 설정항목 ↑↑↑ */
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // OS8버전이상 채널생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from Android O, hence the SDK check. The id must
            // match the one that MyFirebaseMessagingService posts with.
            String channelId = MyFirebaseMessagingService.getChannelId();
            String channelName = MyFirebaseMessagingService.getChannelName(); // 채널의 이름
            String description = MyFirebaseMessagingService.getChannelDescription();
            // IMPORTANCE_HIGH lets push notifications appear as heads-up alerts with sound.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableLights(true); // 노티피케이션 발생시 LED를 점등할지 설정
            channel.enableVibration(true); // 진동 사용여부
            channel.setLightColor(MyFirebaseMessagingService.getLightColor()); // LED 색상
            channel.setVibrationPattern(MyFirebaseMessagingService.getVibrartionPattern()); // 진동패턴.
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

    }
    @SuppressLint("MissingPermission")
    public void sendLocationToBraze(){
        SharedPreferences sPref = BMCInit.context.getSharedPreferences( "BrazeLocationPref", Context.MODE_PRIVATE );
        // allow_flag defaults to 0, so location is sent only after something has stored 1 under
        // that key.
        int locationCustomAttribInt = sPref.getInt("allow_flag", 0);

        boolean locationOkFlag = isLocationEnabled();
        // Starts a request only when the user opted in, location is usable and no request is
        // pending; otherwise it only updates the consent attribute.
        if(locationCustomAttribInt==1 && locationOkFlag && locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    brazeSetLastKnownLocation( BMCInit.context, location );
                    // The listener removes itself after the first fix, so the request is one-shot.
                    // Clearing the field lets a later call start a new one.
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                    // Milliseconds are divided down to whole seconds, for example 5,999 ms becomes
                    // 5.
                    long unixTimeS = System.currentTimeMillis() / 1000L;
                    BMCInit.context.getSharedPreferences( "BrazeLocationPref", Context.MODE_PRIVATE ).edit().putLong("last_sent_timeserial",unixTimeS).commit();
                    // 位置情報取得OS同意
                    brazeSetCustomUserAttribute(BMCInit.context, "位置情報取得OS同意","OK");
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // This overload of requestLocationUpdates delivers callbacks on the calling thread's
            // Looper, so it is called on the main thread, which has one.
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    // Both providers share one listener with a 100 ms interval and no minimum
                    // distance. Whichever reports first wins, and the removeUpdates call then
                    // cancels both.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0, locationListener);
                }
            });
        }
        else{
            // Reports OK whenever location is usable, even if the user did not opt in or a request
            // is already pending.
            brazeSetCustomUserAttribute(BMCInit.context, "位置情報取得OS同意",(locationOkFlag==true)?"OK":"NG");

        }
    }
    public void syncOsPushStatusIfLoggedin(){
        // Runs through execJsOnWebview, so it does nothing when no fragment is shown. It passes
        // the stored "user" value to the PUSH_NOTIFICATION plugin with a 15 wait time and an empty
        // callback.
        execJsOnWebview("bizMOB.Util.callPlugIn(\"PUSH_NOTIFICATION\", {type : \"sync_allow_flag\",recv_prm : bizMOB.Storage.get({_sKey : \"user\"}),progress : false,wait_time : 15,"
            + "callback : function(res) {}"
            +"});");
    }
}
