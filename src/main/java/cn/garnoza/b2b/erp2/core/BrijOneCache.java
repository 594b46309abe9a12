package cn.garnoza.b2b.erp2.core;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneUserDetailsVO;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.xutils.ex.DbException;

public class BrijOneCache {

    private static BrijOneCache brijOneCache = new BrijOneCache();

    private String ApplicationSession = "";

    /**
     * The key under which a WeChat result is posted to the business page that asked for it.
     */
    public String backKey;

    /**
     * The business page in use, which WeChat results are relayed to; set by that page.
     */
    public BusinessActivity mBusinessActivity;

    private Map<String, Map<String, String>> nameSpaceMap = new HashMap<>();

    private BrijOneCache(){}

    public static BrijOneCache getInstance(){
        return brijOneCache;
    }

    public String getApplicationSession() {
        return ApplicationSession;
    }

    public void setApplicationSession(String applicationSession) {
        ApplicationSession = applicationSession;
    }

    public void login(String applicationSession) throws DbException {
        ApplicationSession = applicationSession;
        setAppGlobalValue("Authorization","YOUR_DEVICE_TOKEN","$session");
        BrijOneUserDetailsVO mBrijOneUserDetailsVO = BrijOneJsonUtil.json2Object(applicationSession,BrijOneUserDetailsVO.class);
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        dao.deleteDbGlobalValue("db.$remember.userName");
        dao.deleteDbGlobalValue("db.$remember.password");
        dao.saveDbGlobalValue("db.$remember.userName", mBrijOneUserDetailsVO.getUsername());
        dao.saveDbGlobalValue("db.$remember.password", mBrijOneUserDetailsVO.getPassword());
    }

    public void loginOut(){
        ApplicationSession = null;
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        dao.deleteDbGlobalValue("db.$remember.password");
    }

    public String getAppGlobalValue(String key, String nameSpace) {
        if(nameSpaceMap.containsKey(nameSpace)){
            Map<String,String> valueMap = nameSpaceMap.get(nameSpace);
            if(valueMap.containsKey(key)){
                return valueMap.get(key);
            }
        }
        return null;
    }

    public void setAppGlobalValue(String key,String value, String nameSpace) {
        Map<String,String> valueMap = new HashMap<>();
        if(nameSpaceMap.containsKey(nameSpace)){
            valueMap = nameSpaceMap.get(nameSpace);
            if(value != null && value.length() > 0) {
                valueMap.put(key, value);
            }else {
                valueMap.remove(key);
            }
        } else {
            valueMap.put(key,value);
            nameSpaceMap.put(nameSpace,valueMap);
        }
    }

}
