/*
 * Binds the base model to the app/version path; the reply data passes through unchanged.
 */
package cn.garnoza.b2b.erp2.model;

/**
 * 获取应用版本：data为 {"resource":{"version"},"android":{"version","minVersion","trackViewUrl"}}
 */
public class GetAppVersionModel extends BrijOneBaseModel {

    public GetAppVersionModel() {
        super("app/version");
    }
}
