/*
 * Holds one call record and writes it to the app's own call database and, optionally, to the
 * system call log. insertCallLog always runs insertMyCallLog first, then returns early unless sync
 * was requested and CallLogHelper.isForeignChannel() is false, and only then runs
 * insertSystemCallLog. Both inserts overwrite cached_name before writing: with a contact lookup
 * when READ_CONTACTS is granted, otherwise with the number itself, so a name set earlier is
 * replaced. Permission checks and contact lookups use the application context, while the database
 * and content resolver use the context passed to the constructor.
 */
package com.obvetro.mythcall.models;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;

import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;

public class MyCallLogInfo {
	/**
	 * Values for freeType; only the app database row stores this column, the system call log
	 * insert does not carry it.
	 */
	public static final int FREE_TYPE_DIRECT = 0;
	public static final int FREE_TYPE_CALLBACK = 1;
	public static final int FREE_TYPE_UNKOWN = 2;

	/**
	 * Written as "new" in the app row and as Calls.NEW in the system row; 0 unless set.
	 */
	private int calls_new;

	private String cached_name; // type TEXT /*缓存的名称*/
	private String cached_number_label; // type TEXT /*缓存的value*/
	private int cached_number_type; // type INTEGER
	private long date; // type INTEGER /*Time the call occurred*/
	private int duration; // type INTEGER /*Duration in seconds*/
	/**
	 * Neither constructor assigns this, so it stays 0, which equals FREE_TYPE_DIRECT, until
	 * setFreeType is called.
	 */
	private int freeType; // 免费通话的类型，是否是二次回拨，
	// FREE_TYPE_DIRECT, FREE_TYPE_CALLBACK, FREE_TYPE_UNKOWN

	private long _id;

	/**
	 * Used to build CallDatabase and to reach the content resolver; permission checks use
	 * MyApplication.getAppContext() instead.
	 */
	private Context context;

	private String number; // type TEXT /*Phone number as user entered it*/

	private int type; // type INTEGER /*Type of the call: incoming, outgoing or
						// missed*/

	public MyCallLogInfo(Context context) {
		super();
		this.context = context;
		cached_name = "";
		cached_number_label = "";
		cached_number_type = 0;
		// A default-built record is an outgoing call stamped with the construction time in
		// milliseconds, with zero duration.
		date = System.currentTimeMillis();
		duration = 0;
		calls_new = 0;
		number = "";
		type = Calls.OUTGOING_TYPE;
	}

	/**
	 * Writes every field, including freeType, under the app database's own column names;
	 * cached_name is resolved first so the stored name reflects current contacts.
	 */
	private void insertMyCallLog() {
		Context context = MyApplication.getAppContext();
		if (PermissionUtils.checkPermissionsAndOps(context,
				new String[] { Manifest.permission.READ_CONTACTS },
				new String[] { ApiUtil.getReadContactsAppOp() })) {
			cached_name = ContactsWrapper.getInstance().getContactNameByNumber(context,
					number);
		} else {
			// Without contact access the number doubles as the name, so the name column is filled
			// from number rather than left as given.
			cached_name = number;
		}

		// A new CallDatabase is built on each insert rather than shared across calls.
		CallDatabase callDatabase = new CallDatabase(this.context);
		ContentValues values = new ContentValues();

		values.put("name", cached_name);

		values.put("numberlabel", cached_number_label);

		values.put("numbertype", cached_number_type);

		values.put("date", date);

		values.put("duration", duration);

		values.put("new", calls_new);

		values.put("number", number);

		values.put("type", type);

		values.put("freeType", freeType);
		callDatabase.insertCallLog(values);
	}

	/**
	 * Does nothing at all when the write-call-log permission or app op is missing, so the record
	 * then exists only in the app database.
	 */
	private void insertSystemCallLog() {

		Context context = MyApplication.getAppContext();
		if (PermissionUtils.checkPermissionsAndOps(context,
				new String[] { ApiUtil.getWriteCallLogPermission() },
				new String[] { ApiUtil.getWriteCallLogAppOp() })) {
			// Contact lookup is checked separately, so writing can succeed with the number used as
			// the name.
			if (PermissionUtils.checkPermissionsAndOps(context,
					new String[] { Manifest.permission.READ_CONTACTS },
					new String[] { ApiUtil.getReadContactsAppOp() })) {
				cached_name = ContactsWrapper.getInstance().getContactNameByNumber(context,
						number);
			} else {
				cached_name = number;
			}
			ContentValues values = new ContentValues();

			values.put(Calls.CACHED_NAME, cached_name);

			values.put(Calls.CACHED_NUMBER_LABEL, cached_number_label);

			values.put(Calls.CACHED_NUMBER_TYPE, cached_number_type);

			values.put(Calls.DATE, date);

			values.put(Calls.DURATION, duration);

			values.put(Calls.NEW, calls_new);

			values.put(Calls.NUMBER, number);

			values.put(Calls.TYPE, type);

			// The returned URI is not kept, so _id is not updated from this insert.
			this.context.getContentResolver().insert(Calls.CONTENT_URI, values);
			
		}
	}
	/**
	 * 插入通话记录到app数据库，可选同步到系统数据库
	 * @param syncToSystemCallLog 是否同步通话记录到系统数据库
	 */

	public void insertCallLog(boolean syncToSystemCallLog) {
		// The app row is written before any early return, so it is stored even when syncing is off
		// or the channel is foreign.
		insertMyCallLog();
		// 不管是否同步到系统通话记录
		if (!syncToSystemCallLog) {
			// 如果不同步到系统通话记录 直接插入到app数据库，就返回
			return;
		}
		// 如果是外渠，也不插入系统通话记录
		if (CallLogHelper.isForeignChannel())
			return;

		// Reached only when sync was requested and the channel is not foreign; permission is
		// checked inside.
		insertSystemCallLog();

	}

	/**
	 * Takes every field except freeType and _id, which both stay 0; cached_name given here is
	 * still replaced on insert.
	 */
	public MyCallLogInfo(Context context, String cached_name,
			String cached_number_label, int cached_number_type, long date,
			int duration, int calls_new, String number, int type) {
		super();
		this.context = context;
		this.cached_name = cached_name;
		this.cached_number_label = cached_number_label;
		this.cached_number_type = cached_number_type;
		this.date = date;
		this.duration = duration;
		this.calls_new = calls_new;
		this.number = number;
		this.type = type;
	}

	public String getCached_name() {
		return cached_name;
	}

	public String getCached_number_label() {
		return cached_number_label;
	}

	public int getCached_number_type() {
		return cached_number_type;
	}

	public int getCalls_new() {
		return calls_new;
	}

	public long getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}

	public int getFreeType() {
		return freeType;
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}

	public long get_id() {
		return _id;
	}

	public void setCached_name(String cached_name) {
		this.cached_name = cached_name;
	}

	public void setCached_number_label(String cached_number_label) {
		this.cached_number_label = cached_number_label;
	}

	public void setCached_number_type(int cached_number_type) {
		this.cached_number_type = cached_number_type;
	}

	public void setCalls_new(int calls_new) {
		this.calls_new = calls_new;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFreeType(int free_type) {
		this.freeType = free_type;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void set_id(long _id) {
		this._id = _id;
	}
}
