/*
 * Holds the game's user id in one process-wide instance; it is null until set, and volatile makes
 * a set value visible to other threads.
 */
package com.obdenix.dc;

public class GspMetaHive {
    private static GspMetaHive instance = new GspMetaHive();
    private volatile String gameUserId = null;

    public static GspMetaHive getInstance() {
        return instance;
    }

    private GspMetaHive() {
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }
}
