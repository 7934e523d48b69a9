/*
 * Builds analytics events as flat string maps, turns them into JSON strings and hands them to a
 * queue that two background daemon threads drain. dcStart must run first: it stores the unique
 * key, platform and collector URL in Config and starts both threads. Without a non-empty key, dc
 * drops every event. Each event method fills its own fields and calls dc, which adds shared
 * device, time and attach fields and passes the map to send. send pushes the JSON to DataQueue and
 * signals msgEvent so the send thread uploads through DataSender, while the other thread flushes
 * the queue to file every five seconds.
 */
package com.obdenix.dc;

import android.content.Context;
import android.util.Log;

import com.happyelements.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DcAgent {
    /**
     * 用户性别
     */
    public static enum UserSex {
        MALE, FEMALE, UNKNOWN
    }

    /**
     * 用户激活类型
     */
    public static enum UserActiveCategory {
        FIRST_OPEN, MARKET
    }

    /**
     * 游戏更新种类
     */
    public static enum GameUpdateCategory {
        START, END
    }

    /**
     * Lock and wake-up signal shared by send and the send thread. Because the thread checks
     * hasNewData before waiting, a notify that arrives while it is busy or not yet waiting is not
     * lost.
     */
    private static Object msgEvent = new Object();
    /**
     * Set under msgEvent by send and cleared by the send thread, so several events pushed before
     * the thread wakes collapse into one wake-up and one DataSender pass.
     */
    private static boolean hasNewData = false;
    /**
     * Eagerly created singleton; with the private constructor, getInstance is the only way to
     * reach it.
     */
    private static DcAgent instance = new DcAgent();

    public static DcAgent getInstance() {
        return instance;
    }

    private DcAgent() {
    }

    /**
     * The threads are started only while their static fields are still null, so a second dcStart
     * call updates Config but adds no threads. The threads keep the context from the first call.
     * After starting them, it logs a new-user event when isNewUser is set, then always logs an
     * active-user event with age 0, sex code 0 (MALE) and level 0.
     */
    public void dcStart(final Context context, final String uniqueKey,
            final String platform, final String dcServerNode, final String user_src, final boolean isNewUser) {
        Config.setUniqueKey(uniqueKey);
        Config.setPlatform(platform);
        String dcUrl = null;
        // dcServerNode is matched case-insensitively and must not be null, since equalsIgnoreCase
        // is called on it; any unmatched value falls back to the same URL as "US".
        if (dcServerNode.equalsIgnoreCase("US")) {
            dcUrl = "http://log.dc.us.example/restapi.php";
        } else if (dcServerNode.equalsIgnoreCase("QQ")) {
            dcUrl = "http://d.qq-app.example/restapi.php";
        } else if (dcServerNode.equalsIgnoreCase("CN")) {
            dcUrl = "http://log.dc.cn.example/restapi.php";
        } else if (dcServerNode.equalsIgnoreCase("TW")) {
            dcUrl = "http://tw.dclog.example/restapi.php";
        } else if (dcServerNode.equalsIgnoreCase("QA1")) {
            dcUrl = "http://da.qa.example/restapi.php";
        } else if (dcServerNode.equalsIgnoreCase("QA2")) {
            dcUrl = "http://203.0.113.73/restapi.php";
        } else {
            dcUrl = "http://log.dc.us.example/restapi.php";
        }
        Config.setURL(dcUrl);

        if (sendThread == null) {
            sendThread = new Thread(new Runnable() {
                @SuppressWarnings("static-access")
                public void run() {
                    while (true) {
                        try {
                            synchronized (msgEvent) {
                                // The loop guards against spurious wake-ups. The flag is cleared
                                // inside the lock before sending, so an event pushed during the
                                // upload sets it again and causes another pass.
                                while (!hasNewData) {
                                    msgEvent.wait();
                                }
                                hasNewData = false;
                            }
                        } catch (Exception ex) {
                        }
                        // With a null context the signal is consumed but nothing is sent.
                        // Otherwise it polls connectivity once per second; an exception while
                        // waiting ends the wait early and the send is still attempted.
                        if (context != null) {
                            // 等待直到网络连接可用
                            try {
                                while (!NetworkUtils.isConnect(context)) {
                                    Thread.sleep(1000);
                                }
                            } catch (Exception ex) {
                            }
                            DataSender.sendDataToServer(context);
                        }
                    }
                }
            });
            // As a daemon, this thread does not keep the process alive once only daemon threads
            // remain.
            sendThread.setDaemon(true);
            sendThread.start();
        }

        if (persistentThread == null) {
            persistentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        try {
                            // Sleeping before flushing means the first flush runs five seconds
                            // after start; a failed flush is logged and the loop keeps going.
                            Thread.sleep(5000);
                            DataQueue.getInstance(context).flushToFile();
                        } catch (Exception ex) {
                            Log.e("persistentThread", "持久化数据失败" + ":" + ex.toString());
                        }
                    }
                }
            });
            persistentThread.setDaemon(true);
            persistentThread.start();
        }

        if (isNewUser) {
            dcNewUserStr_1(context, user_src, null);
        }
        Log.i("persistentThread", "persistentThread started!");

        dcActiveUser_2(context, user_src, 0, 0, 0, null);
    }

    /**
     * Runs at most once per install. The value stored in GspLocalSetting under dc_user_activate_11
     * is checked first, and any value other than the empty string skips the event. It is set to
     * "true" only after dc returns, so an exception inside dc leaves the flag unset and allows a
     * retry. src is sent only for MARKET.
     */
    public static void dcUserActivate_11(Context context, final UserActiveCategory uaCategory, final String src,
            final AttachParameter attachParam) {
        final String dcUserActivate = GspLocalSetting.getInstance().getStringValueByKey(context,
                GspLocalSetting.KEY.dc_user_activate_11);
        if (!dcUserActivate.equals("")) {
            return;
        }

        final Map<String, String> open = new HashMap<String, String>();
        String category = "";
        if (uaCategory == UserActiveCategory.FIRST_OPEN) {
            category = "first_open";
        } else if (uaCategory == UserActiveCategory.MARKET) {
            category = "market";
        }

        open.put("category", category);
        open.put("install_key", GspMetaInfo.getInstallKey());
        if (uaCategory == UserActiveCategory.MARKET) {
            open.put("src", src);
        }

        // For language "en" and country "US", lang becomes "en_US".
        open.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        open.put("mac", GspMetaInfo.getMacAddress());

        final String equipment = getEquipment();
        open.put("equipment", equipment);
        open.put("serial_number", GspMetaInfo.getSerialNumber());
        open.put("android_id", GspMetaInfo.getUdid());
        open.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");

        dc(context, "11", open, attachParam);
        GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11, "true");
    }

    /**
     * Maps the integer form to the enum (0 to FIRST_OPEN, 1 to MARKET); any other value is logged
     * and the event is dropped. attach_param is parsed first, and a JSONException also drops the
     * event.
     */
    public static void dcUserActivate_11(Context context, int ua_category, String src, String attach_param) {
        UserActiveCategory uaCategory;
        if (ua_category == 0) {
            uaCategory = UserActiveCategory.FIRST_OPEN;
        } else if (ua_category == 1) {
            uaCategory = UserActiveCategory.MARKET;
        } else {
            Log.e("dcUserActivate_11", "uaCategory=" + ua_category + ",undefine.");
            return;
        }
        AttachParameter attachParam = null;
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserActivate_11(context, uaCategory, src, attachParam);
    }

    /**
     * ②用户激活2 用户激活-dc-2
     *
     * @param src 用户来源
     * @param age 用户年龄
     * @param user_sex 用户性别
     * @param level 当前等级
     * @param attach_param 可选；如：{"partition":"1","server":"2","role_id":"3"}
     */
    public static void dcActiveUser_2(Context context, final String src, final int age, final int user_sex,
            final int level, final String attach_param) {
        // Maps 0, 1 and 2 to MALE, FEMALE and UNKNOWN; any other code is logged and nothing is
        // sent.
        UserSex userSex;
        if (user_sex == 0) {
            userSex = UserSex.MALE;
        } else if (user_sex == 1) {
            userSex = UserSex.FEMALE;
        } else if (user_sex == 2) {
            userSex = UserSex.UNKNOWN;
        } else {
            Log.e("dcActiveUser_2", "user_sex=" + user_sex + ",undefine.");
            return;
        }
        AttachParameter attachParam = null;
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcActiveUser_2(context, src, age, userSex, level, attachParam);
    }

    /**
     * Sent as event type "2". The sex is written as "M", "F" or "U", and a null user_sex leaves it
     * as an empty string.
     */
    public static void dcActiveUser_2(Context context, final String src, final int age, final UserSex user_sex,
            final int level, final AttachParameter attachParam) {
        final Map<String, String> open = new HashMap<String, String>();
        open.put("install_key", GspMetaInfo.getInstallKey());
        open.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        open.put("src", src);
        open.put("age", String.valueOf(age));

        String sex = "";

        if (user_sex == UserSex.MALE) {
            sex = "M";
        } else if (user_sex == UserSex.FEMALE) {
            sex = "F";
        } else if (user_sex == UserSex.UNKNOWN) {
            sex = "U";
        }

        open.put("sex", sex);
        open.put("mac", GspMetaInfo.getMacAddress());
        open.put("clientpixel", GspMetaInfo.getResolution());
        open.put("clientsize", GspMetaInfo.getClientsize());

        open.put("networktype", NetworkUtils.getNetworkType(context));

        open.put("serial_number", GspMetaInfo.getSerialNumber());
        open.put("android_id", GspMetaInfo.getUdid());
        open.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");

        open.put("level", String.valueOf(level));

        dc(context, "2", open, attachParam);
    }

    /**
     * ①新用户
     *
     * @param src 用户来源
     * @param attach_param 可选；如：{"partition":"1","server":"2","role_id":"3"}
     */
    public static void dcNewUserStr_1(Context context, final String src, final String attach_param) {
        // A parse failure of attach_param is logged and the new-user event is not sent.
        AttachParameter attachParam = null;
        try {
            attachParam = AttachParameter.objectFromJson(attach_param);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcNewUser_1(context, src, attachParam);
    }

    /**
     * Sent as event type "1". It reuses the device fields of the activation events but has no age,
     * sex or level.
     */
    public static void dcNewUser_1(Context context, final String src, final AttachParameter attachParam) {
        final Map<String, String> open = new HashMap<String, String>();
        open.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        open.put("src", src);

        open.put("install_key", GspMetaInfo.getInstallKey());
        open.put("mac", GspMetaInfo.getMacAddress());
        open.put("clientpixel", GspMetaInfo.getResolution());
        open.put("clientsize", GspMetaInfo.getClientsize());

        final String equipment = getEquipment();
        open.put("equipment", equipment);
        open.put("networktype", NetworkUtils.getNetworkType(context));

        open.put("serial_number", GspMetaInfo.getSerialNumber());
        open.put("android_id", GspMetaInfo.getUdid());

        dc(context, "1", open, attachParam);
    }

    /**
     * Shared path for every event type. It adds the common fields into otherParams in place, so
     * the caller's map is modified. It returns without queueing when Config holds an empty unique
     * key, which is the state before dcStart. _user_id and _ac_type are put last, so they override
     * any same-named entry set earlier.
     */
    public static void dc(Context context, String _ac_type, Map<String, String> otherParams,
            AttachParameter attachParam) {
        if (Config.getUniqueKey().equals("")) {
            return;
        }
        otherParams.put("time", GspMetaInfo.getBeijingTimeStr());
        final String time_zone = Integer.toString(GspMetaInfo.getTimeZone());
        otherParams.put("time_zone", time_zone);
        // 这里要取得location
        otherParams.put("location", GspMetaInfo.getCountry());
        otherParams.put("gameversion", GspEnvironment.getAppVersionName(context));
        otherParams.put("udid", GspMetaInfo.getUdid());
        otherParams.put("clienttype", GspMetaInfo.getDeviceModel());
        otherParams.put("clientversion", GspMetaInfo.getOsVersion());
        otherParams.put("platform", Config.getPlatform());
        otherParams.put("dcsdkver", "1.0.0");

        handleParams(otherParams, attachParam);

        // The user id comes from GspMetaHive, where GspEnvironment.setGameUserId stores it; if
        // none was set, the fixed value "123456" is sent.
        String gameUserId = GspMetaHive.getInstance().getGameUserId();
        if (gameUserId == null) {
            gameUserId = "123456";
        }

        otherParams.put("_user_id", gameUserId);
        otherParams.put("_ac_type", _ac_type);
        send(context, otherParams);
    }

    /**
     * Each entry is copied into the JSONObject separately, so a failing put only loses that key. A
     * null context or map drops the event. The JSON string is pushed onto the queue before the
     * flag is set, so the woken thread finds the data already there.
     */
    private static void send(Context context, Map<String, String> params) {
        if (context == null || params == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        for (String key : params.keySet()) {
            try {
                obj.put(key, params.get(key));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // 将消息放入队列中
        DataQueue.getInstance(context).push(obj.toString());
        // 发送信号，通知wait的发送消息线程启动
        synchronized (msgEvent) {
            hasNewData = true;
            msgEvent.notify();
        }
    }

    private static Thread sendThread = null;
    private static Thread persistentThread = null;

    /**
     * Only non-null attach values are copied, so partition, server or role_id are left out
     * entirely rather than sent as null.
     */
    private static void handleParams(Map<String, String> dcInfo, AttachParameter attachParam) {
        if (attachParam == null) {
            return;
        }

        // 过滤空值
        if (attachParam.getPartition() != null) {
            dcInfo.put("partition", attachParam.getPartition());
        }

        if (attachParam.getServer() != null) {
            dcInfo.put("server", attachParam.getServer());
        }

        if (attachParam.getRole_id() != null) {
            dcInfo.put("role_id", attachParam.getRole_id());
        }
    }

    /**
     * Returns "crack" when GspMetaInfo.isJailbreak() reports true, otherwise "nocrack".
     */
    private static String getEquipment() {
        return GspMetaInfo.isJailbreak() ? "crack" : "nocrack";
    }

}
