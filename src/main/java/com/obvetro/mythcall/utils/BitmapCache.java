/*
 * Keeps one shared map from string keys to weakly held objects, so an entry's object can be
 * collected once nothing else holds it; evicting a key also recycles a cached bitmap that is not
 * yet recycled.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	private static BitmapCache instance;

	public static BitmapCache getInstance(){
		if(instance == null){
			synchronized (BitmapCache.class){
				if (instance == null){
					instance = new BitmapCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Values are held only through WeakReference, so a key can stay in the map after its object
	 * has already been collected.
	 */
	private Map<String, WeakReference<Object>> cache = new HashMap<String,WeakReference<Object>>();

	public void evict(String key) {
		WeakReference<Object> weakReference = cache.get(key);
		if (weakReference != null) {
			Object object = weakReference.get();
			if (object != null && object instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) object;
				if (bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
			}
			weakReference.clear();
			cache.remove(key);
		}
		System.gc();
	}

	/**
	 * Returns null both for an unknown key and for a key whose object was collected.
	 */
	public Object get(String key) {
		WeakReference<Object> weakReference = cache.get(key);
		if (weakReference == null)
			return null;
		else
			return weakReference.get();
	}

	public void put(String key, Object value) {
		WeakReference<Object> weakReference = new WeakReference<Object>(value);
		cache.put(key, weakReference);
	}

	public void remove(String key) {
		evict(key);
	}
}
