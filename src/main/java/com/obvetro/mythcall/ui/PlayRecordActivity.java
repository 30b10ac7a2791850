/*
 * Shows a list of saved call recordings, plays them through one shared MediaPlayer, and lets the
 * user delete a recording or export it by email. LoadRecordsThread reads the rows from
 * CallDatabase and only then creates the RecordAdapter. Each row's toggle calls setPlaybackState,
 * which tracks the loaded file in playingPath. Whenever playback completes or a load fails,
 * playingPath is reset and the list is redrawn, so getView unchecks every row whose path differs.
 * Export shows a loading dialog, refreshes parameters and balance on a worker thread, and then
 * posts the row's data to the static sharedHandler. That handler compares VIP levels and either
 * sends an email with the file or shows an upgrade prompt.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PlayRecordActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Key for the bitmap in BitmapCache. When the bitmap is present and not recycled, onCreate
	 * uses it as the parent background, and onDestroy evicts it.
	 */
	public static final String SCREEN_SHOT_CACHE_KEY = "WEAK_BM_" + "SCREEN_SHOOT";
	private LinearLayout closeLayout;
	private ImageView closeIcon;
	private LinearLayout backLayout;
	private MediaPlayer mediaPlayer;
	/**
	 * Path of the file loaded in mediaPlayer, or "" when none is loaded. getView unchecks the
	 * toggle of every row whose path differs from this value.
	 */
	private String playingPath = "";
	private int themeColor;
	private RelativeLayout parentLayout;
	private ListView recordListView;
	/**
	 * Set from UiStyleUtils.isHighDensity; when true, the smaller of each pair of text sizes is
	 * used, for example 14 instead of 16 for the number.
	 */
	private boolean isSmallScreen = false;
	private TextView titleView;
	/**
	 * Static and created lazily by the first getView call, then shared by every row's export
	 * button. Clearing it in onDestroy makes older handler instances drop their pending messages.
	 */
	private static Handler sharedHandler;
	private CallDatabase recordDatabase;
	/**
	 * Replaced as a whole by LoadRecordsThread, and afterwards read by position from the adapter
	 * and the click listeners. Removing an entry shifts the positions of all later rows.
	 */
	private List<ContentValues> records = new ArrayList<ContentValues>();
	private RecordAdapter recordAdapter;
	private TextView emptyView;
	private WarningDialog warningDialog;
	private static final int DEFAULT_FLAG = 0;
	/**
	 * Used as the context of the upgrade prompt built inside sharedHandler.
	 */
	private static PlayRecordActivity instance;
	/**
	 * Created on the first export click and reused for later clicks. sharedHandler dismisses it
	 * when the export data arrives.
	 */
	private static LoadingDialog Dialog; 

	/**
	 * Builds a toggle background from two tinted resources: checked shows drawableCheck and every
	 * other state shows drawableUnCheck. The empty state set matches anything, and
	 * StateListDrawable picks the first matching entry, so the unchecked entry must be added last.
	 */
	public static StateListDrawable createToggleDrawable(Activity context,
			int drawableCheck, int drawableUnCheck, int color) {
		StateListDrawable selector = new StateListDrawable();
		Bitmap checkedButton = UiStyleUtils.tintResourceBitmap(context,
				drawableCheck, color);
		Bitmap uncheckedButton = UiStyleUtils.tintResourceBitmap(context,
				drawableUnCheck, color);
		BitmapDrawable firstDrawable = new BitmapDrawable(checkedButton);
		BitmapDrawable secondDrawable = new BitmapDrawable(uncheckedButton);
		selector.addState(new int[] { android.R.attr.state_checked },
				firstDrawable);
		selector.addState(new int[] {}, secondDrawable);
		return selector;

	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById. The list's item
	 * click listener also reads it to reach the toggle.
	 */
	private class ViewHolder {
		private TextView numberView;
		private TextView localView;
		private TextView durationView;
		private TextView dateView;
		private TextView timeView;
		private ToggleButton switchView;
		private ImageView exportIconView;
		private RelativeLayout exportLayout;
	}

	private class RecordAdapter extends BaseAdapter {

		public RecordAdapter() {

		}

		@Override
		public int getCount() {

			// Counts records directly, so it is correct only because the adapter is attached after
			// LoadRecordsThread has assigned the list.
			return records.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {

			// A fresh holder is allocated on every call, but on a recycled row it is replaced by
			// the one stored in the tag.
			ViewHolder holder = new ViewHolder();
			View view = convertView;
			if (convertView == null) {
				view = View.inflate(PlayRecordActivity.this,
						R.layout.listview_single_record, null);
				holder.numberView = (TextView) view.findViewById(R.id.tv_number);
				holder.localView = (TextView) view.findViewById(R.id.tv_local);
				holder.durationView = (TextView) view
						.findViewById(R.id.tv_duration);
				holder.dateView = (TextView) view.findViewById(R.id.tv_MMdd);
				holder.timeView = (TextView) view.findViewById(R.id.tv_HHmm);
				holder.switchView = (ToggleButton) view
						.findViewById(R.id.tb_switch);
				holder.exportIconView = (ImageView) view
						.findViewById(R.id.iv_export);
				holder.exportLayout=(RelativeLayout) view.findViewById(R.id.rl_export);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues record = records.get(position);
			String number = record.getAsString("number");

			holder.numberView.setText(number);
			// The tag lets LocalLookupTask detect that this recycled row has moved to another
			// number before its lookup finished.
			holder.localView.setTag(number);
			new LocalLookupTask(holder.localView, number, true)
					.execute();
			String startString = record.getAsString("startTime");
			String endString = record.getAsString("endTime");
			
			Date start = new Date();
			Date end = new Date();
			// Times are stored in one of two forms: "new" followed by epoch milliseconds, or text
			// in yyyyMMddHHmmss. If a parse throws, that value keeps the time of its Date()
			// creation above, so the duration can come out near zero.
			if (startString.startsWith("new")) {
				startString = startString.replace("new", "");
				endString = endString.replace("new", "");
				start = new Date(Long.valueOf(startString));
				end = new Date(Long.valueOf(endString));
			} else {
				DateFormat fileDateFormat = StringMatcher
						.newDateFormat("yyyyMMddHHmmss");

				try {
					start = fileDateFormat.parse(startString);
					end = fileDateFormat.parse(endString);
				} catch (ParseException e1) {

					e1.printStackTrace();
				}
			}
			// Final copy so the export click handler can format the start time later.
			final Date callStart= start;
			String duration = formatDuration(start,  end);
			holder.durationView.setText(duration);

			String months = StringMatcher.newDateFormat("MM/dd").format(callStart);
			holder.dateView.setText(months);
			String timeString = StringMatcher.newDateFormat("HH:mm").format(callStart);
			holder.timeView.setText(timeString);
			// Shared by the toggle tint and the pressed row background below.
			int highLightColor = UiStyleUtils.brightenColor(themeColor, 10);
			holder.switchView
					.setBackgroundDrawable(PlayRecordActivity
							.createToggleDrawable(PlayRecordActivity.this,
									R.drawable.playrecord_pause,
									R.drawable.playrecord_play, highLightColor));
			String path = record.getAsString("path");
			// The listener is removed before setChecked(false). Otherwise unchecking a recycled
			// row would call setPlaybackState for its old position and pause the file another row
			// is playing.
			holder.switchView.setOnCheckedChangeListener(null);
			// Rows that match playingPath keep their current checked state.
			if (!path.equals(playingPath)) {
				holder.switchView.setChecked(false);
			}
			holder.switchView
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							setPlaybackState(position, arg1);

						}
					});
			// Created here on the UI thread, so handleMessage runs on the main looper and may
			// touch views and dialogs.
			if (null == sharedHandler) {
				sharedHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Drops messages sent to a handler that is no longer the current
						// sharedHandler, for example after onDestroy cleared it.
						if (this != sharedHandler) {
							return;
						}
						Dialog.dismiss();
						Bundle bundle = msg.getData();
						String path = bundle.getString("path");

						String time = bundle.getString("time");
						String distance = bundle.getString("distanceStr");
						String number = bundle.getString("number");
						Map<String, Object> params = FileStore.loadSysParams(PlayRecordActivity.this);
						ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(PlayRecordActivity.this);
						
							// Export gate: the minimum level must be stored as an Integer, and the
							// VIP level is parsed from text. With a minimum of 2, a VIP level of 3
							// sends the email and a level of 1 shows the prompt.
							int level = (Integer) params.get("RECORD_EXPORT_MIN_VIP_LEVEL");
							int vipLevel = Integer.valueOf(balanceInfo.getVipLevel());
							if (vipLevel >= level) {
							File attachFile = new File(path); 
							String fileName=attachFile.getName();
							String phoneNumber =AppPreferences.getInstance()
									.getPhoneNumber(); String fileSize = Formatter.formatFileSize(PlayRecordActivity.this, attachFile.length());
							// The email body and subject are filled from string resources with the
							// user's phone number, start time, duration, called number, file size
							// and file name.
							String content=PlayRecordActivity.this.getString(R.string.playrecord_email_content, phoneNumber,time,distance,number,fileSize);
							String title=PlayRecordActivity.this.getString(R.string.playrecord_email_subject,phoneNumber,fileName);
							PermissionUtils.sendEmailWithAttachment(PlayRecordActivity.this, attachFile, content, title, null);
			
							} else {
							try {
								String closeString = PlayRecordActivity.this.getResources().getString(R.string.close);
								// Stays empty unless the parameter exists and is non-empty; it
								// becomes the extra text in export_record_hint.
								String addInfoString = "";
								
								if (params.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
									addInfoString = (String) params.get("PROMPT_RECHARGE_ADD_INFO");
									if (TextUtils.isEmpty(addInfoString))
									addInfoString = "";
								}	
								String improveString = PlayRecordActivity.this.getResources().getString(R.string.improve_level);
								String contentString = PlayRecordActivity.this.getResources().getString(R.string.export_record_hint, String.valueOf(level),
										addInfoString);
								String titleString=PlayRecordActivity.this.getResources().getString(R.string.hint);
								// The delete dialog pairs the fourth and fifth labels with its ok
								// and cancel listeners. Here the cancel listener therefore belongs
								// to the improve_level button, which opens FinalActivity.
								WarningDialog warningDialog = new WarningDialog(
										instance, titleString, contentString, closeString, improveString, true, true, true, 260, themeColor, true, true);
								
								warningDialog.show();
								warningDialog
										.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
											
											@Override
											public void onClickCancelBtn() {
												Intent intent = new Intent(PlayRecordActivity.this,FinalActivity.class);
												startActivity(intent);	
												
											}
										});
									

							

							} catch (Exception e) {

								e.printStackTrace();

							}
						
						}

					}

				};

			}
			Bitmap exportBitmap = UiStyleUtils.tintResourceBitmap(
					PlayRecordActivity.this, R.drawable.dialer_shortcut,
					themeColor);
			holder.exportIconView.setImageBitmap(exportBitmap);
	
					
			holder.exportLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				
				public void onClick(View v) {
					try{
					
					// The dialog is built once with the current base color and reused on later
					// clicks.
					if(Dialog==null){
					int color = UiStyleUtils.getCurrentBaseColor(PlayRecordActivity.this);
					Dialog = new LoadingDialog(PlayRecordActivity.this,
					color, true, true); 
					}
					Dialog.show();
					// The handler is captured before the thread starts, so the worker posts to the
					// handler current at click time. If the activity is destroyed meanwhile, the
					// stale check in handleMessage discards the message.
					final Handler handler = sharedHandler;
					new Thread(){
						@Override
						public void run(){
							//重新加载参数  余额信息  等级信息 
							ActivityLauncher.reloadSystemParams(PlayRecordActivity.this);
							// The three reloads run in order before the bundle is posted, so the
							// handler's FileStore reads happen only after all of them return.
							ActivityLauncher.reloadBalance(PlayRecordActivity.this);
							ActivityLauncher.reloadVipLevels(PlayRecordActivity.this);
							Bundle bundle=new Bundle();
							DateFormat fileTimeFormat = StringMatcher
									.newDateFormat("yyyy-MM-dd HH:mm:ss");
							String time = fileTimeFormat
									.format(callStart);
							bundle.putString("path", path);
							bundle.putString("time", time);
							// Under the key "distanceStr" the bundle carries the formatted call
							// duration, not a distance.
							bundle.putString("distanceStr", duration);
							bundle.putString("number", number);
							Message message=handler.obtainMessage();
							message.setData(bundle);
							message.what=DEFAULT_FLAG;
							handler.sendMessage(message);
						}
					}.start();
					}catch(Exception e){
						e.printStackTrace();
					}
					
					
				}
			});
			
			
			
			
			// Rows are white normally and use the highlight color while pressed, with no corner
			// rounding.
			StateListDrawable selector = UiStyleUtils.createPressedRoundSelector(
					getResources().getColor(R.color.White), highLightColor, 0);
			ApiUtil.setViewBackground(view,selector);
			// Text sizes are reapplied on every bind because recycled rows keep their earlier
			// settings.
			holder.numberView.setTextSize(isSmallScreen ? 14 : 16);
			holder.localView.setTextSize(isSmallScreen ? 10 : 12);
			holder.durationView.setTextSize(isSmallScreen ? 10 : 12);
			holder.dateView.setTextSize(isSmallScreen ? 10 : 12);
			holder.timeView.setTextSize(isSmallScreen ? 10 : 12);
			return view;
		}
	}

	/**
	 * Plays, resumes or pauses the recording at position. For a new path it records playingPath,
	 * resets the player, and prepares the file asynchronously; the onPrepared listener then starts
	 * it. For the path already loaded it resumes with start(). A missing file is reported with a
	 * toast and removed from both the database and the list.
	 */
	private void setPlaybackState(int position, boolean play) {
		ContentValues record = records.get(position);
		String path = record.getAsString("path");
		try {
			File recordFile = new File(path);

			if (recordFile.exists()) {
				if (play) {
					if (!path.equals(playingPath)) {
						playingPath = path;
						if (mediaPlayer.isPlaying()) {
							// playingPath already points to the new file, so this redraw unchecks
							// the row that was playing.
							recordAdapter.notifyDataSetChanged();
						}
						mediaPlayer.reset();
						mediaPlayer.setDataSource(path);
						// Returns immediately; playback begins only when onPrepared calls start().
						mediaPlayer.prepareAsync();

					} else {
						mediaPlayer.start();
					}
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
			} else {
				WarningDialog.showToastWithAnim(PlayRecordActivity.this,
						getString(R.string.file_not_exist_may_be_deleted),
						R.style.ToastAnim, Toast.LENGTH_LONG);
				// A missing file is removed from the database and from the list, which shifts the
				// positions of later rows.
				recordDatabase.deleteRecord(record);
				records.remove(record);
				recordAdapter.notifyDataSetChanged();
			}
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalStateException e) {

			e.printStackTrace();
		} catch (IOException e) {
			// If setDataSource fails, playingPath is cleared and the list redrawn so the toggle
			// that was just checked is unchecked.
			playingPath = "";
			recordAdapter.notifyDataSetChanged();

			e.printStackTrace();
		}
	}

	/**
	 * Converts the gap between the two times to whole seconds and shows only the two largest
	 * units. For example, 3725 s gives 1 hour 2 minutes (3725/3600 = 1, 125/60 = 2), and 90061 s
	 * gives 1 day 1 hour. A negative gap falls through to the seconds branch.
	 */
	private String formatDuration(Date start, Date end) {
		long difference = (end.getTime() - start.getTime()) / 1000;
		String durationString = "";
		if (difference >= 86400) {
			int day = (int) (difference / 86400);
			int hour = (int) (difference % 86400 / 3600);
			durationString = day + getString(R.string.playrecord_day) + hour
					+ getString(R.string.playrecord_hour);
		} else {
			if (difference >= 3600) {
				int hour = (int) (difference / 3600);
				int minute = (int) (difference % 3600 / 60);
				durationString = hour + getString(R.string.playrecord_hour)
						+ minute + getString(R.string.playrecord_minute);
			} else {
				if (difference >= 60) {
					int minute = (int) (difference / 60);
					int second = (int) (difference % 60);
					durationString = minute + getString(R.string.playrecord_minute)
							+ second + getString(R.string.playrecord_second);
				} else {
					durationString = difference
							+ getString(R.string.playrecord_second);
				}
			}
		}
		return durationString;
	}
	/**
	 * Looks up the location text for a number off the UI thread and writes it into a row's
	 * location view.
	 */
	private class LocalLookupTask extends
			AsyncTask<Void, Void, String> {
		private TextView textView;
		private String number;
		private boolean showBrackets;

		public LocalLookupTask(TextView textView, String number,
				boolean showBrackets) {

			super();
			this.textView = textView;
			this.number = number;
			this.showBrackets = showBrackets;
		}

		@Override
		protected String doInBackground(Void... params) {
			Map<String, String> result;
			String local = "";
			// The lookup runs only for a visible view; otherwise "" is returned and the view shows
			// unknown_local.
			if (null != textView && textView.getVisibility() == View.VISIBLE) {
				result = ApiClient.getErrorHelper().parseHeaders(number);
				local = result.get("local");
			}
			return local;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The row was rebound to another number while the lookup ran, so the result is
			// discarded.
			if (null != textView && !TextUtils.equals(number, (CharSequence) textView.getTag())) {
				return;
			}

			if (null != textView && !TextUtils.isEmpty(result)) {
				// All spaces are removed, so " A B " becomes "AB" and is shown as "[AB]" when
				// showBrackets is set. A result made only of spaces leaves the view blank.
				result = result.replace(" ", "");
				if (result.equals("")) {
					textView.setText("");
				} else {
					if (showBrackets) {
						textView.setText("[" + result + "]");
					} else {
						textView.setText(result);
					}
				}

			} else {
				// Reached for a null or empty result.
				textView.setText(getString(R.string.unknown_local));
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back: {
			onBackPressed();
		}
			break;
		// Close returns RESULT_OK to the caller, while back goes through the normal back handling.
		case R.id.ll_close: {
			setResult(RESULT_OK);
			finish();
		}
			break;
		default: {
		}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_record);
		// Published for the upgrade prompt built inside sharedHandler.
		instance=this;
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		isSmallScreen = UiStyleUtils.isHighDensity(this);
		parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);

		Bitmap bitmap = (Bitmap) BitmapCache.getInstance().get(
				SCREEN_SHOT_CACHE_KEY);
		// The cached bitmap may already be recycled elsewhere, so it is checked before being
		// wrapped.
		if (bitmap != null && !bitmap.isRecycled()) {
			SafeBitmapDrawable background = new SafeBitmapDrawable(
					getResources(), bitmap);
			ApiUtil.setViewBackground(parentLayout, background);
		}
		titleView = (TextView) findViewById(R.id.tv_title);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_title);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setTextSize(isSmallScreen ? 16 : 18);
		// With statusBarSkipped the title is black on the status_bg color; otherwise it is white
		// on the theme color.
		if (UiStyleUtils.statusBarSkipped) {
			titleView.setTextColor(Color.BLACK);
		} else {
			titleView.setTextColor(Color.WHITE);
		}

		if (UiStyleUtils.statusBarSkipped) {
			layout.setBackgroundColor(ApiUtil.getAppColor(R.color.status_bg));
		} else {
			layout.setBackgroundColor(themeColor);
		}
		// The title bar is 35dp high when setStatusBarColor returns true and 50dp when it returns
		// false.
		if (UiStyleUtils.setStatusBarColor(PlayRecordActivity.this,
				ApiUtil.getAppColor(R.color.status_bg))) {
			((RelativeLayout.LayoutParams) layout.getLayoutParams()).height = UiStyleUtils
					.dpToPixel(PlayRecordActivity.this, 35);
		} else {
			((RelativeLayout.LayoutParams) layout.getLayoutParams()).height = UiStyleUtils
					.dpToPixel(PlayRecordActivity.this, 50);
		}
		closeIcon = (ImageView) findViewById(R.id.iv_close);
		// close for title
		StateListDrawable closeSelector = UiStyleUtils.createIconSelector(this,
				((UiStyleUtils.statusBarSkipped) ? 0xff545454 : Color.WHITE),
				0xffffff, R.drawable.playrecord_close);

		closeIcon.setImageDrawable(closeSelector);
		closeLayout = (LinearLayout) findViewById(R.id.ll_close);
		closeLayout.setOnClickListener(this);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		((ImageView) findViewById(R.id.iv_back)).setImageDrawable(UiStyleUtils
				.createIconSelector(
						this,
						((UiStyleUtils.statusBarSkipped) ? 0xff545454
								: Color.WHITE), 0xffffff,
						R.drawable.earncallfare_title_back_normal));

		recordDatabase = new CallDatabase(this);
		mediaPlayer = new MediaPlayer();
		// One player instance is reused for every row; setPlaybackState resets it before each new
		// file.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					public void onPrepared(MediaPlayer mp) {
						// Completes the prepareAsync call in setPlaybackState by starting
						// playback.
						mp.start();
					}
				});
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer arg0) {
						// Clears the playing path so the next redraw unchecks the finished row.
						playingPath = "";
						recordAdapter.notifyDataSetChanged();

					}
				});

		recordListView = (ListView) findViewById(R.id.lv_records);
		// Long press asks for confirmation. On OK the entry is removed from the list by position,
		// deleted from the database, and a toast reports whether the delete succeeded.
		recordListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						String title = getResources().getString(
								R.string.confirm);
						String ok = getResources().getString(R.string.ok);
						String cancel = getResources().getString(
								R.string.cancel);
						String content = getResources().getString(
								R.string.confirm_to_clear_this_record);
						warningDialog = new WarningDialog(
								PlayRecordActivity.this, title, content, ok,
								cancel, true, true, true,
								260, themeColor,
								true, true);
						warningDialog
								.setOkListener(new WarningDialog.OnClickOkBtnListener() {

									@Override
									public void onClickOkBtn() {
										ContentValues contentValue = new ContentValues();
										contentValue = records.get(position);
										records.remove(position);
										boolean result = recordDatabase
												.deleteRecord(contentValue);
										recordAdapter.notifyDataSetChanged();
										WarningDialog
												.showToastWithAnim(
														PlayRecordActivity.this,
														result ? getString(R.string.this_record_cleared)
																: getString(R.string.this_record_not_cleared),
														R.style.ToastAnim,
														Toast.LENGTH_LONG);
										warningDialog.dismiss();

									}
								});
						warningDialog
								.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {

									@Override
									public void onClickCancelBtn() {
										warningDialog.dismiss();
									}
								});
						warningDialog.show();

						return true;
					}
				});
		// Tapping a row flips its toggle, and the toggle's listener calls setPlaybackState.
		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				ViewHolder holder = (ViewHolder) arg1.getTag();
				if (holder.switchView.isChecked()) {
					holder.switchView.setChecked(false);
				} else {
					holder.switchView.setChecked(true);
				}
			}
		});
		emptyView = (TextView) findViewById(R.id.tv_empty_content);
		emptyView.setTextSize(isSmallScreen ? 15 : 18);
		// Records load off the UI thread; recordAdapter stays null until the load finishes.
		new LoadRecordsThread().start();

	}

	private class LoadRecordsThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The list is assigned on the worker thread and first read on the UI thread inside the
			// posted runnable.
			records = recordDatabase.getRecords();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (records.size() > 0) {
						emptyView.setVisibility(View.GONE);
						recordListView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						recordListView.setVisibility(View.GONE);
					}
					// The adapter is created only after records is set, so getCount sees the
					// loaded rows.
					recordAdapter = new RecordAdapter();
					recordListView.setAdapter(recordAdapter);
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view drops the cached bitmap before the cache entry is evicted.
		ApiUtil.setViewBackground(parentLayout,null);
		BitmapCache.getInstance().evict(SCREEN_SHOT_CACHE_KEY);
		if (null != mediaPlayer) {
			// The player is stopped and released, then set to null so the field check above is
			// skipped on any later call.
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The static dialog, handler and instance are cleared so they do not keep this destroyed
		// activity reachable.
		if(Dialog !=null){
			Dialog=null;
		}
		sharedHandler = null;
		instance=null;

	}



	
	}
