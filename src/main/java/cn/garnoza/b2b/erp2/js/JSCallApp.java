/*
 * Bridges calls from a web page into the app: each call method takes the calling activity and a
 * JSON request, parses it into JSCallRequestBean, and acts on the activity, on BrijOneCache or on
 * the database. Values are addressed by a scope "store.namespace", where the store is view, app or
 * db. Work that finishes later (cache queries, photo and QR selection, dialogs) returns
 * {"result":"<millis>"} at once and later posts its answer into scope "view.$returnKey" under that
 * same millisecond string, so the page can look it up. The time field links a request to its
 * reply: getNewTime writes it and getCurrentTime reads it back.
 */
package cn.garnoza.b2b.erp2.js;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.controller.cas.LoginActivity;
import cn.garnoza.b2b.erp2.controller.commons.BaseBrijoneActivity;
import cn.garnoza.b2b.erp2.controller.main.MainActivity;
import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijOneCacheDataDao;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;
import cn.garnoza.b2b.erp2.utils.BrijOneSyncCacheDataUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.ex.DbException;

public class JSCallApp {

    private final String TAG = getClass().getName();

    private String time;

    /**
     * Returns the same fixed string whatever the request holds; login stores that same string as
     * the Authorization value.
     */
    public String callGetDeviceToken(BaseBrijoneActivity mContext,String json){
        Log.i(TAG, "callGetDeviceToken: " + json);
        return "YOUR_DEVICE_TOKEN";
    }

    /**
     * After login the session is stored in URL-encoded form under app scope "$session" /
     * "ApplicationSession". The main page is then opened with the reload-cache flag, and this page
     * is finished.
     */
    public String callPostLoginSuccessHandle(BaseBrijoneActivity mContext,String json) {
        // the session json carries the password, so it is not logged
        Log.i(TAG, "callPostLoginSuccessHandle");
        try {
            BrijOneCache.getInstance().login(json);
            String ApplicationSession = BrijOneCache.getInstance().getApplicationSession();
            try {
                // URL-encodes the session and then puts ':' and ',' back, so {"a":1,"b":2} becomes
                // %7B%22a%22:1,%22b%22:2%7D.
                ApplicationSession = URLEncoder.encode(ApplicationSession,"UTF-8");
                ApplicationSession = ApplicationSession.replaceAll("%3A",":");
                ApplicationSession = ApplicationSession.replaceAll("%2C",",");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "callPostLoginSuccessHandle: error",e );
            }
            BrijOneCache.getInstance().setAppGlobalValue("ApplicationSession",ApplicationSession,"$session");
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "callPostLoginSuccessHandle: ",e );
        }
        // Reached even after a DbException, so the main page opens whether or not the session was
        // stored.
        Intent mIntent = new Intent();
        mIntent.putExtra(MainActivity.KEY_RELOAD_CACHE,MainActivity.VALUE_RELOAD_CACHE);
        mIntent.setClass(mContext,MainActivity.class);
        mContext.startActivity(mIntent);
        mContext.finish();

        return null;
    }

    /**
     * Clears the session and the remembered password, then opens the login page as the only page
     * of a new task.
     */
    public String callPostLogoutSuccessHandle(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostLoginSuccessHandle: " + json);
        BrijOneCache.getInstance().loginOut();
        Intent mIntent = new Intent();
        mIntent.setClass(mContext,LoginActivity.class);
        // CLEAR_TASK with NEW_TASK finishes every page in the task, so back can't return to a page
        // that was shown while logged in.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(mIntent);
        mContext.finish();
        return null;
    }

    public String callPostNavgation(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostNavgation: " + json);

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 隐藏软键盘
        View focusView = mContext.getCurrentFocus();
        // With nothing focused there is no window token, so the keyboard is left as it is.
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json,JSCallRequestBean.class);

        // The data field is itself a JSON string; only its "url" entry is read below.
        Map m = BrijOneJsonUtil.json2Object(bean.getData(),HashMap.class);

        if("push".equals(bean.getType())){
            if("erpapp://back".equals(bean.getUrl())){
                Map mMap = new HashMap<>();
                mMap.put("KEY_CALL_ACTIVITY", "VALUE_BACK");
                mContext.callActivity(mMap);
            }else if("erpapp://close".equals(bean.getUrl())){
                Map mMap = new HashMap<>();
                mMap.put("KEY_CALL_ACTIVITY", "VALUE_CLOSE");
                mContext.callActivity(mMap);
            }else if("erpapp://ErpCommFullWebViewController".equals(bean.getUrl())){
                Intent mIntent = new Intent();
                mIntent.setClass(mContext,BusinessActivity.class);
                String url = (String)m.get("url");
                mIntent.putExtra("KEY_URL",url);
                mContext.startActivity(mIntent);
            }
        }else if("nav".equals(bean.getType())) {
            if ("erpapp://back".equals(bean.getUrl())) {
                Map mMap = new HashMap<>();
                mMap.put("KEY_CALL_ACTIVITY", "VALUE_BACK");
                mContext.callActivity(mMap);
            } else if ("erpapp://close".equals(bean.getUrl())) {
                Map mMap = new HashMap<>();
                mMap.put("KEY_CALL_ACTIVITY", "VALUE_CLOSE");
                mContext.callActivity(mMap);
            } else if ("erpapp://ErpCommFullWebViewController".equals(bean.getUrl())) {
                Intent mIntent = new Intent();
                mIntent.setClass(mContext, BusinessActivity.class);
                String url = (String) m.get("url");
                mIntent.putExtra("KEY_URL", url);
                mContext.startActivity(mIntent);
            }
        }
        Log.i(TAG, "postNavgation: " + json);
        return null;
    }

    /**
     * The query runs on a worker thread; the page gets the time key now and finds the rows under
     * it in view scope "$returnKey" once the thread has posted them.
     */
    public String callGetCacheData(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callGetCacheData: " + json);
        String time = getNewTime();
        CacheDataThread mThread = new CacheDataThread(mContext,json,time);
        mThread.start();
        // For a time of "123" this returns {"result":"123"}.
        return "{\"result\":\""+time+"\"}";
    }

    /**
     * Carries the activity, request and time key to onGetCacheDataBack, off the calling thread.
     */
    class CacheDataThread extends Thread{

        private BaseBrijoneActivity mContext;
        private String json;
        private String time;

        public CacheDataThread(BaseBrijoneActivity mContext,String json,String time){
            this.mContext = mContext;
            this.json = json;
            this.time = time;
        }

        @Override
        public void run() {
            onGetCacheDataBack(mContext,json,time);
        }
    }

    /**
     * Queries cache rows by the request's key and its where map, with 9999 passed to queryCache,
     * and posts them as one JSON array under the time key.
     */
    private void onGetCacheDataBack(BaseBrijoneActivity mContext,String json,String time) {
        Log.i(TAG, "onGetCacheDataBack: " + json);

        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json,JSCallRequestBean.class);

        //取出where条件
        Map<String, String> m = BrijOneJsonUtil.json2Object(bean.getWhere(), HashMap.class);

        //根据key（用途）value（条件），从数据库查询缓存数据
        BrijOneCacheDataDao dao = new BrijOneCacheDataDao();
        List<BrijOneCacheDataVO> list = dao.queryCache(bean.getKey(),m,9999);

        String result = "[]";
        // Each row value is placed into the array as it stands, so rows {"a":1} and {"b":2} give
        // [{"a":1},{"b":2}]; no rows, or a null list, give "[]".
        if (list != null && list.size() > 0) {
            StringBuffer str = new StringBuffer("[");
            for(int i = 0;i < list.size(); i++){
                BrijOneCacheDataVO vo = list.get(i);
                str.append(vo.getValue());
                if(i < list.size()-1) {
                    str.append(",");
                }
            }
            str.append("]");
            result = str.toString();
        }
        Map map = new HashMap<>();
        map.put("key",time);
        map.put("value",result);
        map.put("scope","view.$returnKey");
        callPostGlobalValue(mContext,BrijOneJsonUtil.object2Json(map));
    }

    /**
     * The scope must split on '.' into exactly two parts, so "app.$session" reads the app
     * namespace "$session"; forms such as "app" or "a.b.c" return null. A db read uses scope + "."
     * + key as the row key, so scope "db.$remember" with key "userName" reads the row that login
     * writes.
     */
    public String callGetGlobalValue(BaseBrijoneActivity mContext,String json) {
        String result = null;
        Log.i(TAG, "callGetGlobalValue: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json,JSCallRequestBean.class);
        String scope = bean.getScope();
        String[] scopes = scope.split("\\.");
        if(scopes.length == 2) {
            if ("view".equals(scopes[0])) {
                result = mContext.getViewGlobalValue(bean.getKey(),scopes[1]);
            } else if ("app".equals(scopes[0])) {
                result = BrijOneCache.getInstance().getAppGlobalValue(bean.getKey(),scopes[1]);
            } else if ("db".equals(scopes[0])) {
                BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
                result = dao.getDbGlobalValue(scope+"."+bean.getKey());
            }
        }
        Log.i(TAG, "callGetGlobalValue: result = " + result);
        return result;
    }

    /**
     * Uses the same scope rules as callGetGlobalValue; in app scope an empty or null value removes
     * the key, and in db scope the row "scope.key" is inserted or updated.
     */
    public void callPostGlobalValue(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostGlobalValue: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json,JSCallRequestBean.class);
        String scope = bean.getScope();
        String[] scopes = scope.split("\\.");
        if(scopes.length == 2) {
            if ("view".equals(scopes[0])) {
                mContext.setViewGlobalValue(bean.getKey(),bean.getValue(),scopes[1]);
            } else if ("app".equals(scopes[0])) {
                BrijOneCache.getInstance().setAppGlobalValue(bean.getKey(),bean.getValue(),scopes[1]);
            } else if ("db".equals(scopes[0])) {
                BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
                dao.saveDbGlobalValue(scope+"."+bean.getKey(),bean.getValue());
            }
        }
    }

    /**
     * Shows the message in the style the type names; any other type shows nothing.
     */
    public void callPostLocalMessage(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostLocalMessage: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json, JSCallRequestBean.class);
        if("info".equals(bean.getType())) {
            mContext.showMsgInfo(bean.getMsg());
        }else if("success".equals(bean.getType())) {
            mContext.showMsgSuccess(bean.getMsg());
        }else if("warning".equals(bean.getType())) {
            mContext.showMsgWarning(bean.getMsg());
        }else if("error".equals(bean.getType())) {
            mContext.showMsgError(bean.getMsg());
        }
    }

    /**
     * "all" refreshes a fixed list of cache types and then the session. "session" refreshes only
     * the session, and any other type string is passed on as one cache type to refresh.
     */
    public void callRefreshCacheData(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callRefreshCacheData: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json, JSCallRequestBean.class);
        String dataType = bean.getType();
        if("all".equals(dataType)) {
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"goods");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"customer");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"supplier");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"staff");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"account");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"storage");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"unit");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"goodsCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"customerCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"supplierCate");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"token");
            new BrijOneSyncCacheDataUtil().updateCacheData(mContext,"account");
            BrijOneSyncCacheDataUtil mBrijOneSyncCacheDataUtil = new BrijOneSyncCacheDataUtil();
            mBrijOneSyncCacheDataUtil.updateSession(mContext);

        }else if ("session".equals(dataType)){
            BrijOneSyncCacheDataUtil mBrijOneSyncCacheDataUtil = new BrijOneSyncCacheDataUtil();
            mBrijOneSyncCacheDataUtil.updateSession(mContext);
        }else{
            BrijOneSyncCacheDataUtil mBrijOneSyncCacheDataUtil = new BrijOneSyncCacheDataUtil();
            mBrijOneSyncCacheDataUtil.updateCacheData(mContext,dataType);

        }
    }

    /**
     * The time key goes to the activity together with the business id and type, so the chosen
     * image can be answered under the key returned here.
     */
    public String callPostPhotoSelector(BaseBrijoneActivity mContext,String json){
        Log.i(TAG, "callPostPhotoSelector: " + json);
        String time = getNewTime();
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json, JSCallRequestBean.class);
        mContext.openSelectImage(bean.getBizId(), bean.getBizType(),time);
        return "{\"result\":\"" + time + "\"}";
    }

    /**
     * As with photos, the scanner gets the time key that the page receives back.
     */
    public String callPostQRCodeScanner(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostQRCodeScanner: " + json);
        String time = getNewTime();
        mContext.openQRCodeScanner(time);
        return "{\"result\":\"" + time + "\"}";
    }

    /**
     * Posts "" as the scan answer under the given time key in view scope "$returnKey".
     */
    private void onQRCodeScannerBack(BaseBrijoneActivity mContext,String json,String time) {
        Log.i(TAG, "onQRCodeScannerBack: " + json);
        String result = "";
        Map map = new HashMap<>();
        map.put("key", time);
        map.put("value", result);
        map.put("scope","view.$returnKey");
        callPostGlobalValue(mContext, BrijOneJsonUtil.object2Json(map));
    }

    public void callPostShowLoading(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostShowLoading: " + json);
        mContext.showProgressDialog();
    }

    public void callPostHideLoading(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostHideLoading: " + json);
        mContext.hideProgressDialog();
    }

    /**
     * Title, message and the two main buttons fall back to built-in text when the request omits
     * them; the third button appears only when "other" is given. Each button posts its choice
     * through dialogDone, dialogCancel or dialogOther.
     */
    public String callPostShowDialog(final BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callPostShowDialog: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json, JSCallRequestBean.class);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle(bean.getTitle() == null ? "提示" : bean.getTitle());
        mBuilder.setMessage(bean.getMsg() == null ? "确认此操作吗？" : bean.getMsg());
        mBuilder.setPositiveButton(bean.getComplete() == null ? "是" : bean.getComplete(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogDone(mContext);
            }
        });
        mBuilder.setNegativeButton(bean.getCancel() == null ? "取消" : bean.getCancel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogCancel(mContext);
            }
        });
        if (bean.getOther() != null) {
            mBuilder.setNeutralButton(bean.getOther(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogOther(mContext);
                }
            });
        }
        mBuilder.create().show();
        // getNewTime also sets the time field that the button handlers read, so the choice is
        // posted under this returned key unless another getNewTime call on this object comes
        // before the press.
        return "{\"result\":\""+getNewTime()+"\"}";
    }

    /**
     * Shows or hides the activity's message badge according to the request's show value.
     */
    public String callShowTopMessageBadge(BaseBrijoneActivity mContext,String json) {
        Log.i(TAG, "callShowTopMessageBadge: " + json);
        JSCallRequestBean bean = BrijOneJsonUtil.json2Object(json, JSCallRequestBean.class);
        mContext.showMessageBadge(bean.getShow());
        return null;
    }

    /**
     * Posts {"success":"true","type":"complete"} under the key from the latest getNewTime;
     * dialogCancel and dialogOther differ only in the type.
     */
    private void dialogDone(BaseBrijoneActivity mContext){
        Map map = new HashMap<>();
        map.put("key", getCurrentTime());
        map.put("value", "{\"success\":\"true\",\"type\":\"complete\"}");
        map.put("scope","view.$returnKey");
        callPostGlobalValue(mContext, BrijOneJsonUtil.object2Json(map));
    }

    private void dialogCancel(BaseBrijoneActivity mContext){
        Map map = new HashMap<>();
        map.put("key", getCurrentTime());
        map.put("value", "{\"success\":\"true\",\"type\":\"cancel\"}");
        map.put("scope","view.$returnKey");
        callPostGlobalValue(mContext, BrijOneJsonUtil.object2Json(map));
    }

    private void dialogOther(BaseBrijoneActivity mContext){
        Map map = new HashMap<>();
        map.put("key", getCurrentTime());
        map.put("value", "{\"success\":\"true\",\"type\":\"other\"}");
        map.put("scope","view.$returnKey");
        callPostGlobalValue(mContext, BrijOneJsonUtil.object2Json(map));
    }

    /**
     * Milliseconds since the epoch as a decimal string, also kept in the field so that later
     * dialog replies can reuse it.
     */
    private String getNewTime(){
        long t = new Date().getTime();
        time = String.valueOf(t);
        return time;
    }

    /**
     * The value from the most recent getNewTime call on this object, or null if it has never been
     * called.
     */
    private String getCurrentTime(){
        return time;
    }
}
