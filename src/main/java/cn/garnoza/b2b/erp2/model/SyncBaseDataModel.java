/*
 * Requests one type of base data and turns the reply's data into a list of cache rows.
 */
package cn.garnoza.b2b.erp2.model;

import cn.garnoza.b2b.erp2.db.vo.BrijOneCacheDataVO;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import java.util.Arrays;

/**
 * 同步一类基础数据(URL参数baseDataType)：data为该类记录的列表
 */
public class SyncBaseDataModel extends BrijOneBaseModel {

    public SyncBaseDataModel() {
        super("base/data");
    }

    public void setBaseDataType(String baseDataType) {
        // Example: "goods" gives the tag "SyncBaseDataModel.goods", which lets callbacks tell
        // concurrent syncs apart.
        mModelTag = getClass().getSimpleName() + "." + baseDataType;
    }

    @Override
    protected Object toModelData(Object data) {
        // The parsed data is serialized back to JSON and re-parsed as rows, converting Gson's
        // generic maps into typed objects.
        return Arrays.asList(BrijOneJsonUtil.json2Object(BrijOneJsonUtil.object2Json(data), BrijOneCacheDataVO[].class));
    }
}
