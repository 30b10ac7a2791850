/*
 * Lets the user choose which cities are tracked, showing the already-added cities, a grid of hot
 * cities and a search box with drop-down hints drawn from WeatherDatabase. Added cities arrive
 * through the "added" extra. Each add or remove flips the city's added flag in the database and
 * refreshes both grids so their marks agree. Typing two or more characters runs CityFilter on a
 * worker thread, which refills hintNames; the search button resolves the typed name through
 * cityIdByName. On back, the added list is returned only when its string form has changed.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.WeatherDatabase;
import com.obvetro.mythcall.models.City;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 
 * @description：添加城市
 */
public class AddCityActivity extends BaseActivity implements OnClickListener {
	private AutoCompleteTextView searchInput;
	private List<City> addedCities;
	private List<City> hotCities;
	private String[] hotCityNames;
	private AddedCityAdapter addedCityAdapter;
	private HotCityAdapter hotCityAdapter;
	/**
	 * String form of addedCities right after the extra is loaded. onBackPressed compares against
	 * it to decide whether to set a result.
	 */
	private String initialAddedText;
	/**
	 * Drop-down hint texts. They start as every city name from the database, are later replaced by
	 * each filter result, and are read by HintAdapter and its row click handler.
	 */
	private List<String> hintNames;
	private GridView addedCityGrid;
	private GridView hotCityGrid;
	/**
	 * Maps a city's short name, the part after the last dot, to its id. When two cities share a
	 * short name, the later one in the load order wins.
	 */
	private Map<String, String> cityIdByName;
	private City selectedCity;
	private HintAdapter hintAdapter;
	/**
	 * Set on the UI thread when a hint is picked and read on the filter thread. It makes the next
	 * filter pass return null, so the text written by the pick does not replace the hints.
	 */
	private volatile boolean skipFilter;
	public AddCityActivity() {
		addedCities = new ArrayList<City>();
		hotCities = new ArrayList<City>();
		cityIdByName = new HashMap<String, String>();
		hintNames = new ArrayList<String>();
	}

	/**
	 * Hot-city grid cells use the same cell layout as the added grid, with a check mark visible
	 * only for cities already added.
	 */
	private class HotCityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (hotCities == null)
				return 0;
			return hotCities.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			AddedCityViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.gridview_addcity_addedcity, parent, false);
				holder = new AddedCityViewHolder();
				holder.cityText = (TextView) view.findViewById(R.id.tv_city);
				holder.deleteButton = (TextView) view
						.findViewById(R.id.tv_delete);

				holder.itemLayout = (RelativeLayout) view
						.findViewById(R.id.rl_addedCity);

				GradientDrawable shape = UiStyleUtils
						.createFilledRoundDrawable(
								UiStyleUtils.getCurrentBaseColor(AddCityActivity.this),
								new float[] { UiStyleUtils.dpToPixel(
										AddCityActivity.this, 5) });
				ApiUtil.setViewBackground(holder.itemLayout, shape);
				ColorStateList cln = UiStyleUtils.createPressedColorList(
						Color.WHITE, 0x00FFFFFF);
				holder.deleteButton.setText("√");
				holder.deleteButton.setTextColor(cln);
				boolean smallText = UiStyleUtils
						.isHighDensity(AddCityActivity.this);
				holder.cityText.setTextSize(smallText ? 14 : 16);
				view.setTag(holder);
			} else {
				holder = (AddedCityViewHolder) view.getTag();
			}
			City city = hotCities.get(position);
			if (city.isAdded()) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			holder.cityText.setText("" + city.getCityName());
			return view;
		}
	}

	/**
	 * Added-city grid cells carry a × mark; tapping a cell removes that city through the grid's
	 * item listener.
	 */
	private class AddedCityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (addedCities == null)
				return 0;
			return addedCities.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			AddedCityViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.gridview_addcity_addedcity, parent, false);
				holder = new AddedCityViewHolder();
				holder.cityText = (TextView) view.findViewById(R.id.tv_city);
				holder.deleteButton = (TextView) view
						.findViewById(R.id.tv_delete);

				holder.itemLayout = (RelativeLayout) view
						.findViewById(R.id.rl_addedCity);

				GradientDrawable shape = UiStyleUtils
						.createFilledRoundDrawable(
								(UiStyleUtils.getCurrentBaseColor(AddCityActivity.this)),
								new float[] { UiStyleUtils.dpToPixel(
										AddCityActivity.this, 5) });
				ApiUtil.setViewBackground(holder.itemLayout, shape);
				ColorStateList cln = UiStyleUtils.createPressedColorList(
						Color.WHITE, 0x00FFFFFF);
				holder.deleteButton.setText("×");
				holder.deleteButton.setTextColor(cln);
				boolean smallText = UiStyleUtils
						.isHighDensity(AddCityActivity.this);
				holder.cityText.setTextSize(smallText ? 14 : 16);
				view.setTag(holder);
			} else {
				holder = (AddedCityViewHolder) view.getTag();
			}
			holder.cityText.setText("" + addedCities.get(position).getCityName());
			// The cell whose name equals this literal hides its × mark; every other added city
			// shows it.
			if("如东".equals(addedCities.get(position).getCityName())){
				holder.deleteButton.setVisibility(View.GONE);
				
			}else{
				holder.deleteButton.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	private class AddedCityViewHolder {
		RelativeLayout itemLayout;
		TextView cityText;
		TextView deleteButton;
	}

	/**
	 * Drop-down adapter for the search box, backed by hintNames and filtered by CityFilter. Each
	 * row sets its own click listener that writes the hint into the box.
	 */
	private class HintAdapter extends BaseAdapter implements Filterable {
		private CityFilter cityFilter;

		private class HintViewHolder {
			private TextView cityText;
		}

		@Override
		public Filter getFilter() {
			if (cityFilter == null) {
				cityFilter = new CityFilter();
			}
			return cityFilter;
		}

		@Override
		public int getCount() {
			return hintNames.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			HintViewHolder holder = null;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.listview_addcity_autohint, parent, false);
				holder = new HintViewHolder();
				holder.cityText = (TextView) view.findViewById(R.id.tv_city);
				view.setTag(holder);
				ColorStateList cln = UiStyleUtils.createPressedColorList(
						Color.BLACK, 0x00FFFFFF);
				holder.cityText.setTextColor(cln);
				boolean smallText = UiStyleUtils
						.isHighDensity(AddCityActivity.this);
				holder.cityText.setTextSize(smallText ? 14 : 16);
			} else {
				holder = (HintViewHolder) view.getTag();
			}

			holder.cityText.setText(hintNames.get(position));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting the text would start another filter pass, and skipFilter makes that
					// pass leave the list as it is. For example, picking "A.B" puts that string in
					// the box with the cursor at its end.
					String city = hintNames.get(position);
					skipFilter = true;
					searchInput.setText(city);
					searchInput.setSelection(city.length());
				}
			});
			return view;
		}
	}

	private class CityFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence str) {
			FilterResults results = new FilterResults();

			// 查找数据库
			SQLiteDatabase db = new WeatherDatabase(AddCityActivity.this).getDatabase();
			// 模糊匹配名称查找省份
			Cursor provinces = db.rawQuery(
					"select * from provinces where name like ?",
					new String[] { "%" + str + "%" });

			if (provinces != null && provinces.getCount() > 0) {
				ArrayList<String> hintNames = new ArrayList<String>();
				while (provinces.moveToNext()) {
					String provinceName = provinces
							.getString(provinces.getColumnIndex("name"));// 省
					String provinceId = provinces.getString(provinces
							.getColumnIndex("_id"));

					// 查找市
					Cursor citys = db.rawQuery(
							"select * from citys where province_id = ?",
							new String[] { provinceId });
					if (citys != null && citys.getCount() > 0) {
						while (citys.moveToNext()) {
							String city = citys.getString(citys
									.getColumnIndex("name"));
							// A city whose name already contains the province name is listed
							// alone. Otherwise it is shown as province.city; for example, province
							// A with city B gives "A.B".
							String hintString = "";
							if (city.contains(provinceName)) {
								hintString = city;
							} else {
								hintString = provinceName + "." + city;
							}

							hintNames.add(hintString);
						}
					}

					if (citys != null) {
						citys.close();
					}
				}
				provinces.close();
				db.close();
				results.count = hintNames.size();
				results.values = hintNames;
				// After a hint pick the computed list is dropped and skipFilter is reset, so
				// exactly one pass is skipped.
				if (skipFilter) {
					skipFilter = false;
					return null;
				}
				return results;
			}
			if (provinces != null) {
				provinces.close();
			}

			// 模糊匹配名称查找市
			Cursor citys = db.rawQuery("select * from citys where name like ?",
					new String[] { "%" + str + "%" });

			if (citys != null && citys.getCount() > 0) {
				ArrayList<String> hintNames = new ArrayList<String>();
				while (citys.moveToNext()) {
					String province_id = citys.getString(citys
							.getColumnIndex("province_id"));// 省id
					String cityname = citys.getString(citys
							.getColumnIndex("name"));

					// 查找省
					Cursor province = db.rawQuery(
							"select * from provinces where _id = ?",
							new String[] { province_id });
					if (province != null && province.getCount() > 0) {
						while (province.moveToNext()) {
							String provincename = province.getString(province
									.getColumnIndex("name"));// 省
							String cityName = "";
							if (cityname.contains(provincename)) {
								cityName = cityname;
							} else {
								cityName = provincename + "." + cityname;
							}
							hintNames.add(cityName);
						}
						province.close();
					} else {
						if (province != null) {
							province.close();
						}
						hintNames.add(cityname);
					}
				}
				citys.close();
				db.close();
				results.count = hintNames.size();
				results.values = hintNames;
				if (skipFilter) {
					skipFilter = false;
					return null;
				}
				return results;
			}
			if (citys != null) {
				citys.close();
			}

			db.close();
			if (skipFilter) {
				skipFilter = false;
			}
			return null;
		}

		@Override
		protected void publishResults(CharSequence charSequence,
				FilterResults filterResults) {
			// Null results from skipped or empty passes are ignored. The list is refilled in place
			// because the adapter reads this same field.
			if (filterResults != null) {
				@SuppressWarnings("unchecked")
				List<String> cityHints = (List<String>) filterResults.values;
				if (cityHints != null) {
					if (hintNames == null) {
						hintNames = new ArrayList<String>();
					} else {
						hintNames.clear();
					}
					hintNames.addAll(cityHints);
					if (hintAdapter != null)
						hintAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcity);
		UiStyleUtils.setTransparentStatusBar(AddCityActivity.this, true);
		// With the feature on, the root is padded by the status bar height so content starts below
		// the transparent bar.
		if(UiStyleUtils.isFeatureEnabled()){
			LinearLayout llParent = (LinearLayout) findViewById(R.id.ll_parent);
			llParent.setPadding(0, UiStyleUtils.getStatusBarHeight(this), 0, 0);
		}

		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		iv_back.setImageDrawable(UiStyleUtils.createIconSelector(this,
				Color.BLACK, Color.TRANSPARENT, R.drawable.earncallfare_title_back_normal));
		
		// AutoCompleteTextView
		searchInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
		//边框颜色
		int inputStrokeColor = 0xFFBAB8BA;
		//圆角dp
		int inputRoundRadius = 5;
		GradientDrawable inputBackground = UiStyleUtils.createWhiteRoundRectStroke(inputStrokeColor, UiStyleUtils.dpToPixel(this, inputRoundRadius), 1);
		ApiUtil.setViewBackground(searchInput, inputBackground);
		searchInput.setThreshold(2);// 关键字至少两个字符检索
		searchInput.setDropDownAnchor(R.id.autoCompleteTextView);
		searchInput.setDropDownVerticalOffset(UiStyleUtils.dpToPixel(this, 5));

		// Every city seeds the hints and the name-to-id map. A name like "A.B" is keyed by "B"
		// only.
		List<City> cities = new WeatherDatabase(this).getAllCities();
		if (cities != null) {
			for (int i = 0; i < cities.size(); i++) {
				City city = cities.get(i);
				String cityName = city.getCityName();
				hintNames.add(cityName);
				String shortName = cityName;
				if (shortName.contains(".")) {
					shortName = shortName.split("\\.")[shortName.split("\\.").length - 1];
				}
				cityIdByName.put(shortName, city.getCityId());
			}
		}
		hintAdapter = new HintAdapter();
		searchInput.setAdapter(hintAdapter);

		// 搜索按钮
		TextView searchButton = (TextView) findViewById(R.id.tv_search);
		int searchStrokeColor = UiStyleUtils
				.getCurrentBaseColor(this);
		ApiUtil.setViewBackground(searchButton, UiStyleUtils
				.createRoundStateDrawable(
						searchStrokeColor,
						UiStyleUtils.withTranslucentAlpha(searchStrokeColor),
						new float[] { UiStyleUtils.dpToPixel(this, 5) },
						android.R.attr.state_pressed));
		searchButton.setOnClickListener(this);
		// 已经添加
		TextView addedTitle = (TextView) findViewById(R.id.tv_addedTitle);

		addedCityGrid = (GridView) findViewById(R.id.gv_addedCity);
		addedCityGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						removeCity(addedCities.get(position));
					}
				});

		// 热门城市
		TextView hotTitle = (TextView) findViewById(R.id.tv_hotTitle);
		hotCityGrid = (GridView) findViewById(R.id.gv_hotCity);
		hotCityNames = getResources().getStringArray(R.array.hotcitys_strs);
		hotCityAdapter = new HotCityAdapter();
		hotCityGrid.setAdapter(hotCityAdapter);
		// Hot cities load asynchronously from the resource names. The grid starts empty, which is
		// why the click handler checks the index against the current size.
		loadHotCities(hotCityNames);
		hotCityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (hotCities != null && position < hotCities.size()) {
							City city = hotCities.get(position);
							// Taps on already-added hot cities are ignored. Other cities are
							// looked up by name, added, then marked in place.
							if (!city.isAdded()) {
								addCityByName(hotCities.get(position).getCityName());
								city.setAdded(true);
								hotCities.set(position, city);
								hotCityAdapter.notifyDataSetChanged();
							}
						}
					}
				});

		Intent intent = getIntent();

		// The caller must pass a List<City> as "added". Its string form becomes the baseline for
		// the change check on back.
		Serializable added = intent.getSerializableExtra("added");
		addedCities.addAll((List<City>) added);
		initialAddedText = addedCities.toString();

		addedCityAdapter = new AddedCityAdapter();
		addedCityGrid.setAdapter(addedCityAdapter);

		boolean smallText = UiStyleUtils.isHighDensity(this);
		searchInput.setTextSize(smallText ? 14 : 16);
		searchButton.setTextSize(smallText ? 14 : 16);
		addedTitle.setTextSize(smallText ? 14 : 16);
		hotTitle.setTextSize(smallText ? 14 : 16);
	}

	/**
	 * 响应onBackPressed，如果已添加城市有变化则setResult
	 */
	@Override
	public void onBackPressed() {
		// Result code 1 with the whole list under "data" is set only when the list changed;
		// otherwise the caller gets no result.
		if (!addedCities.toString().equals(initialAddedText))
			setResult(1, getIntent().putExtra("data", (Serializable) addedCities));
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_search:
			String keyword = searchInput.getText().toString();
			if (("").equals(keyword))
				return;
			// 如果输入的是省.市的格式，取最后一个.后的内容
			if (keyword.contains(".")) {
				keyword = keyword.split("\\.")[keyword.split("\\.").length - 1];
			}
			// Only names present in cityIdByName are added, and the box is cleared only then. The
			// new City carries the short name; for example, "A.B" looks up and stores "B".
			if (cityIdByName.get(keyword) != null) {
				City c = new City();
				c.setCityId(cityIdByName.get(keyword));
				c.setCityName(keyword);
				addCity(c);
				searchInput.setText("");
			}
			break;
		}
	}

	/**
	 * Ignores null and any city already in the list by equals. Otherwise it sets the database flag
	 * to "1", appends the city and checks the first hot city with the same name.
	 */
	private void addCity(City canditateCity) {
		if (canditateCity == null)
			return;
		if (addedCities.contains(canditateCity))
			return;

		new WeatherDatabase(AddCityActivity.this).setCityAdded(
						canditateCity.getCityId(), "1");
		canditateCity.setAdded(true);
		addedCities.add(canditateCity);
		addedCityAdapter.notifyDataSetChanged();

		String cityName = canditateCity.getCityName();
		
		for (int i = 0; i < hotCities.size(); i++) {
			City c = hotCities.get(i);
			if (c.getCityName().equals(cityName)) {
				c.setAdded(true);
				hotCityAdapter.notifyDataSetChanged();
				break;
				
			}
		}
	}

	/**
	 * 根据名称来添加城市，因为具有唯一性
	 * @param cityName
	 */
	private void addCityByName(String cityName) {
		// A name the database cannot resolve shows a failure toast, and addCity then returns on
		// the null city. Any exception is swallowed, leaving the lists unchanged.
		try {
			City c = new WeatherDatabase(AddCityActivity.this).findCityByName(cityName);
			if(c == null) {
				WarningDialog.showToastFromApp("添加失败");
			}
			addCity(c);
		} catch(Exception e) {
			
		}
		
	}
	/**
	 * Clears the database flag to "0" and drops the city. A hot city with the same id is replaced
	 * in place by the removed object, now marked not added, so its check mark goes away.
	 */
	private void removeCity(City city) {
		if (city == null) {
			return;
		}
		if (addedCities.contains(city)) {
			new WeatherDatabase(AddCityActivity.this).setCityAdded(
					city.getCityId(), "0");
			addedCities.remove(city);
			
			int index = -1;
			for(int i = 0; i < hotCities.size(); i++) {
				City c = hotCities.get(i);
				if(c.getCityId().equals(city.getCityId())) {
					index = i;
					break;
				}
			}
			if(index >= 0) {
				city.setAdded(false);
				hotCities.set(index, city);
				hotCityAdapter.notifyDataSetChanged();
			}
			addedCityAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads the added list from the database, keeping only the part after the last dot of each
	 * name. An empty or null load returns null, which leaves the current list untouched.
	 */
	void loadAddedCities() {
		new AsyncTask<Void, Void, List<City>>() {
			@Override
			protected void onPostExecute(List<City> result) {
				super.onPostExecute(result);
				if (result != null) {
					addedCities.clear();
					addedCities.addAll(result);
					addedCityAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected List<City> doInBackground(Void... params) {
				List<City> cities = new WeatherDatabase(AddCityActivity.this)
						.getAddedCities();
				if (cities != null && cities.size() > 0) {
					
					for(int i = 0; i < cities.size(); i++) {
						City city = cities.get(i);
						String cityName = city.getCityName();
						if(cityName != null) {
							if(cityName.contains(".")) {
								city.setCityName(cityName.split("\\.")[cityName.split("\\.").length - 1]);
							} else {
								city.setCityName(cityName);
							}
						}
					}
					
				} else {
					return null;
				}
				return cities;
			}
		}.execute();
	}

	/**
	 * Looks up each name on a new cached thread pool. Names the database cannot find are skipped,
	 * so positions in hotCities need not match the resource array.
	 */
	private void loadHotCities(final String[] names) {
		if (names == null)
			return;
		new AsyncTask<Void, Void, List<City>>() {
			@Override
			protected void onPostExecute(List<City> result) {
				hotCities.clear();
				hotCities.addAll(result);
				if (hotCityAdapter != null) {
					hotCityAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected List<City> doInBackground(Void... params) {
				List<City> result = new ArrayList<City>();
				for (int i = 0; i < names.length; i++) {
					City c = new WeatherDatabase(AddCityActivity.this)
							.findCityByName(names[i]);
					if (c != null) {
						result.add(c);
					}
				}
				return result;
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	public interface CityListCallback {
		void onCitiesLoaded(List<City> cities);
	}
}
