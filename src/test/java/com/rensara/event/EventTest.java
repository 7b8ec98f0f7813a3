/*
 * Tests event uploads against the local event server: single events signed with an md5 sign,
 * events kept in preferences while the server is down and later sent in one batch, tracking
 * uploads and purchase reports, and the JSON parsing and building helpers. LocalServers records
 * every request; await polls those records by path until an exact count is reached, and awaitStore
 * polls the size of a preference file that holds events waiting for upload. The @Before starts the
 * servers and clears old requests, and tests stop and start them to make uploads fail and then
 * succeed.
 */
package com.rensara.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rensara.sdk.mgr.EGPayMgr;
import com.rensara.sdk.mgr.NetWorkMgr;
import com.rensara.utils.EGPreference;
import com.rensara.xiawuyu.AppHost;
import com.rensara.xiawuyu.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import servers.EventServer;
import servers.LocalServers;

/** Event tracking against the event server replacement. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serversUp() throws Exception {
        LocalServers.start();
        // Clears requests left from earlier tests so the counts in await see only this test's
        // posts.
        LocalServers.events.requests.clear();
    }

    @After
    public void closeActivity() {
        AppHost.close();
    }

    private static List<EventServer.Request> await(String path, int count) throws InterruptedException {
        // Waits up to 200 rounds of 25 ms, about five seconds; the assertion needs the count to
        // match exactly, so extra posts fail too.
        for (int i = 0; i < 200 && LocalServers.events.requestsTo(path).size() < count; i++) {
            Thread.sleep(25);
        }
        assertEquals(path, count, LocalServers.events.requestsTo(path).size());
        return LocalServers.events.requestsTo(path);
    }

    private void awaitStore(String file, int size) throws InterruptedException {
        // Compares with != so that waiting for 0 works as well, as it does once the kept events
        // have been sent.
        for (int i = 0; i < 200 && EGPreference.getMapByPref(app, file).size() != size; i++) {
            Thread.sleep(25);
        }
        assertEquals(file, size, EGPreference.getMapByPref(app, file).size());
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // %02x keeps each byte's leading zero, so the 16-byte digest becomes 32 hex
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The sign the server checks: md5 of the other fields in name order, then the app key. */
    private static void assertSigned(Map<String, String> form) throws Exception {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts fields by name; each one except sign becomes name=value& and the app
        // key follows the last &. For c=104, t=5 and a sign, the text is c=104&t=5& followed by
        // the key.
        for (Map.Entry<String, String> field : new TreeMap<String, String>(form).entrySet()) {
            if (!field.getKey().equals("sign")) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        assertEquals(md5(text + "YOUR_EG_APP_KEY"), form.get("sign"));
    }

    @Test
    public void anEventIsPostedWithTheGeneIdAndSigned() throws Exception {
        MainActivity game = AppHost.start().get();
        // Waits for the gene id first so the event post can carry it as sgid.
        String geneId = awaitGeneId();
        // Command 1008 with eg|7 logs event 7, which is sent as key.
        game.sdkCommand(1008, "eg|7");
        AppHost.idle();
        Map<String, String> form = await("/dc/data/up", 1).get(0).form;
        assertEquals(geneId, form.get("sgid"));
        assertEquals("7", form.get("key"));
        assertEquals("YOUR_EG_GAME_ID", form.get("app"));
        assertEquals("104", form.get("c"));
        assertEquals("0", form.get("cp"));
        assertEquals("robolectric", form.get("pm"));
        assertEquals("", form.get("d_id"));
        // t is in seconds and must be within a minute of now.
        assertTrue(Math.abs(Long.parseLong(form.get("t")) - System.currentTimeMillis() / 1000) < 60);
        assertSigned(form);
        // A post that succeeds leaves nothing kept for re-upload.
        awaitStore("eg_event_reup", 0);
    }

    private String awaitGeneId() throws InterruptedException {
        // The gene id stays null until the server has answered; polls up to 200 times 25 ms.
        for (int i = 0; i < 200 && SDKCount.getGeneId(app) == null; i++) {
            Thread.sleep(25);
        }
        return SDKCount.getGeneId(app);
    }

    @Test
    public void keptEventsGoInOneBatchOnceTheServerAnswers() throws Exception {
        // With the servers down from the start, event 5 is kept in eg_event_reup and no gene id
        // arrives.
        LocalServers.stop();
        AppHost.start();
        EGEvent events = EGEvent.getInstance();
        events.logEgEvent(5);
        awaitStore("eg_event_reup", 1);
        assertNull(SDKCount.getGeneId(app));

        LocalServers.start();
        // Event 6 is also kept although the servers are back, as the store must reach 2 before the
        // gene id is awaited; event 7 then sends all three in one batch_up request.
        events.logEgEvent(6);
        awaitStore("eg_event_reup", 2);
        awaitGeneId();
        events.logEgEvent(7);
        JSONArray batch = new JSONArray(await("/dc/data/batch_up", 1).get(0).form.get("events"));
        // Keys are compared as a set, so the batch may list the events in any order.
        Set<String> keys = new HashSet<String>();
        for (int i = 0; i < batch.length(); i++) {
            keys.add(batch.getJSONObject(i).getString("key"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("5", "6", "7")), keys);
        awaitStore("eg_event_reup", 0);

        // A second outage keeps event 8 the same way, and the servers are started again before the
        // test ends.
        LocalServers.stop();
        events.logEgEvent(8);
        awaitStore("eg_event_reup", 1);
        LocalServers.start();
    }

    @Test
    public void afEventsAndPurchasesAreUploadedAndKeptOnFailure() throws Exception {
        MainActivity game = AppHost.start().get();
        EGTrackEvent track = EGTrackEvent.getInstance(game);
        // Counts log lines under the tracking tag first: an empty key must add none, a real key
        // must add some.
        int started = ShadowLog.getLogsForTag("AppsFlyer_4.8.13").size();
        track.setAfKey("");
        track.initTrack(game.getApplication());
        assertEquals(started, ShadowLog.getLogsForTag("AppsFlyer_4.8.13").size());
        track.setAfKey("afDevKey");
        track.initTrack(game.getApplication());
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_4.8.13").size() > started);

        // The tutorial event is kept while the servers are down; after the restart level_5 goes
        // out together with it, hence two entries in events_name_time.
        LocalServers.stop();
        track.egTrackEvent("tutorial");
        awaitStore("eg_af_reup", 1);
        LocalServers.start();
        track.egTrackEvent("level_5");
        Map<String, String> form = await("/dc/s2s/android/af", 1).get(0).form;
        JSONArray sent = new JSONArray(form.get("events_name_time"));
        assertEquals(2, sent.length());
        assertEquals("104", form.get("app_channel"));
        assertEquals("YOUR_EG_GAME_ID", form.get("app_id"));
        assertFalse(form.get("appsflyer_id").isEmpty());
        assertSigned(form);
        awaitStore("eg_af_reup", 0);

        // trackPurchase reads the order from EGPayMgr's mPayInfo: goods_id is sent as good_id and
        // order_id as orderId inside events_order_time.
        Map<String, String> pay = new HashMap<String, String>();
        pay.put("order_id", "o-1");
        pay.put("goods_id", "gems_100");
        EGPayMgr.getInstance().mPayInfo = pay;
        track.trackPurchase();
        form = await("/dc/s2s/android/af/order", 1).get(0).form;
        assertEquals("gems_100", form.get("good_id"));
        assertEquals("o-1", new JSONArray(form.get("events_order_time")).getJSONObject(0).getString("orderId"));
    }

    @Test
    public void parserPostJsonCodes() {
        // Null and non-JSON text give -1 and the text Disconnet gives -200; a code is accepted as
        // a number or as a numeric string.
        assertEquals(-1, EventParesJson.parserPostJson(null).code);
        assertEquals(-200, EventParesJson.parserPostJson("Disconnet").code);
        assertEquals(-1, EventParesJson.parserPostJson("<html>").code);
        NetWorkMgr.NetworkResult ok = EventParesJson.parserPostJson("{\"code\":0,\"result\":{\"gene_id\":\"g1\"}}");
        assertEquals(0, ok.code);
        assertEquals("g1", ok.result);
        // Code 0 with no gene_id in result gives a null result.
        assertNull(EventParesJson.parserPostJson("{\"code\":\"0\",\"result\":{}}").result);
        // A refusal code passes through only with a reason, which becomes the result; without a
        // reason, or with a code that is not a number, the code is -1.
        NetWorkMgr.NetworkResult refused = EventParesJson.parserPostJson("{\"code\":\"12\",\"reason\":\"bad sign\"}");
        assertEquals(12, refused.code);
        assertEquals("bad sign", refused.result);
        assertEquals(-1, EventParesJson.parserPostJson("{\"code\":\"12\"}").code);
        assertEquals(-1, EventParesJson.parserPostJson("{\"code\":\"x\",\"reason\":\"r\"}").code);
    }

    @Test
    public void eventJsonShapes() throws Exception {
        Map<String, Set<String>> events = new LinkedHashMap<String, Set<String>>();
        events.put("3", new HashSet<String>(Arrays.asList("100", "105")));
        events.put("", new HashSet<String>(Arrays.asList("7")));
        // jsonFromEvents writes one object per key and time pair, so the three times give three
        // objects in the LinkedHashMap's order, key 3 first.
        JSONArray flat = new JSONArray(EventParesJson.jsonFromEvents(events));
        assertEquals(3, flat.length());
        assertEquals("3", flat.getJSONObject(0).getString("key"));
        // events2JsonArray gives two entries for the same map, each carrying the given time field
        // name.
        JSONArray named = new JSONArray(EventParesJson.events2JsonArray(events, "eventName", "eventTime"));
        assertEquals(2, named.length());
        assertTrue(named.getJSONObject(0).has("eventTime"));
        // For an empty map events2JsonArray returns an empty string while jsonFromEvents returns
        // [].
        assertEquals("", EventParesJson.events2JsonArray(new HashMap<String, Set<String>>(), "a", "b"));
        assertEquals("[]", EventParesJson.jsonFromEvents(new HashMap<String, Set<String>>()));
    }
}
