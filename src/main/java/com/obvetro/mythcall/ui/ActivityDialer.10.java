package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.service.BlockService;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.widget.AddressText.AddressTextListener;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;
import com.obvetro.mythcall.widget.BlackWhiteListDialog;
import com.obvetro.mythcall.widget.BlackWhiteListDialog.OnBlockTypeChangedListener;
import com.obvetro.mythcall.widget.MiddleMenuDialog;
import com.obvetro.mythcall.widget.MiddleMenuDialog.MenuItemListener;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

// This file shows part of the ActivityDialer class: the click listeners attached to dialer list
// entries, covering shortcuts, saving contacts, blocking, sending messages, copying, editing and
// call log deletion.
// Members declared in other parts of the class and used here:
//   private void addCallShortcut(String name, String number)
//   private void addContactShortcut(String name, String number)
//   private List<String> getItemIds(int position)
//   public void updateSearch()
//   public void hideSuggestions()
//   private String getItemName(int position)
//   private String getItemNumber(int position)
//   private class DialPagerAdapter extends PagerAdapter
public class ActivityDialer extends BaseFragment implements OnClickListener,
		AddressTextListener {
	private TextView titleView;
	private View headerView;
	private static ReceiverForSipService sipReceiver;
	private RelativeLayout searchLayout;
	private ListView recentList;
	private Bitmap defaultBitmap;
	public Activity hostActivity;
	private Dialog dialog;
	private static boolean dialerFlag;
	private SharedPreferences preferences;
	private Drawable muteDrawable, answerDrawable, pressedDrawable;
	private int themeColor;
	private CallDatabase blacklistDb;
	private BlackWhiteListDialog blockDialog;
	private DialPagerAdapter pagerAdapter;
	private boolean compactLayout = false;
	private static int forceCallCount;
	String searchKey = "";

	public class ShortcutClickListener implements OnClickListener {
		private int position;

		public ShortcutClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			hideSuggestions();
			String name = getItemName(position);
			// Only the text before the first "(" becomes the shortcut label, so "Home(3)" gives
			// "Home". A name with no "(" is used whole.
			if (name.contains("(")) {
				name = name.substring(0, name.indexOf("("));
			}
			final String label = name;
			final String number = getItemNumber(position);
			// This one dialog is created lazily and shared by the shortcut, save-contact and edit
			// listeners. Each of them re-sets the content view before using it.
			if (dialog == null) {
				dialog = new Dialog(hostActivity, R.style.MyDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_shortcut);
				dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			Window dialogWindow = dialog.getWindow();
			// Setting the layout again inflates fresh views. Titles, texts and click listeners
			// left by another listener are replaced, so this dialog shows the layout's own texts.
			dialogWindow.setContentView(R.layout.dialog_shortcut);
			TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
			title.setTextColor(themeColor);
			dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
			TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
			TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);

			addAsContact.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addContactShortcut(label, number);
					dialog.dismiss();
					hideSuggestions();
				}
			});
			addAsCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addCallShortcut(label, number);
					dialog.dismiss();
					hideSuggestions();
				}
			});
			// The compact layout uses 17 for the title and 15 for the items, against 20 and 18
			// otherwise.
			title.setTextSize(compactLayout ? 17 : 20);
			addAsContact.setTextSize(compactLayout ? 15 : 18);
			addAsCall.setTextSize(compactLayout ? 15 : 18);
			dialog.show();
		}
	}

	public class CallLogOptionsClickListener implements OnClickListener {
		private int position;

		public CallLogOptionsClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			List<Integer> strIdMenu = new ArrayList<Integer>();
			strIdMenu.add(R.string.delete_single_calllog);
			strIdMenu.add(R.string.bulk_delete_calllogs);
			MiddleMenuDialog dialog = new MiddleMenuDialog(strIdMenu, hostActivity);
			dialog.show();
			dialog.setMenuListener(new MenuItemListener() {

				@Override
				public void onItemSelected(int itemViewId) {
					// Menu items are identified by the string resource ids that were put into
					// strIdMenu. Comparisons must use those same R.string values.
					if (itemViewId == R.string.bulk_delete_calllogs) {
						Intent toCartActivity = new Intent(hostActivity,
								BulkDeleteActivity.class);
						startActivity(toCartActivity);

					} else if (itemViewId == R.string.delete_single_calllog) {
						String title = getString(R.string.hint);
						String infoText = getString(R.string.sure_to_delete_this_calllog);
						String okText = getString(R.string.ok);
						String cancelText = getString(R.string.cancel);
						// 25 * 10 + 10 evaluates to 260. The failure dialog below passes the same
						// value.
						WarningDialog warningDialog = new WarningDialog(hostActivity, title, infoText,
								okText, cancelText, true, true, true, 25 * 10 + 10,
								themeColor, true, true);
						warningDialog.show();
						warningDialog.setOkListener(new OnClickOkBtnListener() {

							@Override
							public void onClickOkBtn() {
								hideSuggestions();
								// The position was fixed when this listener was built, so the ids
								// are looked up for whatever entry now sits at that position.
								List<String> ids = getItemIds(position);
								int deleteNum = CallLogHelper.deleteCallLogsById(
										hostActivity, ids);
								// A delete count of zero is treated as a permission problem. The
								// user is offered AuthoritySettersActivity with type 0 under
								// request code 1. Any other count refreshes the list through
								// updateSearch.
								if (deleteNum == 0) {
									String title = getString(R.string.hint);
									String infoText = getString(R.string.operation_failure_may_be_unauthorized);
									String okText = getString(R.string.click_to_solve);
									String cancelText = getString(R.string.cancel);
									WarningDialog warningDialog = new WarningDialog(hostActivity,
											title, infoText, okText, cancelText, true, true,
											true, 25 * 10 + 10, themeColor, true, true);
									warningDialog.setOkListener(new OnClickOkBtnListener() {

										@Override
										public void onClickOkBtn() {

											Intent intent = new Intent(hostActivity,
													AuthoritySettersActivity.class);
											intent.putExtra("type", 0);
											startActivityForResult(intent, 1);
										}
									});
									warningDialog.show();
								} else {
									updateSearch();
								}

							}
						});
					}
				}
			});
		}
	}

	public class BlockNumberClickListener implements OnClickListener {
		private int position;

		public BlockNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			// searchKey is a field, and the change listener below reads it when it fires. If a
			// later dialog overwrites it first, the listener acts on that newer number.
			searchKey = getItemNumber(position);

			// The database is created on the first block request and kept for later ones.
			if (blacklistDb == null) {
				blacklistDb = new CallDatabase(hostActivity);

			}
			blockDialog = new BlackWhiteListDialog(hostActivity, searchKey);

			blockDialog
					.setOnBlockTypeChangedListener(new OnBlockTypeChangedListener() {

						@Override
						public void onBlockTypeChanged(RadioGroup group, int checkedId, int oldType) {
							// Preferences are loaded only once a block type actually changes.
							if (preferences == null) {
								preferences = PreferenceManager
										.getDefaultSharedPreferences(hostActivity);
							}
							hideSuggestions();
							// A checkedId of 0 removes the number. Any other type is added when
							// the old type was 0, or updated otherwise. The type is always stored
							// as a string.
							if (checkedId == 0) {
								blacklistDb.removeBlacklistNumber(searchKey);
							} else {
								if (oldType == 0) {
									blacklistDb.addBlacklistNumber(searchKey,
											String.valueOf(checkedId));

								} else {
									blacklistDb.updateBlacklistNumber(searchKey,
											String.valueOf(checkedId));
								}

								// The service is started and the "block" flag set only when a
								// non-zero type is chosen. Removing a number leaves both as they
								// are.
								Intent intent = new Intent(hostActivity,
										BlockService.class);
								hostActivity.startService(intent);
								preferences.edit().putBoolean("block", true).commit();
							}
						}
					});

			blockDialog.show();
		}
	}

	public class SaveContactClickListener implements OnClickListener {
		private int position;

		public SaveContactClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			final String number = getItemNumber(position);
			// This is the same shared dialog as the shortcut listener's. The texts set here are
			// discarded when another listener re-sets the content view.
			if (dialog == null) {
				dialog = new Dialog(hostActivity, R.style.MyDialog);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_shortcut);
				dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			}
			Window dialogWindow = dialog.getWindow();
			dialogWindow.setContentView(R.layout.dialog_shortcut);
			TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
			title.setText(R.string.save_number);
			title.setTextColor(themeColor);
			dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
			TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
			TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);
			addAsContact.setText(R.string.xinzenglianxiren);
			addAsContact.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// String literals are interned, so every block locking on "t9ContactsLoaded"
					// shares one monitor. If the T9 contacts are not loaded yet, the click does
					// nothing and the dialog stays open.
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							Intent intent;
							try {
								intent = new Intent(
										Intent.ACTION_INSERT,
										ContactsContract.Contacts.CONTENT_URI);
								intent.putExtra("phone", number);
								// Request code 3 marks a new-contact insert. Insert-or-edit uses 5
								// and editing an existing contact uses 2.
								startActivityForResult(intent, 3);
							} catch (ActivityNotFoundException e) {
								String toastContent = getString(R.string.phonebook_fail_to_calladd);
								WarningDialog.showToastWithAnim(hostActivity,
										toastContent, R.style.ToastAnim, 0);
							}

							// The dialog is dismissed whether or not the insert screen could be
							// started.
							dialog.dismiss();
							hideSuggestions();
						}
					}
				}
			});
			addAsCall.setText(R.string.add2lianxiren);
			addAsCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					synchronized ("t9ContactsLoaded") {
						if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
							try {
								Intent in = new Intent("android.intent.action.INSERT_OR_EDIT");
								in.setType("vnd.android.cursor.item/person");
								in.setType("vnd.android.cursor.item/contact");
								in.setType("vnd.android.cursor.item/raw_contact");
								in.putExtra("phone", number);
								in.putExtra("phone_type", 3);
								startActivityForResult(in, 5);

							} catch (Exception e) {
								e.printStackTrace();
								WarningDialog
										.showToastFromApp(getString(R.string.dialer_not_support_function));
							}
							dialog.dismiss();
							hideSuggestions();
						}
					}
				}
			});
			title.setTextSize(compactLayout ? 17 : 20);
			addAsContact.setTextSize(compactLayout ? 15 : 18);
			addAsCall.setTextSize(compactLayout ? 15 : 18);
			dialog.show();
		}
	}

	public class SendSmsClickListener implements OnClickListener {

		private int position;

		public SendSmsClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			hideSuggestions();
			try {
				// The number is appended without encoding. "123" gives "smsto:123".
				Uri uri = Uri.parse("smsto:" + getItemNumber(position));
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				String toastContent = getString(R.string.dialer_not_support_send_sms);
				WarningDialog.showToastFromApp(toastContent);
			}
		}
	}

	public class CopyNumberClickListener implements OnClickListener {

		private int position;

		public CopyNumberClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			final String number = getItemNumber(position);

			try {
				hideSuggestions();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(number);
				ApiUtil.copyToClipboard(hostActivity, number);
				oos.close();
				WarningDialog.showToastWithAnim(hostActivity,
						getString(R.string.number_already_copied_to_clipboard),
						R.style.ToastAnim, 1);

			} catch (Exception e) {
			}
		}
	}

	public class EditClickListener implements OnClickListener {
		private int position;

		public EditClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The lookup and the edit launch both run while holding the shared "t9ContactsLoaded"
			// monitor.
			synchronized ("t9ContactsLoaded") {
				final String name = getItemName(position);
				final String number = getItemNumber(position);
				int contactId = ContactsHelper.getInstance().getContactId(name, number);
				// A result of -1 means no contact matches this name and number, so the save-number
				// dialog is offered instead of the editor.
				if (contactId == -1) {
					if (dialog == null) {
						dialog = new Dialog(hostActivity, R.style.MyDialog);
						dialog.setCanceledOnTouchOutside(true);
						dialog.setCancelable(true);
						dialog.setContentView(R.layout.dialog_shortcut);
						dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
					}
					Window dialogWindow = dialog.getWindow();
					dialogWindow.setContentView(R.layout.dialog_shortcut);
					TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
					title.setText(R.string.save_number);
					title.setTextColor(themeColor);
					dialogWindow.findViewById(R.id.view_0).setBackgroundColor(themeColor);
					TextView addAsContact = (TextView) dialogWindow.findViewById(R.id.tv_contactDetail);
					TextView addAsCall = (TextView) dialogWindow.findViewById(R.id.tv_call);
					addAsContact.setText(R.string.xinzenglianxiren);
					addAsContact.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									Intent intent;
									try {
										intent = new Intent(
												Intent.ACTION_INSERT,
												ContactsContract.Contacts.CONTENT_URI);
										intent.putExtra("phone", number);
										startActivityForResult(intent, 3);
									} catch (ActivityNotFoundException e) {
										String toastContent = getString(R.string.phonebook_fail_to_calladd);
										WarningDialog.showToastWithAnim(hostActivity,
												toastContent, R.style.ToastAnim, 0);
									}

									dialog.dismiss();
									hideSuggestions();
								}
							}
						}
					});
					addAsCall.setText(R.string.add2lianxiren);
					addAsCall.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									try {
										Intent in = new Intent("android.intent.action.INSERT_OR_EDIT");
										in.setType("vnd.android.cursor.item/person");
										in.setType("vnd.android.cursor.item/contact");
										in.setType("vnd.android.cursor.item/raw_contact");
										in.putExtra("phone", number);
										in.putExtra("phone_type", 3);
										startActivityForResult(in, 5);
									} catch (Exception e) {
										e.printStackTrace();
										WarningDialog
												.showToastFromApp(getString(R.string.dialer_not_support_function));
									}
									dialog.dismiss();
									hideSuggestions();
								}
							}
						}
					});
					title.setTextSize(compactLayout ? 17 : 20);
					addAsContact.setTextSize(compactLayout ? 15 : 18);
					addAsCall.setTextSize(compactLayout ? 15 : 18);
					dialog.show();
				} else {
					// If the T9 contacts are not loaded, the click is ignored and the suggestions
					// stay visible.
					if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
						hideSuggestions();
						Intent intent = new Intent(Intent.ACTION_EDIT,
								Uri.parse("content://com.android.contacts/contacts/" + contactId));
						startActivityForResult(intent, 2);
					}
				}
			}
		}
	}
}
