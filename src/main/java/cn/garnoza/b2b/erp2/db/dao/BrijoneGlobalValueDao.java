/*
 * Reads, writes and deletes key/value rows of BrijOneGlobalValueVO, matched on the "key" column,
 * through the DbManager that BrijOneDb supplies. Each method catches DbException and only logs it,
 * so callers never see a database failure.
 */
package cn.garnoza.b2b.erp2.db.dao;

import android.util.Log;

import cn.garnoza.b2b.erp2.db.BrijOneDb;
import cn.garnoza.b2b.erp2.db.vo.BrijOneGlobalValueVO;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class BrijoneGlobalValueDao {

    private final String TAG = getClass().getName();

    private DbManager mDbManager;

    public BrijoneGlobalValueDao(){
        mDbManager = BrijOneDb.getInstance().getDbManager();
    }

    /**
     * Updates the first row with this key or inserts a new one; any further rows with the same key
     * are left alone.
     */
    public void saveDbGlobalValue(String key, String value) {
        try {
            BrijOneGlobalValueVO vo = mDbManager.selector(BrijOneGlobalValueVO.class)
                    .where("key", "=", key)
                    .findFirst();
            if (vo == null) {
                vo = new BrijOneGlobalValueVO();
                vo.setKey(key);
            }
            vo.setValue(value);
            mDbManager.saveOrUpdate(vo);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "saveGlobalValue: ",e );
        }
    }

    /**
     * "" both when no row matches and when the query fails.
     */
    public String getDbGlobalValue(String key) {
        String result = "";
        try {
            BrijOneGlobalValueVO vo = mDbManager.selector(BrijOneGlobalValueVO.class)
                    .where("key", "=", key)
                    .findFirst();
            if (vo != null) {
                result = vo.getValue();
            }
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "getGlobalValue: ",e );
        }
        return result;
    }

    /**
     * Removes every row whose key matches; with no match nothing changes.
     */
    public void deleteDbGlobalValue(String key){
        try{
            WhereBuilder wb = WhereBuilder.b("key","=",key);
            mDbManager.delete(BrijOneGlobalValueVO.class,wb);
        }catch (DbException e){
            e.printStackTrace();
            Log.e(TAG, "deleteDbGlobalValue: ",e );
        }
    }
}
