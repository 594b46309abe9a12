/*
 * Covers the parts that surround a business page: the home-key watcher's countdown thread, the QR
 * scanner and photo picker started for a result with camera permission, and WeChat auth and pay
 * relay activities. Scanner and picker results sent back with receiveResult reach the page under
 * view.$returnKey, keyed by the time the bridge call returned. WeChat results land under the key
 * held in BrijOneCache.backKey. The receiver's private mThread field is read by reflection to tell
 * whether a countdown is running.
 */
package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.main.MainActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.receiver.BrijOneHomeWatcherReceiver;
import cn.garnoza.b2b.erp2.wxapi.WXEntryActivity;
import cn.garnoza.b2b.erp2.wxapi.WXPayEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class HostsTest extends ErpTestCase {

    /**
     * The action the scanner intent must carry when the bridge starts it for a result.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Broadcasts the system-dialogs close with the given reason, then idles the main looper so the
     * receiver has run before the checks.
     */
    private void home(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeKeyStartsOneCountdownThatAScreenComingBackStops() throws Exception {
        // A session is set before MainActivity is built, so the main screen starts as for a
        // logged-in user.
        BrijOneCache.getInstance().login(SESSION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final BrijOneHomeWatcherReceiver receiver = BrijOneHomeWatcherReceiver.getInstance(app);
        final Field countdown = BrijOneHomeWatcherReceiver.class.getDeclaredField("mThread");
        countdown.setAccessible(true);

        // A recentapps reason leaves mThread null; only homekey starts a countdown.
        home("recentapps");
        assertNull(countdown.get(receiver));
        home("homekey");
        Thread first = (Thread) countdown.get(receiver);
        assertTrue(first.isAlive());
        home("homekey");
        // A second homekey keeps the same thread, so at most one countdown runs at a time.
        assertSame(first, countdown.get(receiver));

        // Bringing the screen back stops the countdown: the thread ends within 5 s and the field
        // is cleared.
        main.pause().resume();
        first.join(5000);
        assertFalse(first.isAlive());
        assertNull(countdown.get(receiver));

        main.pause().stop().destroy();
        // Destroying MainActivity leaves no receiver registered for the broadcast.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void qrScannerStartsWhenPermittedAndItsTextReachesThePage() throws Exception {
        // With the camera already granted, the scanner starts at once without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BusinessActivity page = page("/public/goods");
        String time = resultTime(bridge(page).callPostQRCodeScanner("{}"));

        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SCAN, scan.getAction());
        // receiveResult delivers the scanned text to the page's onActivityResult, which posts it
        // under the call's time key.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
        assertEquals("6901234567892", returned(page, time));
    }

    @Test
    public void qrScannerAsksForTheCameraAndStartsOnceItIsGranted() throws Exception {
        // With the camera denied, the call only requests the permission. The request shows up as a
        // started intent, and nothing else is started until it is answered.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        BusinessActivity page = page("/public/goods");
        bridge(page).callPostQRCodeScanner("{}");

        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand, and with it granted the scanner intent is
        // started.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SCAN, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void photoSelectorOpensOnlyThePickerAndTheChosenImageReachesThePage() throws Exception {
        // Even with the camera granted, only the picker is started and no camera intent follows
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BusinessActivity page = page("/public/goods");
        String time = resultTime(bridge(page).callPostPhotoSelector("{\"bizId\":\"goods-1\",\"bizType\":\"goods\"}"));

        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        // The chosen image's content URI is posted to the page as it stands.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", returned(page, time));
    }

    @Test
    public void weChatResultsAreRelayedToTheBusinessPageAndWithoutOneTheRelaysJustClose() throws Exception {
        // The intent needs no component because buildActivity names the class.
        ActivityController<BusinessActivity> page = Robolectric.buildActivity(BusinessActivity.class,
                new Intent().putExtra("KEY_URL", "/public/pay")).setup();
        // Relay results are written to the open page under this view key.
        BrijOneCache.getInstance().backKey = "wx";
        // Each auth error code pairs with the text the page must receive. Success carries the code
        // from the response as wxCode; cancel and denial carry an empty wxCode.
        int[] authErrors = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] authResults = {"\"code\":\"0\",\"wxCode\":\"wx-code\"", "\"code\":\"-2\",\"wxCode\":\"\"", "\"code\":\"-1\",\"wxCode\":\"\""};
        for (int i = 0; i < authErrors.length; i++) {
            WXEntryActivity auth = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = authErrors[i];
            resp.code = "wx-code";
            auth.onResp(resp);
            // contains is used because the posted value is a JSON object with more fields than the
            // ones checked.
            assertTrue(page.get().getViewGlobalValue("wx", "$returnKey").contains(authResults[i]));
            assertTrue(auth.isFinishing());
        }
        int[] payErrors = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_USER_CANCEL};
        String[] payCodes = {"0", "-1", "-2"};
        for (int i = 0; i < payErrors.length; i++) {
            WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = payErrors[i];
            pay.onResp(resp);
            assertTrue(page.get().getViewGlobalValue("wx", "$returnKey").contains("\"code\":\"" + payCodes[i] + "\""));
            assertTrue(pay.isFinishing());
        }

        // With the business page destroyed, the relays still finish themselves on an empty
        // response.
        page.pause().stop().destroy();
        WXEntryActivity auth = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        auth.onResp(new SendAuth.Resp());
        assertTrue(auth.isFinishing());
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        pay.onResp(new PayResp());
        assertTrue(pay.isFinishing());
    }
}
