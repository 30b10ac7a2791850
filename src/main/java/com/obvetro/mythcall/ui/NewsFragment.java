/*
 * Shows one category of news as a paged RecyclerView list inside a ViewPager page, with ad rows
 * mixed in from a shared feed-ad pool. NewsLoadThread fetches one page off the main thread, parses
 * the JSON into DatNews items and posts them to NewsHandler, which appends them to newsList and
 * creates or notifies NewsAdapter on the main thread. The first page loads only when this fragment
 * is the ViewPager's current item, and later pages load when the user nears the end of the list or
 * touches it at the bottom. The loading, hasMore and pageIndex fields decide whether a new request
 * may start. The adapter picks a layout per item type, fills thumbnails from Downloader into a
 * cache directory, and opens ThirdPartyActivity when a row is clicked.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.DatNews;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.GdtAdManager;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	/**
	 * Argument keys read in onCreate, so whoever creates this fragment must set a bundle holding
	 * all three before onCreate runs, because getArguments() is used without a null check.
	 */
	public static final String ARG_TYPE = "type";
	public static final String ARG_INDEX = "index";
	public static final String ARG_VIEW_PAGER_ID = "viewPagerId";
	
	/**
	 * Built in onCreate, so it is bound to the main thread's looper; load threads send their
	 * results through it, and all list changes then happen on the main thread.
	 */
	private NewsHandler handler;
	private RecyclerView recyclerView;
	private NewsAdapter adapter;
	/**
	 * Found in the hosting activity by viewPagerId; a load starts from view creation or scrolling
	 * only while getCurrentItem() equals position.
	 */
	private ViewPager viewPager;
	
	/**
	 * Category key sent to the server with each page request, and used in the click event name
	 * "click_time_" + category.
	 */
	private String category;
	/**
	 * position is this fragment's page index in the ViewPager; viewPagerId is the resource id used
	 * to find that ViewPager in the activity.
	 */
	private int position, viewPagerId;
	/**
	 * Next page to request; NewsLoadThread increments it only after a response whose resultCode is
	 * "0", so a failed request retries the same page.
	 */
	private int pageIndex;
	/**
	 * Set true for the length of a NewsLoadThread run; the scroll, touch and loadNews triggers
	 * skip starting a new thread while it is set.
	 */
	public boolean loading;
	/**
	 * Cleared when a successful page has no items, which stops further loads until refresh sets it
	 * again.
	 */
	public boolean hasMore = true;
	/**
	 * Backing list for NewsAdapter; items are appended by NewsHandler and removed by refresh, and
	 * the adapter reads positions straight from it.
	 */
	private List<DatNews> newsList = new ArrayList<DatNews>();
	
	/**
	 * adHeight is two thirds of screenWidth and is used both to request feed ads and to size the
	 * ad row container, so ads and their rows share one size.
	 */
	private int screenWidth, adHeight;
	private File imageCacheDir;
	private GdtAdManager adManager;
	
	/**
	 * getItemOffsets leaves outRect untouched, so rows get no extra spacing from this decoration.
	 */
	public class EmptyItemDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		}
	}
	
	/**
	 * Starts the first page only: it does nothing once pageIndex has moved past 0 or while a load
	 * is running, so calling it again after a successful first page has no effect.
	 */
	public void loadNews() {
		if (pageIndex == 0 && !loading) {
			if (!CallLogHelper.isForeignChannel()) {
				// 后台预加载信息流广告
				Thread t = new Thread() {
					@Override
					public void run() {
						// GdtAdManager.feedViews is static and shared by all instances, so more
						// ads are requested only while fewer than 3 are cached.
						if (GdtAdManager.feedViews.size() < 3) {
							adManager.loadFeedAds(getActivity(), screenWidth, adHeight);
						}
					}
				};
				t.start();
			}
			new NewsLoadThread().start();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new NewsHandler(this);
		screenWidth = UiStyleUtils.getScreenWidth(getContext());
		// For example, a 1080 px wide screen gives 1080 / 3.0 * 2 = 720 px.
		adHeight = (int) (screenWidth / 3.0f * 2);
		
		adManager = new GdtAdManager();
		UiStyleUtils.createRoundedRect(0x11000000, 0);
		// Thumbnails downloaded by the adapter are stored in this directory, one file per URL,
		// with names made by FileNameUtils.toFileName.
		imageCacheDir = FileStore.getOrCreateCacheDir(getActivity(), "ImageLoader/IMG1");
		
		// category, position and viewPagerId come only from arguments; nothing is read back from
		// savedInstanceState.
		Bundle args = getArguments();
		category = args.getString(ARG_TYPE);
		position = args.getInt(ARG_INDEX);
		viewPagerId = args.getInt(ARG_VIEW_PAGER_ID);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_news, container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.rcv);
		EmptyItemDecoration divider = new EmptyItemDecoration();
		recyclerView.addItemDecoration(divider);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(manager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
				int totalItemCount = layoutManager.getItemCount();
				// lastVisibleItem stays 0 if the layout manager is not a LinearLayoutManager,
				// which makes the remaining count equal the total item count.
				int lastVisibleItem = 0;
				if (layoutManager instanceof LinearLayoutManager) {
					LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
					lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
					// No row is fully visible when one row is taller than the screen, so the last
					// partly visible row is used instead.
					if (lastVisibleItem == -1) {
						lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
					}
				}
				// Prefetches once 15 or fewer items remain past the last visible one; for example,
				// with 40 items and row 26 last fully visible, 40 - 26 = 14 triggers a load.
				if (totalItemCount - lastVisibleItem <= 15) {
					if (hasMore && !loading) {
						// Only the page the user is looking at loads on scroll, so off-screen
						// pages kept by the ViewPager do not fetch.
						if (viewPager != null && viewPager.getCurrentItem() == position) {
							new NewsLoadThread().start();
						}
					}
				}
			}
		});
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@TargetApi(14)
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// canScrollVertically(1) is false when the list cannot move further down, so
				// touching at the bottom asks for the next page even if the scroll threshold was
				// not crossed; unlike the scroll path, it does not check the current ViewPager
				// item.
				if (!recyclerView.canScrollVertically(1)) {
					if (hasMore && !loading) {
						new NewsLoadThread().start();
					}
				}
				// Returning false leaves the touch unconsumed, so the RecyclerView still scrolls
				// normally.
				return false;
			}
		});
		// The ViewPager is found in the activity's view tree, so the hosting activity must already
		// have it in its layout when this view is created.
		viewPager = (ViewPager) getActivity().findViewById(viewPagerId);
		// Only the current page starts its first load here; other pages start later through
		// loadNews when selected, or through scrolling.
		if (viewPager != null && viewPager.getCurrentItem() == position) {
			loadNews();
		}
		return root;
	}
	
	/**
	 * 判断第一个节点是否可见
	 * @return true在最顶部，false在有偏移
	 */
	public boolean isAtTop() {
		if (recyclerView != null) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			int firstCompletelyVisibleItemPosition = 0;
			if (layoutManager instanceof LinearLayoutManager) {
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
				// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible
				// or the list is empty, so isAtTop reports false in those cases.
				firstCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			}
			return firstCompletelyVisibleItemPosition == 0;
		}
		return false;
	}
	
	/**
	 * 滑动到顶部
	 */
	public void scrollToTop() {
		if (recyclerView != null) {
			int position = 0;
			recyclerView.scrollToPosition(position);
		}
	}
	
	/**
	 * 刷新列表（可以但不一定是重新加载列表）
	 */
	public void refresh() {
		// Does nothing until the first page has created the adapter, because NewsHandler sets the
		// adapter only on the first non-empty result.
		if (recyclerView != null && newsList != null && adapter != null) {
			newsList.clear();
			// Re-reads the ad setting so that later binds use the current value.
			adapter.adConfig = StringMatcher.getFindBanPlatform();
			adapter.notifyDataSetChanged();
			// pageIndex goes back to 0 only after the feed ran out; otherwise the reload asks for
			// the next page number. For example, after pages 0 to 2 loaded, pageIndex is 3, and
			// refresh fills the emptied list from page 3.
			if (!hasMore) {
				pageIndex = 0;
			}
			// Set before starting the thread so that scroll-triggered loads are allowed again
			// after an empty page.
			hasMore = true;
			new NewsLoadThread().start();
		}
	}
	
	/**
	 * No list state is written to the bundle; newsList, pageIndex and the flags live only in
	 * fields.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Holds the fragment through a WeakReference, so a pending message does not keep a discarded
	 * fragment in memory.
	 */
	private static class NewsHandler extends Handler {
		public static final int MSG_LOAD_ERROR = 0;
		public static final int MSG_LOAD_SUCCESS = 1;
		private WeakReference<NewsFragment> fragmentRef;
		
		private NewsHandler(NewsFragment fragment) {
			fragmentRef = new WeakReference<NewsFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NewsFragment fragment = fragmentRef.get();
			// The weak reference may already be cleared, and a detached fragment has no views to
			// update, so the message is dropped in those cases.
			if (ApiUtil.isFragmentUnusable(fragment)) {
				return;
			}
			switch (msg.what) {
				case MSG_LOAD_SUCCESS: {
					List<DatNews> list = (List<DatNews>) msg.obj;
					// A successful page with no items means the feed is finished, and that is the
					// only place hasMore is cleared.
					if (list != null && list.size() > 0) {
						int l = list.size();
						int s = fragment.newsList.size();
						fragment.newsList.addAll(list);
						// The first non-empty page creates the adapter and attaches it, which lays
						// out the whole list; later pages only announce the rows they added.
						if (fragment.adapter == null) {
							fragment.adapter = fragment.new NewsAdapter();
							fragment.recyclerView.setAdapter(fragment.adapter);
						}
						else {
							// s is the list size before addAll, so with 20 rows already shown and
							// 10 new ones, rows 20 to 29 are reported as inserted.
							fragment.adapter.notifyItemRangeInserted(s, l);
						}
					}
					else {
						fragment.hasMore = false;
					}
				}
				break;
				
				// The error reason is taken from the message, but no view is updated for a failed
				// load.
				case MSG_LOAD_ERROR: {
					String reason = (String) msg.obj;
				}
				break;
			}
		}
	}
	
	/**
	 * Inner (non-static) class, so it reads newsList, screenWidth, imageCacheDir and the
	 * fragment's activity directly.
	 */
	private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Ad setting read from StringMatcher when the adapter is built, and again by refresh.
		 */
		private String adConfig;
		
		public NewsAdapter() {
			adConfig = StringMatcher.getFindBanPlatform();
		}
		
		@Override
		public int getItemViewType(int position) {
			// The view type is DatNews.getType(): 0 text only, 1 small thumbnail, 2 three images,
			// 3 large image, 4 ad row; onCreateViewHolder and onBindViewHolder switch on the same
			// values.
			int itemType = newsList.get(position).getType();
			if (!adConfig.contains("flow")) {
				if (!CallLogHelper.isForeignChannel() && position % 8 == 2) {
					GdtAdManager.feedViews.size();
				}
			}
			return itemType;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Recomputed from the item so the cast below matches the holder that
			// onCreateViewHolder built for this type.
			int itemType = getItemViewType(position);
			switch (itemType) {
				case 0: {
					TextNewsHolder textHolder = (TextNewsHolder) holder;
					DatNews news = newsList.get(position);
					String title = news.getTitle();
					textHolder.title.setText(title);
					
					String authorName = news.getAuthor_name();
					textHolder.author.setText(authorName);
					
					String time = news.getDate();
					time = DateUtil.formatTimeAgoFromString(time);
					textHolder.time.setText(time);
				}
				break;
				
				case 1: {
					SmallNewsHolder smallHolder = (SmallNewsHolder) holder;
					DatNews news = newsList.get(position);
					String iconUrl = news.getThumbnail_pic_s();
					// Falls back through the thumbnail getters, taking the first URL that is not
					// empty.
					if (TextUtils.isEmpty(iconUrl)) {
						iconUrl = news.getThumbnail_pic_s();
					}
					if (TextUtils.isEmpty(iconUrl)) {
						iconUrl = news.getThumbnail_pic_s02();
					}
					if (TextUtils.isEmpty(iconUrl)) {
						iconUrl = news.getThumbnail_pic_s03();
					}
					ViewGroup.LayoutParams containerLP = smallHolder.thumbnail.getLayoutParams();
					// Three thumbnails fit across the screen after 30 dp of margins: on a 1080 px
					// screen at density 3, (1080 - 90) / 3 = 330 px wide.
					containerLP.width = (int) ((screenWidth
							- UiStyleUtils.dpToPixel(getContext(), 30.0f)) / 3.0f);
					// Height is two thirds of the width, so 330 px wide gives 220 px high.
					containerLP.height = (int) (containerLP.width / 3.0f * 2);
					
					File imageFile = new File(imageCacheDir, FileNameUtils.toFileName(iconUrl));
					ImageView imageView = smallHolder.thumbnail;
					final String tagUrl = iconUrl;
					// The view's tag records which URL it should show; a recycled row rebinding to
					// another item overwrites the tag.
					imageView.setTag(tagUrl);
					Downloader.getInstance().downloadIfAbsent(iconUrl, imageFile.getAbsolutePath(), new Downloader.DownloadCallback() {
						@Override
						public void downloadSuc(String fileName, String url) {
							// getActivity() is null once the fragment is detached, and then the
							// finished download is ignored.
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							// The bitmap is decoded in the callback, before switching to the UI
							// thread, and only the setImageBitmap call runs there.
							final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fileName, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Skips the bitmap if the row has been rebound to another URL
									// meanwhile, so a late download cannot show in the wrong row.
									if (TextUtils.equals(tagUrl, (CharSequence) imageView.getTag())) {
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
						
						@Override
						public void downloadStart(long total) {
						}
						
						@Override
						public void downloadProgress(long rate, long total) {
						}
						
						@Override
						public void downloadFail(String url, String desc) {
						}
					});
					smallHolder.thumbnail.setVisibility(View.VISIBLE);
					
					String title = news.getTitle();
					smallHolder.title.setText(title);
					
					String authorName = news.getAuthor_name();
					smallHolder.author.setText(authorName);
					
					String time = news.getDate();
					time = DateUtil.formatTimeAgoFromString(time);
					smallHolder.time.setText(time);
				}
				break;
				
				case 2: {
					ThreeImageNewsHolder threeHolder = (ThreeImageNewsHolder) holder;
					DatNews news = newsList.get(position);
					String iconUrl01 = news.getThumbnail_pic_s();
					String iconUrl02 = news.getThumbnail_pic_s02();
					String iconUrl03 = news.getThumbnail_pic_s03();
					ViewGroup.LayoutParams containerLP = threeHolder.picContainer.getLayoutParams();
					// Uses the same per-image size as the small layout: on a 1080 px screen at
					// density 3 the picture row is 990 / 3 / 3 * 2 = 220 px high.
					containerLP.height = (int) ((screenWidth
							- UiStyleUtils.dpToPixel(getContext(), 30.0f)) / 3.0f / 3.0f * 2);
					
					File imageFile01 = new File(imageCacheDir, FileNameUtils.toFileName(iconUrl01));
					ImageView imageView01 = threeHolder.picOne;
					// Each of the three image views carries its own URL tag and callback, so each
					// image is placed or dropped on its own.
					imageView01.setTag(iconUrl01);
					Downloader.getInstance().downloadIfAbsent(iconUrl01, imageFile01.getAbsolutePath(), new Downloader.DownloadCallback() {
						@Override
						public void downloadSuc(String fileName, String url) {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fileName, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (TextUtils.equals(iconUrl01, (CharSequence) imageView01.getTag())) {
										imageView01.setImageBitmap(bitmap);
									}
								}
							});
						}
						
						@Override
						public void downloadStart(long total) {
						}
						
						@Override
						public void downloadProgress(long rate, long total) {
						}
						
						@Override
						public void downloadFail(String url, String desc) {
						}
					});
					
					File imageFile02 = new File(imageCacheDir, FileNameUtils.toFileName(iconUrl02));
					ImageView imageView02 = threeHolder.picTwo;
					imageView02.setTag(iconUrl02);
					Downloader.getInstance().downloadIfAbsent(iconUrl02, imageFile02.getAbsolutePath(), new Downloader.DownloadCallback() {
						@Override
						public void downloadSuc(String fileName, String url) {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fileName, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (TextUtils.equals(iconUrl02, (CharSequence) imageView02.getTag())) {
										imageView02.setImageBitmap(bitmap);
									}
								}
							});
						}
						
						@Override
						public void downloadStart(long total) {
						}
						
						@Override
						public void downloadProgress(long rate, long total) {
						}
						
						@Override
						public void downloadFail(String url, String desc) {
						}
					});
					
					File imageFile03 = new File(imageCacheDir, FileNameUtils.toFileName(iconUrl03));
					ImageView imageView03 = threeHolder.picThree;
					imageView03.setTag(iconUrl03);
					Downloader.getInstance().downloadIfAbsent(iconUrl03, imageFile03.getAbsolutePath(), new Downloader.DownloadCallback() {
						@Override
						public void downloadSuc(String fileName, String url) {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fileName, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (TextUtils.equals(iconUrl03, (CharSequence) imageView03.getTag())) {
										imageView03.setImageBitmap(bitmap);
									}
								}
							});
						}
						
						@Override
						public void downloadStart(long total) {
						}
						
						@Override
						public void downloadProgress(long rate, long total) {
						}
						
						@Override
						public void downloadFail(String url, String desc) {
						}
					});
					
					String title = news.getTitle();
					threeHolder.title.setText(title);
					
					String authorName = news.getAuthor_name();
					threeHolder.author.setText(authorName);
					
					String time = news.getDate();
					time = DateUtil.formatTimeAgoFromString(time);
					threeHolder.time.setText(time);
				}
				break;
				
				case 3: {
					BigNewsHolder bigHolder = (BigNewsHolder) holder;
					DatNews news = newsList.get(position);
					String iconUrl = news.getThumbnail_pic_big();
					int width = news.getThumbnail_pic_w();
					int height = news.getThumbnail_pic_h();
					ViewGroup.LayoutParams imgLayoutParams = bigHolder.thumbnail.getLayoutParams();
					// Keeps the server's aspect ratio at full screen width: a 600 x 400 image on a
					// 1080 px screen gets 1.0 * 400 / 600 * 1080 = 720 px of height.
					if (width > 0 && height > 0) {
						imgLayoutParams.width = screenWidth;
						imgLayoutParams.height = (int) (1.0F * height / width * screenWidth);
					}
					else {
						// Without usable dimensions, including zero or negative ones, the image is
						// given half the screen width as height, for example 540 px on a 1080 px
						// screen.
						imgLayoutParams.width = screenWidth;
						imgLayoutParams.height = (int) (screenWidth / 2.0f);
					}
					
					File imageFile = new File(imageCacheDir, FileNameUtils.toFileName(iconUrl));
					ImageView imageView = bigHolder.thumbnail;
					imageView.setTag(iconUrl);
					Downloader.getInstance().downloadIfAbsent(iconUrl, imageFile.getAbsolutePath(), new Downloader.DownloadCallback() {
						@Override
						public void downloadSuc(String fileName, String url) {
							final FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(fileName, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (TextUtils.equals(iconUrl, (CharSequence) imageView.getTag())) {
										imageView.setImageBitmap(bitmap);
									}
								}
							});
						}
						
						@Override
						public void downloadStart(long total) {
						}
						
						@Override
						public void downloadProgress(long rate, long total) {
						}
						
						@Override
						public void downloadFail(String url, String desc) {
						}
					});
					
					String title = news.getTitle();
					bigHolder.title.setText(title);
					
					String authorName = news.getAuthor_name();
					bigHolder.author.setText(authorName);
					
					String time = news.getDate();
					time = DateUtil.formatTimeAgoFromString(time);
					bigHolder.time.setText(time);
				}
				break;
				
				case 4: {
					AdHolder adHolder = (AdHolder) holder;
					// This local value shadows the adapter's adConfig field and decides which ad
					// platform this row uses.
					String adConfig = StringMatcher.selectAdPlatform("toutiao:4/gdt:1", StringMatcher.GDT_TOUTIAO_SPLASH_PLATFORMS);
					// 判断是否是华为渠道、从网络获取的控制配置信息中获取是否需要屏蔽广告
					Map<String, Object> sysParams = FileStore.loadSysParams(getActivity());
					if (sysParams != null && sysParams.size() > 0) {
						// Only an exact "1" for this system parameter, together with the channel
						// meta-data matching the fixed channel name, forces the choice to
						// "toutiao".
						String controlGdtAd = (String) sysParams.get("HUAWEI_HIDE_GDT_AD");
						if (controlGdtAd != null && controlGdtAd.equals("1")) {
							String channelId = MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
							if (channelId.equals("华为")) {
								adConfig = "toutiao";
							}
						}
					}
					boolean isShowGdt = false;
					// Only the exact value "gdt" shows ads here; any other selected platform only
					// logs.
					if (adConfig.equals("gdt")) {
						isShowGdt = true;
					}
					try {
						// Nothing is shown while the shared feedViews pool is empty, so the row
						// keeps its sized but empty container.
						if (GdtAdManager.feedViews.size() > 0) {
							if (!isShowGdt) {// 显示头条
								AppLogger.info("other", "toutiao--showAd:" + position);
							}
							else {
								AppLogger.info("other", "gdt--showAd:" + position);
								// showNextFeed puts an ad view into this row's container, using
								// the same width and height that loadNews passed when loading feed
								// ads.
								adManager.showNextFeed(getActivity(), screenWidth, adHeight, adHolder.container);
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
				default:
					break;
			}
			// A new listener is set on every bind, replacing the one from the view's earlier
			// binding.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time instead of captured at bind time, because
					// rows shift when pages are inserted or the list is cleared.
					int pos = recyclerView.getChildAdapterPosition(view);
					// NO_POSITION (-1) is returned while the view is being removed or the layout
					// is changing, and such clicks are ignored.
					if (pos < 0) {
						return;
					}
					DatNews news = newsList.get(pos);
					String url = news.getUrl();
					// Items without a URL do nothing on click; otherwise the click is reported as
					// a "news" event before opening the page.
					if (!TextUtils.isEmpty(url)) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", "click_time_" + category);
						EventTracker.reportEvent(getActivity(), map, "news");
						Intent intent = new Intent(getActivity(), ThirdPartyActivity.class);
						intent.putExtra("title", news.getTitle());
						intent.putExtra("url", url);
						// The hide flags are passed as strings made with String.valueOf, so
						// ThirdPartyActivity has to read them as strings.
						intent.putExtra("hideBottomAndroid", String.valueOf(news.getHideBottomAndroid()));
						intent.putExtra("hideTopAndroid", String.valueOf(news.getHideTopAndroid()));
						intent.putExtra("icon_url", "");
						intent.putExtra("show_adds", true);
						startActivity(intent);
					}
				}
			});
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View root;
			LayoutInflater inflater = getActivity().getLayoutInflater();
			RecyclerView.ViewHolder holder = null;
			// Each news layout gets the same pressed-state background and text sizes; only the ad
			// row is sized to screenWidth by adHeight.
			switch (viewType) {
				case 0:
					root = inflater.inflate(R.layout.listview_news_text, parent, false);
					TextNewsHolder textHolder = new TextNewsHolder(root);
					holder = textHolder;
					// 设置背景，正常状态下为白色
					ApiUtil.setViewBackground(root, UiStyleUtils.createPressedRoundSelector(0xffffff, ApiUtil.getAppColor(R.color.BgColor), 0));
					boolean isHighDensity = UiStyleUtils.isHighDensity(getContext());
					// Text is one size smaller on high-density screens: title 15 instead of 17,
					// author 11 instead of 12, time 11 instead of 12.
					textHolder.title.setTextSize((!isHighDensity) ? 17 : 15);
					textHolder.author.setTextSize((isHighDensity) ? 11 : 12);
					textHolder.time.setTextSize((!isHighDensity) ? 12 : 11);
					break;
				
				case 1:
					root = inflater.inflate(R.layout.listview_news_small, parent, false);
					SmallNewsHolder smallHolder = new SmallNewsHolder(root);
					holder = smallHolder;
					// 设置背景，正常状态下为白色
					ApiUtil.setViewBackground(root, UiStyleUtils.createPressedRoundSelector(0xffffff, ApiUtil.getAppColor(R.color.BgColor), 0));
					isHighDensity = UiStyleUtils.isHighDensity(getContext());
					smallHolder.title.setTextSize((!isHighDensity) ? 17 : 15);
					smallHolder.author.setTextSize((isHighDensity) ? 11 : 12);
					smallHolder.time.setTextSize((!isHighDensity) ? 12 : 11);
					break;
				
				case 2:
					root = inflater.inflate(R.layout.listview_news_three, parent, false);
					ThreeImageNewsHolder threeHolder = new ThreeImageNewsHolder(root);
					holder = threeHolder;
					// 设置背景，正常状态下为白色
					ApiUtil.setViewBackground(root, UiStyleUtils.createPressedRoundSelector(0xffffff, ApiUtil.getAppColor(R.color.BgColor), 0));
					isHighDensity = UiStyleUtils.isHighDensity(getContext());
					threeHolder.title.setTextSize((!isHighDensity) ? 17 : 15);
					threeHolder.author.setTextSize((isHighDensity) ? 11 : 12);
					threeHolder.time.setTextSize((!isHighDensity) ? 12 : 11);
					break;
				
				case 3:
					root = inflater.inflate(R.layout.listview_news_big, parent, false);
					BigNewsHolder bigHolder = new BigNewsHolder(root);
					holder = bigHolder;
					// 设置背景，正常状态下为白色
					ApiUtil.setViewBackground(root, UiStyleUtils.createPressedRoundSelector(0xffffff, ApiUtil.getAppColor(R.color.BgColor), 0));
					isHighDensity = UiStyleUtils.isHighDensity(getContext());
					bigHolder.title.setTextSize((!isHighDensity) ? 17 : 15);
					bigHolder.author.setTextSize((isHighDensity) ? 11 : 12);
					bigHolder.time.setTextSize((!isHighDensity) ? 12 : 11);
					break;
				
				case 4:
					root = getActivity().getLayoutInflater().inflate(R.layout.listview_news_ad, parent, false);
					AdHolder adHolder = new AdHolder(root);
					holder = adHolder;
					// The ad container is fixed at screenWidth by adHeight, for example 1080 x 720
					// px, the same size used to request feed ads.
					ViewGroup.LayoutParams containerLP = adHolder.container.getLayoutParams();
					containerLP.width = screenWidth;
					containerLP.height = adHeight;
					break;
				
				default:
					break;
			}
			return holder;
		}
		
		@Override
		public int getItemCount() {
			return newsList.size();
		}
		
		private class TextNewsHolder extends RecyclerView.ViewHolder {
			private TextView title;
			private TextView author;
			private TextView time;
			
			public TextNewsHolder(View rootView) {
				super(rootView);
				title = (TextView) rootView.findViewById(R.id.tv_title);
				author = (TextView) rootView.findViewById(R.id.tv_author);
				time = (TextView) rootView.findViewById(R.id.tv_time);
			}
		}
		
		private class SmallNewsHolder extends RecyclerView.ViewHolder {
			private ImageView thumbnail;
			private TextView title;
			private TextView author;
			private TextView time;
			
			public SmallNewsHolder(View rootView) {
				super(rootView);
				thumbnail = (ImageView) rootView.findViewById(R.id.iv_small);
				title = (TextView) rootView.findViewById(R.id.tv_title);
				author = (TextView) rootView.findViewById(R.id.tv_author);
				time = (TextView) rootView.findViewById(R.id.tv_time);
			}
		}
		
		private class ThreeImageNewsHolder extends RecyclerView.ViewHolder {
			private LinearLayout picContainer;
			private ImageView picOne;
			private ImageView picTwo;
			private ImageView picThree;
			private TextView title;
			private TextView author;
			private TextView time;
			
			public ThreeImageNewsHolder(View rootView) {
				super(rootView);
				picContainer = (LinearLayout) rootView.findViewById(R.id.ll_pics);
				picOne = (ImageView) rootView.findViewById(R.id.iv_one);
				picTwo = (ImageView) rootView.findViewById(R.id.iv_two);
				picThree = (ImageView) rootView.findViewById(R.id.iv_three);
				title = (TextView) rootView.findViewById(R.id.tv_title);
				author = (TextView) rootView.findViewById(R.id.tv_author);
				time = (TextView) rootView.findViewById(R.id.tv_time);
			}
		}
		
		private class BigNewsHolder extends RecyclerView.ViewHolder {
			private ImageView thumbnail;
			private TextView title;
			private TextView author;
			private TextView time;
			
			public BigNewsHolder(View rootView) {
				super(rootView);
				thumbnail = (ImageView) rootView.findViewById(R.id.iv_big);
				title = (TextView) rootView.findViewById(R.id.tv_title);
				author = (TextView) rootView.findViewById(R.id.tv_author);
				time = (TextView) rootView.findViewById(R.id.tv_time);
			}
		}
		
		private class AdHolder extends RecyclerView.ViewHolder {
			private LinearLayout container;
			
			public AdHolder(View rootView) {
				super(rootView);
				container = (LinearLayout) rootView.findViewById(R.id.ll_container);
			}
		}
	}
	
	/**
	 * Fetches the page at pageIndex for category and reports the result through NewsHandler; it is
	 * started from loadNews, refresh, the scroll listener and the touch listener.
	 */
	public class NewsLoadThread extends Thread {
		public NewsLoadThread() {
			super();
			// Gives every load thread the name "NewsFragment/NewsLoadThread", which makes it easy
			// to find in thread dumps.
			setName(NewsFragment.class.getSimpleName() + "/" + NewsLoadThread.class.getSimpleName());
		}
		
		@Override
		public void run() {
			// All load threads lock on the shared StringMatcher.PAGE_ACTION object, so overlapping
			// threads queue and fetch pages one at a time, and each reads the pageIndex left by
			// the one before it.
			synchronized (StringMatcher.PAGE_ACTION) {
				loading = true;
				// The page is requested with pageIndex and category; an empty result is treated as
				// a connection failure.
				String result = ApiClient.getErrorHelper().formatCode(pageIndex, category);
				Message msg = handler.obtainMessage();
				if (TextUtils.isEmpty(result)) {
					Context context = getContext();
					// The context may be null if the fragment is detached, and then the error
					// reason is null.
					String reason = context != null ? context.getString(R.string.server_connection_error) : null;
					msg.what = NewsHandler.MSG_LOAD_ERROR;
					msg.obj = reason;
					handler.sendMessage(msg);
				}
				else {
					try {
						JSONObject json = new JSONObject(result);
						String resultCode = (String) json.get("resultCode");
						// Only resultCode "0" counts as success; otherwise the server's "reason"
						// string becomes the error message.
						if (resultCode.equals("0")) {
							List<DatNews> list = new ArrayList<DatNews>();
							JSONArray mediaArray = json.getJSONArray("mediaList");
							int length = mediaArray.length();
							for (int i = 0; i < length; i++) {
								DatNews news = new DatNews();
								JSONObject o = mediaArray.optJSONObject(i);
								// Entries that are not JSON objects, or that DatNews.resolve
								// rejects, are skipped, so a page can yield fewer items than
								// mediaList holds, even zero, which NewsHandler then treats as the
								// end of the feed.
								if (o != null && news.resolve(o)) {
									list.add(news);
								}
							}
							msg.what = NewsHandler.MSG_LOAD_SUCCESS;
							msg.obj = list;
							handler.sendMessage(msg);
							// Incremented only on success, and while still holding the lock, so
							// the next thread asks for the following page.
							pageIndex++;
						}
						else {
							String reason = json.getString("reason");
							msg.what = NewsHandler.MSG_LOAD_ERROR;
							msg.obj = reason;
							handler.sendMessage(msg);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						Context context = getContext();
						String reason = context != null ? context.getString(R.string.server_data_cannot_resolve) : null;
						msg.what = NewsHandler.MSG_LOAD_ERROR;
						msg.obj = reason;
						handler.sendMessage(msg);
					}
				}
				// Cleared inside the lock after the message is sent, which lets the scroll and
				// touch triggers start the next load.
				loading = false;
			}
		}
	}
}
