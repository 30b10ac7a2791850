/*
 * Reads and writes typed values in the private SharedPreferences file named by PREFS_NAME. put
 * chooses the editor method from the runtime type of the value, and get chooses the getter from
 * the runtime type of the default, so the default decides how a stored value is read. Every write
 * goes through EditorCommitter.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedPrefsHelper {

	/**
	 * 保存在手机里面的文件名
	 */
	public static final String PREFS_NAME = "share_data";

	public static void remove(Context context,String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		EditorCommitter.applyOrCommit(editor);
	}

	public static void clear(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		EditorCommitter.applyOrCommit(editor);
	}

	public static boolean contains2(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.contains(key);
	}

	public static Map<String, ?> getAll2(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getAll();
	}

	public static void put(Context context, String key, Object value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Types other than the five boxed ones and HashSet are stored as their toString text. Any
		// other Set falls to that branch too, and a null value throws at toString.
		if (value instanceof String)
			editor.putString(key, (String) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Float)
			editor.putFloat(key, (Float) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else if (value instanceof HashSet)
			editor.putStringSet(key, (Set<String>) value);
		else
            editor.putString(key, value.toString());
		
		EditorCommitter.applyOrCommit(editor);
	}

	/**
	 * Returns null when the default is null or of an unlisted type, or when the stored value has
	 * another type. For example, an int stored under the key with a String default makes getString
	 * throw ClassCastException, which is caught here.
	 */
	public static Object get(Context context, String key, Object default_) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			if (default_ instanceof String)
				return prefs.getString(key, (String) default_);
			else if (default_ instanceof Integer)
				return prefs.getInt(key, (Integer) default_);
			else if (default_ instanceof Boolean)
				return prefs.getBoolean(key, (Boolean) default_);
			else if (default_ instanceof Float)
				return prefs.getFloat(key, (Float) default_);
			else if (default_ instanceof Long)
				return prefs.getLong(key, (Long) default_);
			else if (default_ instanceof HashSet)
				return prefs.getStringSet(key, (HashSet<String>) default_);
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * SharedPreferences.Editor#apply()/commit() decision-making class.
	 */
	private static class EditorCommitter {
		/**
		 * Looked up once when the class loads; it is null when Editor has no apply().
		 */
		private static final Method applyMethod = findApplyMethod();

		/**
		 * Prefers apply(), which writes asynchronously. commit(), which writes synchronously, runs
		 * only when apply() is missing or its reflective call fails.
		 */
		public static void applyOrCommit(SharedPreferences.Editor editor) {
			try {
				if (applyMethod != null) {
					applyMethod.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException | IllegalAccessException
					| InvocationTargetException e) {
				// ignored, fall through to commit()
			}

			editor.commit();
		}

		private static Method findApplyMethod() {
			try {
				return SharedPreferences.Editor.class.getMethod("apply");
			} catch (NoSuchMethodException unused) {
				// apply() isn't available
			}
			return null;
		}

	}

}
