/*
 * Checks how the app keeps its cached base data and its session in step with the server. The first
 * test syncs after login, refreshes through the page bridge, and keeps the cache when the server
 * is down. The others follow the WebSocket: heart-beats, pushed record, message and session
 * changes, dropped replies, a kick and a reconnect.
 */
package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.main.MainActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijOneCacheDataDao;
import cn.garnoza.b2b.erp2.net.socket.BrijOneWebSocket;
import cn.garnoza.b2b.erp2.net.socket.BrijOneWebSocketHeartbeatCallback;
import cn.garnoza.b2b.erp2.utils.BrijOneSyncCacheDataUtil;
import com.koushikdutta.async.http.WebSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SyncTest extends ErpTestCase {

    private static BrijOneCacheDataDao dao() {
        return new BrijOneCacheDataDao();
    }

    /**
     * Number of cached records of one type, counting a null list from queryCache as zero.
     */
    private int count(String type) {
        List<?> list = dao().queryCache(type, null, 9999);
        return list == null ? 0 : list.size();
    }

    /**
     * True only when both the in-memory session and the one saved as a global value hold the text,
     * so a change must reach both.
     */
    private static boolean sessionHas(String text) {
        return BrijOneCache.getInstance().getApplicationSession().contains(text)
                && BrijOneCache.getInstance().getAppGlobalValue("ApplicationSession", "$session").contains(text);
    }

    @Test
    public void baseDataSyncsAfterLoginAndThroughTheBridgeAndAFailedFetchKeepsTheCache() throws Exception {
        BrijOneCache.getInstance().login(SESSION);
        // With the reload extra, MainActivity fetches the base data: three goods, two units and
        // one customer.
        start(new Intent(app, MainActivity.class).putExtra(MainActivity.KEY_RELOAD_CACHE, MainActivity.VALUE_RELOAD_CACHE));
        waitFor("the base data", () -> count("goods") == 3 && count("unit") == 2 && count("customer") == 1);
        assertTrue(dao().queryCache("goods", null, 9999).get(0).getValue().contains("\"goods-1\""));

        // A bridge for the goods page lets the test make the calls the page's script would.
        BusinessActivity.JSBridge bridge = bridge(page("/public/goods"));
        server.putRecord("goods", "goods-4", "{\"id\":\"goods-4\",\"name\":\"梨\"}", 4);
        bridge.callRefreshCacheData("{\"type\":\"goods\"}");
        waitFor("the goods", () -> count("goods") == 4);

        server.setSessionProperty("1001", "role", "clerk");
        bridge.callRefreshCacheData("{\"type\":\"session\"}");
        waitFor("the session", () -> sessionHas("\"role\":\"clerk\""));

        // The "all" refresh both drops unit-2 and takes the new role, so one call renews base data
        // and session.
        server.deleteRecord("unit", "unit-2");
        server.setSessionProperty("1001", "role", "boss");
        bridge.callRefreshCacheData("{\"type\":\"all\"}");
        waitFor("all", () -> count("unit") == 1 && sessionHas("\"role\":\"boss\""));

        server.stop();
        bridge.callRefreshCacheData("{\"type\":\"goods\"}");
        // A failed fetch shows only as a log under the sync util's class name; the four goods
        // already cached stay.
        waitFor("the failure", () -> !ShadowLog.getLogsForTag(BrijOneSyncCacheDataUtil.class.getName()).isEmpty());
        assertEquals(4, count("goods"));
    }

    @Test
    public void socketHandshakesBeatsAndHandlesThePushes() throws Exception {
        BrijOneCache.getInstance().login(SESSION);
        MainActivity main = start(new Intent(app, MainActivity.class));
        // One answered heart-beat means the handshake and its token are done before the pushes
        // below.
        waitFor("a heart-beat", () -> server.heartBeats("1001") == 1);

        server.putRecord("goods", "goods-9", "{\"name\":\"梨\"}", 9);
        // Exactly one goods record: started without the reload extra, MainActivity fetches no base
        // data, so only the pushed record lands.
        waitFor("the added record", () -> count("goods") == 1);
        server.putRecord("goods", "goods-9", "{\"name\":\"雪梨\"}", 9);
        // A push with the same id replaces the record's value instead of adding one.
        waitFor("the updated record", () -> dao().queryCache("goods", Collections.singletonMap("name", "雪梨"), 9999).size() == 1);
        server.deleteRecord("goods", "goods-9");
        waitFor("the deleted record", () -> count("goods") == 0);

        server.sendMessage("1001");
        waitFor("the badge", () -> main.findViewById(R.id.navbar_badge).getVisibility() == View.VISIBLE);
        // The message push stores the badge count "1" and shows the badge.
        assertEquals("1", BrijOneCache.getInstance().getAppGlobalValue("MessageBadge", "$session"));

        server.setSessionProperty("1001", "role", "clerk");
        waitFor("the session", () -> sessionHas("\"role\":\"clerk\""));
        // A session push changes one property and keeps the rest, such as the company name.
        assertTrue(sessionHas("\"companyName\":\"示例公司\""));
    }

    @Test
    public void socketRepliesWithAnErrorStatusOrAnUnknownCallBackAreDroppedAndAKickPassesAndAReconnectClosesTheOldSocket() throws Exception {
        BrijOneCache.getInstance().login(SESSION);
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Records the callbacks in order, in a synchronized list, since they may arrive on the
        // socket's thread.
        BrijOneWebSocketHeartbeatCallback callback = new BrijOneWebSocketHeartbeatCallback() {
            public void onHeartBeatInterval(long interval) {
                got.add("interval " + interval);
            }

            public void onGetData(String data) {
                got.add("data " + data);
            }

            public void onGetKick(String data) {
                got.add("kick");
            }
        };
        BrijOneWebSocket.getInstance().sendHeartBeat(false, callback);
        waitFor("a heart-beat", () -> got.contains("data {}"));

        // Neither a 500 status nor an unknown CallBack reaches the callback; the exact list below
        // shows they were dropped while the kick passed.
        server.push("1001", "onData", "500", "{\"typeCode\":\"message\"}");
        server.push("1001", "onUnknown", "200", "{\"typeCode\":\"message\"}");
        server.kick("1001");
        waitFor("the kick", () -> got.contains("kick"));
        // The handshake's HeartBeatInterval of 500 reaches the callback as 5000.
        assertEquals(Arrays.asList("interval 5000", "data {}", "kick"), got);

        WebSocket first = BrijOneWebSocket.getInstance().mWebSocket;
        // sendHeartBeat with true connects anew; the old socket must be replaced and closed.
        BrijOneWebSocket.getInstance().sendHeartBeat(true, callback);
        waitFor("the old socket closed", () -> BrijOneWebSocket.getInstance().mWebSocket != first && !first.isOpen());
    }
}
