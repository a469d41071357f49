/*
 * Turns JSON text into HashMaps of strings, lists of such maps and string arrays, using the
 * org.json parser. The defaultParse methods are the top-level entry: they copy header fields into
 * a map through parseJson2HashMap, adjust the next value, and store the array under listName,
 * built by parseJson2List, as the list entry. Each list element becomes a map through
 * parseJson2HashMap2, which can also parse chosen child fields as nested objects filtered by
 * resultParams. The private helpers look keys up linearly and detect arrays by trying to read
 * them.
 */
package com.fenletia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Parses jsonData, copies the header keys (status, next and total when keys is null or empty)
	 * into the result, and stores the objects under listName as maps of string fields under list.
	 * Malformed text surfaces as JSONException from the JSONObject constructor.
	 */
	public static HashMap defaultParse(String jsonData, String listName, String[] keys) throws JSONException {
		
		HashMap result;
		JSONObject obj;
		ArrayList<HashMap> list;
		
		obj = new JSONObject(jsonData);		
		if (keys == null || keys.length <= 0) {
			keys = new String[] {"status","next","total"};
		}
		result = parseJson2HashMap(obj, keys);
		// Any status other than success clears next.
		if (!result.get("status").toString().equals("success")) {
			result.put("next", "");
			result.put("list", new ArrayList());
		}
		// A next of 0 is also turned into an empty string, so a failed response and a zero next
		// both leave next empty.
		if ( result.containsKey("next") && result.get("next").toString().equals("0")) {
			result.put("next", "");
		}
		list = (ArrayList) parseJson2List(obj, listName, new String[]{}, new String[]{});
		result.put("list", list);
		
		return result;
		
	}
	
	/**
	 * Same flow as the three-argument form, except that fields named in childKeys are parsed as
	 * nested objects and reduced to the keys in resultParams.
	 */
	public static HashMap defaultParse(String jsonData, String listName, String[] keys, String []resultParams, String []childKeys) throws JSONException {
		
		HashMap result;
		JSONObject obj;
		ArrayList<HashMap> list;
		
		obj = new JSONObject(jsonData);		
		if (keys == null || keys.length <= 0) {
			keys = new String[] {"status","next","total"};
		}
		result = parseJson2HashMap(obj, keys);
		if (!result.get("status").toString().equals("success")) {
			result.put("next", "");
			result.put("list", new ArrayList());
		}
		if ( result.containsKey("next") && result.get("next").toString().equals("0")) {
			result.put("next", "");
		}
		list = (ArrayList) parseJson2List(obj, listName, resultParams, childKeys);
		result.put("list", list);
		
		return result;		
	}
	
	public static HashMap<String, String> parseJson2HashMap(String jsonData, String[] resultParams) throws JSONException {
		
		HashMap<String, String> result;
		JSONObject obj; 
		
		if (jsonData != null && !jsonData.equals("")) {
			obj = new JSONObject(jsonData);
			result = parseJson2HashMap(obj, resultParams);
		} else {
			result = new HashMap<String, String>();
		}
		return result;
		
	}
	
	/**
	 * With no resultParams every key of obj is copied. Otherwise only the listed keys that obj
	 * actually has are copied, so absent keys get no entry rather than a null value. Values are
	 * read with getString.
	 */
	public static HashMap<String, String> parseJson2HashMap(JSONObject obj, String[] resultParams) throws JSONException {
		
		HashMap<String, String> item = new HashMap<String, String>();
		JSONArray names;
		String key;
		String value;
		int count;
		
		names = obj.names();
		if (resultParams == null || resultParams.length <= 0) {
			// An empty object has no names at all.
			count = names == null ? 0 : names.length();
			for(int i = 0; i < count; i++) {
				key = names.getString(i);
				value = obj.getString(key);
				item.put(key, value);		
			}
		} else {
			for(String key4: resultParams) {
				if ( containsKey4JsonArray(key4, names)  ) {
					item.put(key4, obj.getString(key4));
				}
			}
		}
		return item;

	}
	
	public static HashMap<String, ? extends Object> parseJson2HashMap2(String jsonData, String[] resultParams, String[] childKeys) throws JSONException {
		
		HashMap<String, ? extends Object> result;
		JSONObject obj; 
		
		if (jsonData != null && !jsonData.equals("")) {
			obj = new JSONObject(jsonData);
			result = parseJson2HashMap2(obj, resultParams, childKeys);
		} else {
			result = new HashMap<String, String>();
		}
		return result;
	}
	
	/**
	 * Copies every key of obj. A key listed in childKeys has its value, read as a string, parsed
	 * again as a JSON object and reduced to resultParams. Example: with childKeys {user} and
	 * resultParams {id}, {"user":{"id":"5","n":"a"},"t":"x"} yields t mapped to x and user mapped
	 * to a map holding only id mapped to 5.
	 */
	public static HashMap<String, ? extends Object> parseJson2HashMap2(JSONObject obj, String[] resultParams, String[] childKeys) throws JSONException {
		
		HashMap<String, Object> item = new HashMap<String, Object>();
		JSONArray names;
		String key;
		int count;
		
		names = obj.names();
		// An empty object has no names at all.
		count = names == null ? 0 : names.length();
		for(int i = 0; i < count; i++) {
			key = names.getString(i);
			if (containsKey(key, childKeys)) {
				item.put(key, parseJson2HashMap(obj.getString(key), resultParams));
			} else {
				item.put(key, obj.getString(key));
			}
		}
		return item;
	}
	
	/**
	 * For each key present in obj, builds a list of maps. An array value gives one map per
	 * element, and an object value gives a one-element list. Keys that obj lacks are skipped and
	 * get no entry.
	 */
	public static HashMap<String, List<HashMap>> parseJson2HashMap(JSONObject obj, String[] keys, String[] resultParams, String[] childKeys) throws JSONException {
		
		HashMap<String, List<HashMap>> result = new HashMap<String, List<HashMap>>();
		List<HashMap> tempList;
		
		for (String key: keys) {
			if (!obj.has(key)) {
				continue;
			}
			tempList = new ArrayList<HashMap>();
			if (isJSONArray(key, obj)) {
				tempList = parseJson2List(obj.getJSONArray(key), resultParams, childKeys);
			} else {
				tempList.add(parseJson2HashMap2(obj.getJSONObject(key), resultParams, childKeys));
			}
			result.put(key, tempList);
		}
		return result;
	}
	
	/**
	 * A missing key, or a value that is not an array, gives an empty list rather than an
	 * exception.
	 */
	public static List<HashMap> parseJson2List(String jsonData, String key, String[] resultParams, String[] childKeys) throws JSONException {
		
		List<HashMap> result = new ArrayList<HashMap>();
		JSONObject obj = new JSONObject(jsonData);
		if ( isJSONArray(key, obj) ) {
			result = parseJson2List(obj.getJSONArray(key), resultParams, childKeys);
		} 
		return result;
	}
	
	public static List<HashMap> parseJson2List(JSONObject obj, String key, String[] resultParams, String[] childKeys) throws JSONException {
		
		List<HashMap> result = new ArrayList<HashMap>();
		if (isJSONArray(key, obj)) {
			result = parseJson2List(obj.getJSONArray(key), resultParams, childKeys);
		}
		return result;
	}
	
	public static List<HashMap> parseJson2List(JSONArray items, String[] resultParams, String[] childKeys) throws JSONException {
		
		List<HashMap> result = new ArrayList<HashMap>();
		int count;
		JSONObject itemObj;
		
		if ( items != null ) {
			count = items.length();
			for(int i = 0; i < count; i++) {
				// getJSONObject throws JSONException for any element that is not an object, so the
				// array must hold only objects.
				itemObj = items.getJSONObject(i);
				result.add(parseJson2HashMap2(itemObj, resultParams, childKeys));
			}
		}
		return result;
	}
	
	
	public static String[] parseJson2StringArray(String jsonData) throws JSONException {
		
		String[] result;
		// Null or empty text gives an empty array instead of a parse error.
		if (jsonData != null && !jsonData.equals("")) {
			JSONArray obj = new JSONArray(jsonData);
			result = parseJson2StringArray(obj);
		} else {
			result = new String[]{};
		}
		return result;
	}
	
	public static String[] parseJson2StringArray(JSONArray items) throws JSONException {
		
		String[] result;
		
		if ( items != null && items.length() > 0 ) {
			result = new String[items.length()];
			for(int i = 0; i < items.length(); i++) {
				result[i] = items.getString(i);
			}
		} else {
			result = new String[]{};
		}
		return result;
	}
	
	/**
	 * Exact, case-sensitive linear match. A null or empty key, or a null or empty array, never
	 * matches.
	 */
	private static boolean containsKey(String key, String[]arr) {
		
		if (key == null || key.equals("") || arr == null || arr.length <= 0) {
			return false;
		}
		boolean result = false;
		for (String value : arr) {
			if (value.equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Scans the array from JSONObject.names(), which is null for an object with no keys; that case
	 * counts as not found.
	 */
	private static boolean containsKey4JsonArray(String key, JSONArray names) throws JSONException {
		
		if (key.equals("") || names == null) {
			return false;
		}
		boolean result = false;
		int count;
		
		count = names.length();
		for(int i = 0; i < count; i++) {
			if (names.getString(i).equals(key)) {
				result = true;
				break;
			}
		}		
		return result;
		
	}
	
	/**
	 * Tests for an array by calling getJSONArray and treating any exception, whether from a
	 * missing key or a non-array value, as false.
	 */
	private static boolean isJSONArray(String key, JSONObject obj) {
		
		if( key == null || key.equals("") || obj == null ) {
			return false;
		}
		boolean result = true;
		try {
			obj.getJSONArray(key);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	
	
}
