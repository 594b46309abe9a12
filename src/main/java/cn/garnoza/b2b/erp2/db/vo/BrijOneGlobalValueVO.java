/*
 * Maps a row of the global value table. Callers set a key and a value, and read the value back; id
 * is the table's key.
 */
package cn.garnoza.b2b.erp2.db.vo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 数据库作用域的全局变量
 */
@Table(name = "brijone_global_value")
public class BrijOneGlobalValueVO {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
