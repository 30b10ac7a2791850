/*
 * Reacts to a contact-change broadcast by refreshing each open contact screen. One background
 * thread reloads the shared contact data and the dialer search, and may relink the detail screen.
 * A second thread resets the detail screen with "-1", and a third reloads the phone book. The
 * search screen restarts its search on the calling thread. The threads are started back to back
 * and never joined, so the order in which they finish is not fixed.
 */
package com.obvetro.mythcall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetro.mythcall.ui.ActivityContactDetail;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.ActivityPhoneBook;
import com.obvetro.mythcall.ui.SearchContactActivity;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;

public class ContactInfoChangeReceiver extends BroadcastReceiver {
	/**
	 * Overwritten on every onReceive and by the threads it starts; each run fetches the current
	 * instance again.
	 */
	private ActivityDialer dialerActivity;
	private ActivityPhoneBook phoneBookActivity;
	private SearchContactActivity searchContactActivity;
	private ActivityContactDetail contactDetailActivity;

	public static final String ACTION_CONTACT_INFO_CHANGED = "com.obvetro.mythcall.CONTACT_INFO_CHANGED";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Thread thread1 = new Thread() {

			@Override
			public void run() {
				dialerActivity = ActivityDialer.getInstance();
				if (dialerActivity != null) {
					ContactsHelper.getInstance().loadContacts(context);
					dialerActivity.updateSearch();

					// Locks on an interned string literal, so any code that locks the same literal
					// text shares this lock.
					synchronized ("activityContactDetail") {
						contactDetailActivity = ActivityContactDetail.getInstance();
						if (contactDetailActivity != null) {
							String phoneNumber = contactDetailActivity
									.getPhoneNumber();
							String contactId = String
									.valueOf(ContactsHelper.getInstance()
											.getContactId("", phoneNumber));
							String mId = contactDetailActivity
									.getContactId();
							// The detail screen is reloaded only when its own id is "-1" or "-2"
							// and the lookup by its phone number returns neither of those values.
							if (mId.equals("-1") || mId.equals("-2")) {
								if (!contactId.equals("-1")
										&& !contactId.equals("-2")) {
									contactDetailActivity
											.loadContact(contactId);
								}
							}
						}
					}
				}
			}

		};
		thread1.start();

		Thread thread2 = new Thread() {

			@Override
			public void run() {
				contactDetailActivity = ActivityContactDetail.getInstance();
				if (contactDetailActivity != null) {
					contactDetailActivity.loadContact("-1");
				}
			}

		};
		thread2.start();

		Thread thread3 = new Thread() {

			@Override
			public void run() {
				phoneBookActivity = ActivityPhoneBook.getInstance();
				if (phoneBookActivity != null) {
					phoneBookActivity.reloadContacts();
				}
			}

		};
		thread3.start();

		searchContactActivity = SearchContactActivity.getInstance();
		if (searchContactActivity != null) {
			searchContactActivity.startSearch();
		}
	}
}
