/*
 * Shows a paged history of reward records for the stored phone number: activity and minute
 * records, or score (gold coin) records, chosen by the "title" intent extra. onCreate opens a
 * loading dialog and starts a background fetcher thread. The fetcher calls ApiClient, parses the
 * JSON reply into maps and posts one Message to the handler. On the UI thread the handler appends
 * a page to the shared records list, closes the dialog and creates or refreshes the adapter. The
 * adapter draws row 0 as a header and the records below it, and it starts the next page's fetch
 * when a row near the end is bound, using the last record's hisId.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GainRecordActivity extends BaseActivity implements OnClickListener {
	private LinearLayout back;
	private ListView lvRecords;
	/**
	 * Shared between the handler, which appends each fetched page, and the adapter, which reads it
	 * by position. Record i is shown at list row i+1 because row 0 is the header. The list is
	 * never cleared, so pages build up in the order they arrive.
	 */
	private List<Map<String, Object>> records = new ArrayList<Map<String,Object>>();
	/**
	 * Shown once in onCreate and dismissed by every message the handler handles. Later page loads
	 * do not show it again, so dismiss only has visible effect for the first page.
	 */
	private LoadingDialog loadingDialog6;
	private RecordAdapter recordAdapter;
	
	/**
	 * Values of Message.what posted by the two fetchers. An OK message carries a List of record
	 * maps in obj, and an ERROR message carries the String to show in a toast.
	 */
	public static final int MSG_ACTIVITY_RECORDS_OK = 0;
	public static final int MSG_ACTIVITY_RECORDS_ERROR = 1;
	public static final int MSG_SCORE_RECORDS_OK = 2;
	public static final int MSG_SCORE_RECORDS_ERROR = 3;
	private TextView tvTitle;
	private RelativeLayout rlTitle;
	private String title;
	private boolean isHdpi = false;
	private int themeColor;
	/**
	 * hisId used by the most recent follow-up page request, or -1 when none is pending. getView
	 * checks it so that binding the trigger row again does not start a second fetch for the same
	 * page. Both error cases reset it so the same page can be requested again.
	 */
	private int requestedStartId = -1;
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it runs
	 * handleMessage on the UI thread. That is the only place where records and the adapter change.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ACTIVITY_RECORDS_ERROR:
				String message = (String) msg.obj;
				WarningDialog.showToastWithAnim(GainRecordActivity.this, message, R.style.ToastAnim, Toast.LENGTH_LONG);
				// Clearing the pending key lets the next bind of the trigger row retry the page
				// that failed.
				requestedStartId = -1;
				loadingDialog6.dismiss();
				break;
			case MSG_ACTIVITY_RECORDS_OK:
				List<Map<String, Object>> tmpRecords = (List<Map<String, Object>>) msg.obj;
				records.addAll(tmpRecords);
				loadingDialog6.dismiss();
				// The adapter, and with it the header row, is created only after the first
				// successful page. If the first request fails, the list stays without an adapter.
				if(recordAdapter == null) {
					recordAdapter = new RecordAdapter(title);
					lvRecords.setAdapter(recordAdapter);
				} else {
					recordAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_SCORE_RECORDS_ERROR:
				String message2 = (String) msg.obj;
				WarningDialog.showToastWithAnim(GainRecordActivity.this, message2, R.style.ToastAnim, Toast.LENGTH_LONG);
				requestedStartId = -1;
				loadingDialog6.dismiss();
				break;
			case MSG_SCORE_RECORDS_OK:
				List<Map<String, Object>> tmpRecords2 = (List<Map<String, Object>>) msg.obj;
				records.addAll(tmpRecords2);
				loadingDialog6.dismiss();
				if(recordAdapter == null) {
					recordAdapter = new RecordAdapter(title);
					lvRecords.setAdapter(recordAdapter);
				} else {
					recordAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gain_record);
		isHdpi = UiStyleUtils.isHighDensity(this);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		// If the status bar colour can be set, the title bar is 35dp high; otherwise it is 50dp.
		boolean isSetStatuBarColor = UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg));
		if (isSetStatuBarColor) {
			LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) rlTitle
					.getLayoutParams();
			titleLp.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams) rlTitle
					.getLayoutParams();
			titleLp.height = UiStyleUtils.dpToPixel(this, 50);
		}
		back = (LinearLayout) findViewById(R.id.ll_back);
		back.setOnClickListener(this);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		lvRecords = (ListView) findViewById(R.id.lv_records);
		loadingDialog6 = new LoadingDialog(this, themeColor, false, true);
		loadingDialog6.show();
		// The title selects both the data source and the row layout. It is compared with three
		// string resources here and again in the adapter, and only these three titles start a
		// fetch.
		title = getIntent().getStringExtra("title");
		tvTitle =  (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		UiStyleUtils.applyTitleBarStyle(this, rlTitle, tvTitle, null, iv_back);
		if (title.equals(getString(R.string.call_fare_achieve_record)) || title.equals(getString(R.string.minute_record))) {
			// Minute records share the call-fare path and its response format. The first page
			// always starts from startId 0, and later pages pass the last hisId received.
			new ActivityRecordFetcher(0, 0).start();
		} else if (title.equals(getString(R.string.score_achieve_record))) {
			new ScoreRecordFetcher(0,0,0).start();
		}
		
	}
	
	/**
	 * Fetches one page of score events on its own thread. Each event becomes a map of ten string
	 * fields, and exactly one MSG_SCORE_RECORDS_* message is posted to the handler.
	 */
	private class ScoreRecordFetcher extends Thread {
		private int startId;
		private int pageOffset;
		private int pageSize;

		public ScoreRecordFetcher(int startId, int pageOffset, int pageSize) {
			this.startId = startId;
			this.pageOffset = pageOffset;
			this.pageSize = pageSize;
		}

		@Override
		public void run() {
			super.run();
			String curPhoneNum = AppPreferences.getInstance().getPhoneNumber();
			// A blocking network call, which is why it runs off the UI thread. An empty or null
			// result is reported as a connection error.
			String result = ApiClient.getErrorHelper().buildQuery(curPhoneNum, startId, pageOffset, pageSize);
			Message message = handler.obtainMessage();
			if (!TextUtils.isEmpty(result)) {
				try {
					String jsonString = result.trim();
					JSONObject jsonobj = new JSONObject(jsonString);
					String resultCode = jsonobj.getString("resultCode");
					String reason = jsonobj.getString("reason");
					// Only resultCode "0" counts as success. Any other code puts the server's
					// reason text into the toast.
					if (resultCode.equals("0")) {
						message.what = MSG_SCORE_RECORDS_OK;
						// This new list shadows the activity's records field. The thread fills its
						// own list and hands it over in the message, so the background thread
						// never writes to the list the adapter reads.
						List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
						JSONArray scoreEventsList = jsonobj.getJSONArray("scoreEventsList");
						int len = scoreEventsList.length();
						for (int i = 0; i < len; i++) {
							JSONObject record = scoreEventsList.getJSONObject(i);
							// getString throws JSONException when a key is missing. One incomplete
							// event therefore fails the whole page with the cannot-resolve
							// message.
							String createTime = record.getString("createTime");
							String eventType = record.getString("eventType");
							String score = record.getString("score");
							String hisId = record.getString("hisId");
							String status = record.getString("status");
							String operatorMemo = record.getString("operatorMemo");
							String goodNameHis = record.getString("goodNameHis");
							String goodValueHis = record.getString("goodValueHis");
							String goodUnitHis = record.getString("goodUnitHis");
							String fromTelNum = record.getString("fromTelNum");
							Map<String, Object> hisMap = new HashMap<String, Object>();
							hisMap.put("createTime", createTime);
							hisMap.put("eventType", eventType);
							hisMap.put("score", score);
							hisMap.put("hisId", hisId);
							hisMap.put("status", status);
							hisMap.put("operatorMemo", operatorMemo);
							hisMap.put("goodNameHis", goodNameHis);
							hisMap.put("goodValueHis", goodValueHis);
							hisMap.put("goodUnitHis", goodUnitHis);
							hisMap.put("fromTelNum", fromTelNum);
							records.add(hisMap);
						}
						message.obj = records;
					} else {
						message.what = MSG_SCORE_RECORDS_ERROR;
						message.obj = reason;
					}
				} catch (JSONException e) {
					message.what = MSG_SCORE_RECORDS_ERROR;
					message.obj = getString(R.string.server_data_cannot_resolve);
					e.printStackTrace();
				}
			} else {
				message.what = MSG_SCORE_RECORDS_ERROR;
				message.obj = getString(R.string.server_connection_error);
			}
			// Each branch above sets what and obj, so every run posts exactly one message.
			handler.sendMessage(message);
		}

	}

	/**
	 * Same flow as ScoreRecordFetcher, but for activity records. It reads activitiesList, builds
	 * eleven fields per record and posts MSG_ACTIVITY_RECORDS_* messages.
	 */
	private class ActivityRecordFetcher extends Thread {
		private int startId;
		private int pageSize;

		public ActivityRecordFetcher(int startId, int pageSize) {
			this.startId = startId;
			this.pageSize = pageSize;
		}

		@Override
		public void run() {
			super.run();
			String curPhoneNum = AppPreferences.getInstance().getPhoneNumber();
			String result = ApiClient.getErrorHelper().fetchPage(curPhoneNum, startId, pageSize);
			Message message = handler.obtainMessage();
			if (!TextUtils.isEmpty(result)) {
				try {
					String jsonString = result.trim();
					JSONObject jsonobj = new JSONObject(jsonString);
					String resultCode = jsonobj.getString("resultCode");
					String reason = jsonobj.getString("reason");
					if (resultCode.equals("0")) {
						message.what = MSG_ACTIVITY_RECORDS_OK;
						List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
						JSONArray activitiesList = jsonobj.getJSONArray("activitiesList");
						int len = activitiesList.length();
						for (int i = 0; i < len; i++) {
							JSONObject record = activitiesList.getJSONObject(i);
							String activityType = record.getString("activityType");
							String createTime = record.getString("createTime");
							String minutes = record.getString("minutes");
							String hisId = record.getString("hisId");
							String status = record.getString("status");
							String operatorMemo = record.getString("operatorMemo");
							String goodNameHis = record.getString("goodNameHis");
							String goodValueHis = record.getString("goodValueHis");
							String goodUnitHis = record.getString("goodUnitHis");
							String goodTypeHis = record.getString("goodTypeHis");
							String relatedTelNum = record.getString("relatedTelNum");
							Map<String, Object> hisMap = new HashMap<String, Object>();
							hisMap.put("activityType", activityType);
							hisMap.put("createTime", createTime);
							hisMap.put("minutes", minutes);
							hisMap.put("hisId", hisId);
							hisMap.put("status", status);
							hisMap.put("operatorMemo", operatorMemo);
							hisMap.put("goodNameHis", goodNameHis);
							hisMap.put("goodValueHis", goodValueHis);
							hisMap.put("goodUnitHis", goodUnitHis);
							hisMap.put("goodTypeHis", goodTypeHis);
							hisMap.put("relatedTelNum", relatedTelNum);
							// A record is dropped only when both conditions hold: activityType is
							// "12" and the goods name contains the gold-coin string. A type "12"
							// record whose goods name lacks that string is kept, and so is any
							// other type.
							if (!activityType.equals("12") || !goodNameHis.contains(getString(R.string.gold_coin))) {
								records.add(hisMap);
							}
							
						}
						// The page sent may be shorter than the server page because of the filter
						// above. The paging trigger in getView counts only the kept records.
						message.obj = records;
					} else {
						message.what = MSG_ACTIVITY_RECORDS_ERROR;
						message.obj = reason;
					}
				} catch (JSONException e) {
					message.what = MSG_ACTIVITY_RECORDS_ERROR;
					message.obj = getString(R.string.server_data_cannot_resolve);
					e.printStackTrace();
				}
			} else {
				message.what = MSG_ACTIVITY_RECORDS_ERROR;
				message.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(message);
		}

	}

	/**
	 * Binds the header row and the record rows. recordType holds the activity title, and getView
	 * compares it with the same string resources as onCreate to pick a layout branch.
	 */
	private class RecordAdapter extends BaseAdapter {
		private class ViewHolder {
			private TextView dateText;
			private TextView typeText;
			private TextView achieveText;
			private ImageView incressCoin;
		}
		private String recordType;

		public RecordAdapter(String recordType) {
			this.recordType = recordType;
		}

		// one extra row for the header
		@Override
		public int getCount() {
			return records.size()+1;
		}

		/**
		 * getView reads records by position itself. This class does not use getItem or getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh holder is made on every call, but for a recycled view it is replaced by the
			// one stored in the view's tag.
			ViewHolder holder = new ViewHolder();
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(GainRecordActivity.this, R.layout.listview_gain_record, null);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
				holder.achieveText = (TextView) convertView.findViewById(R.id.tv_achieve);
				holder.incressCoin = (ImageView) convertView.findViewById(R.id.iv_increase_coin);
				convertView.setTag(holder);
			}
			// Recycled views can move between the header and record rows. Every branch therefore
			// sets text colour, icon visibility and line count again, and record rows clear the
			// click listener.
			if (position == 0) {
				holder.dateText.setText(getString(R.string.date));
				holder.typeText.setText(getString(R.string.type));
				holder.achieveText.setText(getString(R.string.achieve));
				if (recordType.equals(getString(R.string.score_achieve_record))) {
					// The coin icon is considered only when saved VIP payment amounts exist and
					// the stored balance info's string differs from that of a newly created
					// ReturnBalanceInfo.
					final SparseIntArray amounts = FileStore.loadVipTotalPayAmounts(GainRecordActivity.this);
					boolean isbuyed = !FileStore.loadBalanceInfo(GainRecordActivity.this).getStrValue().equals(new ReturnBalanceInfo().getStrValue());
					final boolean isShowLjjb = amounts.size() > 0 && isbuyed;
					if (isShowLjjb) {
						// The feature flag affects only the icon's visibility. The click listeners
						// below are still attached to the header text and the icon.
						if (com.obvetro.mythcall.utils.FeatureFlags.isEnabled()) {
							holder.incressCoin.setVisibility(View.VISIBLE);
						} else {
							holder.incressCoin.setVisibility(View.GONE);
						}
						holder.incressCoin.setImageResource(R.drawable.gainrecord_increase_coin);
						holder.achieveText.setLines(1);
						holder.achieveText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								openFinalActivity(amounts);
							}
						});
						holder.incressCoin.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								openFinalActivity(amounts);
							}
						});
					} else {
						holder.incressCoin.setVisibility(View.GONE);
					}
				} else {
					holder.incressCoin.setVisibility(View.GONE);
				}
				// The header uses the current theme colour, and record rows set black explicitly
				// further down.
				holder.dateText.setTextColor(UiStyleUtils.getCurrentBaseColor(GainRecordActivity.this));
				holder.typeText.setTextColor(UiStyleUtils.getCurrentBaseColor(GainRecordActivity.this));
				holder.achieveText.setTextColor(UiStyleUtils.getCurrentBaseColor(GainRecordActivity.this));
			} else {
				// Removes any listener left by the header or by a memo row that used this view
				// before.
				holder.achieveText.setOnClickListener(null);
				if (recordType.equals(getString(R.string.call_fare_achieve_record)) || recordType.equals(getString(R.string.minute_record))) {
					Map<String, Object> record = records.get(position-1);
					String createTime = (String) record.get("createTime");
					// Keeps characters 5 through 15 of createTime. For a timestamp laid out as
					// yyyy-MM-dd HH:mm:ss, that leaves "MM-dd HH:mm". createTime must be at least
					// 16 characters long.
					String dateText = createTime.substring(5, 16);
					holder.dateText.setText(dateText);
					final String typeText = getActivityTypeText(record);
					final String minutes = (String) record.get("minutes");
					final String status = (String) record.get("status");
					String goodNameHis = (String) record.get("goodNameHis");
					final String goodTypeHis = (String) record.get("goodTypeHis");
					holder.typeText.setText(typeText);
					// Status "-1" shows an amount or a goods name with no delivery state. Any
					// other status shows the goods name followed by a delivery-state suffix.
					if (status.equals("-1")) {
						// For goods types "-1" and "1" the minutes value is shown with a sign. For
						// example, "30" becomes "+30", while "-5" already has its minus sign and
						// stays as it is.
						if (goodTypeHis.equals("-1") || goodTypeHis.equals("1")) {
							String displayText = minutes;
							if (!displayText.contains("-")) {
								displayText = "+"+displayText;
							}
							// The unit depends on the stored country code. An empty code or "86"
							// uses the minute string, and any other code uses personalo_unit.
							String code = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
							if (TextUtils.isEmpty(code) || code.equals("86")) {
								holder.achieveText.setText(displayText + " " + getString(R.string.minute));
							} else {
								holder.achieveText.setText(displayText + " " + getString(R.string.personalo_unit));
							}
						} else {
							// With an empty goodNameHis the text is cleared.
							if (!TextUtils.isEmpty(goodNameHis)) {
								holder.achieveText.setText(goodNameHis);
							} else {
								holder.achieveText.setText("");
							}
						}
					} else {
						String operatorMemo = (String) record.get("operatorMemo");
						// Built as HTML markup and rendered with Html.fromHtml. Status "0" and "1"
						// add a theme-coloured state, "2" adds plain text, and any other status
						// adds nothing.
						String achieveText = goodNameHis;
						if (status.equals("0")) {
							achieveText += ","+"<font color="+themeColor+">" + getString(R.string.wait_for_deliver) + "</font>";
						} else if (status.equals("1")) {
							achieveText += ","+"<font color="+themeColor+">" + getString(R.string.delivering) + "</font>";
						} else if (status.equals("2")) {
							achieveText += ","+getString(R.string.delivered);
						}
						// A non-empty operator memo adds a coloured hint. Tapping the text then
						// opens a WarningDialog that shows the memo.
						if (!TextUtils.isEmpty(operatorMemo)) {
							achieveText += "<font color="+themeColor+">" + getString(R.string.click_to_see_detail) + "</font>";
							// Copied into a final local so the anonymous listener can capture it.
							final String memo = operatorMemo;
							holder.achieveText.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String shuoming = getString(R.string.shuoming);
									String msg = memo;
									String ok = getString(R.string.shoudao);
									String cancel = getString(R.string.cancel);
									WarningDialog dialog = new WarningDialog(GainRecordActivity.this, shuoming, msg, ok, cancel, true, false, true, 260, themeColor, true, true);
									dialog.show();
								}
							});
						}
						holder.achieveText.setText(Html.fromHtml(achieveText));
					}
					// Record rows never show the coin icon and allow two lines, which undoes the
					// header's single-line setting when a view is recycled.
					holder.incressCoin.setVisibility(View.GONE);
					holder.achieveText.setLines(2);
					holder.dateText.setTextColor(getResources().getColor(R.color.Black));
					holder.typeText.setTextColor(getResources().getColor(R.color.Black));
					holder.achieveText.setTextColor(getResources().getColor(R.color.Black));
				} else if (recordType.equals(getString(R.string.score_achieve_record))) {
					// Score rows use the same date slice as activity rows and the same
					// 16-character requirement on createTime.
					Map<String, Object> record = records.get(position-1);
					String createTime = (String) record.get("createTime");
					String dateText = createTime.substring(5, 16);
					holder.dateText.setText(dateText);
					String typeText = getEventDescription(record);
					String score = (String) record.get("score");
					// Adds the sign the same way as minutes: "10" becomes "+10", and "-10" is left
					// as it is.
					if (!score.contains("-")) {
						score = "+" + score;
					}
					String achieveText = score + " " + getString(R.string.goldcoin);
					final String status = (String) record.get("status");
					// Status "-1" adds no state suffix, so only the signed score and the coin
					// label are shown.
					if (status.equals("-1")) {
						
					} else if (status.equals("0")) {
						achieveText += "," +"<font color="+themeColor+">"+ getString(R.string.wait_for_deliver) +"</font>";
					} else if (status.equals("1")) { 
						achieveText += "," + "<font color="+themeColor+">" + getString(R.string.delivering) + "</font>";
					} else if (status.equals("2")) {
						achieveText += "," + getString(R.string.delivered);
					}
					// A final local is needed because the click listener below captures it.
					final String operatorMemo = (String) record.get("operatorMemo");
					if (!TextUtils.isEmpty(operatorMemo)) {
						achieveText += "<font color="+themeColor+">" + getString(R.string.click_to_see_detail) + "</font>";
						holder.achieveText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String shuoming = getString(R.string.shuoming);
								String msg = operatorMemo;
								String ok = getString(R.string.shoudao);
								String cancel = getString(R.string.cancel);
								WarningDialog dialog = new WarningDialog(GainRecordActivity.this, shuoming, msg, ok, cancel, true, false, true, 260, themeColor, true, true);
								dialog.show();
							}
						});
					}
					holder.dateText.setTextColor(getResources().getColor(R.color.Black));
					holder.typeText.setTextColor(getResources().getColor(R.color.Black));
					holder.achieveText.setTextColor(getResources().getColor(R.color.Black));
					holder.typeText.setText(typeText);
					// Rendered as HTML because the status and memo suffixes may contain font tags.
					holder.achieveText.setText(Html.fromHtml(achieveText));
					holder.incressCoin.setVisibility(View.GONE);
					holder.achieveText.setLines(2);
				}
			}
			// Runs for the header and the records alike. High-density screens get 12, others 15.
			if (isHdpi) {
				holder.dateText.setTextSize(12);
				holder.typeText.setTextSize(12);
				holder.achieveText.setTextSize(12);
			} else {
				holder.dateText.setTextSize(15);
				holder.typeText.setTextSize(15);
				holder.achieveText.setTextSize(15);
			}
			
			// load the next page when scrolling near the end of the list
			if (records.size() >= 20 && position == records.size()-10) {
				// Runs only when the list holds at least 20 records and the row being bound is
				// exactly ten before the end. With 20 records that is position 10, and with 35
				// records it is position 25. The last record's hisId must parse as an integer, and
				// it becomes the next page's startId.
				Map<String, Object> lastRecord = records.get(records.size()-1);
				int startId = Integer.parseInt((String) lastRecord.get("hisId"));
				// The same trigger row can be bound many times while scrolling. This check starts
				// at most one request per startId until an error resets requestedStartId.
				if (startId == requestedStartId) {
					return convertView;
				}
				requestedStartId = startId;
				if (recordType.equals(getString(R.string.call_fare_achieve_record)) || recordType.equals(getString(R.string.minute_record))) {
					// The new page is appended by the handler, which grows records and moves the
					// trigger row further down for the next page.
					new ActivityRecordFetcher(startId, 0).start();
				} else if (recordType.equals(getString(R.string.score_achieve_record))) {
					new ScoreRecordFetcher(startId, 0,0).start();
				}
			}
			return convertView;
		}
		
		/**
		 * Maps the numeric activityType string to a label. Unlisted codes, including gaps such as
		 * "18" to "21", fall back to the "others" string.
		 */
		private String getActivityTypeText(Map<String, Object> record) {
			String activityType = (String) record.get("activityType");
			String typeText;
			if (activityType.equals("1")) {
				typeText = getString(R.string.activitytype_share);
			} else if (activityType.equals("2")) {
				typeText = getString(R.string.activitytype_sign);
			} else if (activityType.equals("3")) {
				typeText = getString(R.string.activitytype_vip);
			} else if (activityType.equals("4")) {
				typeText = getString(R.string.activitytype_choujiang);
			} else if (activityType.equals("5")) {
				String relatedTelNum = (String) record.get("relatedTelNum");
				ContactsHelper helper = ContactsHelper.getInstance();
				String seekName = helper.getNameByNumber(relatedTelNum);
				// An empty relatedTelNum gives the plain invite label. Otherwise the number is put
				// into the invite format, and "(name)" is added when the contact lookup finds a
				// name.
				typeText = TextUtils.isEmpty(relatedTelNum)? getString(R.string.activitytype_invite) : getString(R.string.activitytype_invite_with_number, relatedTelNum) + (TextUtils.isEmpty(seekName)? "":("("+seekName+")"));
			} else if (activityType.equals("6")) {
				typeText = getString(R.string.activitytype_birthday);
			} else if (activityType.equals("7")) {
				typeText = getString(R.string.activitytype_comment);
			} else if (activityType.equals("8")) {
				typeText = getString(R.string.activitytype_charge);
			} else if (activityType.equals("9")) {
				typeText = getString(R.string.activitytype_register);
			} else if (activityType.equals("10")) {
				typeText = getString(R.string.activitytype_exchange_share);
			} else if (activityType.equals("11")) {
				typeText = getString(R.string.activitytype_call_share);
			} else if (activityType.equals("12")) {
				typeText = getString(R.string.activitytype_lottery_share);
			} else if (activityType.equals("13")) {
				typeText = getString(R.string.activitytype_level_improve);
			} else if (activityType.equals("14")) {
				typeText = getString(R.string.activitytype_activity_prize);
			} else if (activityType.equals("15")) {
				typeText = getString(R.string.activitytype_use_exchange_code);
			} else if (activityType.equals("16")) {
				typeText = getString(R.string.activitytype_call_fare_compensate);
			} else if (activityType.equals("17")) {
				typeText = getString(R.string.activitytype_task_prize);
			} else if (activityType.equals("22")) {
				typeText = getString(R.string.activitytype_reward_video);
			} else if (activityType.equals("50")) {
				typeText = getString(R.string.activitytype_buy_lottery);
			}  else {
				typeText = getString(R.string.others);
			}
			return typeText;
		}
		/**
		 * Builds the score row's type label. Event "1" shows the goods name directly, and events
		 * "12", "13" and "15" put fromTelNum into a format and add "(name)" when the contact
		 * lookup finds one. Unlisted codes fall back to the "others" string.
		 */
		private String getEventDescription(Map<String, Object> record) {
			String eventType = (String) record.get("eventType");
			String eventType1 = (String) record.get("goodNameHis");
			String eventType2;
			if (eventType.equals("1")) {
				eventType2 = eventType1;
			} else if (eventType.equals("2")) {
				eventType2 = getString(R.string.activitytype_choujiang);
			}else if (eventType.equals("3")) {
				eventType2 = getString(R.string.activitytype_activity_prize);
			} else if (eventType.equals("11")) {
				eventType2 = getString(R.string.eventtype_first_charge);
			} else if (eventType.equals("12")) {
				String fromTelNum= (String) record.get("fromTelNum");
				ContactsHelper helper = ContactsHelper.getInstance();
				String seekName = helper.getNameByNumber(fromTelNum);
				eventType2 = getString(R.string.eventtype_branch_charge, fromTelNum) + (TextUtils.isEmpty(seekName)? "" : ("("+seekName+")"));
			} else if (eventType.equals("13")) {
				String fromTelNum= (String) record.get("fromTelNum");
				ContactsHelper helper = ContactsHelper.getInstance();
				String seekName = helper.getNameByNumber(fromTelNum);
				eventType2 = getString(R.string.eventtype_branch_revenue, fromTelNum) + (TextUtils.isEmpty(seekName)? "" : ("("+seekName+")"));
			} else if (eventType.equals("14")) {
				eventType2 = getString(R.string.activitytype_register);
			} else if (eventType.equals("15")) {
				String fromTelNum= (String) record.get("fromTelNum");
				ContactsHelper helper = ContactsHelper.getInstance();
				String seekName = helper.getNameByNumber(fromTelNum);
				eventType2 = getString(R.string.eventtype_friend_register, fromTelNum) + (TextUtils.isEmpty(seekName)? "" : ("("+seekName+")"));
			} else {
				eventType2 = getString(R.string.others);
			}
			return eventType2;
		}
		
		
	}

	/**
	 * Starts FinalActivity with an intent that carries no extras.
	 */
	private void openFinalActivity(SparseIntArray amounts) {
		Intent intent = new Intent(GainRecordActivity.this, FinalActivity.class);
		startActivity(intent);
	}

}
