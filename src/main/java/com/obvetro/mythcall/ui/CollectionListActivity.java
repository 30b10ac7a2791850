/*
 * Lists the user's saved collections from CallDatabase, each row showing a title and a round logo,
 * and shows an empty-state view when there are none. onCreate fills the shared collections field,
 * which the adapter, the click handlers and onActivityResult all read by position, so the field
 * must be updated before notifyDataSetChanged. Tapping a row opens ThirdPartyActivity for a
 * result, and a RESULT_OK return reloads the list from the database. A long press asks for
 * confirmation, then deletes the row from the database and from the list. loadImage caches each
 * logo in a file and sets it on the row only if the view still wants that URL.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Collection;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionListActivity extends BaseActivity{
	/**
	 * Base theme colour read in onCreate. It sets the failed-logo tint, the pressed row colour and
	 * the delete dialog colour.
	 */
	private int themeColor;

	private ImageView emptyImage;
	private TextView emptyText;
	private RelativeLayout emptyLayout;

	private RelativeLayout titleLayout;
	private TextView titleText;
	private LinearLayout backLayout;

	private ListView collectionListView;
	private CollectionAdapter adapter;
	private List<Collection> collections = new ArrayList<Collection>();
	/**
	 * True when UiStyleUtils.isHighDensity reports a high-density screen. It picks title text of
	 * 14 instead of 16 and empty-state text of 12 instead of 15.
	 */
	private boolean useSmallText = false;
	/**
	 * Request code for ThirdPartyActivity. onActivityResult reloads the list only for this code.
	 */
	protected static final int REQUEST_CODE_COLLECTION = 0;

	/**
	 * The cache file name comes from the URL, under the BitmapUtils/IMG2 cache directory, so a URL
	 * is only downloaded if no file exists for it yet. Both result callbacks hand their bitmap to
	 * runOnUiThread.
	 */
	public void loadImage(final ImageView imageView, final String webUrl, final boolean isRound) {
		// The tag holds the latest URL asked for on this view. A recycled row overwrites it, so an
		// older download that finishes later fails the tag check and is dropped.
		imageView.setTag(webUrl);
		File cacheDir = FileStore.getOrCreateCacheDir(CollectionListActivity.this,
				"BitmapUtils/IMG2");
		File file = new File(cacheDir, FileNameUtils.toFileName(webUrl));

		Downloader.getInstance().downloadIfAbsent(webUrl, file.getAbsolutePath(), new Downloader.DownloadCallback(){
			@Override
			public void downloadStart(long max) {
			}

			@Override
			public void downloadProgress(long progress, long max) {
			}

			@Override
			public void downloadFail(String errMsg, String url) {
				// On failure the collection icon is shown instead, tinted with the theme colour at
				// alpha 125 out of 255.
				int alpha = UiStyleUtils.withAlpha(themeColor, 125);
				final Bitmap tintResourceBitmap = 
						UiStyleUtils.tintResourceBitmap(CollectionListActivity.this, R.drawable.collectionlist_icon, alpha);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (TextUtils.equals(webUrl, (String) imageView.getTag())) {
							imageView.setImageBitmap(tintResourceBitmap);
						}
					}
				});

			}

			@Override
			public void downloadSuc(String filePath, String url) {
				Bitmap loadScaledFileBitmap = 
						UiStyleUtils.loadScaledFileBitmap(filePath, CollectionListActivity.this);
				final Bitmap result;
				if(isRound){
					// The circle uses the shorter side. For example, a 200x150 bitmap gives a
					// circle 150 pixels across.
					int size = Math.min(loadScaledFileBitmap.getWidth(), loadScaledFileBitmap.getHeight());
					result = UiStyleUtils.createCircleBitmap(loadScaledFileBitmap, size);
				}else{
					result = loadScaledFileBitmap;
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (TextUtils.equals(webUrl, (String) imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});


			}
		});
	}

	/**
	 * Reads rows straight from the collections field by position, and getCount follows its size.
	 */
	private class CollectionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return collections.size();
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, and caches its child views in
			// the view's tag so later binds skip the lookups.
			if (convertView == null) {
				convertView = View.inflate(CollectionListActivity.this,
						R.layout.listview_collection_list, null);
				holder = new ViewHolder();

				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.iv_arrow);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.logoView = (ImageView) convertView
						.findViewById(R.id.iv_logo);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Collection collection = collections.get(position);
			String title = collection.getNetTitle();
			String httpUrl = collection.getNetUrl();
			String content = "";
			// TextUtils.isEmpty covers both null and "", so an untitled collection shows its URL
			// instead.
			if (TextUtils.isEmpty(title)) {
				content = httpUrl;
			} else {
				content = title;
			}
			holder.titleView.setText(content);

			String logoUrl = collection.getPath();
			logoUrl = UiStyleUtils.ensureAbsoluteUrl(logoUrl, "http://images.example/resource/img/");
			loadImage(holder.logoView, logoUrl, true);

			holder.titleView.setTextSize(useSmallText ? 14f : 16f);

			
			// The background is rebuilt on every bind: white normally, and the theme colour
			// brightened by 10 while pressed.
			int pressedColor = UiStyleUtils.brightenColor(themeColor, 10);
			Drawable selector = UiStyleUtils.createPressedRoundSelector(
					getResources().getColor(R.color.White), pressedColor,
					0);
			ApiUtil.setViewBackground(convertView, selector);

			return convertView;
		}

		private class ViewHolder {

			private ImageView arrowView;
			private TextView titleView;
			private ImageView logoView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the list is read again from the database so the rows match what is stored.
		if (requestCode == REQUEST_CODE_COLLECTION) {
			if (resultCode == RESULT_OK) {
				collections.clear();
				// 查询收藏的网址
				CallDatabase mDBHelper = new CallDatabase(this);
				// This replaces the list object. The adapter and handlers read the field each time
				// they run, so they see the new list.
				collections = mDBHelper.getCollections();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_list);

		// The theme colour feeds the tint, selector and dialog colours.
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		useSmallText = UiStyleUtils.isHighDensity(this);

		titleLayout = (RelativeLayout) findViewById(R.id.rl_title);

		// 修改状态栏颜色
		boolean result = UiStyleUtils.setStatusBarColor(this,
				getResources().getColor(R.color.status_bg));
		// The title bar is 35dp tall when the status bar colour was applied and 50dp when it was
		// not.
		if (result) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout
					.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 35f);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout
					.getLayoutParams();
			layoutParams.height = UiStyleUtils.dpToPixel(this, 50f);
		}

		titleText = (TextView) findViewById(R.id.tv_title);

		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		ImageView backView = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null,
				backView);

		collectionListView = (ListView) findViewById(R.id.lv_collection);
		collectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Reads the row's data by position and passes it to ThirdPartyActivity as extras.
				// Starting it for a result lets the return reload the list.
				Collection collection = collections.get(position);
				String httpUrl = collection.getNetUrl();
				String title = collection.getNetTitle();
				String logoUrl = collection.getPath();
				// Both hide flags are sent as strings.
				int hideTopAndroid = collection.getHideTopAndroid();
				int hideBottomAndroid = collection.getHideBottomAndroid();
				int showAddsInt = collection.getShowAdds();
				// Only a stored value of exactly 1 turns this on; 0, 2 or any other value gives
				// false.
				boolean showAdds = showAddsInt == 1 ? true : false;
				final Intent intent = new Intent(CollectionListActivity.this,
						ThirdPartyActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("url", httpUrl);
				intent.putExtra("hideBottomAndroid",
						String.valueOf(hideBottomAndroid));
				intent.putExtra("hideTopAndroid",
						String.valueOf(hideTopAndroid));
				intent.putExtra("icon_url", logoUrl);
				// 是否显示广告条
				intent.putExtra("show_adds", showAdds);
				// 是否可调节字体大小
				int adjustSize = collection.getAdjustSize();
				// As with show_adds, only a stored value of 1 enables font-size changes.
				boolean change_font_size = adjustSize == 1 ? true : false;
				intent.putExtra("change_font_size", change_font_size);
				startActivityForResult(intent, REQUEST_CODE_COLLECTION);
			}
		});
		// The row is deleted only after OK is pressed in the dialog. Returning true consumes the
		// long press, so no item click follows it.
		collectionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				String title = getString(R.string.hint);
				String message = getString(R.string.sure_to_delete_this_collection);
				String okText = getString(R.string.ok);
				String cancelText = getString(R.string.cancel);
				WarningDialog warningDialog = new WarningDialog(
						CollectionListActivity.this, title, message, okText,
						cancelText, true, true, true, 260,
						CollectionListActivity.this.themeColor, true, true);
				warningDialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
					@Override
					public void onClickOkBtn() {
						// Uses the position captured when the dialog opened. The row is removed
						// from the database first, then from the list, then the list or empty view
						// is shown depending on whether any rows remain.
						Collection collection = collections.get(position);
						CallDatabase mDBHelper = new CallDatabase(
								CollectionListActivity.this);
						mDBHelper.deleteCollection(collection);
						collections.remove(position);
						if (collections.size() > 0) {
							collectionListView.setVisibility(View.VISIBLE);
							emptyLayout.setVisibility(View.GONE);
						} else {
							collectionListView.setVisibility(View.GONE);
							emptyLayout.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					}
				});
				warningDialog.show();
				return true;
			}
		});
		
		// These lookups must come before the visibility checks below and before any delete, since
		// both use emptyLayout.
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_content_empty);
		emptyImage = (ImageView) findViewById(R.id.iv_content_empty);
		emptyText = (TextView) findViewById(R.id.tv_content_empty);
		Bitmap tintBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.collectionlist_empty_content, 0xffc6c6c6);
		
		emptyImage.setImageBitmap(tintBitmap);
		// 从数据库中查询收藏
		CallDatabase mDBHelper = new CallDatabase(this);
		// The list must be loaded before the adapter is created, because the adapter reads the
		// field straight away.
		collections = mDBHelper.getCollections();
		
		if (collections.size() > 0) {
			collectionListView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			collectionListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}

		adapter = new CollectionAdapter();
		collectionListView.setAdapter(adapter);
		
		emptyText.setTextSize(useSmallText ? 12f : 15f);
	}
}
