/*
 * Shows the VIP level screen: a header with the avatar, the current and next level, a progress arc
 * for the amount paid within the current level's range, and a pager with one benefits page per
 * level. onCreate reads the level and pay range from Intent extras, styles the header and starts
 * two background threads. One finds the avatar in the cache and posts a load or download message.
 * The other loads the level data, inflates the pages and posts MSG_INIT_PAGES. LevelHandler then
 * fills the pages on the main thread, attaches the adapter, scrolls one page ahead and plays the
 * recharge button bounce. Avatar downloads report back by broadcast to ImproveLevelReceiver, which
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.obvetro.mythcall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.DashedCircleView;
import com.obvetro.mythcall.widget.LevelImproveProgress;
import com.obvetro.mythcall.widget.MarqueeTextView;
import com.obvetro.mythcall.widget.ViewPagerScroller;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 升级界面
 *
 */
public class ImproveLevelActivity extends BaseActivity implements View.OnClickListener
{
  private RelativeLayout titleLayout;
  private TextView titleView;

  /**
   * Shows the tinted default avatar until a custom portrait is decoded. The portrait is then shown
   * cut into a circle, with whiteEdgeView made visible around it.
   */
  private ImageView avatarView;
  private ImageView whiteEdgeView;
  private ImageView dotMapView;
  private ImageView dotLineView;
  private TextView currentLevelView;
  private TextView nextLevelView;
  /**
   * Rotates around the default avatar. It is hidden and its animation cleared once a custom
   * portrait is shown, and it is restarted when SHOW_DEFAULT_PORTRAIT arrives.
   */
  private DashedCircleView dashedCircleView;

  private ImageView chargeHintView;
  /**
   * Draws the arc whose angle onCreate derives from totalPayAmount within rangeBegin..rangeEnd.
   * applyStyle sets its color from progressColor.
   */
  private LevelImproveProgress progressView;
  private TextView hintView;
  private TextView rechargeView;
  private Button rechargeButton;

  private ImageView arrowLeft;
  private ImageView arrowRight;

  private ViewPager viewPager;
  private LevelPagerAdapter pagerAdapter;
  private LinearLayout backLayout;
  private LinearLayout exchangeLayout;
  private LinearLayout gotoExchangeLayout;
  private Button exchangeButton;
  private TextView exchangeHint;
  /**
   * Holds the pager. It starts GONE and becomes visible only when MSG_INIT_PAGES has filled the
   * pages, so the user never sees empty page views.
   */
  private LinearLayout levelsLayout;

  /**
   * Created in onCreate before either background thread starts, because both threads post to it.
   */
  private LevelHandler handler;
  /**
   * Maps level number to that level's attributes, all kept as strings (for example
   * "totalPayAmount", "dailyLotteryTimes"). loadLevels replaces it on a background thread.
   * fillLevelPages looks entries up by key = page index, so keys are expected to run 0 to n-1 in
   * page order.
   */
  private SparseArray<Map<String, String>> levelInfos = new SparseArray<>();
  /**
   * Built once in the first onResume and reused for every bounce of rechargeButton.
   */
  private ScaleAnimation bounceAnimation;
  /**
   * Counts the bounces already scheduled. Together, onResume and MSG_ANIMATE_BUTTON stop
   * scheduling new ones once it reaches 2.
   */
  private int animCount;
  /**
   * One inflated page per level, filled in the same order as levelInfos. LevelPagerAdapter hands
   * these same instances to the ViewPager instead of inflating new ones.
   */
  private List<View> pageViews = new ArrayList<>();
  private ImproveLevelReceiver receiver;
  // 当前级别，高级别,低级别 充值上限
  private int currentLevel, rangeBegin, rangeEnd, totalPayAmount, maxLevel;
  /**
   * Set from UiStyleUtils.isHighDensity. When true, every text size chosen in this class takes the
   * smaller of its two values.
   */
  private boolean isSmallScreen = false; // 小屏幕

  private int portraitSize; // 当前生效栏目的颜色(头像)
  /**
   * Color from UiStyleUtils.getSubBasecolor, applied only to the progress arc.
   */
  private int progressColor;

  /**
   * Bundle keys carrying the cached portrait file path and its download URL from the onCreate
   * thread to LevelHandler.
   */
  private static final String BUNDLE_PATH = "BUNDLE_PATH";
  private static final String BUNDLE_URL = "BUNDLE_URL";

  /**
   * Message ids handled by LevelHandler. MSG_INIT_PAGES is posted by loadLevels, the two portrait
   * ids by the onCreate thread, and MSG_ANIMATE_BUTTON by onResume and by the handler itself.
   */
  private static final int MSG_INIT_PAGES = 3;
  private static final int MSG_SCROLL_TO_CURRENT = 0;
  private static final int MSG_LOAD_PORTRAIT = 1;
  private static final int MSG_DOWNLOAD_PORTRAIT = 2;
  public static final int MSG_ANIMATE_BUTTON = 4;

  public static final String EXTRA_CURRENT_LEVEL = "currentLevel"; // 当前级别
  public static final String EXTRA_MAX_LEVEL = "maxLevel"; // 最高级别级别
  public static final String EXTRA_TOTAL_PAY_AMOUNT = "totalPayAmount"; // 累计充值
  public static final String EXTRA_BEGIN = "begin"; // 当前级别起始充值金额
  public static final String EXTRA_END = "end";// 当前级别截止充值金额

  /**
   * Holds the activity through a WeakReference, so delayed messages still queued do not keep a
   * finished activity alive. Every message is dropped once the activity is gone or destroyed.
   */
  private static class LevelHandler extends Handler
  {
    WeakReference<ImproveLevelActivity> activityRef;

    private LevelHandler(ImproveLevelActivity activity)
    {
      activityRef = new WeakReference<ImproveLevelActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      // The reference may already be cleared. ApiUtil.isActivityDestroyed is relied on to return
      // true in that case, so no branch below touches a missing activity.
      final ImproveLevelActivity activity = activityRef.get();
      if(ApiUtil.isActivityDestroyed(activity))
        return;
      switch(msg.what)
      {
      // 初始化头像，默认头像
        case MSG_LOAD_PORTRAIT:
          // The bundle always carries both the path and the URL here, because the onCreate thread
          // sends MSG_LOAD_PORTRAIT only when the cache file exists and is non-empty.
          Bundle bundle1 = msg.getData();
          String positionStr1 = bundle1.getString(BUNDLE_PATH);
          String url = bundle1.getString(BUNDLE_URL);
          // Decodes the cached file. A null result, such as for a file that does not decode, takes
          // the else branch and downloads the file again to the same path.
          Bitmap portrait = UiStyleUtils.loadFileBitmapForRows(positionStr1, activity, 4);
          if(portrait != null)
          {
            Bitmap circle = UiStyleUtils.createCircleBitmap(portrait, portrait.getWidth());
            if(circle != null)
            {
              activity.whiteEdgeView.setVisibility(View.VISIBLE);
              activity.avatarView.setImageBitmap(circle);
              activity.dashedCircleView.setVisibility(View.GONE);
              activity.dashedCircleView.clearAnimation();
            }
          }
          else
          {
            // On success, the result comes back as a SHOW_CUSTOM_PORTRAIT broadcast rather than a
            // direct view update. ImproveLevelReceiver then decodes the file and swaps the avatar
            // in onReceive.
            Downloader.getInstance().downloadIfAbsent(url, positionStr1, new Downloader.DownloadCallback()
            {
              @Override
              public void downloadStart(long totalSize)
              {}

              @Override
              public void downloadSuc(String targetFileName, String pUrl)
              {
                // The action string must match the one registered in onCreate's IntentFilter, and
                // the extra key must match the one onReceive reads, or the downloaded portrait is
                // never shown.
                Intent it = new Intent("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT");
                it.putExtra("Extra_Portrait_Position", targetFileName);
                activity.sendBroadcast(it);
              }

              @Override
              public void downloadProgress(long readDataSize, long totalSize)
              {}

              @Override
              public void downloadFail(String pUrl, String reason)
              {}
            });
          }
          break;
        case MSG_DOWNLOAD_PORTRAIT:
          Bundle bundle = msg.getData();
          String positionStr = bundle.getString(BUNDLE_PATH);
          String url2 = bundle.getString(BUNDLE_URL);
          // The path is empty when FileStore.getCacheFileInDir returned null on the onCreate
          // thread. That message carries only the URL, so no download is attempted and the default
          // avatar stays.
          if(!TextUtils.isEmpty(positionStr))
          {
            Downloader.getInstance().downloadIfAbsent(url2, positionStr, new Downloader.DownloadCallback()
            {
              @Override
              public void downloadStart(long totalSize)
              {}

              @Override
              public void downloadSuc(String targetFileName, String pUrl)
              {
                Intent it = new Intent("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT");
                it.putExtra("Extra_Portrait_Position", targetFileName);
                activity.sendBroadcast(it);
              }

              @Override
              public void downloadProgress(long readDataSize, long totalSize)
              {}

              @Override
              public void downloadFail(String pUrl, String reason)
              {}
            });
          }
          break;
        case MSG_INIT_PAGES:
          // Runs once after loadLevels has filled pageViews. Page i gets the level at key index i,
          // so page order follows ascending level number.
          for(int i = 0; i < activity.levelInfos.size(); i++)
          {
            int level = activity.levelInfos.keyAt(i);
            // This local is the per-level string from the map, not the activity's int
            // totalPayAmount. It is compared with "0" as text, so a value such as "0.0" would take
            // the charge branch.
            String totalPayAmount = activity.levelInfos.get(level).get("totalPayAmount");
            View pageView = activity.pageViews.get(i);
            TextView tv1 = (TextView) pageView.findViewById(R.id.tv_title1);
            TextView tv2 = (TextView) pageView.findViewById(R.id.tv_title2);

            tv1.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));

            // Level 0 has a base-level title with an empty first line. Other levels put the level
            // number into title_viplevels1, drawn in the asset font loaded above.
            if(level == 0)
            {
              tv1.setText("");
              tv2.setText(activity.getString(R.string.title_baseViplevels));
            }
            else
            {
              tv1.setText(activity.getString(R.string.title_viplevels1, String.valueOf(level)));
              tv2.setText(activity.getString(R.string.title_viplevels2));
            }

            TextView tv = (TextView) pageView.findViewById(R.id.tv_aggregate);
            // A required total of "0" shows the no-charge text. Any other value is inserted into
            // charge_to_enjoy_priority unchanged.
            if(totalPayAmount.equals("0"))
            {
              tv.setText(activity.getString(R.string.enjoy_priority_without_charge));
            }
            else
            {
              tv.setText(activity.getString(R.string.charge_to_enjoy_priority, totalPayAmount));
            }
            LinearLayout levelpriorities = (LinearLayout) pageView.findViewById(R.id.ll_levelpriorities);
            GradientDrawable gradient = new GradientDrawable();
            gradient.setCornerRadius(UiStyleUtils.dpToPixel(activity, 10));
            gradient.setColor(activity.getResources().getColor(R.color.ffeaeaea));
            ApiUtil.setViewBackground(levelpriorities, gradient);

            // Fixed sizes, unlike the page rows in fillLevelPages, which are also divided by the
            // font-size preference.
            tv1.setTextSize(activity.isSmallScreen ? 17 : 18);
            tv2.setTextSize(activity.isSmallScreen ? 15 : 16);
            tv.setTextSize(activity.isSmallScreen ? 10 : 12);
          }
          // The page headers are done at this point. fillLevelPages fills the benefit rows of
          // every page, passing the avatar base color for rows that show no improvement.
          activity.fillLevelPages(activity.portraitSize);
          activity.viewPager = (ViewPager) activity.findViewById(R.id.vp_levels);
          activity.pagerAdapter = activity.new LevelPagerAdapter();
          activity.viewPager.setAdapter(activity.pagerAdapter);
          // Starts on the current level's page with no animation. Five hundred milliseconds later
          // MSG_SCROLL_TO_CURRENT slides to the page after it.
          activity.viewPager.setCurrentItem(activity.currentLevel);
          activity.levelsLayout.setVisibility(View.VISIBLE);
          activity.gotoExchangeLayout.setVisibility(View.VISIBLE);
          activity.handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_CURRENT, 500);
          break;
        case MSG_SCROLL_TO_CURRENT:
          // Attaches a custom scroller with a 1000 ms duration, so the slide from the current page
          // to the next is slow enough to follow. At the last page, currentLevel + 1 is past the
          // end and ViewPager keeps the last page.
          ViewPagerScroller scroller = new ViewPagerScroller(activity);
          scroller.setDuration(1000);
          scroller.attachToViewPager(activity.viewPager);
          activity.viewPager.setCurrentItem(activity.currentLevel + 1, true);
          break;
        case MSG_ANIMATE_BUTTON:
          // rechargeButton is assigned in onCreate and bounceAnimation in onResume. The check
          // skips the bounce if either is still null.
          if(activity.rechargeButton != null && activity.bounceAnimation != null)
          {
            activity.rechargeButton.startAnimation(activity.bounceAnimation);
          }
          // With a fresh activity, onResume raises the count from 0 to 1 and posts this message
          // after 500 ms. The first run bounces and raises the count to 2, posting again after
          // 2000 ms. The second run bounces and posts nothing more, so the button bounces twice in
          // total.
          if(activity.animCount < 2)
          {
            activity.animCount++;
            activity.handler.sendEmptyMessageDelayed(MSG_ANIMATE_BUTTON, 2000);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * 设置当前生效栏目颜色
   */
  private void applyStyle(int portraitColor)
  {
    // setStatusBarColor's result picks the title bar height: 35 dp when it returns true, otherwise
    // 50 dp.
    if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg)))
      ((LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 35);
    else
      ((LinearLayout.LayoutParams) titleLayout.getLayoutParams()).height = UiStyleUtils.dpToPixel(this, 50);

    int unpressColor = portraitColor;
    // The pressed state uses a translucent form of the same color, so the recharge button only
    // fades while pressed.
    int pressColor = UiStyleUtils.withTranslucentAlpha(unpressColor);
    progressView.setColor(progressColor);

    StateListDrawable sld = UiStyleUtils.createPressedRoundSelector(portraitColor, pressColor, UiStyleUtils.dpToPixel(this, 5));
    ApiUtil.setViewBackground(rechargeButton, sld);

    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(UiStyleUtils.dpToPixel(this, 5));
    // The exchange panel uses the current base color from UiStyleUtils with a 2 px white border,
    // independent of the portraitColor argument.
    gd.setColor(UiStyleUtils.getCurrentBaseColor(this));
    gd.setStroke(2, getResources().getColor(R.color.White));
    ApiUtil.setViewBackground(exchangeLayout, gd);
  }

  /**
   * Fills the benefit rows of each page. The level at page index i is compared with the level at
   * index i-1, and page 0 is compared with itself. A numeric benefit that grew, or an on/off
   * benefit newly turned on, is drawn in that page's rainbow color with a letter_improve suffix or
   * a "new" badge. Unchanged benefits use portraitColor, and benefits equal to "0" hide their row
   * and divider. Must run on the main thread after levelInfos and pageViews are filled.
   */
  public void fillLevelPages(int portraitColor)
  {
    for(int index = 0; index < pageViews.size(); index++)
    {
      final View pageView = pageViews.get(index);
      // Each page index maps to its own color from UiStyleUtils.getRainbowColor. It is used for
      // the medal tint, improved values and new badges.
      int rainbowResult = UiStyleUtils.getRainbowColor(index);

      final ImageView iv_jiangzhang = (ImageView) pageView.findViewById(R.id.iv_jiangzhang);
      // Page 0 uses a fixed medal image. Every other page tints the same medal bitmap with its
      // rainbow color.
      if(index == 0)
        iv_jiangzhang.setImageResource(R.drawable.improvelevel_jianzhanglow);
      else
      {
        Bitmap origin = UiStyleUtils.tintResourceBitmap(ImproveLevelActivity.this, R.drawable.improvelevel_huiyuan, rainbowResult);
        iv_jiangzhang.setImageDrawable(new BitmapDrawable(getResources(), origin));
      }

      final MarqueeTextView mtv_recharge = (MarqueeTextView) pageView.findViewById(R.id.mtv_recharge);
      // The first row has four cases. Page 0 for a level 0 user reflects the
      // Key_CanShowCallerNumber preference: "2" gives R.string.kaiqi, "0" gives R.string.close,
      // "1" gives try_remain with the remaining days, and any other value gives an empty row. Page
      // 0 for a higher-level user always shows R.string.close. Page 1 is always marked as improved
      // in its rainbow color. All later pages show R.string.kaiqi in portraitColor.
      String rechargeContent;
      if(index == 0 && currentLevel == 0)
      {
        String string = AppPreferences.getInstance().getStringValue("Key_CanShowCallerNumber");
        String remain = AppPreferences.getInstance().getStringValue("Key_RemainShowCallerNumberDays");

        // Compared with equals on the stored value, so the preference must return a non-null
        // string here.
        if(string.equals("2"))
          rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>";
        else if(string.equals("0"))
          rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.close)) + "</font>";
        else if(string.equals("1"))
          rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.try_remain, remain)) + "</font>";
        else
          rechargeContent = "";
      }
      else if(index == 0 && currentLevel != 0)
        rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + portraitColor + ">"
            + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.close)) + "</font>";
      else if(index == 1)
        rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + rainbowResult + ">"
            + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"
            + "<font color=" + rainbowResult + ">" + getString(R.string.letter_improve) + "</font>";
      else
        rechargeContent = ImproveLevelActivity.this.getString(R.string.vip_priority_recharge) + "<font color=" + portraitColor + ">"
            + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>";

      // Html.fromHtml turns each font tag into a colored span. The color is written as the decimal
      // int value of the color, so the parser must accept that form for the colors to apply.
      mtv_recharge.setText(Html.fromHtml(rechargeContent));

      Map<String, String> rainbow = levelInfos.get(index);
      // For index 0 both maps are the same level, so every comparison below is equal and page 0
      // never shows an improvement mark.
      Map<String, String> rainbowCache = index < 1 ? levelInfos.get(index) : levelInfos.get(index - 1);
      MarqueeTextView mtv_invite_prize = (MarqueeTextView) pageView.findViewById(R.id.mtv_invite_prize);
      // These attribute values are parsed as numbers below. A missing key or a non-numeric string
      // would throw here while the pages are being built.
      final String inviteFriendCoinPraise = rainbow.get("inviteFriendCoinPraise");
      String inviteFriendCoinPraise2 = rainbowCache.get("inviteFriendCoinPraise");

      String content;
      // Integer comparison with the previous level. For example, 20 coins against 10 takes the
      // rainbow branch with letter_improve, while 10 against 10 takes the plain branch.
      if(Integer.parseInt(inviteFriendCoinPraise) > Integer.parseInt(inviteFriendCoinPraise2))
      {
        content = ImproveLevelActivity.this.getString(R.string.vip_priority_invite_success_reward_coin) + "<font color="
            + rainbowResult + ">"
            + getString(R.string.zhongkuohao, inviteFriendCoinPraise + "  " + ImproveLevelActivity.this.getString(R.string.gold_coin))
            + "</font>" + "<font color=" + rainbowResult + ">" + ImproveLevelActivity.this.getString(R.string.letter_improve)
            + "</font>";
      }
      else
      {
        content = ImproveLevelActivity.this.getString(R.string.vip_priority_invite_success_reward_coin) + "<font color=" + portraitColor
            + ">"
            + getString(R.string.zhongkuohao, inviteFriendCoinPraise + "  " + ImproveLevelActivity.this.getString(R.string.gold_coin))
            + "</font>";
      }
      mtv_invite_prize.setText(Html.fromHtml(content));

      MarqueeTextView mtv_subchargeshare = (MarqueeTextView) pageView.findViewById(R.id.mtv_subchargeshare);
      String subChargeShareRate = rainbow.get("subChargeShareRate");
      String subChargeShareRate2 = rainbowCache.get("subChargeShareRate");
      // Trims a whole-number rate for display. "5.0" parses to 5.0, equals its floor and contains
      // a dot, so it becomes "5". "5.5" and "5" are left unchanged.
      String double1 = subChargeShareRate;
      float parseFloat2 = Float.parseFloat(subChargeShareRate);
      if(parseFloat2 - Math.floor(parseFloat2) == 0 && double1.indexOf(".") >= 0)
        double1 = double1.substring(0, double1.indexOf("."));

      // The comparison uses the parsed float rather than the trimmed text, so "5.0" against "5"
      // counts as equal and is not marked as improved.
      if(Float.parseFloat(subChargeShareRate) > Float.parseFloat(subChargeShareRate2))
      {
        content = getString(R.string.vip_priority_subchargeshare) + "<font color=" + rainbowResult + ">"
            + getString(R.string.zhongkuohao, double1 + "%") + "</font>" + "<font color=" + rainbowResult + ">"
            + getString(R.string.letter_improve) + "</font>";
      }
      else
      {
        content = getString(R.string.vip_priority_subchargeshare) + "<font color=" + portraitColor + ">"
            + getString(R.string.zhongkuohao, double1 + "%") + "</font>";
      }
      mtv_subchargeshare.setText(Html.fromHtml(content));

      MarqueeTextView mtv_subrevenueshare = (MarqueeTextView) pageView.findViewById(R.id.mtv_subrevenueshare);
      String subRevenueShareRate = rainbow.get("subRevenueShareRate");
      String subRevenueShareRate2 = rainbowCache.get("subRevenueShareRate");
      String double2 = subRevenueShareRate;
      float parseFloat = Float.parseFloat(subRevenueShareRate);
      // Same trimming as for the charge share rate: a whole value loses its ".0" before "%" is
      // appended.
      if(parseFloat - Math.floor(parseFloat) == 0 && double2.indexOf(".") >= 0)
      {
        double2 = double2.substring(0, double2.indexOf("."));
      }
      if(Float.parseFloat(subRevenueShareRate) > Float.parseFloat(subRevenueShareRate2))
      {
        content = getString(R.string.vip_priority_subrevenueshare) + "<font color=" + rainbowResult + ">"
            + getString(R.string.zhongkuohao, double2 + "%") + "</font>" + "<font color=" + rainbowResult + ">"
            + getString(R.string.letter_improve) + "</font>";
      }
      else
      {
        content = getString(R.string.vip_priority_subrevenueshare) + "<font color=" + portraitColor + ">"
            + getString(R.string.zhongkuohao, double2 + "%") + "</font>";
      }
      mtv_subrevenueshare.setText(Html.fromHtml(content));

      // The on/off benefits treat the exact string "0" as off. Any other value counts as on.
      String canGetBirthdayCare = rainbow.get("canGetBirthdayCare");
      String canGetBirthdayCare2 = rainbowCache.get("canGetBirthdayCare");
      MarqueeTextView mtv_birthday = (MarqueeTextView) pageView.findViewById(R.id.mtv_birthday);
      // A level without this benefit hides both the row and its divider, so no empty line is left
      // in the list.
      if(canGetBirthdayCare.equals("0"))
      {
        mtv_birthday.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_divider_birthday).setVisibility(View.GONE);
      }
      else
      {
        // Off at the previous level but on here counts as newly unlocked. This page then shows
        // tv_new_birthday as a rainbow pill with a 1 dp white border.
        if(canGetBirthdayCare2.equals("0"))
        {
          mtv_birthday.setText(Html.fromHtml(getString(R.string.vip_priority_birthday) + "<font color=" + rainbowResult + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));

          GradientDrawable gradient = new GradientDrawable();
          gradient.setColor(rainbowResult);
          gradient.setStroke(UiStyleUtils.dpToPixel(this, 1), Color.WHITE);
          gradient.setCornerRadius(UiStyleUtils.dpToPixel(this, 10f));

          final TextView tv_new_birthday = ((TextView) pageView.findViewById(R.id.tv_new_birthday));
          // The badge size is divided by the user's font-size preference to cancel its scaling.
          // With a preference of 1.25, the normal size 10 becomes 8 and the small-screen size 9
          // becomes 7.2.
          float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
          tv_new_birthday.setTextSize((isSmallScreen ? 9 : 10) / fontSize);
          tv_new_birthday.setVisibility(View.VISIBLE);
          ApiUtil.setViewBackground(tv_new_birthday, gradient);
          // Small screens get 1 dp more top and bottom padding on the badge: 2 and 3 dp instead of
          // 1 and 2 dp.
          if(isSmallScreen)
          {
            tv_new_birthday.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 2), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 3));
          }
          else
          {
            tv_new_birthday.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 1), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 2));
          }
        }
        else
          mtv_birthday.setText(Html.fromHtml(getString(R.string.vip_priority_birthday) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));
      }

      MarqueeTextView mtv_foreign_call = (MarqueeTextView) pageView.findViewById(R.id.mtv_foreign_call);
      String isAllowInternationalCall = rainbow.get("isAllowInternationalCall");
      String isAllowInternationalCall2 = rainbowCache.get("isAllowInternationalCall");
      // Same pattern as the birthday row: "0" hides the row, a first appearance shows
      // tv_new_foreign_call, and otherwise plain text in portraitColor.
      if(isAllowInternationalCall.equals("0"))
      {
        mtv_foreign_call.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_divider_foreign_call).setVisibility(View.GONE);
      }
      else
      {
        if(isAllowInternationalCall2.equals("0"))
        {
          content = getString(R.string.vip_priority_foreign_call) + "<font color=" + rainbowResult + ">"
              + ImproveLevelActivity.this.getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi))
              + "</font>";
          mtv_foreign_call.setText(Html.fromHtml(content));

          GradientDrawable gradient = new GradientDrawable();
          gradient.setColor(rainbowResult);
          gradient.setStroke(UiStyleUtils.dpToPixel(this, 1), Color.WHITE);
          gradient.setCornerRadius(UiStyleUtils.dpToPixel(this, 10f));

          final TextView tv_new_foreign_call = ((TextView) pageView.findViewById(R.id.tv_new_foreign_call));
          float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
          tv_new_foreign_call.setTextSize((isSmallScreen ? 9 : 10) / fontSize);
          tv_new_foreign_call.setVisibility(View.VISIBLE);
          ApiUtil.setViewBackground(tv_new_foreign_call, gradient);
          if(isSmallScreen)
          {
            tv_new_foreign_call.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 2), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 3));
          }
          else
          {
            tv_new_foreign_call.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 1), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 2));
          }
        }
        else
        {
          content = getString(R.string.vip_priority_foreign_call) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>";
          mtv_foreign_call.setText(Html.fromHtml(content));
        }
      }

      MarqueeTextView mtv_lottery = (MarqueeTextView) pageView.findViewById(R.id.mtv_lottery);
      String dailyLotteryTimes = rainbow.get("dailyLotteryTimes");
      String dailyLotteryTimes2 = rainbowCache.get("dailyLotteryTimes");
      // Zero daily draws hide the row. Otherwise the count is compared as an integer with the
      // previous level to decide whether to mark an improvement.
      if(dailyLotteryTimes.equals("0"))
      {
        mtv_lottery.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_divider_lottery).setVisibility(View.GONE);
      }
      else
      {
        if(Integer.parseInt(dailyLotteryTimes) > Integer.parseInt(dailyLotteryTimes2))
        {
          content = ImproveLevelActivity.this.getString(R.string.vip_priority_lottery) + "<font color=" + rainbowResult + ">"
              + getString(R.string.zhongkuohao, dailyLotteryTimes + "  " + ImproveLevelActivity.this.getString(R.string.time))
              + "</font>" + "<font color=" + rainbowResult + ">" + ImproveLevelActivity.this.getString(R.string.letter_improve)
              + "</font>";
        }
        else
        {
          content = ImproveLevelActivity.this.getString(R.string.vip_priority_lottery) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, dailyLotteryTimes + "  " + ImproveLevelActivity.this.getString(R.string.time))
              + "</font>";
        }
        mtv_lottery.setText(Html.fromHtml(content));
      }

      MarqueeTextView mtv_monthlygive = (MarqueeTextView) pageView.findViewById(R.id.mtv_monthlygive);
      String monthlyGetFreeMinitues = rainbow.get("monthlyGetFreeMinitues");
      String monthlyGetFreeMinitues2 = rainbowCache.get("monthlyGetFreeMinitues");
      // Zero free minutes hide the row. A larger count than the previous level gets the rainbow
      // color and the improve suffix.
      if(monthlyGetFreeMinitues.equals("0"))
      {
        mtv_monthlygive.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_divider_monthlygive).setVisibility(View.GONE);
      }
      else
      {
        if(Integer.parseInt(monthlyGetFreeMinitues) > Integer.parseInt(monthlyGetFreeMinitues2))
        {
          content = ImproveLevelActivity.this.getString(R.string.vip_priority_monthlygive) + "<font color=" + rainbowResult + ">"
              + getString(R.string.zhongkuohao, monthlyGetFreeMinitues + "  " + ImproveLevelActivity.this.getString(R.string.minute))
              + "</font>" + "<font color=" + rainbowResult + ">" + ImproveLevelActivity.this.getString(R.string.letter_improve)
              + "</font>";
        }
        else
        {
          content = ImproveLevelActivity.this.getString(R.string.vip_priority_monthlygive) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, monthlyGetFreeMinitues + "  " + ImproveLevelActivity.this.getString(R.string.minute))
              + "</font>";
        }
        mtv_monthlygive.setText(Html.fromHtml(content));
      }

      MarqueeTextView mtv_HQVoice = (MarqueeTextView) pageView.findViewById(R.id.mtv_HQVoice);
      String isAllowHQVoice = rainbow.get("isAllowHQVoice");
      String isAllowHQVoice2 = rainbowCache.get("isAllowHQVoice");
      // Same on/off pattern, but the divider id here is view_HQVoice instead of a view_divider_
      // id.
      if(isAllowHQVoice.equals("0"))
      {
        mtv_HQVoice.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_HQVoice).setVisibility(View.GONE);
      }
      else
      {
        if(isAllowHQVoice2.equals("0"))
        {
          mtv_HQVoice.setText(Html.fromHtml(getString(R.string.vip_priority_gaoqing_voice) + "<font color=" + rainbowResult + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));

          GradientDrawable gradient = new GradientDrawable();
          gradient.setColor(rainbowResult);
          gradient.setStroke(UiStyleUtils.dpToPixel(this, 1), Color.WHITE);
          gradient.setCornerRadius(UiStyleUtils.dpToPixel(this, 10f));

          final TextView tv_new_HQVoice = ((TextView) pageView.findViewById(R.id.tv_new_HQVoice));
          float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
          tv_new_HQVoice.setTextSize((isSmallScreen ? 9 : 10) / fontSize);
          tv_new_HQVoice.setVisibility(View.VISIBLE);
          ApiUtil.setViewBackground(tv_new_HQVoice, gradient);
          if(isSmallScreen)
          {
            tv_new_HQVoice.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 2), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 3));
          }
          else
          {
            tv_new_HQVoice.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 1), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 2));
          }
        }
        else
          mtv_HQVoice.setText(Html.fromHtml(getString(R.string.vip_priority_gaoqing_voice) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));
      }

      MarqueeTextView mtv_addFree = (MarqueeTextView) pageView.findViewById(R.id.mtv_addFree);
      String disableHungupAD = rainbow.get("disableHungupAD");
      String disableHungupAD2 = rainbowCache.get("disableHungupAD");
      // Same on/off pattern for the advert row, with view_addFree as its divider and
      // tv_new_addFree as its badge.
      if(disableHungupAD.equals("0"))
      {
        mtv_addFree.setVisibility(View.GONE);
        pageView.findViewById(R.id.view_addFree).setVisibility(View.GONE);
      }
      else
      {
        if(disableHungupAD2.equals("0"))
        {
          mtv_addFree.setText(Html.fromHtml(getString(R.string.vip_priority_addfree) + "<font color=" + rainbowResult + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));

          GradientDrawable gradient = new GradientDrawable();
          gradient.setColor(rainbowResult);
          gradient.setStroke(UiStyleUtils.dpToPixel(this, 1), Color.WHITE);
          gradient.setCornerRadius(UiStyleUtils.dpToPixel(this, 10f));

          final TextView tv = ((TextView) pageView.findViewById(R.id.tv_new_addFree));
          float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
          tv.setTextSize((isSmallScreen ? 9 : 10) / fontSize);
          tv.setVisibility(View.VISIBLE);
          ApiUtil.setViewBackground(tv, gradient);
          if(isSmallScreen)
          {
            tv.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 2), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 3));
          }
          else
          {
            tv.setPadding(UiStyleUtils.dpToPixel(this, 5), UiStyleUtils.dpToPixel(this, 1), UiStyleUtils.dpToPixel(this, 5),
                UiStyleUtils.dpToPixel(this, 2));
          }

        }
        else
          mtv_addFree.setText(Html.fromHtml(getString(R.string.vip_priority_addfree) + "<font color=" + portraitColor + ">"
              + getString(R.string.zhongkuohao, ImproveLevelActivity.this.getString(R.string.kaiqi)) + "</font>"));
      }

      // Row text is scaled against the font-size preference and truncated to int. For example, 15
      // / 1.25 gives 12, and 15 / 1.5 gives 10.
      float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
      int textSize = (int) ((isSmallScreen ? 12 : 15) / fontSize);
      mtv_recharge.setTextSize(textSize);
      mtv_invite_prize.setTextSize(textSize);
      mtv_subchargeshare.setTextSize(textSize);
      mtv_subrevenueshare.setTextSize(textSize);
      mtv_birthday.setTextSize(textSize);
      mtv_monthlygive.setTextSize(textSize);
      mtv_lottery.setTextSize(textSize);
      mtv_foreign_call.setTextSize(textSize);
      mtv_HQVoice.setTextSize(textSize);
      mtv_addFree.setTextSize(textSize);
    }
  }

  /**
   * Runs off the main thread because loading level data and inflating one page per level is
   * repeated work. The result is handed back by posting MSG_INIT_PAGES, which runs the page setup
   * on the main thread.
   */
  public void loadLevels()
  {
    new Thread()
    {
      @Override
      public void run()
      {
        // Replaces the whole SparseArray, so MSG_INIT_PAGES and fillLevelPages see the loaded
        // data, not the empty array created with the field.
        levelInfos = FileStore.loadVipLevelInfo(ImproveLevelActivity.this, false);
        if(levelInfos.size() < 0)
          return;
        // Inflates exactly one page per level, so pageViews.get(i) in MSG_INIT_PAGES lines up with
        // levelInfos.keyAt(i).
        for(int i = 0; i < levelInfos.size(); i++)
        {
          final View pageView = View.inflate(ImproveLevelActivity.this, R.layout.viewpager_levels, null);
          // When FORCE_SHOW_NUMBER is true, the show-number row and the divider below it are
          // removed from every page.
          if(AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER"))
          {
            LinearLayout ll_showNum = (LinearLayout) pageView.findViewById(R.id.ll_showNum);
            ll_showNum.setVisibility(View.GONE);
            pageView.findViewById(R.id.view_divBelowShowNum).setVisibility(View.GONE);
          }
          pageViews.add(pageView);
        }
        // The 50 ms delay only pushes page setup to a later pass of the main looper. The handler
        // re-checks that the activity still exists before using the pages.
        handler.sendEmptyMessageDelayed(MSG_INIT_PAGES, 50);
      }
    }.start();

  }

  /**
   * Serves the views already in pageViews. Each position adds and removes the same instance, so
   * text set by fillLevelPages survives pages being destroyed and recreated.
   */
  private class LevelPagerAdapter extends PagerAdapter
  {
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      ((ViewPager) container).addView(pageViews.get(position));
      return pageViews.get(position);
    }

    /**
     * Removes the stored view for the position rather than the passed object. This works because
     * instantiateItem returned that same view.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      ((ViewPager) container).removeView(pageViews.get(position));
    }

    @Override
    public int getCount()
    {
      return pageViews.size();
    }

    /**
     * The page key is the view itself, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
      return arg0 == arg1;
    }

  }

  @Override
  public void onClick(View v)
  {
    // Both tv_recharge and btn_recharge2improve open FinalActivity. btn_exchange opens
    // ScoreTradeActivity only after its data checks pass.
    switch(v.getId())
    {
    // 返回
      case R.id.ll_back:
        onBackPressed();
        break;
      case R.id.tv_recharge:
      case R.id.btn_recharge2improve:
        Intent it = new Intent(ImproveLevelActivity.this, FinalActivity.class);
        startActivity(it);
        break;
      // 兑换金钱
      case R.id.btn_exchange:
        // An empty minutes string stands for balance data not yet loaded. The user gets a toast
        // and no screen is opened.
        ReturnBalanceInfo balanceinfo = FileStore.loadBalanceInfo(this);
        String minutes = balanceinfo.getBalanceMinutes();
        String coinsToExchangeMinutes = balanceinfo.getScore();
        if(minutes.equals(""))
        {
          WarningDialog.showToast(this, getString(R.string.loading_balance), R.style.ToastAnim, Toast.LENGTH_LONG);
          return;
        }
        Map<String, Object> sysParams = FileStore.loadSysParams(ImproveLevelActivity.this);
        // All three exchange parameters must be present in the loaded system parameters. If any is
        // missing, a loading toast is shown and nothing is opened.
        boolean downLoadSysParamsSuc = sysParams != null && sysParams.size() > 0
            && sysParams.containsKey("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE") && sysParams.containsKey("SHARE_EXCHANGE_CONTENT")
            && sysParams.containsKey("SHARE_EXCHANGE_PRAISE_MIN");
        if(!downLoadSysParamsSuc)
        {
          WarningDialog.showToast(this, getString(R.string.loading_sysParams), R.style.ToastAnim, Toast.LENGTH_LONG);
          return;
        }

        // The casts assume these three parameters are stored as strings. They are passed on under
        // the same key names as extras.
        String shareExchangeContent = (String) sysParams.get("SHARE_EXCHANGE_CONTENT");
        String priseAtLeastScore = (String) sysParams.get("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE");
        String praiseMin = (String) sysParams.get("SHARE_EXCHANGE_PRAISE_MIN");

        Intent intent = new Intent(ImproveLevelActivity.this, ScoreTradeActivity.class);
        intent.putExtra("minutes", minutes);
        intent.putExtra("coins", coinsToExchangeMinutes);
        intent.putExtra("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE", priseAtLeastScore);
        intent.putExtra("SHARE_EXCHANGE_CONTENT", shareExchangeContent);
        intent.putExtra("SHARE_EXCHANGE_PRAISE_MIN", praiseMin);
        startActivity(intent);
        break;
      case R.id.iv_arrow_left:
        // Moves one page left and clamps at 0. From page 0, 0 - 1 is -1, which is below 0, so the
        // pager stays on page 0.
        int toPosition = viewPager.getCurrentItem() - 1 >= 0 ? viewPager.getCurrentItem() - 1 : 0;
        viewPager.setCurrentItem(toPosition, true);
        break;
      case R.id.iv_arrow_right:
        // Moves one page right and clamps at the last page. With 5 pages on page 4, 5 exceeds 4,
        // so the pager stays on page 4.
        toPosition = viewPager.getCurrentItem() + 1 <= pageViews.size() - 1 ? viewPager.getCurrentItem() + 1 : pageViews.size() - 1;
        viewPager.setCurrentItem(toPosition, true);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_improve_level);

    // The base color read here is the one later passed as portraitColor to applyStyle and
    // fillLevelPages.
    portraitSize = UiStyleUtils.getCurrentBaseColor(this);
    progressColor = UiStyleUtils.getSubBasecolor(this);
    isSmallScreen = UiStyleUtils.isHighDensity(this);

    Intent intent = getIntent();
    // A missing extra defaults to 0. With all five extras missing, currentLevel equals maxLevel,
    // which selects the top-level texts and a full arc.
    currentLevel = intent.getIntExtra(EXTRA_CURRENT_LEVEL, 0);
    totalPayAmount = intent.getIntExtra(EXTRA_TOTAL_PAY_AMOUNT, 0);
    rangeBegin = intent.getIntExtra(EXTRA_BEGIN, 0);
    rangeEnd = intent.getIntExtra(EXTRA_END, 0);
    maxLevel = intent.getIntExtra(EXTRA_MAX_LEVEL, 0);

    titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
    titleView = (TextView) findViewById(R.id.tv_title);
    avatarView = (ImageView) findViewById(R.id.iv_touxiang);
    whiteEdgeView = (ImageView) findViewById(R.id.iv_white_edge);

    // Starts with the tinted default avatar and no white edge. The background thread below
    // replaces it only when a cached or downloaded portrait decodes.
    Bitmap origin = UiStyleUtils.tintResourceBitmap(this, R.drawable.wo_touxiang, portraitSize);
    avatarView.setImageBitmap(origin);
    whiteEdgeView.setVisibility(View.GONE);

    // Must exist before the thread below and loadLevels start, since both post to it.
    handler = new LevelHandler(this);

    // Reads the cached balance info off the main thread. It posts MSG_LOAD_PORTRAIT when the
    // portrait file is cached and non-empty, and MSG_DOWNLOAD_PORTRAIT otherwise.
    new Thread()
    {
      public void run()
      {
        ReturnBalanceInfo balanceinfo = FileStore.loadBalanceInfo(ImproveLevelActivity.this);
        // Balance info whose serialized form matches a freshly constructed default means nothing
        // has been stored yet, so there is no portrait URL to use.
        if(balanceinfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue()))
        {
          // 初始化为默认余额信息
          return;
        }

        // An empty URL sends no message at all, leaving the default avatar and its rotating ring.
        String userImgUrl = balanceinfo.getUserImgUrl();
        Message msg = handler.obtainMessage();
        String des = "";
        if(!TextUtils.isEmpty(userImgUrl))
        {
          File userFile = FileStore.getCacheFileInDir(ImproveLevelActivity.this, "portrait", userImgUrl);

          if(userFile != null)
          {
            des = userFile.getAbsolutePath();
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_PATH, des);
            bundle.putString(BUNDLE_URL, userImgUrl);
            msg.setData(bundle);
            // A zero-length file counts as not cached, so it is downloaded instead of decoded.
            if(userFile.exists() && userFile.length() > 0)
            {
              msg.what = MSG_LOAD_PORTRAIT;
            }
            else
            {
              msg.what = MSG_DOWNLOAD_PORTRAIT;
            }
          }
          else
          {
            // No cache location is available, so only the URL is sent. MSG_DOWNLOAD_PORTRAIT then
            // finds an empty path and does nothing.
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_URL, userImgUrl);
            msg.setData(bundle);
            msg.what = MSG_DOWNLOAD_PORTRAIT;
          }
          handler.sendMessage(msg);
        }
      }
    }.start();

    // The ring starts rotating at once with a linear interpolator, so the rotation speed stays
    // even. It runs until a portrait replaces the default avatar.
    dashedCircleView = (DashedCircleView) findViewById(R.id.dashedCircleView);
    Animation rotate_dashedCircleView = AnimationUtils.loadAnimation(this, R.anim.dashedcircleview_rotate);
    rotate_dashedCircleView.setInterpolator(new LinearInterpolator());
    dashedCircleView.startAnimation(rotate_dashedCircleView);

    dotMapView = (ImageView) findViewById(R.id.iv_dotmap);

    // Tints the dot map with white at the alpha level set by the 50 argument.
    Bitmap dotmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.wo_dotmap, UiStyleUtils.withAlpha(0xFFFFFF, 50));
    ApiUtil.setViewBackground(dotMapView, new BitmapDrawable(getResources(), dotmap));

    dotLineView = (ImageView) findViewById(R.id.iv_dot_line);
    Bitmap dotLine = UiStyleUtils.tintResourceBitmap(this, R.drawable.wo_dot_line, getResources().getColor(R.color.White));
    ApiUtil.setViewBackground(dotLineView, new BitmapDrawable(getResources(), dotLine));

    currentLevelView = (TextView) findViewById(R.id.tv_currentLevel);
    currentLevelView.setText(getString(R.string.current_vip, String.valueOf(currentLevel)));
    currentLevelView.setTypeface(Typeface.createFromAsset(getAssets(), "minute_coin.ttf"));

    nextLevelView = (TextView) findViewById(R.id.tv_nextLevel);
    // At the top level there is no next level to name, so next_vip_not_exist2 is shown instead.
    if(currentLevel == maxLevel)
    {
      nextLevelView.setText(getString(R.string.next_vip_not_exist2));
    }
    else
    {
      nextLevelView.setText(getString(R.string.current_vip, String.valueOf(currentLevel + 1)));
    }
    nextLevelView.setTypeface(Typeface.createFromAsset(getAssets(), "minute_coin.ttf"));

    progressView = (LevelImproveProgress) findViewById(R.id.levelImproveProgress);
    // Maps the amount paid within the current range onto 0..120 degrees. With rangeBegin 100,
    // rangeEnd 500 and totalPayAmount 300, 120 / 400 * 200 gives 60. At the top level the arc is
    // always the full 120.
    float rotateDegrees = currentLevel == maxLevel ? 120 : 120f / (rangeEnd - rangeBegin) * (totalPayAmount - rangeBegin);
    progressView.configure(120, 25, 2, rotateDegrees, Color.RED);

    hintView = (TextView) findViewById(R.id.tv_hintToImproveLevel);
    // Below the top level, the hint shows the amount still missing. With rangeEnd 500 and
    // totalPayAmount 300, it shows "200".
    if(currentLevel != maxLevel)
    {
      hintView.setText(getString(R.string.hint_improve_level, String.valueOf(rangeEnd - totalPayAmount)));
    }
    else
      hintView.setText(getString(R.string.hint_improve_level_congra));

    rechargeView = (TextView) findViewById(R.id.tv_recharge);
    // Both recharge controls share onClick, which opens FinalActivity for either id.
    rechargeView.setOnClickListener(this);

    rechargeButton = (Button) findViewById(R.id.btn_recharge2improve);
    rechargeButton.setOnClickListener(this);

    chargeHintView = (ImageView) findViewById(R.id.iv_chargehint);

    // The arrows page through the levels. onClick clamps their target to the valid page range.
    arrowLeft = (ImageView) findViewById(R.id.iv_arrow_left);
    arrowRight = (ImageView) findViewById(R.id.iv_arrow_right);
    Bitmap arrowLeftBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.improvelevel_arrow_left,
        getResources().getColor(R.color.ffeaeaea));
    Bitmap arrowRightBitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.improvelevel_arrow_right,
        getResources().getColor(R.color.ffeaeaea));
    arrowLeft.setImageBitmap(arrowLeftBitmap);
    arrowRight.setImageBitmap(arrowRightBitmap);
    arrowLeft.setOnClickListener(this);
    arrowRight.setOnClickListener(this);

    // Hidden until MSG_INIT_PAGES has run, which also reveals gotoExchangeLayout.
    levelsLayout = (LinearLayout) findViewById(R.id.ll_levels);
    levelsLayout.setVisibility(View.GONE);
    // Starts the level-loading thread. The views assigned below are set on the main thread before
    // the queued MSG_INIT_PAGES can run, so the handler finds gotoExchangeLayout assigned.
    loadLevels();

    exchangeLayout = (LinearLayout) findViewById(R.id.ll_exchange);
    gotoExchangeLayout = (LinearLayout) findViewById(R.id.ll_gotoExchange);
    gotoExchangeLayout.setVisibility(View.GONE);

    GradientDrawable gd = new GradientDrawable();
    gd.setCornerRadius(UiStyleUtils.dpToPixel(this, 10));
    gd.setColor(getResources().getColor(R.color.ffeaeaea));
    ApiUtil.setViewBackground(gotoExchangeLayout, gd);

    exchangeHint = (TextView) findViewById(R.id.tv_exchange_hint);
    exchangeButton = (Button) findViewById(R.id.btn_exchange);
    exchangeButton.setOnClickListener(this);

    backLayout = (LinearLayout) findViewById(R.id.ll_back);
    backLayout.setOnClickListener(this);

    ImageView backIcon = (ImageView) findViewById(R.id.iv_back);
    UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, rechargeView, backIcon);
    // Runs after every view it styles has been found above, since it reads titleLayout,
    // progressView, rechargeButton and exchangeLayout.
    applyStyle(portraitSize);

    // Registered here and unregistered in onDestroy, for both portrait actions the receiver handles.
    receiver = new ImproveLevelReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT");
    filter.addAction("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_DEFAULT_PORTRAIT");
    registerReceiver(receiver, filter);

    // For font-size preferences above 1.25, header text is shrunk so that it grows by no more than
    // 1.25 times. For example, titleSize 21 with a preference of 1.5 gives 21 / 1.5 * 1.25 = 17.5,
    // truncated to 17.
    float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
    int titleSize = isSmallScreen ? 18 : 21;
    if(fontSize > 1.25)
      titleSize = (int) (titleSize / fontSize * 1.25);

    int hintSize = isSmallScreen ? 14 : 16;
    if(fontSize > 1.25)
      hintSize = (int) (hintSize / fontSize * 1.25);

    int rechargeSize = isSmallScreen ? 13 : 15;
    if(fontSize > 1.25)
      rechargeSize = (int) (rechargeSize / fontSize * 1.25);

    currentLevelView.setTextSize(titleSize);
    nextLevelView.setTextSize(titleSize);
    hintView.setTextSize(hintSize);
    this.rechargeButton.setTextSize(rechargeSize);

    exchangeHint.setTextSize(isSmallScreen ? 12 : 13);
    exchangeButton.setTextSize(isSmallScreen ? 12 : 15);
  }

  /**
   * Swaps the avatar when portrait broadcasts arrive, including the one sent after a LevelHandler
   * download. onReceive runs on the main thread, so the views can be changed directly.
   */
  public class ImproveLevelReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Decodes the file named in the extra. An empty extra or a failed decode leaves the current
      // avatar in place.
      if(action.equals("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT"))
      {
        String portraitPosition = intent.getStringExtra("Extra_Portrait_Position");
        if(!TextUtils.isEmpty(portraitPosition))
        {
          Bitmap portrait = UiStyleUtils.loadFileBitmapForRows(portraitPosition, ImproveLevelActivity.this, 4);
          if(portrait != null)
          {
            Bitmap circle = UiStyleUtils.createCircleBitmap(portrait, portrait.getWidth());
            if(circle != null)
            {
              whiteEdgeView.setVisibility(View.VISIBLE);
              avatarView.setImageBitmap(circle);
              dashedCircleView.setVisibility(View.GONE);
              dashedCircleView.clearAnimation();
            }
          }
        }
      }
      else if(action.equals("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_DEFAULT_PORTRAIT"))
      {
        // Restores the tinted default avatar, hides the white edge and restarts the rotating ring,
        // undoing what the custom-portrait branch did.
        Bitmap origin = UiStyleUtils.tintResourceBitmap(ImproveLevelActivity.this, R.drawable.wo_touxiang, portraitSize);
        whiteEdgeView.setVisibility(View.GONE);
        avatarView.setImageBitmap(origin);
        dashedCircleView.setVisibility(View.VISIBLE);

        Animation rotate_dashedCircleView = AnimationUtils.loadAnimation(ImproveLevelActivity.this, R.anim.dashedcircleview_rotate);
        rotate_dashedCircleView.setInterpolator(new LinearInterpolator());
        dashedCircleView.startAnimation(rotate_dashedCircleView);
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Unregisters the receiver registered in onCreate, so no broadcast can reach views of a
    // destroyed activity. Messages already queued are skipped by the destroyed check in
    // LevelHandler.
    unregisterReceiver(receiver);
    receiver = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // The recharge hint image follows KEY_REMIND_TO_CLICK_RECHARGE on every resume, defaulting to
    // hidden.
    if(AppPreferences.getInstance().getBooleanOr("KEY_REMIND_TO_CLICK_RECHARGE", false))
      chargeHintView.setVisibility(View.VISIBLE);
    else
      chargeHintView.setVisibility(View.GONE);
    if(bounceAnimation == null)
    {
      // Scales the button from half size to full size around its center. With the bounce
      // interpolator over 500 ms, it appears to pop into place.
      bounceAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      bounceAnimation.setInterpolator(new BounceInterpolator());
      bounceAnimation.setDuration(500);
    }
    // Only the first resume can schedule bounces. Once the handler has raised animCount to 2,
    // later resumes schedule none.
    if(animCount < 2)
    {
      animCount++;
      handler.sendEmptyMessageDelayed(MSG_ANIMATE_BUTTON, 500);
    }
  }
}
