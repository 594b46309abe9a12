/*
 * Drives BusinessActivity's JavaScript bridge and the two DAOs under it. The tests cover global
 * values in the view, app and db scopes, the cached-record query, navigation, toasts, loading, the
 * top badge and confirmation dialogs. Calls that answer later return {"result":time}. resultTime
 * pulls out that time, and returned waits until the page holds a value under view.$returnKey for
 * it. Cache records are built through the app's own JSON helper, so they parse into
 * BrijOneCacheDataVO the way server data would.
 */
package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.BrijOneDb;
import cn.garnoza.b2b.erp2.db.dao.BrijOneCacheDataDao;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;
import cn.garnoza.b2b.erp2.db.vo.BrijOneGlobalValueVO;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends ErpTestCase {

    /**
     * The name filter used below relies on 苹果 matching both APPLE and GREEN_APPLE, whose name
     * contains it, but not BANANA.
     */
    private static final String APPLE = "{\"name\":\"苹果\"}";
    private static final String BANANA = "{\"name\":\"香蕉\"}";
    private static final String GREEN_APPLE = "{\"name\":\"青苹果\"}";

    /**
     * Builds one record per value, with id type+index, key type and sort1 counting down from the
     * count. For three goods values that gives goods0 to goods2 with sort1 3, 2 and 1. The DAO's
     * query returns them by ascending sort1, so the order is GREEN_APPLE, BANANA, APPLE, the
     * reverse of the input.
     */
    private static List<BrijOneCacheDataVO> records(String type, String... values) {
        List<BrijOneCacheDataVO> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            String record = "{\"id\":\"" + type + i + "\",\"key\":\"" + type + "\",\"value\":"
                    + BrijOneJsonUtil.object2Json(values[i]) + ",\"sort1\":" + (values.length - i) + "}";
            list.add(BrijOneJsonUtil.json2Object(record, BrijOneCacheDataVO.class));
        }
        return list;
    }

    /**
     * Keeps only each record's value text, in list order, so results compare directly with lists
     * of the constants.
     */
    private static List<String> values(List<BrijOneCacheDataVO> list) {
        List<String> values = new ArrayList<>();
        for (BrijOneCacheDataVO vo : list) {
            values.add(vo.getValue());
        }
        return values;
    }

    @Test
    public void globalValuesInTheViewAppAndDbScopesAndTheDeviceToken() throws Exception {
        BusinessActivity.JSBridge bridge = bridge(page("/public/goods"));
        // Each scope is addressed by its first segment (view, app or db), and the rest of the
        // scope plus the key name the value.
        bridge.callPostGlobalValue("{\"scope\":\"view.form\",\"key\":\"name\",\"value\":\"苹果\"}");
        bridge.callPostGlobalValue("{\"scope\":\"app.$session\",\"key\":\"shop\",\"value\":\"1\"}");
        bridge.callPostGlobalValue("{\"scope\":\"db.settings\",\"key\":\"printer\",\"value\":\"P1\"}");
        assertEquals("苹果", bridge.callGetGlobalValue("{\"scope\":\"view.form\",\"key\":\"name\"}"));

        // The database is closed before a second page is opened. The second page then shows that
        // view values stay with the page that set them, while app and db values reach other pages
        // and db values come back from storage.
        BrijOneDb.getInstance().getDbManager().close();
        BusinessActivity.JSBridge other = bridge(page("/public/supplier"));
        assertNull(other.callGetGlobalValue("{\"scope\":\"view.form\",\"key\":\"name\"}"));
        assertEquals("1", other.callGetGlobalValue("{\"scope\":\"app.$session\",\"key\":\"shop\"}"));
        assertEquals("P1", other.callGetGlobalValue("{\"scope\":\"db.settings\",\"key\":\"printer\"}"));
        // The DAO key joins scope and key with a dot: db.settings plus printer gives
        // db.settings.printer.
        assertEquals("P1", new BrijoneGlobalValueDao().getDbGlobalValue("db.settings.printer"));
        assertEquals("YOUR_DEVICE_TOKEN", other.callGetDeviceToken("{}"));
    }

    @Test
    public void cacheQueryPostsTheMatchingRecordsInOrderUnderTheReturnedTime() throws Exception {
        new BrijOneCacheDataDao().updateCache("goods", records("goods", APPLE, BANANA, GREEN_APPLE));
        BusinessActivity page = page("/public/goods");

        // where is itself a JSON string inside the request, which is why its quotes are escaped
        // twice. Only the records whose name contains 苹果 come back, in the DAO's sort1 order.
        String time = resultTime(bridge(page).callGetCacheData("{\"key\":\"goods\",\"where\":\"{\\\"name\\\":\\\"苹果\\\"}\"}"));
        assertEquals("[" + GREEN_APPLE + "," + APPLE + "]", returned(page, time));
        // Waiting 2 ms keeps the second call from getting the same time key, which would let
        // returned read the first call's answer.
        Thread.sleep(2);
        // A type with no cached records still gets an answer, an empty array, so the page is not
        // left waiting.
        String none = resultTime(bridge(page).callGetCacheData("{\"key\":\"staff\"}"));
        assertEquals("[]", returned(page, none));
    }

    @Test
    public void cacheDaoFiltersOrdersAndReplacesOnlyTheType() throws Exception {
        BrijOneCacheDataDao dao = new BrijOneCacheDataDao();
        dao.updateCache("goods", records("goods", APPLE, BANANA, GREEN_APPLE));
        dao.updateCache("unit", records("unit", "{\"name\":\"箱\"}"));

        // A limit of 9999 is far above the record count, so nothing is cut off and the full order
        // shows.
        assertEquals(Arrays.asList(GREEN_APPLE, BANANA, APPLE), values(dao.queryCache("goods", null, 9999)));
        assertEquals(Arrays.asList(GREEN_APPLE, APPLE), values(dao.queryCache("goods", Collections.singletonMap("name", "苹果"), 9999)));

        // updateCache replaces every record of the given type, so one banana is left, and the unit
        // records stay as they were.
        dao.updateCache("goods", records("goods", BANANA));
        assertEquals(Collections.singletonList(BANANA), values(dao.queryCache("goods", null, 9999)));
        assertEquals(1, dao.queryCache("unit", null, 9999).size());
    }

    @Test
    public void globalValueSavedAgainReplacesTheOldOneAndIsDeleted() throws Exception {
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        dao.saveDbGlobalValue("db.$remember.userName", "demo");
        dao.saveDbGlobalValue("db.$remember.userName", "clerk");
        assertEquals("clerk", dao.getDbGlobalValue("db.$remember.userName"));
        // A count of one row proves that saving under an existing key replaces the row rather than
        // adding a second one.
        assertEquals(1, BrijOneDb.getInstance().getDbManager().selector(BrijOneGlobalValueVO.class).count());

        dao.deleteDbGlobalValue("db.$remember.userName");
        // After deletion the DAO returns an empty string, not null, for the missing key.
        assertEquals("", dao.getDbGlobalValue("db.$remember.userName"));
    }

    @Test
    public void navigationPushesANewPageOrGoesBackOrCloses() throws Exception {
        BusinessActivity page = page("/public/goods");
        // data is a JSON string whose url becomes the new page's KEY_URL. Both push and nav start
        // a new BusinessActivity.
        bridge(page).callPostNavgation("{\"type\":\"push\",\"url\":\"erpapp://ErpCommFullWebViewController\",\"data\":\"{\\\"url\\\":\\\"/public/goods/1\\\"}\"}");
        Intent pushed = nextStarted();
        assertEquals(BusinessActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("/public/goods/1", pushed.getStringExtra("KEY_URL"));
        bridge(page).callPostNavgation("{\"type\":\"nav\",\"url\":\"erpapp://ErpCommFullWebViewController\",\"data\":\"{\\\"url\\\":\\\"/public/goods/2\\\"}\"}");
        assertEquals("/public/goods/2", nextStarted().getStringExtra("KEY_URL"));

        assertFalse(page.isFinishing());
        bridge(page).callPostNavgation("{\"type\":\"push\",\"url\":\"erpapp://back\"}");
        assertTrue(page.isFinishing());
        BusinessActivity other = page("/public/supplier");
        bridge(other).callPostNavgation("{\"type\":\"nav\",\"url\":\"erpapp://close\"}");
        assertTrue(other.isFinishing());
    }

    @Test
    public void localMessagesLoadingAndTheTopBadge() throws Exception {
        BusinessActivity page = page("/public/goods");
        // Every message type, whatever its level, shows its msg text as a toast.
        for (String type : new String[]{"info", "success", "warning", "error"}) {
            bridge(page).callPostLocalMessage("{\"type\":\"" + type + "\",\"msg\":\"msg-" + type + "\"}");
            assertEquals("msg-" + type, ShadowToast.getTextOfLatestToast());
        }

        bridge(page).callPostShowLoading("{}");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        bridge(page).callPostHideLoading("{}");
        assertFalse(loading.isShowing());

        // show is a text value: "true" makes the navbar badge visible and "0" hides it with GONE.
        bridge(page).callShowTopMessageBadge("{\"show\":\"true\"}");
        assertEquals(View.VISIBLE, page.findViewById(R.id.navbar_badge).getVisibility());
        bridge(page).callShowTopMessageBadge("{\"show\":\"0\"}");
        assertEquals(View.GONE, page.findViewById(R.id.navbar_badge).getVisibility());
    }

    /**
     * Shows a dialog through the bridge, taps the given button and returns what the tap posted
     * under the call's time key. The 2 ms pause gives each call its own key.
     */
    private String clickDialog(BusinessActivity page, String json, int button) throws Exception {
        Thread.sleep(2);
        String time = resultTime(bridge(page).callPostShowDialog(json));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return returned(page, time);
    }

    @Test
    public void dialogsTakeDefaultsAndPostTheButtonTapped() throws Exception {
        BusinessActivity page = page("/public/goods");
        // An empty request falls back to the default title, message and button texts. Without an
        // "other" text the neutral button stays GONE.
        assertEquals("{\"success\":\"true\",\"type\":\"complete\"}", clickDialog(page, "{}", AlertDialog.BUTTON_POSITIVE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("确认此操作吗？", shadowOf(dialog).getMessage());
        assertEquals("是", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        assertEquals("{\"success\":\"true\",\"type\":\"cancel\"}", clickDialog(page, "{}", AlertDialog.BUTTON_NEGATIVE));
        String custom = "{\"title\":\"删除\",\"msg\":\"删除此单据？\",\"complete\":\"删除\",\"cancel\":\"保留\",\"other\":\"稍后\"}";
        // Giving "other" adds a third button, and tapping it posts type "other". The title,
        // message and other two buttons take the request's texts.
        assertEquals("{\"success\":\"true\",\"type\":\"other\"}", clickDialog(page, custom, AlertDialog.BUTTON_NEUTRAL));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除", shadowOf(dialog).getTitle());
        assertEquals("删除此单据？", shadowOf(dialog).getMessage());
        assertEquals("删除", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("保留", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }
}
