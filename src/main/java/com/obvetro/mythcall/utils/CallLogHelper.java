/*
 * Reads, searches, deletes and reshapes call-log records for display. When isForeignChannel is
 * true, every read and delete goes to the app's own CallDatabase; otherwise the system call-log
 * provider is used, and each provider access first checks the matching read or write permission
 * and app op. queryCallLogMaps and queryCallLogsByIds return one String map per row, keyed by
 * column names such as date, number, type and duration. groupCallLogMaps or toCallLogModels then
 * turn those maps into display rows, looking up contact ids and names through ContactsHelper with
 * identical name rules.
 */
package com.obvetro.mythcall.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogHelper {
	/**
	 * These are the keys of each group map built by groupCallLogMaps. ITEM_COUNT holds an Integer,
	 * ITEM_TYPE holds a drawable resource id for the listed call types, and ITEM_IDS holds a
	 * List<String> of merged call-log ids. The two date keys hold strings in yyyy/MM/dd HH:mm:ss
	 * form.
	 */
	public static final String ITEM_NAME = "item_name";
	public static final String ITEM_COUNT = "item_count";
	public static final String ITEM_NUMBER = "item_number";
	public static final String ITEM_CONTACT_ID = "item_contact_id";
	public static final String ITEM_TYPE = "item_type";
	public static final String ITEM_DATE_MAX = "item_date_max";
	public static final String ITEM_DATE_MIN = "item_date_min";
	public static final String ITEM_IDS = "item_ids";
	public static final String MATCH_TYPE = "matchType";

	private static final Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;

  /**
   * Collapses raw records into display groups: every record whose extracted number and calendar
   * day match an existing group joins it, adjacent or not, raising its count and adding its id.
   * limit caps how many raw records are read, not how many groups come out; for example, limit 20
   * over 20 calls from one number on one day yields a single group with count 20.
   */
  public static ArrayList<Map<String, Object>> groupCallLogMaps(
      Context context, List<Map<String, String>> recordsMap, int limit) {
    DateFormat dateFormat;
    ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    ArrayList<String> groupKeys = new ArrayList<String>();
    ArrayList<String> groupDates = new ArrayList<String>();

    if (recordsMap != null) {
      // When limit is zero or negative, len is too, so the loop never runs and an empty list is
      // returned.
      int len = Math.min(recordsMap.size(), limit);
      for (int i = 0; i < len; i++) {

        final Map<String, String> record = recordsMap.get(i);

        // The first ten characters of this pattern are the day (yyyy/MM/dd), which the merge test
        // below compares.
        dateFormat = StringMatcher.newDateFormat("yyyy/MM/dd HH:mm:ss");
        long date = 0;
        try {
          // A missing or non-numeric date is logged and left at 0, so the record is formatted and
          // grouped as the day of time 0.
          date = Long.parseLong(record.get("date"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        final String dateStr = dateFormat.format(new Date(date));

        if (!groupDates.contains(dateStr)) {
          groupDates.add(dateStr);
        }

        // The grouping key is the number as returned by StringMatcher.extractPhoneDigits;
        // groupKeys lists each key already seen.
        String number = StringMatcher.extractPhoneDigits(record.get("number"));

        // A number that has been seen before merges only if one of its groups has the same day;
        // otherwise the record falls through and starts a new group for that day.
        if (groupKeys.contains(number)) {
          boolean isFilterEmpty = true;
          final String numberFinal = number;
          for (Map<String, Object> map : list) {
            final String temp = (String) map.get(ITEM_NUMBER);
            if (temp.equals(numberFinal)) {
              final String tempName = map.get(ITEM_NAME).toString();
              final String strDate = map.get(ITEM_DATE_MAX).toString();
              // ITEM_DATE_MAX is the date of the record that created the group, so its first ten
              // characters are the group's day.
              final String groupDate = strDate.substring(0, 10);
              final int count = (Integer) map.get(ITEM_COUNT);

              // 同一号码同一天的记录合并到同一组
              if (dateStr.startsWith(groupDate)) {
                isFilterEmpty = false;
                // A merge overwrites ITEM_DATE_MIN each time. With newest-first input
                // (queryCallLogMaps uses the provider default, date descending), the group
                // therefore spans from its newest to its oldest call that day.
                map.put(ITEM_COUNT, count + 1);

                String strId = record.get(CallLog.Calls._ID);
                ((List<String>) map.get(ITEM_IDS)).add(strId);

                map.put(ITEM_DATE_MIN, dateStr);
              }
            }
          }

          // A record that merged skips everything below, including the duration check, so it is
          // counted whatever its duration.
          if (!isFilterEmpty) {
            continue;
          }
        } else {
          groupKeys.add(number);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        int callType;
        int count = 1;

        map.put(ITEM_COUNT, count);

                // A new group starts with this record's id as its only id.
                String strId = record.get(CallLog.Calls._ID);
                List<String> ids = new ArrayList<String>();
                ids.add(strId);
                map.put(ITEM_IDS, ids);

        map.put(ITEM_NUMBER, number);

        // Unlike date and duration, type is parsed without a catch, so a missing or non-numeric
        // type throws NumberFormatException out of this method.
        callType = Integer.parseInt(record.get("type"));
        switch (callType) {
        case CallLog.Calls.INCOMING_TYPE:
          callType = R.drawable.dialer_dialin;
          break;
        case CallLog.Calls.OUTGOING_TYPE:
          callType = R.drawable.dialer_dialout;
          break;
        case CallLog.Calls.MISSED_TYPE:
          callType = R.drawable.dialer_missed;
          break;
        // Blocked, rejected, voicemail and externally answered calls reuse the incoming icon.
        case CallLog.Calls.BLOCKED_TYPE:
        case CallLog.Calls.REJECTED_TYPE:
        case CallLog.Calls.VOICEMAIL_TYPE:
        case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
          callType = R.drawable.dialer_dialin;
          break;
        }
        map.put(ITEM_TYPE, callType);

        map.put(ITEM_DATE_MAX, dateStr);

        map.put(ITEM_DATE_MIN, dateStr);

        final int contactId = ContactsHelper.getInstance().getContactIdByNumber(
            number, context);
        map.put(ITEM_CONTACT_ID, contactId);

              // The record's own name is displayed unless it is empty or its extracted digits
              // equal the number, in which case the name is resolved below.
              String contactName = record.get("name");
              boolean isNameMatchNumber = false;
              if (!TextUtils.isEmpty(contactName)) {
                String str = StringMatcher.extractPhoneDigits(contactName);
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(str)) {

                  if (str.equals(number)) {
                    isNameMatchNumber = true;
                  }
                }
              }

              final String displayName;

              // 记录中没有名字或名字就是号码时，从联系人中查找名字
              if (TextUtils.isEmpty(contactName) || isNameMatchNumber) {

                // An empty number together with an empty name displays the
                // R.string.laidian_yincang text.
                if (TextUtils.isEmpty(number)) {
                  if (TextUtils.isEmpty(contactName)) {
                    displayName = context.getString(R.string.laidian_yincang);
                  } else {
                    displayName = contactName;
                  }
                } else if (contactId != -1 && contactId != -2) {

                  final String name = ContactsHelper.getInstance().getNameByNumber(
                      number);
                  if (TextUtils.isEmpty(name)) {
                    displayName = number;
                  } else {
                    displayName = name;
                  }
                } else {
                  displayName = number;
                }
              } else {
                displayName = contactName;
              }
              map.put(ITEM_NAME, displayName);

        long duration = 0;
        try {
          duration = Long.parseLong(record.get("duration"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }

        // Only a record with a duration of 0 or more starts a group. A missing or non-numeric
        // duration parses as 0 and is kept.
        if (duration >= 0) {
          list.add(map);
        }
      }
    }

    return list;
  }

	/**
	 * Deletes every call log. On foreign channels this clears CallDatabase; otherwise it removes
	 * all rows of the system provider, and it does nothing if the write permission or app op is
	 * missing.
	 */
	public static void clearCallLogs(Context context) {
		if (isForeignChannel()) {
			CallDatabase db = new CallDatabase(context);
			db.deleteAllCallLogs();
		} else {
			if (PermissionUtils.checkPermissionsAndOps(context,
					new String[] { ApiUtil.getWriteCallLogPermission() },
					new String[] { ApiUtil.getWriteCallLogAppOp() })) {
				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.delete(CALL_LOG_URI, null, null);
			}
		}
	}

  /**
   * Deletes the given ids and returns the number of rows removed. An empty list returns 0 before
   * any storage is touched, and a missing write permission also returns 0.
   */
  public static int deleteCallLogsById(Context context, List<String> calllogIds) {
    if (calllogIds.isEmpty()) {
      return 0;
    }
    if (isForeignChannel()) {
      CallDatabase db = new CallDatabase(context);
      return db.deleteCallLogs(calllogIds);
    } else {
      if (PermissionUtils.checkPermissionsAndOps(context,
          new String[] { ApiUtil.getWriteCallLogPermission() },
          new String[] { ApiUtil.getWriteCallLogAppOp() })) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "";
        String[] selectionArgs = new String[calllogIds.size()];
        // Builds one "_id = ?" clause per id, joined by OR; each new clause is prepended, which is
        // harmless because every placeholder is identical. Three ids give "_id = ? OR _id = ? OR
        // _id = ?", with the ids as arguments in list order.
        for (int i = 0; i < calllogIds.size(); i++) {
          String calllogId = calllogIds.get(i);
          if (i == 0) {
            selection = CallLog.Calls._ID + " = ?";
          } else {
            selection = CallLog.Calls._ID + " = ?" + " OR " + selection;
          }
          selectionArgs[i] = calllogId;
        }
        return contentResolver.delete(CALL_LOG_URI, selection, selectionArgs);
      }
      return 0;
    }
  }

  /**
   * From the provider, returns every row, newest first, as a map from column name (_id, name,
   * numbertype, date, number, type, duration) to string value. Returns null when the read
   * permission or app op is missing, or when the query throws; in that case a crash report is
   * saved first. Callers must handle null.
   */
  public static List<Map<String, String>> queryCallLogMaps(final Context context) {
    if (isForeignChannel()) {
      CallDatabase db = new CallDatabase(context);
      return db.getCallLogs();
    }

    List<Map<String, String>> phonesMap = null;
    try {

      if (!PermissionUtils.checkPermissionsAndOps(context,
          new String[] { ApiUtil.getReadCallLogPermission() },
          new String[] { ApiUtil.getReadCallLogAppOp() })) {
        return null;
      }

      phonesMap = new ArrayList<Map<String, String>>();

      String projection[] = new String[] { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
          CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
          CallLog.Calls.DURATION, };

      ContentResolver contentResolver = context.getContentResolver();
      Cursor phoneCursor = contentResolver.query(CALL_LOG_URI, projection, null, null,
          CallLog.Calls.DEFAULT_SORT_ORDER);
      if (phoneCursor != null) {
        while (phoneCursor.moveToNext()) {
          Map<String, String> map = new HashMap<String, String>();

          // The cursor's own column names become the keys, which is why groupCallLogMaps and
          // toCallLogModels can read "name", "date", "number", "type" and "duration" directly.
          int count = phoneCursor.getColumnCount();
          for (int i = 0; i < count; i++) {
            final String name = phoneCursor.getColumnName(i);
            final String value = phoneCursor.getString(i);
            map.put(name, value);
          }

          phonesMap.add(map);
        }

        phoneCursor.close();
      }

    } catch (Exception e) {
      e.printStackTrace();
      CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(context, e), context);
      return null;
    }

    return phonesMap;
  }

  /**
   * Converts up to queryCount records one-to-one into CallLog models, without grouping. Time keeps
   * the raw millisecond date, the number is the extracted digits, and the name follows the same
   * rules as groupCallLogMaps. Records with a negative duration are skipped, and a bad type throws
   * just as it does there.
   */
  public static ArrayList<com.obvetro.mythcall.models.CallLog> toCallLogModels(Context context,
      List<Map<String, String>> recordsMap, int queryCount) {
    ArrayList<com.obvetro.mythcall.models.CallLog> list = new ArrayList<com.obvetro.mythcall.models.CallLog>();

    if (recordsMap != null) {
      int len = Math.min(queryCount, recordsMap.size());
      for (int i = 0; i < len; i++) {

        com.obvetro.mythcall.models.CallLog callLog = new com.obvetro.mythcall.models.CallLog();

        final Map<String, String> record = recordsMap.get(i);

        DateFormat dateFormat = StringMatcher.newDateFormat("yyyy/MM/dd HH:mm:ss");
        long date = 0;
        try {
          date = Long.parseLong(record.get("date"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        callLog.setTime(date);

        String strId = record.get(CallLog.Calls._ID);
        callLog.setCallLogId(strId);

        String number = StringMatcher.extractPhoneDigits(record.get("number"));
        callLog.setNumber(number);

        int callType = Integer.parseInt(record.get("type"));
        callLog.setCallType(callType);

        final int contactId = ContactsHelper.getInstance().getContactIdByNumber(
            number, context);

        String contactName = record.get("name");
        boolean isNameMatchNumber = false;
        if (!TextUtils.isEmpty(contactName)) {
          String str = StringMatcher.extractPhoneDigits(contactName);
          if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(str)) {

            if (str.equals(number)) {
              isNameMatchNumber = true;
            }
          }
        }

        final String displayName;

        // 记录中没有名字或名字就是号码时，从联系人中查找名字
        if (TextUtils.isEmpty(contactName) || isNameMatchNumber) {

          if (TextUtils.isEmpty(number)) {
            if (TextUtils.isEmpty(contactName)) {
              displayName = context.getString(R.string.laidian_yincang);
            } else {
              displayName = contactName;
            }
          } else if (contactId != -1 && contactId != -2) {

            final String name = ContactsHelper.getInstance().getNameByNumber(
                number);
            if (TextUtils.isEmpty(name)) {
              displayName = number;
            } else {
              displayName = name;
            }
          } else {
            displayName = number;
          }
        } else {
          displayName = contactName;
        }
        callLog.setName(displayName);

        long duration = 0;
        try {
          duration = Long.parseLong(record.get("duration"));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }

        if (duration >= 0) {
          callLog.setDuration(duration);
          list.add(callLog);
        }
      }
    }

    return list;
  }

  /**
   * Finds calls whose number (with spaces and hyphens removed) or cached name contains queryKey
   * and whose date is before nextFirstCallTime, newest first. Passing the date of the last
   * returned call as the next nextFirstCallTime pages backward through history. Returns an empty
   * list, not null, when the read permission is missing.
   */
  public static List<ContentValues> searchCallLogs(Context context, String queryKey,
      int queryCount, long nextFirstCallTime) {
    if (isForeignChannel()) {
      CallDatabase db = new CallDatabase(context);
      return db.searchCallLogs(queryKey, queryCount, nextFirstCallTime);
    }

    List<ContentValues> callLogMaps = new ArrayList<ContentValues>();
    if (PermissionUtils.checkPermissionsAndOps(context,
        new String[] { ApiUtil.getReadCallLogPermission() },
        new String[] { ApiUtil.getReadCallLogAppOp() })) {

      ContentResolver resolver = context.getContentResolver();
      Cursor cursor;
      // From API 30 the sort order carries no LIMIT, so every matching row is returned; queryCount
      // caps the results only below API 30.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // queryKey is wrapped in % inside LIKE patterns, so a % or _ inside queryKey also acts as
        // a wildcard.
        cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] {
            CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
            CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls._ID },
            "( replace(replace(" + CallLog.Calls.NUMBER + ",' ',''),'-','') like ? or "
                + CallLog.Calls.CACHED_NAME + " like ?) and " + CallLog.Calls.DATE + " < ?",
            new String[] { "%" + queryKey + "%", "%" + queryKey + "%", String.valueOf(nextFirstCallTime) },
            CallLog.Calls.DATE + " DESC");

      } else {
        cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] {
            CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DURATION,
            CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls._ID },
            "( replace(replace(" + CallLog.Calls.NUMBER + ",' ',''),'-','') like ? or "
                + CallLog.Calls.CACHED_NAME + " like ?) and " + CallLog.Calls.DATE + " < ?",
            new String[] { "%" + queryKey + "%", "%" + queryKey + "%", String.valueOf(nextFirstCallTime) },
            CallLog.Calls.DATE + " DESC limit " + queryCount);
      }

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {

            ContentValues contentValues = new ContentValues();

            // Column indexes follow the projection order: name, number, duration, date, type, _id.
            String name = cursor.getString(0);
            String number = cursor.getString(1);
            String duration = cursor.getString(2);
            String date = cursor.getString(3);
            String calltype = cursor.getString(4);
            String strId = cursor.getString(5);

            // A null or empty cached name is stored as an empty string, so "name" is never null in
            // the result.
            if (TextUtils.isEmpty(name)) {
              name = "";
            }

            number = StringMatcher.extractPhoneDigits(number);

            contentValues.put("name", name);
            contentValues.put("number", number);
            contentValues.put("duration", duration);
            contentValues.put("date", date);
            contentValues.put("type", calltype);
            contentValues.put("_id", strId);

            callLogMaps.add(contentValues);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
    }
    return callLogMaps;
  }

	/**
	 * Fetches the rows with the given ids. Each map holds only type, date, duration and the
	 * unchanged number, with no _id or name, so groupCallLogMaps over these maps gets null ids and
	 * resolves names through contacts. Returns null on a missing permission or on any exception.
	 */
	public static List<Map<String, String>> queryCallLogsByIds(Context context,
			ArrayList<String> calllogIds) {
		MyApplication mApp = MyApplication.getInstance();
		String baiduChannel = mApp.getMetaDataString("BaiduMobAd_CHANNEL");
		if (isForeignChannel()) {
			CallDatabase db = new CallDatabase(context);
			return db.getCallLogsByIds(calllogIds);
		}

		List<Map<String, String>> phonesMap = new ArrayList<Map<String, String>>();
		if (PermissionUtils.checkPermissionsAndOps(context,
				new String[] { ApiUtil.getReadCallLogPermission() },
				new String[] { ApiUtil.getReadCallLogAppOp() })) {
			try {
				String projection[] = new String[] { CallLog.Calls._ID,
						CallLog.Calls.CACHED_NAME,
						CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.DATE,
						CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
						CallLog.Calls.DURATION, };

				// Uses the same OR-chained "_id = ?" selection as deleteCallLogsById, with one
				// placeholder per id.
				String selection = "";
				String[] selectionArgs = new String[calllogIds.size()];
				for (int i = 0; i < calllogIds.size(); i++) {
					String calllogId = calllogIds.get(i);
					if (i == 0) {
						selection = CallLog.Calls._ID + " = ?";
					} else {
						selection = CallLog.Calls._ID + " = ?" + " OR "
								+ selection;
					}
					selectionArgs[i] = calllogId;
				}

				ContentResolver contentResolver = context.getContentResolver();
				Cursor cursor = contentResolver.query(CALL_LOG_URI, projection,
						selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
				while (cursor != null && cursor.moveToNext()) {
					// 列下标与 projection 的顺序一致
					String strType = cursor.getString(5);
					String strDate = cursor.getString(3);
					String strNumber = cursor.getString(4);

					String strDuration = cursor.getString(6);

					Map<String, String> map = new HashMap<String, String>();
					map.put("type", strType);
					map.put("date", strDate);
					map.put("duration", strDuration);
					map.put("number", strNumber);

					phonesMap.add(map);
				}

				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		return phonesMap;
	}

	/**
	 * True when the BaiduMobAd_CHANNEL meta-data value is exactly "google" or ends with "Foreign".
	 * Each method above that reads or deletes checks this to choose CallDatabase over the system
	 * provider.
	 */
	public static boolean isForeignChannel() {
		MyApplication mApp = MyApplication.getInstance();
		String baiduChannel = mApp.getMetaDataString("BaiduMobAd_CHANNEL");
		return baiduChannel.equals("google") || baiduChannel.endsWith("Foreign");
	}

  /**
   * Same as toCallLogModels.
   */
  public static ArrayList<com.obvetro.mythcall.models.CallLog> buildCallLogs(Context context,
      List<Map<String, String>> recordsMap, int queryCount) {
    return toCallLogModels(context, recordsMap, queryCount);
  }

  /**
   * Same as queryCallLogMaps.
   */
  public static List<Map<String, String>> queryCallLogs(Context context) {
    return queryCallLogMaps(context);
  }

  /**
   * Same as queryCallLogsByIds.
   */
  public static List<Map<String, String>> queryCallLogs(Context context, ArrayList<String> calllogIds) {
    return queryCallLogsByIds(context, calllogIds);
  }

	/**
	 * The ad switches of the foreign builds, as isForeignChannel: house ads only, no reward video.
	 */

}
