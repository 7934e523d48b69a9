/*
 * Gathers install and device facts for the events: a per-install key kept in GspLocalSetting,
 * locale, identifiers, emulator and root signs, screen size and time. init must run first, since
 * it stores the context that getMacAddress and getUdid read and sets the value getInstallKey
 * returns, null until then. The other getters read Build, Locale, TimeZone or the system display
 * metrics directly and need no init.
 */
package com.obdenix.dc;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about this install and device that the events carry.
 */
public class GspMetaInfo {
    /**
     * Before init this is null: getUdid then returns an empty string, and the NullPointerException
     * in getMacAddress is caught and also gives an empty string.
     */
    private static Context context = null;
    private static String installKey = null;

    /**
     * Makes the install key once per install and keeps it.
     */
    public static void init(Context context) {
        GspMetaInfo.context = context;
        GspLocalSetting setting = GspLocalSetting.getInstance();
        String key = setting.getStringValueByKey(context, GspLocalSetting.KEY.InstallKey);
        // An empty stored value means no key yet; the new random UUID is saved so every later
        // init, across restarts, reuses it until the app's data is cleared.
        if (key.equals("")) {
            key = UUID.randomUUID().toString();
            setting.setStringValueByKey(context, GspLocalSetting.KEY.InstallKey, key);
        }
        installKey = key;
    }

    public static String getInstallKey() {
        return installKey;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getMacAddress() {
        try {
            // The catch also covers a missing Wi-Fi service or null connection info, logging and
            // returning an empty string.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception ex) {
            Log.e("GspMetaInfo", "mac address: " + ex.toString());
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    public static String getUdid() {
        return context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAndroidEmulator() {
        // A name-based guess: true when any of these build strings carries a marker typical of
        // emulator images, such as a fingerprint starting with generic.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static boolean isJailbreak() {
        // True when the build is signed with test keys or an su binary exists at either of the two
        // system paths.
        return (Build.TAGS != null && Build.TAGS.contains("test-keys"))
                || new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    /**
     * @return width x height in pixels, as 1080x1920
     */
    public static String getResolution() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * @return the screen's diagonal in inches
     */
    public static String getClientsize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Pixels divided by dots per inch give inches per side; a 1080x1920 screen at 480 dpi both
        // ways is 2.25 by 4.0 inches, a diagonal of about 4.59, formatted as 4.6.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }

    public static String getBeijingTimeStr() {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; the zone is fixed at
        // GMT+8 whatever the device's own zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }

    /**
     * @return the device's offset from UTC in hours
     */
    public static int getTimeZone() {
        // Uses the offset in force now, daylight saving included, and integer division truncates
        // toward zero, so +5:30 gives 5 and -3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
