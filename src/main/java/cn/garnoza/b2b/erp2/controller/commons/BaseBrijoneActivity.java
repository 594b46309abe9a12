/*
 * Base for the app's screens. It holds a per-screen key-value store split by namespace, toast and
 * loading-dialog helpers, and entry points that launch a QR scanner or an image picker. Those
 * results come back through onActivityResult into the "$returnKey" namespace under the time the
 * page supplied. The scanner starts only once the camera permission check passes, either at once
 * or from onRequestPermissionsResult. Resuming any subclass signals the home watcher receiver.
 */
package cn.garnoza.b2b.erp2.controller.commons;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.garnoza.b2b.erp2.receiver.BrijOneHomeWatcherReceiver;
import cn.garnoza.b2b.erp2.utils.BrijOneCheckPermission;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面基类：页面作用域的全局变量、提示消息、加载框、扫码与选图
 */
public abstract class BaseBrijoneActivity extends Activity {

    /**
     * The three request codes must differ so that activity results and permission answers reach
     * the right branch.
     */
    private static final int REQUEST_CODE_QR_CODE_SCANNER = 1;
    private static final int REQUEST_CODE_SELECT_IMAGE = 2;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 3;

    /**
     * The view scope of global values: one store per screen, by name space.
     */
    private Map<String, Map<String, String>> viewNameSpaceMap = new HashMap<>();

    private ProgressDialog mProgressDialog;

    /**
     * The time the scanner or picker call returned to the page; its result is posted under it.
     */
    private String mReturnTime;

    public abstract void callActivity(Map data);

    @Override
    protected void onResume() {
        super.onResume();
        // 用户又进入应用，终止后台计数
        BrijOneHomeWatcherReceiver.getInstance(getApplicationContext()).interrupted();
    }

    /**
     * Returns null when either the namespace or the key is absent.
     */
    public synchronized String getViewGlobalValue(String key, String nameSpace) {
        Map<String, String> valueMap = viewNameSpaceMap.get(nameSpace);
        return valueMap == null ? null : valueMap.get(key);
    }

    /**
     * Creates the namespace map on first use, even when the call only removes a key.
     */
    public synchronized void setViewGlobalValue(String key, String value, String nameSpace) {
        Map<String, String> valueMap = viewNameSpaceMap.get(nameSpace);
        if (valueMap == null) {
            valueMap = new HashMap<>();
            viewNameSpaceMap.put(nameSpace, valueMap);
        }
        // A null or empty value deletes the key. For example, ("t1", "", "$returnKey") removes t1
        // and leaves an empty "$returnKey" map.
        if (value != null && value.length() > 0) {
            valueMap.put(key, value);
        } else {
            valueMap.remove(key);
        }
    }

    /**
     * Info and success messages show briefly; warning and error messages stay longer.
     */
    public void showMsgInfo(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMsgSuccess(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMsgWarning(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showMsgError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog is created once and reused. It cannot be cancelled, so the back button cannot
     * dismiss it; only hideProgressDialog can.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("努力加载中");
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never shown.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * A screen without a navbar has no badge to show.
     */
    public void showMessageBadge(String isShow) {
    }

    /**
     * The time is stored before the permission check so that it is still there if the scanner
     * starts later from the permission callback.
     */
    public void openQRCodeScanner(String time) {
        mReturnTime = time;
        if (BrijOneCheckPermission.checkPermission(this, Manifest.permission.CAMERA, REQUEST_CODE_CAMERA_PERMISSION)) {
            startQRCodeScanner();
        }
    }

    private void startQRCodeScanner() {
        // Uses the ZXing scan intent; the scanned text comes back in the "SCAN_RESULT" extra.
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE_QR_CODE_SCANNER);
    }

    /**
     * Opens the system picker for any image type. The chosen item's URI string is posted under
     * time.
     */
    public void openSelectImage(String bizId, String bizType, String time) {
        mReturnTime = time;
        Intent mIntent = new Intent(Intent.ACTION_PICK);
        mIntent.setType("image/*");
        startActivityForResult(mIntent, REQUEST_CODE_SELECT_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read, because this request code asks for the camera
        // permission alone.
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQRCodeScanner();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result posts nothing, so the page's key keeps whatever value it
        // had.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_QR_CODE_SCANNER) {
            setViewGlobalValue(mReturnTime, data.getStringExtra("SCAN_RESULT"), "$returnKey");
        } else if (requestCode == REQUEST_CODE_SELECT_IMAGE) {
            // Stores the picked item's content URI as a string rather than the image itself.
            setViewGlobalValue(mReturnTime, String.valueOf(data.getData()), "$returnKey");
        }
    }
}
