/*
 * Shows a grid of goods that can be exchanged for coins, with six category buttons that filter it.
 * On creation a worker thread checks whether the locally stored goods are still current; if they
 * are, it classifies them, and otherwise it fetches and parses a JSON goods list through
 * ApiClient. Both paths fill the per-category lists and post MSG_GOODS to the main-thread handler,
 * which sorts them and binds the adapter. MSG_ERROR falls back to the stored goods. The adapter
 * draws each good as a text card or a downloaded image, and records its holders and bitmaps so
 * category switches and onDestroy can detach and recycle them. Two broadcast receivers keep the
 * coin and minute counters current, and static getters expose share settings taken from the
 * launching intent.
 */
package com.obvetro.mythcall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.GoodExchangeDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.MyGridView;
import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用金币兑换
 */
public class ScoreTradeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from UiStyleUtils.getCurrentBaseColor in onCreate and stored again by adjustTitleHeight;
     * it fills the selected category button and colours the loading dialog.
     */
    private int themeColor;

    private RelativeLayout titleLayout;
    private TextView titleText;
    private LinearLayout backLayout;
    private TextView recordText;

    private LinearLayout typeLayout;
    /**
     * Clicks on these six buttons go through onClick, which first resets all of them to
     * normalBackground and then marks the tapped one with selectedBackground.
     */
    private Button btnAll, btnMinutes, btnTraffic, btnCallFare, btnCash, btnFashion;

    /**
     * Receives the GoodsAdapter only once, on the first MSG_GOODS; later messages just notify that
     * adapter.
     */
    private MyGridView gridView;

    /**
     * Extra keys read in onCreate. Minutes and coins arrive as strings and are later parsed as
     * ints in getView and the receivers, so callers must pass decimal integer strings.
     */
    public static final String KEY_MINUTES = "minutes";
    public static final String KEY_COINS = "coins";
    /**
     * The three share-related extras are copied into static fields that the static getters at the
     * end of the class return.
     */
    public static final String KEY_SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE = "SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE";
    public static final String KEY_SHARE_EXCHANGE_CONTENT = "SHARE_EXCHANGE_CONTENT";
    public static final String KEY_SHARE_EXCHANGE_PRAISE_MIN = "SHARE_EXCHANGE_PRAISE_MIN";

    private TextView freeMinutesText;
    private TextView coinsText;
    /**
     * String copies of the launch counts. coinsValue is compared with each good's cost in getView
     * and lowered by ScoreChange, so a card's exchange flag follows the new balance only after
     * that card is bound again.
     */
    private String minutesValue;
    private String coinsValue;

    private RelativeLayout exchangeNoteLayout;
    private TextView exchangeNoteText;
    /**
     * Static, so these hold the values from the most recently created instance and stay readable
     * after it is gone; they are null until onCreate runs or when the extra is absent.
     */
    private static String praiseAtLeastScore, shareContent, praiseMin;

    private int screenWidth;
    /**
     * Width of one grid cell: half of the screen width minus 30dp. For example, 1080 px with 30dp
     * equal to 90 px gives (1080 - 90) / 2 = 495.
     */
    private int itemWidth;

    /**
     * Assigned in onCreate, so getInstance returns the latest created activity.
     */
    private static ScoreTradeActivity instance;

    /**
     * Built in onCreate with createSelectorBackground; every unselected button shares the one
     * normal drawable.
     */
    private StateListDrawable normalBackground, selectedBackground;

    private GoodsAdapter goodsAdapter;

    /**
     * Written only by GoodsFetchThread from the "local" header. When goods come from the stored
     * path it stays null, so getView's getGoodTypeName takes the empty-area branch and labels type
     * 4 goods by id prefix alone.
     */
    private String localArea;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private ScoreChange scoreChangeReceiver;
    private MinutesGain minutesGainReceiver;

    /**
     * Handler message codes. MSG_GOODS carries a List<Good> and MSG_ERROR carries a reason string.
     */
    public static final int MSG_GOODS = 0;
    public static final int MSG_ERROR = 1;

    /**
     * Set from UiStyleUtils.isHighDensity; it picks one of two text sizes for every label on this
     * screen.
     */
    private boolean useSmallText = false;

    //当前显示的商品
    private List<Good> displayedGoods = new ArrayList<Good>();
    /*
     * 记录不同类型的商品，其中，minuteGoods是普通timedcard和plus的vip；
     *
     */
    private List<Good> allGoods = new ArrayList<Good>();
    /**
     * Filled on a worker thread by GoodsFetchThread, or on the UI thread by classifyGoods. A good
     * lands in at most one list: type 4 goods whose id prefix does not fit the area, and unknown
     * types, land in none.
     */
    private List<Good> minuteGoods = new ArrayList<Good>();
    private List<Good> trafficGoods = new ArrayList<Good>();
    private List<Good> callFareGoods = new ArrayList<Good>();
    private List<Good> cashGoods = new ArrayList<Good>();
    private List<Good> fashionGoods = new ArrayList<Good>();

    /**
     * Every holder ever inflated by getView. Their infoLayout backgrounds are cleared before the
     * bitmaps are recycled, so no view keeps drawing a recycled bitmap.
     */
    private List<GoodViewHolder> holders = new ArrayList<GoodViewHolder>();
    /**
     * Every bitmap passed to showBitmap, stored once each; they are recycled and dropped on each
     * category switch and in onDestroy.
     */
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /**
     * Created without a Looper during construction on the main thread, so handleMessage runs on
     * the UI thread and may touch views and the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GOODS:
                    // obj is the full combined list (allGoods from classifyGoods, or the same list
                    // object assigned to allGoods by GoodsFetchThread), so the grid opens on the
                    // all category. Sorting relies on Good being Comparable.
                    displayedGoods = (List<Good>) msg.obj;
                    //对每个商品进行排序
                    Collections.sort(displayedGoods);
                    Collections.sort(allGoods);
                    Collections.sort(callFareGoods);
                    Collections.sort(cashGoods);
                    Collections.sort(fashionGoods);
                    Collections.sort(trafficGoods);
                    Collections.sort(minuteGoods);
                    //配置适配器
                    if (goodsAdapter == null) {
                        goodsAdapter = new GoodsAdapter();
                        gridView.setAdapter(goodsAdapter);
                    } else {
                        goodsAdapter.notifyDataSetChanged();
                    }
                    // Closes the dialog shown in onCreate once the goods are bound.
                    loadingView.dismiss();
                    break;
                case MSG_ERROR:
                    // File reading happens on a new thread so the UI thread does no IO.
                    final Thread loadGoods = new Thread() {
                        public void run() {
                            final List<Good> sharedGoods = FileStore.loadGoods(ScoreTradeActivity.this);
                            // A non-empty stored list goes through classifyGoods, which posts
                            // MSG_GOODS. An empty one only closes the dialog, so the adapter is
                            // never set and the grid stays blank.
                            if (sharedGoods.size() > 0) {
                                classifyGoods(sharedGoods);
                            } else {
                                // The dialog belongs to the UI thread, so it is closed from there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.dismiss();
                                    }
                                });
                            }
                        }
                    };
                    loadGoods.start();

                    break;
                default:
                    break;
            }
        }

    };

    private LoadingDialog loadingView;

    /**
     * 设置标题栏高度
     */
    private void adjustTitleHeight(int color) {
        // Keeps the colour, applies the status bar colour, and sets the title bar to 35dp when
        // setStatusBarColor returns true and to 50dp otherwise. The cast requires the title
        // layout's parent to be a LinearLayout.
        themeColor = color;

        boolean newUI = UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg));
        //高度
        if (newUI) {
            ((android.widget.LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35f);

        } else {
            ((android.widget.LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50f);
        }

    }

    //设置商品按钮的背景，刷新时，回复为默认状态
    private void resetCategoryButtons() {
        // All six buttons get the same normalBackground instance; callers then give exactly one of
        // them selectedBackground.
        ApiUtil.setViewBackground(btnAll, normalBackground);
        ApiUtil.setViewBackground(btnMinutes, normalBackground);
        ApiUtil.setViewBackground(btnTraffic, normalBackground);
        ApiUtil.setViewBackground(btnCallFare, normalBackground);
        ApiUtil.setViewBackground(btnCash, normalBackground);
        ApiUtil.setViewBackground(btnFashion, normalBackground);
    }

    /**
     * 多线程读取本地商品
     */
    public class GoodsCheckThread extends Thread {
        /**
         * Decides between refetching and reusing the stored goods. The stored list is reused only
         * when it is non-empty, an update time was found, and that time does not sort after the
         * first stored good's update time.
         */
        public void run() {
            //当前空间里面已经存在的商品
            List<Good> sharedGoods = FileStore.loadGoods(ScoreTradeActivity.this);
            //在信息文件中更新的时间
            String parseTime = "";
            boolean shouldbegetJSON = true;
            //如果共享区域中存在几种商品，那么获取更新时间
            if (sharedGoods.size() > 0) {
                //获取更新参数的time
                parseTime = AppPreferences.getInstance().getString("PARAM_GOODS");
                // With no time in preferences, a second source is tried: the string ApiClient
                // returns for the phone number is trimmed and parsed into a key-value map, and its
                // PARAM_GOODS entry is used.
                if (TextUtils.isEmpty(parseTime)) {
                    //本地没有更新时间时重新获取
                    String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
                    String updateDates = ApiClient.getErrorHelper().encodeBase64(phoneNumber);
                    if (!TextUtils.isEmpty(updateDates)) {
                        Map<String, String> updateMap = ApiClient.parseUpdateDates(updateDates.trim());
                        if (updateMap.containsKey("PARAM_GOODS")) {
                            parseTime = updateMap.get("PARAM_GOODS");
                        }
                    }
                }
                //比较时间，如果更新时间在下载文件之前
                if (sharedGoods.size() > 0 && !TextUtils.isEmpty(parseTime)) {
                    // This is a plain String compareTo, so both times must share one fixed-width
                    // format for the order to match time order. For example, "1002" against "1001"
                    // gives a positive result and a refetch, while equal strings give 0 and the
                    // stored list is kept. Only the first stored good's time is checked.
                    shouldbegetJSON = parseTime.compareTo(sharedGoods.get(0).getUpdateTime()) > 0 ? true : false;
                }
            }

            if (shouldbegetJSON) {
                // The thread is named so it can be found in thread dumps.
                Thread goodsThread = new GoodsFetchThread();
                goodsThread.setName("getGoodsForExchangeThread");
                goodsThread.start();
            } else {
                // The stored list is current, so it is classified without any network access.
                classifyGoods(sharedGoods);
            }

        }
    }

    //区分本地数据和存在的商品的分类
    private void classifyGoods(final List<Good> goods) {
        // The area is read here on the calling worker thread, and only the sorting into lists is
        // moved onto the UI thread. Unlike GoodsFetchThread, this method does not store the area
        // in localArea.
        final String phoneNumber = AppPreferences.getInstance().getPhoneNumber();

        Map<String, String> headers = ApiClient.getErrorHelper().parseHeaders(phoneNumber);
        final String area = headers.get("local");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Goods are appended to the category lists and to allGoods rather than replacing
                // them, so each call adds to whatever those lists already hold.
                for (int i = 0; i < goods.size(); i++) {
                    Good good = goods.get(i);
                    //区分商品的id，type等信息
                    String goodId = String.valueOf(good.getGoodId());
                    String goodType = String.valueOf(good.getGoodType());
                    String imgUrl = good.getGoodImgUrl();
                    String goodValue = String.valueOf(good.getGoodValue());
                    String goodUnit = good.getGoodUnit();
                    String name = good.getGoodName();
                    String score = String.valueOf(good.getCostScore());
                    String desc = good.getGoodDescription();
                    String typeDes = getGoodTypeName(goodType, goodId, area);

                    // Types 1 and 7 both count as minute goods; 2 is cash, 3 call fare, 4 traffic,
                    // and 5 and 6 both count as fashion.
                    if (goodType.equals("1")) {
                        minuteGoods.add(good);
                    } else if(goodType.equals("7")) {
                        minuteGoods.add(good);
                    } else if (goodType.equals("2")) {
                        cashGoods.add(good);
                    } else if (goodType.equals("3")) {
                        callFareGoods.add(good);
                    } else if (goodType.equals("4")) {
                        //按运营商筛选流量商品
                        if (TextUtils.isEmpty(area)) {
                            trafficGoods.add(good);
                        } else if (area.contains(getString(R.string.liantong))) {
                            if (goodId.startsWith("42")) {
                                trafficGoods.add(good);
                            }
                            //电信用户
                        } else if (area.contains(getString(R.string.dianxin))) {
                            if (goodId.startsWith("43")) {
                                trafficGoods.add(good);
                            }
                            //移动用户
                        } else if (area.contains(getString(R.string.yidong))) {
                            if (goodId.startsWith("41")) {
                                trafficGoods.add(good);
                            }
                        }
                    } else if (goodType.equals("5")) {
                        fashionGoods.add(good);
                    } else if (goodType.equals("6")) {
                        fashionGoods.add(good);
                    }

                }
                // The order of appending does not decide display order, because the handler sorts
                // the list before binding it.
                allGoods.addAll(callFareGoods);
                allGoods.addAll(cashGoods);
                allGoods.addAll(fashionGoods);
                allGoods.addAll(trafficGoods);
                allGoods.addAll(minuteGoods);

                // Sent from inside the UI runnable, so the handler runs after this loop has
                // finished filling the lists.
                Message msgGoods = handler.obtainMessage();
                msgGoods.what = MSG_GOODS;
                msgGoods.obj = allGoods;
                handler.sendMessage(msgGoods);
            }
        });
    }

    /**
     * 获取商品类型
     */
    private String getGoodTypeName(String type, String goodId, String localArea) {
        // Returns the label string for a type code, or an empty string for unknown types and for
        // type 4 goods whose id prefix does not fit the area. With an empty area, the label comes
        // from the prefix alone: 41, 42 or 43.
        String typeDes = "";
        if (type.equals("1")) {
            typeDes = getString(R.string.call_minutes);
        } else if(type.equals("7")) {
            typeDes = getString(R.string.score_trade_baoyue_plus_vip);
        } else if (type.equals("2")) {
            typeDes = getString(R.string.cash_bonus);
        } else if (type.equals("3")) {
            typeDes = getString(R.string.cellphone_call);
        } else if (type.equals("4")) {
            //获取流量
            if (TextUtils.isEmpty(localArea)) {
                if (goodId.startsWith("41")) {
                    typeDes = getString(R.string.mobile_liuliang);
                } else if (goodId.startsWith("42")) {
                    typeDes = getString(R.string.unicom_liuliang);
                } else if (goodId.startsWith("43")) {
                    typeDes = getString(R.string.telecom_liuliang);
                }
            } else if (localArea.contains(getString(R.string.liantong))) {
                if (goodId.startsWith("42")) {
                    typeDes = getString(R.string.unicom_liuliang);
                }
            } else if (localArea.contains(getString(R.string.dianxin))) {
                if (goodId.startsWith("43")) {
                    typeDes = getString(R.string.telecom_liuliang);
                }
            } else if (localArea.contains(getString(R.string.yidong))) {
                if (goodId.startsWith("41")) {
                    typeDes = getString(R.string.mobile_liuliang);
                }
            }
        } else if (type.equals("5")) {
            typeDes = getString(R.string.book);
        } else if (type.equals("6")) {
            typeDes = getString(R.string.fashion_goods);
        }
        return typeDes;
    }

    /**
     * Builds two oval drawables with a stroke of the given width in dp. The pressed state is added
     * first because StateListDrawable uses the first matching entry, and the empty state set
     * matches every state, so adding it first would hide the pressed look.
     */
    public StateListDrawable createSelectorBackground(int fillNomal, int strokeNomal, int fillPress, int strokePress, int width) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setStroke(UiStyleUtils.dpToPixel(this, (float) width), strokeNomal);
        normal.setColor(fillNomal);
        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.OVAL);
        selected.setStroke(UiStyleUtils.dpToPixel(this, (float) width), strokePress);
        selected.setColor(fillPress);
        drawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    @Override
    public void onClick(View v) {
        // Handles clicks for the back area, the record link, the exchange note row and the six
        // category buttons, using the id of the clicked view.
        switch (v.getId()) {
            case R.id.ll_back:
                this.onBackPressed();
                break;
            case R.id.tv_record:
                Intent intent = new Intent(this, GainRecordActivity.class);
                intent.putExtra("title", getString(R.string.score_achieve_record));
                startActivity(intent);
                break;
            case R.id.rl_exchangeNote:
                // A blurred capture of the bottom bar is placed in BitmapCache under
                // WEAK_BM_SCREEN_SHOOT before ExchangeNoteActivity is started.
                Bitmap blurredBrg = UiStyleUtils.getBlurredBottomBar(this);
                BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", blurredBrg);
                startActivity(new Intent(ScoreTradeActivity.this,
                        ExchangeNoteActivity.class));
                break;

            case R.id.btn_all:
                // Each category case runs the same steps. It swaps displayedGoods to that list,
                // detaches every holder background, recycles and forgets all tracked bitmaps, and
                // notifies the adapter so getView rebinds and reloads the images. Backgrounds are
                // detached before recycling so no view draws a recycled bitmap.
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnAll, selectedBackground);

                // Before the first MSG_GOODS there is no adapter, so only the button highlight
                // changes, and the first MSG_GOODS later shows the full list.
                if (goodsAdapter != null) {
                    // A string literal is interned, so all six category blocks lock the same
                    // object.
                    synchronized ("goods") {
                        displayedGoods = allGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        // The list is emptied from the end, after every bitmap in it has been
                        // recycled.
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Covers type 1 and type 7 goods.
            case R.id.btn_minutes:
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnMinutes, selectedBackground);
                if (goodsAdapter != null) {
                    synchronized ("goods") {
                        displayedGoods = minuteGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Only holds type 4 goods that passed the area prefix filter.
            case R.id.btn_liuliang:
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnTraffic, selectedBackground);
                if (goodsAdapter != null) {
                    synchronized ("goods") {
                        displayedGoods = trafficGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Type 3 goods.
            case R.id.btn_callfare:
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnCallFare, selectedBackground);

                if (goodsAdapter != null) {
                    synchronized ("goods") {
                        displayedGoods = callFareGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Type 2 goods.
            case R.id.btn_cash:
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnCash, selectedBackground);

                if (goodsAdapter != null) {
                    synchronized ("goods") {
                        displayedGoods = cashGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }

                        goodsAdapter.notifyDataSetChanged();
                    }
                }

                break;
            // Type 5 and type 6 goods share this category.
            case R.id.btn_fashion:
                resetCategoryButtons();
                ApiUtil.setViewBackground(btnFashion, selectedBackground);

                if (goodsAdapter != null) {
                    synchronized ("goods") {
                        displayedGoods = fashionGoods;
                        for (int i = 0; i < holders.size(); i++) {
                            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
                        }
                        for (int i = 0; i < bitmaps.size(); i++) {
                            bitmaps.get(i).recycle();
                        }
                        System.gc();
                        for (int i = bitmaps.size() - 1; i >= 0; i--) {
                            Bitmap bitmap = bitmaps.get(i);
                            bitmaps.remove(bitmap);
                        }

                        goodsAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and extras are set up before the loading dialog is shown and the check thread
        // starts, so the dialog already exists when MSG_GOODS closes it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_trade);

        instance = this;

        themeColor = UiStyleUtils.getCurrentBaseColor(this);

        useSmallText = UiStyleUtils.isHighDensity(this);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // With the example width of 1080 px at 3x density, itemWidth becomes 495, which getView
        // uses for each cell.
        itemWidth = (int) ((screenWidth - UiStyleUtils.dpToPixel(this, 30f)) / 2.0);

        // 标题栏
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        titleText = (TextView) findViewById(R.id.tv_title);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        recordText = (TextView) findViewById(R.id.tv_record);
        recordText.setOnClickListener(this);
        ImageView backImageView = (ImageView) findViewById(R.id.iv_back);

        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, recordText, backImageView);
        Intent intent = getIntent();
        // These extras may be null. coinsValue is later parsed with Integer.parseInt, so the
        // launching intent has to supply numeric strings.
        minutesValue = intent.getStringExtra(KEY_MINUTES);
        coinsValue = intent.getStringExtra(KEY_COINS);
        praiseAtLeastScore = intent.getStringExtra(KEY_SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE);
        shareContent = intent.getStringExtra(KEY_SHARE_EXCHANGE_CONTENT);
        praiseMin = intent.getStringExtra(KEY_SHARE_EXCHANGE_PRAISE_MIN);

        freeMinutesText = (TextView) findViewById(R.id.tv_free_minutes);
        freeMinutesText.setText(getString(R.string.unit_fenzhongshu, minutesValue));

        coinsText = (TextView) findViewById(R.id.tv_coins);
        coinsText.setText(getString(R.string.gold_coins, coinsValue));

        typeLayout = (LinearLayout) findViewById(R.id.ll_type);

        int nomalFillColor = 0x44000000;
        // Pressed fill for the selected button: the theme colour with alpha 60 from
        // UiStyleUtils.withAlpha.
        int selectedFillColor = UiStyleUtils.withAlpha(themeColor, 60);
        normalBackground = createSelectorBackground(nomalFillColor, Color.WHITE, 0x88000000, Color.WHITE, 2);
        selectedBackground = createSelectorBackground(themeColor, Color.WHITE, selectedFillColor, Color.WHITE, 2);

        btnAll = (Button) findViewById(R.id.btn_all);
        btnMinutes = (Button) findViewById(R.id.btn_minutes);
        btnTraffic = (Button) findViewById(R.id.btn_liuliang);
        btnCallFare = (Button) findViewById(R.id.btn_callfare);
        btnCash = (Button) findViewById(R.id.btn_cash);
        btnFashion = (Button) findViewById(R.id.btn_fashion);

        btnAll.setOnClickListener(this);
        btnMinutes.setOnClickListener(this);
        btnTraffic.setOnClickListener(this);
        btnCallFare.setOnClickListener(this);
        btnCash.setOnClickListener(this);
        btnFashion.setOnClickListener(this);

        // The all button starts as selected, matching the handler, which first shows the full
        // combined list.
        resetCategoryButtons();//恢复默认背景
        ApiUtil.setViewBackground(btnAll, selectedBackground);

        gridView = (MyGridView) findViewById(R.id.mgv_goods);
        // Shown until the goods are bound or until the error fallback finds no stored goods.
        loadingView = new LoadingDialog(this, themeColor, false, true);
        loadingView.show();

        // Starts the stored-versus-fetch decision off the UI thread.
        GoodsCheckThread checkGoods = new GoodsCheckThread();
        checkGoods.setName("ThreadCheckShouldReloadSystemData");//设置线程的名字，方便查找
        checkGoods.start();

        adjustTitleHeight(themeColor);

        // Each receiver listens for one custom action string and checks it again in onReceive.
        scoreChangeReceiver = new ScoreChange();
        IntentFilter intentFilter = new IntentFilter();//广播接受者，用于接受兑换广播
        intentFilter.addAction("com.obvetro.mythcall.ui.ActivityWo.ScoreChange.EXCHANGE");
        registerReceiver(scoreChangeReceiver, intentFilter);

        minutesGainReceiver = new MinutesGain();
        IntentFilter minutesGainIntentFilter = new IntentFilter();
        minutesGainIntentFilter.addAction("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.EXCHANGE");
        registerReceiver(minutesGainReceiver, minutesGainIntentFilter);

        exchangeNoteLayout = (RelativeLayout) findViewById(R.id.rl_exchangeNote);
        exchangeNoteLayout.setOnClickListener(this);
        exchangeNoteText = (TextView) findViewById(R.id.tv_exchangeNote);

        //设置兑换说明的图片显示
        Bitmap scoretradeExplain = UiStyleUtils.tintResourceBitmap(this, R.drawable.scoretrade_explain, getResources().getColor(R.color.Black));
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), scoretradeExplain);
        ApiUtil.setViewBackground(exchangeNoteText, drawable);

        //文字处理
        freeMinutesText.setTextSize(useSmallText ? 14f : 16f);
        coinsText.setTextSize(useSmallText ? 14f : 16f);
        exchangeNoteText.setTextSize(useSmallText ? 14f : 12f);

        // Button sizes are the base size divided by this stored scale, then cut to an int; for
        // example, 12 / 1.25 = 9.6 gives 9.
        final float defaultFontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");

        btnAll.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));
        btnMinutes.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));
        btnTraffic.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));
        btnCallFare.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));
        btnCash.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));
        btnFashion.setTextSize((int) ((useSmallText ? 12 : 10) / defaultFontScale));

    }

    /**
     * Reads displayedGoods directly, so assigning that field and calling notifyDataSetChanged is
     * enough to switch the grid's content.
     */
    class GoodsAdapter extends BaseAdapter {
        /**
         * Holds the holder for the view currently being bound; getView sets it on every call.
         */
        private GoodViewHolder holder;

        private GoodsAdapter() {
        }

        @Override
        public int getCount() {

            // Counts the list currently assigned to displayedGoods, which changes when a category
            // button is clicked.
            return displayedGoods.size();
        }

        @Override
        public Object getItem(int position) {

            return displayedGoods.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the id, so ids are not stable across category switches.
            return position;
        }

        /**
         * Records the bitmap once in bitmaps for later recycling, sets it as the info background,
         * and hides all four text views so the image alone shows. The drawable is still strongly
         * held by the local d, so dd.get() returns it.
         */
        public void showBitmap(GoodViewHolder holder, final int RADII, final int Color, Bitmap bitmap) {

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            if (!bitmaps.contains(bitmap)) {
                bitmaps.add(bitmap);
            }

            WeakReference<Drawable> dd = new WeakReference<Drawable>(d);

            ApiUtil.setViewBackground(holder.infoLayout, null);
            ApiUtil.setViewBackground(holder.infoLayout, dd.get());
            holder.nameText.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.typeText.setVisibility(View.GONE);

        }

        /**
         * The corner array gives x and y radii for the top-left, top-right, bottom-right and
         * bottom-left corners, so only the two top corners are rounded. An alpha of 179 out of 255
         * makes the fill about 70 percent opaque.
         */
        public void showTextInfo(GoodViewHolder holder, final int RADII, final int Color, String name, String type, String value, String unit, String typeDes) {
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadii(new float[]{RADII, RADII, RADII, RADII, 0, 0, 0, 0});
            d.setColor(Color);
            d.setAlpha(179);

            WeakReference<Drawable> dd = new WeakReference<Drawable>(d);
            ApiUtil.setViewBackground(holder.infoLayout, null);
            ApiUtil.setViewBackground(holder.infoLayout, dd.get());

            // Types 5 and 6 show only the name. Other types show value and unit, and show the type
            // label only while FeatureFlags is enabled.
            if (type.equals("5") || type.equals("6")) {
                holder.valueText.setVisibility(View.GONE);
                holder.unitText.setVisibility(View.GONE);
                holder.typeText.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(name);
            } else {
                holder.valueText.setVisibility(View.VISIBLE);
                holder.unitText.setVisibility(View.VISIBLE);
                if (FeatureFlags.isEnabled()) {
                    holder.typeText.setVisibility(View.VISIBLE);
                }
                holder.valueText.setText(value);
                holder.unitText.setText(unit);
                holder.typeText.setText(typeDes);
                holder.nameText.setVisibility(View.GONE);
            }

        }

        public void loadImage(GoodViewHolder holder, String imgUrl, final int RADII, final int Color, String name, String type, String value, String unit, String typeDes) {
            // Images are cached by a file name derived from the URL, in the same directory that
            // GoodsFetchThread clears after a new fetch, so downloadIfAbsent reuses existing files
            // until then.
            File imageDir = FileStore.getOrCreateCacheDir(ScoreTradeActivity.this, "BitmapUtils/IMG1");
            //根据链接创建文件
            File imageFile = new File(imageDir, FileNameUtils.toFileName(imgUrl));
            Downloader.getInstance().downloadIfAbsent(imgUrl, imageFile.getAbsolutePath(),
                    new ImageLoadCallback(this, holder, RADII, Color, name, type, value, unit, typeDes));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(ScoreTradeActivity.this, R.layout.gridview_exchangegood, null);
                holder = new GoodViewHolder();
                holder.valueText = (TextView) convertView.findViewById(R.id.tv_goodValue);
                holder.unitText = (TextView) convertView.findViewById(R.id.tv_goodUnit);
                holder.typeText = (TextView) convertView.findViewById(R.id.tv_goodTypeDes);
                if (FeatureFlags.isEnabled() == false) {
                    holder.typeText.setVisibility(View.GONE);
                }
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_goodName);
                holder.coinsText = (TextView) convertView.findViewById(R.id.tv_coins);
                holder.exchangeButton = (Button) convertView.findViewById(R.id.btn_canExchangeOrNot);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.rl_goodInfo);
                holder.gridLayout = (LinearLayout) convertView.findViewById(R.id.ll_grid);
                holder.gridFrame = (RelativeLayout) convertView.findViewById(R.id.rl_grid);
                holders.add(holder);
                convertView.setTag(holder);
            } else {
                holder = (GoodViewHolder) convertView.getTag();
            }


            Good good = displayedGoods.get(position);
            // Set before loadImage so the callback copies this good. If the holder is rebound
            // before the download ends, boundGood changes and the older callback returns without
            // drawing.
            holder.boundGood = good;
            final String goodId = String.valueOf(good.getGoodId());
            final String goodVal = String.valueOf(good.getGoodValue());
            final String unit = good.getGoodUnit();
            final String score = String.valueOf(good.getCostScore());
            final String imgUrl = good.getGoodImgUrl();
            final String name = good.getGoodName();
            final String goodType = String.valueOf(good.getGoodType());

            final String typeDes = getGoodTypeName(goodType, goodId, localArea);

            //判断是否可以兑换
            final boolean canExchange = Integer.parseInt(score) <= Integer.parseInt(coinsValue);
            final String canExchangeOrNot = getString(canExchange ? R.string.can_exchange : R.string.can_not_exchange);
            //获取item背景颜色
            int bgColorAsRid = Integer.parseInt(goodType);
            // The type code is passed as an int to UiStyleUtils.getHarmonizedColor to get the card
            // colour.
            int color = UiStyleUtils.getHarmonizedColor(bgColorAsRid, ScoreTradeActivity.this, true);

            final int RADII = UiStyleUtils.dpToPixel(ScoreTradeActivity.this, 5f);

            // Without an image URL the text card is drawn right away. Otherwise a relative URL is
            // made absolute against a fixed base, and the card is filled in when the download
            // finishes.
            if (TextUtils.isEmpty(imgUrl)) {
                this.showTextInfo(holder, RADII, color, name, goodType, goodVal, unit, typeDes);
            } else {
                String fullUrl = UiStyleUtils.ensureAbsoluteUrl(imgUrl, "http://images.example/resource/img/");
                loadImage(holder, fullUrl, RADII, color, name, goodType, goodVal, unit, typeDes);
            }
            holder.coinsText.setText(getString(R.string.gold_coins, score));
            holder.exchangeButton.setText(canExchangeOrNot);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(RADII);
            // Exchangeable goods use the can_exchange colour at alpha 125; other goods use the
            // cannot_exchange colour at full opacity.
            if (canExchange) {
                drawable.setColor(getResources().getColor(R.color.can_exchange));
                drawable.setAlpha(125);
            } else {
                drawable.setColor(getResources().getColor(R.color.cannot_exchange));
            }
            ApiUtil.setViewBackground(holder.exchangeButton, drawable);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads displayedGoods when clicked, so it opens the good at this position in
                    // the list shown at that moment.
                    GoodExchangeDialog exchangeDialog = new GoodExchangeDialog(ScoreTradeActivity.this, displayedGoods.get(position), canExchange, typeDes);
                    exchangeDialog.show();
                }
            });

            holder.valueText.setTextSize(useSmallText ? 29f : 32f);
            holder.unitText.setTextSize(useSmallText ? 15f : 18f);
            holder.typeText.setTextSize(useSmallText ? 12f : 15f);
            holder.coinsText.setTextSize(useSmallText ? 12f : 15f);
            holder.exchangeButton.setTextSize(useSmallText ? 10f : 12f);

            ViewGroup.LayoutParams params = holder.gridLayout.getLayoutParams();
            params.width = itemWidth;
            // Height is three quarters of the width plus 30dp. For example, 495 * 3 / 4 + 90 =
            // 461.25 gives 461 px. The same params object is applied to both the grid layout and
            // its frame.
            params.height = (int) (itemWidth / 4d * 3d + UiStyleUtils.dpToPixel(ScoreTradeActivity.this, 30f));
            holder.gridLayout.setLayoutParams(params);
            holder.gridFrame.setLayoutParams(params);
            return convertView;
        }

        /**
         * Keeps the display data and the good the holder showed when the download began, so a late
         * result can tell whether the holder still shows that good.
         */
        private class ImageLoadCallback implements Downloader.DownloadCallback {
            final GoodViewHolder holder;
            final int cornerRadius, color;
            final String name, goodType, value, unit, typeDes;
            final GoodsAdapter adapter;
            final Good boundGood;

            ImageLoadCallback(GoodsAdapter adapter, GoodViewHolder holder, final int cornerRadius, final int color, String name,
                                     String type, String value, String unit, String typeDes) {
                this.adapter = adapter;
                this.holder = holder;
                this.cornerRadius = cornerRadius;
                this.color = color;
                this.name = name;
                this.goodType = type;
                this.value = value;
                this.unit = unit;
                this.typeDes = typeDes;
                // Copied from the holder at construction time and compared by reference in both
                // runnables.
                this.boundGood = holder.boundGood;
            }

            @Override
            public void downloadStart(final long totalSize) {
            }

            @Override
            public void downloadProgress(final long downloadedSize, final long totalSize) {
            }

            @Override
            public void downloadSuc(final String filePath, final String url) {
                // The bitmap is decoded on the thread that delivers the callback and handed to the
                // UI thread for display.
                Bitmap bitmap = UiStyleUtils.loadScaledFileBitmap(filePath, ScoreTradeActivity.this);
                ScoreTradeActivity.this.runOnUiThread(new BitmapShowRunnable(bitmap));
            }

            @Override
            public void downloadFail(final String filePath, final String url) {
                // A failed download falls back to the text card, under the same bound-good check.
                ScoreTradeActivity.this.runOnUiThread(new LoadFailRunnable());
            }

            private class LoadFailRunnable implements Runnable {

                @Override
                public void run() {
                    // The holder now shows another good, so this result is dropped.
                    if (holder.boundGood != boundGood) {
                        return;
                    }
                    adapter.showTextInfo(holder, cornerRadius, color, name, goodType, value, unit, typeDes);
                }
            }

            private class BitmapShowRunnable implements Runnable {
                final Bitmap bitmap;

                BitmapShowRunnable(Bitmap bitmap) {
                    this.bitmap = bitmap;
                }

                @Override
                public void run() {
                    // Same check as the failure path; a stale bitmap is neither shown nor added to
                    // bitmaps.
                    if (holder.boundGood != boundGood) {
                        return;
                    }
                    adapter.showBitmap(holder, cornerRadius, color, bitmap);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers, detaches holder backgrounds before recycling the bitmaps,
        // then replaces every list with a new empty one.
        super.onDestroy();
        unregisterReceiver(scoreChangeReceiver);
        scoreChangeReceiver = null;
        unregisterReceiver(minutesGainReceiver);
        minutesGainReceiver = null;
        for (int i = 0; i < holders.size(); i++) {
            ApiUtil.setViewBackground(holders.get(i).infoLayout, null);
        }
        for (int i = 0; i < bitmaps.size(); i++) {
            bitmaps.get(i).recycle();
        }
        holders = new ArrayList<GoodViewHolder>();
        bitmaps = new ArrayList<Bitmap>();
        displayedGoods = new ArrayList<Good>();
        allGoods = new ArrayList<Good>();
        minuteGoods = new ArrayList<Good>();
        trafficGoods = new ArrayList<Good>();
        callFareGoods = new ArrayList<Good>();
        cashGoods = new ArrayList<Good>();
        fashionGoods = new ArrayList<Good>();

        System.gc();

    }

    /**
     * boundGood records which good the views currently show; callbacks compare it by reference.
     */
    class GoodViewHolder {

        TextView valueText, unitText, typeText, nameText, coinsText;
        Button exchangeButton;
        RelativeLayout infoLayout;
        LinearLayout gridLayout;
        RelativeLayout gridFrame;
        Good boundGood;

        private GoodViewHolder() {
        }
    }

    /**
     * 获取在外部可用的商品字符串
     */
    private class GoodsFetchThread extends Thread {
        /**
         * Stores the "local" header in localArea, then reads the goods text for the phone number.
         * It expects a JSON object with resultCode, reason and a goods array, and resultCode "0"
         * means success. Every good field is read as a string and parsed to int where the Good
         * setter needs it.
         */
        @Override
        public void run() {
            super.run();
            final String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
            Map<String, String> headers = ApiClient.getErrorHelper().parseHeaders(phoneNumber);
            localArea = headers.get("local");
            //获取商品数据
            String content = ApiClient.getErrorHelper().readTextFile(phoneNumber);
            //将信息添加到message链表中，用于展示商品
            Message msgGoods = handler.obtainMessage();

            // Empty content is reported as a connection error, which makes the handler fall back
            // to stored goods.
            if (!TextUtils.isEmpty(content)) {
                try {
                    content = content.trim();
                    JSONObject jsonRoot = new JSONObject(content);
                    String resultCode = jsonRoot.getString("resultCode");
                    String reason = jsonRoot.getString("reason");
                    if (resultCode.equals("0")) {
                        msgGoods.what = MSG_GOODS;

                        List<Good> inbuiltGoods = new ArrayList<Good>();
                        List<Good> goods = new ArrayList<Good>();
                        JSONArray goodsArray = jsonRoot.getJSONArray("goods");
                        int len = goodsArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject good = goodsArray.getJSONObject(i);

                            String costScore = good.getString("costScore");
                            String goodDescription = good.getString("goodDescription");
                            String goodImgUrl = good.getString("goodImgUrl");
                            String goodName = good.getString("goodName");
                            String goodType = good.getString("goodType");
                            String goodUnit = good.getString("goodUnit");
                            String goodValue = good.getString("goodValue");
                            String goodId = good.getString("goodId");

                            Good goodsObj = new Good();
                            goodsObj.setCostScore(Integer.parseInt(costScore));
                            goodsObj.setGoodDescription(goodDescription);
                            goodsObj.setGoodImgUrl(goodImgUrl);
                            goodsObj.setGoodName(goodName);
                            goodsObj.setGoodType(Integer.parseInt(goodType));
                            goodsObj.setGoodUnit(goodUnit);
                            goodsObj.setGoodValue(Integer.parseInt(goodValue));
                            goodsObj.setGoodId(Integer.parseInt(goodId));

                            //判断商品类型，方便归类
                            if (goodType.equals("1")) {//通话分钟
                                minuteGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            } else if(goodType.equals("7")) {//plus vip
                                minuteGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            } else if (goodType.equals("2")) {//现金
                                cashGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            } else if (goodType.equals("3")) {//话费
                                callFareGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            } else if (goodType.equals("4")) {
                                // 获取流量
                                if (TextUtils.isEmpty(localArea)) {//没有区域则默认添加
                                    trafficGoods.add(goodsObj);
                                    inbuiltGoods.add(goodsObj);
                                } else if (localArea.contains(getString(R.string.liantong))) {
                                    // 联通用户
                                    if (goodId.startsWith("42")) {
                                        trafficGoods.add(goodsObj);
                                        inbuiltGoods.add(goodsObj);
                                    } else {//否则本身为本地文件添加
                                        inbuiltGoods.add(goodsObj);
                                    }

                                } else if (localArea.contains(getString(R.string.dianxin))) {
                                    // 电信用户
                                    if (goodId.startsWith("43")) {
                                        trafficGoods.add(goodsObj);
                                        inbuiltGoods.add(goodsObj);
                                    } else {
                                        inbuiltGoods.add(goodsObj);
                                    }

                                } else if (localArea.contains(getString(R.string.yidong))) {
                                    // 移动用户
                                    if (goodId.startsWith("41")) {
                                        trafficGoods.add(goodsObj);
                                        inbuiltGoods.add(goodsObj);
                                    } else {
                                        inbuiltGoods.add(goodsObj);
                                    }
                                }
                            } else if (goodType.equals("5")) {//图书
                                fashionGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            } else if (goodType.equals("6")) {//时尚商品
                                fashionGoods.add(goodsObj);
                                inbuiltGoods.add(goodsObj);
                            }
                        }
                        //添加到商品队列中
                        goods.addAll(minuteGoods);
                        goods.addAll(cashGoods);
                        goods.addAll(callFareGoods);
                        goods.addAll(trafficGoods);
                        goods.addAll(fashionGoods);
                        // allGoods is replaced by this same list, which is also sent as msg.obj,
                        // so the all view and the first display share one list.
                        allGoods = goods;
                        // 缓存商品数据并清理图片缓存
                        FileStore.writeInterfaceConfig(content, "goods.xml",
                                ScoreTradeActivity.this);
                        FindActivity.clearCacheDir(ScoreTradeActivity.this, "BitmapUtils/IMG1", null);
                        //分类，立即使用
                        msgGoods.obj = goods;
                    } else {
                        msgGoods.what = MSG_ERROR;
                        msgGoods.obj = reason;
                    }
                } catch (JSONException e) {
                    // A parse failure empties the category lists, so the stored-goods fallback
                    // starts from empty lists.
                    minuteGoods.clear();
                    cashGoods.clear();
                    callFareGoods.clear();
                    trafficGoods.clear();
                    fashionGoods.clear();
                    msgGoods.what = MSG_ERROR;
                    msgGoods.obj = getString(R.string.server_data_cannot_resolve);
                    e.printStackTrace();
                }
            } else {
                msgGoods.what = MSG_ERROR;
                msgGoods.obj = getString(R.string.server_connection_error);
            }
            // Sent in every case; the handler then either binds the goods or tries the stored
            // ones.
            handler.sendMessage(msgGoods);
        }
    }

    /**
     * Lowers the shown coin balance by the costScore string extra after an exchange; for example,
     * "500" minus "120" shows 380. Dynamically registered receivers run onReceive on the main
     * thread, so the text view can be updated directly.
     */
    public class ScoreChange extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obvetro.mythcall.ui.ActivityWo.ScoreChange.EXCHANGE")) {
                String costScore = intent.getStringExtra("costScore");
                int coinsIntValue = Integer.parseInt(coinsValue) - Integer.parseInt(costScore);
                coinsValue = String.valueOf(coinsIntValue);
                coinsText.setText(getString(R.string.gold_coins, coinsValue));
            }
        }
    }

    /**
     * Adds the int extra reward, 0 when absent, to the shown minutes; for example, "30" plus 15
     * shows 45.
     */
    public class MinutesGain extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.EXCHANGE")) {
                int minutesIntGain = intent.getIntExtra("reward", 0);
                int minuteIntValue = Integer.parseInt(minutesValue) + minutesIntGain;
                minutesValue = String.valueOf(minuteIntValue);
                freeMinutesText.setText(getString(R.string.unit_fenzhongshu, minutesValue));
            }
        }
    }

    /**
     * Returns the activity stored by the latest onCreate.
     */
    public static ScoreTradeActivity getInstance() {
        return instance;
    }

    /**
     * These return null before any instance has run onCreate, or when the launching intent lacked
     * the extra.
     */
    public static String getPraiseAtLeastScore() {
        return praiseAtLeastScore;
    }

    public static String getShareContent() {
        return shareContent;
    }

    public static String getPraiseMin() {
        return praiseMin;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
