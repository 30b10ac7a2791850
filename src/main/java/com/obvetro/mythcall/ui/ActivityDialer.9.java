package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.utils.contacts.ViewUtil;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.WindowToast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityDialer extends BaseFragment implements View.OnClickListener, AddressText.AddressTextListener {

    private static String savedText = "";
    public Activity hostActivity;

    private RelativeLayout bottomBar, searchLayout;
    private ListView contactList;
    private List<Contacts> contacts = new ArrayList<>();
    private List<ContactItemHolder> itemHolders = new ArrayList<>();
    private AddressText addressText;
    private DialMethodPopup contactMenu;
    private WindowToast dialerKeyboard;

    private DialerHandler uiHandler;

    private View contentView;
    private View headerView;
    private LinearLayout dotsLayout;
    private DialPagerAdapter dialPagerAdapter;
    private List<View> pageViews = new ArrayList<View>();
    private int currentPage = 0;
	private int themeColor;
	private boolean compactLayout = false;
	private Vibrator vibrator;
	private TextView hintText;
	private TextView statusText;
	private RotateAnimation rotateAnimation;

	private Bitmap defaultBitmap;
	private Bitmap pressedBitmap;
    private Drawable defaultAvatarDrawable;
    private Drawable iconDrawable;
    private Drawable pressedIconDrawable;
    private Drawable backgroundDrawable;
	private Dialog dialog;

    public static final String LOCK_ADDRESS_TEXT_KEY = "lock_addresstext";

    private class SearchContactAdapter extends BaseAdapter {

        private TextView nameText ,numberText,locationText;
        private ImageView avatarView;
        private ContactItemHolder holder;

        @Override
        public int getCount() {
            // String literals are interned, so every block in the process that synchronizes on
            // "SearchContacts" shares this one lock. That includes getView and DialerThread's T9
            // parse.
            synchronized ("SearchContacts") {
				return contacts.size();
			}
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The row is built under the same lock as getCount, so the contact search parse in
            // DialerThread cannot run while a row is being filled.
            synchronized ("SearchContacts") {
				if (convertView == null) {
					convertView = View.inflate(hostActivity, R.layout.listview_searchcontact_item, null);
					nameText = (TextView) convertView.findViewById(R.id.mtv_name);
					numberText = (TextView) convertView.findViewById(R.id.mtv_number);
					locationText = (TextView) convertView.findViewById(R.id.mtv_guishudi);
					avatarView = (ImageView) convertView.findViewById(R.id.iv_detail);
					holder = new ContactItemHolder();
					holder.titleText = nameText;
					holder.subtitleText = numberText;
					holder.avatarView = avatarView;
					holder.detailText = locationText;
					convertView.setTag(holder);
					// Each newly inflated row's holder is kept, so the list grows by one per
					// inflated row, not per bind.
					itemHolders.add(holder);
					ApiUtil.setViewBackground(convertView, UiStyleUtils.createPressedRoundSelector(Color.WHITE, 0x11000000, 0));
				} else {
					holder = (ContactItemHolder) convertView.getTag();
				}

				// The list may have shrunk since the ListView asked for this position.
				// Out-of-range rows keep their old content and only get the text sizes below.
				if (position < contacts.size()) {
					final Contacts contact = contacts.get(position);
					final String number = contact.getPhoneNumber();
					final String contactName = contact.getName();
					SpannableStringBuilder builder = new SpannableStringBuilder();
					switch (contact.getSearchByType()) {
						case SearchByName:
							Spanned ssb = ViewUtil.getTextHighlight(contactName, contact.getMatchPositions(), themeColor);
							holder.titleText.setText(ssb);
							// Name match: the name is highlighted at the match positions. The null
							// keyword makes the lookup task show the formatted number without a
							// highlight.
							new AddressLookupTask(null, holder.detailText, holder.subtitleText, number).execute();
							break;
						case SearchByPhoneNumber:
							StringBuilder mk = contact.getMatchKeywords();
							String matchingKeyword = mk.toString();
							ssb = ViewUtil.getTextHighlight(number, matchingKeyword, themeColor);
							holder.titleText.setText(contactName);
							// Number match: the name is plain, and the lookup task highlights the
							// matched digits once the formatted number is known.
							new AddressLookupTask(matchingKeyword, holder.detailText, holder.subtitleText, number).execute();
							break;
					}

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDialerVisible(false);

                            // Until a first launch has succeeded, a tap goes to the entry screen
                            // instead of dialing.
                            if (!AppPreferences.getInstance().getBooleanWithDefault("first_launch_suceeded_once_key")) {
                                getActivity().startActivity(new Intent(getActivity(), EntryActivity.class));
                                getActivity().overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                            } else {

                                // Domestic numbers with direct dial enabled are called straight
                                // away. In extended mode, they are called only after the notice
                                // dialog is confirmed, until the notice preference is set. All
                                // other numbers open the dial-method popup.
                                if (!StringMatcher.isInternationalNumber(number) && com.obvetro.mythcall.utils.FeatureFlags.isDirectDialEnabled()) {
                                    if (!(Boolean) SharedPrefsHelper.get(getActivity(), com.obvetro.mythcall.utils.PrefKeys.NOTICE.KEY, Boolean.FALSE) && com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) {
                                        new CallNationalDialog(getActivity(), new CallNationalDialog.OnOkListener() {
                                            @Override
                                            public void onOk() {
                                                dialNumber(getActivity(), number);
                                            }
                                        }).show();
                                    } else {
                                        dialNumber(getActivity(), number);
                                    }

                                } else {
                                    // The popup is created once with the first number and reused,
                                    // with the current number passed on each show.
                                    if (contactMenu == null) {
                                        contactMenu = new DialMethodPopup(hostActivity, number, themeColor);
                                    }
                                    contactMenu.show(v, number);
                                }

                            }

                        }
					});

					holder.avatarView.setImageBitmap(defaultBitmap);
					holder.avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The detail screen opens only after the T9 contacts have loaded;
							// otherwise the tap does nothing.
							synchronized ("t9ContactsLoaded") {
								if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
									Intent intent = new Intent(hostActivity, ActivityContactDetail.class);
									int themeColor = ActivityDialer.this.themeColor;
									String contactId = String.valueOf(ContactsHelper.getInstance().getContactId(contactName, number));
									Bundle b = new Bundle();
									b.putString(BroadcastKeys.EXTRA_CONTACT_ID, contactId);
									b.putInt(BroadcastKeys.EXTRA_CONTACT_COLOR, themeColor);
									b.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER, number);
									intent.putExtras(b);
									startActivity(intent);
								}
							}
						}
					});
                }

                // Compact layout uses 14/10/10 sp for name/number/location instead of 16/12/12.
                holder.titleText.setTextSize(compactLayout ? 14 : 16);
                holder.subtitleText.setTextSize(compactLayout ? 10 : 12);
                holder.detailText.setTextSize(compactLayout ? 10 : 12);
            }
            return convertView;
        }
    }

    private class ContactItemHolder {
        private TextView titleText, subtitleText, detailText;
        private ImageView avatarView;
    }

    // Looks up the number's location and formatted form and shows them in the given views
    public class AddressLookupTask extends AsyncTask<Void, Void, Map<String, String>> {
        private TextView locationView;
        private TextView localView;
        private String keyword, number, suffix;
        private boolean showSuffix, highlight, withBrackets = true;
        private AddressText addressInput = null;

        /**
         * Suffix form: shows the formatted number followed by the suffix, and dismisses the dialer
         * keyboard if it is showing.
         */
        public AddressLookupTask(TextView localView, TextView locationView, String number, String suffix) {
            super();
            this.localView = localView;
            this.number = number;
            this.locationView = locationView;
            this.suffix = suffix;
            showSuffix = true;
            highlight = false;
        }

        /**
         * Highlight form: shows the formatted number with the keyword highlighted. Note the
         * argument order differs from the other constructors.
         */
        public AddressLookupTask(String keyword, TextView localView, TextView locationView, String number) {
            super();
            this.localView = localView;
            this.number = number;
            this.locationView = locationView;
            this.keyword = keyword;
            showSuffix = false;
            highlight = true;
        }

        /**
         * Input form: writes the location without brackets and may rewrite the input field with
         * the formatted number.
         */
        public AddressLookupTask(TextView localView, AddressText addressText, String number) {
            super();
            this.localView = localView;
            this.number = number;
            this.withBrackets = false;
            this.addressInput = addressText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Map<String, String> addressResponse = new HashMap<String, String>();
            return ApiClient.getErrorHelper().parseHeaders(number);
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // The result can arrive after the fragment is detached, when getString and view
            // updates must not run.
            if (ApiUtil.isFragmentUnusable(ActivityDialer.this)) {
                return;
            }
            if (showSuffix && dialerKeyboard != null && dialerKeyboard.isShowing()) {
                dialerKeyboard.dismiss();
            }
            if (localView != null) {
                String local;
                // A missing or empty "local" value both show the unknown-location text.
                if (map.containsKey("local")) {
                    local = map.get("local");
                    if (local.equals("")) {
                        local = getString(R.string.unknown_local);
                    }
                } else {
                    local = getString(R.string.unknown_local);
                }

                if (addressInput != null) {
                    // For the input field, those three words are stripped from the location unless
                    // it already contains the R.string.china text.
                    if ((local.contains("联通") || local.contains("电信") || local.contains("移动")) && !local.contains(getString(R.string.china))) {
                        local = local.replace("联通", "").replace("电信", "").replace("移动", "");
                    }
                }

                if (withBrackets) {
                    localView.setText("[" + local + "]");
                } else {
                    localView.setText(local);
                }
            }

            final String formattedNumber = map.get("formattedNumber");
            if (showSuffix) {
                if (TextUtils.isEmpty(suffix)) {
                    locationView.setText(formattedNumber);
                } else {
                    locationView.setText(formattedNumber + " " + suffix);
                }
            }
            if (highlight) {
                if (TextUtils.isEmpty(keyword)) {
                    locationView.setText(formattedNumber);
                } else {
                    Spanned ssb = ViewUtil.getTextHighlight(formattedNumber, keyword, themeColor);
                    locationView.setText(ssb);
                }
            }

            // Held while the input field is rewritten; any code synchronizing on this constant or
            // the same literal shares the lock.
            synchronized (LOCK_ADDRESS_TEXT_KEY) {
                if (addressInput != null) {
                    String currentInput = addressInput.getText().toString();
                    // The formatted number is applied only if the input still holds the same
                    // digits as the looked-up number. If the user typed more during the lookup,
                    // the result is dropped.
                    if (StringMatcher.removeSpacesAndDashes(currentInput).equals(StringMatcher.removeSpacesAndDashes(number))
                            && !currentInput.equals(formattedNumber)) {
                        // The cursor index is taken before setText, which moves the cursor, and is
                        // then restored.
                        int index = StringMatcher.adjustCursorForDashes(formattedNumber, addressInput);
                        addressInput.setText(formattedNumber);
                        addressInput.setSelection(index);
                    }
                }
            }
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Positions run up to Integer.MAX_VALUE in extended mode, so they are wrapped onto the
            // dots. For example, with 3 pages, position 7 selects dot 1, and currentPage stores 1.
            dotsLayout.getChildAt((currentPage)).setPressed((false));
            dotsLayout.getChildAt((position % pageViews.size())).setPressed(true);
            currentPage = position % pageViews.size();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    private static class CallLogViewHolder {
        private TextView nameText, numberText, localView, durationView, dateText, badgeText, actionText;
        private TextView messageView, callText, deleteView, detailText;
        private ImageView avatar, avatarView;
        private HorizontalScrollView friendPanel;
    }

    public class DefaultBounceInterpolator extends android.view.animation.BounceInterpolator {
	}

	public class IdleTimerTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Calls performClick on release so click handling and accessibility still fire even
			// though this listener sees the touch first.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			int action = event.getAction();
			switch (action) {
				// Touching cancels the pending idle message 2; releasing schedules it 8000 ms
				// later, but only if none is pending.
				case MotionEvent.ACTION_DOWN:
					if (uiHandler.hasMessages(2)) {
						uiHandler.removeMessages(2);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!uiHandler.hasMessages(2)) {
						uiHandler.removeMessages(2);
						uiHandler.sendEmptyMessageDelayed(2, 8000);
					}
                    break;
            }
            // Returning false lets the view handle the touch as usual.
            return false;
        }
    }

    private class DialPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Extended mode makes the pager effectively endless, and positions are wrapped by
            // modulo below. Otherwise there is a single page.
            if (com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) return Integer.MAX_VALUE;
            else                                      return 1;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) { //销毁Item
            ((ViewPager) container).removeView(pageViews.get(position % pageViews.size()));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) { //实例化Item
            if (!com.obvetro.mythcall.utils.FeatureFlags.isExtendedMode()) {
                ((ViewPager) container).addView(pageViews.get(pageViews.size() - 1 ));
                return pageViews.get(pageViews.size() - 1 );
            } else {
                ((ViewPager) container).addView(pageViews.get(position % pageViews.size()));
                return pageViews.get(position % pageViews.size());
            }
        }
    }

    private class DialerThread extends Thread {

        private String keyword;

        public DialerThread(String kw) {
            keyword = kw;
        }

        @Override
        public void run() {
            // Only the parse runs under the lock. The posted list copy runs later on the UI
            // thread, outside it.
            super.run();
            synchronized ("SearchContacts") {
                ContactsHelper.getInstance().parseT9InputSearchContacts(keyword, hostActivity);
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter list is rebuilt from clones, so it never shares Contacts
                        // objects with the helper's search list. A failed clone leaves the list
                        // partly filled.
                        contacts.clear();
                        try {
                            for (int i = 0; i < ContactsHelper.getInstance().mSearchContacts.size(); i++) {
                                Contacts contact = ContactsHelper.getInstance().mSearchContacts.get(i);
                                if (contact != null) {
                                    contacts.add((Contacts) contact.clone());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        synchronized ("oninputnumberchanged") {
                            // The list is refreshed only while the input has digits after removing
                            // spaces and dashes, so a late result after clearing the input is not
                            // shown.
                            if (!TextUtils.isEmpty(StringMatcher.removeSpacesAndDashes(addressText.getText().toString()))) {
                                updateContactView();
                            }
                        }
                    }
                });
            }
        }
    }

    private class DialerActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "ReceiverFromInCallActivity")) {
                // Aborting stops lower-priority receivers of this ordered broadcast from also
                // handling the call-finished event.
                abortBroadcast();
                String duration = intent.getStringExtra("duration");
                String info = intent.getStringExtra("hint");
                boolean listen = intent.getBooleanExtra("key_is_record", false);
                finishCallWithWarning(hostActivity, duration, info, listen);
                loadCallLogs();
                new Thread() {
                    @Override
                    public void run() {
                        // The reload flag is set before the reload, which runs off the UI thread.
                        AppPreferences.getInstance().setBooleanObject("should_reload_balance", Boolean.TRUE);
                        ActivityLauncher.reloadBalance(hostActivity);
                    }
                }.start();
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "ShowUserNote")) {
                showAnnouncement();
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "UpdateTouTiao")) {
                uiHandler.sendEmptyMessage(5);
            } else if (action.equals("com.obvetro.mythcall.ui.ActivityDialer." + "CALL_LOG_CHANGED")) {
                loadCallLogs();
            }
        }
    }

    private class PhoneStateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Call-state changes are handled only when none of these three screens has a live
			// instance.
			if (ActivityContactDetail.getInstance() == null && SearchContactActivity.getInstance() == null && SearchCalllogActivity.getInstance() == null) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						uiHandler.obtainMessage().what = 0;
						// Any pending message 0 is removed first, so repeated idle states collapse
						// into one message 500 ms after the last.
						uiHandler.removeMessages(0);
						uiHandler.sendEmptyMessageDelayed(0, 500);

						uiHandler.obtainMessage().what = 1;
						uiHandler.sendEmptyMessage(1);
					} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						synchronized ("From_Callback") {
							if (AppPreferences.getInstance().isVibrateAfterAnswer()) {
								if (AppPreferences.getInstance().getBooleanWithDefault("From_Callback")) {
									long[] pattern = {200, 200, 300, 300, 1000};
									// The pattern alternates off/on starting with off: wait 200,
									// vibrate 200, wait 300, vibrate 300, wait 1000. -1 plays it
									// once.
									vibrator.vibrate(pattern, -1);
								}
								// The callback flag is cleared on every off-hook while the vibrate
								// setting is on, so one callback vibrates at most once.
								AppPreferences.getInstance().setBooleanObject("From_Callback", Boolean.FALSE);
							}
						}
				}
			}
		}
	}

	private class AuthorityClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(hostActivity, AuthoritySettersActivity.class);
			intent.putExtra("type", 0);
			// Request code 1 identifies this settings screen's result; type 0 is passed through
			// unchanged.
			startActivityForResult(intent, 1);
		}
	}
}
