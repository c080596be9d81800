/*
 * Thin wrappers over one private preferences file. The file is opened on the first call and cached
 * in the static sp; later calls reuse it whatever Context they pass. Writes use commit, which
 * stores the value before returning. Exceptions are printed, and the getters then return "", 0 or
 * false instead of the caller's default.
 */
package com.ixnevan.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	private static String SPXMLNAME = "yfx_config_data";

	private static SharedPreferences sp;
	
	/**
	 * 移除指定的key
	 * @param ctx 上下文
	 * @param key 要移除的key
	 */
	public static void removeKey(Context ctx,String key){
		try {
            if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
            // commit writes synchronously and blocks the calling thread until the change is
            // stored.
            sp.edit().remove(key).commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	
	public static void putString(Context ctx,String key,String value){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
    		sp.edit().putString(key, value).commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	public static String  getString(Context ctx,String key,String defValue){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
            return sp.getString(key, defValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; it returns "" even when defValue differs.
        return "";
	}
	
	public static void putLong(Context ctx,String key,long value){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
    		sp.edit().putLong(key, value).commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	public static long  getLong(Context ctx,String key,long defValue){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
            return sp.getLong(key, defValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
	}

	public static void putBoolean(Context ctx,String key,boolean value){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
    		sp.edit().putBoolean(key, value).commit();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * sendLogData reads its "localStopTrack" flag here on every call.
	 */
	public static boolean  getBoolean(Context ctx,String key,boolean defValue){
		try {
    		if(null==sp){
    			sp =ctx.getSharedPreferences(SPXMLNAME, Context.MODE_PRIVATE);
    		}
            return sp.getBoolean(key, defValue);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
	}
}
