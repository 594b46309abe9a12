/*
 * Checks whether the activity already holds one runtime permission and, if not, asks the system
 * for it right away under the caller's request code.
 */
package cn.garnoza.b2b.erp2.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class BrijOneCheckPermission {


    /**
     * 检查权限，未授予时发起权限请求
     *
     * @param mActivity 调用者的作用域
     * @param permission 需要请求的权限标示
     * @param requestCode 请求码
     * @return 已授予该权限时返回 true
     */

    public static boolean checkPermission(Activity mActivity, String permission, int requestCode) {
        int hasSavePermission = ContextCompat.checkSelfPermission(mActivity, permission);
        //如果没有该权限
        if (hasSavePermission != PackageManager.PERMISSION_GRANTED) {
            //动态申请该权限
            ActivityCompat.requestPermissions(mActivity, new String[]{permission}, requestCode);
            // False only means the request was sent; the user's answer comes later to the
            // activity's permission-result callback, matched by requestCode.
            return false;
        }else {
            return true;
        }
    }
}
