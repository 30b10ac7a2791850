/*
 * Shows the theme colours from two resource arrays in a grid whose last cell is a custom-colour
 * slot stored under the preference KEY_CUSTOM_SKIN, where 0 means unset. Tapping an enabled cell
 * saves its position as the base colour index, sends an explicit SKINCHANGED broadcast to
 * SkinChangeReceiver, toasts, and finishes with RESULT_OK. The slot's add icon opens
 * CustomColorActivity, and onActivityResult stores the picked colour and redraws the grid; its
 * delete icon clears the colour and may fall back to index 7. selectedViews tracks the cell views
 * currently showing the tick so a tap can hide the others. The background is a bitmap taken from
 * BitmapCache under SCREEN_SHOOT_KEY in onCreate and evicted in onDestroy.
 */
package com.obvetro.mythcall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.receiver.SkinChangeReceiver;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置皮肤
 */
public class SetSkinActivity extends BaseActivity {

	// 是否小分辨率界面
	private boolean isCompact = false;

	/**
	 * Holds either the cached screenshot or a plain colour; onDestroy detaches it before the cache
	 * entry is evicted.
	 */
	private RelativeLayout parentLayout;
	private GridView skinGrid;
	// 颜色名称
	private String[] colorNames;
	// 颜色值
	private int[] colorValues;
	// 选中的颜色索引
	private int selectedIndex;
	// 被选中的颜色布局
	private List<View> selectedViews = new ArrayList<View>();

	/**
	 * Kept as a field so onActivityResult can call notifyDataSetChanged after a custom colour is
	 * picked.
	 */
	private SkinGridAdapter skinAdapter;

	/**
	 * Request code checked in onActivityResult to recognise the custom-colour picker's reply.
	 */
	protected static final int REQUEST_CUSTOM_COLOR = 0;
	/**
	 * Cache key read in onCreate and evicted in onDestroy.
	 */
	protected static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";

	/**
	 * One cell per entry of colorNames; position colorNames.length - 1 is the custom slot and
	 * every other position reads colorValues at the same index. getItem and getItemId return
	 * placeholders.
	 */
	private class SkinGridAdapter extends BaseAdapter {

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View parent, ViewGroup arg2) {
			// A fresh holder is built on every call but replaced by the stored tag when a recycled
			// view arrives.
			SkinViewHolder holder = new SkinViewHolder();
			final View convertView;
			// The second argument is the recycled cell; when it is null a new cell is inflated and
			// its holder stored as the tag.
			if (parent == null) {
				parent = View.inflate(SetSkinActivity.this, R.layout.gridview_skin, null);
				holder.rootLayout = (RelativeLayout)parent.findViewById(R.id.rl_parent);
				holder.nameView = (TextView)parent.findViewById(R.id.tv_bgcolor_name);
				holder.selectIcon = (ImageView)parent.findViewById(R.id.iv_select);
				holder.adIcon = (ImageView)parent.findViewById(R.id.iv_ad);
				holder.deleteIcon = (ImageView)parent.findViewById(R.id.iv_delete);
				parent.setTag(holder);
				convertView = parent;
			} else {
				holder = (SkinViewHolder)parent.getTag();
				convertView = parent;
			}
			// 当前位置的选中图标
			if (position == selectedIndex) {
				// Recycled views drawn for another position are removed below, so the list follows
				// which views currently show the tick.
				selectedViews.add(convertView);
				Bitmap bmpCopy = UiStyleUtils.tintResourceBitmap(SetSkinActivity.this,
						R.drawable.setskin_ok, getResources().getColor(R.color.White));
				holder.selectIcon.setImageBitmap(bmpCopy);
				holder.selectIcon.setVisibility(View.VISIBLE);
			} else {
				selectedViews.remove(convertView);
				holder.selectIcon.setVisibility(View.GONE);
			}

			// With a custom colour saved, the slot behaves like a normal cell plus a delete icon;
			// without one it shows only the add icon.
			if (position == colorNames.length - 1) {
				if (AppPreferences.getInstance().getInt("KEY_CUSTOM_SKIN") != 0) {
					holder.rootLayout.setEnabled(true);// 点击事件能用
					holder.adIcon.setVisibility(View.GONE);
					holder.deleteIcon.setVisibility(View.VISIBLE);
					holder.nameView.setVisibility(View.VISIBLE);
				} else {
					// Disabling the root means taps on an empty slot do nothing except through the
					// add icon.
					holder.rootLayout.setEnabled(false);
					holder.adIcon.setVisibility(View.VISIBLE);
					Bitmap b = UiStyleUtils.tintResourceBitmap(SetSkinActivity.this,
							R.drawable.phonebook_addcontact_normal, Color.WHITE);
					holder.adIcon.setImageBitmap(b);
					holder.deleteIcon.setVisibility(View.GONE);
					holder.nameView.setVisibility(View.GONE);
				}
			} else {
				holder.rootLayout.setEnabled(true);
				holder.adIcon.setVisibility(View.GONE);
				holder.deleteIcon.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.VISIBLE);
			}
			int borderWidth = 2;
			int border_width = UiStyleUtils.dpToPixel(SetSkinActivity.this, borderWidth);
			int border_color = getResources().getColor(R.color.White);
			int bgColor = 0;
			if (position == colorNames.length - 1) {
				int adIntValue = AppPreferences.getInstance().getInt("KEY_CUSTOM_SKIN");
				if (adIntValue == 0) {
					// An unset slot is filled with black at alpha 0x11 out of 0xff, a faint
					// translucent tint behind the add icon.
					adIntValue = 0x11000000;
				}
				bgColor = adIntValue;
			} else {
				// Requires basecolors to have at least colorNames.length - 1 entries.
				bgColor = colorValues[position];
			}
			int corner_radius = UiStyleUtils.dpToPixel(SetSkinActivity.this, 10);
			GradientDrawable gradientDrawable = new GradientDrawable();
			// Every cell gets a 2dp white border and 10dp corners around its colour.
			gradientDrawable.setStroke(border_width, border_color);
			gradientDrawable.setColor(bgColor);
			gradientDrawable.setCornerRadius(corner_radius);
			ApiUtil.setViewBackground(holder.rootLayout, gradientDrawable);

			final String name = colorNames[position];
			// A final copy so the click listener can reach this cell's tick icon.
			final SkinViewHolder holder2 = holder;
			holder.nameView.setText(name);

			holder.rootLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 更改图标
					if (selectedViews != null && selectedViews.size() > 0) {
						// Walks backwards because entries are removed inside the loop; the tapped
						// cell's view is kept.
						for (int i = selectedViews.size() - 1; i >= 0; i--) {
							View view2 = selectedViews.get(i);
							if (!view2.equals(convertView)) {
								ImageView iv = (ImageView)view2.findViewById(R.id.iv_select);
								iv.setVisibility(View.GONE);
								selectedViews.remove(view2);
							}
						}
					}
					// Adds the tick to the tapped cell only if it was not already marked.
					if (!selectedViews.contains(convertView)) {
						selectedViews.add(convertView);
						Bitmap bmpCopy = UiStyleUtils.tintResourceBitmap(SetSkinActivity.this,
								R.drawable.setskin_ok, getResources().getColor(R.color.White));
						holder2.selectIcon.setImageBitmap(bmpCopy);
						holder2.selectIcon.setVisibility(View.VISIBLE);
					}

					// 保存颜色
					UiStyleUtils.saveBasecolorIndex(SetSkinActivity.this, position);

					// 发广播改变app皮肤
					Intent intent = new Intent("com.obvetro.mythcall.SKINCHANGED");
					// The explicit component limits delivery to SkinChangeReceiver in this
					// package.
					ComponentName component = new ComponentName(SetSkinActivity.this
							.getPackageName(), SkinChangeReceiver.class.getName());
					intent.setComponent(component);
					sendBroadcast(intent);
					// 设置成功toast
					WarningDialog.showToastWithAnim(SetSkinActivity.this,
							SetSkinActivity.this.getString(R.string.success_in_set_tone, name),
							R.style.ToastAnim, 1);

					// Set before finish so the caller knows the skin changed.
					setResult(RESULT_OK);

					finish();
				}
			});

			holder.adIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chosen colour comes back through onActivityResult with
					// REQUEST_CUSTOM_COLOR.
					Intent intent = new Intent(SetSkinActivity.this, CustomColorActivity.class);
					startActivityForResult(intent, REQUEST_CUSTOM_COLOR);

				}
			});
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Writing 0 marks the slot as empty, so the next redraw shows the add icon.
					AppPreferences.getInstance().setInt("KEY_CUSTOM_SKIN", 0);
					// Only when the custom cell was the active skin does the index move to 7 and
					// the app get a SKINCHANGED broadcast; otherwise only the grid redraws.
					if (selectedIndex == colorNames.length - 1) {
						// 保存颜色,默认皮肤如果删除当前皮肤就把颜色设置为默认的
						UiStyleUtils.saveBasecolorIndex(SetSkinActivity.this, 7);
						// Updating selectedIndex makes the redraw below put the tick on cell 7.
						selectedIndex = 7;
						if (selectedViews != null && selectedViews.size() > 0) {
							for (int i = selectedViews.size() - 1; i >= 0; i--) {
								View view2 = selectedViews.get(i);
								ImageView iv = (ImageView)view2.findViewById(R.id.iv_select);
								iv.setVisibility(View.GONE);
								selectedViews.remove(view2);
							}
						}

						// 发广播改变app皮肤为默认皮肤
						Intent intent = new Intent("com.obvetro.mythcall.SKINCHANGED");
						ComponentName component = new ComponentName(SetSkinActivity.this
								.getPackageName(), SkinChangeReceiver.class.getName());
						intent.setComponent(component);
						sendBroadcast(intent);
					}

					// Redraws every cell so the slot and tick reflect the cleared colour.
					notifyDataSetChanged();
				}
			});

			holder.nameView.setTextSize(isCompact ? 12 : 15);
			// The same view is returned whether it was inflated or recycled.
			return parent;
		}

		@Override
		public int getCount() {
			return colorNames.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		private class SkinViewHolder {

			private RelativeLayout rootLayout;
			private TextView nameView;
			private ImageView selectIcon;
			private ImageView adIcon;
			private ImageView deleteIcon;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CUSTOM_COLOR && resultCode == RESULT_OK) {
			// A missing extra reads as 0, which leaves the stored custom colour unchanged.
			int customColor = data.getIntExtra("EXTRA_CUSTOM_COLOR", 0);
			if (customColor != 0) {
				// 保存自定义颜色
				AppPreferences.getInstance().setInt("KEY_CUSTOM_SKIN", customColor);
			}
			// The grid is redrawn even when no colour was stored.
			skinAdapter.notifyDataSetChanged();

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_skin);
		UiStyleUtils.setTransparentStatusBar(this, true);

		Resources res = getResources();
		colorNames = res.getStringArray(R.array.basecolor_names);
		colorValues = res.getIntArray(R.array.basecolors);
		isCompact = UiStyleUtils.isHighDensity(this);

		int baseColor = UiStyleUtils.getCurrentBaseColor(this);

		View parentBg = findViewById(R.id.view_parentBg);
		int bgAlpha = 50;
		// Alpha 50 out of 255 gives a light tint of the current base colour.
		int bg50 = UiStyleUtils.withAlpha(baseColor, bgAlpha);
		GradientDrawable bgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { bg50, 0xffffff, 0xffffff, 0xffffff, bg50 });
		ApiUtil.setViewBackground(parentBg, bgGradient);

		skinGrid = (GridView)findViewById(R.id.gv_skins);
		// 加载动画
		Animation am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1,
				Animation.RELATIVE_TO_SELF, 0);
		// The grid slides up from one parent height below its place over 100ms, and setFillAfter
		// keeps it at the end position.
		am.setDuration(100);// 动画持续时间
		am.setRepeatCount(0);// -1无限循环,0不重复
		am.setFillAfter(true);
		am.setInterpolator(new DecelerateInterpolator());// 设置一种速度曲线
		skinGrid.startAnimation(am);
		// 当前主题颜色
		selectedIndex = UiStyleUtils.getBasecolorIndex(this);

		// selectedIndex is read above before the adapter is attached, so the first getView already
		// ticks the current colour.
		skinAdapter = new SkinGridAdapter();
		skinGrid.setAdapter(skinAdapter);

		// 拿到截屏图片
		BitmapCache cache = BitmapCache.getInstance();
		Bitmap weakBitmap = (Bitmap)cache.get(SCREEN_SHOOT_KEY);
		parentLayout = (RelativeLayout)findViewById(R.id.rl_parent);
		// A missing or recycled screenshot falls back to a solid background colour.
		if (weakBitmap != null && !weakBitmap.isRecycled()) {
			// 获得截图并设置背景
			SafeBitmapDrawable ad = new SafeBitmapDrawable(getResources(), weakBitmap);
			ApiUtil.setViewBackground(parentLayout, ad);

		} else {
			parentLayout.setBackgroundColor(ApiUtil.getAppColor(R.color.set_tone_bg));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 回收图片
		ApiUtil.setViewBackground(parentLayout, null);
		BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
	}

}
