/*
 * Wraps Gson parsing so that any exception thrown while parsing is logged through Log2 and becomes
 * a null result. One overload takes a Class, the other a TypeToken for generic types such as
 * lists, and each call builds a new Gson.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.prompt.Log2;

public class GsonUtils {
    public static <T> T fromJson(String json, Class<T> classOf) {
        T result;
        try {
            result = new Gson().fromJson(json, classOf);
        }
        catch (Exception e) {
            Log2.error(e);
            result = null;
        }
        return result;
    }

    public static <T> T fromJson(String json, TypeToken<T> token) {
        T result;
        try {
            result = new Gson().fromJson(json, token.getType());
        }
        catch (Exception e) {
            Log2.error(e);
            result = null;
        }
        return result;
    }
}
