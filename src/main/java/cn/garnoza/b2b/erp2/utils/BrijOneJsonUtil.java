/*
 * Wraps one shared Gson instance for parsing JSON into a class and writing objects back to JSON.
 */
package cn.garnoza.b2b.erp2.utils;

import com.google.gson.Gson;

/**
 * JSON与对象互转(Gson)
 */
public class BrijOneJsonUtil {

    private static final Gson gson = new Gson();

    /**
     * Gson returns null for null input and throws JsonSyntaxException for malformed JSON.
     */
    public static <T> T json2Object(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static String object2Json(Object object) {
        return gson.toJson(object);
    }
}
