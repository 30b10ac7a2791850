/*
 * Maps a number sequence (column numSeq7) to a place name using two tables in a local SQLite file,
 * where a numSeq7 row gives a city and a city row gives its province. getProvinceCity chains the
 * two lookups and joins the results, while addCity inserts new sequence-to-city rows.
 * CityOpenHelper creates and upgrades nothing, so both tables must already exist in the file.
 */
package com.obvetro.mythcall.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class CityDatabase {
    public static String DATABASE_NAME = "local.db";
    private static int DATABASE_VERSION = 1;
    private static String CITY_TABLE =  "t_num_city";
    private static String PROVINCE_TABLE =  "t_city_province";
    private CityOpenHelper helper;
    private final Context context;

    public CityDatabase(Context ctx) {
        this.context = ctx;
        helper = new CityOpenHelper(ctx);
    }

	/**
	 * Returns the province followed by the city, so province Hubei and city Wuhan give HubeiWuhan.
	 * Empty input, or a sequence with no city row, gives an empty string, and only the first row
	 * of each query is read.
	 */
	public String getProvinceCity(String numSeq) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (TextUtils.isEmpty(numSeq)) {
			return "";
		}
		String queryCityString = "";
		String queryProvinceString = "";
		// An SQLException from the city query is swallowed, which leaves the city empty and skips
		// the province lookup.
		try {
			Cursor cur = db.query(CITY_TABLE, new String[]
					{ "city" }, "numSeq7=?", new String[] {numSeq}, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					queryCityString = cur.getString(0);
				}
				cur.close();
			}
		} catch (SQLException e) {
			// a failed lookup leaves the city unknown
		}

		if ( !TextUtils.isEmpty(queryCityString) ) {
			Cursor cur = db.query(PROVINCE_TABLE, new String[]
					{ "province" }, "city=?", new String[] {queryCityString}, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					queryProvinceString = cur.getString(0);
				}
				cur.close();
			}			
		}

		db.close();
		// avoid repeating the name when province and city are the same
		if ( queryProvinceString.equals(queryCityString) ) {
			return queryCityString;
		}
		// With no province row this is the city alone, because the province string is still empty.
		return queryProvinceString + queryCityString;
	}

	/**
	 * A failed insert reports row id -1, so any non-negative id counts as success.
	 */
	public boolean addCity(String city, String numSeq7) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("city", city);
		cv.put("numSeq7", numSeq7);
		long rowid = db.insert(CITY_TABLE, null, cv);
		return rowid >= 0;
	}
	
    public class CityOpenHelper extends SQLiteOpenHelper {
        public CityOpenHelper(Context context) {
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
