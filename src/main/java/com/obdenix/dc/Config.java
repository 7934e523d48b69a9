/*
 * Holds the agent's settings as static, process-wide values; volatile makes a value set on one
 * thread visible to the others, such as DataSender reading the URL.
 */
package com.obdenix.dc;

/**
 * Settings that DcAgent.dcStart fills in: the game's unique key, its platform and the server URL.
 */
public class Config {
    private static volatile String uniqueKey = "";
    private static volatile String platform = "";
    private static volatile String url = "";

    public static String getUniqueKey() {
        return uniqueKey;
    }

    public static void setUniqueKey(String uniqueKey) {
        // Only the unique key turns null into an empty string, so getUniqueKey never returns null,
        // while platform and URL keep whatever is passed.
        Config.uniqueKey = uniqueKey == null ? "" : uniqueKey;
    }

    public static String getPlatform() {
        return platform;
    }

    public static void setPlatform(String platform) {
        Config.platform = platform;
    }

    public static String getURL() {
        return url;
    }

    public static void setURL(String url) {
        Config.url = url;
    }
}
