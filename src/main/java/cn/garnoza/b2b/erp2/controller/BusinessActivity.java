/*
 * Hosts a web page in a WebView and links it with native code in both directions. The page calls
 * native handlers through JSBridge. Each call runs on the main thread while the page's thread
 * blocks for its string result. Native results, such as authorization and payment here and scans
 * and image picks in the base class, are written into the view-scope store under the "$returnKey"
 * namespace. The screen registers itself in the BrijOneCache singleton on each resume and clears
 * that entry on destroy only if it is still the registered one. The page can ask the screen to go
 * back or close through callActivity.
 */
package cn.garnoza.b2b.erp2.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.garnoza.b2b.erp2.R;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneActivity;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneNavbarActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.js.JSCallApp;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 业务页面：在WebView中显示KEY_URL，页面经JS桥调用JSCallApp
 */
public class BusinessActivity extends BaseBrijoneNavbarActivity {

    /**
     * Uses the runtime class, so a subclass such as LoginActivity logs under its own name.
     */
    private final String TAG = getClass().getName();

    /**
     * Intent extra holding the page to open: either a full URL or a path starting with "/" that
     * initData appends to BASE_URL.
     */
    public static final String KEY_URL = "KEY_URL";

    /**
     * The web app's base: a path that starts with "/" is taken on it.
     */
    public static final String BASE_URL = "https://erp.example/wap/#";

    /**
     * The name the page reaches the bridge by.
     */
    public static final String JS_INTERFACE_NAME = "JSCallApp";

    /**
     * Null until initView runs; initData and callActivity rely on it being set.
     */
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_business);
        // initView must run before initData, because initData loads the URL into the WebView that
        // initView creates.
        initView();
        initData();
    }

    @Override
    protected void initView() {
        mWebView = (WebView) findViewById(R.id.activity_business_webView);
        // JavaScript must be on for both the page and the bridge to work.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        // The page reaches the bridge as window.JSCallApp; only methods marked
        // @JavascriptInterface are visible to it.
        mWebView.addJavascriptInterface(new JSBridge(), JS_INTERFACE_NAME);
    }

    @Override
    protected void initData() {
        // Precondition: the extra must be present, because a null URL makes startsWith throw.
        String url = getIntent().getStringExtra(KEY_URL);
        mWebView.loadUrl(url.startsWith("/") ? BASE_URL + url : url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The most recently resumed screen wins, so the cache points at whichever BusinessActivity
        // the user sees.
        BrijOneCache.getInstance().mBusinessActivity = this;
    }

    @Override
    protected void onDestroy() {
        // The guard stops an older screen being destroyed from clearing the entry after a newer
        // screen has already registered.
        if (BrijOneCache.getInstance().mBusinessActivity == this) {
            BrijOneCache.getInstance().mBusinessActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void callActivity(Map data) {
        // The value is compared with equals, so any other value, including null, does nothing.
        // "VALUE_BACK" steps back through page history while history exists, then finishes the
        // screen. "VALUE_CLOSE" always finishes it.
        Object call = data.get("KEY_CALL_ACTIVITY");
        if ("VALUE_BACK".equals(call) && mWebView.canGoBack()) {
            mWebView.goBack();
        } else if ("VALUE_BACK".equals(call) || "VALUE_CLOSE".equals(call)) {
            finish();
        }
    }

    /**
     * 微信授权结果，以backKey为key回传页面
     */
    public void thirdAuthorizationCallback(String backKey, String code, String message, String wxCode, String other) {
        // Example: backKey "t1" stores {"code":…,"message":…,"wxCode":…,"other":…} as
        // "$returnKey"/"t1". Because the JSON is never empty, it is always stored rather than
        // removed.
        Map<String, String> result = new HashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("wxCode", wxCode);
        result.put("other", other);
        setViewGlobalValue(backKey, BrijOneJsonUtil.object2Json(result), "$returnKey");
    }

    /**
     * 微信支付结果，以backKey为key回传页面
     */
    public void wxPayCallback(String backKey, String code, String message) {
        // Same scheme as the authorization result, but the JSON carries only code and message.
        Map<String, String> result = new HashMap<>();
        result.put("code", code);
        result.put("message", message);
        setViewGlobalValue(backKey, BrijOneJsonUtil.object2Json(result), "$returnKey");
    }

    /**
     * The page's side of the bridge: each call runs JSCallApp's method of the same name on the
     * main thread, with this screen and the page's JSON, and returns its result to the page.
     */
    public class JSBridge {

        /**
         * Looks up JSCallApp's public method named method, with parameters (BaseBrijoneActivity,
         * String), and runs it on the main thread with this screen and the page's JSON. The
         * calling thread blocks until that finishes. Any lookup, invocation or cast error is
         * logged, and the page receives null.
         */
        private String call(final String method, final String json) {
            FutureTask<Object> task = new FutureTask<>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // A new JSCallApp is created for every call, so its instance fields carry
                    // nothing from one call to the next.
                    return JSCallApp.class.getMethod(method, BaseBrijoneActivity.class, String.class)
                            .invoke(new JSCallApp(), BusinessActivity.this, json);
                }
            });
            // Interface methods are called on a WebView background thread, so the task is posted
            // to the main thread. If the caller is already on the main thread, it runs at once.
            runOnUiThread(task);
            try {
                // get waits for the main thread. An exception thrown by the handler arrives
                // wrapped in an ExecutionException, and a non-String result fails the cast; both
                // end in the catch.
                return (String) task.get();
            } catch (Exception e) {
                Log.e(TAG, "JSBridge." + method + ": ", e);
                return null;
            }
        }

        /**
         * Each exposed method only forwards, and its string must match the JSCallApp method name
         * exactly, including the spelling in callPostNavgation. A new page call needs both a
         * method here and a matching JSCallApp method.
         */
        @JavascriptInterface
        public String callGetDeviceToken(String json) {
            return call("callGetDeviceToken", json);
        }

        @JavascriptInterface
        public String callPostLoginSuccessHandle(String json) {
            return call("callPostLoginSuccessHandle", json);
        }

        @JavascriptInterface
        public String callPostLogoutSuccessHandle(String json) {
            return call("callPostLogoutSuccessHandle", json);
        }

        @JavascriptInterface
        public String callPostNavgation(String json) {
            return call("callPostNavgation", json);
        }

        @JavascriptInterface
        public String callGetCacheData(String json) {
            return call("callGetCacheData", json);
        }

        @JavascriptInterface
        public String callGetGlobalValue(String json) {
            return call("callGetGlobalValue", json);
        }

        @JavascriptInterface
        public String callPostGlobalValue(String json) {
            return call("callPostGlobalValue", json);
        }

        @JavascriptInterface
        public String callPostLocalMessage(String json) {
            return call("callPostLocalMessage", json);
        }

        @JavascriptInterface
        public String callRefreshCacheData(String json) {
            return call("callRefreshCacheData", json);
        }

        @JavascriptInterface
        public String callPostPhotoSelector(String json) {
            return call("callPostPhotoSelector", json);
        }

        @JavascriptInterface
        public String callPostQRCodeScanner(String json) {
            return call("callPostQRCodeScanner", json);
        }

        @JavascriptInterface
        public String callPostShowLoading(String json) {
            return call("callPostShowLoading", json);
        }

        @JavascriptInterface
        public String callPostHideLoading(String json) {
            return call("callPostHideLoading", json);
        }

        @JavascriptInterface
        public String callPostShowDialog(String json) {
            return call("callPostShowDialog", json);
        }

        @JavascriptInterface
        public String callShowTopMessageBadge(String json) {
            return call("callShowTopMessageBadge", json);
        }
    }
}
