/*
 * Checks where InitActivity, the start screen, leads under Robolectric. Each test first sets the
 * server's app versions or the remembered user name, password and fingerprint choice. It then
 * launches and reads the next started intent or dialog: a forced or suggested update,
 * LoginActivity, an automatic login to MainActivity, or the fingerprint dialog. The last test
 * calls the private version comparison by reflection.
 */
package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Vibrator;

import cn.garnoza.b2b.erp2.controller.GuidanceActivity;
import cn.garnoza.b2b.erp2.controller.InitActivity;
import cn.garnoza.b2b.erp2.controller.cas.LoginActivity;
import cn.garnoza.b2b.erp2.controller.main.MainActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends ErpTestCase {

    /**
     * Once one exists, returns the latest AlertDialog that Robolectric recorded, since the update
     * dialog may show only after launch returns.
     */
    private AlertDialog updateDialog() throws Exception {
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void serverMinVersionAboveLocalForcesTheUpdate() throws Exception {
        server.setAppVersion("1.0.1.1", "1.0.0.2");
        // With checkActivities on, Robolectric throws when no activity matches a started intent,
        // so the next steps register a viewer for https VIEW intents to take the download link.
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, links);
        InitActivity activity = launch();

        AlertDialog dialog = updateDialog();
        assertEquals("发现新版本1.0.1.1，该版本包含重大更新，请升级后使用。", shadowOf(dialog).getMessage());
        // The positive button opens the download address and finishes the start screen rather than
        // going on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://erp.example/download/erp.apk", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverVersionAboveLocalSuggestsTheUpdateAndLaterGoesOn() throws Exception {
        // Only the version, not the minimum 1.0.0, is above the installed one, so the update is
        // merely suggested.
        server.setAppVersion("1.0.1", "1.0.0");
        launch();

        AlertDialog dialog = updateDialog();
        assertEquals("发现新版本1.0.1，建议升级。", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(GuidanceActivity.class.getName(), nextStartedName());
    }

    @Test
    public void rememberedUserWithoutPasswordOpensLogin() throws Exception {
        remember("demo", "");
        launch();
        assertEquals(LoginActivity.class.getName(), nextStartedName());
    }

    @Test
    public void rememberedPasswordLogsInAutomatically() throws Exception {
        remember("demo", "demo123");
        launch();

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login reply's session, for user 1001, is already in BrijOneCache when MainActivity
        // starts with the reload extra.
        assertEquals("1", main.getStringExtra(MainActivity.KEY_RELOAD_CACHE));
        assertTrue(BrijOneCache.getInstance().getApplicationSession().contains("\"userId\":\"1001\""));
    }

    @Test
    public void wrongRememberedPasswordIsForgottenAndLoginOpens() throws Exception {
        // A remembered password the server rejects is cleared to empty, while the user name is
        // kept.
        remember("demo", "changed");
        launch();

        assertEquals(LoginActivity.class.getName(), nextStartedName());
        assertEquals("", new BrijoneGlobalValueDao().getDbGlobalValue("db.$remember.password"));
        assertEquals("demo", new BrijoneGlobalValueDao().getDbGlobalValue("db.$remember.userName"));
    }

    @Test
    public void serverDownTheStartGoesOnWithTheRememberedUser() throws Exception {
        // With no server to answer the version check, the start still goes on to LoginActivity.
        server.stop();
        remember("demo", "");
        launch();
        assertEquals(LoginActivity.class.getName(), nextStartedName());
    }

    /**
     * Sets each condition these tests give the fingerprint path: a remembered password, the stored
     * useFingerprint flag, the system feature, and a shadow manager with hardware and one enrolled
     * fingerprint. The returned shadow then plays the finger.
     */
    private ShadowFingerprintManager useFingerprint() {
        remember("demo", "demo123");
        new BrijoneGlobalValueDao().saveDbGlobalValue("db.$remember.useFingerprint", "true");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        return fingerprint;
    }

    /**
     * The latest dialog counts only once it holds fingerprint_button, so another dialog isn't
     * taken for it.
     */
    private void waitForFingerprintDialog() throws Exception {
        waitFor("the fingerprint dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.fingerprint_button) != null);
    }

    @Test
    public void fingerprintFailureWarnsAndSuccessLogsIn() throws Exception {
        ShadowFingerprintManager fingerprint = useFingerprint();
        launch();
        waitForFingerprintDialog();

        // A failed reading shows a toast and vibrates for 100 ms but keeps the authentication
        // running, so the later success still logs in.
        fingerprint.authenticationFails();
        waitFor("the failure toast", () -> "指纹验证失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getMilliseconds());

        fingerprint.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), nextStartedName());
    }

    @Test
    public void fingerprintDialogButtonOpensLoginAndCancelsTheFingerprint() throws Exception {
        ShadowFingerprintManager fingerprint = useFingerprint();
        launch();
        waitForFingerprintDialog();

        ShadowDialog.getLatestDialog().findViewById(R.id.fingerprint_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedName());
        // Robolectric's shadow throws IllegalStateException when no authentication is pending,
        // which shows the button cancelled it.
        assertThrows(IllegalStateException.class, fingerprint::authenticationSucceeds);
    }

    @Test
    public void versionComparison() throws Exception {
        // The activity is built but not created, so the start flow doesn't run; reflection reaches
        // the private isGreaterThan.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).get();
        Method isGreaterThan = InitActivity.class.getDeclaredMethod("isGreaterThan", String.class, String.class);
        isGreaterThan.setAccessible(true);

        assertTrue((Boolean) isGreaterThan.invoke(activity, "1.0.1", "1.0.0.1"));
        assertTrue((Boolean) isGreaterThan.invoke(activity, "1.0.0.2", "1.0.0.1"));
        assertTrue((Boolean) isGreaterThan.invoke(activity, "1.0.0.1.1", "1.0.0.1"));
        assertTrue((Boolean) isGreaterThan.invoke(activity, "1.10", "1.9"));
        assertFalse((Boolean) isGreaterThan.invoke(activity, "1.0.0.1", "1.0.0.1"));
        assertFalse((Boolean) isGreaterThan.invoke(activity, "1.0.0", "1.0.0.1"));
        assertFalse((Boolean) isGreaterThan.invoke(activity, "0.9.9", "1.0.0.1"));
    }
}
