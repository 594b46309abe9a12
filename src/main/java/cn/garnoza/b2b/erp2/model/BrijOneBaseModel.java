/*
 * Base for the ERP server's HTTP calls. A subclass fixes the path, callers add headers and
 * parameters to one RequestParams, and a GET or POST is then sent through xUtils. The reply is
 * parsed into a Map. Its status must be the string "200", otherwise the message goes to
 * brijOneHttpOnFailure. On success, the data entry is reshaped by toModelData before
 * brijOneHttpOnSuccess receives the map, with the model tag identifying which model answered.
 */
package cn.garnoza.b2b.erp2.model;

import android.content.Context;
import android.util.Log;

import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.net.BrijOneHttpCallBack;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * HTTP接口模型基类：回复为 {"status":"200","message":...,"data":...}
 */
public abstract class BrijOneBaseModel {

    /**
     * The ERP server's address; the system property erp.api.url points runs and tests elsewhere.
     */
    public static final String DEFAULT_API_URL = "https://api.erp-service.example/erp/";

    private final String TAG = getClass().getName();

    /**
     * Defaults to the simple class name. Subclasses may refine it, as SyncBaseDataModel does, so
     * callbacks from several requests can be told apart.
     */
    protected String mModelTag = getClass().getSimpleName();

    /**
     * Parameters and headers accumulate on this one object, so each added value is sent with every
     * later request from the same instance.
     */
    private RequestParams mRequestParams;

    protected BrijOneBaseModel(String path) {
        mRequestParams = new RequestParams(System.getProperty("erp.api.url", DEFAULT_API_URL) + path);
    }

    public void addHeader(String name, String value) {
        mRequestParams.addHeader(name, value);
    }

    /**
     * 请求体参数(POST)
     */
    public void setRequestParameter(String name, String value) {
        mRequestParams.addBodyParameter(name, value);
    }

    /**
     * URL参数
     */
    public void setUrlParameter(String name, String value) {
        mRequestParams.addQueryStringParameter(name, value);
    }

    public String brijOneGetModelDataKey() {
        return "data";
    }

    /**
     * GET and POST share send; only the HTTP method differs.
     */
    public void brijoneHttpGet(Context mContext, BrijOneHttpCallBack callBack) {
        send(HttpMethod.GET, callBack);
    }

    public void brijoneHttpRequest(Context mContext, BrijOneHttpCallBack callBack) {
        send(HttpMethod.POST, callBack);
    }

    /**
     * Turns the reply's data into the shape the model's callers read.
     */
    protected Object toModelData(Object data) {
        return data;
    }

    private void send(HttpMethod method, final BrijOneHttpCallBack callBack) {
        // The User-Session header is added only when a non-empty session is cached.
        String session = BrijOneCache.getInstance().getApplicationSession();
        if (session != null && session.length() > 0) {
            try {
                // The session is URL-encoded because header values cannot carry arbitrary
                // characters. UTF-8 is a charset every Java platform must support, so the catch
                // below is not expected to run.
                addHeader("User-Session", URLEncoder.encode(session, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        x.http().request(method, mRequestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String reply) {
                Map result = null;
                try {
                    // Gson reads JSON numbers into a HashMap as Double. A numeric status of 200
                    // would therefore become 200.0 and fail the string check below, so the server
                    // must send "200" as a string.
                    result = BrijOneJsonUtil.json2Object(reply, HashMap.class);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON leaves result null, and the raw reply text becomes the
                    // failure message.
                    Log.e(TAG, "onSuccess: not a JSON object: " + reply);
                }
                if (result == null || !"200".equals(result.get("status"))) {
                    callBack.brijOneHttpOnFailure(mModelTag, result == null ? reply : (String) result.get("message"));
                    return;
                }
                // The data entry is replaced in place. A throw from toModelData happens inside
                // onSuccess, so xUtils reports it with isOnCallback true and it is not passed on
                // as a failure.
                result.put(brijOneGetModelDataKey(), toModelData(result.get(brijOneGetModelDataKey())));
                callBack.brijOneHttpOnSuccess(mModelTag, result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // an exception thrown by the success callback itself is not turned into a failure
                if (!isOnCallback) {
                    // The message is the exception's toString, meaning its class name plus its
                    // message.
                    callBack.brijOneHttpOnFailure(mModelTag, String.valueOf(ex));
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation is also reported as a failure, so callers see exactly one outcome.
                callBack.brijOneHttpOnFailure(mModelTag, String.valueOf(cex));
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
