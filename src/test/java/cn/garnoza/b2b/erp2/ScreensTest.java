package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.TestActivity;
import cn.garnoza.b2b.erp2.controller.cas.LoginActivity;
import cn.garnoza.b2b.erp2.controller.main.IndexFragment;
import cn.garnoza.b2b.erp2.controller.main.MainActivity;
import cn.garnoza.b2b.erp2.controller.main.StatisticsFragment;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;

import java.net.URLDecoder;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends ErpTestCase {

    @Test
    public void loginRemembersTheUserAndOpensMainLogoutForgetsThePassword() throws Exception {
        LoginActivity login = start(new Intent(app, LoginActivity.class));
        // The login screen's web view opens the cas/login route of the web app.
        assertEquals("https://erp.example/wap/#/cas/login", shadowOf(webView(login)).getLastLoadedUrl());
        // SESSION plays the login result the page would pass, with user name and password inside.
        bridge(login).callPostLoginSuccessHandle(SESSION);

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is started with KEY_RELOAD_CACHE set to "1", and the login screen finishes
        // itself.
        assertEquals("1", main.getStringExtra(MainActivity.KEY_RELOAD_CACHE));
        assertTrue(login.isFinishing());
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        assertEquals("demo", dao.getDbGlobalValue("db.$remember.userName"));
        // The password is stored sealed, so the raw text never appears in the stored value;
        // openPassword recovers it.
        String sealed = dao.getDbGlobalValue("db.$remember.password");
        assertFalse(sealed.contains("demo123"));
        assertEquals("demo123", BrijOneCache.openPassword(sealed));
        assertEquals(SESSION, BrijOneCache.getInstance().getApplicationSession());
        // The app global value holds the session URL-encoded, while getApplicationSession gives it
        // raw.
        assertEquals(SESSION, URLDecoder.decode(BrijOneCache.getInstance().getAppGlobalValue("ApplicationSession", "$session"), "UTF-8"));

        BusinessActivity profile = page("https://erp.example/wap/#/cas/profile");
        bridge(profile).callPostLogoutSuccessHandle("{}");
        Intent loginAgain = nextStarted();
        assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
        // Login is started with NEW_TASK and CLEAR_TASK, so it replaces the whole back stack.
        // Logout clears the remembered password but keeps the user name.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, loginAgain.getFlags());
        assertEquals("", dao.getDbGlobalValue("db.$remember.password"));
        assertEquals("demo", dao.getDbGlobalValue("db.$remember.userName"));
    }

    /**
     * Checks one tab's label, its text colour and the resource id its icon came from. Selected
     * tabs use the icons ending in 1 and colorBottomItemSelected; the others use the icons ending
     * in 0 and colorBottomItem.
     */
    private static void assertTab(MainActivity main, int id, String text, int icon, int colour) {
        View tab = main.findViewById(id);
        assertEquals(text, ((TextView) tab.findViewById(R.id.tabBarFragment_textView)).getText());
        assertEquals(main.getColor(colour), ((TextView) tab.findViewById(R.id.tabBarFragment_textView)).getCurrentTextColor());
        assertEquals(icon, shadowOf(((ImageView) tab.findViewById(R.id.tabBarFragment_imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mainScreenTabsNavbarButtonsAndBack() throws Exception {
        BrijOneCache.getInstance().login(SESSION);
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals("示例进销存", ((TextView) main.findViewById(R.id.navbar_title)).getText());
        // At start the container holds IndexFragment, with the home tab selected.
        Fragment index = main.getFragmentManager().findFragmentById(R.id.tabBarActivity_scrollViewLayout);
        assertTrue(index instanceof IndexFragment);
        assertTab(main, R.id.tabBarActivity_fragment_1, "首页", R.drawable.main_home1, R.color.colorBottomItemSelected);
        assertTab(main, R.id.tabBarActivity_fragment_2, "制单", R.drawable.main_bill0, R.color.colorBottomItem);
        assertTab(main, R.id.tabBarActivity_fragment_4, "资料", R.drawable.main_base0, R.color.colorBottomItem);

        // Tapping a tab adds its fragment under a fixed tag and hides the previous one rather than
        // removing it. That is why the same index instance becomes visible again below.
        main.findViewById(R.id.tabBarActivity_fragment_3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment statistics = main.getFragmentManager().findFragmentByTag("tabBarActivity_fragment_content");
        assertTrue(statistics instanceof StatisticsFragment);
        assertTrue(statistics.isVisible());
        assertTrue(index.isHidden());
        assertTab(main, R.id.tabBarActivity_fragment_3, "查询", R.drawable.main_query1, R.color.colorBottomItemSelected);
        assertTab(main, R.id.tabBarActivity_fragment_1, "首页", R.drawable.main_home0, R.color.colorBottomItem);

        main.findViewById(R.id.tabBarActivity_fragment_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(index.isVisible());
        assertTrue(statistics.isHidden());

        // The navbar's left button opens the profile page and its right button the message list,
        // each as a BusinessActivity URL.
        main.findViewById(R.id.navbar_cancel).performClick();
        assertEquals("https://erp.example/wap/#/cas/profile", nextStarted().getStringExtra("KEY_URL"));
        main.findViewById(R.id.navbar_done).performClick();
        assertEquals("https://erp.example/wap/#/message/list", nextStarted().getStringExtra("KEY_URL"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast; a second one finishes the main screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void businessPageLoadsUrlsAndGoesBackOrClosesThroughCallActivity() throws Exception {
        BusinessActivity relative = page("/public/goods");
        // A relative path gets the web app's base prepended before it is loaded.
        assertEquals("https://erp.example/wap/#/public/goods", shadowOf(webView(relative)).getLastLoadedUrl());
        // the page's own navigation within the web app
        shadowOf(webView(relative)).pushEntryToHistory("https://erp.example/wap/#/public/goods");
        // With two history entries, the first VALUE_BACK goes back inside the web view. Once the
        // view can't go back any further, VALUE_BACK finishes the page.
        shadowOf(webView(relative)).pushEntryToHistory("https://erp.example/wap/#/public/goods/1");

        relative.callActivity(Collections.singletonMap("KEY_CALL_ACTIVITY", "VALUE_BACK"));
        assertEquals(1, shadowOf(webView(relative)).getGoBackInvocations());
        assertFalse(relative.isFinishing());
        relative.callActivity(Collections.singletonMap("KEY_CALL_ACTIVITY", "VALUE_BACK"));
        assertTrue(relative.isFinishing());

        BusinessActivity full = page("https://erp.example/wap/#/message/list");
        // A full URL is loaded unchanged.
        assertEquals("https://erp.example/wap/#/message/list", shadowOf(webView(full)).getLastLoadedUrl());
        // VALUE_CLOSE finishes the page whatever its history.
        full.callActivity(Collections.singletonMap("KEY_CALL_ACTIVITY", "VALUE_CLOSE"));
        assertTrue(full.isFinishing());
    }

    @Test
    public void testScreenLinksOpenThePublicPages() throws Exception {
        TestActivity test = start(new Intent(app, TestActivity.class));
        // The links and paths pair up by index, and each link must start a BusinessActivity on its
        // path.
        int[] links = {R.id.activity_test_goods, R.id.activity_test_supplier, R.id.activity_test_custom};
        String[] paths = {"/public/goods", "/public/supplier", "/public/customer"};
        for (int i = 0; i < links.length; i++) {
            test.findViewById(links[i]).performClick();
            Intent page = nextStarted();
            assertEquals(BusinessActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(paths[i], page.getStringExtra("KEY_URL"));
        }
    }
}
