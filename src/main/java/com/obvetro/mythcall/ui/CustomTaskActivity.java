/*
 * Shows a list of tasks fetched from the server. onCreate sets up the title bar and views, then
 * starts LoadTasksThread, which shows a loading dialog, parses the JSON response into TaskItem
 * objects and posts either the list or an error text to TaskHandler. The handler runs on the main
 * thread and stores the list in the shared tasks field that TaskAdapter reads, or it puts the
 * error in the empty view. Each row loads its logo asynchronously into a cache file named by a
 * digest of the URL. Tapping a row or its button asks for confirmation before opening the task
 * link in ThirdPartyActivity and reporting a click event.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.TaskItem;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.tag.TagCloudAdapter;
import com.obvetro.mythcall.widget.tag.TagCloudLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader thread, TaskHandler and TaskAdapter share these fields; tasks and adapter are written
 * only inside TaskHandler on the main thread.
 */
public class CustomTaskActivity extends BaseActivity
{
	/**
	 * Event name passed to EventTracker when a task's confirmation dialog is accepted.
	 */
	public final static String EVENT_EARNMIN_EXTRA_CLICK = "EVENT_EARNMIN_EXTRA_CLICK";
	/**
	 * Message.what codes sent from LoadTasksThread to TaskHandler; msg.obj holds a List<TaskItem>
	 * on success and an error string on failure.
	 */
	public final static int MSG_LOAD_SUCCESS = 0;
	public final static int  MSG_LOAD_FAIL = 1;
	/**
	 * Intent extra key whose string value becomes the title bar text; a missing extra gives a null
	 * title.
	 */
	public final static String EXTRA_TITLE = "title";
	private LinearLayout backLayout;
	private TextView titleView;
	private ListView taskListView;
	private TextView emptyView;
	private List<TaskItem> tasks;
	private TaskAdapter adapter;
	private int themeColor;
	private LoadingDialog loadingDialog3;
	/**
	 * Set from UiStyleUtils.isHighDensity and used to pick the smaller value of each pair of text
	 * sizes.
	 */
	private boolean isSmallScreen;
	private TaskHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customtask);

		isSmallScreen = UiStyleUtils.isHighDensity(this);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		
		/*------返回---*/
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		// 返回键
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		/*------返回---*/
		
		/*----标题栏样式---*/
		ImageView backImageView = (ImageView)findViewById(R.id.iv_back);
		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		titleView = (TextView) findViewById(R.id.tv_title);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		titleView.setText(title);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, null, backImageView);

		emptyView = (TextView) findViewById(R.id.tv_taskEmpty);
		emptyView.setVisibility(View.GONE);
		emptyView.setText(R.string.task_empty);
			
		taskListView = (ListView) findViewById(R.id.lv_tasks);
		taskListView.setVisibility(View.VISIBLE);
		
		// Must exist before LoadTasksThread is constructed, because that constructor shows this
		// dialog.
		loadingDialog3 = new LoadingDialog(this, themeColor, true, true);
		
		// Created here on the main thread so its messages are handled there, and before the thread
		// starts because run() posts to it.
		handler = new TaskHandler(this);
		new LoadTasksThread().start();
		
		emptyView.setTextSize(isSmallScreen ? 13 : 16);
		
	}
	
	private class LoadTasksThread extends Thread {
		
		/**
		 * Runs on the main thread inside onCreate, so the dialog is already showing when the
		 * background work begins.
		 */
		private LoadTasksThread() {
			loadingDialog3.show();
		}
		@Override
		public void run() {
			 super.run();
			 Message msg = handler.obtainMessage();
			 try { 
				 String result = ApiClient.getErrorHelper().getLocale();
				 if (!TextUtils.isEmpty(result)) {
					 JSONObject object = new JSONObject(result);
					 // A resultCode of "0" means success, and any other code uses the "reason"
					 // field as the error text; getString throws when a key is missing, which
					 // lands in the catch below.
					 if (object.getString("resultCode").equals("0")) { 
						 msg.what = CustomTaskActivity.MSG_LOAD_SUCCESS;
						 JSONArray taskArray = object.getJSONArray("earnMinExtraList");
						 List<TaskItem> tiList = new ArrayList<TaskItem>();
						 // Every listed field is required, so one item that lacks any key fails
						 // the whole load with the resolve_fail message instead of skipping that
						 // item.
						 for (int i = 0; i< taskArray.length(); i++) {
							 JSONObject taskObj = taskArray.getJSONObject(i);
							 String recommendText = taskObj.getString("recommendText");
							 String description = taskObj.getString("description");
							 
							 int priority = taskObj.getInt("priority");
							 String title = taskObj.getString("title");
							 String rightText = taskObj.getString("rightText");
							 String imageUrl = taskObj.getString("imageUrl");
							 String linkUrl = taskObj.getString("linkUrl");
							 String promotion = taskObj.getString("promotion");
							 String clickDesc = taskObj.getString("clickDesc");
							 TaskItem item = new TaskItem(recommendText,title,description,priority,
									 						rightText,imageUrl,linkUrl, promotion,clickDesc);
							 tiList.add(item);
						 }
						 msg.obj = tiList;
					 }else {
						 String errorReason = object.getString("reason");
						 msg.what = CustomTaskActivity.MSG_LOAD_FAIL;
						 msg.obj = errorReason;
					 }
				 }else {
					 msg.what = CustomTaskActivity.MSG_LOAD_FAIL;
					 // An empty or null response is treated as a connection error.
					 msg.obj = getString(R.string.server_connection_error);
				 }
				
			 }catch(JSONException e) {
				 e.printStackTrace();
				 msg.what = CustomTaskActivity.MSG_LOAD_FAIL;
				 // The parser's message is formatted into the resolve_fail string resource.
				 msg.obj = getString(R.string.resolve_fail,e.getMessage());
			 }
			 handler.sendMessage(msg);
		}
	}
	
	private static class TaskHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a finished activity alive; once the
		 * activity has been collected, the message is ignored.
		 */
		WeakReference<CustomTaskActivity> activityRef;
		private TaskHandler(CustomTaskActivity activity) {
			activityRef = new WeakReference<CustomTaskActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CustomTaskActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch(msg.what) {
				case MSG_LOAD_SUCCESS:
					activity.loadingDialog3.dismiss();
					// Unchecked cast; the success branch of LoadTasksThread always stores an
					// ArrayList<TaskItem> here.
					activity.tasks = (List<TaskItem>)msg.obj;
					// The adapter reads tasks directly, so on later loads notifying it is enough
					// to show the new list.
					if (activity.adapter == null) {
						activity.adapter = activity.new TaskAdapter();
						activity.taskListView.setAdapter(activity.adapter);
					}else {
						activity.adapter.notifyDataSetChanged();
					}
					// An empty list shows the task_empty text in place of the list.
					if (activity.tasks.size() <= 0) {
						activity.emptyView.setVisibility(View.VISIBLE);
						activity.taskListView.setVisibility(View.GONE);
						activity.emptyView.setText(R.string.task_empty);
					}else {
						activity.emptyView.setVisibility(View.GONE);
						activity.taskListView.setVisibility(View.VISIBLE);
					}
					break;
				case MSG_LOAD_FAIL:
					activity.loadingDialog3.dismiss();
					// The failure text is the server's reason, the connection error string or the
					// parse error string.
					String errorMsg = (String)msg.obj;
					activity.emptyView.setText(errorMsg);
					activity.emptyView.setVisibility(View.VISIBLE);
					activity.taskListView.setVisibility(View.GONE);
					break;
			}
		}
	}
	
	private class TaskAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// tasks is assigned before this adapter is created, so it is not null here.
			return tasks.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled: views are looked up once when a row is inflated and kept in a
			// ViewHolder tag, and every field below is reset on each bind so no data from an
			// earlier position stays visible.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(CustomTaskActivity.this, R.layout.listview_customtask, null);
				holder = new ViewHolder();
				holder.logoView = (ImageView)convertView.findViewById(R.id.iv_logo);
				holder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
				holder.subTitleView = (TextView)convertView.findViewById(R.id.tv_subTitle);
				holder.doTaskView = (TextView)convertView.findViewById(R.id.tv_doTask);
				holder.recommendView = (TextView)convertView.findViewById(R.id.tv_recommend);
				holder.tagLayout = (TagCloudLayout)convertView.findViewById(R.id.tag);
				convertView.setTag(holder);
				// Fake bold stays set on the reused paint, so it is applied only once per inflated
				// row.
				holder.titleView.getPaint().setFakeBoldText(true);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			TaskItem item = tasks.get(position);
			// The raw image URL goes through the UiStyleUtils helpers before loadImage caches it
			// under a digest of the final string.
			String imgUrl = item.getImageUrl();
			imgUrl = UiStyleUtils.replaceUserPlaceholders(imgUrl);
			imgUrl = UiStyleUtils.ensureAbsoluteUrl(imgUrl, "http://static.example/resource/img/");
			loadImage(holder.logoView, UiStyleUtils.replaceUserPlaceholders(imgUrl)); // 异步加载图片
			String title = item.getTitle();
			holder.titleView.setText(title);
			
			String recommendTxt = item.getRecommendText();
			// The badge is hidden when the text is null or empty, because a recycled row may still
			// show an earlier badge.
			if (!TextUtils.isEmpty(recommendTxt)) {
				holder.recommendView.setVisibility(View.VISIBLE);
				holder.recommendView.setText(recommendTxt);
				// Rounded badge background with a 10 dp corner radius, converted to pixels for
				// this screen.
				GradientDrawable recommendBgDrawable = UiStyleUtils.createRoundedRect(0xfff05051,UiStyleUtils.dpToPixel(CustomTaskActivity.this, 10));
				ApiUtil.setViewBackground(holder.recommendView, recommendBgDrawable);
			}else {
				holder.recommendView.setVisibility(View.GONE);
			}
			
			String subTitle = item.getDescription();
			holder.subTitleView.setText(subTitle);
			
			
			List<String> tagStrList = item.getPromotion();
			int[] bgColors = new int[] {Color.WHITE,Color.WHITE};
			int[] txtColors = new int[] {themeColor,UiStyleUtils.getHarmonizedColor(1, CustomTaskActivity.this, true)};
			// A new TagCloudAdapter is built on every bind from the item's promotion strings, with
			// two white backgrounds and two text colors: the theme color and one from
			// UiStyleUtils.getHarmonizedColor.
			TagCloudAdapter tagCloudadapter = new TagCloudAdapter(CustomTaskActivity.this,tagStrList, bgColors,txtColors);
			holder.tagLayout.setAdapter(tagCloudadapter);
			
			
			int lineColor = themeColor;
			int pressLineColor = UiStyleUtils.withTranslucentAlpha(themeColor);
			int curRadius = UiStyleUtils.dpToPixel(CustomTaskActivity.this, 5);
			// The do-task button uses the theme color normally and a translucent version of it
			// when pressed, with 5 dp corners.
			StateListDrawable doTaskSelector = UiStyleUtils.createPressedRoundSelector(lineColor, pressLineColor, curRadius);
			ApiUtil.setViewBackground(holder.doTaskView, doTaskSelector);
			holder.doTaskView.setText(item.getRightText());
			
			// 去掉ListView点击项后item点击默认的背景色
			int color = Color.WHITE;
			int pressedColor = 0x00ffffff;
			int radius = 0;
			StateListDrawable pressedSelector = UiStyleUtils.createPressedRoundSelector(color, pressedColor, radius);
			ApiUtil.setViewBackground(convertView, pressedSelector);
			
			// click事件
			convertView.setOnClickListener(new TaskClickListener(item));
			holder.doTaskView.setOnClickListener(new TaskClickListener(item));
			
			// Sizes are in sp: title 13 or 16, subtitle 10 or 12, button 13 or 15, badge 10 or 12,
			// using the smaller value when isSmallScreen is true.
			holder.titleView.setTextSize(isSmallScreen ? 13 :16);
			holder.subTitleView.setTextSize(isSmallScreen ? 10 : 12);
			holder.doTaskView.setTextSize(isSmallScreen ? 13 : 15);
			holder.recommendView.setTextSize(isSmallScreen ? 10 : 12);
			
			return convertView;
		}
		
		private void loadImage(final ImageView imageView,final String imgUrl) {
			// Cached images share one directory, and each file is named by FileNameUtils.digest of
			// its URL, so the same URL always maps to the same file.
			File imgCacheDir = FileStore.getOrCreateCacheDir(CustomTaskActivity.this, "BitmapUtils/IMG5");
			
			File imgFile = new File(imgCacheDir,FileNameUtils.digest(imgUrl));
			String filePath = imgFile.getAbsolutePath();
			// The tag records which URL this ImageView currently wants; the callbacks compare
			// against it so a late result for a recycled row is dropped.
			imageView.setTag(imgUrl);
			
			// downloadIfAbsent receives the cache path; the success callback decodes a scaled
			// bitmap from that file before it switches to the UI thread.
			Downloader.getInstance().downloadIfAbsent(imgUrl, filePath, new Downloader.DownloadCallback() {
				
				@Override
				public void downloadSuc(final String filePath, String url) {
					final Bitmap scaleBit = UiStyleUtils.loadScaledFileBitmap(filePath, CustomTaskActivity.this);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Applied only if the view has not been rebound to another URL in the
							// meantime.
							if (imgUrl.equals(imageView.getTag())) {
								imageView.setImageBitmap(scaleBit);
							}
							
						}
					});
				}
				
				@Override
				public void downloadStart(long fileSize) {}
				
				@Override
				public void downloadProgress(long loadedSize, long fileSize) {}
				
				@Override
				public void downloadFail(String filePath, String url) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// 异步加载失败的话，显示默认的灰色圆角图
							GradientDrawable defaultImgDrawable = UiStyleUtils.createRoundedRect(0xfff4f4f4, 5);
							// Same rebinding check as on success, so a recycled row keeps its
							// newer image.
							if (imgUrl.equals(imageView.getTag())) {
								imageView.setImageDrawable(defaultImgDrawable);
							}
						}
					});
				}
			});
			
		}
		
		private class TaskClickListener implements View.OnClickListener{
			
			private TaskItem item;
			
			private TaskClickListener(TaskItem item) {
				this.item = item;
			}

			@Override
			public void onClick(View v) {
				// The dialog shows the item's clickDesc under the hint title, with the item's
				// rightText as the confirm label plus a cancel button.
				String cancel = getString(R.string.cancel);
				String title = getString(R.string.hint);
				String rightText = item.getRightText();
				String msg = item.getClickDesc();
				WarningDialog dialog = new WarningDialog(CustomTaskActivity.this, title,msg,rightText,cancel,true,true, true,300,themeColor,true,true);
				dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
					
					@Override
					public void onClickOkBtn() {
						// 获取url和description
						String url = item.getLinkUrl();
						String des = item.getDescription();
						String topTitle = item.getTitle();
						// ThirdPartyActivity gets the link URL plus fixed display extras;
						// change_font_size is true only when StringMatcher.isTrimmedOrEmpty
						// returns true for the description.
						Intent intent = new Intent(CustomTaskActivity.this, ThirdPartyActivity.class);
						intent.putExtra("title", "");
						intent.putExtra("url", url);
						intent.putExtra("hideBottomAndroid", "0");
						intent.putExtra("hideTopAndroid", "0");
						intent.putExtra("icon_url", "");
						intent.putExtra("show_adds", true);
						intent.putExtra("change_font_size", StringMatcher.isTrimmedOrEmpty(des) ? true :false);
						startActivity(intent);
						
						// 提交统计           title,url
						Map<String,String> paramsMap = new HashMap<String,String>();
						// For example, title "Survey" and url "u" are reported as "Survey,u" under
						// EVENT_EARNMIN_EXTRA_CLICK.
						paramsMap.put("title_url", topTitle + "," +url);
						EventTracker.reportEvent(CustomTaskActivity.this, paramsMap, EVENT_EARNMIN_EXTRA_CLICK);
					}
				});
				
				dialog.show();
			}
		
		}
		
	}
	
	/**
	 * View references for one row, stored as that row view's tag.
	 */
	private class ViewHolder{
		private ImageView logoView;
		private TextView titleView;
		private TextView subTitleView;
		private TextView doTaskView;
		private TagCloudLayout tagLayout; // tag的layout
		private TextView recommendView;
	}

}
