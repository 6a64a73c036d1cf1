/*
 * Null-tolerant helpers over org.json that serialize, read strings, walk slash-separated paths
 * with optional creation of missing nodes, parse a stream and put values. Except in
 * parseJsonObject, JSONExceptions are logged and turned into null, the default value or a no-op.
 */
package app.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.BuildConfig;
import app.core.Logger;
import app.prompt.Log2;

public class JsonUtils {
	public static String toJsonString(JSONObject item) {
		if (item == null) return null;
		return item.toString();
	}
	
	/**
	 * Indents each nested level by 4 spaces; a null object or a failed serialization gives null.
	 */
	public static String toPrettyJsonString(JSONObject item) {
		if (item == null) return null;
		String result = null;
		try {
			result = item.toString(4);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
		return result;
	}
	
    public static String optString(JSONObject o, String propertyName) {
    	return optString(o, propertyName, null);
	}

    /**
     * defValue covers a null object, a missing key and a failed getString alike.
     */
    public static String optString(JSONObject o, String propertyName, String defValue) {
    	if (o == null) return defValue;
    	if (!o.has(propertyName)) return defValue;
    	try {
        	return o.getString(propertyName);
    	}
    	catch (JSONException e) {
    		Log2.logException(e);
    		return defValue;
    	}
	}
    
    /*
     * Gets a child element by its slash-separated path. If isCreate is set,
     * missing nodes on the way are created as empty JSONObjects.
     */
    public static Object getValue(JSONObject json, String path, boolean isCreate) {
    	// A null path returns json itself, not a child.
    	if (json == null) return null;
    	if (path == null) return json;
    	try {
    		// A path without "/" is a single key lookup: "a" on {"a":1} gives 1, and on {} with
    		// isCreate it adds and returns an empty object.
    		if (path.indexOf("/") == -1) {
    			Object v = null;
	    		if (json.has(path)) {
	    			v = json.get(path);
	    		}
    			if (v == null && isCreate) {
    				v = new JSONObject();
    				json.put(path, v);
    			}
    			return v;
    		}
    		// split drops trailing empty parts, so "a/" acts as "a". Walking {"a":{"b":{"c":1}}}
    		// with "a/b/c" gives 1, and with isCreate on {} it adds a, b and c as empty objects
    		// and returns the new c. A non-object before the last part, such as 5 in {"a":5} for
    		// "a/b", gives null with a warning.
    		String[] pathparts = path.split("/");
    		Object n1 = null;
    		for(int i = 0; i < pathparts.length; i++) {
    			String part = pathparts[i];
    			Object child = null;
    			if (json.has(part)) {
    				child = json.get(part);
    			}
    			if (child == null && isCreate) {
    				child = new JSONObject();
    				json.put(part, child);
    			}
    			if (child == null) return null;
    			if (i == pathparts.length - 1) {
    				n1 = child;
    				break;
    			}
    			if (!(child instanceof JSONObject)) {
    				Log2.warning("node is not JSONObject, path=" + part);
    				return null;
    			}
    			// json now points at the child, so any node created on the next step lands inside
    			// it.
    			json = (JSONObject)child;
    		}
    		return n1;
    	}
    	catch(JSONException ex) {
    		Log2.warning(Logger.stackTraceOf(ex));
    	}
    	return null;
	}

    /**
     * isCreate fills in only missing nodes; an existing non-object value is logged, thrown as
     * IllegalArgumentException in debug builds and turned into null otherwise.
     */
    public static JSONObject optJSONObject(JSONObject json, String path, boolean isCreate) {
    	Object v = getValue(json, path, isCreate);
    	if (v == null) return null;
    	if (!(v instanceof JSONObject)) {
    		String error = "child is not a JSONObject, path=" + path + ", parent...\n" + toJsonString(json);
    		Log2.warning(error);
    		if (BuildConfig.DEBUG) {
    			throw new IllegalArgumentException(error);
    		}
    		return null;
    	}
    	return (JSONObject)v;
    }
    
	/**
	 * Reads the stream to its end with the platform default charset and leaves closing it to the
	 * caller. Empty content gives null, while any other invalid text throws JSONException.
	 */
	public static JSONObject parseJsonObject(InputStream is) throws IOException, JSONException
	{
		InputStreamReader reader = new InputStreamReader(is);
		StringBuilder sb = new StringBuilder();

		int count = 0;
		char[] buffer = new char[8096];
		while((count = reader.read(buffer)) != -1) {
			sb.append( buffer, 0, count);
		}

		String json = sb.toString();
		JSONObject result = null;
		if (!"".equals(json)) {
			result = new JSONObject(json);
		}
		return result;
	}
	
	public static void putInt(JSONObject json, String propertyName, int value) {
		if (json == null) return;
		try {
			json.put(propertyName, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}
	
	/**
	 * A null value makes org.json remove the key instead of storing anything.
	 */
	public static void putString(JSONObject json, String propertyName, String value) {
		if (json == null) return;
		try {
			json.put(propertyName, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}
}
