/*
 * Shows a five-page swipeable introduction and, when the button on the last page is tapped, opens
 * HomeActivity and records in AppPreferences that the introduction was seen, along with the app's
 * version name. onCreate inflates every page from one shared layout, builds one indicator radio
 * button per page and attaches PagesAdapter and PageChangeListener to the ViewPager.
 * onWindowFocusChanged measures the screen and fills the shared geometry fields that
 * onPageScrolled reads to move, rotate, scale and fade the page titles as a swipe progresses.
 * Until that measurement runs, slideOffset is 0, so scroll callbacks return early.
 */
package com.obvetro.mythcall.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次安装程序后之后的欢迎页面的Activity
 */
@SuppressWarnings("deprecation")
public class WelcomeActivity extends BaseActivity {
	// 是否为小屏幕
	private boolean isSmallScreen = false;
	// 放在Viewpager中的标题
	private TextView firstTitle1, secondTitle1, firstTitle2, secondTitle2, firstTitle3, secondTitle3, firstTitle4,
			secondTitle4, secondTitle5, firstTitle5;
	// 每页的开始按钮
	private Button beginButton1, beginButton2, beginButton3, beginButton4, beginButton5;
	// 顶部layout
	private RelativeLayout parentLayout;
	// 指示页面选项
	private RadioGroup pageIndicator;
	// viewpager
	private ViewPager viewPager;
	// viewpager适配器
	private PagesAdapter pagerAdapter;
	// viewpager滑动监听
	private PageChangeListener pageListener;
	// 放置滑动的页面
	private List<View> pageViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		UiStyleUtils.setTransparentStatusBar(this, true);
		
		// 判断是否为小屏幕
		isSmallScreen = UiStyleUtils.isHighDensity(this);

		// 初始化指示页面
		parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		viewPager = (ViewPager) findViewById(R.id.vp_welcome);
		pageIndicator = (RadioGroup) findViewById(R.id.rg_switch);

		// 初始化放在ViewPager中的标题
		final View view1 = View.inflate(this, R.layout.viewpager_item, null);
		// All five pages inflate the same viewpager_item layout, so the title, subtitle and button
		// are looked up inside each inflated page rather than in the activity content.
		firstTitle1 = (TextView) view1.findViewById(R.id.tv_firstTitle);
		firstTitle1.setText(getString(R.string.firsttitle_zh_1));
		secondTitle1 = (TextView) view1.findViewById(R.id.tv_secondTitle);
		secondTitle1.setText(getString(R.string.firsttitle_eh_1));
		beginButton1 = (Button) view1.findViewById(R.id.btn_begin);
		beginButton1.setVisibility(View.GONE);

		final View view2 = View.inflate(this, R.layout.viewpager_item, null);
		firstTitle2 = (TextView) view2.findViewById(R.id.tv_firstTitle);
		firstTitle2.setText(getString(R.string.firsttitle_zh_2));
		secondTitle2 = (TextView) view2.findViewById(R.id.tv_secondTitle);
		secondTitle2.setText(getString(R.string.firsttitle_eh_2));
		beginButton2 = (Button) view2.findViewById(R.id.btn_begin);
		beginButton2.setVisibility(View.GONE);

		final View view3 = View.inflate(this, R.layout.viewpager_item, null);
		firstTitle3 = (TextView) view3.findViewById(R.id.tv_firstTitle);
		firstTitle3.setText(getString(R.string.firsttitle_zh_3));
		secondTitle3 = (TextView) view3.findViewById(R.id.tv_secondTitle);
		secondTitle3.setText(getString(R.string.firsttitle_eh_3));
		beginButton3 = (Button) view3.findViewById(R.id.btn_begin);
		beginButton3.setVisibility(View.GONE);

		final View view4 = View.inflate(this, R.layout.viewpager_item, null);
		firstTitle4 = (TextView) view4.findViewById(R.id.tv_firstTitle);
		firstTitle4.setText(getString(R.string.firsttitle_zh_4));
		secondTitle4 = (TextView) view4.findViewById(R.id.tv_secondTitle);
		secondTitle4.setText(getString(R.string.firsttitle_eh_4));
		beginButton4 = (Button) view4.findViewById(R.id.btn_begin);
		beginButton4.setVisibility(View.GONE);

		final View view5 = View.inflate(this, R.layout.viewpager_item, null);
		firstTitle5 = (TextView) view5.findViewById(R.id.tv_firstTitle);
		firstTitle5.setText(getString(R.string.firsttitle_zh_5));
		secondTitle5 = (TextView) view5.findViewById(R.id.tv_secondTitle);
		secondTitle5.setText(getString(R.string.firsttitle_eh_5));
		beginButton5 = (Button) view5.findViewById(R.id.btn_begin);
		beginButton5.setVisibility(View.VISIBLE);

		// 给最后一页的Button响应点击事件
		beginButton5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home screen is started and this activity finished first;
				// overridePendingTransition must come after startActivity and finish to replace
				// the default transition with the welcome animations.
				Intent homeIntent = new Intent(WelcomeActivity.this, HomeActivity.class);
				startActivity(homeIntent);
				finish();
				overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);

				// The boolean flag is written before the package lookup. If getPackageInfo throws
				// NameNotFoundException, the flag is still saved but the version name is not, and
				// the exception is only printed.
				try {
					// 进入到欢迎页
					AppPreferences.getInstance().setBooleanObject("entered_welcome_key", true);

					//获取版本信息
					String versionName = WelcomeActivity.this.getPackageManager().getPackageInfo(WelcomeActivity.this
							.getPackageName(), 0).versionName;
					AppPreferences.getInstance().setString("entered_welcome_version_key", versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		// Insertion order is page order: the adapter, the indicator loop and the listener's
		// indexes 0 to 4 all rely on view1 being position 0 and view5 being position 4.
		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);
		pageViews.add(view4);
		pageViews.add(view5);

		// 适配小屏幕
		firstTitle1.setTextSize(isSmallScreen ? 27 : 30);
		// setTextSize(float) takes scaled pixels (sp), so titles are 27sp or 30sp and subtitles
		// 15sp or 18sp, depending on isSmallScreen.
		firstTitle2.setTextSize(isSmallScreen ? 27 : 30);
		firstTitle3.setTextSize(isSmallScreen ? 27 : 30);
		firstTitle4.setTextSize(isSmallScreen ? 27 : 30);
		firstTitle5.setTextSize(isSmallScreen ? 27 : 30);

		secondTitle1.setTextSize(isSmallScreen ? 15 : 18);
		secondTitle2.setTextSize(isSmallScreen ? 15 : 18);
		secondTitle3.setTextSize(isSmallScreen ? 15 : 18);
		secondTitle4.setTextSize(isSmallScreen ? 15 : 18);
		secondTitle5.setTextSize(isSmallScreen ? 15 : 18);

		beginButton5.setTextSize(isSmallScreen ? 15 : 18);

		// 设置页面滑动监听事件
		pageListener = new PageChangeListener();
		// The listener is constructed after the five pages were added, so its pageCount field
		// captures 5.
		viewPager.addOnPageChangeListener(pageListener);
		// One indicator dot per page. Each RadioButton's id is its page index and it is added at
		// that child index, so onPageSelected can find it with getChildAt(position).
		for (int i = 0; i < pageViews.size(); i++) {
			RadioButton rButton = (RadioButton) View.inflate(this, R.layout.welcome_radio_rutton, null);
			rButton.setId(i);
			if (i == 0) {
				rButton.setChecked(true);
			}
			pageIndicator.addView(rButton, i);
			// The RadioGroup layout params exist only after addView, which is why margin and size
			// are set after adding. Every dot but the first gets a 6dp left gap, and all dots are
			// 6dp by 6dp.
			if (i != 0) {
				RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) rButton.getLayoutParams();
				params.leftMargin = UiStyleUtils.dpToPixel(this, 6);
				rButton.setLayoutParams(params);
			}
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) rButton.getLayoutParams();
			params.width = UiStyleUtils.dpToPixel(this, 6);
			params.height = UiStyleUtils.dpToPixel(this, 6);
			rButton.setLayoutParams(params);
		}
		pagerAdapter = new PagesAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		getIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Passes null to ApiUtil to clear the root layout's background on destroy; System.gc()
		// only requests a collection, which the runtime may ignore.
		ApiUtil.setViewBackground(parentLayout, null);
		System.gc();
	}

	/**
	 * Pixel geometry written by onWindowFocusChanged and read by onPageScrolled; all stay 0 until
	 * the first focus change.
	 */
	private float titleHeight;
	private float slideOffset;
	private int screenHeight;
	private float secondTitleHeight;
	private float secondTitleTop;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, so the geometry is recomputed each time the window gains or
		// loses focus.
		super.onWindowFocusChanged(hasFocus);

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top; //获得状态栏高度
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); //获得屏幕高度

		titleHeight = WelcomeActivity.dpToPx(this, 40); //标题高度
		// Example with screenHeight 1920, statusBarHeight 60 and density 3: titleHeight = 120,
		// slideOffset = 1860 / 2 - 210 = 720, secondTitleHeight = 90, secondTitleTop = 930 + 90 =
		// 1020. The title rests 70dp above the middle of the area below the status bar, and the
		// subtitle rests 30dp below it.
		slideOffset = (screenHeight - statusBarHeight) / 2.0F - dpToPx(this, 70);
		secondTitleHeight = dpToPx(this, 30); //标题高度
		secondTitleTop = (screenHeight - statusBarHeight) / 2.0F + dpToPx(this, 30);
	}

	/**
	 * 实现ViewPager的滑动监听 并实现标题的动画效果
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Positions as ViewPager reports them to onPageScrolled: the position is the left page of
		 * the swipe, so index 0 covers the move from page one to page two.
		 */
		private int firstPageIndex = 0;
		private int secondPageIndex = 1;
		private int thirdPageIndex = 2;
		private int fourthPageIndex = 3;
		private int fifthPageIndex = 4;
		private int pageCount = pageViews.size();

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float rate, int arg2) {
			//尺寸尚未计算时不处理
			if(slideOffset <= 0){
				return;
			}
			 
			//5个滑动界面的逻辑
			if (pageCount == 5) {
				if (arg0 == firstPageIndex) {
					int startLeft = firstTitle1.getLeft();
					// With the example numbers, rate 0 gives newTop = 840 - 120 = 720 (the resting
					// place), rate 0.5 gives 300, and rate 1 gives -120, one title height above
					// the top, so the title slides up out of view.
					int newTop = (int) ((slideOffset + titleHeight) * (1 - rate) - titleHeight);
					int newRight = startLeft + firstTitle1.getWidth();
					int newBottom = newTop + (int) titleHeight;
					firstTitle1.layout(startLeft, newTop, newRight, newBottom);
					
					int secondStartLeft = secondTitle1.getLeft();
					// The subtitle moves the other way: 1020 + 990 × rate, reaching 2010 =
					// screenHeight + secondTitleHeight at rate 1, which places it fully below the
					// screen.
					int secondNewTop = (int) (secondTitleTop + (screenHeight + secondTitleHeight - secondTitleTop) * rate);
					int secondNewRight = secondStartLeft + secondTitle1.getWidth();
					int secondNewBottom = secondNewTop + (int) secondTitleHeight;
					secondTitle1.layout(secondStartLeft, secondNewTop, secondNewRight, secondNewBottom);
					
					// Page two's titles start tilted by +60 and -60 degrees about their
					// bottom-right corners and straighten as rate nears 1; for example, rate 0.25
					// gives 45 and -45.
					float angle = 60 * rate;

					rotateText(firstTitle2, (int) (60 - angle), (int) (60 - angle));
					rotateText(secondTitle2, (int) (-60 + angle), (int) (-60 + angle));
				}

				if (arg0 == secondPageIndex) {
					// Once settled on page two, ViewPager reports this position with rate 0, so
					// the rotation is pinned at 0 here in case the last callback for position 0
					// stopped short of rate 1.
					if (rate == 0) {
						rotateText(firstTitle2, 0, 0);
						rotateText(secondTitle2, 0, 0);
					}
					int startLeft = firstTitle3.getLeft();
					// The reverse of page one: page three's title drops from -titleHeight at rate
					// 0 to slideOffset at rate 1, while its subtitle rises from below the screen
					// to secondTitleTop.
					int newTop = (int) (-titleHeight + (titleHeight + slideOffset) * rate);
					int newRight = startLeft + firstTitle3.getWidth();
					int newBottom = newTop + (int) titleHeight;
					firstTitle3.layout(startLeft, newTop, newRight, newBottom);
					
					int secondStartLeft = secondTitle3.getLeft();
					int secondNewTop = (int) (screenHeight + secondTitleHeight - (screenHeight + secondTitleHeight - secondTitleTop) * rate);
					int secondNewRight = secondStartLeft + secondTitle3.getWidth();
					int secondNewBottom = secondNewTop + (int) secondTitleHeight;
					secondTitle3.layout(secondStartLeft, secondNewTop, secondNewRight, secondNewBottom);
					
					
				}

				if (arg0 == thirdPageIndex) {
					float angle = 60 * rate;
					// The same straightening tilt as page two, applied to page four's titles while
					// swiping from page three.
					rotateText(firstTitle4, (int) (60 - angle), (int) (60 - angle));
					rotateText(secondTitle4, (int) (-60 + angle), (int) (-60 + angle));
				}

				if (arg0 == fourthPageIndex) {
					if (rate == 0) {
						rotateText(firstTitle4, 0, 0);
						rotateText(secondTitle4, 0, 0);
					}

					// From page four to five, the last page's subtitle grows from scale 0 and its
					// title and button fade in from alpha 0, all driven directly by rate.
					scaleText(secondTitle5, rate, rate);
					fadeView(firstTitle5, rate, rate);
					fadeView(beginButton5, rate, rate);
				}

				if (arg0 == fifthPageIndex) {
					if (rate == 0) {
						// While resting on page five, the final state is forced to full size and
						// full opacity.
						scaleText(secondTitle5, 1, 1);
						fadeView(firstTitle5, 1, 1);
						fadeView(beginButton5, 1, 1);
					}
				}
			}else if(pageCount == 2){
				//2个滑动界面的逻辑
				if (arg0 == firstPageIndex) {
					int startLeft = firstTitle1.getLeft();
					int newTop = (int) ((slideOffset + titleHeight) * (1 - rate) - titleHeight);
					int newRight = startLeft + firstTitle1.getWidth();
					int newBottom = newTop + (int) titleHeight;
					firstTitle1.layout(startLeft, newTop, newRight, newBottom);
					
					int secondStartLeft = secondTitle1.getLeft();
					int secondNewTop = (int) (secondTitleTop + (screenHeight + secondTitleHeight - secondTitleTop) * rate);
					int secondNewRight = secondStartLeft + secondTitle1.getWidth();
					int secondNewBottom = secondNewTop + (int) secondTitleHeight;
					secondTitle1.layout(secondStartLeft, secondNewTop, secondNewRight, secondNewBottom);
					
					scaleText(secondTitle2, rate, rate);
					fadeView(firstTitle2, rate, rate);
					fadeView(beginButton2, rate, rate);
				}
				
				if (arg0 == secondPageIndex) {
					if (rate == 0) {
						scaleText(secondTitle2, 1, 1);
						fadeView(firstTitle2, 1, 1);
						fadeView(beginButton2, 1, 1);
					}
				}
			}
		}

		@Override
		public void onPageSelected(int position) {

			// The indicator is hidden on the last page, where the begin button shows, and visible
			// on the others. Checking the dot at this position unchecks the rest of the
			// RadioGroup.
			if (position == pageViews.size() - 1) {
				pageIndicator.setVisibility(View.GONE);
			} else {
				pageIndicator.setVisibility(View.VISIBLE);
			}
			((RadioButton) pageIndicator.getChildAt(position)).setChecked(true);
		}

	}

	/**
	 * viewPager的适配器类
	 */
	private class PagesAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The pages are the prebuilt views in pageViews; the adapter never inflates anything,
			// it only attaches and detaches them.
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		/**
		 * Adds the stored view for this position and returns it as the key. destroyItem removes
		 * that same instance, so the page can be re-added when the user swipes back.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

	}

	// 实现依照右下角旋转的动画
	public void rotateText(TextView view, float fromDegrees, float toDegrees) {
		// A pivot at (1, 1) relative to the view is its bottom-right corner. Zero duration with
		// fillAfter makes the animation a static transform that is held, and each call replaces
		// the view's previous animation, so every scroll callback sets a new pose.
		Animation anim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 1, //右下角
				Animation.RELATIVE_TO_SELF, 1);//右下角
		anim.setDuration(0);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	// 实现依照中心缩放的动画
	public void scaleText(TextView view, float fromScale, float toScale) {
		// Scales both axes about the view's centre (0.5, 0.5); a scale of 0 draws nothing.
		Animation anim = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(0);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	// 实现渐变的动画
	public void fadeView(View view, float fromPercent, float toPercent) {
		// Alpha 0 is transparent and 1 is opaque. Like the other helpers, this only changes how
		// the view is drawn; the view keeps its layout position.
		Animation anim = new AlphaAnimation(fromPercent, toPercent);
		anim.setDuration(0);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}

	public static int dpToPx(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 40dp at
		// density 2.75 is 110 + 0.5 = 110.5, giving 110; 70dp at density 1.5 is 105.5, giving 105.
		return (int) (dipValue * scale + 0.5f);
	}
}
