/*
 * Reads and writes rows of the base-data cache table through the manager from BrijOneDb. A whole
 * type can be replaced, one row saved or deleted, and rows queried by type with an optional
 * substring filter, ordered by sort1 and capped in count. Database errors are logged and
 * swallowed, so writes fail silently and queryCache then returns null.
 */
package cn.garnoza.b2b.erp2.db.dao;

import android.util.Log;

import cn.garnoza.b2b.erp2.db.BrijOneDb;
import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;

import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class BrijOneCacheDataDao {

    private final String TAG = getClass().getName();

    private DbManager mDbManager;

    public BrijOneCacheDataDao(){
        // The manager is fetched once per DAO, so an unopenable database throws here, from
        // BrijOneDb, rather than in later calls.
        mDbManager = BrijOneDb.getInstance().getDbManager();
    }

    /**
     * Removes every row whose key equals cacheType, then saves each item with its own key column.
     * An empty list clears the type. The steps are not in one transaction, so a failure midway
     * leaves the old rows deleted and only the earlier items saved.
     */
    public void updateCache(String cacheType,List<BrijOneCacheDataVO> list) {
        try {
            //根据cacheType先删除旧数据
            WhereBuilder where = WhereBuilder.b();
            where.and("key","=",cacheType);
            mDbManager.delete(BrijOneCacheDataVO.class, where);
            //然后全量保存新数据
            for (BrijOneCacheDataVO mBrijOneCacheDataVO : list){
                mDbManager.saveOrUpdate(mBrijOneCacheDataVO);
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "updateCache: ",e );
        }
    }

    /**
     * Inserts the row, or replaces the existing one with the same id.
     */
    public void updateCache(BrijOneCacheDataVO mBrijOneCacheDataVO) {
        try {
            mDbManager.saveOrUpdate(mBrijOneCacheDataVO);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "updateCache: ",e );
        }
    }

    public void deleteCache(String id) {
        try {
            mDbManager.deleteById(BrijOneCacheDataVO.class,id);
        } catch (DbException e) {
            Log.e(TAG, "deleteCache: ",e );
        }
    }

    /**
     * Only the value of the last entry iterated from where is used, matched anywhere in the row's
     * JSON; the map's keys are not read. For example, {"name":"ab"} adds value like '%ab%'. The
     * results are sorted ascending by sort1, with at most num rows.
     */
    public List<BrijOneCacheDataVO> queryCache(String cacheType,Map<String, String> where, int num) {
        List<BrijOneCacheDataVO> list = null;
        try {
            if(where != null && where.size() !=0){
                String value = "";
                for (Map.Entry<String,String> entry : where.entrySet()){
                    value = entry.getValue();
                }
                list = mDbManager.selector(BrijOneCacheDataVO.class)
                        .where("key","=",cacheType)
                        .and("value","like","%"+value+"%")
                        .orderBy("sort1")
                        .limit(num)
                        .findAll();
            }else {
                list = mDbManager.selector(BrijOneCacheDataVO.class)
                        .where("key","=",cacheType)
                        .orderBy("sort1")
                        .limit(num)
                        .findAll();
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "queryCache: ",e );
        }
        return list;
    }
}
