/*
 * Gathers app-wide settings as static fields: a log tag and switch, server addresses, preference
 * keys, storage paths, picture size limits, a category table and a list of sync names. Apart from
 * logTag, the fields are not final and can be changed at run time.
 */
package com.fenletia.config;

import android.os.Environment;

import java.util.LinkedHashMap;

public class PoyyConfig {
	
	public static final String logTag = "poyy";
	public static boolean doLog = false;
	
	public static String BASE_URL = "http://picshare.example/";
	public static String API_URL = "http://picshare.example/test/android.php";
	public static String POYY_SERVICE_ACTION_MESSAGE = "com.fenletia.action.message";
	public static String APK_URL = "http://picshare.example/download/android/";
	public static String FLAG_PREFERENCES_USER = "cur_user";
	public static String FLAG_PREFERENCES_USERS = "saved_users";
	public static String FLAG_PREFERENCES_LOCATION = "poyy_location";
	public static String MINETYPE = "text/html";
	public static String ENCODEING = "utf-8";
	/**
	 * Read once when the class initializes, so the external storage location stays fixed for the
	 * life of the process.
	 */
	public static String STORE_BASE_PATH = Environment.getExternalStorageDirectory() + "/poyy/";
	public static String PIC_SAVE_PATH = Environment.getExternalStorageDirectory() + "/poyy_images/";
	public static String STORE_TEMP_FILENAME = "/poyy_upload_tmp.jpg";
	
	/**
	 * Static initializers run top to bottom, so these must stay below STORE_BASE_PATH and
	 * STORE_TEMP_FILENAME. Placed above them, they would read null and yield paths starting with
	 * "null".
	 */
	public static String STORE_SHOW_PATH = PoyyConfig.STORE_BASE_PATH + "/show_cache";
	public static String STORE_AVATAR_PATH = PoyyConfig.STORE_BASE_PATH + "/avatar_cache";
	public static String STORE_TEMP_PATH = PoyyConfig.STORE_BASE_PATH + PoyyConfig.STORE_TEMP_FILENAME;
	public static String APK_SAVE_PATH = PoyyConfig.STORE_BASE_PATH + "/HelloPoyy.apk";
	
	public static int STORE_PIC_HWIDTH = 210;
	public static int STORE_PIC_VWIDTH = 280;
	public static int STORE_PIC_MAX_WIDTH = 150;
	
	public static int MAX_PIC_HEIGHT = 1024;
	public static int MAX_PIC_WIDTH = 1024;
	
	/**
	 * Builds a new LinkedHashMap on each call, so callers may edit the result freely, and
	 * iteration follows the order of the put calls, from clothing to other.
	 */
	public static LinkedHashMap<String, String> getPicCategories() {
		LinkedHashMap<String, String> picCategories = new LinkedHashMap<String, String>();
		picCategories.put("clothing", "服饰");
		picCategories.put("bag", "包包");
		picCategories.put("wedding", "婚嫁");
		picCategories.put("house", "居家");
		picCategories.put("baby", "亲子");
		picCategories.put("pet", "宠物");
		picCategories.put("lovely", "唯美");
		picCategories.put("humor", "搞笑");
		picCategories.put("star", "明星");
		picCategories.put("other", "其他");
		return picCategories;
	}
	
	public static String[] syncFilter = new String[]{"kaixin", "renren", "sina", "douban"};
}
