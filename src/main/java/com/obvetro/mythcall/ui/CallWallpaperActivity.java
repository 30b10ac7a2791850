/*
 * Shows the saved call wallpapers as a grid, lets the user pick one, add a cropped image from the
 * gallery or delete a custom one, and finishes with RESULT_OK when closed. The list lives as one
 * serialized object in app-private storage. loadWallpapers reads and repairs it on a
 * WallpaperLoader thread, and message 0 to the WallpaperHandler then builds WallpaperAdapter on
 * the main thread. The adapter, the crop result in onActivityResult and the delete listeners all
 * change the same wallpapers field and write it back with saveWallpapers. mPendingWallpaper holds
 * a crop result that comes back before that first load has finished.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Wallpaper;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 来电壁纸页
 */
public class CallWallpaperActivity extends BaseActivity implements OnClickListener {
	// ====静态常量====
	public static final String WALLPAPER_FILE_NAME = "wallpaper";
	/**
	 * Key of the screenshot bitmap fetched from BitmapCache as the page background; onDestroy
	 * evicts it.
	 */
	protected static final String BITMAP_CACHE_KEY = "WEAK_BM_SCREEN_SHOOT";
	/**
	 * Request code for the storage permission; both the add tile and DeleteClickListener pass it
	 * to requestPermissions.
	 */
	public static final int REQUEST_PERMISSION = 0;
	/**
	 * Request codes that onActivityResult switches on: 0 for the gallery pick, 1 for the crop
	 * screen.
	 */
	public static final int REQUEST_PICK_IMAGE = 0;
	public static final int REQUEST_CROP_IMAGE = 1;
	protected static final int REQUEST_APP_SETTINGS = 2;
	protected static final int REQUEST_DEFAULT = 0;

	// ====静态变量====
	private static String sWallpaperDir;
	
	/**
	 * 加载壁纸数据
	 */
	public static List<Wallpaper> loadWallpapers(Context context) {
		// Starts empty; every default-building branch below appends to it.
		List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();

		// The same private file that saveWallpapers writes through openFileOutput.
		File f = new File(context.getFilesDir(), WALLPAPER_FILE_NAME);
		
		// A missing or zero-length file falls through to the else branch, which builds and saves
		// the defaults.
		if (f.exists() && f.length() > 0) {
			InputStream is = null;
			ObjectInputStream ois = null;
			try {
				is = new FileInputStream(f);
				ois = new ObjectInputStream(is);
				// Unchecked cast. A corrupt stream or a wrong class throws, and the catch below
				// rebuilds the defaults.
				wallpapers = (List<Wallpaper>) ois.readObject();
				
				// A list shorter than the built-in set counts as damaged and is replaced. For
				// example, with three built-ins, a stored list of two is discarded.
				if(wallpapers.size() < InCallActivity.DEFAULT_WALLPAPERS.length) {
					// 文件数据错误，使用默认值
					f.delete();
					wallpapers = new ArrayList<Wallpaper>();
					for (int i = 0; i < InCallActivity.DEFAULT_WALLPAPERS.length; i ++) {
						// Only the first default starts selected. An empty path means the built-in
						// drawable at the same position, which the adapter resolves by index.
						boolean isSel = i == 0 ? true : false;
						wallpapers.add(new Wallpaper("", isSel, System.currentTimeMillis()));
					}
					// 排序
					Collections.sort(wallpapers);
					if(wallpapers.size() > 0) {
						// 设置选中的索引
						wallpapers.get(0).setIndex(0);
					}
					//保存
					CallWallpaperActivity.saveWallpapers(context, wallpapers);
				} else {
					// Entries with missing files are collected first and removed afterwards, so
					// the list is not shrunk while the loop indexes it.
					List<Wallpaper> errors = new ArrayList<Wallpaper>();
					boolean hasNone = false;
					for (int i = 0; i < wallpapers.size(); i++) {
						Wallpaper wp = wallpapers.get(i);
						String path = wp.getPath();
						boolean isSel = wp.isShown();
						// Empty-path entries are built-ins and are never dropped here.
						if(!TextUtils.isEmpty(path)) {
							File temp = new File(path);
							if(!temp.exists() || temp.length() <= 0) {
								errors.add(wp);
								// Removing the selected entry leaves nothing chosen, so hasNone
								// forces the first entry to be selected further down.
								if(isSel) {
									hasNone = true;
								}
							} 
						} 
					}
					
					//移除文件不存在的壁纸
					for (int i = 0; i < errors.size(); i++) {
						wallpapers.remove(errors.get(i));
					}
					
					// 排序
					Collections.sort(wallpapers);
					
					// 设置选中的项，应该仅有一项被选择
					int index = -1;
					// After sorting, positions of every shown entry are gathered so the selection
					// can be cut to exactly one. They are collected in ascending order.
					List<Integer> selIndex = new ArrayList<Integer>();
					for (int i = 0; i < wallpapers.size(); i++) {
						boolean isSel = wallpapers.get(i).isShown();
						if(isSel) {
							selIndex.add(i);
						}
					}
					if(selIndex.size() == 0) {
						hasNone = true;
					}else if(selIndex.size() == 1){
						// 只选中一项, 直接赋值
						index = selIndex.get(0);
					}else if(selIndex.size() > 1){
						// 取选中的第一项，其他设置为未选择
						Collections.sort(selIndex);
						// Keeps the lowest selected position and clears the rest. For example,
						// with [1, 4] selected, 1 stays shown and 4 is cleared.
						for (int i = 0; i < selIndex.size(); i++){
							if(i == 0){
								//保留
								wallpapers.get(selIndex.get(i)).setShown(true);
							}else {
								// 设置为未选中
								wallpapers.get(selIndex.get(i)).setShown(false);
							}
						}
						index = selIndex.get(0);
					}
					
					// Falls back to the first entry when nothing is selected or the selected file
					// has vanished.
					if(hasNone && wallpapers.size() > 0) {
						wallpapers.get(0).setShown(true);
						index = 0;
					}

					// The chosen index is stored only on the first element of the list.
					if(wallpapers.size() > 0) {
						// 设置选中的索引
						wallpapers.get(0).setIndex(index);
					}

					// Rewrites the file only when something changed: entries were dropped, or the
					// selection count was not exactly one.
					if(errors.size() > 0 || selIndex.size() != 1) {
						//保存
						CallWallpaperActivity.saveWallpapers(context, wallpapers);
					}

				}

			} catch (Exception e) {
				// Any failure while reading or repairing deletes the file and rebuilds the
				// defaults, so the next load starts fresh.
				e.printStackTrace();
				if(f.exists()) {
					f.delete();
				}
				for (int i = 0; i < InCallActivity.DEFAULT_WALLPAPERS.length; i ++) {
					boolean isSel = i == 0 ? true : false;
					wallpapers.add(new Wallpaper("", isSel, System.currentTimeMillis()));
				}
				// 排序
				Collections.sort(wallpapers);
				if(wallpapers.size() > 0) {
					// 设置选中的索引
					wallpapers.get(0).setIndex(0);
				}
				//保存
				CallWallpaperActivity.saveWallpapers(context, wallpapers);
			} finally {
				// Closing in finally releases the file handle whichever branch ran.
				try {
					if (ois != null) {
						ois.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			// First run or empty file: builds and persists the defaults.
			for (int i = 0; i < InCallActivity.DEFAULT_WALLPAPERS.length; i ++) {
				boolean isSel = i == 0 ? true : false;
				wallpapers.add(new Wallpaper("", isSel, System.currentTimeMillis()));
			}
			// 排序
			Collections.sort(wallpapers);
			//保存
			CallWallpaperActivity.saveWallpapers(context, wallpapers);
			if(wallpapers.size() > 0) {
				// 设置选中的索引
				wallpapers.get(0).setIndex(0);
			}
		}
		
		return wallpapers;
	}
	
	/**
	 * 保存壁纸数据
	 * @param wallpapers 壁纸集合
	 */
	public static void saveWallpapers(Context context, List<Wallpaper> wallpapers) {
		// Replaces the whole private file with one serialized List. Wallpaper must therefore be
		// Serializable, or writeObject throws an IOException, which is printed here.
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE truncates any earlier contents. A FileNotFoundException is swallowed
			// without a trace.
			fos = context.openFileOutput(WALLPAPER_FILE_NAME, Service.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(wallpapers);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.flush();
					oos.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ====成员变量====
	// 壁纸集合
	List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
	private boolean mDarkTheme = false;
	/**
	 * Package-private so DeleteClickListener can colour its dialog with the same theme.
	 */
	int themeColor;

	// 存放已选中的项
	private List<View> mSelItems = new ArrayList<View>(); 

	/**
	 * Set when the crop screen is launched. It names the saved file and later becomes the new
	 * Wallpaper's time.
	 */
	private long pickTime;
	private RelativeLayout rl_parent;
	private TextView tv_hint;
	private GridView gv_list;
	private WallpaperAdapter mAdapter;
	private LoadingDialog mStatusBar;
	// 列表加载完成前返回的剪切结果
	private Wallpaper mPendingWallpaper;

	//工作线程
	private class WallpaperLoader extends Thread {
		@Override
		public void run() {
			super.run();
			wallpapers = loadWallpapers(CallWallpaperActivity.this);
			handler.sendEmptyMessage(0);
		}
	}
	
	//消息处理
	private static class WallpaperHandler extends Handler {
		private WeakReference<CallWallpaperActivity> wr;

		private WallpaperHandler(CallWallpaperActivity activity) {
			wr = new WeakReference<CallWallpaperActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CallWallpaperActivity activity = wr.get();
			if (activity == null) {
				return;
			}
			if(msg.what == 0) {
				//更新列表
				activity.mStatusBar.dismiss();
				// Merges a crop result that arrived during loading: clears the other selections,
				// adds the new entry as selected, sorts and saves.
				if (activity.mPendingWallpaper != null) {
					for (int i = 0; i < activity.wallpapers.size(); i++){
						activity.wallpapers.get(i).setShown(false);
					}
					activity.wallpapers.add(activity.mPendingWallpaper);
					activity.mPendingWallpaper = null;
					Collections.sort(activity.wallpapers);
					// Saves only when the list holds more entries than the built-in set.
					if(activity.wallpapers.size() > InCallActivity.DEFAULT_WALLPAPERS.length){
						CallWallpaperActivity.saveWallpapers(activity, activity.wallpapers);
					}
				}
				// The first delivery creates the adapter and plays the entry animation; later
				// deliveries only refresh it.
				if (activity.mAdapter == null) {
					activity.mAdapter = activity.new WallpaperAdapter();
					activity.gv_list.setAdapter(activity.mAdapter);
					//播放入场动画
					TranslateAnimation translate = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
					translate.setDuration(100);
					translate.setRepeatCount(0);
					translate.setFillAfter(true);
					translate.setInterpolator(new DecelerateInterpolator());
					activity.gv_list.startAnimation(translate);
				} else {
					activity.mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private WallpaperHandler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callwallpaper);
		
		// External directory for cropped images. It may be null, and onActivityResult tries again.
		File dir = FileStore.getExternalFilesSubDir(this, "wallpapers");
		if(dir != null) {
			sWallpaperDir = dir.getAbsolutePath();
		}
		
		mDarkTheme = UiStyleUtils.isHighDensity(this);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		// 状态栏透明
		UiStyleUtils.setTransparentStatusBar(this, true);
		
		//设置背景渐变
		View v_parentBg = findViewById(R.id.view_parentBg);
		// Theme colour at alpha 50 at the top and bottom edges, with a transparent middle.
		ApiUtil.setViewBackground(v_parentBg, new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[]{UiStyleUtils.withAlpha(themeColor, 50), 0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF, UiStyleUtils.withAlpha(themeColor, 50)}));

		// 加载提示
		mStatusBar = new LoadingDialog(this, themeColor, true, true);
		
		// 消息处理器
		handler = new WallpaperHandler(this);
		
		// 列表
		gv_list = (GridView) findViewById(R.id.gv_wallpapers);

		// 触摸列表即关闭页面
		gv_list.setOnTouchListener(new OnTouchListener() {

			// Any touch on the grid closes the page with RESULT_OK. Returning false leaves the
			// event to the grid, so a tapped item's click handler can still run.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 关闭自身;
				setResult(Activity.RESULT_OK);
				finish();
				return false;
			}
		});
		
		// 页面背景
		Bitmap bm = (Bitmap) BitmapCache.getInstance().get(BITMAP_CACHE_KEY);
		rl_parent = (RelativeLayout) findViewById(R.id.rl_parent);
		if(bm != null && !bm.isRecycled()) {
			ApiUtil.setViewBackground(rl_parent, new SafeBitmapDrawable(getResources(), bm));
		}

		rl_parent.setOnClickListener(this);

		// 关闭按钮
		RelativeLayout rl_close = (RelativeLayout) findViewById(R.id.rl_close);
		GradientDrawable closeBg = new GradientDrawable();
		closeBg.setShape(GradientDrawable.OVAL);
		closeBg.setColor(themeColor);
		// 179 of 255 gives about 70% opacity.
		closeBg.setAlpha(179);
		ApiUtil.setViewBackground(rl_close, closeBg);

		ImageView iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setImageDrawable(UiStyleUtils.createIconSelector(this, Color.WHITE, UiStyleUtils.withAlpha(themeColor, 179), R.drawable.playrecord_close));

		RelativeLayout rl_close_click = (RelativeLayout) findViewById(R.id.rl_close_click); 
		rl_close_click.setOnClickListener(this);

		// 提示语
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		
		// Shown before the loader starts; the handler dismisses it on message 0.
		mStatusBar.show();

		//加载壁纸数据
		new WallpaperLoader().start();
		
		// Base size 15 divided by the stored font scale. For example, a scale of 1.5 gives 10.
		int fontSize = (int) (15 / AppPreferences.getInstance().getFloat("KEY_FONT_SIZE"));
		tv_hint.setTextSize(fontSize);
	}
	
	class WallpaperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Adds one "add" tile after the wallpapers until the grid reaches 9 cells. For
			// example, 4 wallpapers give 5 cells, while 9 or more give 9 cells and no add tile.
			return wallpapers.size() < 9 ? wallpapers.size() + 1 : 9;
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
		public View getView(final int position, View convertView, ViewGroup arg2) {
			Bitmap bm = null;

			// A fresh holder is replaced by the tag whenever a recycled view is passed in.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = View.inflate(CallWallpaperActivity.this, R.layout.gridview_wallpaper, null);

				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
				holder.selectorView = convertView.findViewById(R.id.view_selector); // 选择
				holder.wallpaperImage = (ImageView) convertView.findViewById(R.id.iv_wallPaper);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
				holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_select);
				holder.addIcon = (ImageView) convertView.findViewById(R.id.iv_plus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StateListDrawable selDr = UiStyleUtils.createButtonSelector(UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 3), Color.WHITE, 0x11000000, 0x44000000, UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 10));
			ApiUtil.setViewBackground(holder.selectorView, selDr);

			// Positions past the end of the list are the add tile.
			if (position >= wallpapers.size()) {
				holder.wallpaperImage.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
				holder.selectedIcon.setVisibility(View.GONE);

				holder.addIcon.setVisibility(View.VISIBLE);
				bm = UiStyleUtils.tintResourceBitmap(CallWallpaperActivity.this, R.drawable.phonebook_addcontact_normal, Color.WHITE);
				holder.addIcon.setImageBitmap(bm);

				// 添加壁纸项
				holder.itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking needs both the storage permission and its app op. Otherwise it
						// requests them, and the user must tap again once they are granted.
						if(PermissionUtils.checkPermissionsAndOps(CallWallpaperActivity.this, 
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
								new String[]{ApiUtil.getWriteExternalStorageAppOp()})){
							//选择图片
							try {
								// The catch covers devices with no activity for ACTION_PICK and
								// shows a toast instead.
								Intent intent = new Intent(Intent.ACTION_PICK);
								intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(intent, REQUEST_PICK_IMAGE);
							} catch (Exception e) {
								WarningDialog.showToastFromApp(getString(R.string.dialer_not_support_function));
								e.printStackTrace();
							}
						}else{
							//申请权限
							ActivityCompat.requestPermissions(CallWallpaperActivity.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									REQUEST_PERMISSION);
						}
					}
				});
			} else {
				final Wallpaper wp = wallpapers.get(position);

				holder.wallpaperImage.setVisibility(View.VISIBLE);
				String wallpaperPath = wp.getPath();
				// An empty path loads the built-in drawable at this position. An empty path beyond
				// the built-ins leaves bm null, which gets the black fallback.
				if (TextUtils.isEmpty(wallpaperPath)) {
					if(position < InCallActivity.DEFAULT_WALLPAPERS.length) {
						bm = UiStyleUtils.loadResourceScaledForHeight(CallWallpaperActivity.this, InCallActivity.DEFAULT_WALLPAPERS[position], 3);
					}
				} else {
					bm = UiStyleUtils.loadFileBitmapForRows(wallpaperPath, CallWallpaperActivity.this, 3);
				}
				int radius = UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 9);
				
				if(bm != null) {
					int width = (int) ((UiStyleUtils.getScreenWidth(CallWallpaperActivity.this) - UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 2)) / 3.0) - UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 18);
					int height = UiStyleUtils.dpToPixel(CallWallpaperActivity.this, 157);
					// Converts the 9dp on-screen corner into bitmap pixels. The shown width is a
					// third of the screen minus 2dp, less 18dp. For example, a 300 px bitmap shown
					// 100 px wide with a 27 px radius gives 300*27/100 = 81 in integer math.
					float xRadius = bm.getWidth() * radius / width;
					float yRadius = radius * bm.getHeight() / height;
					bm = UiStyleUtils.createRoundRectBitmap(bm, bm.getWidth(), bm.getHeight(), xRadius, yRadius);
					
					holder.wallpaperImage.setImageBitmap(bm);
				} else {
					GradientDrawable bg = new GradientDrawable();
					bg.setColor(Color.BLACK);
					bg.setCornerRadius(radius);
					
					//图片不存在时设置黑色背景
					ApiUtil.setViewBackground(holder.wallpaperImage, bg);
				}
				
				// Keeps mSelItems in step with recycled rows: a selected row is registered, and a
				// row rebound as unselected is dropped.
				if(wp.isShown()) {
					if(!mSelItems.contains(convertView)) {
						mSelItems.add(convertView);
					}
					bm = UiStyleUtils.tintResourceBitmap(CallWallpaperActivity.this, R.drawable.setskin_ok, themeColor);
					holder.selectedIcon.setImageBitmap(bm);
					holder.selectedIcon.setVisibility(View.VISIBLE);
				} else {
					mSelItems.remove(convertView);
					holder.selectedIcon.setVisibility(View.GONE);
				}
				
				// The first three positions never get a delete button.
				if (position <= 2) {
					// 前三项不可删除
					holder.deleteButton.setVisibility(View.GONE);
				} else {
					holder.deleteButton.setVisibility(View.VISIBLE);
					
					// 删除按钮点击事件
					holder.deleteButton.setOnClickListener(new DeleteClickListener(CallWallpaperActivity.this, this, position));
				}

				holder.addIcon.setVisibility(View.GONE);

				final View itemView = convertView;
				final ViewHolder lh = holder;
				holder.itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 隐藏之前已选中的项
						if(mSelItems != null && mSelItems.size() > 0){
							// Walks backwards because matching rows are removed from mSelItems
							// during the loop.
							for (int i = mSelItems.size() - 1 ; i >= 0; i--) {
								View temp = mSelItems.get(i);
								if(!temp.equals(itemView)){
									temp.findViewById(R.id.iv_select).setVisibility(View.GONE);
									mSelItems.remove(temp);
								}
							}
						}
						
						// 显示当前选择项
						if(!mSelItems.contains(itemView)){
							mSelItems.add(itemView);
							Bitmap selBitmap = UiStyleUtils.tintResourceBitmap(CallWallpaperActivity.this, R.drawable.setskin_ok, getResources().getColor(R.color.White));
							lh.selectedIcon.setImageBitmap(selBitmap);
							lh.selectedIcon.setVisibility(View.VISIBLE);
						}
						
						// Persists the choice: only the tapped position is marked shown. The list
						// is then saved and the page finishes with RESULT_OK.
						for (int i = 0; i < wallpapers.size(); i++) {
							Wallpaper w = wallpapers.get(i);
							if(i == position) {
								w.setShown(true);
							} else {
								w.setShown(false);
							}
						}
						
						// 保存壁纸
						saveWallpapers(CallWallpaperActivity.this, wallpapers);
						
						//设置跳转标识
						setResult(Activity.RESULT_OK);

						//关闭自身
						CallWallpaperActivity.this.finish();
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			private RelativeLayout itemLayout;
			private View selectorView;
			private ImageView wallpaperImage;
			private ImageView deleteButton;
			private ImageView selectedIcon;
			private ImageView addIcon;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_PICK_IMAGE: // 选择图片
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri realPath = data.getData();
				
				// Retries the directory lookup in case it failed in onCreate.
				if(TextUtils.isEmpty(sWallpaperDir)) {
					File f = FileStore.getExternalFilesSubDir(this, "wallpapers");
					if(f != null) {
						sWallpaperDir = f.getAbsolutePath();
					}
				}
				// Turns the content Uri into a file path. The crop output goes to the wallpapers
				// directory under a name made of the pick time in milliseconds.
				if(realPath != null && !TextUtils.isEmpty(sWallpaperDir)) {
					//获取所选图片的路径
					String pathStr = StringMatcher.getFilePathFromUri(this, realPath);
					
					//生成保存路径
					pickTime = System.currentTimeMillis();
					String savePath = sWallpaperDir + File.separator + String.valueOf(pickTime);
					
					//跳转到剪切页面，剪切后保存图片
					Intent intent = new Intent(CallWallpaperActivity.this, CropActivity.class);
					intent.putExtra("path", pathStr);
					
					//获取屏幕分辨率，设置剪切图片的宽高
					int screenWidth = UiStyleUtils.getScreenWidth(CallWallpaperActivity.this);
					int screenHeight = UiStyleUtils.getScreenHeight(CallWallpaperActivity.this);
					// Caps the crop width at 640 and keeps the screen's aspect ratio. For example,
					// 1080x1920 becomes 640 x (1920*640/1080) = 1137.
					if(screenWidth > 640){
						float w = screenWidth; 
						float h = screenHeight;
						screenWidth = 640;
						screenHeight = (int) (h * 640f / w);
					}
					intent.putExtra("aspectRatioX", screenWidth);
					intent.putExtra("aspectRatioY", screenHeight);
					intent.putExtra("width", screenWidth);
					intent.putExtra("height", screenHeight);
					intent.putExtra("savePath", savePath);
					startActivityForResult(intent, REQUEST_CROP_IMAGE);
				} else {
					//显示提示
					String warning = TextUtils.isEmpty(sWallpaperDir) ? getString(R.string.need_sd) : getString(R.string.call_wallpaper_fail);
					WarningDialog.showToastWithAnim(CallWallpaperActivity.this, warning, R.style.ToastAnim, Toast.LENGTH_LONG);
				}
			}
			break;
		case REQUEST_CROP_IMAGE: // 剪切图片
			if (resultCode == Activity.RESULT_OK && data != null) {
				try {
					// If the "path" extra is missing, new File throws a NullPointerException,
					// which the outer catch prints.
					String pathName = Environment.getExternalStorageState();
					String pathStr = data.getStringExtra("path");
					File f = new File(pathStr);
					// Accepts the result only when external storage is mounted and the cropped
					// file is non-empty.
					if(pathName.equals(Environment.MEDIA_MOUNTED) && f.exists() && f.length() > 0) {
						try {
							// A null adapter means the loader has not delivered yet. The entry is
							// stashed for the handler, and break leaves the switch.
							if (mAdapter == null) {
								// 列表尚未加载完成，加载后再加入
								mPendingWallpaper = new Wallpaper(pathStr, true, pickTime);
								break;
							}
							for (int i = 0; i < wallpapers.size(); i++){
								wallpapers.get(i).setShown(false);
							}
							Wallpaper wallpaper = new Wallpaper(pathStr, true, pickTime);
							wallpapers.add(wallpaper);
							Collections.sort(wallpapers);
							// Same save rule as the handler: only when there are more entries than
							// built-ins.
							if(wallpapers.size() > InCallActivity.DEFAULT_WALLPAPERS.length){
								// 保存
								CallWallpaperActivity.saveWallpapers(this, wallpapers);
							}
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
							// Writes a crash report and leaves the list as it was at the point of
							// failure.
							CrashHandler.saveCrashLog(CrashHandler.buildCrashReport(this, e), this);
						}
					} else {
						//显示提示
						WarningDialog.showToastWithAnim(CallWallpaperActivity.this, getString(R.string.need_sd), R.style.ToastAnim, Toast.LENGTH_LONG);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The close button and the page background both finish with RESULT_OK.
		case R.id.rl_close_click: // 关闭
		case R.id.rl_parent: // 关闭
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaches the background drawable before the cached screenshot is evicted.
		ApiUtil.setViewBackground(rl_parent, null);
		
		// 移除当前页面图片缓存
		BitmapCache.getInstance().evict(BITMAP_CACHE_KEY);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Re-checks through PermissionUtils instead of reading grantResults. isGranted stays true
		// when the storage permission is not among those returned. A denial shows a dialog whose
		// OK button opens the app settings.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//判断权限是否都已激活
		boolean isGranted = true;
		for(String permission : permissions){
			if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				isGranted = PermissionUtils.checkPermissionsAndOps(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						new String[]{ApiUtil.getWriteExternalStorageAppOp()});
			}
		}
		if(!isGranted){
			//显示提示对话框
			WarningDialog dialog = new WarningDialog(this, getString(R.string.hint), getString(R.string.warning_storage_permis), 
					getString(R.string.warning_open), getString(R.string.warning_cancel), true, true, true, 
					260, UiStyleUtils.getCurrentBaseColor(this), false, false);
			dialog.show();
			dialog.setOkListener(new OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					ApiUtil.openAppDetailSettings(CallWallpaperActivity.this, getPackageName(), getString(R.string.app_name), REQUEST_APP_SETTINGS);
				}
			});
		}
	}
	
}
