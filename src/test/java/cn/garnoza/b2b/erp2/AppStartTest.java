/*
 * Launches the app's launcher activity through ErpTestCase.launch and checks the first screen.
 * InitActivity shows a launch bitmap and a progress dialog, then hands over to GuidanceActivity
 * once its startup work has finished, including the resource version check against the local ERP
 * server. The test then reads the version answer back from the cache singleton, which ErpTestCase
 * recreates before each test.
 */
package cn.garnoza.b2b.erp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.garnoza.b2b.erp2.controller.GuidanceActivity;
import cn.garnoza.b2b.erp2.controller.InitActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ErpTestCase {

    @Test
    public void launcherStartsInitActivityWithLaunchImageAndProgressThenGuidance() throws Exception {
        // launch() returns whatever type the caller asks for, so this assignment holds only while
        // the manifest's launcher activity is InitActivity.
        InitActivity activity = launch();

        ImageView image = (ImageView) activity.findViewById(R.id.activity_init_imageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog gives the most recently created dialog, so checking that it is in the
        // shown list proves it was displayed and not just built.
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertEquals("努力加载中", shadowOf(progress).getMessage());

        // nextStartedName keeps running the main looper until a start is recorded, which gives
        // InitActivity's asynchronous startup up to 15 s to finish.
        assertEquals(GuidanceActivity.class.getName(), nextStartedName());
        // the version check's answer: the stand-in's resource version 20170801 is newer than 20170713
        assertEquals("true", BrijOneCache.getInstance().getAppGlobalValue("HAS_NEW_RESOURCE_VERSION", "VERSION_ABOUT"));
    }
}
