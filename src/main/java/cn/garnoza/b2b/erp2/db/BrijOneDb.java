/*
 * Keeps one eagerly created instance holding the xUtils database config.
 */
package cn.garnoza.b2b.erp2.db;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 应用数据库(单例)，x.Ext.init须先调用
 */
public class BrijOneDb {

    private static BrijOneDb mBrijOneDb = new BrijOneDb();

    private DbManager.DaoConfig mDaoConfig = new DbManager.DaoConfig()
            .setDbName("brijone_erp.db")
            .setDbVersion(1);

    private BrijOneDb() {
    }

    public static BrijOneDb getInstance() {
        return mBrijOneDb;
    }

    /**
     * Asks xUtils for the manager on each call. The checked DbException is turned into an
     * unchecked IllegalStateException, so callers need no catch.
     */
    public DbManager getDbManager() {
        try {
            return x.getDb(mDaoConfig);
        } catch (DbException e) {
            throw new IllegalStateException("the app's database cannot be opened", e);
        }
    }
}
