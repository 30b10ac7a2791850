/*
 * Shows one city's weather: current conditions, two 24-hour charts, a five-day forecast, life
 * indexes, and a side list of the user's added cities with their brief weather. Network work runs
 * on two worker threads, WeatherLoader for one city's full weather and BriefWeatherLoader for the
 * list. Each posts a Message to WeatherHandler, which binds the views on the main thread and
 * ignores messages once the activity is destroyed. The lists cities and weathers are shared state:
 * onCreate fills them from WeatherDatabase in an AsyncTask, then CityListAdapter renders weathers.
 * Pull gestures, row taps, row deletes and the add-city result all restart the loaders or edit
 * these lists. The weather field keeps the last loaded forecast for sharing and for the result
 * returned on back.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.models.City;
import com.obvetro.mythcall.models.DatBriefWeather;
import com.obvetro.mythcall.models.DatWeather;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.ChartView;
import com.obvetro.mythcall.widget.ChartView2;
import com.obvetro.mythcall.widget.MiddleMenuDialog;
import com.obvetro.mythcall.widget.MyDayView;
import com.obvetro.mythcall.widget.MyIndexView;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.SlidingMenu;
import com.obvetro.mythcall.widget.TempView;
import com.obvetro.mythcall.widget.TipPopup;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class WeatherActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both constants hold the same key, and onBackPressed writes that same literal, so the caller
     * gets the latest weather back under the key it used to pass one in.
     */
    public static final String EXTRA_WEATHER_DATA = "datWeather";
    public static final String EXTRA_DAT_WEATHER = "datWeather";
    private SlidingMenu slm;
    private ImageView iv_share, iv_weather;
    private TextView tv_title, tv_date, tv_updateTime, tv_alarm, tv_temp, tv_air, tv_wind, tv_shidu;
    private RelativeLayout rl_zhushi1, rl_zhushi2;
    public ViewPager vp;

    /**
     * Created in onCreate before any loader can start; every loader calls handler.obtainMessage
     * from its own thread, so a loader started before this assignment would fail.
     */
    private WeatherHandler handler;
    /**
     * Written only by the WHAT_WEATHER_LOADED branch of WeatherHandler. It stays null until the
     * first load, and buildShareText then returns an empty string.
     */
    public DatWeather weather;
    
    private PullToRefreshScrollView pullToRefreshView;
    
    public PullToRefreshListView listView;
    private CityListAdapter adapter;
    
    private ImageView iv_left, iv_right;
    
    /**
     * The added cities, in database order. The AsyncTask in onCreate replaces this reference,
     * onActivityResult refills it in place, and a row delete removes one entry by city id. It is
     * also passed to AddCityActivity as the "added" extra.
     */
    private List<City> cities = new ArrayList<City>();
    /**
     * Backing list of CityListAdapter. Row position p (after the header offset) is read as
     * weathers.get(p) for display but as cities.get(p) on tap, so the code relies on both lists
     * staying in the same order.
     */
    private List<DatBriefWeather> weathers = new ArrayList<DatBriefWeather>();
    
    /**
     * One view per forecast day, 0 to 4. After a load, view i gets the id i + 10, which is how
     * onClick tells day taps apart from other clicks.
     */
    private TempView[] tempViews;
    /**
     * Sized from index_strs.length / 2 in onCreate. The setup loop reads indexIds[i], so there can
     * be at most three. The handler writes to views 0, 1 and 2, so there must be at least three.
     */
    private MyIndexView[] myIndexViews;
    private int[] indexIds = {R.id.id_myindex1, R.id.id_myindex2, R.id.id_myindex3};
    
    private LinearLayout ll_currentWeather; 
    
    /**
     * Builds the share text. It starts with a header of city, weather and low-high range. It then
     * adds one segment for each of the first five forecast days, skipping the day equal to today's
     * date. The day equal to tomorrow's date is labelled as tomorrow, and every other day uses its
     * week name with "星期" shortened to "周". Each segment ends with "；". Example: dates {today,
     * tomorrow, d3} give no segment for index 0, a tomorrow segment for 1 and a week-name segment
     * for 2. The weeks array and all the daily arrays need at least as many entries as the loop
     * visits.
     */
    private String buildShareText(DatWeather weather) {
    	String r = "";
    	if (weather == null)
    		return r;
    	String city = weather.getCity();
    	
    	String tempLow = weather.getTempLow();
    	String tempHigh=weather.getTempHigh();
		r += "【" + city + "】今天：" + weather.getWeather() + "，"+ tempLow + "-" + tempHigh +"；";
	
    	String[] dates = weather.getDates(),
    			 weeks = weather.getWeeks();
    	if (dates != null) {
    		for (int i = 0; i < Math.min(dates.length, 5); i ++) {
    			String date = dates[i],
    					week = weeks[i];
    			// today and tomorrow are formatted as "yyyy-MM-dd" in the China date format, so
    			// forecast dates must use that same text form to match. Any date that does not
    			// match falls through to the week-name branch.
    			DateFormat df = DateUtil.newChinaDateFormat("yyyy-MM-dd");
        		Calendar calendar = Calendar.getInstance();
        		calendar.add(Calendar.DATE, 1);
        		String tomorrow = df.format(new Date(calendar.getTimeInMillis()));
        		String today = df.format(new Date());
    			
    			int lowTemp = weather.getLowTemps()[i];
    			String weather_daily = weather.getWeathersDaily()[i];
    			int highTemp = weather.getHighTemps()[i];
    			String winDirDaily = weather.getWinDirDaily()[i];
    			String winPowerDaily = weather.getWinPowerDaily()[i];
	    		// The header already covers today, so a matching date adds nothing.
	    		if (today.equals(date)) {
	    			// today is already in the header
	    		} else if (tomorrow.equals(date)) {
	    			r += "明天：" + weather_daily + "，" 
	    					+ lowTemp + "-" + highTemp + "，" 
	    					+ winDirDaily + winPowerDaily + "；";
	    		} else {
	    			r += week.replace("星期", "周") + "：" 
	    					+ weather_daily + "，" 
	    					+ lowTemp + "-" + highTemp + "，" 
	    					+ winDirDaily + winPowerDaily + "；";
	    		}
			}
    	}
    	return r;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 1) {
    		if (resultCode == 1) {
    			if (data != null) {
    				Serializable s = data.getSerializableExtra("data");
    				List<City> newCities = (List<City>) s;
    				// cities is cleared and refilled in place rather than replaced. The list rows
    				// (weathers) are not touched here, so they keep the old cities until the
    				// loader's message reaches the handler.
    				cities.clear();
    				cities.addAll(newCities);
    				
    				//更新weathers
    				new BriefWeatherLoader(cities).start();
    			}
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	Intent i = this.getIntent();
    	i.putExtra("datWeather", weather);
    	this.setResult(Activity.RESULT_OK, i);
		finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
	    UiStyleUtils.setTransparentStatusBar(this, true);
        
        // With the feature on, the title bar's top margin is set to the status bar height so the
        // bar sits below the status bar.
        if (UiStyleUtils.isFeatureEnabled() == true) {
	        RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.rl_title);
	        
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
	        params.topMargin = UiStyleUtils.getStatusBarHeight(this);
        }
    
        this.slm = (SlidingMenu) this.findViewById(R.id.slm);
        View in_main = findViewById(R.id.in_main);
        View rightView = findViewById(R.id.in_right);
        in_main.setBackgroundColor(UiStyleUtils.getCurrentBaseColor(this));
        // Only a main view and a right view are given; iv_right toggles the right one in onClick,
        // and back closes it in onKeyDown.
        slm.setMenuViews(null, in_main, rightView);
        
        iv_left = (ImageView) findViewById(R.id.iv_left);
        // Each title icon is white normally and half-transparent white (0x88FFFFFF) in its other
        // state.
        StateListDrawable d = UiStyleUtils.createIconSelector(this, Color.WHITE, 0x88FFFFFF, R.drawable.earncallfare_title_back_normal);
        iv_left.setImageDrawable(d);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        d = UiStyleUtils.createIconSelector(this, Color.WHITE, 0x88FFFFFF, R.drawable.weather_add);
        iv_right.setImageDrawable(d);
        
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        
        tv_title = (TextView) this.findViewById(R.id.tv_title);
        
        pullToRefreshView = (PullToRefreshScrollView) this.findViewById(R.id.pullToRefreshScrollView);
    	// Both pull directions reload the selected city's full weather; the blanked labels below
    	// leave the loading indicator without text.
    	pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
    	
    	ILoadingLayout startLabels = pullToRefreshView
    			.getLoadingLayoutProxy(true, false);
    	startLabels.setPullLabel("");// 刚下拉时，显示的提示
    	startLabels.setRefreshingLabel("");// 刷新时
    	startLabels.setReleaseLabel("");// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = pullToRefreshView
				.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel("");
		endLabels.setRefreshingLabel("");
		endLabels.setReleaseLabel("");
        
        pullToRefreshView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			// Starts false, so the first pull-up only sets the flag and starts no load; every
			// later pull-up reloads like a pull-down.
			private boolean first;

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The city the user last picked in the list takes priority. When no city has been
				// picked, the code asks for a location refresh and then uses whatever located city
				// is stored at that moment.
				String citycode = AppPreferences.getInstance().getStringWithDefault("sel_citycode");
	    		String cityName = AppPreferences.getInstance().getStringWithDefault("sel_city");
	    		if (TextUtils.isEmpty(citycode)) {
	    			ApiClient.getErrorHelper().refreshLocation();
	    			citycode = AppPreferences.getInstance().getStringWithDefault("loc_citycode");
	    			cityName = AppPreferences.getInstance().getStringWithDefault("loc_city");
	    		}
				new WeatherLoader(citycode, cityName).start();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// the first call is skipped
				if (first) {
					String citycode = AppPreferences.getInstance().getStringWithDefault("sel_citycode");
		    		String cityName = AppPreferences.getInstance().getStringWithDefault("sel_city");
		    		if (TextUtils.isEmpty(citycode)) {
		    			ApiClient.getErrorHelper().refreshLocation();
		    			citycode = AppPreferences.getInstance().getStringWithDefault("loc_citycode");
		    			cityName = AppPreferences.getInstance().getStringWithDefault("loc_city");
		    		}
					new WeatherLoader(citycode, cityName).start();
				} else {
					first = true;
				}
			}

		});
        
        tv_date = (TextView) this.findViewById(R.id.tv_date);
        // Computed once at creation, so the date label does not change if the activity stays open
        // past midnight.
        String cnDateStr = StringMatcher.getChineseDateWeekLabel();
        tv_date.setText(cnDateStr);
        
        tv_updateTime = (TextView) this.findViewById(R.id.tv_updateTime);
        
        tv_alarm = (TextView) this.findViewById(R.id.tv_alarm);
        // The alarm and air labels each get their own translucent white pill with a 15 dp corner
        // radius.
        GradientDrawable drawable_tv_alarm = UiStyleUtils.createFilledRoundDrawable(0x22FFFFFF, new float[]{UiStyleUtils.dpToPixel(this, 15.0f)});
        ApiUtil.setViewBackground(tv_alarm, drawable_tv_alarm);
        
        iv_weather = (ImageView) findViewById(R.id.iv_weather);
        
        tv_temp = (TextView) findViewById(R.id.tv_temp);
        // The large temperature uses a font loaded from the app's assets.
        tv_temp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Short Haul SSi.ttf"));
        TextView tv_tempUnit = (TextView) findViewById(R.id.tv_tempUnit);
        
        tv_air = (TextView) this.findViewById(R.id.tv_air);
        GradientDrawable drawable_tv_air = UiStyleUtils.createFilledRoundDrawable(0x22FFFFFF, new float[]{UiStyleUtils.dpToPixel(this, 15.0f)});
        ApiUtil.setViewBackground(tv_air, drawable_tv_air);
        
        tv_wind = (TextView) this.findViewById(R.id.tv_wind);
        tv_shidu = (TextView) this.findViewById(R.id.tv_shidu);
        
        ll_currentWeather = (LinearLayout) this.findViewById(R.id.ll_currentWeather);
        ll_currentWeather.setOnClickListener(this);
        
        iv_share = (ImageView) this.findViewById(R.id.iv_share);
        iv_share.setOnClickListener(this);
        
        vp = (ViewPager) this.findViewById(R.id.vp);
        
        TextView tv_zhushi = (TextView) this.findViewById(R.id.tv_zhushi);
        // One translucent dark drawable instance is set as the background of tv_zhushi, tv_yubao
        // and tv_zhishu.
        GradientDrawable drawable_tv_zhushi = UiStyleUtils.createFilledRoundDrawable(0x22000000, new float[]{UiStyleUtils.dpToPixel(this, 15.0f)});
        ApiUtil.setViewBackground(tv_zhushi, drawable_tv_zhushi);
        
        rl_zhushi1 = (RelativeLayout) this.findViewById(R.id.rl_zhushi1);
        rl_zhushi2 = (RelativeLayout) this.findViewById(R.id.rl_zhushi2);
        
        TextView tv_yubao = (TextView) this.findViewById(R.id.tv_yubao);
        ApiUtil.setViewBackground(tv_yubao, drawable_tv_zhushi);
        
        tempViews = new TempView[5];
        tempViews[0] = (TempView) this.findViewById(R.id.id_tempv1);
        tempViews[1] = (TempView) this.findViewById(R.id.id_tempv2);
        tempViews[2] = (TempView) this.findViewById(R.id.id_tempv3);
        tempViews[3] = (TempView) this.findViewById(R.id.id_tempv4);
        tempViews[4] = (TempView) this.findViewById(R.id.id_tempv5);
        
        TextView tv_zhishu = (TextView) this.findViewById(R.id.tv_zhishu);
        ApiUtil.setViewBackground(tv_zhishu, drawable_tv_zhushi);
        // Each MyIndexView shows two indexes, so two strings from index_strs go to each view.
        myIndexViews = new MyIndexView[getResources().getStringArray(R.array.index_strs).length / 2];
        
        // The icon ids are copied into a plain int array so the TypedArray can be recycled right
        // away. View i takes entries 2i and 2i+1; for example, view 1 uses entries 2 and 3.
        TypedArray array = getResources().obtainTypedArray(R.array.index_imgs_ids);
        final int length = array.length();
        int[] indexImgsResIds = new int[length];
        for (int i = 0; i < indexImgsResIds.length; i++) {
        	indexImgsResIds[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        
        String[] indexStrs = getResources().getStringArray(R.array.index_strs);
        for (int i = 0; i < myIndexViews.length; i ++) {
        	myIndexViews[i] = (MyIndexView) this.findViewById(indexIds[i]);
        	myIndexViews[i].setIcons(indexImgsResIds[i * 2], indexImgsResIds[i * 2 + 1]);
        	myIndexViews[i].setNames(indexStrs[i * 2], indexStrs[i * 2 + 1]);
        	// Values start empty and are filled by WHAT_WEATHER_LOADED.
        	myIndexViews[i].setValues("", "", "", "");
        }
        
        // Must exist before the delayed post below and before the AsyncTask's onPostExecute starts
        // a BriefWeatherLoader.
        handler = new WeatherHandler(this);
        
        Intent intent = getIntent();
        // A weather passed in by the caller is shown without a network call. After 200 ms the
        // scroll view enters its refreshing state, and after another 1000 ms the handler binds the
        // data and ends the refresh.
        final DatWeather datWeather = (DatWeather) intent.getSerializableExtra(EXTRA_WEATHER_DATA);
        if (datWeather != null) {
        	pullToRefreshView.postDelayed(new Runnable() {
        		@Override
        		public void run() {
                	pullToRefreshView.setRefreshing();
                	Message msg = handler.obtainMessage();
                	msg.what = WeatherHandler.WHAT_WEATHER_LOADED;
                	msg.obj = datWeather;
                	handler.sendMessageDelayed(msg,1000);
        		}
    		}, 200);
        }
        
        View ll_add = this.findViewById(R.id.ll_add);
        ll_add.setOnClickListener(this);
        // Invisible when idle and translucent white when pressed, with 5 dp corners.
        ApiUtil.setViewBackground(ll_add, UiStyleUtils.createRoundStateDrawable(0xffffff, 0x33ffffff, new float[]{UiStyleUtils.dpToPixel(this, 5.0f)}, android.R.attr.state_pressed));
        
        TextView tv_manage = (TextView) this.findViewById(R.id.tv_manage);
        
        listView = (PullToRefreshListView) findViewById(R.id.pullToRefresh);
        // Either pull direction refetches brief weather for the current cities.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        
        ILoadingLayout startLabels2 = listView
    			.getLoadingLayoutProxy(true, false);
        startLabels2.setPullLabel("");// 刚下拉时，显示的提示
        startLabels2.setRefreshingLabel("");// 刷新时
        startLabels2.setReleaseLabel("");// 下来达到一定距离时，显示的提示
       
        ILoadingLayout endLabels2 = listView.getLoadingLayoutProxy(false, true);
        endLabels2.setPullLabel("");// 刚下拉时，显示的提示
        endLabels2.setRefreshingLabel("");// 刷新时
        endLabels2.setReleaseLabel("");// 下来达到一定距离时，显示的提示
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new BriefWeatherLoader(cities).start();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new BriefWeatherLoader(cities).start();
			}
		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		// Positions are offset by one, so position 1 maps to cities.get(0).
        		position = position - 1;
        		if (position >= cities.size())
        			return;
        		pullToRefreshView.setRefreshing();
        		City city = cities.get(position);
        		// Every "市" and "县" character is removed from the name, wherever it appears.
        		// Example: "X市" becomes "X".
        		String cityName = city.getCityName().replace("市", "").replace("县", "");
        		// Storing the pick makes later pull-to-refresh gestures reload this city instead
        		// of the located one.
        		AppPreferences.getInstance().setString("sel_city", cityName);
        		AppPreferences.getInstance().setString("sel_citycode", city.getCityId());
				new WeatherLoader(city.getCityId(), cityName).start();
				slm.closeMenu();
        	}
		});
        
        // Set on the inner ListView, with the same one-position offset as taps. Example: with
        // three rows, positions 1 to 3 pass the check and map to cityIndex 0 to 2.
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		if (position <= weathers.size()) {
        			final int cityIndex = position - 1;
        			List<Integer> items = new ArrayList<Integer>();
        			items.add(R.string.weather_delete);
        			MiddleMenuDialog menuDialog = new MiddleMenuDialog(items, WeatherActivity.this);
    				menuDialog.show();
    				menuDialog.setMenuListener(new MiddleMenuDialog.MenuItemListener() {
    					@Override
    					public void onItemSelected(int resId) {
    						if (resId == R.string.weather_delete) {
    							// Deleting marks the city as not added in the database. It then
    							// removes the first city with the same id from cities, matching by
    							// id rather than by index. Finally it removes row cityIndex from
    							// weathers and redraws the list.
    							final WeatherDatabase db = new WeatherDatabase(WeatherActivity.this);
    	    					db.setCityAdded(weathers.get(cityIndex).getCityCode(), "0");
    	    					//update ListView
    	    					String cityId = weathers.get(cityIndex).getCityCode();
    	    					for (int i = 0; i < cities.size(); i ++) {
    	    						String cityId_ = cities.get(i).getCityId();
    	    						if (cityId_.equals(cityId)) {
    	    							cities.remove(i);
    	    							break;
    	    						}
    	    					}
    	    					weathers.remove(cityIndex);
    	    					adapter.notifyDataSetChanged();
    						}
    					}
    				});
        		}
				return true;
			}
		});
        this.registerForContextMenu(listView);

        //先显示本地city list，再用城市id列表去数据，如果数据load成功，填充数据，否则就依然显示本地（有可能和已添加城市不一致了）
        new AsyncTask<Void, Void, List<DatBriefWeather>>() {
        	protected List<DatBriefWeather> doInBackground(Void... params) {
        		String loc_citycode = AppPreferences.getInstance().getStringWithDefault("loc_citycode");

        		// make sure the located city is in the added list
        		WeatherDatabase db = new WeatherDatabase(WeatherActivity.this);
        		if (!TextUtils.isEmpty(loc_citycode)) {
					// The located city is marked as added first, so it always appears in the list
					// that getAddedCities returns.
					db.setCityAdded(loc_citycode, "1");
				}
				// This replaces the field with the database's list object instead of refilling the
				// existing one.
				cities = db.getAddedCities();
				
				if (cities != null && cities.size() > 0) {
	    			// This local list shadows the field; its rows hold only a city code and name,
	    			// so the adapter can show names before any weather arrives.
	    			List<DatBriefWeather> weathers = new ArrayList<DatBriefWeather>();
	    			for (int i = 0; i < cities.size(); i ++) {
	    				City city = cities.get(i);
	    				DatBriefWeather dw = new DatBriefWeather();
	    				String citycode = city.getCityId();
	    				String cityName = city.getCityName();
	    				if (cityName != null) {
	    					if (cityName.contains(".")) {
	    						// A name containing dots keeps only the part after the last dot.
	    						// Example: "a.b.c" becomes "c".
	    						cityName = cityName.split("\\.")[cityName.split("\\.").length-1];
	    					}
	    				} else {
	    					cityName = "";
	    				}
	    				city.setCityName(cityName);
	    				dw.setBaseInfo(citycode, cityName);
	    				weathers.add(dw);
	    			}
	    			return weathers;
				} else {
					return null;
				}
        	}
        	// Copies the placeholder rows into the shared list, then creates the adapter or
        	// redraws it. Finally it starts the brief-weather fetch for all added cities. A null
        	// result (no added cities) changes nothing and fetches nothing.
        	protected void onPostExecute(List<DatBriefWeather> datBriefWeather) {
        		super.onPostExecute(datBriefWeather);
        		if (datBriefWeather != null) {
        			//共用weathers
        			weathers.clear();
        			weathers.addAll(datBriefWeather);
        			if (adapter == null) {
        				adapter = new CityListAdapter(WeatherActivity.this);
    					listView.setAdapter(adapter);
        			} else {
        				adapter.notifyDataSetChanged();
        			}
        			// fetch the brief weather of all added cities
					new BriefWeatherLoader(cities).start();
        		}
        	}
        }.executeOnExecutor(Executors.newCachedThreadPool());

		// High-density screens get text 2 sp smaller. The temperature and its unit use fixed
		// sizes.
		boolean isHighDensity = UiStyleUtils.isHighDensity(this);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 16 : 18);
        tv_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 13 : 15);
        tv_updateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 13 : 15);
        tv_alarm.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 12 : 14);
        tv_air.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 12 : 14);
        tv_temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 160);
        tv_tempUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
        tv_wind.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 14 : 16);
        tv_shidu.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 14 : 16);
        tv_zhushi.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 13 : 15);
        tv_yubao.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 13 : 15);
        tv_zhishu.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 13 : 15);
        tv_manage.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 14 : 16);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		SlidingMenu menu = slm;
    		if (menu != null && menu.getStatus() != SlidingMenu.Status.Close) {
    			slm.closeMenu();
    			return false;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Fetches brief weather for a fixed set of cities. The comma-joined id string and the
     * id-to-name map are built in the constructor on the caller's thread, so later edits to cities
     * do not change the request.
     */
    private class BriefWeatherLoader extends Thread {
    	private String cityIds = "";
    	private HashMap<String, String> cityNameMap = new HashMap<String, String>();
    	private List<City> cities;

    	private BriefWeatherLoader(List<City> cities) {
    		// Prefixes the default thread name with the class name, for example
    		// "BriefWeatherLoader/Thread-5".
    		setName(getClass().getSimpleName() + "/" + getName());
    		this.cities = cities;
    		for (int i = 0; i < cities.size(); i ++) {
    			City city = cities.get(i);
    			String cityName = city.getCityName(); 
    			String cityId = city.getCityId();
    			cityIds += cityId + ",";
    			cityNameMap.put(cityId, cityName);
    		}
    		if (!TextUtils.isEmpty(cityIds)) {
    			// Every id is followed by a comma, so a non-empty string always loses its last
    			// comma here. Example: ids 101 and 102 give "101,102". An empty list leaves "" and
    			// the request is still made.
    			if (cityIds.length() >= 2 && cityIds.endsWith(",")) {
        			cityIds = cityIds.substring(0, cityIds.length() - 1);
        		}
    		}
    	}
    	
    	public void run() {
    		// Exactly one message is sent: the result list on success, or the city list plus a
    		// reason on AppException.
    		Message msg = handler.obtainMessage();
    		try {
    			final List<DatBriefWeather> datBriefWeathers = ApiClient.getErrorHelper().getBriefWeathers(cityIds);

    			for (int i = 0; i < datBriefWeathers.size(); i ++) {
    				DatBriefWeather datBriefWeather = datBriefWeathers.get(i);
    				String cityId = datBriefWeather.getCityCode();
    				// The name comes from the constructor's map, keyed by the returned city code.
    				// A code that was not requested gets a null name.
    				datBriefWeather.setBaseInfo(cityId, cityNameMap.get(cityId));
    			}
				// On failure the handler rebuilds name-only rows from msg.obj, so the list still
				// shows every city.
				msg.what = WeatherHandler.WHAT_CITY_LIST;
				msg.obj = datBriefWeathers; 
    		} catch (AppException e) {
    			e.printStackTrace();
    			msg.what = WeatherHandler.WHAT_CITY_LIST_ERROR;
    			msg.obj = cities;
    			Bundle bundle = new Bundle();
    			bundle.putString(WeatherHandler.KEY_REASON, e.getMessage());
    			msg.setData(bundle);
    		}
    		handler.sendMessage(msg);
    	}
    }
    // loads the full weather of one city
    private class WeatherLoader extends Thread {
    	private String cityCode;
    	private String cityName;
    	
    	private WeatherLoader(String cityCode, String cityName) {
    		setName(getClass().getSimpleName() + "/" + getName());
    		this.cityCode = cityCode;
    		this.cityName = cityName;
    	}
    	
    	/**
    	 * Fetches and posts one city's full weather; the name passed in fills the city when the
    	 * response has none.
    	 */
    	public void run() {
    		Message msg = handler.obtainMessage();
    		try {
    			final DatWeather weather = ApiClient.getErrorHelper().getWeather(cityCode);
    			buildShareText(weather);
    			if (TextUtils.isEmpty(weather.getCity())) {
    				weather.setCity(cityName);
    			}
    			msg.what = WeatherHandler.WHAT_WEATHER_LOADED;
    			msg.obj = weather;
    		} catch (AppException e) {
    			e.printStackTrace();
    			msg.what = WeatherHandler.WHAT_WEATHER_ERROR;
    			// The exception message becomes the toast text in the WHAT_WEATHER_ERROR branch.
    			msg.obj = e.getMessage();
    		}
    		handler.sendMessage(msg);
    	}
    }
    /**
     * Runs on the main thread's looper because onCreate builds it there, so all view binding
     * happens in handleMessage. The weak reference lets the activity be collected while messages
     * are still queued, and a destroyed or collected activity causes the message to be dropped.
     */
    private static class WeatherHandler extends Handler { 
    	public static final int WHAT_WEATHER_ERROR = 0;
    	public static final int WHAT_WEATHER_LOADED = 1;
    	protected static final int WHAT_SHARE_SUCCESS = 2;
    	protected static final int WHAT_MESSAGE = 3;
    	public static final int WHAT_CITY_LIST = 4;
    	public static final int WHAT_CITY_LIST_ERROR = 5;
    	public static final String KEY_REASON = "reason";
    	
		private WeakReference<WeatherActivity> mActivity; 
		private WeatherHandler(WeatherActivity activity) {
			mActivity = new WeakReference<WeatherActivity>(activity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final WeatherActivity weatherActivity = mActivity.get();
			if (ApiUtil.isActivityDestroyed(weatherActivity)) {
				return;
			}
			switch (msg.what) {
			// Binds a full weather. Everything after storing the weather runs inside one try
			// block, so an exception partway through leaves the later views showing the previous
			// load.
			case WHAT_WEATHER_LOADED:
				weatherActivity.pullToRefreshView.onRefreshComplete();
				final DatWeather weather = (DatWeather) msg.obj;
				weatherActivity.weather = weather;
				
				try {
					String alarm = weather.getAlarm();
					if (!TextUtils.isEmpty(alarm)) {
						weatherActivity.tv_alarm.setText(alarm);
						weatherActivity.tv_alarm.setVisibility(View.VISIBLE);
					} else {
						weatherActivity.tv_alarm.setVisibility(View.GONE);
					}
					//添加24小时预报
					if(weather.getTempRange() != null){
						ChartView chartView = new ChartView(weatherActivity);
						chartView.setData(weatherActivity, weather.getHours(), 
									weather.getTempRange(),weather.getTempsHourly(), 
									"24小时预报", weather.getImgsHourly(),
									weather.getSunrise(), weather.getSunset());
						    RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(ChartView.chartWidth+20, (int)(ChartView.chartHeight + ChartView.bottomMargin*2));
						    pl.addRule(RelativeLayout.CENTER_IN_PARENT);
						    chartView.setLayoutParams(pl);
						    //先清空图表的view
						    weatherActivity.rl_zhushi1.removeAllViews();
						    //再添加view
						    weatherActivity.rl_zhushi1.addView(chartView);
						    
						    ChartView2 chartView2 = new ChartView2(weatherActivity);
						    chartView2.setData(weatherActivity, weather.getHours(), 
							    		weather.getTempRange(),weather.getTempsHourly(), 
							    		"24小时预报", weather.getImgsHourly(),
							    		weather.getSunrise(), weather.getSunset());
							RelativeLayout.LayoutParams pl2 = new RelativeLayout.LayoutParams(ChartView.chartWidth+20, (int)(ChartView.chartHeight + ChartView.bottomMargin*2));
							pl2.addRule(RelativeLayout.CENTER_IN_PARENT);
							chartView2.setLayoutParams(pl2);
						    //先清空图表的view
						    weatherActivity.rl_zhushi2.removeAllViews();
						    //再添加view
						    weatherActivity.rl_zhushi2.addView(chartView2);
					}
					
					weatherActivity.tv_air.setText(weatherActivity.getString(R.string.weather_air_quality) + "：" + weather.getAirShortDesc());
					//bind MyIndexView
					weatherActivity.myIndexViews[0].setValues(weather.getAirConShortDesc(), weather.getSportShortDesc(), weather.getAirConDesc(), weather.getSportDesc());
					weatherActivity.myIndexViews[1].setValues(weather.getRayShortDesc(), weather.getColdShortDesc(), weather.getRayDesc(), weather.getColdDesc());
					weatherActivity.myIndexViews[2].setValues(weather.getCarShortDesc(), weather.getClothShortDesc(), weather.getCarDesc(), weather.getClothDesc());
					
					Integer[] highTemps = weather.getHighTemps();
					Integer[] lowTemps = weather.getLowTemps();
					
					weatherActivity.tv_wind.setText(weather.getWinddirect() + weather.getWindpower());
					
					// This map is the tag that onClick reads for ll_currentWeather to build its
					// popup.
					String currentTitle = "当前" + weather.getCity();
					String currentContent = "气温：" + weather.getTemp() + "℃，" + weather.getWinddirect() + weather.getWindpower() + "，湿度：" + weather.getHumidity();
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("title", currentTitle);
					dataMap.put("content", currentContent);
					weatherActivity.ll_currentWeather.setTag(dataMap);
					weatherActivity.tv_temp.setText(weather.getTemp());
					weatherActivity.tv_updateTime.setText(weather.getUpdatetime() + " 发布");
					weatherActivity.tv_shidu.setText("湿度" + weather.getHumidity() + "%");
					
					//bind vp_fiveday
					try {
						// Builds one tag map per shown day. Each case inserts at index i, so
						// data.get(i) is always day i's map. Days 2 to 4 use the text after "星期",
						// with "天" changed to "日". Example: "星期三" gives "三", and "星期天" gives "日".
						// A failure here stops tagging the remaining days, but the rest of the
						// binding still runs.
						List<Map<String, String>> data = new ArrayList<Map<String, String>>();
						String[] weeks = weather.getWeeks(),
								 weathersDaily = weather.getWeathersDaily(),
								 winDirDaily = weather.getWinDirDaily(),
								 winPowerDaily = weather.getWinPowerDaily();

						Integer[] dailyLowTemps = weather.getLowTemps(),
								  dailyHighTemps = weather.getHighTemps();
						
						// The loop bound comes from lowTemps. weeks, the daily text arrays and
						// highTemps must be at least that long.
						for (int i = 0; i < Math.min(5, lowTemps.length); i ++) {
							String rawDate = weeks[i],
									realDate = rawDate.substring(rawDate.indexOf("星期") + 2);
							
							realDate = realDate.equals("天") ? realDate.replace("天", "日") : realDate;
							
							switch (i) {
							case 0: {//今天
								Map<String, String> map = new HashMap<String, String>();
								map.put("name_value", "今天" + weather.getCity() + "天气");
								map.put("detail", weathersDaily[i] + "，" + dailyLowTemps[i] + "℃～" + dailyHighTemps[i] + "℃，" + winDirDaily[i] + "，" + winPowerDaily[i]);
								data.add(0, map);
								break;
							}
							case 1: {//明天
								Map<String, String> map = new HashMap<String, String>();
								map.put("name_value", "明天" + weather.getCity() + "天气");
								map.put("detail", weathersDaily[i] + "，" + dailyLowTemps[i] + "℃～" + dailyHighTemps[i] + "℃，" + winDirDaily[i] + "，" + winPowerDaily[i]);
								data.add(1, map);
								break;
							}
							case 2: {
								Map<String, String> map = new HashMap<String, String>();
								map.put("name_value", "周" + realDate + weather.getCity() + "天气");
								map.put("detail", weathersDaily[i] + "，" + dailyLowTemps[i] + "℃～" + dailyHighTemps[i] + "℃，" + winDirDaily[i] + "，" + winPowerDaily[i]);
								data.add(2, map);
								break;
							}
							case 3: {
								Map<String, String> map = new HashMap<String, String>();
								map.put("name_value", "周" + realDate + weather.getCity() + "天气");
								map.put("detail", weathersDaily[i] + "，" + dailyLowTemps[i] + "℃～" + dailyHighTemps[i] + "℃，" + winDirDaily[i] + "，" + winPowerDaily[i]);
								data.add(3, map);
								break;
							}
							case 4: {
								Map<String, String> map = new HashMap<String, String>();
								map.put("name_value", "周" + realDate + weather.getCity() + "天气");
								map.put("detail", weathersDaily[i] + "，" + dailyLowTemps[i] + "℃～" + dailyHighTemps[i] + "℃，" + winDirDaily[i] + "，" + winPowerDaily[i]);
								data.add(4, map);
								break;
							}
							default:
								break;
							}
							// ids from 10 upwards mark the day views in onClick
							weatherActivity.tempViews[i].setId(i + 10);
							weatherActivity.tempViews[i].setTag(data.get(i));
							weatherActivity.tempViews[i].setOnClickListener(weatherActivity);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String titleText = weather.getCity();
					titleText = titleText.replace("县", "").replace("市", "");
					weatherActivity.tv_title.setText(titleText);
					// Reads entries 2 to 4 of weeks, so fewer than five entries throw. The outer
					// catch then skips the rest of the binding, including the icon, the TempViews
					// and the pager.
					String[] weeks = weather.getWeeks();
					String week3 = weeks[2].replace("星期", "周").replace("天", "日");
					String week4 = weeks[3].replace("星期", "周").replace("天", "日");
					String week5 = weeks[4].replace("星期", "周").replace("天", "日");
					
					List<Integer> lows = new ArrayList<Integer>();
					List<Integer> highs = new ArrayList<Integer>();
					
					// Sorting finds the highest high and the lowest low over the shown days, and
					// every TempView gets the same pair. Example: highs {30, 28, 33, 29, 31} sort
					// to a maximum of 33. The maximum's index comes from lowTemps.length, so the
					// two arrays are expected to be the same length.
					for (int i = 0; i < Math.min(5, highTemps.length); i ++) {
						highs.add(highTemps[i]);
						lows.add(lowTemps[i]);
					}
					
					Collections.sort(highs);
					Collections.sort(lows);
					int finalMaxTemp_ = highs.get(Math.min(5, lowTemps.length) - 1);
					int finalMinTemp_ = lows.get(0);
					
					Bitmap weatherImg = null;
					String img = null;
					try {
						String weatherName = null;

						// The icon code is zero-padded to two digits and the folder is chosen by
						// isDay. Example: "7" by day gives "day/d07.png". A code that is not
						// numeric throws, and the icon is then cleared with a null bitmap.
						boolean isDay = weather.isDay();
						img = weather.getImg();
						if (Integer.parseInt(img) < 10) {
							img = "0" + img;
						}
						if (isDay) {
							weatherName = "day/d" + img + ".png";
						} else {
							weatherName = "night/n" + img + ".png";
						}
						weatherImg = UiStyleUtils.loadAssetBitmap(weatherName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					weatherActivity.iv_weather.setImageBitmap(weatherImg);
					for (int i = 0; i < Math.min(5, lowTemps.length); i ++) {
						weatherActivity.tempViews[i].bindWeather(weather, i, finalMaxTemp_, finalMinTemp_);
					}
					
					// A new pager adapter is built on every load, so the five-day pages always
					// show the latest weather.
					weatherActivity.vp.setAdapter(weatherActivity.new AdapterVPFiveDay(weather));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case WHAT_WEATHER_ERROR:
				// Ends the pull-to-refresh spinner and shows the loader's error text.
				weatherActivity.pullToRefreshView.onRefreshComplete();
				WarningDialog.showToastFromApp((String) msg.obj);
				break;
			case WHAT_SHARE_SUCCESS:
				WarningDialog.showToastFromApp(weatherActivity.getString(R.string.weather_share_suc));
				break;
			case WHAT_MESSAGE:
				WarningDialog.showToastFromApp((String) msg.obj);
				break;
			case WHAT_CITY_LIST:
				//update ListView
				weatherActivity.listView.onRefreshComplete();
				List<DatBriefWeather> datWeathers = (List<DatBriefWeather>) msg.obj;
				weatherActivity.weathers.clear();
				weatherActivity.weathers.addAll(datWeathers);
				if(weatherActivity.adapter == null) {
					weatherActivity.adapter = weatherActivity.new CityListAdapter(weatherActivity);
					weatherActivity.listView.setAdapter(weatherActivity.adapter);
				}
				else {
					weatherActivity.adapter.notifyDataSetChanged();
				}
				break;
			case WHAT_CITY_LIST_ERROR:
				weatherActivity.listView.onRefreshComplete();
				// The loader put the City list in msg.obj on failure. Rows are rebuilt with names
				// only, so each one shows the loading text instead of stale weather.
				List<City> cities = (List<City>) msg.obj;
				List<DatBriefWeather> datBriefWeathers = new ArrayList<DatBriefWeather>();
				for (int i = 0; i < cities.size(); i ++) {
					City city = (City) cities.get(i);
					String cityId = city.getCityId(),
							cityName = city.getCityName();
					DatBriefWeather dbw = new DatBriefWeather();
					dbw.setBaseInfo(cityId, cityName);
					datBriefWeathers.add(dbw);
				}
				weatherActivity.weathers.clear();
				weatherActivity.weathers.addAll(datBriefWeathers);
				if(weatherActivity.adapter == null) {
					weatherActivity.adapter = weatherActivity.new CityListAdapter(weatherActivity);
					weatherActivity.listView.setAdapter(weatherActivity.adapter);
				}
				else {
					weatherActivity.adapter.notifyDataSetChanged();
				}
				WarningDialog.showToastFromApp(msg.getData().getString(KEY_REASON));
				break;
			default:
				break;
			}
		}  
    }

    /**
     * Renders the outer weathers list directly; adding or removing rows only needs a call to
     * notifyDataSetChanged.
     */
    private class CityListAdapter extends BaseAdapter {
		private Activity activity;

		/**
		 * 根据传入的参数activity进行初始化
		 * @param act
		 */
		public CityListAdapter(Activity act){
			this.activity = act;
		}
		@Override
		public int getCount() {
			return weathers == null ? 0 : weathers.size();
		}

		@Override
		public Object getItem(int position) {
			return weathers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses rows through a CityViewHolder stored as the view's tag. Styling is
				// applied only when a row is first inflated.
				CityViewHolder city_view = null;

				if (convertView == null) {
					//初始化ViewHolder
					city_view = new CityViewHolder();
					convertView = activity.getLayoutInflater().inflate(
									R.layout.listview_weather_citylist, null);
					city_view.tv_city = (TextView) convertView
							.findViewById(R.id.tv_city);
					city_view.iv_weather = (ImageView) convertView
							.findViewById(R.id.iv_weather);
					city_view.tv_temp = (TextView) convertView
							.findViewById(R.id.tv_temp);
					
					city_view.ll_weather = convertView.findViewById(R.id.ll_weather);
					// The base color is read when the row is inflated, so a recycled row keeps the
					// color it was created with.
					GradientDrawable drawableShape = UiStyleUtils.createFilledRoundDrawable(UiStyleUtils.getCurrentBaseColor(WeatherActivity.this), new float[]{UiStyleUtils.dpToPixel(WeatherActivity.this, 5.0f)});
					ApiUtil.setViewBackground(city_view.ll_weather, drawableShape);
					
					boolean isHigh = UiStyleUtils.isHighDensity(WeatherActivity.this);
					city_view.tv_city.setTextSize(isHigh ? 14 : 16);
					city_view.tv_temp.setTextSize(isHigh ? 14 : 16);
					ApiUtil.setViewBackground(convertView, UiStyleUtils.createRoundStateDrawable(0xffffff, 0x33ffffff, null, android.R.attr.state_pressed));
					
					//缓存起来
					convertView.setTag(city_view);
				} else {
					city_view = (CityViewHolder) convertView.getTag();
				}
				
				
				final DatBriefWeather dw = weathers.get(position);
				String cityName = dw.getCity();
				// A null or empty name shows the loading text.
				city_view.tv_city.setText(cityName == null || cityName.equals("") ? "加载中" : cityName);
				
				int tempLow = dw.getTemplow();
				int tempHigh = dw.getTemphigh();
				String img = dw.getImg();
				
				// An empty icon code means no brief weather has arrived yet for this row (for
				// example, a placeholder row), so the row shows only the loading text.
				if (!TextUtils.isEmpty(img)) {
					Bitmap weatherImg = null;
					try {
						//根据当前时间判断白天黑夜
						String timeString = DateUtil.newChinaDateFormat("HH:mm").format(new Date());
						boolean isNestTime = false;
						if(timeString.compareTo("18:00") <= 0
								&& timeString.compareTo("06:00") >= 0){
							isNestTime = false;
						}else{
							isNestTime = true;
						}
						//图标路径
						
						int ig = Integer.parseInt(img);
						if(ig<10)
							img = "0" + img;

						if (isNestTime) {
								weatherImg = UiStyleUtils.loadAssetBitmap("night/n" + img + ".png");
						} else {
								weatherImg = UiStyleUtils.loadAssetBitmap("day/d" + img + ".png");
						}
						// Visibility is restored only after the path is built. If parsing fails, a
						// recycled row keeps its previous visibility and its icon is cleared.
						city_view.iv_weather.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					city_view.iv_weather.setImageBitmap(weatherImg);
						
					city_view.tv_temp.setText(tempLow + "~" + tempHigh + "°");
				} else {
					//涉及拿不到图片时,就显示加载中
					city_view.iv_weather.setVisibility(View.GONE);
					city_view.tv_temp.setText("加载中");
				}
				
				return convertView;
		}

		
	}
    
    /**
     * Holds the views that getView looks up once per inflated row.
     */
    private static class CityViewHolder {
		TextView tv_city;
		ImageView iv_weather;
		TextView tv_temp;
		View ll_weather, rootView;
	}
	
    /**
     * Two pages of day views. Page 0 binds days 0 to 2 into three MyDayViews, and page 1 binds
     * days 3 and 4. Each day view opens a popup with that day's forecast when tapped.
     */
    public class AdapterVPFiveDay extends PagerAdapter {
		private DatWeather weather;
		private MyDayView[] myDayViews;
		private int[] dayIds = {R.id.myday1, R.id.myday2, R.id.myday3};
		
		public AdapterVPFiveDay(DatWeather weather){
			super();
			this.weather = weather;
			// Five slots, one per forecast day, filled when each page is created.
			this.myDayViews = new MyDayView[5];
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			if (position == 0) {
				v = getLayoutInflater().inflate(R.layout.viewpager_weather_dayview, null);
				for (int i = 0; i < dayIds.length; i ++) {
					myDayViews[i] = (MyDayView) v.findViewById(dayIds[i]);
					//bind MyDayView
					myDayViews[i].bindDay(weather, i);
					
					
					// Alternates the background by day index: even days get 0x11ffffff, odd days
					// 0x22ffffff.
					myDayViews[i].setBackgroundColor(i % 2 == 0 ? 0x11ffffff : 0x22ffffff);
					
					final int index = i;
					myDayViews[i].setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View view) {
							String nameValue = null;
							// Index 0 and 1 get the today and tomorrow labels. Later days use the
							// week name with "星期" shortened to "周" and "天" changed to "日".
							String weekCn = weather.getWeeks()[index].replace("星期", "周").replace("天", "日");
							
							String[] dailyWeathers = weather.getWeathersDaily();
							Integer[] highTemps = weather.getHighTemps();
							Integer[] lowTemps = weather.getLowTemps();
							String[] windDirections = weather.getWinDirDaily();
							String[] windPowers = weather.getWinPowerDaily();
							if (index == 0) {
								nameValue = "今天" + weather.getCity() + "天气";
							} else if (index == 1) {
								nameValue = "明天" + weather.getCity() + "天气";
							} else {
								nameValue = weekCn + weather.getCity() + "天气";
							}
							String detail = dailyWeathers[index] + "，" + lowTemps[index] + "℃～" + highTemps[index] + "℃，" + windDirections[index] + "，" + windPowers[index];
							TipPopup.show(WeatherActivity.this, UiStyleUtils.getCurrentBaseColor(WeatherActivity.this), view, nameValue, detail, -1);
						}
					});
				}
			} else {
				v = getLayoutInflater().inflate(R.layout.viewpager_weather_dayview_other, null);
				for (int i = 3; i < 5; i ++) {
					// Days 3 and 4 reuse the first two view ids on the second layout: 3 % 3 = 0
					// and 4 % 3 = 1.
					myDayViews[i] = (MyDayView) v.findViewById(dayIds[i % dayIds.length]);
					myDayViews[i].bindDay(weather, i);
					
					myDayViews[i].setBackgroundColor(i % 2 == 0 ? 0x11ffffff : 0x22ffffff);
					final int index = i;
					myDayViews[i].setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View view) {
							String nameValue = null;
							nameValue = weather.getWeeks()[index].replace("星期", "周").replace("天", "日") + weather.getCity() + "天气";
							
							String[] dailyWeathers = weather.getWeathersDaily();
							Integer[] highTemps = weather.getHighTemps();
							Integer[] lowTemps = weather.getLowTemps();
							String[] windDirections = weather.getWinDirDaily();
							String[] windPowers = weather.getWinPowerDaily();
							
							String detail = dailyWeathers[index] + "，" + lowTemps[index] + "℃～" + highTemps[index] + "℃，" + windDirections[index] + "，" + windPowers[index];
							TipPopup.show(WeatherActivity.this, UiStyleUtils.getCurrentBaseColor(WeatherActivity.this), view, nameValue, detail, -1);
						}
					});

				}
			}
			// The page is inflated without a parent and attached here; destroyItem removes the
			// same view.
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Always two pages, for days 0–2 and days 3–4.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
	}

	@Override
	public void onClick(View v) {
		// Ids 10 to 14 are the day views tagged by WHAT_WEATHER_LOADED, and their tag holds
		// name_value and detail. Every other view is matched by resource id below.
		if (v.getId() < 10 + tempViews.length && v.getId() >= 10) {
			Map<String, Object> tag = (Map<String, Object>) v.getTag();
			
			String nameValue = (String) tag.get("name_value"),
					detail = (String) tag.get("detail");
			TipPopup.show(this, UiStyleUtils.getCurrentBaseColor(this), v, nameValue, detail, -1);
		} else {
			switch (v.getId()) {
			case R.id.iv_left:	
				//退出
				onBackPressed();
				break;
			case R.id.iv_right: {
				if (slm.getStatus() == SlidingMenu.Status.Close) {
					slm.openRightMenu();
				} else {
					slm.closeMenu();
				}
				
				break;
			}
			case R.id.iv_share: {
				// Uses the cached share image if one exists; an empty path leaves the image path
				// unset.
				File cacheFile = FileStore.findCacheFile(this, "share_default_image");
				String path = "";
				if (cacheFile != null) {
					path = cacheFile.getAbsolutePath();
				}
				
				// Chooses the share link. When ENABLE_SHORT_URL is "1", the stored short URL is
				// used; otherwise, or when it is empty, SHARE_DEFAULT_URL is used. Example: with
				// "0", the link is SHARE_DEFAULT_URL.
				Map<String, Object> sysParams = FileStore.loadSysParams(this);
				String enable_short_url = (String) sysParams.get("ENABLE_SHORT_URL");
				if (TextUtils.isEmpty(enable_short_url)) {
					enable_short_url = "0";
				}
				String share_default_url = (String) sysParams.get("SHARE_DEFAULT_URL");
				if (TextUtils.isEmpty(share_default_url)) {
					share_default_url = "";
				}
				String titleUrl = null;
				if (enable_short_url.equals("1")) {
					titleUrl = AppPreferences.getInstance().getShortShareUrl();
				} else {
					titleUrl = share_default_url;
				}
				if (TextUtils.isEmpty(titleUrl)) {
				    titleUrl = share_default_url;
				}
				String inviteCode = AppPreferences.getInstance().getInviteCode();
			    // With an invite code, its placeholder is replaced in both the chosen link and the
			    // default link.
			    if (!TextUtils.isEmpty(inviteCode)) {
			    	titleUrl = titleUrl.replace("#inviteCode#", inviteCode);
			    	share_default_url = share_default_url.replace("#inviteCode#", inviteCode);
			    }
			    String sharedImgUrl = (String) sysParams.get("SHARE_DEFAULT_IMG");
			    
			    CharSequence appName = getString(R.string.app_name);
			    
			    ShareContent shareContent = new ShareContent();

			    shareContent.setTitle(getString(R.string.app_name) + "提醒您");
			    shareContent.setTitleUrl(titleUrl);
			    shareContent.setOriginTitleUrl(share_default_url);
				// Empty before the first successful load, because weather is still null.
				shareContent.setText(buildShareText(weather));
			    shareContent.setSite(getString(R.string.app_name));
			    shareContent.setSiteUrl(titleUrl);
			    if (TextUtils.isEmpty(path) == false) {
				    shareContent.setImagePath(path);
			    }
			    shareContent.setImageUrl(sharedImgUrl);
				
			    SharePopup popup = new SharePopup(this, 0, shareContent);
			    popup.showAt(v);
			    popup.setListener(new SharePopup.OnShareListener() {
			    	@Override
			    	public void onShareComplete(String platform, String message) {
			    		WarningDialog.showToastFromApp(getString(R.string.share_failure, message));
			    	}
			    	@Override
			    	public void onCancel() {
			    		WarningDialog.showToastFromApp(getString(R.string.share_success));
			    	}
			    	@Override
			    	public void onPlatformSelected(String platformId) {
			    	}
			    	@Override
			    	public void onShareFailed() {
			    		WarningDialog.showToastFromApp(getString(R.string.share_cancel));
			    	}
			    });
				break;
			}
			case R.id.ll_add:
				// Passes the current cities as "added". Request code 1 is the one onActivityResult
				// checks.
				Intent i = new Intent(WeatherActivity.this, AddCityActivity.class);
				
				i.putExtra("added", (Serializable) cities);
				
				startActivityForResult(i, 1);
				this.overridePendingTransition(R.anim.filter_bottom_in, 0);
				break;
			// Before the first load the tag is null and the lookup throws; the catch turns the tap
			// into a no-op.
			case R.id.ll_currentWeather:
				try {

					@SuppressWarnings("unchecked")
					Map<String, String> tag = (Map<String, String>) v.getTag();
					String title = tag.get("title"),
							content = tag.get("content");
					TipPopup.show(this, UiStyleUtils.getCurrentBaseColor(this), v, title, content, -1);
				} catch (Exception e) {
					// the tag is only set once the weather has been loaded
				}
				break;
			default:
				break;
			}
		}
	}
}
