package com.obvetro.mythcall.utils.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.ui.ActivityPhoneBookTest.Phonebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The dialer's T9 search over the phone book: pinyin initials, full pinyin and number digits. */
@RunWith(RobolectricTestRunner.class)
public class ContactsHelperTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.get();
		app = RuntimeEnvironment.getApplication();
		Phonebook book = Phonebook.install();
		book.add("张三丰", "+86 138-0013-8000");
		book.add("李四", "139 1234 5678");
		book.add("Tom", "020 7946 0000");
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
