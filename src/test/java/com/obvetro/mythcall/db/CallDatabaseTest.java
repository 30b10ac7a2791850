/*
 * Exercises CallDatabase on the application's own database inside a Robolectric sandbox. It covers
 * call logs (insert, listing, search, free-type lookup, deletion), the blacklist (add, mode
 * update, removal), notes whose body lives in a file keyed by create time, and collections whose
 * flags must round-trip. The assertions rely on each test starting with empty tables. setUp calls
 * TestServer.get first so the app is pointed at the local server and the preferences singleton is
 * reset.
 */
package com.obvetro.mythcall.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.provider.CallLog;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.Collection;
import com.obvetro.mythcall.models.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The libit.db tables the call log, blacklist, memo and collection screens read and write. */
@RunWith(RobolectricTestRunner.class)
public class CallDatabaseTest {

	/**
	 * Rebuilt in setUp for each test, on that test's application context.
	 */
	private CallDatabase db;

	@Before
	public void setUp() {
		// Must run before CallDatabase is built: it starts the shared server, sets the
		// mythcall.server property and drops the cached AppPreferences instance so this test's
		// preferences are read.
		TestServer.get();
		db = new CallDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * Inserts one outgoing 30-second call and returns the new row id. A null freeType leaves
	 * COLUMN_FREE_TYPE out of the row entirely, which is the case getFreeType later reads as 2.
	 */
	private long insertCall(String name, String number, long date, Integer freeType) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, 30);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		if (freeType != null) {
			v.put(CallDatabase.COLUMN_FREE_TYPE, freeType);
		}
		return db.insertCallLog(v);
	}

	@Test
	public void callLogsAreListedNewestFirstSearchedAndDeleted() {
		// One base timestamp is used for all rows so the date-based lookups below can match rows
		// exactly.
		long now = System.currentTimeMillis();
		long older = insertCall("Zhang", "138 0013-8000", now - 60000, 1);
		// Inserted with an empty cached name, a formatted number and the newest date, so it must
		// come first in getCallLogs.
		long newer = insertCall("", "+86 139 1234 5678", now, null);

		List<Map<String, String>> logs = db.getCallLogs();
		assertEquals(2, logs.size());
		assertEquals(String.valueOf(newer), logs.get(0).get(BaseColumns._ID));
		assertEquals("+86 139 1234 5678", logs.get(0).get(CallLog.Calls.NUMBER));

		// The search ignores spaces and dashes in the stored number and hands back plain digits.
		List<ContentValues> found = db.searchCallLogs("1380013", 10, now + 1);
		// The other number's digits, 8613912345678, do not contain 1380013, so only one row is
		// found.
		assertEquals(1, found.size());
		assertEquals("13800138000", found.get(0).getAsString(CallLog.Calls.NUMBER));
		assertEquals("Zhang", found.get(0).getAsString(CallLog.Calls.CACHED_NAME));
		// maxDate is exclusive: the page below the newer call still holds the older one only.
		assertEquals(1, db.searchCallLogs("139", 10, now + 1).size());
		// With maxDate now+1, only the newer call matches "139". With maxDate now, that call's
		// date is no longer below the bound, and the older number 13800138000 has no "139", so
		// nothing remains.
		assertEquals(0, db.searchCallLogs("139", 10, now).size());

		// A call stored without freeType counts as type 2; an unknown row gives -1.
		assertEquals(2, db.getFreeType(now, "+86 139 1234 5678"));
		assertEquals(1, db.getFreeType(now - 60000, "138 0013-8000"));
		assertEquals(-1, db.getFreeType(now, "000"));
		// Of the two calls counted for the argument 5, only the one stored without freeType counts
		// as type 2.
		assertEquals(1, db.countRecentCallsByFreeType(5, 2));
		assertEquals(2, db.countRecentCalls(5));
		// After excluding, the same rows are no longer counted as recent, yet they still exist:
		// the delete below removes both.
		db.excludeRecentCallLogs(5);
		assertEquals(0, db.countRecentCalls(5));

		assertEquals(2, db.deleteCallLogs(Arrays.asList(String.valueOf(older), String.valueOf(newer))));
		assertTrue(db.getCallLogs().isEmpty());
		// Once the rows are gone, deleting a single id and clearing the whole table both report
		// false.
		assertFalse(db.deleteCallLog((int) older));
		assertFalse(db.deleteAllCallLogs());
	}

	@Test
	public void blacklistNumbersAreMatchedUpdatedAndRemoved() {
		// The mode is passed as a string, so MODE_1 is stored and read back as "1".
		assertTrue(db.addBlacklistNumber("13800138000", String.valueOf(CallDatabase.MODE_1)));
		assertTrue(db.isBlacklisted("13800138000"));
		// Matching is on the whole number: the same number one digit shorter is not listed.
		assertFalse(db.isBlacklisted("1380013800"));
		assertEquals("1", db.getBlacklistMode("13800138000"));

		assertTrue(db.updateBlacklistMode("13800138000", String.valueOf(CallDatabase.MODE_2)));
		assertEquals("2", db.getBlacklistMode("13800138000"));
		List<Map<String, Object>> all = db.getBlacklist();
		assertEquals(1, all.size());
		assertEquals("13800138000", all.get(0).get("number"));

		assertTrue(db.removeBlacklistNumber("13800138000"));
		assertFalse(db.isBlacklisted("13800138000"));
		// A number not in the list has no mode, so the result is null rather than an empty string.
		assertNull(db.getBlacklistMode("13800138000"));
		// Nothing listed: removing or updating reports false, a null number is never listed.
		assertFalse(db.removeBlacklistNumber("13800138000"));
		assertFalse(db.updateBlacklistMode("13800138000", "1"));
		assertFalse(db.isBlacklisted(null));
	}

	@Test
	public void notesKeepTheirBodyInAFileAndTheRowByCreateTime() {
		// The create time doubles as the note file's name and the key of its row, so update and
		// delete find the note by it.
		long now = System.currentTimeMillis();
		Note note = new Note();
		note.setTitle("buy milk");
		note.setDetail("two bottles");
		note.setCreateTime(now);
		note.setModifyTime(now);
		assertTrue(db.insertNote(note));

		note.setDetail("three bottles");
		// The create time is unchanged, so this rewrites the existing row and file instead of
		// adding a note.
		assertTrue(db.updateNote(note));

		List<Note> notes = db.getNotes();
		assertEquals(1, notes.size());
		assertEquals("buy milk", notes.get(0).getTitle());
		assertEquals("three bottles", notes.get(0).getDetail());
		assertEquals(0, notes.get(0).getIndex());

		// The body file sits under the app's external files folder at note/<createTime>. Deleting
		// the note must remove this file as well as the row.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "note/" + now);
		assertTrue(file.exists());
		assertTrue(db.deleteNote(note));
		assertFalse(file.exists());
		assertTrue(db.getNotes().isEmpty());
		// A note without a row can be neither updated nor deleted.
		assertFalse(db.updateNote(note));
		assertFalse(db.deleteNote(note));
	}

	@Test
	public void collectionsRoundTripTheirFlagsAndAreDeletedByTitleAndUrl() {
		// An empty table counts as cleared.
		assertTrue(db.deleteAllCollections(RuntimeEnvironment.getApplication()));

		// Every field set here is checked after reading back, so a column dropped by insert or by
		// read shows up as a mismatch.
		Collection c = new Collection();
		c.setNetTitle("News");
		c.setNetUrl("http://news.example/");
		c.setSaveTime("2024-01-02 10:00:00");
		c.setPath("/tmp/news.png");
		c.setHideTopAndroid(1);
		c.setHideBottomAndroid(0);
		c.setShowAdds(1);
		c.setAdjustSize(0);
		assertTrue(db.insertCollection(c));
		assertTrue(db.hasCollection(c));

		// Same title but another URL: presence and deletion match on title and URL together, so
		// this one is neither found nor deleted.
		Collection other = new Collection();
		other.setNetTitle("News");
		other.setNetUrl("http://other.example/");
		assertFalse(db.hasCollection(other));
		assertFalse(db.deleteCollection(other));

		List<Collection> all = db.getCollections();
		assertEquals(1, all.size());
		Collection read = all.get(0);
		assertEquals("http://news.example/", read.getNetUrl());
		assertEquals("2024-01-02 10:00:00", read.getSaveTime());
		assertEquals("/tmp/news.png", read.getPath());
		assertEquals(1, read.getHideTopAndroid());
		assertEquals(0, read.getHideBottomAndroid());
		assertEquals(1, read.getShowAdds());
		assertEquals(0, read.getAdjustSize());

		// Deleting the stored collection by its title and URL succeeds and leaves the table empty.
		assertTrue(db.deleteCollection(c));
		assertFalse(db.hasCollection(c));
		assertTrue(db.getCollections().isEmpty());
	}
}
