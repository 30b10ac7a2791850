/*
 * Reads and updates a local SQLite table of cities, each with a city_num id, a name and an added
 * flag, and turns rows into City objects. Callers can check whether any city exists, list every
 * city or only those flagged as added, look one up by the end of its name, or set its flag. Every
 * method reaches the file through getDatabase. WeatherOpenHelper creates and upgrades nothing, so
 * the tables must already exist in the database file.
 */
package com.obvetro.mythcall.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.obvetro.mythcall.models.City;
import com.obvetro.mythcall.utils.StringMatcher;

import java.util.ArrayList;
import java.util.List;

public class WeatherDatabase {
	private static String DATABASE_NAME = "db_weather.db";
	private static int DATABASE_VERSION = 1;

	private static String TABLE_CITYS = "citys";
	private static String COLUMN_PROVINCE_ID = "province_id";
	private static String COLUMN_NAME = "name";
	private static String COLUMN_CITY_NUM = "city_num";
	private static String COLUMN_ADDED = "added";

	private static String TABLE_PROVINCES = "provinces";
	private static String COLUMN_ID = "_id";
	private static String COLUMN_PROVINCE_NAME = "name";

	private WeatherOpenHelper helper;
	private final Context context;
	
	public WeatherDatabase(Context ctx) {
        this.context = ctx;
        helper = new WeatherOpenHelper(ctx);
    }
	
	/**
	 * True when the cities table holds at least one row. Any exception, such as a missing table,
	 * is printed and reported as false.
	 */
	public boolean hasCities() {
		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query(TABLE_CITYS, null, null, null, null,
					null, null);
			int count = 0;
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			return count >= 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Keeps only rows whose added column equals 1. An empty table or no match gives an empty list,
	 * not null.
	 */
	public List<City> getAddedCities() {
		List<City> list = new ArrayList<City>();

		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_CITYS, null, COLUMN_ADDED + " = ?",
				new String[] { "1" }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME));
					String cityNum = cursor.getString(cursor
							.getColumnIndex(COLUMN_CITY_NUM));
					int added = cursor.getInt(cursor
							.getColumnIndex(COLUMN_ADDED));
					City city = new City(cityNum, name, (added == 1));
					list.add(city);
				}
			}

			cursor.close();
		}
		db.close();
		return list;
	}
	
	/**
	 * Unlike getAddedCities, each City is built with only its id and name set, so its added state
	 * is whatever the no-argument City constructor leaves.
	 */
	public List<City> getAllCities() {
		List<City> list = new ArrayList<City>();

		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_CITYS, null, null, null,
				null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME));
					String cityNum = cursor.getString(cursor
							.getColumnIndex(COLUMN_CITY_NUM));
					City city = new City();
					city.setCityId(cityNum);
					city.setCityName(name);
					
					list.add(city);
				}
			}

			cursor.close();
		}

		db.close();
		return list;
	}
	
	/**
	 * The pattern is % followed by the name, so it matches every name that ends with the stripped
	 * input: for input Wuhan, a row named Wuhan matches. Only the first row is used. Null is
	 * returned for empty input, for no match, or for a row whose city_num is empty.
	 */
	public City findCityByName(String name) {
		name = StringMatcher.stripAdminSuffix(name);
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(TABLE_CITYS, null, COLUMN_NAME + " like ?",
				new String[] { "%" + name }, null, null, null);
		City city = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String cityNum = cursor.getString(cursor
						.getColumnIndex(COLUMN_CITY_NUM));
				String cityName = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME));
				int added = cursor.getInt(cursor.getColumnIndex(COLUMN_ADDED));
				if (!TextUtils.isEmpty(cityNum)) {
					city = new City(cityNum, cityName, (added == 1));
				}
			}

			cursor.close();
		}
		db.close();
		return city;
	}
	
	/**
	 * Stores the added value exactly as given, so getAddedCities lists the city only when that
	 * value is "1". An unknown cityId updates no rows.
	 */
	public void setCityAdded(String cityId, String added) {
		SQLiteDatabase db = getDatabase();
		if (TextUtils.isEmpty(cityId)) {
			return;
		}
		db.execSQL("update " + TABLE_CITYS + " set " + COLUMN_ADDED
				+ " =? where " + COLUMN_CITY_NUM + " =?", new String[] { added,
				cityId });
		db.close();
	}
	
	/**
	 * Each call goes through the helper's getWritableDatabase, which creates the database file on
	 * first use when it is missing.
	 */
	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}
	
	public class WeatherOpenHelper extends SQLiteOpenHelper {
		public WeatherOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
