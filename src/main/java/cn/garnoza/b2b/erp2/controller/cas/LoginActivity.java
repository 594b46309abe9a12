/*
 * Opens BusinessActivity on the fixed login page, using the same bridge and lifecycle.
 */
package cn.garnoza.b2b.erp2.controller.cas;

import android.os.Bundle;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;

/**
 * 登录页：页面向服务器登录后，经JS桥callPostLoginSuccessHandle交回Session
 */
public class LoginActivity extends BusinessActivity {

    public static final String LOGIN_URL = "https://erp.example/wap/#/cas/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because BusinessActivity reads the extra during onCreate. It
        // replaces any URL the caller supplied.
        getIntent().putExtra(KEY_URL, LOGIN_URL);
        super.onCreate(savedInstanceState);
    }
}
