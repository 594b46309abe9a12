/*
 * Receives the result of a WeChat payment and forwards a result code and message, with the backKey
 * from BrijOneCache, to the BusinessActivity cached there. The WeChat API handle is built and
 * registered in onCreate. Both onCreate and onNewIntent pass their intent to it, so a payment
 * result reaches onResp whether it arrives in a new instance or a reused one. onResp acts only on
 * pay-type responses and maps three error codes to "0", "-1" and "-2".
 */
package cn.garnoza.b2b.erp2.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.garnoza.b2b.erp2.R;
import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 类描述：微信支付回调
 */
public class WXPayEntryActivity extends BaseBrijoneActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private final String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpay_entry);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    /**
     * Forwards only when a BusinessActivity is cached. Either way this activity, with its layout,
     * closes.
     */
    private void wxPayCallback(String backKey, String code, String message) {
        BusinessActivity businessActivity = BrijOneCache.getInstance().mBusinessActivity;
        if (businessActivity != null) {
            businessActivity.wxPayCallback(backKey, code, message);
        }
        finish();
    }


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the response now being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq: " + baseReq.getType());
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.i(TAG, "onResp: _wxapi_command_type=>" + resp.getType());
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            Log.i(TAG, "onPayFinish,errCode=" + resp.errCode);
            // Any other errCode, like any non-pay response, makes no callback and leaves this
            // activity open.
            if (BaseResp.ErrCode.ERR_OK == resp.errCode) {
                wxPayCallback(BrijOneCache.getInstance().backKey, "0", "支付成功");
            } else if (BaseResp.ErrCode.ERR_COMM == resp.errCode) {
                wxPayCallback(BrijOneCache.getInstance().backKey, "-1", "支付失败");
            } else if (BaseResp.ErrCode.ERR_USER_CANCEL == resp.errCode) {
                wxPayCallback(BrijOneCache.getInstance().backKey, "-2", "用户取消");
            }
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged: " + hasCapture);
    }

    @Override
    public void callActivity(Map param) {

    }
}
