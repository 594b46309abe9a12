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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends ErpTestCase {

    @Test
    public void launcherStartsInitActivityWithLaunchImageAndProgressThenGuidance() throws Exception {
        InitActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        ImageView image = (ImageView) activity.findViewById(R.id.activity_init_imageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertEquals("努力加载中", shadowOf(progress).getMessage());

        assertEquals(GuidanceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
