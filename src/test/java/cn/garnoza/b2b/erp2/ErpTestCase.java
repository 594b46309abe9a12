package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.BrijOneDb;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.net.socket.BrijOneWebSocket;
import erpserver.ErpServer;
import keystore.AndroidKeyStoreStandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

/**
 * Each test gets the ERP server stand-in on a free port of 127.0.0.1, a fresh app (its database,
 * cache and socket) and helpers that wait for what the app does on other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ErpTestCase {

    public static final String SESSION = "{\"userId\":\"1001\",\"username\":\"demo\",\"password\":\"demo123\",\"properties\":{\"companyName\":\"示例公司\",\"role\":\"admin\"}}";

    protected ErpServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ErpServer(ErpServer.DATA_FILE, port);
        System.setProperty("erp.api.url", "http://127.0.0.1:" + port + "/erp/");
        System.setProperty("erp.socket.url", "ws://127.0.0.1:" + port + "/erp/BrijWebSocketServer/");
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        Constructor<BrijOneCache> cache = BrijOneCache.class.getDeclaredConstructor();
        cache.setAccessible(true);
        setStatic(BrijOneCache.class, "brijOneCache", cache.newInstance());
        setStatic(BrijOneWebSocket.class, "mBrijOneWebSocket", null);
        setStatic(x.Ext.class, "app", null);
        // as InitActivity does at the start
        x.Ext.init(app);
    }

    @After
    public void stopApp() throws Exception {
        BrijOneDb.getInstance().getDbManager().close();
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the launcher activity, as Android would.
     */
    public <T extends Activity> T launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * A business page on the URL, started as the app starts one.
     */
    public BusinessActivity page(String url) throws Exception {
        return start(new Intent(app, BusinessActivity.class).putExtra("KEY_URL", url));
    }

    public static WebView webView(BusinessActivity page) {
        return (WebView) page.findViewById(R.id.activity_business_webView);
    }

    /**
     * The bridge object that the page's script reaches.
     */
    public static BusinessActivity.JSBridge bridge(BusinessActivity page) {
        return (BusinessActivity.JSBridge) shadowOf(webView(page)).getJavascriptInterface("JSCallApp");
    }

    /**
     * What the app posted to the page under view.$returnKey, waiting for it.
     */
    public static String returned(final BusinessActivity page, final String key) throws Exception {
        waitFor("a value under " + key, () -> page.getViewGlobalValue(key, "$returnKey") != null);
        return page.getViewGlobalValue(key, "$returnKey");
    }

    /**
     * The time a bridge call returned as {"result":time}.
     */
    public static String resultTime(String result) {
        return result.replaceAll("\\{\"result\":\"(\\d+)\"}", "$1");
    }

    /**
     * What the app remembered of a user, as a login leaves it.
     */
    public static void remember(String userName, String password) {
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        dao.saveDbGlobalValue("db.$remember.userName", userName);
        dao.saveDbGlobalValue("db.$remember.password", BrijOneCache.sealPassword(password));
    }

    /**
     * The name of the next activity the app started.
     */
    public String nextStartedName() throws Exception {
        return nextStarted().getComponent().getClassName();
    }

    /**
     * Runs the main looper until the condition holds, for 15 s at most.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the activity an intent names, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The next activity the app started, which it waits for.
     */
    public Intent nextStarted() throws Exception {
        Intent next = nextStarted(15000);
        assertNotNull("no activity started", next);
        return next;
    }

    /**
     * The next activity the app started within the time, or null.
     */
    public Intent nextStarted(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
        }
    }
}
