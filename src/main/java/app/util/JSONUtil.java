/*
 * Wraps org.json in null-tolerant helpers. Readers return a caller default, null, or 0 instead of
 * throwing when the container is null, the key or index is missing, or the value has the wrong
 * type. Array edits build and return a new JSONArray and leave the given one unchanged. Find
 * helpers scan from the start and report the first match. Put helpers create an object when given
 * null and return the object they wrote to.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	public static JSONObject parseJSONString(String jsonString) {
		JSONObject jsonObj = null;
		// Null, empty, or malformed input all return null.
		if (jsonString != null && jsonString.length() != 0) {
			try {
				jsonObj = new JSONObject(jsonString);
			} catch (JSONException e) {
				jsonObj = null;
			}
		}
		return jsonObj;
	}

	public static int getJsonInt(JSONObject jsonObj, String name, int def) {
		int retValue = def;
		// isNull is true both for a missing key and for a JSON null, so either gives def. getInt
		// also converts numbers and numeric strings, so 3.7 gives 3 and "12" gives 12; non-numeric
		// text gives def.
		if (jsonObj != null && !jsonObj.isNull(name)) {
			try {
				retValue = jsonObj.getInt(name);
			} catch (JSONException e) {
			}
		}
		return retValue;
	}

	public static double getJsonDouble(JSONObject jsonObj, String name,
			double def) {
		double retValue = def;
		if (jsonObj != null && !jsonObj.isNull(name)) {
			try {
				retValue = jsonObj.getDouble(name);
			} catch (JSONException e) {
			}
		}
		return retValue;
	}

	public static String getJsonString(JSONObject jsonObj, String name,
			String def) {
		String retValue = def;
		if (jsonObj != null && !jsonObj.isNull(name)) {
			try {
				// getString turns non-string values into text, so 5 comes back as "5".
				retValue = jsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		return retValue;
	}

	public static String getJsonString(JSONObject jsonObj, String name) {
		// A missing or null key yields null.
		return getJsonString(jsonObj, name, null);
	}

	public static long getJsonLong(JSONObject jsonObj, String name, long def) {
		long retValue = def;
		if (jsonObj != null && !jsonObj.isNull(name)) {
			try {
				retValue = jsonObj.getLong(name);
			} catch (JSONException e) {
			}
		}
		return retValue;
	}

	public static JSONObject getJsonObject(JSONObject jsonObj, String name) {
		JSONObject retObj = null;
		// Without an isNull check, a missing key or a value that is not an object throws inside
		// getJSONObject and yields null.
		if (jsonObj != null) {
			try {
				retObj = jsonObj.getJSONObject(name);
			} catch (JSONException e) {
			}
		}
		return retObj;
	}

	public static JSONArray getJsonArray(JSONObject jsonObj, String name) {
		JSONArray retObj = null;
		if (jsonObj != null) {
			try {
				retObj = jsonObj.getJSONArray(name);
			} catch (JSONException e) {
			}
		}
		return retObj;
	}

	public static JSONArray getJsonArray(JSONArray jsonArray, int index) {
		JSONArray retObj = null;
		if (jsonArray != null) {
			try {
				retObj = jsonArray.getJSONArray(index);
			} catch (JSONException e) {
			}
		}
		return retObj;
	}

	public static JSONObject getJsonObject(JSONArray jsonArray, int index) {
		JSONObject retObj = null;
		if (jsonArray != null) {
			try {
				retObj = jsonArray.getJSONObject(index);
			} catch (JSONException e) {
			}
		}
		return retObj;
	}

	public static String getJsonString(JSONArray jsonArray, int index) {
		String str = null;
		if (jsonArray != null) {
			try {
				str = jsonArray.getString(index);
			} catch (JSONException e) {
			}
		}
		return str;
	}

	/**
	 * A missing index or non-numeric value returns 0, which cannot be told apart from a stored
	 * zero.
	 */
	public static double getJsonDouble(JSONArray jsonArray, int index) {
		double val = 0;
		if (jsonArray != null) {
			try {
				val = jsonArray.getDouble(index);
			} catch (JSONException e) {
			}
		}
		return val;
	}

	public static int getJsonInt(JSONArray jsonArray, int index) {
		int val = 0;
		if (jsonArray != null) {
			try {
				val = jsonArray.getInt(index);
			} catch (JSONException e) {
			}
		}
		return val;
	}

	public static long getJsonLong(JSONArray jsonArray, int index) {
		long val = 0;
		if (jsonArray != null) {
			try {
				val = jsonArray.getLong(index);
			} catch (JSONException e) {
			}
		}
		return val;
	}

	/**
	 * The property is read with getString, so a stored number 7 matches value "7". Only the first
	 * matching object is returned.
	 */
	public static JSONObject findJSONObject(JSONArray jsonArray,
			String name, String value) {
		if (jsonArray != null) {
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject item = jsonArray.getJSONObject(i);
					if (item.has(name)) {
						// value.equals is called on the argument, so value must not be null.
						if (value.equals(item.getString(name))) {
							return item;
						}
					}
				} catch (JSONException e) {
					// A non-object element is skipped, so later matches are still found.
					continue;
				}
			}
		}
		return null;
	}

	public static int findJSONObjectIndex(JSONArray jsonArray,
			String name, String value) {
		if (jsonArray != null) {
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject item = jsonArray.getJSONObject(i);
					if (item.has(name)) {
						if (value.equals(item.getString(name))) {
							return i;
						}
					}
				} catch (JSONException e) {
					continue;
				}
			}
		}
		return -1;
	}

	/**
	 * Copies every element except the one at index. An out-of-range index copies all elements, and
	 * non-object elements come across as null entries.
	 */
	public static JSONArray removeJSONObject(JSONArray jsonArray, int index) {
		if (jsonArray == null) {
			return null;
		}
		JSONArray newJsonArray = new JSONArray();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			if (i != index) {
				JSONObject item = JSONUtil.getJsonObject(jsonArray, i);
				newJsonArray.put(item);
			}
		}
		return newJsonArray;
	}

	public static JSONArray insertJSONObject(JSONArray jsonArray, int index,
			JSONObject jsonObj) {
		if (jsonArray == null) {
			return null;
		}
		JSONArray newJsonArray = new JSONArray();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			// Inserts before the element at index; an index equal to or past the length appends
			// the item at the end.
			if (i == index) {
				newJsonArray.put(jsonObj);
			}
			// Non-object elements are copied as null, as in removeJSONObject. A negative index
			// never matches either test, so jsonObj is dropped.
			JSONObject item = JSONUtil.getJsonObject(jsonArray, i);
			newJsonArray.put(item);
		}
		if (index >= count) {
			newJsonArray.put(jsonObj);
		}
		return newJsonArray;
	}

	/**
	 * Same insertion rule as insertJSONObject. Elements pass through getJsonString, so numbers are
	 * copied as strings.
	 */
	public static JSONArray insertJSONString(JSONArray jsonArray, int index,
			String jsonString) {
		if (jsonArray == null) {
			return null;
		}
		JSONArray newJsonArray = new JSONArray();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			if (i == index) {
				newJsonArray.put(jsonString);
			}
			String item = JSONUtil.getJsonString(jsonArray, i);
			newJsonArray.put(item);
		}
		if (index >= count) {
			newJsonArray.put(jsonString);
		}
		return newJsonArray;
	}

	/**
	 * Same rule as removeJSONObject, with elements read as strings.
	 */
	public static JSONArray removeString(JSONArray jsonArray, int index) {
		if (jsonArray == null) {
			return null;
		}
		JSONArray newJsonArray = new JSONArray();
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			if (i != index) {
				String item = JSONUtil.getJsonString(jsonArray, i);
				newJsonArray.put(item);
			}
		}
		return newJsonArray;
	}

	/**
	 * Items are read as strings, so str "7" also matches a stored number 7. Returns -1 when
	 * nothing matches or the array is null.
	 */
	public static int findString(JSONArray jsonArray, String str) {
		if (jsonArray != null) {
			int count = jsonArray.length();
			for (int i = 0; i < count; i++) {
				String item = JSONUtil.getJsonString(jsonArray, i);
				if (str.equals(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * JSONObject.put returns the same object. A null value removes the key instead of storing it.
	 */
	public static JSONObject putString(JSONObject jsonObj, String name,
			String value) {
		if (jsonObj == null) {
			jsonObj = new JSONObject();
		}
		try {
			jsonObj = jsonObj.put(name, value);
		} catch (JSONException e) {
		}
		return jsonObj;
	}

	/**
	 * An existing key is overwritten; a null jsonObj is replaced with a new object first.
	 */
	public static JSONObject putInt(JSONObject jsonObj, String name, int value) {
		if (jsonObj == null) {
			jsonObj = new JSONObject();
		}
		try {
			jsonObj = jsonObj.put(name, value);
		} catch (JSONException e) {
		}
		return jsonObj;
	}

	/**
	 * As with putString, a null value removes name from the object.
	 */
	public static JSONObject putJsonObject(JSONObject jsonObj, String name,
			JSONObject value) {
		if (jsonObj == null) {
			jsonObj = new JSONObject();
		}
		try {
			jsonObj = jsonObj.put(name, value);
		} catch (JSONException e) {
		}
		return jsonObj;
	}

}
