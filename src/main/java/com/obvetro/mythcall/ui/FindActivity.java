/*
 * Drives the discovery tab: a looping banner pager with page dots, a grid whose first cell shows
 * weather and whose other cells open server-defined items, and a tabbed pager of news pages.
 * onCreate builds the view tree, and the first onSuccess (reached from onResume while the find tab
 * is current) runs setupViews, which creates MainHandler and starts FetchItemsThread. That thread
 * posts the news tab list, loads weather, then either posts the stored items or starts
 * ParseItemsThread to fetch and store fresh ones. Every result reaches MainHandler, which rebuilds
 * banner and grid on the main thread and falls back to the stored items on error. Background
 * threads and the handler share the weather, the item lists and the static itemsByType, and two
 * self-repeating messages keep the banner scrolling and the weather reloading every thirty
 * minutes.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.models.FindItem;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CoordinatorLinearLayout;
import com.obvetro.mythcall.widget.DanceTextView;
import com.obvetro.mythcall.widget.HorseTextView;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.PagerSlider;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support-library fragment despite its name; it only gets its content through onCreate and
 * onCreateView, and its refresh work is gated by onSuccess and onHide, which onResume and onPause
 * call only while the home screen shows the find tab.
 */
public class FindActivity extends BaseFragment implements View.OnClickListener {

    /**
     * Sized to the status bar height in setupViews and then hidden, so it takes no space in the
     * layout.
     */
    private TextView statusMask;//状态栏遮罩
    private View rootView;
    /**
     * Period of the banner auto-scroll loop; each tick still skips its advance if the user is
     * touching or a page changed less than 3000 ms earlier, so the effective gap can be longer
     * than this.
     */
    private static final int BANNER_INTERVAL_MS = 8000;
    public static final String IMAGE_LOADER_DIR = "ImageLoader";
    public static final String IMAGE_LOADER_IMG1_DIR = IMAGE_LOADER_DIR + "/" + "IMG1";
    public static final String IMAGE_LOADER_IMG2_DIR = IMAGE_LOADER_DIR + "/" + "IMG2";
    public static final int TYPE_BANNER = 6, TYPE_GRID = 5;
    protected static final int INITIAL_TAB = 0;
    /**
     * Only BITMAP_IMG3_DIR is read in this class: it becomes imageCacheDir for banner and grid
     * icons, and ParseItemsThread wipes it whenever fresh items arrive so stale icons are
     * downloaded again.
     */
    public static final String BITMAP_UTILS_DIR = "BitmapUtils";
    public static final String BITMAP_IMG1_DIR = BITMAP_UTILS_DIR + "/" + "IMG1";
    public static final String BITMAP_IMG2_DIR = BITMAP_UTILS_DIR + "/" + "IMG2";
    public static final String BITMAP_IMG3_DIR = BITMAP_UTILS_DIR + "/" + "IMG3";
    public static final String BITMAP_IMG4_DIR = BITMAP_UTILS_DIR + "/" + "IMG4";
    public static final String BITMAP_IMG5_DIR = BITMAP_UTILS_DIR + "/" + "IMG5";
    /**
     * Keyed by TYPE_BANNER and TYPE_GRID; MSG_ITEMS_LOADED swaps in the whole array it receives,
     * and openFindItem checks it before opening a sublist. Being static, it outlives this fragment
     * instance.
     */
    public static SparseArray<List<FindItem>> itemsByType = new SparseArray<>();

    /**
     * Written by loadWeather on background threads and by onActivityResult on the main thread,
     * read by grid cell 0; stays null until a fetch succeeds, which makes cell 0 show the
     * placeholder icon and default title.
     */
    private DatWeather weather;
    /**
     * The city code last used for a weather fetch; onActivityResult compares it with the stored
     * selection to tell whether the user picked another city.
     */
    private String cityCode;
    private TextView titleText;
    private View adjustView;
    private RelativeLayout titleBar;
    private ImageView favIcon;
    private File imageCacheDir;

    /**
     * One inflated page per bannerItems entry after padding; BannerPagerAdapter picks a page for
     * pager position p as bannerViews[p % bannerCount].
     */
    private List<View> bannerViews = new ArrayList<>();
    /**
     * Count of real banners before padding; it sets the number of dots, maps pages to dots, and a
     * value of exactly 1 stops auto-scroll.
     */
    private int topItemCount = 0;
    /**
     * Level "1" banners in sorted order, followed by repeated copies added as padding, so a
     * clicked index may point at a repeat.
     */
    private List<FindItem> bannerItems = new ArrayList<>();
    /**
     * Level "1" grid items; grid position p shows gridItems[p - 1] because position 0 is the
     * weather cell.
     */
    private List<FindItem> gridItems = new ArrayList<>();

    /**
     * Created in setupViews during onSuccess, so it runs on the main thread and every view change
     * below happens there. It keeps only a weak reference, so delayed messages in the queue do not
     * hold the fragment in memory.
     */
    private static final class MainHandler extends Handler {

        public static final int MSG_AUTO_SCROLL = 0, MSG_ITEMS_LOADED = 1,
                MSG_ERROR = 2, MSG_LOAD_WEATHER = 5;
        protected static final int MSG_OPEN_URL = 3;

        private MainHandler(FindActivity activity) {
            activityRef = new WeakReference<FindActivity>(activity);
        }

        WeakReference<FindActivity> activityRef;
        public static final int MSG_MEDIA_LIST = 4;

        @SuppressWarnings("unchecked")
        @Override
        public synchronized void handleMessage(Message msg) {
            // The reference may already be cleared here; ApiUtil.isFragmentUnusable is the single
            // gate deciding whether this message is handled at all.
            final FindActivity activity = activityRef.get();

            if (ApiUtil.isFragmentUnusable(activity)) {
                return;
            }

            switch (msg.what) {
                // The tick advances only when banners exist and more than one real banner was
                // loaded. Example: a swipe at 6000 ms and a tick at 8000 ms gives a gap of 2000,
                // under 3000, so no advance; the next tick at 16000 ms advances.
                case MSG_AUTO_SCROLL:
                    if (activity.bannerViews.size() > 0 && !(activity.topItemCount == 1)) {
                        long currentTime = System.currentTimeMillis();

                        if (!activity.isUserTouching) {

                            if ((currentTime - activity.lastPageChangeTime) > 3000) {
                                int currPager = activity.adPager.getCurrentItem() + 1;
                                activity.adPager.setCurrentItem(currPager);
                            }
                        }
                    }
                    // The tick re-posts itself even when it did not advance, so the loop only ends
                    // when onHide removes it; the hasMessages check stops a second chain when
                    // startRefreshTasks or a reload has already queued one.
                    if (!activity.handler.hasMessages(MSG_AUTO_SCROLL)) {
                        activity.handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, BANNER_INTERVAL_MS);
                    }
                    break;
                case MSG_ITEMS_LOADED:

                    // Both loading paths end here, so this is where the dialog shown by the
                    // FetchItemsThread constructor and the pull-to-refresh header are closed.
                    activity.loadingDialog.dismiss();
                    activity.refreshLayout.resetHeader();

                    SparseArray<List<FindItem>> typedLists = (SparseArray<List<FindItem>>) msg.obj;
                    // Clears the array held so far, then adopts the received one as the shared
                    // static.
                    FindActivity.itemsByType.clear();
                    FindActivity.itemsByType = typedLists;

                    activity.bannerItems.clear();
                    // Sorting uses FindItem's own ordering, and only items whose level string is
                    // "1" become banners.
                    List<FindItem> tempFixedList = itemsByType.get(TYPE_BANNER);
                    if (tempFixedList != null && tempFixedList.size() >= 1) {
                        Collections.sort(tempFixedList);
                        for (int i = 0; i < tempFixedList.size(); i++) {
                            FindItem findItemTemp = tempFixedList.get(i);
                            String tempLevel = findItemTemp.getLevel();
                            if (tempLevel.equals("1") ) {
                                activity.bannerItems.add(findItemTemp);
                            }
                        }
                    }
                    // Taken before the padding below, so dots and the single-banner check reflect
                    // real banners, not repeats.
                    activity.topItemCount = activity.bannerItems.size();
                    if (activity.dotsContainer.getChildCount() > 0) {
                        activity.dotsContainer.removeAllViews();
                    }
                    // One 6 dp dot per real banner, with gaps shrinking as the count grows: 7 dp
                    // for two dots, 5 dp for three, 3 dp otherwise, none before the first. The
                    // view is added before its params are read because addView supplies the
                    // LinearLayout params that are then edited in place.
                    for (int i = 0; i < activity.topItemCount; i++) {
                        StateListDrawable normal = UiStyleUtils.createDotStateDrawable(0xffe8e8e8,
                                UiStyleUtils.getCurrentBaseColor(activity.getContext()), android.R.attr.state_selected);
                        ImageView view = new ImageView(activity.hostActivity);
                        ApiUtil.setViewBackground(view, normal);
                        activity.dotsContainer.addView(view);

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                        params.width = UiStyleUtils.dpToPixel(activity.hostActivity, 6);
                        params.height = UiStyleUtils.dpToPixel(activity.hostActivity, 6);
                        if (i != 0) {
                            if (activity.topItemCount == 2) {
                                params.leftMargin = UiStyleUtils.dpToPixel(activity.hostActivity, 7);

                            } else if (activity.topItemCount == 3) {
                                params.leftMargin = UiStyleUtils.dpToPixel(activity.hostActivity, 5);
                            } else
                                params.leftMargin = UiStyleUtils.dpToPixel(activity.hostActivity, 3);
                        } else {
                            params.leftMargin = UiStyleUtils.dpToPixel(activity.hostActivity, 0);
                        }
                    }

                    // Pads by whole repeats: three banners become six, and one or two become four,
                    // since get(i) reads the growing list. Example: [A,B] gives [A,B,A,B]; [A]
                    // gives [A,A,A,A]. Repeating whole cycles keeps position % topItemCount
                    // pointing at the right dot, and leaves enough distinct page views that
                    // instantiateItem does not have to pull a view out of a neighbouring live
                    // page.
                    if (activity.bannerItems.size() == 3) {
                        for (int i = 0; i < 3; i++) {
                            activity.bannerItems.add(activity.bannerItems.get(i));
                        }
                    } else if (activity.bannerItems.size() < 4 && activity.bannerItems.size() > 0) {
                        int less = 4 - activity.bannerItems.size();
                        for (int i = 0; i < less; i++)
                            activity.bannerItems.add(activity.bannerItems.get(i));
                    }
                    List<View> tempBannerViews = new ArrayList<>();
                    for (int i = 0; i < activity.bannerItems.size(); i++) {
                        FindItem temp = activity.bannerItems.get(i);
                        String imgUrl = temp.getImgUrl();
                        View view = View.inflate(activity.hostActivity, R.layout.viewpager_banner, null);
                        final ImageView ivBg = (ImageView) view.findViewById(R.id.iv_banner);
                        // Relative image paths are resolved against a fixed image base URL, and
                        // the cache file name is a hash of the full URL, so the same image maps to
                        // the same file across loads.
                        String url = UiStyleUtils.ensureAbsoluteUrl(imgUrl, "http://images.example/resource/img/");
                        File destFile = new File(activity.imageCacheDir, FileNameUtils.hashFileName(url));
                        // On success the bitmap is decoded in the callback and only set on the
                        // image view through runOnUiThread; a failure leaves the page image blank.
                        Downloader.getInstance().downloadIfAbsent(url, destFile.getAbsolutePath(), new Downloader.DownloadCallback() {

                            @Override
                            public void downloadSuc(String url, String path) {
                                final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(url, activity.getActivity());
                                activity.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ivBg.setImageBitmap(bitmap);
                                    }
                                });
                            }

                            @Override
                            public void downloadStart(long totalLenth) {
                            }

                            @Override
                            public void downloadProgress(long currentReceived, long totalLenth) {
                            }

                            @Override
                            public void downloadFail(String url, String errorInfo) {
                            }
                        });
                        // The index is captured per page, so a padded repeat opens BannersActivity
                        // at the repeat's own index within the padded list.
                        final int bannerIndex = i;
                        ivBg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                FindItem findItem = activity.bannerItems.get(bannerIndex);
                                activity.openFindItem(bannerIndex,findItem, TYPE_BANNER, findItem.showAdd());
                            }
                        });
                        tempBannerViews.add(view);
                    }

                    // The adapter is created and attached only on the first load; later loads keep
                    // the same adapter and notify it.
                    activity.bannerViews.clear();
                    activity.bannerViews = tempBannerViews;
                    if (activity.bannerAdapter == null) {
                        activity.bannerAdapter = activity.new BannerPagerAdapter();
                        activity.adPager.setAdapter(activity.bannerAdapter);
                    } else {
                        activity.bannerAdapter.notifyDataSetChanged();
                    }

                    // bannerCount is set before any later page creation uses it as a divisor. On
                    // first load the pager jumps near the middle of its Integer.MAX_VALUE range at
                    // a multiple of bannerCount, so it starts on bannerViews[0] and can scroll
                    // both ways. Example: bannerCount 4 gives 1073741823 % 4 = 3 and position
                    // 1073741820.
                    if (activity.bannerViews.size() <= 0) {
                        activity.bannerContainer.setVisibility(View.GONE);
                    } else {
                        activity.bannerContainer.setVisibility(View.VISIBLE);
                        activity.bannerCount = activity.bannerViews.size();
                        // Only when still at position 0, so a reload keeps the page the user is
                        // on.
                        if (activity.adPager.getCurrentItem() == 0) {
                            final int commonMultiple = 1073741823 - 1073741823 % activity.bannerCount;
                            activity.adPager.setCurrentItem(commonMultiple);
                        }

                        if (activity.bannerViews.size() > 0 && !activity.handler.hasMessages(MSG_AUTO_SCROLL)&&!(activity.topItemCount == 1)) {
                            activity.handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, BANNER_INTERVAL_MS);
                        }
                    }

                    // Grid items go through the same sort and level "1" filter as banners.
                    List<FindItem> tempMoveable = itemsByType.get(TYPE_GRID);
                    List<FindItem> subMoveable = new ArrayList<>();
                    if (tempMoveable != null && tempMoveable.size() >= 1) {
                        Collections.sort(tempMoveable);
                        for (int i = 0; i < tempMoveable.size(); i++) {
                            FindItem findItemTemp = tempMoveable.get(i);
                            String tempLevel = findItemTemp.getLevel();
                            if (tempLevel.equals("1") ) {
                                subMoveable.add(findItemTemp);
                            }
                        }
                    }
                    activity.gridItems.clear();
                    activity.gridItems = subMoveable;
                    if (activity.gridAdapter == null) {
                        activity.gridAdapter = activity.new FiveGridAdapter();
                        activity.fiveGrid.setAdapter(activity.gridAdapter);
                    } else {
                        activity.gridAdapter.notifyDataSetChanged();
                    }

                    // The grid stays hidden when no server items remain, even though the adapter
                    // always has the weather cell.
                    if (activity.gridItems.size() <= 0) {
                        activity.fiveGrid.setVisibility(View.GONE);
                    } else {
                        activity.fiveGrid.setVisibility(View.VISIBLE);
                    }
                    // Run after the adapter has its new data, so the grid is sized to all its rows
                    // and never scrolls inside the outer layout.
                    activity.fitGridViewHeight(activity.fiveGrid);

                    break;
                // The error text in msg.obj is not used; instead the items stored on disk are
                // reposted as MSG_ITEMS_LOADED, so a failed fetch still shows the last saved
                // banner and grid.
                case MSG_ERROR:
                    activity.loadingDialog.dismiss();
                    activity.refreshLayout.resetHeader();

                    SparseArray<List<FindItem>> sparseArray = FileStore.loadDiscoveryItems(activity.hostActivity);
                    Message newMsg = activity.handler.obtainMessage();
                    newMsg.what = MainHandler.MSG_ITEMS_LOADED;
                    newMsg.obj = sparseArray;
                    activity.handler.sendMessage(newMsg);
                    break;
                // Opens a URL page with a blank title, both hide flags "0", extras shown and font
                // resizing off.
                case MSG_OPEN_URL:
                    String urlTemp = (String) msg.obj;
                    Intent intent = new Intent(activity.hostActivity, ThirdPartyActivity.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", urlTemp);
                    intent.putExtra("hideBottomAndroid", "0");
                    intent.putExtra("hideTopAndroid", "0");
                    intent.putExtra("icon_url", "");
                    intent.putExtra("show_adds", true);
                    intent.putExtra("change_font_size", false);
                    activity.startActivity(intent);
                    break;
                // Parses "title:type" pairs separated by "/", e.g. "Top:hot/Tech:tech" gives
                // titles [Top, Tech] and types [hot, tech]; any segment without exactly one colon
                // is skipped. The adapter's own lists are edited in place, which is why the
                // adapter and the tab strip are refreshed afterwards.
                case MSG_MEDIA_LIST:
                    String mediaList = (String) msg.obj;
                    List<String> tempList = activity.pagerAdapter.getTitles();
                    List<String> tempTypes = activity.pagerAdapter.getTypes();
                    String[] tpStrings = mediaList.split("/");
                    tempList.clear();
                    tempTypes.clear();
                    for (int i = 0; i < tpStrings.length; i++) {
                        String[] subStrings = tpStrings[i].split(":");
                        if (subStrings.length == 2) {
                            tempList.add(subStrings[0]);
                            tempTypes.add(subStrings[1]);
                        }

                    }
                    activity.pagerAdapter.notifyDataSetChanged();
                    activity.tabIndicator.populateTabs();
                    break;
                // While the tab is paused the fetch is deferred through pendingRefresh, which
                // onSuccess consumes; otherwise it runs on a new thread since loadWeather does
                // network work and itself schedules the next reload.
                case MSG_LOAD_WEATHER:
                    if (!activity.isPaused) {
                        new Thread() {
                            @Override
                            public void run() {
                                activity.loadWeather(true);
                            }
                        }.start();
                    } else {
                        activity.pendingRefresh = true;
                    }
                    break;
            }
        }
    }

    /*顶部广告栏*/
    private ViewPager adPager;
    /**
     * Made once by the first MSG_ITEMS_LOADED and reused by later loads.
     */
    private BannerPagerAdapter bannerAdapter;
    private LinearLayout dotsContainer;
    /**
     * Number of page views after padding; divisor in BannerPagerAdapter.instantiateItem, and zero
     * until the first load with banners.
     */
    private int bannerCount;
    /**
     * Set by a touch on the banner and by any non-idle pager scroll state; auto-scroll ticks skip
     * their advance while it is true.
     */
    public boolean isUserTouching = false;
    /**
     * Updated on every banner page selection, manual or automatic, for the 3000 ms rule in the
     * auto-scroll tick.
     */
    public long lastPageChangeTime;
    private RelativeLayout bannerContainer;

    /*5个图标*/
    private GridView fiveGrid;
    private FiveGridAdapter gridAdapter;

    /**
     * Null until setupViews runs in the first onSuccess, which is why onHide and startRefreshTasks
     * check it.
     */
    private MainHandler handler;
    private CoordinatorLinearLayout refreshLayout;
    private CoordinatorLinearLayout.StateChangeListener scrollCallback;
    private LoadingDialog loadingDialog;
    private PagerSlider tabIndicator;
    private ViewPager newsPager;
    private AdapterVP pagerAdapter;
    /**
     * 0 before setup, 1 while setupViews runs, 2 afterwards; only state 0 triggers setup, so the
     * views are wired exactly once.
     */
    private int loadState = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static FindActivity INSTANCE;

    /**
     * Set last in onCreate; onSuccess and onHide do nothing view-related until it is true and the
     * fragment is added.
     */
    private boolean isCreated = false;
    protected boolean isInitialized, isPaused;

    public FindActivity() {
        super();
    }

    /**
     * Creates the handler before starting FetchItemsThread or attaching listeners, because the
     * thread, the page listeners and loadWeather all post to it.
     */
    private void setupViews() {
        statusMask = (TextView) rootView.findViewById(R.id.tv_statusMask);
        statusMask.getLayoutParams().height = UiStyleUtils.getStatusBarHeight(getActivity());
        statusMask.setVisibility(View.GONE);
        loadingDialog = new LoadingDialog(hostActivity, UiStyleUtils.getCurrentBaseColor(hostActivity), true, true);
        handler = new MainHandler(this);
        refreshLayout = (CoordinatorLinearLayout) rootView.findViewById(R.id.cll);
        refreshLayout.setStatusHeight(0);

        // Pull-to-refresh reloads the banner and grid and also refreshes the currently shown news
        // page; instantiateItem on a FragmentPagerAdapter returns the existing fragment for that
        // position when one is already attached.
        refreshLayout.setOnRefreshListenerHead(new CoordinatorLinearLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchItemsThread().start();
                // 刷新新闻
                if (pagerAdapter != null) {
                    if (pagerAdapter.getTypes().size() > 0) {
                        Object fragment = pagerAdapter.instantiateItem(newsPager, newsPager.getCurrentItem());
                        if (null != fragment) {
                            NewsFragment mNewsFragment = (NewsFragment) fragment;
                            mNewsFragment.refresh();
                        }
                    }
                }
            }
        });

        // Marks the banner as touched so auto-scroll pauses; the banner pager's scroll-state
        // listener clears it again once scrolling returns to idle.
        refreshLayout.setTouchBannerListener(new CoordinatorLinearLayout.BannerTouchListener() {
            @Override
            public void onTouchBanner() {
                isUserTouching = true;
            }
        });
        boolean sbvConfig = UiStyleUtils.statusBarSkipped;
        newsPager = (ViewPager) rootView.findViewById(R.id.cll_vp);

        pagerAdapter = new AdapterVP(getContext(), getChildFragmentManager());
        newsPager.setAdapter(pagerAdapter);
        // Selecting a news tab asks that page's fragment to load its news; the count check keeps
        // the lookup inside the current tab list.
        newsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int index = newsPager.getCurrentItem();
                if (pagerAdapter.getCount()>index&&pagerAdapter != null) {
                    Object fragment = pagerAdapter.instantiateItem(newsPager, index);
                    if (null != fragment) {
                        NewsFragment mNewsFragment = (NewsFragment) fragment;
                        mNewsFragment.loadNews();
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // Keeps two news pages on each side alive, so nearby tabs keep their state while swiping.
        newsPager.setOffscreenPageLimit(2);

        tabIndicator = (PagerSlider) rootView.findViewById(R.id.cll_indicator);
        tabIndicator.setViewPager(newsPager);

        DisplayMetrics disp = getResources().getDisplayMetrics();
        // The tab indicator line is 1 dp, converted to pixels for this display.
        float sliderHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, disp);
        tabIndicator.setIndicatorHeight(sliderHeight);
        int indicatorColor = Color.BLACK;
        tabIndicator.setIndicatorColor(indicatorColor);
        tabIndicator.setTextColor(0xff6f6f6f);
        tabIndicator.setSelectedTextColor(indicatorColor);
        tabIndicator.setUnderlineHeight(0);
        // Reselecting the current tab scrolls the news list or the page to the top rather than
        // switching tabs.
        tabIndicator.setListener(new PagerSlider.OnTabReselectedListener() {
            @Override
            public void onTabReselected() {
                refreshCurrentNews();
            }
        });

        adPager = (ViewPager) rootView.findViewById(R.id.vp_ads);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.rl_banner);
        bannerContainer.setVisibility(View.GONE);
        dotsContainer = (LinearLayout) rootView.findViewById(R.id.ll_remind);
        // Holds the screen width; the banner height is 300/640 of it plus one pixel. Example:
        // width 1080 gives 1080 / 640 * 300 = 506.25, cast to 506, plus 1 = 507 px.
        int height = UiStyleUtils.getScreenWidth(hostActivity);
        int imageHeight = (int) (300 * (1.0f * (height / 640.0f))) + 1;
        bannerContainer.getLayoutParams().height = imageHeight;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adPager.getLayoutParams();
        layoutParams.height = imageHeight;
        // Highlights dot position % topItemCount and records the change time. Example:
        // topItemCount 2 and page 1073741821 select the second dot; topItemCount 0 leaves every
        // dot unselected and avoids a division by zero.
        adPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lastPageChangeTime = System.currentTimeMillis();
                int childCount = dotsContainer.getChildCount();
                if (childCount > 0) {
                    for (int i = 0; i < childCount; i++) {
                        if (topItemCount != 0 && i == position % topItemCount) {
                            dotsContainer.getChildAt(i).setSelected(true);
                        } else
                            dotsContainer.getChildAt(i).setSelected(false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Dragging and settling both count as touching, including settling after an
                // automatic advance.
                isUserTouching = arg0 != ViewPager.SCROLL_STATE_IDLE;
            }
        });

        fiveGrid = (GridView) rootView.findViewById(R.id.gv_five);
        fiveGrid.setVisibility(View.GONE);

        // The thread's constructor runs here on the main thread and shows the loading dialog
        // before the work starts.
        new FetchItemsThread().start();
        boolean inchLess41 = UiStyleUtils.isHighDensity(hostActivity);
        // Tab text is 13 sp when UiStyleUtils.isHighDensity reports true, else 15 sp, converted to
        // pixels.
        tabIndicator.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, inchLess41 ? 13 : 15, disp));
    }

    /**
     * Must be constructed on the main thread because its constructor shows the loading dialog; the
     * dialog is closed by MSG_ITEMS_LOADED or MSG_ERROR, which every path of this thread and of
     * ParseItemsThread posts.
     */
    public class FetchItemsThread extends Thread {

        public FetchItemsThread() {
            super();
            loadingDialog.show();
            setName(FindActivity.class.getSimpleName() + "/" + FetchItemsThread.class.getSimpleName());
        }

        @Override
        public void run() {
            super.run();

            AppPreferences sp = AppPreferences.getInstance();

            // Marker saved for the items currently on disk, compared below with the server's
            // marker.
            String currDiscoveryUpadteDate = sp.getString("PARAM_DISCOVERYITEMS_LOCAL");
            String findBanStr = sp.getStringWithDefault("FIND_BAN_ITEMS");
            Map<String, Object> sysParams = FileStore.loadSysParams(hostActivity);
            // Java precedence makes this (non-empty and equal to "0") or (media list missing). In
            // either case user info is queried and system parameters are re-parsed from it, but
            // only when its resultCode is "0"; otherwise the stored map is kept.
            if (!TextUtils.isEmpty(findBanStr) && findBanStr.equals("0") || !sysParams.containsKey("DISCOVERY_MEDIA_LIST")) {
                String currMobile = AppPreferences.getInstance().getPhoneNumber();
                String userInfoResult = ApiClient.getErrorHelper().queryUserInfo(currMobile);

                if (!TextUtils.isEmpty(userInfoResult)) {
                    userInfoResult = userInfoResult.trim();
                    try {
                        JSONObject infoObj = new JSONObject(userInfoResult);
                        String resultCode = infoObj.getString("resultCode");
                        if (resultCode.equals("0")) {
                            sysParams = ApiClient.parseSysParams(userInfoResult, hostActivity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            String newsList = (String) sysParams.get("DISCOVERY_MEDIA_LIST");
            String findBanPlatform = StringMatcher.getFindBanPlatform();
            // News tabs are built only when a media list exists and the ban platform string does
            // not contain "news".
            if (!TextUtils.isEmpty(newsList) && !findBanPlatform.contains("news")) {
                Message msg = handler.obtainMessage();
                msg.what = MainHandler.MSG_MEDIA_LIST;
                msg.obj = newsList;
                handler.sendMessage(msg);
            }

            // Stored items are reused only when the server marker (from preferences, or fetched
            // and parsed when empty) and the local marker are both non-empty and the server one
            // does not sort after the local one. Equal strings give compareTo 0 and reuse; a
            // server value sorting later, an empty value, or no stored items forces a fresh fetch.
            SparseArray<List<FindItem>> sparseArray = FileStore.loadDiscoveryItems(hostActivity);
            boolean needRefresh = false;
            if (sparseArray.size() > 0) {
                String currUpdate = sp.getString("PARAM_DISCOVERYITEMS");
                if (TextUtils.isEmpty(currUpdate)) {
                    String currMobile = AppPreferences.getInstance().getPhoneNumber();
                    String result = ApiClient.getErrorHelper().encodeBase64(currMobile);
                    if (!TextUtils.isEmpty(result)) {
                        result = result.trim();
                        Map<String, String> updateDates = ApiClient.parseUpdateDates(result);
                        if (updateDates.containsKey("PARAM_DISCOVERYITEMS")) {
                            currUpdate = updateDates.get("PARAM_DISCOVERYITEMS");
                        }
                    }
                }
                if (!TextUtils.isEmpty(currUpdate) && !TextUtils.isEmpty(currDiscoveryUpadteDate) && currUpdate.compareTo(currDiscoveryUpadteDate) <= 0) {
                    needRefresh = false;
                } else {
                    needRefresh = true;
                }
            } else {
                needRefresh = true;
            }

            Message msg = handler.obtainMessage();
            // Runs synchronously on this thread, so the items are posted only after the weather
            // fetch finishes; false skips the grid refresh because MSG_ITEMS_LOADED rebuilds the
            // grid anyway.
            loadWeather(false);
            if (needRefresh) {
                new ParseItemsThread("FindActivity--threadGetDiscoveryItemsList").start();
            } else {
                msg.what = MainHandler.MSG_ITEMS_LOADED;
                msg.obj = sparseArray;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Routes a click by what the item carries: a link opens either the banner viewer or a web
     * page, and with no link the native name picks a screen; an unknown native name does nothing.
     * position matters only for banners, where it is the index into bannerItems.
     */
    private void openFindItem(int position,FindItem findItem, int type, boolean showAdd) {
        String siteName = findItem.getName();
        String linkUrl = findItem.getLinkUrl();
        String clientNativeName = findItem.getClientNativeName();
        String itemId = findItem.getItemId();
        String imgUrl = findItem.getImgUrl();

        if (!TextUtils.isEmpty(linkUrl)) {
            if (type == TYPE_BANNER) {
                Intent intent = new Intent(getActivity(), BannersActivity.class);
                // ArrayList implements Serializable, so the whole padded banner list goes as one
                // extra; its elements must be serializable too for the intent to be written.
                intent.putExtra("Extra_FindItems", (Serializable) bannerItems);  // 传递集合，要 Serializable
                intent.putExtra("Extra_CurrentItem", position);
                startActivity(intent);
            } else {
                // Grid clicks are reported as a tracking event carrying the item name before the
                // page opens.
                Map<String, Object> event = new HashMap<String, Object>();

                event.put("title", siteName);
                EventTracker.reportEvent(hostActivity, event,
                        "EVENT_DISCOVERY_ITEM_CLICK");

                // User placeholders in the link are replaced before it is passed on.
                String url = UiStyleUtils.replaceUserPlaceholders(linkUrl);

                Intent intent = new Intent(hostActivity, ThirdPartyActivity.class);
                intent.putExtra("title", siteName);
                intent.putExtra("url", url);
                String hideBottomAndroid = findItem.getHideBottomAndroid();
                String hideTopAndroid = findItem.getHideTopAndroid();
                intent.putExtra("hideBottomAndroid", hideBottomAndroid);
                intent.putExtra("hideTopAndroid", hideTopAndroid);
                intent.putExtra("icon_url", imgUrl);
                intent.putExtra("show_adds", showAdd);
                // Font resizing is turned on when the short description is blank.
                boolean changeFontSize = StringMatcher.isTrimmedOrEmpty(findItem.getShortDescription());
                intent.putExtra("change_font_size", changeFontSize);
                startActivity(intent);
            }
        } else if (clientNativeName.equals("discoverySublist")) {
            // A sublist opens only after a load has filled itemsByType for this type; before that
            // a toast asks the user to retry later.
            if (itemsByType.get(type) != null) {
                Intent intent = new Intent(hostActivity, SubFindActivity.class);
                intent.putExtra("type", String.valueOf(type));
                intent.putExtra("title", siteName);
                intent.putExtra("itemId", itemId);
                startActivity(intent);
            } else {
                String message = getString(R.string.loading_try_later);
                WarningDialog.showToastWithAnim(hostActivity, message, R.style.ToastAnim, Toast.LENGTH_LONG);
            }
        } else if (clientNativeName.equals("recommendAppList")) {

            Intent intent = new Intent(hostActivity, RecommendActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Holds parallel title and type lists, filled together by MSG_MEDIA_LIST, so getItem can read
     * types at any index below getCount.
     */
    public class AdapterVP extends FragmentPagerAdapter {

        Context context = null;

        public AdapterVP(Context cxt, FragmentManager fm) {
            super(fm);
            this.context = cxt;
        }

        @Override
        public Fragment getItem(int arg0) {
            // Called only when the fragment manager has no fragment yet for that position; each
            // new page gets its type, index and the pager's id as arguments.
            Fragment newsTemp = new NewsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type", types.get(arg0));
            bundle.putInt("index", arg0);
            bundle.putInt("viewPagerId", newsPager.getId());
            newsTemp.setArguments(bundle);
            return newsTemp;
        }

        private List<String> titles = new ArrayList<String>();
        private List<String> types = new ArrayList<String>();

        public List<String> getTypes() {
            return types;
        }

        public List<String> getTitles() {
            return titles;
        }

        /**
         * Left empty, so news pages that move offscreen stay attached instead of being detached as
         * FragmentPagerAdapter would do.
         */
        @Override
        public void destroyItem(ViewGroup container, int pos, Object obj) {
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
            super.restoreState(arg0, arg1);
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }
    }

    /**
     * Returns the instance set in onCreate, or null before creation and after onDestroy.
     */
    public static FindActivity getInstance() {
        return INSTANCE;
    }

    public void refreshTitle() {
        titleText.setText(R.string.tab_find);
    }

    /**
     * 清空指定缓存目录
     */
    public static void clearCacheDir(Context context, String activityDir, String fileType) {
        File dir = FileStore.getOrCreateCacheDir(context, activityDir);
        if (dir != null) {
            if (TextUtils.isEmpty(fileType)) {
                FileStore.deleteRecursively(dir, true);
            } else {
                String fileName = FileNameUtils.hashFileName(fileType);
                File newDir = new File(dir, fileName);
                FileStore.deleteRecursively(newDir, true);
            }
        }
    }

    /**
     * 删除指定缓存目录中的文件
     */
    public static boolean deleteCacheFiles(Context context, String activityDir) {
        // Deletes direct children only and reports false if any single deletion failed, e.g. a
        // non-empty subdirectory, which File.delete refuses. A missing or unlistable directory
        // counts as success.
        boolean flag = true;
        File dir = FileStore.getExternalCacheSubDir(context, activityDir);
        if (dir != null && dir.exists()) {
            String[] children = dir.list();
            if (children == null) {
                return true;
            }
            for (String file : children) {
                boolean deleted = new File(dir, file).delete();
                flag = flag && deleted;
            }
        }
        return flag;
    }

    /**
     * 删除指定的文件
     */
    public static boolean deleteCacheFile(Context context, String activityDir, String fileName) {
        // A file that is not there counts as deleted, so only a failed delete returns false.
        File file = FileStore.findCachedFile(context, activityDir, fileName);
        if (file == null || !file.exists()) {
            return true;
        }
        return file.delete();
    }

    /**
     * Marks the tab paused so queued weather reloads are deferred, and stops the banner
     * auto-scroll loop; it does nothing with the views before the fragment is created and added.
     */
    public void onHide() {
        super.onFailure();
        isPaused = true;
        if (isCreated && isAdded()) {

            if (handler != null && handler.hasMessages(MainHandler.MSG_AUTO_SCROLL)) {
                handler.removeMessages(MainHandler.MSG_AUTO_SCROLL);
            }

            if (scrollCallback != null) {
                scrollCallback.onStateChanged(3, false);
            }
        }
    }

    //切换主题后改变背景颜色
    public void applyBarColor(int color) {

        adjustView.setBackgroundColor(color);
        titleBar.setBackgroundColor(color);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(hostActivity, color, true, true);
        if (dotsContainer != null) {
            int childCount = dotsContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                StateListDrawable normal = UiStyleUtils.createDotStateDrawable(0xffe8e8e8,
                        color, android.R.attr.state_selected);

                ApiUtil.setViewBackground(((ImageView)dotsContainer.getChildAt(i)),normal);

            }
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * First reselect scrolls the news list to its top; a reselect while the list is already at the
     * top scrolls the outer layout to the top instead.
     */
    public void refreshCurrentNews() {
        if (pagerAdapter != null) {
            if (pagerAdapter.getTypes().size() > 0) {
                Object fragment = pagerAdapter.instantiateItem(newsPager, newsPager.getCurrentItem());
                if (null != fragment) {
                    NewsFragment mNewsFragment = (NewsFragment) fragment;
                    if (!mNewsFragment.isAtTop()) {
                        mNewsFragment.scrollToTop();
                    } else {
                        refreshLayout.scrollToTop();
                        if (scrollCallback != null) {
                            scrollCallback.onStateChanged(2, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 调整 gridview的高度
     */
    public void fitGridViewHeight(GridView gridView) {
        //获取要管理的这个GridView对应的Adapter
        Adapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }

        int numColumns = 0;
        int passedDimenSpace = 0;
        //系统控件GridView的属性
        Class<? extends GridView> gridClass = gridView.getClass();
        //获取GridView每行数量
        Field numColumnsField = null;
        try {
            numColumnsField = gridClass.getDeclaredField("mRequestedNumColumns");
            numColumnsField.setAccessible(true);
            numColumns = (Integer) numColumnsField.get(gridView);
            Field dimenSpaceField = gridClass.getDeclaredField("mVerticalSpacing");
            dimenSpaceField.setAccessible(true);
            //获取GridView中间的间隔
            passedDimenSpace = (Integer) dimenSpaceField.get(gridView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (numColumns <= 0) {
            return;
        }
        //GridView的总行数为总条目数/每行数量 (如果无法整除则+1)
        int rows = 0;
        // Rows are the cell count divided by columns, rounded up. Example: the weather cell plus
        // five items with 5 columns gives 6 % 5 = 1, so 2 rows.
        if (adapter.getCount() % numColumns > 0) {
            rows = (adapter.getCount() / numColumns) + 1;
        } else {
            rows = adapter.getCount() / numColumns;
        }
        int totalHeight = 0;
        //一行一行计算高度并累加
        for (int i = 0; i < rows; i++) {
            View listItem = adapter.getView(i, null, gridView);
            listItem.measure(0, 0);
            //条目高度累加总高度
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        //累加上总的间隔距离
        params.height = totalHeight + (rows - 1) * passedDimenSpace;
        gridView.setLayoutParams(params);
    }

    private class GridViewHolder {
        private ImageView icon;
        HorseTextView weatherView;
        private TextView title;
        private DanceTextView tempView;
    }

    /**
     * Always one cell more than gridItems, because position 0 is the weather cell; getItem and
     * getItemId are not used for lookups.
     */
    private class FiveGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gridItems.size() + 1;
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

            final GridViewHolder holder;
            final View view;
            // Reuses the holder stored on a recycled view, so every branch below must set or reset
            // all of the cell's views.
            if (convertView == null) {
                holder = new GridViewHolder();
                view = View.inflate(hostActivity, R.layout.gridview_five, null);
                holder.icon = (ImageView) view.findViewById(R.id.iv_logo);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.tempView = (DanceTextView) view.findViewById(R.id.dtv_temp);
                holder.weatherView = (HorseTextView) view.findViewById(R.id.htv_weather);
                view.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
                view = convertView;
            }

            // The weather cell: a theme-coloured rounded square with padding of 1/24 of the icon's
            // layout width, scrolling weather text when present, and an animated temperature or a
            // placeholder icon.
            if (position == 0) {
                /*用主题当背景*/
                GradientDrawable singleDrawable = UiStyleUtils.createFilledRoundDrawable(UiStyleUtils.getCurrentBaseColor(getContext()), new float[]{UiStyleUtils.dpToPixel(getContext(), 3)});
                holder.icon.setImageDrawable(singleDrawable);
                int padding = (int) ((1.0f * holder.icon.getLayoutParams().width / 24));
                holder.icon.setPadding(padding, padding, padding, padding);

                String weather = "";
                if (null != FindActivity.this.weather) {
                    weather = FindActivity.this.weather.getWeather();
                }
                if (!TextUtils.isEmpty(weather)) {
                    holder.weatherView.showScrollingText(weather, 9);
                    holder.weatherView.setVisibility(View.VISIBLE);
                } else {
                    holder.weatherView.setVisibility(View.GONE);
                }
                holder.tempView.setVisibility(View.VISIBLE);
                String temperature = null == FindActivity.this.weather ? "" : FindActivity.this.weather.getTemp();
                // Only digits are kept before parsing; the absolute value is animated and a minus
                // sign is passed separately when the parsed value is negative.
                temperature = StringMatcher.digitsOnly(temperature);
                if (!TextUtils.isEmpty(temperature)) {
                    holder.tempView.getPaint().setFakeBoldText(true);
                    int temp = Integer.parseInt(temperature);
                    holder.tempView.animateNumber(Math.abs(temp), temp < 0 ? "-" : "", "°");
                    holder.tempView.setCompoundDrawables(null, null, null, null);
                } else {
                    Bitmap bitmap = UiStyleUtils.loadAssetBitmap("day/d02.png");
                    if (null != bitmap) {
                        Drawable drawable = new BitmapDrawable(FindActivity.this.getResources(), bitmap);
                        int wh = UiStyleUtils.dpToPixel(FindActivity.this.getContext(), 20);
                        drawable.setBounds(0, 0, wh, wh);
                        holder.tempView.setCompoundDrawables(drawable, null, null, null);
                    }
                    holder.tempView.setText("");
                }

                String siteName = FindActivity.this.weather != null ? FindActivity.this.weather.getCity() : "";

                // Removes every occurrence of both characters, not only at the end; an empty
                // result falls back to the default title.
                siteName = siteName.replace("市", "").replace("县", "");

                if (!TextUtils.isEmpty(siteName)) {
                    holder.title.setText(siteName);
                } else {
                    holder.title.setText("天气");
                }

            } else {
                // Resets what the weather branch may have set on a recycled view: padding and the
                // temperature and weather views.
                holder.icon.setPadding(0, 0, 0, 0);
                holder.tempView.setVisibility(View.GONE);
                holder.weatherView.setVisibility(View.GONE);

                final FindItem findItem = gridItems.get(position - 1);


                String currImgUrl = findItem.getImgUrl();
                currImgUrl = UiStyleUtils.ensureAbsoluteUrl(currImgUrl, "http://images.example/resource/img/");
                File destFile = new File(imageCacheDir, FileNameUtils.hashFileName(currImgUrl));
                final ImageView finalIcon = holder.icon;
                // Same download-once scheme as the banner images; the bitmap is set on the
                // captured icon view via runOnUiThread, and a failed download leaves the previous
                // image in place.
                Downloader.getInstance().downloadIfAbsent(currImgUrl, destFile.getAbsolutePath(), new Downloader.DownloadCallback() {

                    @Override
                    public void downloadSuc(String url, String path) {
                        final Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(url, getActivity());
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finalIcon.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void downloadStart(long totalLenth) {
                    }

                    @Override
                    public void downloadProgress(long currentReceived, long totalLenth) {
                    }

                    @Override
                    public void downloadFail(String url, String errorInfo) {
                    }
                });
                String currName = findItem.getName();
                holder.title.setText(currName);
            }
            // The weather cell opens the weather screen with request code 0, which
            // onActivityResult handles; other cells route through openFindItem with the grid's
            // TYPE_GRID.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        Intent it = new Intent(FindActivity.this.getActivity(), WeatherActivity.class);
                        it.putExtra("datWeather", FindActivity.this.weather);
                        FindActivity.this.startActivityForResult(it, 0);
                        FindActivity.this.getActivity().overridePendingTransition(R.anim.filter_bottom_in, 0);
                    } else {
                        FindItem findItem = gridItems.get(position - 1);
                        openFindItem(position,findItem, TYPE_GRID, findItem.showAdd());
                    }
                }
            });
            // Transparent by default with the app background colour when pressed, as the cell's
            // touch feedback.
            StateListDrawable rectSelector = UiStyleUtils.createPressedRoundSelector(0x00ffffff,
                    ApiUtil.getAppColor(R.color.BgColor), 0);
            ApiUtil.setViewBackground(view, rectSelector);
            boolean inchLess41 = UiStyleUtils.isHighDensity(hostActivity);
            // Smaller text sizes when UiStyleUtils.isHighDensity reports true.
            holder.title.setTextSize(inchLess41 ? 10 : 12);
            holder.tempView.setTextSize(!inchLess41 ? 14: 12);
            return view;
        }
    }

    /**
     * Runs only on background threads, as it reads the database and fetches over the network. With
     * no cities in the database it returns before scheduling, so no further MSG_LOAD_WEATHER is
     * queued from here.
     */
    private void loadWeather(boolean isRefresh) {

        WeatherDatabase mWeatherDatabase = new WeatherDatabase(getContext());

        if (!mWeatherDatabase.hasCities()) {
            return;
        }

        AppPreferences sp = AppPreferences.getInstance();
        String cityName = sp.getStringWithDefault("sel_city");
        cityCode = sp.getStringWithDefault("sel_citycode");

        // With no selected city it runs location first and then reads the located city from
        // preferences; if that is also empty no fetch is made.
        if (TextUtils.isEmpty(cityCode)) {
            ApiClient.getErrorHelper().locateCity();
            cityName = sp.getStringWithDefault("loc_city");
            cityCode = sp.getStringWithDefault("loc_citycode");
        }

        if (!TextUtils.isEmpty(cityCode)) {
            try {
                weather = ApiClient.getErrorHelper().fetchDatWeather(cityCode);
                // The fetched city name wins; the stored name is used only when the fetch returns
                // none.
                if (TextUtils.isEmpty(weather.getCity())) {
                    weather.setCity(cityName);
                }


                // Only refresh callers notify the grid, and they must hop to the UI thread because
                // this runs on a background thread.
                if (isRefresh && gridAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (AppException e) {
                e.printStackTrace();
            }
        }

        // Removing first keeps exactly one reload queued; 30 * 60 * 1000 is 1,800,000 ms, half an
        // hour.
        handler.removeMessages(MainHandler.MSG_LOAD_WEATHER);
        handler.sendEmptyMessageDelayed(MainHandler.MSG_LOAD_WEATHER, 30 * 60 * 1000);
    }

    public ViewPager getNewsPager() {
        return newsPager;
    }

    /**
     * Reports Integer.MAX_VALUE pages so the banner appears to loop forever, while reusing the
     * small set of bannerViews by position modulo bannerCount.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Exceptions are logged and ignored, so removing a page view that was already detached
            // does not break paging.
            try {
                ((ViewPager) container).removeView((View) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View bannerView = null;
            try {
                // A view still attached at another position is detached first, since a view can
                // have only one parent. With bannerCount 0 the modulo throws, the catch logs it
                // and null is returned.
                bannerView = bannerViews.get(position % bannerCount);
                if (bannerView.getParent() != null) {
                    ((ViewPager) container).removeView(bannerView);
                }
                // The page image gets the same height as the pager, 300/640 of the screen width
                // plus one pixel.
                int height = UiStyleUtils.getScreenWidth(hostActivity);
                int imageHeight = (int) (300 * (1.0f * (height / 640.0f))) + 1;
                ImageView bannerIv = (ImageView) bannerView.findViewById(R.id.iv_banner);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bannerIv.getLayoutParams();
                layoutParams.height = imageHeight;
                bannerIv.setLayoutParams(layoutParams);
                ((ViewPager) container).addView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bannerView;
        }
    }

    /**
     * Clears the paused flag before the created check so deferred weather reloads resume; the
     * one-time setup, the daily permission prompt, refresh tasks and any deferred weather reload
     * follow only once the fragment is created and added.
     */
    @Override
    public void onSuccess() {
        super.onSuccess();
        isPaused = false;
        if (!isCreated || !this.isAdded()) {
            return;
        }
        if (loadState == 0) {
            loadState = 1;
            setupViews();
            loadState = 2;
            //保存日期：定位请求
            String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            String saveDate = AppPreferences.getInstance().getStringWithDefault("KEY_STR_PERMISSION_LOC_DATE");
            if (TextUtils.isEmpty(saveDate) || !nowDate.equals(saveDate)) {
                //需要执行请求
                String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
                String rationales[] = {getActivity().getString(R.string.warning_loc), getActivity().getString(R.string.warning_sd)};
                PermissionCallbacks.requestPermissionsWithRationale(getActivity(), 108, rationales, null, null, permissions);
                AppPreferences.getInstance().setString("KEY_STR_PERMISSION_LOC_DATE", nowDate);
            }
        }
        startRefreshTasks();

        if (scrollCallback != null) {
            scrollCallback.onStateChanged(3, true);
        }
        if(pendingRefresh){
            pendingRefresh = false;
            new Thread() {
                @Override
                public void run() {
                    loadWeather(true);
                }
            }.start();
        }
    }

    /**
     * Restarts the banner loop when more than one real banner exists and no tick is queued, then
     * reloads several account values on background threads and shows the announcement back on the
     * UI thread.
     */
    public void startRefreshTasks() {
        if (handler != null) {
            if (bannerViews.size() > 0 && !handler.hasMessages(MainHandler.MSG_AUTO_SCROLL)&&!(topItemCount == 1)) {
                handler.sendEmptyMessageDelayed(MainHandler.MSG_AUTO_SCROLL, BANNER_INTERVAL_MS);
            }
        }

        new Thread() {
            @Override
            public void run() {
                ActivityLauncher.reloadVipLevels(hostActivity);
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                ActivityLauncher.reloadBalance(hostActivity);
                ActivityLauncher.reloadSystemParams(hostActivity);
                hostActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        BaseActivity.showAnnouncement(getActivity());
                        AppPreferences.getInstance().getBooleanOr("remind_to_click_wo", AppPreferences.IS_VERSION_14);
                    }
                });
            }
        }.start();
    }


    /**
     * Set when a weather reload fires while paused; onSuccess clears it and runs the reload on a
     * new thread.
     */
    public boolean pendingRefresh = false;

    /**
     * Request code 0 comes from the weather cell. Only a change of the selected city matters: a
     * returned weather object is used directly, otherwise a reload runs on a new thread; an
     * unchanged city leaves everything as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            AppPreferences sp = AppPreferences.getInstance();
            boolean flag = true;
            String currCityCode = sp.getStringWithDefault("sel_citycode");
            if (!TextUtils.equals(cityCode, currCityCode) && gridAdapter != null) {
                if (data != null) {
                    Serializable extra = data.getSerializableExtra("datWeather");
                    if (extra != null) {
                        cityCode = currCityCode;
                        weather = (DatWeather) extra;
                        flag = false;
                        gridAdapter.notifyDataSetChanged();
                    }
                }
                if(flag){
                    new Thread() {
                        @Override
                        public void run() {
                            loadWeather(true);
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Captured here because onCreate uses it to inflate and style views.
        hostActivity = (Activity) context;
    }

    private Activity hostActivity;

    /**
     * The favourite icon opens the collection list; its listener is set in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_fav:
                Intent intent = new Intent(hostActivity, CollectionListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Builds the whole view tree here rather than in onCreateView, so views exist before the first
     * onSuccess wires them; isCreated is set last to open that gate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = View.inflate(hostActivity, R.layout.activity_find, null);
        INSTANCE = this;
        imageCacheDir = FileStore.getOrCreateCacheDir(hostActivity, BITMAP_IMG3_DIR);
        int applyBaseColor = UiStyleUtils.getCurrentBaseColor(hostActivity);
        adjustView = (View) rootView.findViewById(R.id.v_adjust);
        adjustView.setBackgroundColor(applyBaseColor);
        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        titleBar.setBackgroundColor(applyBaseColor);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        ViewGroup.LayoutParams adjustParam = adjustView.getLayoutParams();
        params.height = UiStyleUtils.dpToPixel(hostActivity, 50);
        // The spacer under the title bar takes the status bar height, and the title bar itself is
        // fixed at 50 dp.
        adjustParam.height = UiStyleUtils.getStatusBarHeight(getActivity());

        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        UiStyleUtils.applyTitleBarStyle(hostActivity,titleBar,titleText,null,null);
        favIcon = (ImageView) rootView.findViewById(R.id.iv_fav);
        favIcon.setOnClickListener(this);
        StateListDrawable iconDrawable = UiStyleUtils.createIconSelector(hostActivity, 0xffffffff, 0x00ffffff, R.drawable.thirdparty_fav_added);
        favIcon.setImageDrawable(iconDrawable);

        isCreated = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the one root built in onCreate, so every call hands back the same view tree.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference and clears banner bitmaps so the images can be freed along
        // with the fragment.
        INSTANCE = null;
        if (bannerViews != null) {
            for (int i = 0; i < bannerViews.size(); i++) {
                ImageView adIv = ((ImageView) bannerViews.get(i).findViewById(R.id.iv_banner));
                adIv.setImageBitmap(null);
            }
        }
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes the host is HomeActivity; pause and resume work runs only while the find tab is
        // the current one.
        if (((HomeActivity) getActivity()).getCurrentTab() == HomeTabType.FIND.index) {
            onHide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((HomeActivity) getActivity()).getCurrentTab() == HomeTabType.FIND.index) {
            onSuccess();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Fetches the item list from the server, keeps enabled and unbanned items, saves the raw
     * response, and posts banner and grid lists or an error to the handler. Every path ends in
     * exactly one message, and errors lead MainHandler to reuse the stored items.
     */
    public class ParseItemsThread extends Thread {

        public ParseItemsThread(String threadName) {
            super();
            setName(threadName);
        }

        @Override
        public void run() {
            super.run();
            String currMobile = AppPreferences.getInstance().getPhoneNumber();
            String result = ApiClient.getErrorHelper().getCityCode(currMobile);
            Message msg = handler.obtainMessage();

            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Any resultCode other than "0" falls through to posting the server's reason
                    // as MSG_ERROR.
                    boolean rcBool = ((String) obj.get("resultCode"))
                            .equals("0");
                    if (rcBool) {
                        AppPreferences sp = AppPreferences.getInstance();
                        List<FindItem> moveables = new ArrayList<FindItem>();
                        List<FindItem> fixedItems = new ArrayList<FindItem>();
                        List<FindItem> subMoveables = new ArrayList<FindItem>();

                        SparseArray<List<FindItem>> sparseArray = new SparseArray<>();

                        JSONArray discoverys = obj
                                .getJSONArray("discoveryItems");
                        int size = discoverys.length();
                        JSONObject discoveryTemp;

                        String showAdds = sp.getStringWithDefault("FIND_SHOWADD_ITEMS");
                        String findBanStr = StringMatcher.getFindBanPlatform();
                        for (int i = 0; i < size; i++) {
                            FindItem currItem = new FindItem();
                            // A missing key among those read below throws JSONException, which is
                            // turned into the cannot-resolve message.
                            discoveryTemp = (JSONObject) discoverys.get(i);
                            int type = (Integer) discoveryTemp.get("type");
                            int level = (Integer) discoveryTemp.get("level");
                            int itemId = (Integer) discoveryTemp.get("itemId");
                            int priority = (Integer) discoveryTemp.get("priority");
                            String name = (String) discoveryTemp.get("name");
                            String shortDescription = (String) discoveryTemp.get("shortDescription");
                            String imgUrl = (String) discoveryTemp.get("imgUrl");
                            String linkUrl = (String) discoveryTemp.get("linkUrl");

                            int parentItemId = (Integer) discoveryTemp.get("parentItemId");
                            String clientNativeName = (String) discoveryTemp.get("clientNativeName");
                            int hideTopAndroid = discoveryTemp.getInt("hideTopAndroid");
                            int hideBottomAndroid = discoveryTemp.getInt("hideBottomAndroid");
                            boolean isBan = ((String) discoveryTemp.get("enabled")).equals("0");

                            // Items are kept when enabled is not "0" and their name is not
                            // contained in the ban string. Matching is by substring, so a ban
                            // string "news,games" also hides an item named "news" or "game"; the
                            // same rule on the show-adds string sets showAdd.
                            if (!isBan && !(!TextUtils.isEmpty(findBanStr) && (!TextUtils.isEmpty(name) && findBanStr.contains(name)))) {//不禁用
                                currItem.setShowAdd(!TextUtils.isEmpty(showAdds) && (!TextUtils.isEmpty(name) && showAdds.contains(name)));
                                currItem.setType(String.valueOf(type));
                                currItem.setPriority(String.valueOf(priority));
                                currItem.setLevel(String.valueOf(level));
                                currItem.setItemId(String.valueOf(itemId));
                                currItem.setName(name);
                                currItem.setShortDescription(shortDescription);
                                currItem.setImgUrl(imgUrl);
                                currItem.setLinkUrl(linkUrl);
                                currItem.setParentItemId(String.valueOf(parentItemId));
                                currItem.setClientNativeName(clientNativeName);
                                currItem.setHideTopAndroid(String.valueOf(hideTopAndroid));
                                currItem.setHideBottomAndroid(String.valueOf(hideBottomAndroid));

                                moveables.add(currItem);
                                // Items of any other type are not routed to banner or grid.
                                if (type == TYPE_BANNER) {
                                    fixedItems.add(currItem);
                                } else if (type == TYPE_GRID) {
                                    subMoveables.add(currItem);
                                }
                            }
                        }

                        // Saves the raw response so the next start can reuse it, and wipes the
                        // icon cache so images are downloaded afresh for the new list.
                        FileStore.writeInterfaceConfig(result, "discoveryItems.xml", hostActivity);

                        clearCacheDir(hostActivity, BITMAP_IMG3_DIR, null);

                        // Keys must match TYPE_BANNER and TYPE_GRID, as MSG_ITEMS_LOADED looks
                        // them up by these types.
                        sparseArray.put(TYPE_BANNER, fixedItems);//banner
                        sparseArray.put(TYPE_GRID, subMoveables);//gridview

                        msg.what = MainHandler.MSG_ITEMS_LOADED;
                        msg.obj = sparseArray;
                        handler.sendMessage(msg);

                        return;
                    }
                    String errorStr = obj.getString("reason");
                    msg.what = MainHandler.MSG_ERROR;
                    msg.obj = errorStr;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errorStr = getString(R.string.server_data_cannot_resolve);
                    msg.what = MainHandler.MSG_ERROR;
                    msg.obj = errorStr;
                    handler.sendMessage(msg);
                    return;
                }
            } else {
                // An empty response is reported as a connection error, which MainHandler answers
                // by reusing the stored items.
                String errorStr = getString(R.string.server_connection_error);
                msg.what = MainHandler.MSG_ERROR;
                msg.obj = errorStr;
                handler.sendMessage(msg);
            }
        }
    }
}
