/*
 * Receives the result of a WeChat login authorization and turns the SDK's error code into a result
 * code and message. It hands these, with the authorization code, to the BusinessActivity held in
 * BrijOneCache under the cached backKey. onCreate builds and registers the API handle, then lets
 * it parse the launching intent, which calls back onResp. Every path through onResp ends by
 * closing this activity.
 */
package cn.garnoza.b2b.erp2.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权回调
 */

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private final String TAG = this.getClass().getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same app ID creates and registers the handle. handleIntent then reads the intent
        // WeChat launched this activity with and calls onResp or onReq on this handler.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type make no callback and only close the activity.
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp newResp = (SendAuth.Resp) resp;
            //获取授权 CODE
            int errcode = newResp.errCode; //授权结果
            String code = newResp.code;
            // Result codes passed on are "0" success, "-1" denied, "-2" cancelled and any other
            // code as it is. Only success carries the WeChat code; the others pass an empty string.
            switch (errcode) {
                case BaseResp.ErrCode.ERR_OK: //授权成功
                    wxLoginCallback(BrijOneCache.getInstance().backKey, "0", "授权成功", code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL: //用户取消
                    wxLoginCallback(BrijOneCache.getInstance().backKey, "-2", "用户取消", "");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED: //用户拒绝
                    wxLoginCallback(BrijOneCache.getInstance().backKey, "-1", "用户拒绝", "");
                    break;
                default:
                    wxLoginCallback(BrijOneCache.getInstance().backKey, String.valueOf(errcode), "授权失败", "");
                    break;
            }
            Log.i(TAG, "onResp: " + code);
        }
        finish();
    }

    /**
     * Looks up the BusinessActivity shared through the BrijOneCache singleton. If none is set, the
     * result is dropped, but the activity still finishes. The last argument passed on is always an
     * empty string.
     */
    private void wxLoginCallback(String backKey, String code, String message, String wxCode) {
        BusinessActivity businessActivity = BrijOneCache.getInstance().mBusinessActivity;
        if (businessActivity != null) {
            businessActivity.thirdAuthorizationCallback(backKey, code, message, wxCode, "");
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {

    }
}
