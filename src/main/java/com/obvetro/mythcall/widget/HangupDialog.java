/*
 * Builds and drives a dialog that shows call-minute figures or a callback prompt above an ad area.
 * The static loadHangupAd picks an ad platform from stored system parameters, the country code and
 * the app channel, and decides whether ads are allowed. It then builds an instance on the first
 * non-null host activity it finds and hands it to ActivityDialer. The constructor sizes the layout
 * for that platform; for "news" it fetches and wires an ad on a background thread, and for "gdt"
 * it starts a native ad load. updateDialogContent, also reached through setResult, fills in the
 * figures or the callback prompt, and showDialog displays the dialog and records a request event.
 * The showing flag is shared by showDialog, dismissDialog and the dismiss listener.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.ActivityContactDetail;
import com.obvetro.mythcall.ui.ActivityDialer;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.SearchCalllogActivity;
import com.obvetro.mythcall.ui.SearchContactActivity;
import com.obvetro.mythcall.ui.ThirdPartyActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.GdtAdManager;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FeatureFlags;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下机对话框
 */

public class HangupDialog {
    /**
     * Host activity for the dialog; it supplies the context for preferences and views, and the
     * background threads below post their UI work back to it with runOnUiThread.
     */
    private Activity activity;

    /**
     * Assigned only in the constructor, so every method that null-checks it works on the same
     * dialog for the whole life of the instance.
     */
    private Dialog dialog;// 下机对话框

    /**
     * Chooses the ad-area aspect ratio, the close-button rule, the news fetch, the native ad load
     * and the request event in showDialog; it must be non-null because it is compared with equals.
     */
    private String platform;//平台

    /**
     * These keys are passed as the channel argument of EventTracker.onEvent to group show, click
     * and request events by source; the two EVENT_ constants are used the same way, with a
     * title_url entry in the event data.
     */
    public static final String GDT_CHANNEL = "AdGdt";//广点通统计渠道标识
    public static final String TUIA_STAT_KEY = "tuia170206";//推啊统计渠道标识
    public static final String HTXD_CHANNEL = "HTXD";//HTXD统计渠道标识
    public static final String LUOMI_CHANNEL = "luomi";//luomi统计渠道标识
    public static final String SELF_AD_CLICK_EVENT = "EVENT_SELF_AD_CLICK";//trackEvent--自家广告点击统计标识
    public static final String SELF_AD_SHOW_EVENT = "EVENT_SELF_AD_SHOW";//trackEvent--自家广告展示统计标识
    public static final String NEWS_CHANNEL = "news";//自家广告(news)统计渠道标识

    /**
     * Parsed from the AD_POS_ID preference under the "gdtm" key and passed with GDT_APP_ID to the
     * native ad load when the platform is "gdt".
     */
    private String gdtPosId = "";
    private String toutiaoPosId;
    /**
     * Stays 0 when the "tuia" entry is missing or not a number, because the constructor catches
     * the parse failure.
     */
    private int tuiaPosId;
    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";

    /**
     * Added, in dp, to the height of the bordered ad frame when a news ad has a title, so the
     * title row has room inside the frame.
     */
    public static final int EXTRA_TITLE_HEIGHT_DP = 35;//广告标题高度(dp)

    /**
     * Copied from the constructor argument; true uses the total and saving labels and shows the
     * count passed to updateDialogContent, false uses the remain and defeat labels and reads
     * cached balance values instead.
     */
    private boolean totalMode = true;//总计模式(否则为剩余模式)

    /**
     * True only from a successful showDialog until the next dismissal; isShowing and isClosed read
     * it.
     */
    private boolean showing = false;

    /**
     * 下机对话框构造函数
     * @param context 活动Activity
     * @param platform 广告平台：gdt,toutiao,qubian,fumi,tuia,news
     * @param totalMode 总计模式(否则为剩余模式)
     * @param specialColor 用户设置的界面颜色
     * @param canceledOnTouchOutside 点击背景是否退出
     * @param cancelable 出现对话框后是否可以按返回键取消
     */
    public HangupDialog(Activity context, String platform, final boolean totalMode, int specialColor, boolean canceledOnTouchOutside, boolean cancelable) {
        // AD_POS_ID holds ids for several platforms in one string, and StringMatcher.getAdPosId
        // extracts the id stored under each key.
        String strIdTemp = AppPreferences.getInstance().getString("AD_POS_ID");
        gdtPosId = StringMatcher.getAdPosId("gdtm", strIdTemp);
        // Only the "toutiao" platform asks StringMatcher for a position id here; for any other
        // platform toutiaoPosId stays null.
        if (platform.equals("toutiao")) {
            toutiaoPosId = StringMatcher.nextTtPosId(true);
        }
        // strIdTemp is reused, and from here on it holds only the "tuia" id, not the whole
        // preference string.
        strIdTemp = StringMatcher.getAdPosId("tuia", strIdTemp);
        // A missing or non-numeric id ends in the catch and leaves tuiaPosId at 0; loadHangupAd
        // treats a value of 0 or less as unusable and switches to "news" before getting here.
        try {
            tuiaPosId = Integer.parseInt(strIdTemp);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        AppLogger.log("other","HangupDialog--posIDGDT:"+gdtPosId+",posIdTuia:"+tuiaPosId+",posIdTT:"+toutiaoPosId+",mPlatform:"+platform);
        activity = context;
        this.platform = platform;
        this.totalMode = totalMode;
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);//点击背景是否退出
        dialog.setCancelable(cancelable);//出现对话框后是否可以按返回键取消
        // Any dismissal, including a cancel, resets showing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showing = false;
            }
        });
        Window window = dialog.getWindow();
        // The layout must be set before the findViewById calls below, which all search this
        // window.
        window.setContentView(R.layout.dialog_hangup_percent);
        window.setWindowAnimations(R.style.DialogWindowAnim);
        WindowManager.LayoutParams lp = window.getAttributes();
        // lp and lpAlttr both come from window.getAttributes, and the setAttributes call further
        // down applies the dim and width changes to the window.
        lp.dimAmount = 0.75f;//黑暗度

        RelativeLayout rlClose = (RelativeLayout) window.findViewById(R.id.rl_close);
        GradientDrawable gdRollback = new GradientDrawable();
        gdRollback.setShape(GradientDrawable.OVAL);
        gdRollback.setColor(specialColor);
        LinearLayout llTips = (LinearLayout) window.findViewById(R.id.ll_tips);
        TextView tvAdTips = (TextView) window.findViewById(R.id.tv_adTips);
        // A non-empty BANNER_AD_EXPLAIN from the stored system parameters fills and shows the tips
        // row; an absent or empty value hides it.
        Map<String, Object> map = FileStore.loadSysParams(context);
        String bannerAdTips = (String) map.get("BANNER_AD_EXPLAIN");
        if (!TextUtils.isEmpty(bannerAdTips)) {
            tvAdTips.setText(bannerAdTips);
            llTips.setVisibility(View.VISIBLE);
        } else {
            llTips.setVisibility(View.GONE);
        }
        ApiUtil.setBackground(rlClose, gdRollback);
        ImageView ivClose = (ImageView) window.findViewById(R.id.iv_close);
        int closeColorRes = UiStyleUtils.withAlpha(specialColor, 179);//画皮颜色，透明度70%
        Drawable drawableClose = UiStyleUtils.createIconSelector(context, Color.WHITE, closeColorRes, R.drawable.playrecord_close);
        ivClose.setImageDrawable(drawableClose);
        //关闭按钮--点击事件
        RelativeLayout rl_CloseClick = (RelativeLayout) window.findViewById(R.id.rl_close_click);
        // The close control, a news-ad click, the callback button and the relax flow all end in
        // dismissDialog, which also clears showing.
        rl_CloseClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();//退出对话框
            }
        });

        //较小屏幕设备
        boolean smallDevice = UiStyleUtils.isSmallScreen(context);

        RelativeLayout.LayoutParams paramsImageView;
        RelativeLayout.LayoutParams paramsImageContainer;
        RelativeLayout.LayoutParams paramsClose;
        LinearLayout.LayoutParams paramsBg;
        WindowManager.LayoutParams lpAlttr;

        //关闭按钮尺寸和边距
        paramsClose = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
        if (smallDevice) {
            paramsClose.height = UiStyleUtils.dip2px(context, 18);
            paramsClose.width = UiStyleUtils.dip2px(context, 18);
            paramsClose.topMargin = UiStyleUtils.dip2px(context, 13);
            paramsClose.rightMargin = UiStyleUtils.dip2px(context, 13);
        } else {
            paramsClose.height = UiStyleUtils.dip2px(context, 23);
            paramsClose.width = UiStyleUtils.dip2px(context, 23);
            paramsClose.topMargin = UiStyleUtils.dip2px(context, 10);
            paramsClose.rightMargin = UiStyleUtils.dip2px(context, 10);
        }
        rlClose.setLayoutParams(paramsClose);

        int panelWidth;//广告区域宽度 --像素
        int panelHeight;//广告区域高度 --像素
        // Every platform gets the same width, the screen width minus 40 dp; only the height
        // differs. "tuia" is square, "gdt", "qubian" and "fumi" are 16:9, and all others,
        // including "toutiao" and "news", are 2:3. Example: on a 1080 px screen where 40 dp is 120
        // px, the width is 960 and the height is 960, 540 or 640.
        if (!platform.equals("gdt") && !platform.equals("toutiao") && !platform.equals("qubian") && !platform.equals("fumi")) {//非gdt、toutiao、qubian、fumi平台
            if (this.platform.equals("tuia")) {//如果是---推啊平台
                panelWidth = UiStyleUtils.getScreenWidth(context) - UiStyleUtils.dip2px(context, 40);//屏幕宽度-40dp:左右各20dp margin
                panelHeight = panelWidth;//推啊--宽和高相等
            } else {
                panelWidth = UiStyleUtils.getScreenWidth(context) - UiStyleUtils.dip2px(context, 40);//屏幕宽度-40dp:左右各20dp margin
                panelHeight = (int) ((float) panelWidth / 3 * 2);//2比3
            }
        } else {
            panelWidth = UiStyleUtils.getScreenWidth(context) - UiStyleUtils.dip2px(context, 40);//屏幕宽度-40dp:左右各20dp margin
            if (platform.equals("gdt") || platform.equals("qubian")||platform.equals("fumi")) {//gdt、qubian、fumi平台
                // The division is done in float and cast to int only at the end, so the fraction
                // survives until truncation: a width of 1000 gives 562.5 and then 562.
                panelHeight = (int) ((float) panelWidth / 16 * 9);//9比16
            } else {
                panelHeight = (int) ((float) panelWidth / 3 * 2);//2比3
            }
        }
        // The image view and the container that receives native ad views are given the same pixel
        // size, so whichever is used fills the same area.
        ImageView ivImage = (ImageView) window.findViewById(R.id.iv_image);
        paramsImageView = (RelativeLayout.LayoutParams) ivImage.getLayoutParams();
        paramsImageView.width = panelWidth;//广告区域宽度 --像素
        paramsImageView.height = panelHeight;//广告区域高度 --像素
        ivImage.setLayoutParams(paramsImageView);
        RelativeLayout rlContainer = (RelativeLayout) window.findViewById(R.id.rl_adContainer);
        paramsImageContainer = (RelativeLayout.LayoutParams) rlContainer.getLayoutParams();
        paramsImageContainer.width = panelWidth;//广告区域宽度 --像素
        paramsImageContainer.height = panelHeight;//广告区域高度 --像素
        rlContainer.setLayoutParams(paramsImageContainer);

        lpAlttr = window.getAttributes();
        // The window is 4 dp wider than the ad area to make room for the frame; in the 960 px
        // example with 4 dp as 12 px, the window is 972 px wide.
        lpAlttr.width = panelWidth + UiStyleUtils.dip2px(context, 4);//广告区域宽度加4dp边框
        window.setAttributes(lpAlttr);

        RelativeLayout rlWithEdge = (RelativeLayout) window.findViewById(R.id.rl_adWithEdge);
        paramsBg = (LinearLayout.LayoutParams) rlWithEdge.getLayoutParams();
        // The frame is sized from paramsImageView, so it follows the height chosen above; for the
        // 16:9 example it becomes 972 by 552 px, and a news title later adds EXTRA_TITLE_HEIGHT_DP
        // to its height.
        paramsBg.width = paramsImageView.width + UiStyleUtils.dip2px(context, 4);//广告区域宽度加4dp边框
        paramsBg.height = paramsImageView.height + UiStyleUtils.dip2px(context, 4);//广告区域高度加4dp边框
        rlWithEdge.setLayoutParams(paramsBg);

        // The news path calls loadImage again on this same view with the fetched image URL; the
        // other platforms keep this first load.
        WarningDialog.loadImage(context, ivImage, "");
        TextView tvAdTitle = (TextView) window.findViewById(R.id.tv_adTitle);
        // The title starts hidden, and only the news path shows it, and only when the fetched
        // title is non-empty.
        tvAdTitle.setVisibility(View.GONE);

        ImageView ivSaw = (ImageView) window.findViewById(R.id.iv_saw);
        Bitmap sawBitmap = UiStyleUtils.getTintedBitmap(context, R.drawable.dialog_hungup_dot_line, -1);
        Drawable lineDrawable = new BitmapDrawable(context.getResources(), sawBitmap);
        ApiUtil.setBackground(ivSaw, lineDrawable);

        TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
        tvTitle.getPaint().setFakeBoldText(true);//字体加粗
        TextView tvTotal = (TextView) window.findViewById(R.id.tv_total);
        TextView tvTotalValue = (TextView) window.findViewById(R.id.tv_totalValue);
        TextView tvTotalUnit = (TextView) window.findViewById(R.id.tv_totalUnit);

        // This label pair and the one below switch on the same flag; updateDialogContent fills the
        // matching values using the same field, so labels and values always agree.
        if (totalMode) {
            tvTotal.setText(R.string.total);
            tvTotalUnit.setText(R.string.unit_minutes);
        } else {
            tvTotal.setText(R.string.remain);
            tvTotalUnit.setText(R.string.hangupdialog_minute);
        }
        //--节省(击败)
        TextView tvSave = (TextView) window.findViewById(R.id.tv_save);
        TextView tvSaveValue = (TextView) window.findViewById(R.id.tv_saveValue);
        TextView tvSaveUnit = (TextView) window.findViewById(R.id.tv_saveUnit);
        if (totalMode) {
            tvSave.setText(R.string.call_save);
            tvSaveUnit.setText(R.string.unit_yuan);
        } else {
            tvSave.setText(R.string.defeat);
            tvSaveUnit.setText(R.string.hangupdialog_user);
        }

        TextView tvRelax = (TextView) window.findViewById(R.id.tv_relax);
        tvRelax.setTextColor(UiStyleUtils.createColorStateList(Color.WHITE, 587202559));
        RelativeLayout rl_Relax = (RelativeLayout) window.findViewById(R.id.rl_relax);

        int colorRes = UiStyleUtils.withAlpha(specialColor, 170);//画皮颜色,透明度约67%
        Drawable dRelax = UiStyleUtils.createPressedDrawable(specialColor, colorRes,
                new float[]{UiStyleUtils.dip2px(activity, 30)}, android.R.attr.state_pressed);
        ApiUtil.setBackground(rl_Relax, dRelax);

        TextView tvMsg = (TextView) window.findViewById(R.id.tv_msg);
        TextView tvOk = (TextView) window.findViewById(R.id.tv_ok);

        // The stored proportion scales only the two value sizes and the two unit sizes below, and
        // it is capped at 1.25; titles, messages and buttons keep fixed sizes.
        float proportion = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");//字体大小设置

        // setTextSize without a unit uses sp, so these sizes follow the system font scale, while
        // the DIP sizes below do not and are scaled by proportion instead.
        tvTitle.setTextSize(smallDevice ? 13.0f : 16.0f);
        tvAdTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallDevice ? 12.0f : 15.0f);

        tvTotal.setTextSize(smallDevice ? 10.0f : 12.0f);
        tvSave.setTextSize(smallDevice ? 10.0f : 12.0f);

        int numTemp;
        numTemp = smallDevice ? 27 : 30;
        // Example: with proportion 1.1 a normal screen gets (int)(30 * 1.1) = 33 dp; any
        // proportion above 1.25 gives (int)(30 * 1.25) = 37 dp, because the int cast drops the
        // fraction.
        numTemp = (int) (numTemp * (proportion > 1.25f ? 1.25f : proportion));
        tvTotalValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numTemp);
        tvSaveValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numTemp);
        numTemp = smallDevice ? 10 : 12;
        // Units use the same cap: 12 becomes 15 dp at 1.25, and 10 becomes 12 dp on small screens.
        numTemp = (int) (numTemp * (proportion > 1.25f ? 1.25f : proportion));
        tvTotalUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numTemp);
        tvSaveUnit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, numTemp);

        tvRelax.setTextSize(smallDevice ? 13.0f : 14.0f);
        tvMsg.setTextSize(smallDevice ? 13.0f : 15.0f);
        tvOk.setTextSize(smallDevice ? 14.0f : 16.0f);

        // With "fumi" there is no close button and outside touches do nothing, so the dialog
        // closes only by the back key when cancelable is true, or through code that calls
        // dismissDialog. Other platforms restore the outside-touch setting from the constructor.
        if (platform.equals("fumi")) {
            rlClose.setVisibility(View.GONE);//关闭下机广告的按钮
            dialog.setCanceledOnTouchOutside(false);//fumi广告不能点击背景退出
        } else {
            rlClose.setVisibility(View.VISIBLE);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);//点击背景是否退出
        }

        if (platform.equals("news")) {//自家广告
            // The ad is fetched off the UI thread; everything up to runOnUiThread runs on this
            // worker thread and must not touch views.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    final String countryCode = AppPreferences.getInstance().getCountryCode();
                    String resultSdk = ApiClient.getInstance().fetchHangupAd(countryCode);
                    // An empty response does nothing, which leaves the first image load and the
                    // hidden title in place.
                    if (!TextUtils.isEmpty(resultSdk)) {//返回数据不为空->解析字段。反之，不处理
                        JSONObject objSDKAd;
                        try {
                            objSDKAd = new JSONObject(resultSdk);
                            String strResultCode = objSDKAd.optString("resultCode");// 结果代码，0：成功获取到数据
                            // Only resultCode "0" is used. A missing "ads" object makes
                            // getJSONObject throw, and the JSONException catch absorbs it, again
                            // leaving the dialog unchanged.
                            if (strResultCode.equals("0")) {
                                JSONObject obj = objSDKAd.getJSONObject("ads");
                                String adTitle = "";
                                // isNull is true for a missing or JSON-null title, so adTitle
                                // stays empty and the title row stays hidden.
                                if (!obj.isNull("title")) {
                                    adTitle = obj.optString("title");
                                }
                                String adImgUrl = obj.optString("thumbnail_pic_s");
                                final String adUrl = obj.optString("url");
                                final String authorName = obj.optString("author_name");
                                final String adName = obj.optString("adName");
                                final String clickReportUrl = obj.optString("clickReportUrl");
                                final String showReportUrl = obj.optString("showReportUrl");
                                final String adChannel = obj.optString("adChannel");

                                // This local platform shadows the field and holds a list from
                                // StringMatcher. If the list contains adName, the ad is skipped
                                // entirely: no events, no click handler and no image. Because
                                // contains tests for a substring, an adName of "ab" also matches a
                                // list holding "abc".
                                String platform = StringMatcher.getFindBanPlatform();
                                boolean adTakeOver = !TextUtils.isEmpty(adName) && !TextUtils.isEmpty(platform) && platform.contains(adName);//本次广告是否被接管
                                if (adTakeOver) {
                                    return;
                                }
                                // These final copies let the nested runnables and threads below
                                // capture values, including adTitle and adImgUrl, which are not
                                // declared final.
                                final String finalAdTitle = adTitle;
                                final String finalAdImgUrl = adImgUrl;
                                final String finalAdUrl = adUrl;
                                final String finalAuthorName = authorName;
                                final String finalClickReportUrl = clickReportUrl;
                                final String finalShowReportUrl = showReportUrl;
                                final String finalAdChannel = adChannel;
                                final Activity context = activity;//上下文
                                // Setting up views and listeners must happen on the UI thread, so
                                // the rest of the work is posted to the host activity.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A NEWS_CHANNEL show event is recorded every time an ad
                                        // reaches this point, before the source-specific report
                                        // below.
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("name", "show_time");
                                        EventTracker.onEvent(context, data, NEWS_CHANNEL);

                                        // With a show report URL, the URL is requested on a new
                                        // thread to keep the HTTP call off the UI thread, and then
                                        // a LUOMI_CHANNEL event named after adChannel is sent.
                                        // Without the URL, SELF_AD_SHOW_EVENT is sent only when
                                        // authorName is empty, so an ad with neither gets only the
                                        // NEWS_CHANNEL event.
                                        if (!TextUtils.isEmpty(finalShowReportUrl)) {//-------------自家广告:luomi-------------
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    String result = ApiClient.getInstance().httpGet(finalShowReportUrl, "utf-8", -1);
                                                    AppLogger.log("other","HangupDialog--expose result:" + result + ",adChannel:" + finalAdChannel);
                                                    Map<String, Object> data = new HashMap<>();
                                                    data.put("name", finalAdChannel + "_show_time");
                                                    data.put("title_url", finalAdChannel + "," + finalAdTitle + "," + finalAdUrl);
                                                    EventTracker.onEvent(context, data, LUOMI_CHANNEL);
                                                }
                                            }.start();
                                        } else {
                                            if (TextUtils.isEmpty(finalAuthorName)) {
                                                data = new HashMap<>();
                                                data.put("title_url", finalAdTitle + "," + finalAdUrl);
                                                EventTracker.onEvent(context, data, SELF_AD_SHOW_EVENT);
                                            }
                                        }

                                        //----------------------------自家广告:luomi,结束-------------------------------


                                        LinearLayout llParent = (LinearLayout) dialog.getWindow().findViewById(R.id.ll_parent);
                                        // A click on ll_parent records events, opens the ad URL
                                        // and dismisses the dialog, in that order.
                                        llParent.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Map<String, Object> data = new HashMap<>();
                                                data.put("name", "click_time");
                                                EventTracker.onEvent(context, data, NEWS_CHANNEL);


                                                // The click report URL is requested for any channel,
                                                // but the LUOMI_CHANNEL click event is sent only
                                                // when adChannel equals "luomi"; the show path above
                                                // sends its event for every channel.
                                                if (!TextUtils.isEmpty(finalClickReportUrl)) {//-------------自家广告:luomi------------
                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            String result = ApiClient.getInstance().httpGet(finalClickReportUrl, "utf-8", -1);
                                                            AppLogger.log("other","HangupDialog--click result:" + result + ",adChannel:" + finalAdChannel);
                                                            if (finalAdChannel.equals("luomi")) {
                                                                Map<String, Object> data = new HashMap<>();
                                                                data.put("name", finalAdChannel + "_click_time");
                                                                data.put("title_url", finalAdChannel + "," + finalAdTitle + "," + finalAdUrl);
                                                                EventTracker.onEvent(context, data, LUOMI_CHANNEL);
                                                            }

                                                        }
                                                    }.start();
                                                } else {
                                                    if (TextUtils.isEmpty(finalAuthorName)) {
                                                        data = new HashMap<>();
                                                        data.put("title_url", finalAdTitle + "," + finalAdUrl);
                                                        EventTracker.onEvent(context, data, SELF_AD_CLICK_EVENT);
                                                    }
                                                }

                                                //----------------------------自家广告:luomi,结束-------------------------------


                                                Intent intent = new Intent(context, ThirdPartyActivity.class);
                                                intent.putExtra("title", finalAdTitle);//标题
                                                intent.putExtra("url", finalAdUrl);//网页地址
                                                intent.putExtra("hideBottomAndroid", "0");//隐藏底部
                                                intent.putExtra("hideTopAndroid", "0");//隐藏头部
                                                intent.putExtra("icon_url", "");//ThirdPartyActivity(网页界面)--应用图标url
                                                intent.putExtra("show_adds", true);
                                                intent.putExtra("change_font_size", false);//手机Web页面放大不变化
                                                context.startActivity(intent);
                                                dismissDialog();
                                            }
                                        });

                                        Window window = dialog.getWindow();
                                        ImageView ivImage = (ImageView) window.findViewById(R.id.iv_image);
                                        // Replaces the first empty-URL load with the fetched
                                        // image.
                                        WarningDialog.loadImage(context, ivImage, finalAdImgUrl);
                                        TextView tvAdTitle = (TextView) window.findViewById(R.id.tv_adTitle);
                                        // Showing the title makes the frame taller by
                                        // EXTRA_TITLE_HEIGHT_DP. Example: in the 960 px case the
                                        // 2:3 frame is 652 px tall, and with 35 dp as 105 px it
                                        // becomes 757 px.
                                        if (!TextUtils.isEmpty(finalAdTitle)) {
                                            tvAdTitle.setVisibility(View.VISIBLE);
                                            RelativeLayout rlWithEdge = (RelativeLayout) window.findViewById(R.id.rl_adWithEdge);
                                            LinearLayout.LayoutParams paramsBg = (LinearLayout.LayoutParams) rlWithEdge.getLayoutParams();
                                            paramsBg.height += UiStyleUtils.dip2px(context, EXTRA_TITLE_HEIGHT_DP);//加上广告标题的高度
                                            rlWithEdge.setLayoutParams(paramsBg);
                                            tvAdTitle.setText(finalAdTitle);//广告标题
                                        }
                                    }
                                });
                            }
                        } catch (JSONException offer) {
                            offer.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        // Only "gdt" starts a load in this constructor, placing a native ad into rlContainer and
        // passing this dialog to the manager; "toutiao", "tuia", "qubian" and "fumi" make no
        // loading call here.
        if (platform.equals("gdt")) {//广点通平台广告
            GdtAdManager.loadNativeExpress(context, rlContainer, this, GDT_APP_ID, gdtPosId);
        }
    }

    /**
     * 下机分析--是否加载广告
     *
     * @param specialColor 界面主题色
     * @param totalMode 总计模式(否则为剩余模式)
     */
    public static void loadHangupAd(Activity activity, final int specialColor, final boolean totalMode) {

        //从内存中取出余额信息
        ReturnBalanceInfo bh = FileStore.getBalanceInfo(activity);
        // Works in stages. It checks the cached balance and VIP data and records reload flags,
        // then picks a platform by configured percentages. Next it falls back to "news" when that
        // platform's position id is unusable, and finally builds a dialog on the first non-null
        // host if ads are allowed. The dialog is only created and handed to ActivityDialer here;
        // it is not shown.
        SparseArray<Map<String, String>> vipLevelSa = FileStore.loadVipLevelInfo(activity, false);
        int hasBalanceCache = 0;//是否有余额缓存
        // A balance whose string value equals that of a newly constructed ReturnBalanceInfo counts
        // as no cached balance. Either missing piece sets its own reload flag and leaves
        // hasBalanceCache at 0, which later still lets the dialog be built.
        if (bh.getStrValue().equals(new ReturnBalanceInfo().getStrValue())
                || vipLevelSa.size() <= 0) {//余额为空或者会员等级为空
            if (bh.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
                AppPreferences.getInstance().put("should_reload_balance", true);
            }
            if (vipLevelSa.size() <= 0) {
                AppPreferences.getInstance().put("should_reload_vip", true);
            }
        } else {
            // The VIP level indexes vipLevelSa. A non-numeric level or a level with no entry
            // throws and is caught, and a missing key returns null; all three count as empty and
            // enable the ad. Only the exact value "1" disables it, and then nothing is written to
            // KEY_OPEN_HANG_AD, so the flag keeps whatever value it already holds.
            String disableHungupAdValue = "";
            try {
                int level = Integer.valueOf(bh.getVipLevel());
                disableHungupAdValue = vipLevelSa.get(level).get("disableHungupAD");
            } catch (Exception offer) {
                offer.printStackTrace();
                disableHungupAdValue = "";
            }
            if (TextUtils.isEmpty(disableHungupAdValue) || !disableHungupAdValue.equals("1")) {
                AppPreferences.getInstance().put("KEY_OPEN_HANG_AD", true);
            }
            // Set only on this branch, where both the balance and the VIP table were present.
            hasBalanceCache = 1;
        }
        String platform = "";
        Map<String, Object> map = FileStore.loadSysParams(activity);

        String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
        // Country code "86" uses AD_CHANNEL_PERCENTAGE_ANDROID, which a matching entry from
        // AD_CHANNEL_PERCENTAGE_MARKET can replace; any other code uses
        // AD_CHANNEL_PERCENTAGE_ADR_FOREIGN. When the key needed is absent, platform stays empty.
        if (countryCode.equals("86")) {
            String channel;
            String config = "";
            try {
                if (map.containsKey("AD_CHANNEL_PERCENTAGE_MARKET")) {
                    channel = (String) map.get("AD_CHANNEL_PERCENTAGE_MARKET");
                    // Entries are separated by ';', and the break makes the first matching entry
                    // win.
                    String[] configs = channel.split(";");
                    String channel_ = MyApplication.getInstance().getChannel();//渠道
                    int channelCode = MyApplication.getInstance().getChannelVersion();//渠道版本
                    for (int k = 0; k < configs.length; k++) {
                        String cf = configs[k];
                        // This is a prefix match on channel name plus version and "=", so version
                        // 1 of channel "abc" does not match an entry "abc12=…". The replace then
                        // strips that prefix. Example: channel "abc",
                        // version 12, entry "abc12=V" gives config "V".
                        if (cf.startsWith(channel_ + channelCode + "=")) {
                            config = cf.replace(channel_ + channelCode + "=", "");
                            break;
                        }
                    }
                    AppLogger.log("other","channel:" + channel_ + "," + channel + ",config:" + config);
                }
            } catch (Exception offer) {
                offer.printStackTrace();
            }
            AppLogger.log("other","config:" + config);
            if (map.containsKey("AD_CHANNEL_PERCENTAGE_ANDROID")) {
                channel = (String) map.get("AD_CHANNEL_PERCENTAGE_ANDROID");
                // A non-empty per-channel config takes the place of the general percentage string.
                // That replacement happens only when AD_CHANNEL_PERCENTAGE_ANDROID itself is
                // present, because selection runs only inside this check.
                platform = StringMatcher.selectAdPlatform(TextUtils.isEmpty(config) ? channel : config, StringMatcher.HANGUP_AD_PLATFORMS);//按照占比选择广告平台
                AppLogger.log("other","HangupDialog--loadHangupAd--platform:" + platform + ",AD_CHANNEL_PERCENTAGE_ANDROID:" + channel);
            }
        } else {
            if (map.containsKey("AD_CHANNEL_PERCENTAGE_ADR_FOREIGN")) {
                String channel = (String) map.get("AD_CHANNEL_PERCENTAGE_ADR_FOREIGN");
                platform = StringMatcher.selectAdPlatform(channel, StringMatcher.HANGUP_AD_PLATFORMS);
                AppLogger.log("other","HangupDialog--loadHangupAd--platform:" + platform + ",AD_CHANNEL_PERCENTAGE_ADR_FOREIGN:" + channel);
            }
        }

        // This override runs after the percentage selection, so foreign channels get "news"
        // whatever the percentages say; the position checks below leave "news" unchanged.
        if (CallLogHelper.isForeignChannel()){
            platform = NEWS_CHANNEL;
        }

        //广告位id必须有效
        if (platform.equals("gdt")) {
            String pos = AppPreferences.getInstance().getString("AD_POS_ID");
            pos = StringMatcher.getAdPosId("gdtm", pos);
            if (TextUtils.isEmpty(pos)) {
                platform = NEWS_CHANNEL;
            }
        } else if (platform.equals("tuia")) {
            String strIdTemp = AppPreferences.getInstance().getString("AD_POS_ID");
            strIdTemp = StringMatcher.getAdPosId("tuia", strIdTemp);
            int tuiaPosId = 0;
            try {
                tuiaPosId = Integer.parseInt(strIdTemp);
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            if (tuiaPosId <=0){
                platform = NEWS_CHANNEL;
            }
        }else if(platform.equals("toutiao")){
            if (TextUtils.isEmpty(StringMatcher.nextTtPosId(false))){
                platform = NEWS_CHANNEL;
            }
        }

        // The open flag is read back from preferences, where the VIP check above may have set it
        // to true. The named channel then forces it off for this call only, without changing the
        // stored value.
        boolean openHungupAd = AppPreferences.getInstance().getBoolean("KEY_OPEN_HANG_AD");
        String channelName = MyApplication.getInstance().getChannel();
        if (channelName.equals("小米")) openHungupAd = false;//小米渠道关闭下机广告

        //关闭或者打开下机广告
        if (FeatureFlags.isAdDisabled()) {
            return;
        } else {
            // hasBalanceCache == 0 lets the dialog be built even when the open flag is false.
            if (openHungupAd || hasBalanceCache == 0) {
                ActivityContactDetail acd = ActivityContactDetail.getInstance();
                SearchContactActivity sca = SearchContactActivity.getInstance();
                SearchCalllogActivity scla = SearchCalllogActivity.getInstance();
                ActivityDialer ad = ActivityDialer.getInstance();

                // The activity parameter is reused to hold the chosen host, checked in a fixed
                // order: contact detail, contact search, call-log search, then the dialer's
                // hostActivity. When all of them are null, nothing is created.
                activity = null;
                if (acd != null) {
                    activity = acd;
                } else if (sca != null) {
                    activity = sca;
                } else if (scla != null) {
                    activity = scla;
                } else if (ad != null) {
                    activity = ad.hostActivity;
                }
                if (activity != null) {
                    final Activity finalActivity = activity;
                    // ActivityDialer stores the new dialog and its dialer visibility is turned
                    // off; filling and showing the dialog are left to updateDialogContent or
                    // setResult and to showDialog.
                    ActivityDialer.setHangupDialog(new HangupDialog(finalActivity, platform, totalMode,
                            specialColor, true, true));
                    ActivityDialer.setSdialerVisible(false);
                }
            }
        }
    }

    /**
     * 关闭对话框
     */
    public void dismissDialog() {
        // Clears showing here as well as in the dismiss listener, so isShowing reads false as soon
        // as this returns, without waiting for the listener.
        if (dialog != null) {
            dialog.dismiss();
            showing = false;
        }
    }

    /**
     * 更新对话框内容
     * @param percentageTemp 总计模式下显示的总计通话分钟数
     * @param callbackTelNum 回拨号码，不为空时显示回拨提示
     */
    public void updateDialogContent(int percentageTemp, final String callbackTelNum) {

        // First decides whether a video ad is available, which only controls the relax button,
        // then fills either the callback prompt or the call figures.
        String vidPlatform = "";
        String vidConfig = "";
        Map<String, Object> map = FileStore.loadSysParams(activity);
        try {
            if (map != null) {
                // The value has the form style+channel and is split on a literal plus, which is
                // escaped because split takes a regular expression. Example: "S+abc" gives ADStyle
                // "S" and ADChannel "abc"; "S" alone leaves ADChannel empty.
                vidConfig = (String) map.get("AD_FULLSCREEN_VID_CONFIG");
                    if (!TextUtils.isEmpty(vidConfig)) {
                        String[] args = vidConfig.split("\\+");//格式--ADStyle+ADChannel
                        if (args.length >= 1) {
                        String ADStyle = args[0];
                        String ADChannel = "";
                        if (args.length >= 2) {
                            ADChannel = args[1];
                        }

                        //按本地渠道决定是否加载全屏视频
                        if (!StringMatcher.containsSegment(MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL"),ADChannel)) {
                            vidPlatform = StringMatcher.selectAdPlatform(ADStyle, StringMatcher.VIDEO_AD_PLATFORMS);
                            if (CallLogHelper.isForeignChannel()){
                                vidPlatform = "";
                            }
                        }
                    }
                }
                AppLogger.log("other","vidPlatform:" + vidPlatform + ",config:" + vidConfig);
            }
        } catch (Exception offer) {
            offer.printStackTrace();
        }


        // Views are looked up again on every call, so this method can run again to switch between
        // the callback prompt and the figures; each branch sets the visibility of all five areas.
        if (dialog != null) {
            final String finalVidPlatform = vidPlatform;
            try {
                final Window window = dialog.getWindow();
                TextView tvMsg = (TextView) window.findViewById(R.id.tv_msg);
                TextView tvOk = (TextView) window.findViewById(R.id.tv_ok);
                final RelativeLayout rlRelax = (RelativeLayout) window.findViewById(R.id.rl_relax);
                TextView tvRelax = (TextView) window.findViewById(R.id.tv_relax);
                LinearLayout llDetail = (LinearLayout) window.findViewById(R.id.ll_detail);
                RelativeLayout rlTitle = (RelativeLayout) window.findViewById(R.id.rl_title);
                // A non-empty callback number takes priority over the figures: only the message
                // and the OK button stay visible, and the relax button is hidden whatever
                // vidPlatform holds.
                if (!TextUtils.isEmpty(callbackTelNum)) {//——————————————回拨——————————————
                    tvMsg.setVisibility(View.VISIBLE);
                    tvOk.setVisibility(View.VISIBLE);
                    llDetail.setVisibility(View.GONE);
                    rlTitle.setVisibility(View.GONE);
                    rlRelax.setVisibility(View.GONE);
                    tvMsg.setText(R.string.hangup_try_callback_hint);
                    tvOk.setText(R.string.hangup_callback);
                    // The OK button is colored from UiStyleUtils.getThemeColor, not from the
                    // specialColor passed to the constructor.
                    int baseColor = UiStyleUtils.getThemeColor(activity);
                    int colorRes = UiStyleUtils.withAlpha(baseColor, 170);//画皮颜色,透明度约67%
                    Drawable d = UiStyleUtils.createPressedDrawable(baseColor, colorRes,
                            new float[]{UiStyleUtils.dip2px(activity, 5)}, android.R.attr.state_pressed);
                    ApiUtil.setBackground(tvOk, d);
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The callback is started before the dialog is dismissed.
                            ActivityDialer.startCallback(callbackTelNum, activity);
                            dismissDialog();
                        }
                    });
                } else {//——————————————通话统计——————————————
                    if (totalMode) {//---------------总计模式--------------
                        tvMsg.setVisibility(View.GONE);
                        tvOk.setVisibility(View.GONE);
                        llDetail.setVisibility(View.VISIBLE);
                        rlTitle.setVisibility(View.VISIBLE);
                        // The relax button appears only when a video platform was chosen above.
                        rlRelax.setVisibility(TextUtils.isEmpty(vidPlatform) ? View.GONE : View.VISIBLE);

                        TextView tvTotalValue = (TextView) window.findViewById(R.id.tv_totalValue);
                        tvTotalValue.setText(String.valueOf(percentageTemp));
                        TextView tvSaveValue = (TextView) window.findViewById(R.id.tv_saveValue);
                        // The second value is 0.2 times percentageTemp, rounded to one decimal by
                        // rounding ten times the value and dividing by 10.0. Example: 37 gives
                        // 7.4; 33 gives 6.6, because rounding 66.00000000000001 removes the float
                        // error.
                        tvSaveValue.setText(String.valueOf(Math.round(percentageTemp * 0.2 * 10) / 10.0));
                    } else {//---------------剩余模式--------------
                        tvMsg.setVisibility(View.GONE);
                        tvOk.setVisibility(View.GONE);
                        llDetail.setVisibility(View.VISIBLE);
                        rlTitle.setVisibility(View.VISIBLE);
                        rlRelax.setVisibility(TextUtils.isEmpty(vidPlatform) ? View.GONE : View.VISIBLE);
                        // The passed count is ignored in this mode and the values come from the
                        // cached balance. With no cache both show "?", the second as "?%", and the
                        // reload flag is set.
                        String totalTime = "?";
                        String percentage = "?";

                        ReturnBalanceInfo bh = FileStore.getBalanceInfo(activity);
                        if (!bh.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
                            totalTime = bh.getBalanceMinutes();
                            percentage = bh.getBeatPercentage();
                        } else {
                            AppPreferences.getInstance().put("should_reload_balance", true);
                        }

                        TextView tvTotalValue = (TextView) window.findViewById(R.id.tv_totalValue);
                        tvTotalValue.setText(totalTime);
                        TextView tvSaveValue = (TextView) window.findViewById(R.id.tv_saveValue);
                        tvSaveValue.setText(percentage + "%");
                    }
                }
                // The listener is attached only when the button is visible at this point in the
                // call.
                if (rlRelax.getVisibility() == View.VISIBLE) {
                    rlRelax.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cast requires R.drawable.loading to be an AnimationDrawable;
                            // starting it runs its frames while the worker thread works.
                            Drawable drawable = ApiUtil.getDrawable(activity, R.drawable.loading);
                            final ImageView ivRelax = (ImageView) window.findViewById(R.id.iv_relax);
                            ivRelax.setImageDrawable(drawable);
                            ((AnimationDrawable) drawable).start();
                            new Thread() {
                                @Override
                                public void run() {
                                    // Only "gdt" has a video load; for any other chosen platform
                                    // the thread goes straight to resetting the icon and
                                    // dismissing the dialog.
                                    if (finalVidPlatform.equals("gdt")) {
                                        GdtAdManager.loadInterstitial(activity);
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Back on the UI thread, the play icon replaces the
                                            // animation and the dialog closes, whatever the load
                                            // did.
                                            ivRelax.setImageResource(R.drawable.hangup_play);
                                            dismissDialog();
                                        }
                                    });
                                }
                            }.start();
                        }
                    });
                }
            } catch (Exception offer) {
                // An exception while filling views is printed and swallowed, so any changes
                // already made stay in place.
                offer.printStackTrace();
            }
        }
    }

    /**
     * 显示对话框
     */
    public void showDialog() {
        // showing is set only after show returns, so a show that throws, for example on a host
        // whose window is gone, leaves it false. A request event is recorded only for "gdt",
        // "toutiao" and "tuia", and "toutiao" uses a literal channel name rather than a constant.
        try {
            if (dialog != null) {
                dialog.show();
                showing = true;
                if (platform.equals("gdt")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("name", "request_time");
                    EventTracker.onEvent(activity, data, GDT_CHANNEL);
                } else if (platform.equals("toutiao")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("name", "request_time");
                    EventTracker.onEvent(activity, data, "Toutiao");
                } else if (platform.equals("tuia")) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("name", "request_time");
                    EventTracker.onEvent(activity, data, TUIA_STAT_KEY);
                }
            }
        } catch (Exception offer) {
            offer.printStackTrace();
        }
    }

    /**
     * 对话框是否弹出
     *
     * @return 对话框是否弹出
     */
    public boolean isShowing() {
        // This is set by showDialog and cleared on any dismissal, including a cancel by back key
        // or outside touch.
        return showing;
    }

    /**
     * Simply negates isShowing, so it is true both before the first show and after any dismissal.
     */
    public boolean isClosed() {
        return !isShowing();
    }

    /**
     * Delegates to updateDialogContent; percentageTemp matters only in total mode when there is no
     * callback number.
     */
    public void setResult(int percentageTemp, String callbackTelNum) {
        updateDialogContent(percentageTemp, callbackTelNum);
    }

    /**
     * 是否是总计模式
     *
     * @return true:总计模式，false:剩余模式
     */
    public boolean isTotalMode() {
        // Set once in the constructor; no method here changes it.
        return totalMode;
    }

}
