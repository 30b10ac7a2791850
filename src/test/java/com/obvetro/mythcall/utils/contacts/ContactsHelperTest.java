package com.obvetro.mythcall.utils.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.Contacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** The dialer's T9 search over the phone book: pinyin initials, full pinyin and number digits. */
@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

	/** The device phone book: three phone rows and the raw-contact version ContactsHelper sums. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().contains("raw_contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "version" });
				c.addRow(new Object[] { 1 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "1", "张三丰", "+86 138-0013-8000" });
			c.addRow(new Object[] { "2", "李四", "139 1234 5678" });
			c.addRow(new Object[] { "3", "Tom", "020 7946 0000" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application app;

	@Before
	public void setUp() {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	private List<String> search(String input) {
		ContactsHelper helper = ContactsHelper.getInstance();
		helper.parseT9InputSearchContacts(input, app);
		List<String> hits = new ArrayList<String>();
		for (Contacts c : helper.mSearchContacts) {
			hits.add(c.getName() + ":" + c.getPhoneNumber() + ":" + c.getSearchByType());
		}
		return hits;
	}

	@Test
	public void t9DigitsFindContactsByPinyinAndNumber() {
		// z-s-f initials of 张三丰 and its full pinyin zhang-san-feng, on the phone keypad.
		assertEquals("[张三丰:13800138000:SearchByName]", search("973").toString());
		assertEquals("[张三丰:13800138000:SearchByName]", search("942647263364").toString());
		// Initials mixed with a full syllable: li + s of 李四.
		assertEquals("[李四:13912345678:SearchByName]", search("547").toString());
		// A latin name matches by its own letters (pinyin4j gives no reading for them).
		assertEquals("[Tom:02079460000:SearchByName]", search("866").toString());
		// Digits of a number (stored without +86, spaces and dashes).
		assertEquals("[李四:13912345678:SearchByPhoneNumber]", search("9123").toString());
		assertTrue(search("5555").isEmpty());
		// After an input that found nothing, a longer one starting with it finds nothing either.
		assertTrue(search("55551").isEmpty());
		// No input lists the whole phone book, latin names sorted in among the pinyin ones.
		assertEquals("[李四:13912345678:SearchByNull, Tom:02079460000:SearchByNull, 张三丰:13800138000:SearchByNull]",
				search(null).toString());
	}
}
