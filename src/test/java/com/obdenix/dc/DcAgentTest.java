/*
 * Drives the agent as a game would, through GspEnvironment and DcAgent, and checks what a local
 * HttpServer receives. setUp starts that server once and re-runs init with the test key before
 * each test; sent and await pick received events by one field's value, and awaitIdle waits out the
 * start's events. Because events reach the server in the order they were queued, a test can show
 * that something was never sent by first awaiting a later marker event and then finding no match.
 * The last tests reach into DataQueue and DcAgent's private fields to test persistence and the
 * sender's wait.
 */
package com.obdenix.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.happyelements.gsp.android.utils.GspException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * From a game's calls to the events that reach a server on 127.0.0.1, which the JVM's proxy
 * setting puts in place of every node. The agent's threads and singletons live on from test to test:
 * each test finds its own events by a value of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DcAgentTest {
    /**
     * Static so it outlives the per-test instances JUnit creates; the null check makes setUp build
     * it and set the proxy only once per JVM.
     */
    private static HttpServer server;
    /**
     * The handler thread appends while the test thread iterates in sent; a CopyOnWriteArrayList
     * gives each iteration a snapshot, with no ConcurrentModificationException.
     */
    private static final List<String> received = new CopyOnWriteArrayList<String>();
    /**
     * Read by the server's handler thread, hence volatile; setUp resets it to 200 so a test that
     * sets 500 cannot pass it on to the next test.
     */
    private static volatile int status = 200;
    private Context context;

    @Before
    public void setUp() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back below for the proxy
            // setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // On a failing status the body is dropped, so received holds only what the agent
                // could count as delivered.
                if (status == 200) {
                    // Bodies carry one event a line, and split drops trailing empty strings, so a
                    // body of two lines that each end in a newline gives two entries, not three.
                    received.addAll(Arrays.asList(body.split("\n")));
                }
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            // HttpURLConnection routes plain-HTTP requests through http.proxyHost and
            // http.proxyPort, so whatever node URL Config holds, the request lands here, and the
            // context at / takes every path.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        status = 200;
        context = RuntimeEnvironment.getApplication();
        // Re-run before every test so that a test that changed the key, as keyComesFromMetaData
        // does, leaves the next one with test-key again.
        GspEnvironment.getInstance().init(context, "test-key");
    }

    /**
     * Parses every received line; optString gives an empty string for a missing field, so passing
     * an empty value would also match events without the field.
     */
    private List<JSONObject> sent(String field, String value) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String line : received) {
            JSONObject event = new JSONObject(line);
            if (value.equals(event.optString(field))) {
                events.add(event);
            }
        }
        return events;
    }

    private JSONObject await(String field, String value) throws Exception {
        // Polls 100 times at 100 ms, about 10 seconds in all, before failing.
        for (int i = 0; i < 100; i++) {
            List<JSONObject> events = sent(field, value);
            if (!events.isEmpty()) {
                return events.get(0);
            }
            Thread.sleep(100);
        }
        // fail throws AssertionError, so the return is never reached, but the method still needs
        // one because fail is declared as an ordinary void method.
        fail("no event with " + field + "=" + value);
        return null;
    }

    /** Lets the start's events go out, so that the send thread waits for the next signal. */
    private void awaitIdle() throws Exception {
        await("install_key", GspMetaInfo.getInstallKey());
        // The 300 ms is a fixed allowance, not a check of the thread's state.
        Thread.sleep(300);
    }

    @Test
    public void startQueuesNewUserOnlyOnFirstStart() throws Exception {
        String installKey = GspMetaInfo.getInstallKey();
        // The first start's event for this install is expected to be a new user, type 1, and
        // afterwards the install no longer counts as new.
        assertEquals("1", await("install_key", installKey).getString("_ac_type"));
        assertFalse(GspEnvironment.getInstance().isNewUser(context));

        GspEnvironment.getInstance().init(context, "test-key");
        DcAgent.dcActiveUser_2(context, "second-start", 0, 0, 0, null);
        // Awaiting this event first means every event queued before it has already arrived, since
        // the sender posts the queue oldest first.
        await("src", "second-start");
        int[] byType = new int[3];
        for (JSONObject event : sent("install_key", installKey)) {
            // _ac_type indexes the array directly, so an event of type 3 or more under this
            // install key would throw ArrayIndexOutOfBoundsException here.
            byType[event.getInt("_ac_type")]++;
        }
        assertEquals(1, byType[1]);
        assertEquals(3, byType[2]);
    }

    @Test
    public void keyComesFromMetaDataAndNoKeySendsNothing() throws Exception {
        // With an empty key nothing may be sent; the check at the end comes after meta-key has
        // arrived, so a no-key event, had it been queued first, would already be there.
        GspEnvironment.getInstance().init(context, "");
        DcAgent.dcActiveUser_2(context, "no-key", 0, 0, 0, null);

        Bundle metaData = new Bundle();
        metaData.putString("uniqeKey", "meta-key");
        // Robolectric's shadow package manager lets the test plant meta-data in the app's
        // ApplicationInfo; the key is spelled uniqeKey, as getConfigByName is asked for below.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        // A key of one space is expected to fall back to the meta-data value, as the next
        // assertion shows.
        GspEnvironment.getInstance().init(context, " ");
        assertEquals("meta-key", GspEnvironment.getInstance().getConfigByName("uniqeKey", context));
        DcAgent.dcActiveUser_2(context, "meta-key", 0, 0, 0, null);
        await("src", "meta-key");
        assertTrue(sent("src", "no-key").isEmpty());
    }

    @Test
    public void nodePicksItsUrl() {
        // EU is expected to map to the same URL as us.
        String[][] nodes = { { "us", "http://log.dc.us.example/restapi.php" },
                { "QQ", "http://d.qq-app.example/restapi.php" }, { "CN", "http://log.dc.cn.example/restapi.php" },
                { "TW", "http://tw.dclog.example/restapi.php" }, { "QA1", "http://da.qa.example/restapi.php" },
                { "QA2", "http://203.0.113.73/restapi.php" }, { "EU", "http://log.dc.us.example/restapi.php" } };
        for (String[] node : nodes) {
            DcAgent.getInstance().dcStart(context, "test-key", "googleplay", node[0], "home", false);
            // Read straight after the call, so dcStart must set the URL before it returns.
            assertEquals(node[1], Config.getURL());
        }
    }

    @Test
    public void newUserCarriesAttachFields() throws Exception {
        // The three attach fields are expected as top-level fields of the new-user event, type 1.
        DcAgent.dcNewUserStr_1(context, "new-user", "{\"partition\":\"p1\",\"server\":\"s1\",\"role_id\":\"r1\"}");
        JSONObject event = await("src", "new-user");
        assertEquals("1", event.getString("_ac_type"));
        assertEquals("p1", event.getString("partition"));
        assertEquals("s1", event.getString("server"));
        assertEquals("r1", event.getString("role_id"));
    }

    @Test
    public void activeUserSexCodes() throws Exception {
        // Counting down sends sex-3 first: once sex-0, the last, has arrived, a sex-3 event would
        // have arrived too, so its absence shows that code 3 is rejected.
        for (int code = 3; code >= 0; code--) {
            DcAgent.dcActiveUser_2(context, "sex-" + code, 20, code, 5, null);
        }
        assertEquals("M", await("src", "sex-0").getString("sex"));
        assertEquals("F", await("src", "sex-1").getString("sex"));
        JSONObject unknown = await("src", "sex-2");
        assertEquals("U", unknown.getString("sex"));
        assertEquals("2", unknown.getString("_ac_type"));
        assertTrue(sent("src", "sex-3").isEmpty());
    }

    @Test
    public void userActivateOncePerInstall() throws Exception {
        // Only the first activation per install is expected to go out; code 0 gives category
        // first_open with no src field, and after-activate, sent later, proves that second-src was
        // never queued before it.
        DcAgent.dcUserActivate_11(context, 0, "first-src", null);
        DcAgent.dcUserActivate_11(context, 1, "second-src", null);
        DcAgent.dcActiveUser_2(context, "after-activate", 0, 0, 0, null);
        JSONObject event = await("category", "first_open");
        assertEquals("11", event.getString("_ac_type"));
        assertFalse(event.has("src"));
        await("src", "after-activate");
        assertTrue(sent("src", "second-src").isEmpty());
    }

    @Test
    public void userActivateBadCodeSendsNothingThenMarketSendsSrc() throws Exception {
        // Code 2 is expected to be refused outright, while MARKET produces category market and
        // keeps the src.
        DcAgent.dcUserActivate_11(context, 2, "bad-code", null);
        DcAgent.dcUserActivate_11(context, DcAgent.UserActiveCategory.MARKET, "market-src", null);
        assertEquals("market", await("src", "market-src").getString("category"));
        assertTrue(sent("src", "bad-code").isEmpty());
    }

    @Test
    public void dcAddsCommonFieldsAndDropsMalformedAttach() throws Exception {
        // Robolectric's settings store serves this ANDROID_ID to GspMetaInfo.getUdid, and the
        // planted versionName is expected back as gameversion.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .versionName = "3.1";
        // A truncated object and a JSON array as attach text are both expected to drop the whole
        // event, not just its attach fields.
        DcAgent.dcNewUserStr_1(context, "malformed", "{\"partition\":");
        DcAgent.dcActiveUser_2(context, "malformed", 0, 0, 0, "[1]");
        Map<String, String> params = new HashMap<String, String>();
        params.put("src", "any-event");
        // The holder has only server set, and its null partition is expected to be left out of the
        // event rather than sent empty.
        DcAgent.dc(context, "99", params, AttachParameter.objectFromJson("{\"server\":\"s2\"}"));
        JSONObject event = await("src", "any-event");
        // Fields expected on every event; only their presence is checked, since their values
        // depend on time and device.
        for (String field : new String[] { "time", "time_zone", "location", "clienttype",
                "clientversion", "dcsdkver", "_user_id" }) {
            assertTrue(field, event.has(field));
        }
        assertEquals("device-1", event.getString("udid"));
        assertEquals("3.1", event.getString("gameversion"));
        assertEquals("googleplay", event.getString("platform"));
        assertEquals("99", event.getString("_ac_type"));
        assertEquals("s2", event.getString("server"));
        assertFalse(event.has("partition"));
        assertTrue(sent("src", "malformed").isEmpty());
    }

    @Test
    public void gameUserIdGoesOutAndEmptyIdThrows() throws Exception {
        // The id set here is expected in the _user_id field of later events.
        GspEnvironment.getInstance().setGameUserId("gamer-7");
        DcAgent.dcActiveUser_2(context, "with-user", 0, 0, 0, null);
        assertEquals("gamer-7", await("src", "with-user").getString("_user_id"));
        for (String id : new String[] { "", null }) {
            try {
                GspEnvironment.getInstance().setGameUserId(id);
                fail("no GspException for " + id);
            } catch (GspException expected) {
            }
        }
    }

    @Test
    public void failingServerKeepsEvents() throws Exception {
        // Starting from an idle sender, the post that while-failing triggers is the one that meets
        // the 500.
        awaitIdle();
        // With 500 the server records nothing and DataSender keeps the events in the queue.
        status = 500;
        DcAgent.dcActiveUser_2(context, "while-failing", 0, 0, 0, null);
        Thread.sleep(1000);
        // The src value is searched in peekAll's text, since events are queued as raw JSON lines.
        assertTrue(DataQueue.getInstance(context).peekAll().toString().contains("while-failing"));
        status = 200;
        // A new event triggers another send, which now carries the kept event along with it,
        // oldest first.
        DcAgent.dcActiveUser_2(context, "after-failing", 0, 0, 0, null);
        await("src", "after-failing");
        await("src", "while-failing");
    }

    @Test
    public void sendWaitsWhileOfflineAndMissesNoSignal() throws Exception {
        awaitIdle();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isConnect return false, which is expected to
        // hold the events back.
        shadowOf(cm).setActiveNetworkInfo(null);
        DcAgent.dcActiveUser_2(context, "while-offline", 0, 0, 0, null);
        Thread.sleep(1500);
        assertTrue(sent("src", "while-offline").isEmpty());
        // Reflection reaches DcAgent's private static monitor and send thread.
        Field msgEvent = DcAgent.class.getDeclaredField("msgEvent");
        Field sendThread = DcAgent.class.getDeclaredField("sendThread");
        msgEvent.setAccessible(true);
        sendThread.setAccessible(true);
        Thread sender = (Thread) sendThread.get(null);
        // once online the sender sends and stops short of its wait: the next event's signal comes before it waits
        synchronized (msgEvent.get(null)) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Loops with no time limit until the offline event has arrived and the sender is
            // BLOCKED on the held monitor.
            while (sent("src", "while-offline").isEmpty() || sender.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            DcAgent.dcActiveUser_2(context, "before-wait", 0, 0, 0, null);
        }
        // Once the block exits the sender goes on; before-wait arriving shows that the signal
        // raised while it was blocked was not lost.
        await("src", "before-wait");
    }

    @Test
    public void queueIsReadBackFromItsFile() throws Exception {
        // Built directly, not through getInstance, so this queue and the one built below share the
        // dc_queue file but nothing in memory.
        DataQueue queue = new DataQueue(context);
        queue.push("{\"n\":1}");
        queue.push("{\"n\":2}");
        queue.flushToFile();
        // The second queue's contents come only from the file, in the order written.
        assertEquals(Arrays.asList("{\"n\":1}", "{\"n\":2}"), new DataQueue(context).peekAll());
    }

    @Test
    public void appFactsAfterInit() throws Exception {
        GspEnvironment env = GspEnvironment.getInstance();
        assertSame(context, env.getAndroidContext());
        assertEquals(context.getPackageName(), env.getAndroidApp().packageName);
        // isDebugMode is expected to match the app's FLAG_DEBUGGABLE bit.
        assertEquals((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                GspEnvironment.isDebugMode());
        assertNotNull(env.getAppName(context));
    }
}
