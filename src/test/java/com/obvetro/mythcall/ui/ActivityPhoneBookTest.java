/*
 * Tests the phone book tab and provides helpers that other tests use. Phonebook is a
 * ContentProvider backed by an in-memory SQLite database and registered under the contacts
 * authority. It keeps one raw contact per contact, and name and number rows that views join back
 * to their contact. waitFor idles the main looper until a condition holds. The tests fill the
 * provider through add, open HomeActivity, switch to the phone book tab and read the rows the list
 * shows.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.BroadcastKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhoneBookTest {

	/**
	 * Robolectric has no contacts provider: this one serves, from SQLite, the URIs and columns the
	 * app reads and writes (contacts, raw_contacts, data, data/phones, data/phones/filter). One raw
	 * contact is one contact; display_name and sort_key come from its name row.
	 */
	public static class Phonebook extends ContentProvider {
		/**
		 * Created in onCreate, so each install starts with a new, empty database.
		 */
		private SQLiteDatabase db;

		/** Registers a fresh, empty phone book for this test, with the contacts permissions. */
		public static Phonebook install() {
			// Permissions are granted before the provider is registered, so the app can read
			// contacts as soon as a screen starts.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS);
			return Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
					+ "display_name TEXT, sort_key TEXT, account_type TEXT, account_name TEXT, aggregation_mode INTEGER, version INTEGER DEFAULT 1)");
			StringBuilder cols = new StringBuilder();
			// Adds generic columns data1 to data15, where, for example, Phone.NUMBER is data1.
			for (int i = 1; i <= 15; i++) {
				cols.append(", data").append(i).append(" TEXT");
			}
			db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT"
					+ cols + ")");
			// Joins each data row to its raw contact, so data queries can select contact_id,
			// display_name and sort_key; lookup is the raw contact id and photo_id is always 0.
			db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id AS contact_id, r.display_name AS display_name, "
					+ "r.sort_key AS sort_key, 0 AS photo_id, r._id AS lookup FROM data_rows d JOIN raw_contacts r "
					+ "ON r._id = d.raw_contact_id");
			// has_phone_number is 1 when the raw contact has at least one phone row and 0
			// otherwise; the CAST turns the EXISTS result into an integer.
			db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, r.display_name AS display_name, "
					+ "r.sort_key AS sort_key, 0 AS photo_id, r._id AS lookup, CAST(EXISTS(SELECT 1 FROM data_rows d "
					+ "WHERE d.raw_contact_id = r._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE
					+ "') AS INTEGER) AS has_phone_number FROM raw_contacts r");
			return true;
		}

		/** Adds a contact with a name and phone numbers (type mobile); returns its id. */
		public long add(String name, String... numbers) {
			ContentValues v = new ContentValues();
			// Empty values are accepted because insert names account_type as the null-column
			// column.
			long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, v));
			// The same ContentValues is reused for the name row.
			v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// Only the given name is set, so display_name and sort_key become exactly this name.
			v.put(StructuredName.GIVEN_NAME, name);
			insert(ContactsContract.Data.CONTENT_URI, v);
			for (String n : numbers) {
				// Cleared so that name fields do not carry over into the phone rows.
				v.clear();
				v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
				v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				v.put(Phone.NUMBER, n);
				v.put(Phone.TYPE, Phone.TYPE_MOBILE);
				insert(ContactsContract.Data.CONTENT_URI, v);
			}
			// The raw id also serves as the contact id, since insert sets contact_id to _id.
			return raw;
		}

		/** Names of all contacts, by id. */
		public List<String> names() {
			List<String> names = new ArrayList<String>();
			// Listed in insertion order.
			Cursor c = db.rawQuery("SELECT display_name FROM raw_contacts ORDER BY _id", null);
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			c.close();
			return names;
		}

		public void clear() {
			db.execSQL("DELETE FROM data_rows");
			db.execSQL("DELETE FROM raw_contacts");
		}

		private static String table(Uri uri) {
			// The first path segment picks the table; for example, data/phones/filter/x gives
			// "data".
			return uri.getPathSegments().get(0);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> s = uri.getPathSegments();
			String table = table(uri);
			// For example contacts/5/photo, where the app gets null.
			if (table.equals("contacts") && s.size() > 1) {
				return null; // a contact's photo or other sub-directory: none here
			}
			List<String> all = new ArrayList<String>();
			// Copies the caller's arguments first, so that the filter arguments appended below
			// line up with the placeholders added after the selection.
			if (args != null) {
				for (String a : args) {
					all.add(a);
				}
			}
			// "1" matches every row; the selection is put in parentheses so that the ANDs added
			// below apply to all of it.
			String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
			if (table.equals("data") && s.size() > 1 && s.get(1).equals("phones")) {
				where += " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
				if (s.size() > 3) { // phones/filter/<text>: name or sort key starting with it, or number containing it
					String f = s.get(3);
					where += " AND (display_name LIKE ? OR sort_key LIKE ? OR data1 LIKE ?)";
					// For example, the filter "139" matches a number such as 13900000003 through
					// data1 LIKE '%139%'.
					all.add(f + "%");
					all.add(f + "%");
					all.add("%" + f + "%");
				}
			}
			// COLLATE LOCALIZED is removed from the sort, so the database's default collation
			// orders the rows.
			String order = sort == null ? null : sort.replace("COLLATE LOCALIZED", "");
			// "data" and "contacts" resolve to the views and "raw_contacts" to the table.
			return db.query(table, projection, where, all.toArray(new String[0]), null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String table = table(uri);
			if (table.equals("raw_contacts")) {
				long id = db.insert("raw_contacts", "account_type", values);
				// contact_id mirrors _id, so each raw contact is its own contact.
				db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
				return ContentUris.withAppendedId(uri, id);
			}
			if (table.equals("data")) {
				// Data rows are stored in data_rows, because data is a view.
				long id = db.insert("data_rows", null, values);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
					// Family, middle and given names are joined without spaces and nulls are
					// skipped; for example, a family name 张 and a given name 三 give 张三.
					String name = join(values.getAsString(StructuredName.FAMILY_NAME),
							values.getAsString(StructuredName.MIDDLE_NAME), values.getAsString(StructuredName.GIVEN_NAME));
					// sort_key is the same text as display_name.
					db.execSQL("UPDATE raw_contacts SET display_name = ?, sort_key = ? WHERE _id = ?",
							new Object[] { name, name, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) });
				}
				return ContentUris.withAppendedId(uri, id);
			}
			return ContentUris.withAppendedId(uri, db.insert(table, null, values));
		}

		/**
		 * Null parts are skipped, so an all-null name gives "".
		 */
		private static String join(String... parts) {
			StringBuilder b = new StringBuilder();
			for (String p : parts) {
				if (p != null) {
					b.append(p);
				}
			}
			return b.toString();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String table = table(uri);
			if (table.equals("raw_contacts")) {
				// The raw contacts' data rows are removed first, using the same selection inside a
				// subquery so that the same arguments bind.
				db.execSQL("DELETE FROM data_rows WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
						+ (selection == null ? "1" : selection) + ")", args == null ? new Object[0] : args);
			}
			// A data URI deletes from data_rows.
			return db.delete(table.equals("data") ? "data_rows" : table, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The same mapping as delete: "data" goes to data_rows.
			return db.update(table(uri).equals("data") ? "data_rows" : table(uri), values, selection, args);
		}

		@Override
		public String getType(Uri uri) {
			// Gives null for every URI.
			return null;
		}
	}

	/** Idles the main looper until the condition holds (at most 20 s, for a busy machine). */
	public static void waitFor(BooleanSupplier condition) {
		// Up to 1000 rounds of idling and a 20 ms sleep, about 20 s in all; the sleep lets
		// background threads make progress between idles.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle and check, so a condition met after the last round still passes and any
		// failure reads "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	private Phonebook phonebook;

	@Before
	public void setUp() {
		TestServer.get();
		// Installed before any activity starts.
		phonebook = Phonebook.install();
	}

	/** The rows as shown: a row opening a letter section starts with that letter. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Each row is built with a null convertView, so no row reuses another row's views.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView letter = (TextView) row.findViewById(R.id.tv_firstLetter);
			// For example, "A:Alice" for the row that opens a section and plain "王五" for a row
			// inside one.
			rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() + ":" : "")
					+ ((TextView) row.findViewById(R.id.mtv_name)).getText());
		}
		return rows;
	}

	@Test
	public void phonebookTabListsContactsByInitialAndOpensSearchAndDetail() {
		// Five contacts are added out of order, one of them with no number.
		phonebook.add("王五", "13900000002");
		phonebook.add("Alice", "13900000001");
		long zhang = phonebook.add("张三", "13900000003");
		phonebook.add("王芳", "13900000005");
		phonebook.add("No Number");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(HomeTabType.PHONEBOOK);
		final ActivityPhoneBook book = ActivityPhoneBook.getInstance();
		final ListView list = (ListView) book.getView().findViewById(R.id.listView);
		// A count of 4 is the five contacts minus the one without a number.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// Sorted by the pinyin of the name, one letter header per section; the contact without a
		// number is left out.
		assertEquals("[A:Alice, W:王芳, 王五, Z:张三]", rows(list).toString());

		// The search field opens the search screen with the contact count.
		book.getView().findViewById(R.id.et_search).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchContactActivity.class.getName(), search.getComponent().getClassName());
		// The hint carries the count as a string.
		assertEquals("4", search.getStringExtra(SearchContactActivity.EXTRA_CONTACT_NUM_HINT));

		// A row opens the contact's detail.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityContactDetail.class.getName(), detail.getComponent().getClassName());
		// The contact id is passed as a string; it equals the raw id that add returned.
		assertEquals(String.valueOf(zhang), detail.getStringExtra(BroadcastKeys.EXTRA_CONTACT_ID));

		// A contact added elsewhere shows after the change broadcast (ContactInfoChangeReceiver).
		phonebook.add("Bob", "13900000004");
		// An explicit class name, so the broadcast reaches the receiver declared in the manifest.
		home.sendBroadcast(new Intent(ContactInfoChangeReceiver.ACTION_CONTACT_INFO_CHANGED)
				.setClassName(home, ContactInfoChangeReceiver.class.getName()));
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("[A:Alice, B:Bob, W:王芳, 王五, Z:张三]", rows(list).toString());
	}

	@Test
	public void withoutContactsPermissionTheReminderLeadsToThePermissionScreen() {
		phonebook.add("张三", "13900000003");
		// Takes back the read permission that install granted.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.selectTab(HomeTabType.PHONEBOOK);
		final View book = ActivityPhoneBook.getInstance().getView();
		// Waits until the reminder view exists before looking at what is visible.
		waitFor(() -> book.findViewById(R.id.btn_solve) != null);
		assertEquals(View.GONE, book.findViewById(R.id.rl_contacts).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.rl_remind).getVisibility());

		book.findViewById(R.id.btn_solve).performClick();
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(AuthoritySettersActivity.class.getName(), settings.getComponent().getClassName());
		// The default of -1 tells an absent extra apart from the expected type 0.
		assertEquals(0, settings.getIntExtra(AuthoritySettersActivity.EXTRA_TYPE, -1));
	}
}
