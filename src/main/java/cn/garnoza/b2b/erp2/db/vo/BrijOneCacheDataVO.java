/*
 * Maps a row of the cache table for xUtils storage and for Gson parsing of server records. It
 * exposes only the record's JSON value.
 */
package cn.garnoza.b2b.erp2.db.vo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 基础数据缓存：key为数据类型，value为一条记录的JSON，sort1为其顺序
 */
@Table(name = "brijone_cache_data")
public class BrijOneCacheDataVO {

    /**
     * autoGen is false, so each record must carry its id before it is saved, and saveOrUpdate
     * matches on that id.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private String id;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    @Column(name = "sort1")
    private int sort1;

    public String getValue() {
        return value;
    }
}
