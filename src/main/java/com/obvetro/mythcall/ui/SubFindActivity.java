/*
 * Shows a second-level list of discovery entries. onCreate reads the type, item id and title from
 * the launching Intent, then keeps the entries of the shared FindActivity.itemsByType list that
 * are level "2" and whose parent id matches. SubFindAdapter binds them into the ListView, and each
 * row's icon is fetched through loadImage, which caches by URL digest. Tapping a row opens a web
 * page, another SubFindActivity or the recommendation screen, depending on the item's fields.
 * onDestroy clears the bitmaps of every row holder that was created.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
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
import com.obvetro.mythcall.models.FindItem;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SubFindActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * EXTRA_TYPE must hold an integer string, because onCreate parses it to look up
	 * FindActivity.itemsByType.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ITEM_ID= "itemId";
	public static final String EXTRA_TITLE= "title";

	

	private ListView listView;

	private RelativeLayout titleBar;

	private TextView titleView;


	private LinearLayout backView;
	private int screenWidth;
	private ItemClickListener itemClickListener;

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			// Row position indexes items directly, the same list getView draws row i from.
			FindItem findItem=items.get(position);
			String title=findItem.getName();
			String linkUrl=findItem.getLinkUrl();
			String clientNativeName= findItem.getClientNativeName();
			String itemId= findItem.getItemId();
			String iconUrl= findItem.getImgUrl();
			// A non-empty link URL takes priority over clientNativeName; otherwise
			// clientNativeName must be non-null for equals, and unmatched names do nothing.
			if (!TextUtils.isEmpty(linkUrl)) {
				Intent it = new Intent(SubFindActivity.this, ThirdPartyActivity.class);
				it.putExtra("title", title);
				it.putExtra("url", linkUrl);

				String hideBottomAndroid = findItem.getHideBottomAndroid();
				String hideTopAndroid = findItem.getHideTopAndroid();
				
				it.putExtra("hideBottomAndroid", hideBottomAndroid);
				it.putExtra("hideTopAndroid", hideTopAndroid);
				it.putExtra("icon_url", iconUrl);
				it.putExtra("show_adds", findItem.showAdd());
				
				String shortDescription = findItem.getShortDescription();
				it.putExtra("change_font_size", StringMatcher.isTrimmedOrEmpty(shortDescription));
				
				startActivity(it);
			} else if (clientNativeName.equals("discoverySublist")) {
				// The child screen always gets type "3", whatever this screen's type was, and
				// filters that list by the tapped item's id.
				Intent it = new Intent(SubFindActivity.this, SubFindActivity.class);
				it.putExtra(EXTRA_TYPE, "3");
				it.putExtra(EXTRA_TITLE, title);
				it.putExtra(EXTRA_ITEM_ID, itemId);
				startActivity(it);
			} else if (clientNativeName.equals("recommendAppList")) {
				Intent intent=new Intent(SubFindActivity.this, RecommendActivity.class);
				startActivity(intent);
			}
		}

	}

	private String itemId;
	private String title;
	private String type;
	/**
	 * items is filled once in onCreate. holders records every ViewHolder created by getView so
	 * that onDestroy can release their images.
	 */
	private List<FindItem> items=new ArrayList<FindItem>();
	private List<ViewHolder> holders=new ArrayList<ViewHolder>();
	private SubFindAdapter adapter;
	private boolean smallScreen=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_find);
		smallScreen= UiStyleUtils.isHighDensity(this);

		Intent intent=getIntent();
		title=intent.getStringExtra(EXTRA_TITLE);
		itemId=intent.getStringExtra(EXTRA_ITEM_ID);
		type=intent.getStringExtra(EXTRA_TYPE);

		//2级类别菜单
		List<FindItem> level2List = FindActivity.itemsByType.get(Integer.parseInt(type));
		// A type with no list leaves items empty, so the screen shows an empty list.
		if (level2List != null) {
			for (int i = 0; i < level2List.size(); i++) {
				FindItem item = level2List.get(i);
				String parentItemId = item.getParentItemId();
				// Level and parent id must both be non-null. For example, with itemId "7" only
				// level "2" entries whose parentItemId is "7" are kept, in their original order.
				if (item.getLevel().equals("2") && parentItemId.equals(itemId)) {
					items.add(item);
				}
			}
		}
		screenWidth= UiStyleUtils.getCurrentBaseColor(this);
		titleBar=(RelativeLayout) findViewById(R.id.rl_title);
		// The title bar height is set to 35dp when setStatusBarColor returns true and 50dp
		// otherwise, by editing the existing layout params before the first layout pass.
		if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
			LinearLayout.LayoutParams layoutParam=(LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParam.height= UiStyleUtils.dpToPixel(this, 35);
		} else {
			LinearLayout.LayoutParams layoutParam=(LinearLayout.LayoutParams) titleBar.getLayoutParams();
			layoutParam.height= UiStyleUtils.dpToPixel(this, 50);
		}

		titleView=(TextView) findViewById(R.id.tv_title);
		titleView.setText(title);
		
		backView=(LinearLayout) findViewById(R.id.ll_back);
		backView.setOnClickListener(this);
		ImageView backIconView=(ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, null, backIconView);

		listView=(ListView) findViewById(R.id.lv_subFindList);
		adapter=new SubFindAdapter();
		listView.setAdapter(adapter);

		itemClickListener=new ItemClickListener();
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Recycled rows reuse their holder, so holders has one entry per inflated row view, not
		// one per item.
		for (int i=0; i< holders.size(); i++) {
			ViewHolder holder=holders.get(i);
			holder.logo.setImageBitmap(null);
		}
		System.gc();
	}

	private class SubFindAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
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
		public View getView(int position, View v, ViewGroup arg2) {
			ViewHolder holder;

			if (v==null) {
				holder=new ViewHolder();
				v=View.inflate(SubFindActivity.this, R.layout.listview_subfind, null);
				holder.logo=(ImageView) v.findViewById(R.id.iv_logo);
				holder.titleText=(TextView) v.findViewById(R.id.tv_title);
				holder.subTitleText=(TextView) v.findViewById(R.id.tv_subTitle);
				v.setTag(holder);
				// Only newly inflated rows are added, which keeps holders free of duplicates.
				holders.add(holder);
			} else {
				holder=(ViewHolder) v.getTag();
			}

			FindItem item=items.get(position);
			String level=item.getLevel();

			String assets = "http://cdn.example/resource/img/";
			String imgUrl= item.getImgUrl();

			// A relative image path is resolved against the assets base before it is used as the
			// download and cache key.
			imgUrl= UiStyleUtils.ensureAbsoluteUrl(imgUrl, assets);

			loadImage(holder.logo, imgUrl, false);

			String nameStr=item.getName();

			String subTitle=item.getShortDescription();

			holder.titleText.setText(nameStr);
			// trim requires a non-null short description for every item.
			holder.subTitleText.setText(subTitle.trim());

			// These sizes are in sp and are reduced when UiStyleUtils.isHighDensity returned true.
			holder.titleText.setTextSize(smallScreen ? 13 : 15);
			holder.subTitleText.setTextSize(smallScreen ? 11 : 13);

			return v;
		}

	}

	private class ViewHolder {
		private ImageView logo;
		private TextView titleText;
		private TextView subTitleText;

	}

	public void loadImage(final ImageView imageView, String imgUrl, final boolean isCircleBitmap) {

		final String requestUrl=imgUrl;
		// The tag is set before the download starts, so a row recycled for another URL can reject
		// a late bitmap meant for the old one.
		imageView.setTag(requestUrl);
		File fileCacheDir= FileStore.getOrCreateCacheDir(this, "BitmapUtils/IMG3");
		// The cache file name is the digest of the URL, so the same URL always maps to the same
		// file in that cache directory.
		File file=new File(fileCacheDir, FileNameUtils.digest(imgUrl));

		Downloader.getInstance().downloadIfAbsent(imgUrl, file.getAbsolutePath(), new Downloader.DownloadCallback() {
			@Override
			public void downloadStart(long total) {}
			@Override
			public void downloadProgress(long current, long total) {}
			@Override
			public void downloadSuc(String localPath, String downloadUrl) {

				// Decoding and the optional circle crop run in the callback, and only the final
				// bitmap is posted to the UI thread.
				Bitmap bitmap=UiStyleUtils.loadScaledFileBitmap(localPath, SubFindActivity.this);

				final Bitmap innerBitmap=isCircleBitmap ? UiStyleUtils.createCircleBitmap(bitmap, bitmap.getWidth()) : bitmap;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This keeps the bitmap only if the view still asks for this URL, which
						// stops fast scrolling from showing the wrong icon.
						if (TextUtils.equals(requestUrl, (String) imageView.getTag())) {
							imageView.setImageBitmap(innerBitmap);
						}
					}
				});
			}

			@Override
			public void downloadFail(String downloadUrl, String errorMsg) {}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.ll_back) {
			onBackPressed();
		}
	}
}
