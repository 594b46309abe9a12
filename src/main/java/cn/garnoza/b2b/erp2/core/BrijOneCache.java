/*
 * Holds the app's one session string and an in-memory store of values grouped by namespace, and
 * keeps the user name and a sealed password from the last login in the database. login sets the
 * session, records the Authorization value in the "$session" namespace, reads the user details out
 * of the session JSON and replaces both remembered rows. loginOut clears the session and drops
 * only the password row. sealPassword and openPassword form a pair: AES-GCM under one key in the
 * Android key store, which rememberKey creates on first use.
 */
package cn.garnoza.b2b.erp2.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import cn.garnoza.b2b.erp2.controller.BusinessActivity;
import cn.garnoza.b2b.erp2.db.dao.BrijoneGlobalValueDao;
import cn.garnoza.b2b.erp2.db.vo.BrijOneUserDetailsVO;
import cn.garnoza.b2b.erp2.utils.BrijOneJsonUtil;

import java.security.Key;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.xutils.ex.DbException;

public class BrijOneCache {

    private static final String TAG = BrijOneCache.class.getName();

    /**
     * The remembered password is sealed with this AES key, which stays in the Android key store.
     */
    private static final String REMEMBER_KEY_ALIAS = "db.$remember.password";

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static BrijOneCache brijOneCache = new BrijOneCache();

    /**
     * Starts as "" and becomes null after loginOut, so readers can see either one when no one is
     * logged in.
     */
    private String ApplicationSession = "";

    /**
     * The key under which a WeChat result is posted to the business page that asked for it.
     */
    public String backKey;

    /**
     * The business page in use, which WeChat results are relayed to; set by that page.
     */
    public BusinessActivity mBusinessActivity;

    /**
     * Maps a namespace to its own key/value map; setAppGlobalValue creates a namespace the first
     * time it is written.
     */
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

    /**
     * The session string is the user details JSON; the same text gives the user name and password
     * that are remembered.
     */
    public void login(String applicationSession) throws DbException {
        ApplicationSession = applicationSession;
        setAppGlobalValue("Authorization","YOUR_DEVICE_TOKEN","$session");
        BrijOneUserDetailsVO mBrijOneUserDetailsVO = BrijOneJsonUtil.json2Object(applicationSession,BrijOneUserDetailsVO.class);
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        // Deleting first removes every row with these keys, where saveDbGlobalValue alone would
        // update only the first match.
        dao.deleteDbGlobalValue("db.$remember.userName");
        dao.deleteDbGlobalValue("db.$remember.password");
        dao.saveDbGlobalValue("db.$remember.userName", mBrijOneUserDetailsVO.getUsername());
        // sealPassword returns "" when it can't seal, and openPassword later turns that row back
        // into "".
        dao.saveDbGlobalValue("db.$remember.password", sealPassword(mBrijOneUserDetailsVO.getPassword()));
    }

    /**
     * The password as the database keeps it: its IV and cipher text under the key store's key, in
     * Base64 and joined by ':'. Without a password, or before Android 6.0, which has no such key,
     * nothing is kept ("").
     */
    public static String sealPassword(String password) {
        if (password == null || password.length() == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh random one for each call; key store
            // keys reject an IV chosen by the caller by default.
            cipher.init(Cipher.ENCRYPT_MODE, rememberKey());
            byte[] sealed = cipher.doFinal(password.getBytes("UTF-8"));
            // Base64 never uses ':', so openPassword can split on it safely; the GCM tag travels
            // at the end of the cipher text.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "sealPassword: ", e);
            return "";
        }
    }

    /**
     * The password that sealPassword kept, or "" where there is none or it can't be opened.
     */
    public static String openPassword(String sealed) {
        // A null value, "" (which splits into one empty part), or text without exactly one ':' all
        // give "".
        String[] parts = sealed == null ? new String[0] : sealed.split(":");
        if (parts.length != 2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the provider's default used when sealing; a changed
            // value or one sealed under another key fails in doFinal and falls to the catch.
            cipher.init(Cipher.DECRYPT_MODE, rememberKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "openPassword: ", e);
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Key rememberKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(REMEMBER_KEY_ALIAS, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(REMEMBER_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key = generator.generateKey();
        }
        return key;
    }

    /**
     * The remembered user name row stays; values already in the in-memory namespaces are not
     * cleared.
     */
    public void loginOut(){
        ApplicationSession = null;
        BrijoneGlobalValueDao dao = new BrijoneGlobalValueDao();
        dao.deleteDbGlobalValue("db.$remember.password");
    }

    /**
     * null when either the namespace or the key is absent.
     */
    public String getAppGlobalValue(String key, String nameSpace) {
        if(nameSpaceMap.containsKey(nameSpace)){
            Map<String,String> valueMap = nameSpaceMap.get(nameSpace);
            if(valueMap.containsKey(key)){
                return valueMap.get(key);
            }
        }
        return null;
    }

    /**
     * A null or empty value removes the key rather than storing it; a namespace seen for the first
     * time is still registered, as an empty map when the value is empty.
     */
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
            if(value != null && value.length() > 0) {
                valueMap.put(key,value);
            }
            nameSpaceMap.put(nameSpace,valueMap);
        }
    }

}
