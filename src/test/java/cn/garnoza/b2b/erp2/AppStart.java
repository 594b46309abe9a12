package cn.garnoza.b2b.erp2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The app's start (README): with the ERP server stand-in up, the launcher activity starts, then
 * each activity that the app starts, and each screen's activity name and visible texts are
 * printed. Run with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends ErpTestCase {

    @Test
    public void run() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            if (intent.getComponent() == null) {
                System.out.println("-> outside the app: " + intent);
                return;
            }
            Activity activity = start(intent);
            System.out.println("== " + activity.getClass().getName());
            List<String> texts = new ArrayList<>();
            visibleTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("   " + texts);
            intent = nextStarted(5000);
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
