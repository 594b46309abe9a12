/*
 * Loads server data into local caches through two separate requests: one fetches the base-data
 * list for a given type and writes it to the cache table under that type, the other fetches the
 * session string and stores it in the shared BrijOneCache singleton. Each method builds its own
 * model, issues a GET with a callback, and does all storing inside the success branch. A failure
 * is only logged, so nothing is written and any earlier cached values stay as they were.
 */
package cn.garnoza.b2b.erp2.utils;

import android.content.Context;
import android.util.Log;

import cn.garnoza.b2b.erp2.core.BrijOneCache;
import cn.garnoza.b2b.erp2.db.dao.BrijOneCacheDataDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;
import cn.garnoza.b2b.erp2.model.SyncBaseDataModel;
import cn.garnoza.b2b.erp2.model.SyncSessionModel;
import cn.garnoza.b2b.erp2.net.BrijOneHttpCallBack;

import java.util.List;
import java.util.Map;

public class BrijOneSyncCacheDataUtil {

    private final String TAG = this.getClass().getName();

    /**
     * 同步基础数据到缓存
     *
     * @param mContext 上下文
     * @param dataType 基础数据类型
     */
    public void updateCacheData(final Context mContext, final String dataType) {

        final SyncBaseDataModel mSyncBaseDataModel = new SyncBaseDataModel();
        // The type is set on the model and also added as the baseDataType URL parameter of the
        // request.
        mSyncBaseDataModel.setBaseDataType(dataType);
        mSyncBaseDataModel.setUrlParameter("baseDataType", dataType);

        mSyncBaseDataModel.brijoneHttpGet(mContext, new BrijOneHttpCallBack() {
            @Override
            public void brijOneHttpOnSuccess(String modelTag, Map result) {
                // The list is read under the model's own data key and cast without a check; a
                // wrong element type would only fail later, when elements are used.
                List<BrijOneCacheDataVO> list = (List<BrijOneCacheDataVO>) result.get(mSyncBaseDataModel.brijOneGetModelDataKey());
                BrijOneCacheDataDao mBrijOneCacheDataDao = new BrijOneCacheDataDao();
                // dataType is captured from the outer call, so each response updates the cache set
                // of the type it was requested for.
                mBrijOneCacheDataDao.updateCache(dataType, list);
            }

            @Override
            public void brijOneHttpOnFailure(String modelTag, String result) {
                Log.e(TAG, "brijOneHttpOnFailure: " + result);
            }
        });
    }

    /**
     * 同步Session
     *
     * @param mContext 上下文
     */
    public void updateSession(Context mContext) {

        final SyncSessionModel mSyncSessionModel = new SyncSessionModel();

        mSyncSessionModel.brijoneHttpGet(mContext, new BrijOneHttpCallBack()
        {
            @Override
            public void brijOneHttpOnSuccess(String modelTag, Map result)
            {
                String session = (String) result.get(mSyncSessionModel.brijOneGetModelDataKey());
                BrijOneCache.getInstance().setApplicationSession(session);
                // The same session is stored twice, as the application session and as the global
                // value ApplicationSession with the $session marker, so both lookups return the
                // same string.
                BrijOneCache.getInstance().setAppGlobalValue("ApplicationSession", session,"$session");
            }

            @Override
            public void brijOneHttpOnFailure(String modelTag, String result)
            {
                Log.e(TAG, "brijOneHttpOnFailure: " + result);
            }
        });
    }
}
