/*
 * Singleton that holds the app environment for the analytics module. init stores the Context and
 * its ApplicationInfo, checks whether this is a new install, resolves the unique key and starts
 * DcAgent with fixed source, platform and server node. The other helpers read the app label, icon,
 * version name, manifest meta-data and the debuggable flag through PackageManager. getAndroidApp
 * and isDebugMode depend on init having stored ApplicationInfo.
 */
package com.obdenix.dc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.happyelements.gsp.android.utils.GspException;

public class GspEnvironment {

    /**
     * Each module constant carries a string identical to its own name, which getValue returns.
     */
    public enum GspModuleId {
        AD("AD"),

        /**
         * Data Collection,数据收集
         */
        DC("DC"),
        /**
         * 支付模块，
         */
        PAYMENT("PAYMENT"),
        /**
         * 通知
         */
        NOTIFICATION("NOTIFICATION"),
        /**
         * 客户支持
         */
        CUSTOMERSUPPORT("CUSTOMERSUPPORT");

        /**
         * 定义模块的编号
         */
        private final String value;

        /**
         * 构造子用于给枚举常量附加属性值
         *
         * @param value  模块的编号
         */
        private GspModuleId(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * 日志标签
     */
    private final static String LOG_TAG = "DcAgent-" + GspEnvironment.class.getName();

    /**
     * Eagerly created; the private constructor leaves getInstance as the only access.
     */
    private static GspEnvironment instance = new GspEnvironment();
    private ApplicationInfo androidApp = null;
    private Context androidContext = null;

    private GspEnvironment() {
    }

    /**
     * 执行模式
     */
    public static boolean DEBUG = false;

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setDebug(boolean DEBUG) {
        GspEnvironment.DEBUG = DEBUG;
    }

    public String getAppName(Context cxt) {
        PackageManager packageManager = cxt.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(cxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = packageManager.getApplicationLabel(packInfo.applicationInfo).toString();
        return title;
    }

    public int getIcon(Context cxt) {
        return cxt.getApplicationInfo().icon;
    }

    /**
     * Rejects null or empty ids with GspException. A stored id becomes the _user_id of every later
     * DcAgent event.
     */
    public void setGameUserId(String gameUserId) throws GspException {
        //判空
        if (gameUserId == null || "".equals(gameUserId)) {
            throw new GspException("the input param gameUserId is null");
        }
        Log.i(LOG_TAG, "game userId set to: " + gameUserId);
        GspMetaHive.getInstance().setGameUserId(gameUserId);
    }

    public GspMetaHive getGspMetaHive() {
        return GspMetaHive.getInstance();
    }

    /**
     * 得到环境服务的实例
     * @return 环境服务实例
     */
    public static GspEnvironment getInstance() {
        return instance;
    }

    /**
     * A null context returns before anything is stored or started. isNewUser is read before
     * GspMetaInfo.init runs. Source "home", platform "googleplay" and node "US" are fixed here. A
     * null or blank key is replaced by the manifest meta-data value named "uniqeKey". All
     * exceptions are caught and logged, so init itself never throws.
     */
    public void init(Context context, String uniqeKey) {
        try {
            Log.d(LOG_TAG, ">>>>> Begin init Gsp Service >>>>>");

            // Check Android Context
            if (context == null) {
                return;
            }
            boolean isNewUser = isNewUser(context);
            GspMetaInfo.init(context);
            this.androidContext = context;
            this.androidApp = context.getApplicationInfo();

            String user_src = "home";
            String platform = "googleplay";
            String dcServerNode = "US";
            if (uniqeKey == null || uniqeKey.trim().length() <=0 ) {
                uniqeKey = getConfigByName("uniqeKey", context);
            }
            DcAgent.getInstance().dcStart(context,
                    uniqeKey, platform, dcServerNode, user_src, isNewUser);
        } catch (GspException ex) {
            Log.e("DcAgent-GSPenvironment.init", ex.getMessage());
        } catch (Exception ex) {
            Log.e("DcAgent-GSPenvironment.init", ex.getMessage());
        }
    }

    /**
     * Counts as a new user unless the private SharedPreferences file named after the package plus
     * ".InstallInfo" holds a non-blank string under the InstallKey name. For package a.b, the file
     * is a.b.InstallInfo.
     */
    public boolean isNewUser(Context context) {
        String packageName = context.getPackageName();
        String localFile = packageName + ".InstallInfo";
        GspLocalSetting.KEY stringKey = GspLocalSetting.KEY.InstallKey;
        SharedPreferences preferences = context.getSharedPreferences(
                localFile, Context.MODE_PRIVATE);
        String installKey = preferences.getString(stringKey.toString(), null);

        if (installKey != null && installKey.trim().length() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the string meta-data value for name, or null when the key is absent. An unknown
     * package is rethrown as GspException. Any other failure, such as a missing meta-data bundle,
     * is only logged and the initial value is returned.
     */
    public String getConfigByName(String name, Context context) throws GspException {
        String value = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new GspException("读取配置文件失败,name:" + name, e);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "读取配置文件失败,exception:" + ex.getMessage());
        }
        return value;
    }

    /**
     * True only when the ApplicationInfo stored by init has FLAG_DEBUGGABLE. Before init,
     * getAndroidApp throws GspException, which is caught, so the result is false.
     */
    public static boolean isDebugMode() {
        try {
            if ((instance.getAndroidApp().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
            return false;
        } catch (GspException gex) {
            // ignore the exception then sign the env as normal env
        }
        return false;
    }

    /**
     * 返回Android程序的上下文
     * @return Android程序的上下文
     */
    public Context getAndroidContext() {
        return this.androidContext;
    }

    /**
     * 返回Android程序上下文中的ApplicationInfo
     * @return Android程序上下文中的ApplicationInfo
     * @throws GspException ApplicationInfo为null的异常
     */
    public ApplicationInfo getAndroidApp() throws GspException {
        //判null
        if (instance.androidApp == null) { throw new GspException("androidApp is null,please use GspEnvironment.initGSP() to initialize ."); }
        return instance.androidApp;
    }

    /**
     * Reads versionName of the app's own package. It returns an empty string when the name is null
     * or empty, and when an exception has been logged. DcAgent.dc sends this as gameversion.
     */
    public static String  getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        return versionName;
    }
}
