/*
 * Shows a guide screen with a single button. The button opens LoginActivity and finishes this
 * screen, so pressing back from the login screen does not return to the guide.
 */
package cn.garnoza.b2b.erp2.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.garnoza.b2b.erp2.R;
import cn.garnoza.b2b.erp2.controller.cas.LoginActivity;

/**
 * 首次运行的引导页
 */
public class GuidanceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guidance);

        findViewById(R.id.activity_guidance_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuidanceActivity.this, LoginActivity.class));
                // Finishing here removes the guide from the back stack once the login screen has
                // started.
                finish();
            }
        });
    }
}
