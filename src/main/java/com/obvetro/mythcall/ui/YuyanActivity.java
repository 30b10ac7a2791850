/*
 * Shows the app's selectable languages in a list and puts a check on the one saved under the
 * "Language" preference. Tapping a row saves that language's string, returns its display name in
 * the result intent, sends an explicit broadcast to YuyanChangeReceiver and closes the screen. The
 * adapter turns the saved string into a row index when it is built, and each row's click handler
 * turns the row back into a string. List position, LANGUAGE_NAMES index and LANGUAGE_INDEX_MAP
 * index are parallel, so position i always means constant i.
 */
package com.obvetro.mythcall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.YuyanChangeReceiver;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class YuyanActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Key of the result extra that carries the chosen language's display name back to the caller.
	 */
	public static final String EXTRA_LANGUAGE_NAME = "yuyan";

	/**
	 * Constants 0 to 16 equal the list positions, and 0 means follow the system locale.
	 */
	public static final int LANGUAGE_SYSTEM = 0;
	public static final int LANGUAGE_SIMPLE_CHINESE = 1;
	public static final int LANGUAGE_TRADITIONAL_CHINESE = 2;
	public static final int LANGUAGE_ENGLISH = 3;
	public static final int LANGUAGE_JAPANESE = 4;
	public static final int LANGUAGE_KOREAN = 5;
	public static final int LANGUAGE_HINDI = 6;
	public static final int LANGUAGE_FRENCH = 7;
	public static final int LANGUAGE_THAI = 8;
	public static final int LANGUAGE_SPANISH = 9;
	public static final int LANGUAGE_GERMAN = 10;
	public static final int LANGUAGE_ITALIAN = 11;
	public static final int LANGUAGE_VIETNAMESE = 12;
	public static final int LANGUAGE_DANISH = 13;
	public static final int LANGUAGE_FINNISH = 14;
	public static final int LANGUAGE_URDU = 15;
	public static final int LANGUAGE_ARABIC = 16;

	/**
	 * Display names by position. Slot 0 is empty because row 0 shows the system_language string
	 * instead. The array length, 17, also sets the row count.
	 */
	public static final String[] LANGUAGE_NAMES = new String[] { "",
			"简体中文", "繁體中文", "English", "日本語", "한국어", "हिन्दी", "Le français", "ไทย",
			"Español", "Deutsche", "italiano", "Người việt nam", "dansk",
			"suomalainen", "اردو", "عربى" };

	/**
	 * Maps a list position to a language constant. It is the identity: position i holds constant
	 * i. A new language must be appended here, to LANGUAGE_NAMES and to the constants in the same
	 * order, and its preference string must be added to both the constructor and the click switch.
	 */
	public static final int[] LANGUAGE_INDEX_MAP = new int[] {
			LANGUAGE_SYSTEM, LANGUAGE_SIMPLE_CHINESE,
			LANGUAGE_TRADITIONAL_CHINESE, LANGUAGE_ENGLISH, LANGUAGE_JAPANESE,
			LANGUAGE_KOREAN, LANGUAGE_HINDI, LANGUAGE_FRENCH, LANGUAGE_THAI,
			LANGUAGE_SPANISH, LANGUAGE_GERMAN, LANGUAGE_ITALIAN,
			LANGUAGE_VIETNAMESE, LANGUAGE_DANISH, LANGUAGE_FINNISH,
			LANGUAGE_URDU, LANGUAGE_ARABIC };

	@Override
	public void onClick(View v) {
		// onCreate registers this listener only on the back area, so any other id falls through to
		// the empty default.
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yuyan);

		RelativeLayout rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);

		boolean isTintStatusBar = UiStyleUtils.setStatusBarColor(this,
				ApiUtil.getAppColor(R.color.status_bg));

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl_title.getLayoutParams();

		// The boolean returned by setStatusBarColor sets the title row height: 35dp when it
		// returns true, 50dp when it returns false. The params are changed in place during
		// onCreate, before the first layout pass, so they take effect without an explicit
		// relayout.
		if (isTintStatusBar) {
			lp.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			lp.height = UiStyleUtils.dpToPixel(this, 50);
		}

		ll_back.setOnClickListener(this);

		UiStyleUtils.applyTitleBarStyle(this, rl_title, tv_title, null, ivBack);

		// The adapter reads the saved language only once, in its constructor.
		LanguageAdapter adapter = new LanguageAdapter();
		ListView listView = (ListView) findViewById(R.id.lv);
		listView.setAdapter(adapter);
	}

	/**
	 * Cached in each row view's tag so that recycled rows skip the findViewById calls.
	 */
	private class LanguageViewHolder {
		private TextView label;
		private ImageView checkIcon;
	}

	private class LanguageAdapter extends BaseAdapter {
		// 当前选中的语言
		private int selectedIndex;
		/**
		 * Tinted once with the current base color and shared by every row's check icon.
		 */
		private Bitmap checkBitmap;

		public LanguageAdapter() {
			checkBitmap = UiStyleUtils.tintResourceBitmap(YuyanActivity.this,
					R.drawable.setskin_ok,
					UiStyleUtils.getCurrentBaseColor(YuyanActivity.this));

			// Turns the saved string into a row by exact, case-sensitive comparison with the
			// strings the click switch writes. For example, "JAPANESE" gives 4. Any other value,
			// including "System_Language", gives 0. Because equals is called on the result
			// directly, this relies on getStringWithDefault not returning null.
			String language = AppPreferences.getInstance().getStringWithDefault(
					"Language");
			if (language.equals("Simple_Chinese")) {
				selectedIndex = 1;
			} else if (language.equals("Tradition_Chinese")) {
				selectedIndex = 2;
			} else if (language.equals("English")) {
				selectedIndex = 3;
			} else if (language.equals("JAPANESE")) {
				selectedIndex = 4;
			} else if (language.equals("KOREAN")) {
				selectedIndex = 5;
			} else if (language.equals("HINDI")) {
				selectedIndex = 6;
			} else if (language.equals("FRENCH")) {
				selectedIndex = 7;
			} else if (language.equals("THAI")) {
				selectedIndex = 8;
			} else if (language.equals("Spanish")) {
				selectedIndex = 9;
			} else if (language.equals("German")) {
				selectedIndex = 10;
			} else if (language.equals("Italian")) {
				selectedIndex = 11;
			} else if (language.equals("Vietnamese")) {
				selectedIndex = 12;
			} else if (language.equals("dansk")) {
				selectedIndex = 13;
			} else if (language.equals("Finnish")) {
				selectedIndex = 14;
			} else if (language.equals("Urdu")) {
				selectedIndex = 15;
			} else if (language.equals("Arabic")) {
				selectedIndex = 16;
			} else {
				selectedIndex = 0;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// A new holder is built on every call, but it is kept only when a view is inflated; a
			// recycled view replaces it with its tag. Text size and bitmap are the same for every
			// row, so they are set only at inflation.
			LanguageViewHolder holder = new LanguageViewHolder();
			View view = convertView;
			if (convertView == null) {
				view = View.inflate(YuyanActivity.this,
						R.layout.listview_yuyan, null);

				holder.label = (TextView) view.findViewById(R.id.tv_yuyan);
				holder.checkIcon = (ImageView) view
						.findViewById(R.id.iv_selected);

				boolean isHighDensity = UiStyleUtils.isHighDensity(YuyanActivity.this);
				// setTextSize(float) uses sp units, so text is 15sp on high-density screens and
				// 18sp elsewhere.
				holder.label.setTextSize(isHighDensity ? 15 : 18);
				holder.checkIcon
						.setImageBitmap(checkBitmap);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (LanguageViewHolder) view.getTag();
			}

			// The listener is rebuilt on each bind so that it captures this row's position. A
			// recycled view would otherwise act for the row it showed before.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 设置缓存的语言值
					switch (LANGUAGE_INDEX_MAP[position]) {
					// Each case sets the check index and writes the string that the constructor
					// reads back, so the two string lists must stay identical. For example,
					// position 7 writes "FRENCH".
					case LANGUAGE_SYSTEM:
						selectedIndex = LANGUAGE_SYSTEM;
						AppPreferences.getInstance().setString("Language",
								"System_Language");
						break;
					case LANGUAGE_SIMPLE_CHINESE:
						selectedIndex = LANGUAGE_SIMPLE_CHINESE;

						AppPreferences.getInstance().setString("Language",
								"Simple_Chinese");
						break;

					case LANGUAGE_TRADITIONAL_CHINESE:
						selectedIndex = LANGUAGE_TRADITIONAL_CHINESE;
						AppPreferences.getInstance().setString("Language",
								"Tradition_Chinese");
						break;

					case LANGUAGE_ENGLISH:
						selectedIndex = LANGUAGE_ENGLISH;
						AppPreferences.getInstance().setString("Language",
								"English");
						break;

					case LANGUAGE_JAPANESE:
						selectedIndex = LANGUAGE_JAPANESE;
						AppPreferences.getInstance().setString("Language",
								"JAPANESE");
						break;

					case LANGUAGE_KOREAN:
						selectedIndex = LANGUAGE_KOREAN;
						AppPreferences.getInstance().setString("Language",
								"KOREAN");
						break;

					case LANGUAGE_HINDI:
						selectedIndex = LANGUAGE_HINDI;
						AppPreferences.getInstance().setString("Language",
								"HINDI");
						break;

					case LANGUAGE_FRENCH:
						selectedIndex = LANGUAGE_FRENCH;
						AppPreferences.getInstance().setString("Language",
								"FRENCH");
						break;

					case LANGUAGE_THAI:
						selectedIndex = LANGUAGE_THAI;
						AppPreferences.getInstance().setString("Language",
								"THAI");
						break;

					case LANGUAGE_SPANISH:
						selectedIndex = LANGUAGE_SPANISH;
						AppPreferences.getInstance().setString("Language",
								"Spanish");
						break;

					case LANGUAGE_GERMAN:
						selectedIndex = LANGUAGE_GERMAN;
						AppPreferences.getInstance().setString("Language",
								"German");
						break;

					case LANGUAGE_ITALIAN:
						selectedIndex = LANGUAGE_ITALIAN;
						AppPreferences.getInstance().setString("Language",
								"Italian");
						break;

					case LANGUAGE_VIETNAMESE:
						selectedIndex = LANGUAGE_VIETNAMESE;
						AppPreferences.getInstance().setString("Language",
								"Vietnamese");
						break;

					case LANGUAGE_DANISH:
						selectedIndex = LANGUAGE_DANISH;
						AppPreferences.getInstance().setString("Language",
								"dansk");
						break;

					case LANGUAGE_FINNISH:
						selectedIndex = LANGUAGE_FINNISH;
						AppPreferences.getInstance().setString("Language",
								"Finnish");
						break;
					case LANGUAGE_URDU:
						selectedIndex = LANGUAGE_URDU;
						AppPreferences.getInstance().setString("Language",
								"Urdu");
						break;
					case LANGUAGE_ARABIC:
						selectedIndex = LANGUAGE_ARABIC;
						AppPreferences.getInstance().setString("Language",
								"Arabic");
						break;

					default:
						break;
					}

					// Redraws the rows so the check moves to the new row.
					notifyDataSetChanged();

					// The result reuses the intent that started this screen, so its existing
					// extras are returned too. Position 0 returns system_language in the system
					// locale; position 3, for example, returns "English".
					Intent intent = getIntent();
					intent.putExtra(
							EXTRA_LANGUAGE_NAME,
							position == LANGUAGE_SYSTEM ? UiStyleUtils
									.getStringInSystemLocale(YuyanActivity.this,
											R.string.system_language)
									: LANGUAGE_NAMES[position]);
					setResult(RESULT_OK, intent);

					// 发送广播 提示语言改变
					Intent languageChangeIntent = new Intent(
							YuyanChangeReceiver.ACTION_YUYAN_CHANGED);
					// Setting an explicit component delivers the broadcast only to
					// YuyanChangeReceiver in this package.
					languageChangeIntent.setComponent(new ComponentName(
							YuyanActivity.this.getPackageName(),
							YuyanChangeReceiver.class.getName()));
					YuyanActivity.this.sendBroadcast(languageChangeIntent);

					// setResult is called before finish, so the caller receives RESULT_OK together
					// with the name extra.
					finish();
				}
			});

			// Row 0 is labelled in the system locale, not the app's chosen locale. The check below
			// uses INVISIBLE rather than GONE, so unchecked rows keep the icon's space.
			if (position == 0)
				holder.label.setText(UiStyleUtils.getStringInSystemLocale(YuyanActivity.this,
						R.string.system_language));
			else
				holder.label.setText(LANGUAGE_NAMES[position]);

			// 设置当前被选中的选项
			holder.checkIcon
					.setVisibility(LANGUAGE_INDEX_MAP[position] == selectedIndex ? View.VISIBLE
							: View.INVISIBLE);
			return view;
		}

		@Override
		public int getCount() {
			return LANGUAGE_NAMES.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are handled only by position, so getItem returns null and getItemId returns 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
