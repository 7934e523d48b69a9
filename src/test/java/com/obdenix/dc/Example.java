/*
 * Plays a host game end to end under Robolectric: it marks the network as connected Wi-Fi so the
 * agent will send, starts the library with a key, sets a user id and reports an activation with
 * attach fields. ShadowLog.stream sends the library's Log output, such as DataSender's send
 * errors, to standard out. The sleeps give the agent's background sending time to finish before
 * the test ends.
 */
package com.obdenix.dc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host game's part, under Robolectric: starts the library and sends a few events.
 * Run it as the README says, with stubs/DcServer.java up.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        GspEnvironment.getInstance().init(context, "example-game-key");
        Thread.sleep(1000);
        GspEnvironment.getInstance().setGameUserId("player-42");
        // Code 0 is the first-open activation, which is expected to go out only once per install.
        DcAgent.dcUserActivate_11(context, 0, "home", "{\"partition\":\"1\",\"server\":\"s7\",\"role_id\":\"r9\"}");
        Thread.sleep(2000);
    }
}
