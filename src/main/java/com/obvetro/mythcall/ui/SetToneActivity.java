/*
 * Shows a list of dial-key tone names from a string resource array and saves the one the user
 * taps. onCreate fills the static name array once, attaches the adapter and uses the blurred
 * screenshot that the caller put in BitmapCache under SCREEN_SHOOT_KEY as the background.
 * onDestroy detaches that bitmap and evicts it. Tapping a row with a name writes "dialPressTone"
 * and "tonePostion" to the default shared preferences, broadcasts the change to
 * ToneChangeReceiver, returns RESULT_OK and finishes. Rows with an empty name act as dividers and
 * do nothing when tapped.
 */
package com.obvetro.mythcall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.ToneChangeReceiver;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.ArrayList;
import java.util.List;

public class SetToneActivity extends BaseActivity {
	/**
	 * Static, so it is filled from resources only on the first onCreate and then reused by later
	 * instances; its length is the adapter's row count.
	 */
	public static String[] tones = {};
	private ListView toneList;
	private ToneAdapter adapter;
	private SharedPreferences prefs;
	public static final Boolean ALWAYS_TRUE = true;
	/**
	 * Row index treated as selected while "tonePostion" has never been saved.
	 */
	public static final int DEFAULT_TONE_POSITION = 3;
	/**
	 * Row indexes that get their divider drawn below the row instead of above it; onCreate fills
	 * it with 10 and 11.
	 */
	private List<Integer> hiddenPositions = new ArrayList<Integer>();
	private boolean smallTextMode = false;
	private RelativeLayout rootLayout;
	// 控制皮肤相关控件用皮肤颜色
	private int skinColor;
	private LinearLayout container;
	/**
	 * Must equal the key the launching screen uses when it caches the screenshot, or no background
	 * bitmap is found.
	 */
	protected static final String SCREEN_SHOOT_KEY="WEAK_BM_SCREEN_SHOOT";

	/**
	 * Both states need their own GradientDrawable instance. The empty state set matches every
	 * state, so it has to be added after the pressed state, because StateListDrawable uses the
	 * first set that matches.
	 */
	public static StateListDrawable createPressableDrawable(int defColor,int selectedColor) {
        StateListDrawable bg = new StateListDrawable();   
        Drawable normal = new GradientDrawable();   
        ((GradientDrawable) normal).setColor(defColor);   
        Drawable selected = new GradientDrawable();   
        ((GradientDrawable) selected).setColor(selectedColor);
        bg.addState(new int[] { android.R.attr.state_pressed }, selected);   
        bg.addState(new int[] {}, normal);   
        return bg;   
    }  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settone);
		// 设置标题栏透明
		UiStyleUtils.setTransparentStatusBar(this, true);
		smallTextMode = UiStyleUtils.isHighDensity(this);
		if (tones.length == 0) {
			tones = getResources().getStringArray(R.array.tones);
		}

		toneList = ((ListView) findViewById(R.id.lv_tones));
		// 设置音效
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only rows 10 and 11 get the bottom-divider layout; getView checks every other row
		// against this list and gives it the top divider.
		hiddenPositions.clear();
		hiddenPositions.add(10);
		hiddenPositions.add(11);
		adapter = new ToneAdapter();
		toneList.setAdapter(adapter);
		Bitmap bm = (Bitmap) BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
		// The cache may hold nothing or a recycled bitmap, and in both cases the layout's own
		// background is kept.
		if (bm != null && !bm.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bm));
		}
		skinColor = UiStyleUtils.getCurrentBaseColor(this);
		// 渐变View背景颜色
		View parentBg = findViewById(R.id.view_parentBg);
		// Vertical five-stop gradient: the skin color passed through withAlpha(skinColor, 50) at
		// the top and bottom edges, and fully transparent white for the three middle stops.
		GradientDrawable parentGd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						UiStyleUtils.withAlpha(skinColor, 50),
						0x00ffffff, 0x00ffffff, 0x00ffffff,
						UiStyleUtils.withAlpha(skinColor, 50)});
		ApiUtil.setViewBackground(parentBg, parentGd);
	}

	public class ToneAdapter extends BaseAdapter {
		private TextView nameView;
		private ImageView selectIcon;
		private LinearLayout itemLayout;
		private View topDivider;
		private View bottomDivider;
		private ToneViewHolder holder;

		@Override
		public int getCount() {
			return tones.length;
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// 绘制单元
			if (convertView == null) {
				convertView = View.inflate(SetToneActivity.this,
						R.layout.listview_toneitem, null);
				// 获得子控件
				nameView = (TextView) convertView
						.findViewById(R.id.tv_toneName);
				selectIcon = (ImageView) convertView
						.findViewById(R.id.iv_select);
				itemLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_parent);
				topDivider = convertView.findViewById(R.id.view_divider1);
				bottomDivider = convertView.findViewById(R.id.view_divider2);
				// 创建复用缓存
				holder = new ToneViewHolder();
				holder.nameText = nameView;
				holder.selectIcon = selectIcon;
				holder.container = itemLayout;
				holder.topDivider = topDivider;
				holder.bottomDivider = bottomDivider;
				convertView.setTag(holder);

			} else {
				// 使用复用缓存
				holder = (ToneViewHolder) convertView.getTag();
			}
			// 绑定数据
			final String toneName = tones[position];
			holder.nameText.setText(toneName);
			if (hiddenPositions.contains(position)) {
				holder.topDivider.setVisibility(View.GONE);
				holder.bottomDivider.setVisibility(View.VISIBLE);
			} else {
				holder.topDivider.setVisibility(View.VISIBLE);
				holder.bottomDivider.setVisibility(View.GONE);
			}
			//分隔栏点击无反应
			if (toneName.equals("")) {
				holder.container.setBackgroundColor(getResources().getColor(
						R.color.set_tone_divider_item_bg));
				holder.selectIcon.setVisibility(View.GONE);
				holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

					}
				});
				//选择完成进行调整
			} else {
				ApiUtil.setViewBackground(holder.container,
						createPressableDrawable(getResources().getColor(
								R.color.set_tone_normal_item_bg), getResources()
								.getColor(R.color.set_tone_pressed_item_bg)));
				holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Row 0 turns key tones off and any other row turns them on. Both branches
						// store the tapped index; for example, tapping row 5 saves
						// dialPressTone=true and tonePostion=5.
						if (position == 0) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("dialPressTone", false);
							editor.putInt("tonePostion", position);
							editor.commit();
						} else {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("dialPressTone", true);
							editor.putInt("tonePostion", position);
							editor.commit();
						}

						ToneAdapter.this.notifyDataSetChanged();
						// 发广播通知Dialer铃声改变
						Intent intent = new Intent(
								"com.obvetro.mythcall.TONECHANGED");
						intent.setComponent(new ComponentName(getPackageName(),
								ToneChangeReceiver.class.getName()));
						sendBroadcast(intent);
						WarningDialog.showToastWithAnim(SetToneActivity.this, getString(R.string.success_in_set_tone,
								toneName), R.style.ToastAnim, 1);
						// SetsActivity closes itself too when this screen returns RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
				});

				// The tick goes on the saved row, or on row 3 when nothing has been saved yet. It
				// is drawn from setskin_ok tinted with the skin color.
				if (position == prefs.getInt("tonePostion", DEFAULT_TONE_POSITION)) {
						Bitmap b = UiStyleUtils.tintResourceBitmap(SetToneActivity.this,R.drawable.setskin_ok,skinColor);
						holder.selectIcon.setImageBitmap(b);
						holder.selectIcon.setVisibility(View.VISIBLE);
				} else {
					holder.selectIcon.setVisibility(View.GONE);
				}
			}
			holder.nameText.setTextSize(smallTextMode ? 14 : 18);
			return convertView;
		}

		public class ToneViewHolder {
			TextView nameText;
			ImageView selectIcon;
			LinearLayout container;
			View topDivider;
			View bottomDivider;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is detached from the view before it is evicted from the cache, so the view no
		// longer holds it.
		ApiUtil.setViewBackground(rootLayout, null);
		BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
	}

}
