/*
 * Static helpers for the app's look: theme colors, status-bar and title-bar styling, generated
 * drawables, bitmap loading, tinting, cropping and blurring, plus locale, URL, phone-number and
 * date helpers. Theme colors come from a saved base-color index, which is read through a lazily
 * cached SharedPreferences and resource color arrays; getHarmonizedColor derives further hues from
 * the current base color. Static fields cache the preferences, the color arrays and the screen
 * density after the first call that supplies a Context, and later calls reuse what was found then.
 * The public statusBarSkipped flag turns setStatusBarColor off and makes applyTitleBarStyle use
 * fixed colors instead of the theme color. Most file and resource loaders follow one pattern: a
 * bounds-only decode to pick a sample size from the screen size, a full decode, then optional EXIF
 * rotation or scaling.
 */
package com.obvetro.mythcall.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.ActivityContactDetail;
import com.obvetro.mythcall.ui.BannersActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.ThirdPartyActivity;
import com.obvetro.mythcall.ui.home.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UiStyleUtils {
	/**
	 * Position in the basecolors array used when no index has been saved; every reader of
	 * "basecolorIndex" falls back to it.
	 */
	public static final int DEFAULT_BASECOLOR_INDEX = 7;
	/**
	 * Default SharedPreferences, created by the first base-color call that supplies a Context and
	 * reused by all later ones.
	 */
	private static SharedPreferences prefs;
	/**
	 * Color arrays are read from resources once and then cached; the last baseColors entry is the
	 * slot for a user-defined skin.
	 */
	private static int baseColors[];
	private static int subBaseColors[];
	/**
	 * Holds the result of the last lookup only; it is overwritten on every call and is never read
	 * back as a cache.
	 */
	private static int currentBaseColor;
	private static int currentSubBaseColor;
	/**
	 * When true, setStatusBarColor does nothing and applyTitleBarStyle switches from the theme
	 * color to the fixed title-bar colors.
	 */
	public static boolean statusBarSkipped;
	/**
	 * Display density in dpi, 0 until isHighDensity first reads it; after that, the first value is
	 * kept for the life of the process.
	 */
	private static int densityDpi;

	public static int getStatusBarHeight(Activity activity) {
		final Rect rectgle = new Rect();
		final Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The top of the visible display frame equals the status bar height once the window is
		// laid out; it reads 0 before layout or when content covers that area.
		int statusBarHeight = rectgle.top;
		if (statusBarHeight == 0) {
			// fall back to the framework's internal status bar dimension
			try{
				Class clazz = Class.forName( "com.android.internal.R$dimen");
				Object object = clazz.newInstance();
				// The field holds a resource id, so its string form is parsed back to an int and
				// then resolved to pixels; any failure below leaves the height at 0.
				int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
				statusBarHeight = activity.getResources().getDimensionPixelSize(height);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	public static int getVisibleContentHeight(Activity activity) {
		int statusBarHeight = getStatusBarHeight(activity);
		// Full display height minus the status bar, e.g. 2340 - 80 = 2260 px.
		int h = activity.getWindowManager().getDefaultDisplay().getHeight();
		return h - statusBarHeight;
	}
	
	public static float dpToPixelFloat(Context dc, float dp) {
		final float scale = dc.getResources().getDisplayMetrics().density;
		// Unrounded result for drawing code that works in float pixels.
		return dp * scale;
	}
	
	/** True when the screen's density (pixels per dip) is the given value. */
	public static boolean matchesDensity(Context context, float density) {
		return context.getResources().getDisplayMetrics().density == density;
	}

	public static int dpToPixel(Context dc, float dp) {
		final float scale = dc.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dp at
		// density 2.75 gives 27.5 + 0.5 = 28.
		return (int) (dp * scale + 0.5f);
	}
	
	public static int pixelToDp(Context dc, float pixel) {
		final float scale = dc.getResources().getDisplayMetrics().density;
		// The inverse of dpToPixel with the same rounding: 30 px at density 3 gives 10 dp.
		return (int) (pixel / scale + 0.5f);
	}
	
	public static int getScreenWidth(Context dc){
		// Read from the current DisplayMetrics on every call, not cached, unlike densityDpi.
		return dc.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(Context dc){
		return dc.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isFeatureEnabled() {
		return true;
	}

	@TargetApi(19)
	public static boolean setTransparentStatusBar(Activity activity, boolean withGradient) {
		// Lays content out under the status bar and makes the bar transparent; withGradient is not
		// read and the result is always true.
		Window instance = activity.getWindow();
		instance.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		instance.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		// setStatusBarColor only takes effect with this flag set and the translucent flag cleared,
		// which is why both flag changes come before the color.
		instance.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		instance.setStatusBarColor(Color.TRANSPARENT);
		return true;
	}

	@SuppressLint("InlinedApi")
	@TargetApi(19)
	public static boolean setStatusBarColor(Activity activity, int color) {
		// Returns false on this path and also after setting a color, so the result does not tell
		// the caller whether anything changed.
		if (statusBarSkipped){
			return false;
		}
		Window instance = activity.getWindow();
		instance.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		instance.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		instance.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// HomeActivity gets a transparent bar, the three listed screens get the caller's color,
		// and every other activity gets the theme base color, ignoring the argument.
		if (activity instanceof HomeActivity) {
			instance.setStatusBarColor(Color.TRANSPARENT);
		} else if (activity instanceof ThirdPartyActivity || activity instanceof BannersActivity || activity instanceof ActivityContactDetail) {
			instance.setStatusBarColor(color);
		} else {
			instance.setStatusBarColor(UiStyleUtils.getCurrentBaseColor(activity));
		}
		return false;
	}

	public static int getCurrentBaseColor(Context dc) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(dc);
		}
		// The index is re-read on every call, so a saveBasecolorIndex takes effect on the next
		// lookup; only the preferences object and the array are cached.
		int index = prefs.getInt("basecolorIndex", DEFAULT_BASECOLOR_INDEX);
		if (baseColors == null) {
			baseColors = dc.getResources().getIntArray(R.array.basecolors);
		}
		// the last entry stands for a user-defined skin color
		if (index == baseColors.length - 1) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			int customskin = appPrefs.getIntWithDefault("KEY_CUSTOM_SKIN");
			// A custom skin value of 0 counts as not set, and the array's own last entry is used
			// instead.
			if (customskin != 0) {
				currentBaseColor = customskin;
			} else {
				currentBaseColor = baseColors[index];
			}
		} else {
			currentBaseColor = baseColors[index];
		}
		return currentBaseColor;

	}

	public static int getSubBasecolor(Context dc) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(dc);
		}
		// Uses the same saved index as getCurrentBaseColor but has no custom-skin branch, so the
		// custom slot yields the sub_basecolors entry at that position.
		int index = prefs.getInt("basecolorIndex", DEFAULT_BASECOLOR_INDEX);
		if (subBaseColors == null) {
			subBaseColors = dc.getResources().getIntArray(R.array.sub_basecolors);
		}

		currentSubBaseColor = subBaseColors[index];
		return currentSubBaseColor;

	}

	public static void saveBasecolorIndex(Context dc, int index) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(dc);
		}
		SharedPreferences.Editor edit = prefs.edit();
		{
			edit.putInt("basecolorIndex", index);
		}
		// commit writes synchronously, so a getter called right after sees the new index.
		edit.commit();
	}

	public static int getBasecolorIndex(Context dc) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(dc);
		}

		return prefs.getInt("basecolorIndex", DEFAULT_BASECOLOR_INDEX);
	}

	public static int getHarmonizedColor(int index, Context dc, boolean isDashboard) {
        int ret = Color.BLACK;
        // Index 0 returns the base color unchanged; every other index keeps the base color's
        // saturation (capped) and brightness (adjusted) but takes a hue from the table below.
        if (index == 0) {
            ret = getCurrentBaseColor(dc);
        } else {
            int baseColor = getCurrentBaseColor(dc);
            int rgb[] = colorToRgbArray(baseColor);
            float[] dbse = ColorUtils.rgbToHsv(rgb[0], rgb[1], rgb[2]);
            // Saturation above 0.5 is capped so derived colors stay muted.
            if (dbse[1] > 0.5f) {
                dbse[1] = 0.5f;
            }
            if (!isDashboard) {
                dbse[2] = 0.9f;
            } else {
                // On the dashboard the brightness is pulled halfway toward 0.9, e.g. 0.5 becomes
                // 0.7; elsewhere it is fixed at 0.9.
                dbse[2] = (float) ((dbse[2] + 0.9) / 2);
            }
            // Hue values in degrees; the slot picked is always between rangeMin and rangeMax, so
            // those bounds must stay within the table's 26 slots (0..25).
            int[] graphic = {0, 20, 40, 45, 50, 55, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 260,
                    300, 320, 340};
            int[] colorRangeMin = dc.getResources().getIntArray(R.array.color_range_min);
            int[] colorRangeMax = dc.getResources().getIntArray(R.array.color_range_max);


            int baseColorIndex = getBasecolorIndex(dc);
            if (baseColors == null) {
                baseColors = dc.getResources().getIntArray(R.array.basecolors);
            }
            // Per-theme slot window, indexed by the saved base-color index, so color_range_min and
            // color_range_max need an entry for every base color.
            long rangeMin = colorRangeMin[baseColorIndex];
            long rangeMax = colorRangeMax[baseColorIndex];
            // For the custom slot, the window is chosen from the actual hue: 260..360 or 0..50
            // counts as red, saturation up to 0.2 as gray, and 25..200 as blue, so 25..50 counts
            // as both red and blue.
            if (baseColorIndex == baseColors.length - 1) {
                float h = dbse[0];
                boolean redRange = false;
                if ((h >= 260f && h <= 360f) || (h >= 0f && h <= 50f)) {
                    redRange = true;
                }
                boolean grayRange = false;
                if (dbse[1] <= 0.2) {
                    grayRange = true;
                }

                boolean blueRange = false;
                if (h <= 200f && h >= 25f) {
                    blueRange = true;
                }

                // The condition reduces to neither gray nor red; hues above 50 up to 200 then get
                // slots 3..12, and hues above 200 and below 260 get 3..20, while gray or red gets
                // 0..25.
                if (!grayRange && (grayRange || !redRange)) {
                    if (!blueRange) {
                        rangeMin = 3;
                        rangeMax = 20;
                    } else {
                        rangeMin = 3;
                        rangeMax = 12;
                    }
                } else {
                    rangeMin = 0;
                    rangeMax = 25;


                }
            }
            // With a window starting at 3, every eighth index (8, 16, ...) returns one fixed
            // constant color instead of a computed hue.
            if (rangeMin == 3 && index % 8 == 0) {
                return -950145;
            }
            // Steps three slots per index and wraps inside the window. With window 3..12 (10
            // slots) and index 2: 6/10 = 0, (0+6)%10 = 6, slot 3+6 = 9, hue 90; with index 4:
            // 12/10 = 1, (1+12)%10 = 3, slot 6, hue 60.
            dbse[0] = graphic[(int) (rangeMin + (((long) (index * 3)) / (rangeMax - rangeMin + 1) + index * 3) % (rangeMax - rangeMin + 1))];
            rgb = ColorUtils.hsvToRgb(dbse[0], dbse[1], dbse[2]);
            ret = Color.rgb(rgb[0], rgb[1], rgb[2]);

        }
        return ret;
	}

	public static int getRainbowColor(int index) {
		float[] dbse = new float[3];
		// The hue starts at 38 and drops 6 degrees per index, wrapping at 0: index 0 gives 38, 6
		// gives 2, and 7 gives 356; saturation and brightness are fixed at full.
		dbse[0] = (398 - index * 6) % 360f;
		dbse[1] = 1f;
		dbse[2] = 1f;
		int[] a = ColorUtils.hsvToRgb(dbse[0], dbse[1], dbse[2]);

		int ret = Color.rgb(a[0], a[1], a[2]);
		return ret;
	}

	public static ColorStateList createSelectedColorList(int unselector,
			int selected) {

		// ColorStateList uses the first spec that matches, so the selected spec comes before the
		// empty catch-all that supplies the unselected color.
		int[] realStateColor = { selected, unselector };
		int[] stateSpecs = { android.R.attr.state_selected, };
		return new ColorStateList(new int[][] { stateSpecs, new int[] {} },
				realStateColor);
	}

	public static ColorStateList createPressedColorList(int unpressed,
			int pressed) {
		// Same first-match order as createSelectedColorList, with the pressed state instead of the
		// selected state.
		int[] realStateColor = { pressed, unpressed };
		int[] stateSpecs = { android.R.attr.state_pressed, };
		return new ColorStateList(new int[][] { stateSpecs, new int[] {} },
				realStateColor);
	}

	public static int[] colorToRgbArray(int color) {
		int[] rgb = new int[3];
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		return rgb;
	}

	public static boolean isLightStatusBar(Activity activity) {
		// The light-status-bar flag only exists from API 23, so older devices always report false.
		if (Build.VERSION.SDK_INT >= 23) {
			View decorView = activity.getWindow().getDecorView();
			if (decorView != null) {
				int vis = decorView.getSystemUiVisibility();
				if ((vis & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {// 亮色模式
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

    public static void setLightStatusBar(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (light) {
                    // Only this one bit is set or cleared; the other system UI visibility flags
                    // already on the decor view are kept.
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

	public static void applyTitleBarStyle(Activity activity, View titleBar,
			TextView title, TextView action, ImageView titleLogo) {
			// Two palettes: the theme-colored bar with white text and icons, or the fixed
			// titlebar_bg with black text. Any of title, action or titleLogo may be null, but
			// titleBar may not.
			if (!statusBarSkipped) {
				titleBar.setBackgroundColor(getCurrentBaseColor(activity));
				if (titleLogo != null) {

					ViewGroup.LayoutParams tlp = titleLogo.getLayoutParams();
					// The logo is resized to a 16 dp square by editing its existing LayoutParams
					// in place.
					tlp.width = dpToPixel(activity, 16);
					tlp.height = dpToPixel(activity, 16);
					// White icon normally and semi-transparent white while pressed, both made by
					// tinting the same drawable's alpha mask.
					titleLogo.setImageDrawable(UiStyleUtils
							.createIconSelector(activity, Color.WHITE,
									0x88FFFFFF,
									R.drawable.earncallfare_title_back_normal));
				}
				boolean highDensity = isHighDensity(activity);

				if (title != null) {
					// 16 sp on xxhdpi and denser screens, 18 sp otherwise.
					title.setTextSize(highDensity?16:18);
					title.getPaint().setFakeBoldText(true);
					title.setTextColor(0xFFFFFFFF);
				}

				if (action != null) {
					action.setTextSize(highDensity?16:18);
					// The pressed color is fully transparent, so the action label disappears while
					// held.
					action.setTextColor(UiStyleUtils.createPressedColorList(
							0xFFFFFFFF, 0x00000000));
				}
			} else {
				titleBar.setBackgroundColor(ApiUtil.getColor(R.color.titlebar_bg));
				if (titleLogo != null) {

					// The cast requires the logo's parent to be a LinearLayout on this path, or a
					// ClassCastException is thrown.
					ViewGroup.LayoutParams tlp = (LinearLayout.LayoutParams) titleLogo.getLayoutParams();
					tlp.width = dpToPixel(activity, 16);
					tlp.height = dpToPixel(activity, 16);
					// iconColor 0 loads the icon untinted for the normal state; only the pressed
					// state is tinted grey.
					titleLogo.setImageDrawable(UiStyleUtils
							.createIconSelector(activity, 0, 0xff545454,
									R.drawable.earncallfare_title_back_normal));
				}

				boolean highDensity = isHighDensity(activity);
				if (title != null) {
					title.setTextSize(highDensity?16:18);
					title.getPaint().setFakeBoldText(true);
					title.setTextColor(0xFF000000);
				}

				if (action != null) {
					action.setTextSize(highDensity?16:18);
					action.setTextColor(UiStyleUtils.createPressedColorList(
							0xFF000000, 0x00000000));

				}
			}
	}


	public static GradientDrawable createRoundedRect(int color, int cornerRadi) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setCornerRadius(cornerRadi);
		return gd;
	}

	/**
	 * Both layers share the stroke and radius and differ only in fill; the pressed layer is added
	 * first because StateListDrawable uses the first matching entry.
	 */
	public static StateListDrawable createButtonSelector(int strokeWidth,
			int strokeColor, int normalColor, int pressedColor, int cornerRadi) {

		StateListDrawable sd = new StateListDrawable();
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(strokeWidth, strokeColor);
		gd.setColor(normalColor);
		gd.setCornerRadius(cornerRadi);

		GradientDrawable gd1 = new GradientDrawable();
		gd1.setStroke(strokeWidth, strokeColor);
		gd1.setColor(pressedColor);
		gd1.setCornerRadius(cornerRadi);

		sd.addState(new int[] { android.R.attr.state_pressed }, gd1);
		sd.addState(new int[] {}, gd);
		return sd;
	}

	public static StateListDrawable createCircleStateDrawable(int strokeWidth,
			int strokeColor, int pressedColor) {

		// The normal state is a transparent oval outline, and the matching state is an oval filled
		// with strokeColor; the pressedColor argument is used as the state attribute to match.
		GradientDrawable before = createWhiteOvalStroke(strokeColor, strokeWidth);


		GradientDrawable after = createOvalDrawable(strokeColor);

		StateListDrawable sd = new StateListDrawable();
		{
			sd.addState(new int[] { pressedColor }, after);
			sd.addState(new int[] {}, before);
		}
		return sd;
	}

	public static StateListDrawable createRoundRectSelector(int strokeWidth,
			int strokeColor, int cornerRadi, int pressedColor) {
		GradientDrawable before = createWhiteRoundRectStroke(strokeColor, cornerRadi, strokeWidth);
        // The matching state shows the stroke color at alpha 127 as a filled rounded rect, and the
        // normal state shows only the outline.
        GradientDrawable after = createFilledRoundDrawable(withAlpha(strokeColor, 127), new float[]{cornerRadi});

		StateListDrawable sd = new StateListDrawable();
		{
			sd.addState(new int[] { pressedColor }, after);
			sd.addState(new int[] {}, before);
		}
		return sd;
	}

	public static GradientDrawable createOvalDrawable(int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(color);
		return gd;
	}

	public static GradientDrawable createOvalStrokeDrawable(int color, int strokeColor, int strokeWidth) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setShape(GradientDrawable.OVAL);
		gd.setStroke(strokeWidth, strokeColor);
		return gd;
	}

	public static GradientDrawable createWhiteOvalStroke(int strokeColor, int strokeWidth) {
		GradientDrawable gd = new GradientDrawable();
		// 0x00FFFFFF has zero alpha, so only the stroke is visible.
		gd.setColor(0x00FFFFFF);
		gd.setShape(GradientDrawable.OVAL);
		gd.setStroke(strokeWidth, strokeColor);
		return gd;
	}

	public static GradientDrawable createWhiteRoundRectStroke(int strokeColor, int cornerRadi, int strokeWidth) {
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(strokeWidth, strokeColor);
		gd.setColor(0x00FFFFFF);
		gd.setCornerRadius(cornerRadi);
		return gd;
	}

	public static GradientDrawable createFilledRoundDrawable(int color, float[] roundRadi) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		// null keeps square corners and one value gives a uniform radius; otherwise the array goes
		// to setCornerRadii, which takes eight values, an x/y pair per corner starting at
		// top-left.
		if (roundRadi != null) {
			if (roundRadi.length == 1) {
				gd.setCornerRadius(roundRadi[0]);
			} else {
				gd.setCornerRadii(roundRadi);
			}

		}
		return gd;
	}
	
	public static GradientDrawable createRoundRectDrawable(int borderColor, int color, int strokeWidth, float[] roundRadi) {
		GradientDrawable gd = new GradientDrawable();
		gd.setStroke(strokeWidth, borderColor);
		gd.setColor(color);
		// Same radius rule as createFilledRoundDrawable, but roundRadi must not be null because
		// its length is read directly.
		if (roundRadi.length == 1) {
			gd.setCornerRadius(roundRadi[0]);
		} else {
			gd.setCornerRadii(roundRadi);
		}
		return gd;
	}

	public static GradientDrawable createStrokedRoundDrawable(int color, int strokeColor, int strokeWidth, float[] roundRadi) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(color);
		gd.setStroke(strokeWidth, strokeColor);
		if (roundRadi.length == 1) {
			gd.setCornerRadius(roundRadi[0]);
		} else {
			gd.setCornerRadii(roundRadi);
		}
		return gd;
	}
	

	public static StateListDrawable createRoundStateDrawable(
			int normalColor, int pressedColor, float[] radis, int pressedColor1) {
		StateListDrawable sd = new StateListDrawable();
		{
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);

			gd.setColor(normalColor);
			// Radii apply only with length 1 or 8; any other length leaves square corners. The
			// state matched is pressedColor1, and normalColor is the fallback.
			if (radis != null) {
				if (radis.length == 1) {
					gd.setCornerRadius(radis[0]);
				} else if (radis.length == 8) {
					gd.setCornerRadii(radis);
				}
			}

			GradientDrawable gd1 = new GradientDrawable();
			gd1.setShape(GradientDrawable.RECTANGLE);
			gd1.setColor(pressedColor);
			if (radis != null) {
				if (radis.length == 1) {
					gd1.setCornerRadius(radis[0]);
				} else if (radis.length == 8) {
					gd1.setCornerRadii(radis);
				}
			}
			sd.addState(new int[] { pressedColor1 }, gd1);
			sd.addState(new int[] {}, gd);
			return sd;
		}
	}

	public static void setBadgeStyle(TextView badge, Context dc,
			boolean largeScreen, boolean visible) {
		// A null badge is ignored. Hidden badges are set to GONE, so they take no layout space.
		if (badge == null) {
			return;
		}
		if (visible) {
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(0xFFFF0000);
			gd.setStroke(dpToPixel(dc,1), 0xFFFFFFFF);
			gd.setCornerRadius(dpToPixel(dc,10));

			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;
			// Large screens get one extra dp of vertical padding and 8 sp text; others get 9 sp.
			if (largeScreen) {
				left = dpToPixel(dc,5);
				right = dpToPixel(dc,5);
				top = dpToPixel(dc,2);
				bottom = dpToPixel(dc,3);
			} else {
				left = dpToPixel(dc,5);
				right = dpToPixel(dc,5);
				top = dpToPixel(dc,1);
				bottom = dpToPixel(dc,2);
			}
			badge.setTextSize(largeScreen?8:9);
			badge.setVisibility(View.VISIBLE);
			ApiUtil.setViewBackground(badge, gd);
			badge.setPadding(left, top,
					right,bottom);

			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	/**
	 * Captures the decor view, draws it at one eighth size and blurs it with radius 10, returning
	 * null on any failure. E.g. a 1080x2340 window with an 80 px status bar gives 135x282; the
	 * scaled window is 292 rows tall and is drawn from the top, so its lowest 10 rows fall
	 * outside.
	 */
	public static Bitmap getBlurredWindowBitmap(Activity activity) {
		Bitmap srcBmp = null, bluredBmp = null, dstBitmap = null;
		try {
			final View view = activity.getWindow().getDecorView();
			// Laying out at the current size first makes the drawing cache match what is on
			// screen.
			view.layout(0, 0, view.getWidth(), view.getHeight());
			view.buildDrawingCache();
			srcBmp = view.getDrawingCache();
			if (srcBmp == null) {
				srcBmp = drawViewToBitmap(view);
			}
			if (srcBmp == null) {
				return null;
			}
			int w = srcBmp.getWidth();
			int h = srcBmp.getHeight();

			int statusBarHeight = getStatusBarHeight(activity);

			// A same-size filtered copy that is what actually gets drawn; it and the source are
			// both recycled once the blur is done.
			dstBitmap = Bitmap.createScaledBitmap(srcBmp, w, h, true);
			// draw at 1/8 size so the blur is cheap
			bluredBmp = Bitmap.createBitmap((int) (view.getWidth() / 8f),
					(int) ((view.getHeight() - statusBarHeight) / 8f),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bluredBmp);
			// Scaling the canvas before drawing shrinks the full-size copy to 1/8, and the filter
			// flag smooths the downsampling.
			c.scale(1f / 8f, 1f / 8f);
			Paint p = new Paint();
			p.setFlags(Paint.FILTER_BITMAP_FLAG);
			c.drawBitmap(dstBitmap, 0, 0, p);
			bluredBmp = BlurUtil.applyBlur(bluredBmp, (int) (10f), true);
			view.destroyDrawingCache();
			if (!srcBmp.isRecycled()) {
				srcBmp.recycle();
				System.gc();
			}
			if (dstBitmap != null && !dstBitmap.isRecycled()) {
				dstBitmap.recycle();
				System.gc();
			}
			return bluredBmp;
		} catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e2) {
			if (srcBmp != null && !srcBmp.isRecycled()) {
				srcBmp.recycle();
			}
			if (dstBitmap != null && !dstBitmap.isRecycled()) {
				dstBitmap.recycle();
			}
			if (bluredBmp != null && !bluredBmp.isRecycled()) {
				bluredBmp.recycle();
			}
			System.gc();
			return null;
		}
	}

	public static Bitmap getBlurredBottomBar(Activity activity) {
	    Bitmap srcBmp = null, bluredBmp = null;
	    Bitmap cropedBmp = null;
	    try {
	        View view = activity.getWindow().getDecorView();
	        int w = view.getWidth();
	        int h = view.getHeight();
	        int screenHeight = getScreenHeight(activity);
	        // offset is how much taller the decor view is than the reported screen height; those
	        // bottom rows and the status bar are cropped off before blurring.
	        int offset = h - screenHeight;
	        view.layout(0, 0, w, h);
	        view.buildDrawingCache();
	        srcBmp = view.getDrawingCache();
	        if (srcBmp == null) {
                srcBmp = drawViewToBitmap(view);
            }
	        if (srcBmp == null) {
                return null;
            }
	        w = srcBmp.getWidth();
	        h = srcBmp.getHeight();
	        int statusBarHeight = getStatusBarHeight(activity);
	        // E.g. decor 2400 tall, screen 2280 and status bar 80: offset 120, crop from y 80 with
	        // height 2400 - 120 - 80 = 2200, and the blurred result is 275 rows.
	        cropedBmp = Bitmap.createBitmap(srcBmp, 0, statusBarHeight, w, h - offset - statusBarHeight);
	        bluredBmp = Bitmap.createBitmap((int) (view.getWidth() / 8f),
	                (int) ((h - offset - statusBarHeight) / 8f), Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(bluredBmp);
	        c.scale(1f / 8f, 1f / 8f);
	        Paint p = new Paint();
	        p.setFlags(Paint.FILTER_BITMAP_FLAG);
	        c.drawBitmap(cropedBmp, 0, 0, p);
	        bluredBmp = BlurUtil.applyBlur(bluredBmp, (int) (10f), true);
	        view.destroyDrawingCache();
	        if (!srcBmp.isRecycled()) {
	            srcBmp.recycle();
	            System.gc();
	        }
	        if (cropedBmp != null && !cropedBmp.isRecycled()) {
	            cropedBmp.recycle();
	            System.gc();
	        }
	        return bluredBmp;
	    } catch (Exception e) {
	        return null;
	    } catch (OutOfMemoryError oome) {
	        if (srcBmp != null && !srcBmp.isRecycled()) {
	            srcBmp.recycle();
	        }
	        if (cropedBmp != null && !cropedBmp.isRecycled()) {
	            cropedBmp.recycle();
	        }
	        if (bluredBmp != null && !bluredBmp.isRecycled()) {
	            bluredBmp.recycle();
	        }
	        System.gc();
	        return null;
	    }
	}
	
	public static Bitmap captureSquareScreenshot(Activity activity) {
		Bitmap srcBmp = null, outputBmp = null;
		try {
			View view = activity.getWindow().getDecorView();
			int w = view.getWidth();
			int h = view.getHeight();
			view.layout(0, 0, w, h);
			view.buildDrawingCache();
			srcBmp = view.getDrawingCache();
			if (srcBmp == null) {
				srcBmp = drawViewToBitmap(view);
			}
			if (srcBmp == null) {
				return null;
			}
			w = srcBmp.getWidth();
			h = srcBmp.getHeight();

			int statusBarHeight = getStatusBarHeight(activity);

			// The crop width is the shorter side, and the height is that minus the status bar,
			// starting just below it: a 1080x2340 window with an 80 px status bar gives 1080x1000
			// from y 80.
			outputBmp = Bitmap.createBitmap(srcBmp, 0, statusBarHeight, h > w ? w : h, (h > w ? w : h) - statusBarHeight);
			view.destroyDrawingCache();
			if (!srcBmp.isRecycled()) {
				srcBmp.recycle();
				System.gc();
			}
			return outputBmp;
		} catch (Exception e) {
            return null;
        } catch (OutOfMemoryError oome) {
			if (srcBmp != null && !srcBmp.isRecycled()) {
				srcBmp.recycle();
			}
			if (outputBmp != null && !outputBmp.isRecycled()) {
				outputBmp.recycle();
			}
			System.gc();
			return null;
		}
	}

	/**
	 * Fallback when the drawing cache is unavailable; null for a null view or when memory runs
	 * out.
	 */
	private static Bitmap drawViewToBitmap(View v) {
		if (v == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			if (bitmap == null) {
				return null;
			}
			Canvas c = new Canvas(bitmap);
			// Shifting by the negative scroll offset puts the currently visible region at the
			// bitmap's origin.
			c.translate(-v.getScrollX(), // Substract the scroll
					-v.getScrollY());

			v.draw(c);
		} catch (OutOfMemoryError oome) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			System.gc();
			return null;
		}
		return bitmap;
	}

	public static boolean saveBitmapAsPng(Bitmap bitmap, String path) {
		File file = new File(path);
		// Any existing file is deleted first so the stream writes a fresh file.
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream os = null;
		boolean saved = false;
		try {
			os = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.flush();
			// Set only once compress and flush have run without an IOException; the stream is
			// closed in every case.
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return saved;
	}

	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		// Recycling happens after compress, when the bytes are already in the stream, so the
		// returned array is unaffected; with recycle true the caller must not use the bitmap
		// again.
		if (recycle){
			bitmap.recycle();
		}
		byte[] array = os.toByteArray();
		try {
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	public static Bitmap decodeRawResourceScaled(Context c, int resId,
			int widthFit, int heightFit) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inInputShareable = true;
		opt.inPurgeable = true;
		InputStream is = c.getResources().openRawResource(resId);
		Bitmap ret;
		try {
			// Decodes at full size, closes the stream even if decoding throws, then scales into
			// widthFit x heightFit with scaleToFit.
			ret = BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return scaleToFit(ret, widthFit, heightFit);
	}


	public static Bitmap loadAssetBitmap(String filePath) {
		Bitmap bitmap;
		try {
			// Uses the application context, so it works without an Activity; returns null if the
			// asset cannot be opened.
			InputStream is = MyApplication.getAppContext().getResources().getAssets().open(filePath);
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	 public static String bitmapToBase64(Bitmap bitmap) {

	        String result = "";
	        ByteArrayOutputStream baos = null;
	        try {
	            if (bitmap != null) {
	                baos = new ByteArrayOutputStream();
	                // JPEG carries no alpha channel, and NO_WRAP keeps the Base64 text on one
	                // line; a null bitmap gives an empty string.
	                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

	                byte[] bitmapBytes = baos.toByteArray();
	                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
	                baos.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return result;
	    }

	public static Bitmap tintBitmap(Context c, Bitmap bitmap, int color) {
		if (bitmap == null) {
			return null;
		}
		Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), bitmap.getConfig());
		Canvas canvasResult = new Canvas(bitmapResult);
		Paint paint = new Paint();
		paint.setColor(color);
		Matrix matrix = new Matrix();
		// extractAlpha gives a mask of the bitmap's shape, and drawing it with a colored paint
		// fills that shape with the color, so the original colors are replaced and transparent
		// areas stay transparent.
		canvasResult.drawBitmap(bitmap.extractAlpha(), matrix, paint);
		return bitmapResult;
	}

	public static Bitmap tintResourceBitmap(Context c, int resId, int color) {
		BitmapFactory.Options imageOptions = new BitmapFactory.Options();
		// Decoded at full resolution with no sample size; the result has the same size and config
		// as the decoded resource.
		Bitmap bmpOrg = BitmapFactory.decodeResource(c.getResources(), resId,
				imageOptions);
		Bitmap bitmapResult = Bitmap.createBitmap(bmpOrg.getWidth(),
				bmpOrg.getHeight(), bmpOrg.getConfig());
		Canvas canvasResult = new Canvas(bitmapResult);
		Paint paint = new Paint();
		paint.setColor(color);
		Matrix matrix = new Matrix();
		canvasResult.drawBitmap(bmpOrg.extractAlpha(), matrix, paint);
		return bitmapResult;
	}


	public static int withAlpha(int color, int alpha) {
		int r = Color.red(color) > 255 ? 255 : Color.red(color);
		int g = Color.green(color) > 255 ? 255 : Color.green(color);
		int b = Color.blue(color) > 255 ? 255 : Color.blue(color);

		// Replaces only the alpha, e.g. alpha 127 makes the color about half transparent.
		return Color.argb(alpha, r, g, b);
	}

	public static Bitmap scaleBitmapToWidth(Bitmap originalBitmap, int width) {
		if (originalBitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// One factor on both axes keeps the aspect ratio: 400x300 scaled to width 200 gives 0.5
		// and 200x150.
		float scale = width * 1f / originalBitmap.getWidth();
		matrix.postScale(scale, scale);
		return Bitmap
				.createBitmap(originalBitmap, 0, 0,
						originalBitmap.getWidth(),
						originalBitmap.getHeight(), matrix, true);
	}

	public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix matrix = new Matrix();

		float wscale = width / (float) w;

		float hscale = height / (float) h;

		// The smaller factor makes the result fit inside the box without distortion: 400x200 into
		// 100x100 uses 0.25 and gives 100x50. The bitmap must not be null.
		float fscale = wscale < hscale ? wscale : hscale;

		matrix.postScale(fscale, fscale);

		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

		return bitmap;
	}

	public static Bitmap roundCornerCrop(Bitmap sourceBitmap,
			float targetAspectRatio, int cornerRadius) {
		if (sourceBitmap == null) {
			return null;
		}
		int sourceWidth = sourceBitmap.getWidth();
		int sourceHeight = sourceBitmap.getHeight();
		Bitmap bitmapResult = null;
		// A ratio of 0 or less only rounds the corners of the whole image; otherwise the image is
		// center-cropped to width/height = targetAspectRatio first.
		if(targetAspectRatio <= 0){
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			bitmapResult = Bitmap.createBitmap(sourceWidth,
					sourceHeight, Bitmap.Config.ARGB_8888);
			Canvas canvasResult = new Canvas(bitmapResult);
			RectF r = new RectF(0.0f, 0.0f, sourceWidth,
					sourceHeight);
			canvasResult.drawRoundRect(r, cornerRadius, cornerRadius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvasResult.drawBitmap(sourceBitmap, 0, 0, paint);
			
		}else{
			
			float w, h;
			float rate;

			float xs = 0;
			float ys = 0;
			
			float widthAspectRatio = 1.0f * sourceWidth / sourceHeight;
			// A source wider than the target keeps its height and narrows: 400x200 at ratio 1
			// gives 200x200 with xs = -100, shifting the image left to center it.
			if (widthAspectRatio > targetAspectRatio) {
				h = sourceHeight;

				rate = sourceHeight * targetAspectRatio;
				ys = 0;
				xs = (rate - sourceWidth) / 2f;
				w = rate;

			} else {
				// A source taller than the target keeps its width: 200x400 at ratio 1 gives
				// 200x200 with ys = -100.
				w = sourceWidth;
				rate = (sourceWidth / targetAspectRatio);
				xs = 0;
				ys = (rate - sourceHeight) / 2f;
				h = rate;
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			bitmapResult = Bitmap.createBitmap((int) w,
					(int) h, Bitmap.Config.ARGB_8888);
			Canvas canvasResult = new Canvas(bitmapResult);
			RectF r = new RectF(0.0f, 0.0f, w,
					h);
			canvasResult.drawRoundRect(r, cornerRadius, cornerRadius, paint);

			// The rounded rect drawn first acts as a mask; SRC_IN then keeps the bitmap's pixels
			// only where that mask is opaque.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvasResult.drawBitmap(sourceBitmap, xs, ys, paint);
		}
		return bitmapResult;
	}

	public static Bitmap createRoundRectBitmap(Bitmap bitmapOrg, int widthFit, int heightFit, float rx, float ry) {
		Paint paint;
		paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmapResult = Bitmap.createBitmap(widthFit, heightFit, Bitmap.Config.ARGB_8888);
		Canvas canvasResult = new Canvas(bitmapResult);
		RectF rect = new RectF(0, 0, widthFit, heightFit);
		canvasResult.drawRoundRect(rect, rx, ry, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The source is drawn unscaled at the origin, so it should already be widthFit x
		// heightFit; larger images are clipped, and smaller ones leave transparent margins.
		canvasResult.drawBitmap(bitmapOrg, 0, 0, paint);
		return bitmapResult;
	}


	public static Bitmap roundCornerBitmap(Bitmap bitmapOrg, int widthFit,
			int heightFit, int cornerRadius) {
		Paint paint;
		paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmapResult = Bitmap.createBitmap(widthFit, heightFit, Bitmap.Config.ARGB_8888);
		Canvas canvasResult = new Canvas(bitmapResult);
		RectF rect = new RectF(0, 0, widthFit, heightFit);
		canvasResult.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvasResult.drawBitmap(bitmapOrg, 0, 0, paint);
		return bitmapResult;
	}
	
	public static Bitmap createCircleBitmap(Bitmap bitmap, int diameter) {
		if (bitmap == null) {
			return null;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmapCircle = Bitmap.createBitmap(diameter, diameter,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapCircle);
		// The circle fills the diameter square; the source is drawn unscaled from its top-left
		// corner, and integer halving moves the center half a pixel for odd diameters.
		canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return bitmapCircle;
	}

	public static Bitmap toCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float diameter = Math.min(w, h);

		float offsetX = 0;
		float offsetY = 0;

		// Centers the largest circle on the longer axis: 300x200 gives diameter 200 and offsetX
		// 50.
		if (w >= h) {
			offsetX = (w - h) / 2f;
			offsetY = 0;
		} else {
			offsetX = 0;
			offsetY = (h - w) / 2f;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmapCircle = Bitmap.createBitmap((int) diameter,
				(int) diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapCircle);
		canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, -offsetX, -offsetY, paint);
		// The input is recycled, so the caller must not use it after this call.
		bitmap.recycle();
		return bitmapCircle;
	}


	public static Bitmap rotateBitmap(Bitmap origin, int alpha) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		// The alpha argument is the rotation angle in degrees.
		matrix.postRotate(alpha);
		Bitmap newBM = null;
		try {
			newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
					true);
		} catch (OutOfMemoryError e2) {
		}
		// On OutOfMemoryError the original is returned unrotated.
		if (newBM == null) {
			newBM = origin;
		}
		// The source is recycled only when a new bitmap was made, so it stays alive if
		// createBitmap hands back the same object.
		if (origin != newBM) {
			origin.recycle();
		}
		return newBM;
	}

	

	public static Bitmap loadFileBitmapFitScreen(String filename,
			Context dc, int fitWidth, int fitHeight) {
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);

			float ww = getScreenWidth(dc) * 1f;
			float hh = getScreenHeight(dc) * 1f;
			// E.g. a 4000x3000 photo on a 1080x1920 screen: ws = ceil(3.70) = 4, hs = ceil(1.56) =
			// 2, so the larger factor 4 decodes it at about 1000x750.
			int ws = (int) Math.ceil(options.outWidth / ww);
			int hs = (int) Math.ceil(options.outHeight / hh);

			if (ws > hs) {
				options.inSampleSize = ws;
			} else {
				options.inSampleSize = hs;
			}

			options.inJustDecodeBounds = false;
			Bitmap tempBitmap = BitmapFactory.decodeFile(filename, options);
			// EXIF rotation is applied after decoding, and scaleToFit then fits the result into
			// fitWidth x fitHeight.
			int angle = readExifRotation(filename);
			if (angle != 0 && tempBitmap != null) {
				tempBitmap = rotateBitmap(tempBitmap, angle);
			}
			Bitmap bitmap = tempBitmap ;
			return scaleToFit(bitmap, fitWidth, fitHeight);
		}
	}

	public static Bitmap loadFileBitmapForRows(String filename,
			Activity activity, int rows) {

		if (TextUtils.isEmpty(filename)) {
			return null;
		}
		{
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);

			Display display = activity.getWindowManager().getDefaultDisplay();
			float w = display.getWidth() * 1f;
			// The target cell is the display split into rows along both axes: rows 3 on 1080x1920
			// gives a 360x640 cell. An empty filename returns null before any decoding.
			float ww = w / (rows * 1f);
			float hh = display.getHeight() * 1f / rows;
			int ws = (int) Math.ceil(options.outWidth / ww);
			int hs = (int) Math.ceil(options.outHeight / hh);

			if (ws > hs) {
				options.inSampleSize = ws;
			} else {
				options.inSampleSize = hs;
			}

			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filename, options);
			int angle = readExifRotation(filename);
			if (angle != 0 && bitmap != null) {
				bitmap = rotateBitmap(bitmap, angle);
			}
			return bitmap;

		}
	}

    public static Bitmap loadResourceScaledForHeight(Activity activity,
                                                     int bitmapResId, int rows) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(activity.getResources(),
                    bitmapResId, options);

            int w = getScreenWidth(activity);
            // Same cell sizing as loadFileBitmapForRows, for a resource; the bounds-only pass
            // returns no bitmap, so an OutOfMemoryError in the full decode yields null.
            int ww = (int) (w * 1f / (rows * 1f));
            int hh = (int) (getScreenHeight(activity) * 1f / rows);
            int ws = (int) Math.ceil((float) options.outWidth / ww);
            int hs = (int) Math.ceil((float) options.outHeight / hh);

            if (ws > hs) {
                options.inSampleSize = ws;
            } else {
                options.inSampleSize = hs;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(activity.getResources(),
                    bitmapResId, options);
        } catch (OutOfMemoryError oome) {
        }
        return bitmap;
    }

	public static Bitmap decodeResourceScaledToScreen(Context context, int resId) {
        Bitmap bitmap = null;
        try {


            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    resId, opt);


            int screenW = getScreenWidth(context);
            int screenH = getScreenHeight(context);
            // The sample size makes the decoded image at most about screen size on its larger
            // overshoot; OutOfMemoryError yields null.
            int ws = (int) Math.ceil(opt.outWidth / ((screenW ) * 1f));
            int hs = (int) Math.ceil(opt.outHeight / ((screenH) * 1f));

            if (ws > hs) {
                opt.inSampleSize = ws;
            } else {
                opt.inSampleSize = hs;
            }

            opt.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    resId, opt);
        } catch (OutOfMemoryError oome) {
        }
		return bitmap;
	}



    public static StateListDrawable createOvalSelector(int backgroudColor,
                                                       int pressColor, int checkedState) {
        StateListDrawable sd = new StateListDrawable();
        {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(backgroudColor);

            GradientDrawable gd1 = new GradientDrawable();
            gd1.setShape(GradientDrawable.OVAL);
            gd1.setColor(pressColor);

            // The caller supplies the state attribute; its layer is added before the empty
            // fallback so it wins when matched.
            sd.addState(new int[] { checkedState }, gd1);
            sd.addState(new int[] {}, gd);
            return sd;
        }
    }

	public static StateListDrawable createImageSelector(Activity activity,
			int imageColor, int pressedColor, int normalResid, int pressResid) {
		// Null only when both ids are 0 or less. A color of 0 uses the resource as it is, any
		// other color tints it, and the second image is shown in the selected state.
		if (pressResid <= 0 && normalResid <= 0) {
			return null;
		}
		StateListDrawable sd = new StateListDrawable();
		{
			Drawable nd = null;
			if (imageColor == 0) {
				nd = ApiUtil.getDrawable(activity, normalResid);
			} else {
				Bitmap normalImage = UiStyleUtils.createTintedResourceBitmap(
						activity, normalResid, imageColor, 1);
				nd = new BitmapDrawable(activity.getResources(), normalImage);
			}
			Drawable pd = null;

			if (pressedColor == 0) {
				pd = ApiUtil.getDrawable(activity, pressResid);
			} else {
				Bitmap pressedImage = UiStyleUtils.createTintedResourceBitmap(
						activity, pressResid, pressedColor, 1);
				pd = new BitmapDrawable(activity.getResources(), pressedImage);
			}

			sd.addState(new int[] { android.R.attr.state_selected }, pd);
			sd.addState(new int[] {}, nd);
		}
		return sd;
	}

	public static StateListDrawable createIconSelector(Context c,
			int iconColor, int pressedColor, int resId) {
		StateListDrawable sd = new StateListDrawable();
		{
			Bitmap normalBitmap;
			// iconColor 0 loads the icon untinted through the application context; the pressed
			// image is always tinted, so a pressedColor of 0 gives a fully transparent pressed
			// state.
			if (iconColor == 0) {
				normalBitmap = loadScaledResourceBitmap(resId, 1);
			} else {
				normalBitmap = tintResourceBitmap(c, resId, iconColor);
			}
			Bitmap pressedBitmap = tintResourceBitmap(c, resId, pressedColor);

			sd.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(c.getResources(),
					pressedBitmap));
			sd.addState(new int[] {}, new BitmapDrawable(c.getResources(), normalBitmap));
		}
		return sd;
	}

	public static int lightenColor(int baseColor) {
		// Adds 10 to each channel, capped at 255: (250, 100, 0) becomes (255, 110, 10). Color.rgb
		// makes the result opaque.
		int r = Color.red(baseColor) + 10 > 255 ? 255
				: Color.red(baseColor) + 10;
		int g = Color.green(baseColor) + 10 > 255 ? 255 : Color
				.green(baseColor) + 10;
		int b = Color.blue(baseColor) + 10 > 255 ? 255 : Color.blue(baseColor) + 10;
		return Color.rgb(r, g, b);
	}

	public static int brightenColor(int baseColor, int lightness) {
		int r = Color.red(baseColor) + lightness > 255 ? 255
				: Color.red(baseColor) + lightness;
		int g = Color.green(baseColor) + lightness > 255 ? 255 : Color
				.green(baseColor) + lightness;
		int b = Color.blue(baseColor) + lightness > 255 ? 255
				: Color.blue(baseColor) + lightness;
		return Color.rgb(r, g, b);
	}

	public static int withLightness(int baseColor, float lightness) {
		int[] rgb = colorToRgbArray(baseColor);
		float[] hsv = ColorUtils.rgbToHsv(rgb[0], rgb[1], rgb[2]);
		// Keeps hue and saturation and replaces the HSV value, which runs from 0 to 1.
		hsv[2] = lightness;
		rgb = ColorUtils.hsvToRgb(hsv[0], hsv[1], lightness);
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}

    public static int withTranslucentAlpha(int color) {
        int r = Color.red(color) > 255 ? 255 : Color.red(color);
        int g = Color.green(color) > 255 ? 255 : Color.green(color);
        int b = Color.blue(color) > 255 ? 255 : Color.blue(color);
        // Alpha 125 of 255 makes the color just under half opaque.
        return Color.argb(125, r, g, b);
    }

	public static Bitmap loadScaledFileBitmap(String filename, Activity activity) {
		{

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);

			Display display = activity.getWindowManager().getDefaultDisplay();
			int w = display.getWidth();
			int h = display.getHeight();
			// Same sampling as loadFileBitmapFitScreen against the display's current size, plus
			// EXIF rotation, but with no final scaling.
			int ws = (int) Math.ceil(options.outWidth / (w * 1f));
			int hs = (int) Math.ceil(options.outHeight / (h * 1f));

			if (ws > hs) {
				options.inSampleSize = ws;
			} else {
				options.inSampleSize = hs;
			}

			options.inJustDecodeBounds = false;
			Bitmap tempBitmap = BitmapFactory.decodeFile(filename, options);
			int angle = readExifRotation(filename);
			if (angle != 0 && tempBitmap != null) {
				tempBitmap = rotateBitmap(tempBitmap, angle);
			}
			return tempBitmap;

		}
	}

	public static int readExifRotation(String fileName) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(fileName);
			int ori = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; normal, mirrored or transposed
			// orientations and unreadable files all give 0.
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static StateListDrawable createDotStateDrawable(int normalColor,
			int pressColor, int pressState) {
		StateListDrawable sd = new StateListDrawable();
		{
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.OVAL);
			gd.setColor(normalColor);

			GradientDrawable gd1 = new GradientDrawable();
			gd1.setShape(GradientDrawable.OVAL);
			gd1.setColor(pressColor);

			// The caller's state attribute is matched first, and the empty spec supplies the
			// normal dot.
			sd.addState(new int[] { pressState }, gd1);
			sd.addState(new int[] {}, gd);
			return sd;
		}
	}

	public static String getImageSizeString(String filename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		// Only the header is read; the result has the form width+height, e.g. "640+480", which
		// parseSizeWidth and parseSizeHeight split again.
		String imageSizeString = String.valueOf(options.outWidth) + "+"
				+ String.valueOf(options.outHeight);
		return imageSizeString;

	}
	public static int parseSizeWidth(String imageSize) {
		// split takes a regular expression, so the plus sign has to be escaped.
		int w = Integer.parseInt(imageSize.split("\\+")[0]);
		return w;
	}
	
	public static int parseSizeHeight(String imageSize) {
		int h = Integer.parseInt(imageSize.split("\\+")[1]);
		return h;
	}

	public static StateListDrawable createPressedRoundSelector(int normal,
			int pressed, int radi) {
		StateListDrawable drawable = new StateListDrawable();
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(normal);
		normalDrawable.setCornerRadius(radi);

		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(pressed);
		pressedDrawable.setCornerRadius(radi);

		// The pressed layer goes first so StateListDrawable matches it before the empty fallback.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawable);
		drawable.addState(new int[] {}, normalDrawable);

		return drawable;

	}

    public static boolean isHighDensity(Context context) {
        if (densityDpi == 0) {
            Display display = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        }
        // DENSITY_XXHIGH is 480 dpi; the first reading is cached in densityDpi and reused even if
        // later calls pass another Context.
        return densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }


	public static String getSystemLocaleString() {
		String ret = "";
		Locale locale = null;
		if (Build.VERSION.SDK_INT >= 24) {
			// Resources.getSystem reflects the device settings, not any app locale applied through
			// wrapContextWithLanguage; on API 24+ the first entry of the locale list is used.
			locale = Resources.getSystem().getConfiguration().getLocales().get(0);
		} else {
			locale = Resources.getSystem().getConfiguration().locale;
		}

		ret = localeToString(locale);

		return ret;
	}

    public static Locale getAppLocale() {
        Locale currentLocale = null;
        // Maps the stored "Language" choice to a Locale; the default "System_Language", any
        // unlisted value and an empty value all fall back to the system locale.
        String configLanguage =  PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                .getString("Language", "System_Language");
        if (!TextUtils.isEmpty(configLanguage)) {
            if (configLanguage.equals("English")) {
                currentLocale = Locale.ENGLISH;
            } else if (configLanguage.equals("Simple_Chinese")) {
                currentLocale = Locale.CHINA;
            }else if (configLanguage.equals("Tradition_Chinese")) {
                currentLocale = Locale.TRADITIONAL_CHINESE;
            }else if (configLanguage.equals("JAPANESE")) {
                currentLocale = new Locale("ja", "JP");
            }else if (configLanguage.equals("KOREAN")) {
                currentLocale = new Locale("ko", "KR");
            }else if (configLanguage.equals("HINDI")) {
                currentLocale = new Locale("hi", "IN");
            }else if (configLanguage.equals("FRENCH")) {
                currentLocale = new Locale("fr", "FR");
            }else if (configLanguage.equals("THAI")) {
                currentLocale = new Locale("th", "TH");
            }else if (configLanguage.equals("Spanish")) {
                currentLocale = new Locale("es", "ES");
            }else if (configLanguage.equals("German")) {
                currentLocale = new Locale("de", "DE");
            }else if (configLanguage.equals("Italian")) {
                currentLocale = new Locale("it", "IT");
            }else if (configLanguage.equals("Vietnamese")) {
                currentLocale = new Locale("vi", "VN");
            }else if (configLanguage.equals("dansk")) {
                currentLocale = new Locale("da", "DK");
            }else if (configLanguage.equals("Finnish")) {
                currentLocale = new Locale("fi", "FI");
            }else if (configLanguage.equals("Urdu")) {
                currentLocale = new Locale("ur", "PK");
            }else if (configLanguage.equals("Arabic")) {
                currentLocale = new Locale("ar", "AE");
            } else {
                if (Build.VERSION.SDK_INT >= 24) {
                    currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                } else {
                    currentLocale = Resources.getSystem().getConfiguration().locale;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                currentLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
            } else {
                currentLocale = Resources.getSystem().getConfiguration().locale;
            }
        }
        return currentLocale;
    }

    public static boolean isChineseLocale(Context context) {
        Locale currentLocale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            currentLocale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            currentLocale = context.getResources().getConfiguration().locale;
        }

        // Reads the given context's configuration, so any locale override applied to it is
        // reflected; the language code "zh" matches.
        boolean isChinesee = currentLocale.getLanguage().endsWith("zh");
        if (isChinesee) {
            return true;
        } else {
            return false;
        }
    }



    public static Context wrapContextWithLanguage(Context context) {
        String configLanguage =  PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance())
                .getString("Language", "System_Language");
        // The preference default is never empty, so the locale is applied unless an empty string
        // was stored, in which case the context is returned unchanged.
        if (!TextUtils.isEmpty(configLanguage)) {
            Locale currentLocale = getAppLocale();
            Resources resources =context.getApplicationContext().getResources();
            Configuration configuration =resources.getConfiguration();
            if (Build.VERSION.SDK_INT >= 24) {
                LocaleList.getAdjustedDefault();
                // On API 24+ the JVM default locale is also changed and a new configuration
                // context is returned; on older versions the application resources are updated in
                // place and the original context is returned.
                configuration.setLocale(currentLocale);
                Locale.setDefault(currentLocale);

                context =context.getApplicationContext().
                        createConfigurationContext(configuration);

                LocaleList.getAdjustedDefault();
            } else {
                DisplayMetrics dm = resources.getDisplayMetrics();
                configuration.locale = currentLocale;
                resources.updateConfiguration(configuration, dm);
            }
        }
        return context;
    }

	public static String localeToString(Locale locale) {
		String language = locale.getLanguage();
		if (TextUtils.isEmpty(language)) {
			language = "";
		}
		String country = locale.getCountry();
		if (TextUtils.isEmpty(country)) {
			country = "";
		}

		// The underscore is added only when both parts are present: zh + CN gives "zh_CN", a
		// language alone gives "en", and a country alone gives "US".
		return language
				+ ((!TextUtils.isEmpty(language) && !TextUtils
						.isEmpty(country)) ? "_" : "") + country;

	}
	
	
	public static String getStringInSystemLocale(Activity activity, int resId) {
		String value = "";
		// Reads one string in the device locale even when the app shows another language.
		Configuration config = activity.getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= 24) {
			
			LocaleList systemLIST = LocaleList.getAdjustedDefault();
			Locale systemLocale = null;
			systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
			
			// A copy of the activity's Configuration is set to the system locale and read through
			// a separate context.
			Configuration systemConfig = new Configuration(config);
			systemConfig.setLocale(systemLocale);

			value = activity.createConfigurationContext(systemConfig).getResources().getString(resId);
			
			// restore the previous locale list
			int i = systemLIST.size() - 1;
			while (i >= 0) {
				systemLocale = systemLIST.get(i);
				config.setLocale(systemLocale);
				Locale.setDefault(systemLocale);

				activity.createConfigurationContext(config);
				i--;
			}
		} else {
			config.locale = Resources.getSystem().getConfiguration().locale;
			DisplayMetrics metrics = new DisplayMetrics();
			Display device = activity.getWindowManager().getDefaultDisplay();
			device.getMetrics(metrics);
			Resources authResources = new Resources(activity.getAssets(),
					metrics, config);
			value = authResources.getString(resId);
		}
		return value;
	}

	public static String replaceUserPlaceholders(String text){

		if (TextUtils.isEmpty(text)){
			return "";
		}
		// Empty text gives an empty string; a missing phone number or invite code is replaced by
		// an empty string, and every occurrence of each placeholder is replaced.
		String phoneNum = AppPreferences.getInstance().getPhoneNumber();
		if (TextUtils.isEmpty(phoneNum)){
			phoneNum = "";
		}
		String inviteCode = AppPreferences.getInstance().getInviteCode();
		if (TextUtils.isEmpty(inviteCode)){
			inviteCode = "";
		}
		return text.replace("#userid#", phoneNum)
				.replace("#username#", inviteCode);
	}

	public static String ensureAbsoluteUrl(String url, String baseUrl){
		if (!TextUtils.isEmpty(url)){
			// The prefix check is case-sensitive; a relative url such as "img/a.png" becomes
			// baseUrl followed by "img/a.png", and null or empty gives an empty string.
			if (!url.startsWith("http://") && !url.startsWith("https://")){
				url = baseUrl + url;
			}
		} else {
			url = "";
		}
		return url;
	}

	/**
	 * Whether the number is an 11-digit mainland China mobile number,
	 * optionally prefixed with 0086 or +86.
	 */
	public static boolean isChinaMobileNumber(String destination1) {
		if (TextUtils.isEmpty(destination1)){
			return false;
		}

		// A number without a 00 or + prefix must be 11 digits starting with 1 but not 10. With a
		// prefix, only 0086 or +86 is accepted and then stripped before the same check, so
		// "+8612345678901" becomes "12345678901" and passes, while "0044..." is rejected.
		if (!destination1.startsWith("00") && !destination1.startsWith("+")) {
			if (!destination1.startsWith("1") || destination1.startsWith("10") || destination1.length() != 11) {
				return false;
			}
		} else {
			if (!destination1.startsWith("0086") && !destination1.startsWith("+86")) {
				return false;
			}
			if (destination1.startsWith("0086")) {
				destination1 = destination1.substring(4);
			} else if (destination1.startsWith("+86")) {
				destination1 = destination1.substring(3);
			}
			if (!destination1.startsWith("1") || destination1.startsWith("10") || destination1.length() != 11) {
				return false;
			}
		}
		return true;
	}

    public static Bitmap createTintedResourceBitmap(Activity activity, int resId, int color, int minSampleSize) {
		Bitmap bmpOrg = null;
        try {
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			imageOptions.inJustDecodeBounds = true;
			bmpOrg = BitmapFactory.decodeResource(
					activity.getResources(), resId, imageOptions);

			// The sample size is chosen so the resource fits the screen, and it is never lower
			// than minSampleSize.
			int w = UiStyleUtils.getScreenWidth(activity);
			int h = UiStyleUtils.getScreenHeight(activity);
			int ws = (int) Math.ceil(imageOptions.outWidth / (w * 1f));
			int hs = (int) Math.ceil(imageOptions.outHeight / (h * 1f));
			int inSimpleSize = 1;

			// Factors of 1 or less keep a sample size of 1: 2160x1080 on a 1080x1920 screen gives
			// ws 2 and hs 1, so 2, and a minSampleSize of 4 raises it to 4.
			if (ws > hs) {
				if (ws > 1) {
					inSimpleSize = ws;
				}
			} else {
				if (hs > 1) {
					inSimpleSize = hs;
				}
			}

			if (minSampleSize > 1) {

				if (minSampleSize > inSimpleSize) {
					inSimpleSize = minSampleSize;
				}
			}

			imageOptions.inSampleSize = inSimpleSize;
			imageOptions.inJustDecodeBounds = false;

			bmpOrg = BitmapFactory.decodeResource(
					activity.getResources(), resId, imageOptions);

			Bitmap bitmapResult = Bitmap.createBitmap(bmpOrg.getWidth(),
					bmpOrg.getHeight(), bmpOrg.getConfig());
			Canvas canvasResult = new Canvas(bitmapResult);
			Paint paint = new Paint();
			paint.setColor(color);
			Matrix matrix = new Matrix();
			// The same alpha-mask tinting as tintBitmap, applied to the sampled decode.
			canvasResult.drawBitmap(bmpOrg.extractAlpha(), matrix, paint);
			return bitmapResult;
		} catch (OutOfMemoryError e) {
			// falls back to whatever was decoded before running out of memory
		}
		// After an OutOfMemoryError this is null if memory ran out before the full decode, or the
		// untinted decoded bitmap if it ran out after.
		return bmpOrg;
	}
    
 
    public static Bitmap createBlurredShadowBitmap(Activity activity, int resId, int color, int minSampleSize, int shadowColor) {
		Bitmap bmpOrg = null;
        try {
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			imageOptions.inJustDecodeBounds = true;
			bmpOrg = BitmapFactory.decodeResource(
					activity.getResources(), resId, imageOptions);

			Display device = activity.getWindowManager().getDefaultDisplay();

			// Same sizing rules as createTintedResourceBitmap, measured against the display's
			// current size.
			int w = device.getWidth();
			int h = device.getHeight();
			int ws = (int) Math.ceil(imageOptions.outWidth / (w * 1f));
			int hs = (int) Math.ceil(imageOptions.outHeight / (h * 1f));
			int inSimpleSize = 1;

			if (ws > hs) {
				if (ws > 1) {
					inSimpleSize = ws;
				}
			} else {
				if (hs > 1) {
					inSimpleSize = hs;
				}
			}

			if (minSampleSize > 1) {

				if (minSampleSize > inSimpleSize) {
					inSimpleSize = minSampleSize;
				}
			}

			imageOptions.inSampleSize = inSimpleSize;
			imageOptions.inJustDecodeBounds = false;

			bmpOrg = BitmapFactory.decodeResource(
					activity.getResources(), resId, imageOptions);

			Bitmap bitmapResult = Bitmap.createBitmap(bmpOrg.getWidth(),
					bmpOrg.getHeight(), bmpOrg.getConfig());
			Canvas canvasResult = new Canvas(bitmapResult);
			Paint paint = new Paint();
			
			Bitmap bmp0 = bmpOrg.extractAlpha();
			BlurMaskFilter blurFilter = new BlurMaskFilter(2,
					BlurMaskFilter.Blur.INNER);
			paint.setColor(shadowColor);
			paint.setMaskFilter(blurFilter);
			// The mask is drawn first in shadowColor with a 2 px inner blur, shifted 2 px down,
			// and then in color at the origin, so the shadow shows only where it reaches below the
			// shape; rows past the bitmap's bottom edge are cut off.
			canvasResult.drawBitmap(bmp0, 0, 2, paint);
			paint.setColor(color);
			canvasResult.drawBitmap(bmp0, 0, 0, paint);
			return bitmapResult;
		} catch (OutOfMemoryError e) {
			// falls back to whatever was decoded before running out of memory
		}
		return bmpOrg;
	}

	public static Bitmap loadScaledResourceBitmap(int resId, int minSampleSize) {
		Bitmap bmpOrg = null;
		try {
			Context c = MyApplication.getAppContext();
			int w = getScreenWidth(c);
			int h = getScreenHeight(c);
			BitmapFactory.Options imageOptions = new BitmapFactory.Options();
			imageOptions.inJustDecodeBounds = true;
			bmpOrg = BitmapFactory.decodeResource(
					c.getResources(), resId, imageOptions);

			// The target box is the screen divided by minSampleSize, so minSampleSize must be at
			// least 1: with 2 on 1080x1920 the box is 540x960, and a 1080x1080 image gives ws 2
			// and hs ceil(1.125) = 2.
			int ww = (int) (w * 1f / minSampleSize);
			int hh = (int) (h * 1f / minSampleSize);
			int ws = (int) Math.ceil((float) imageOptions.outWidth / ww);
			int hs = (int) Math.ceil((float) imageOptions.outHeight / hh);
			int inSimpleSize = 1;

			if (ws > hs) {
				inSimpleSize = ws;
			} else {
				inSimpleSize = hs;
			}

			imageOptions.inSampleSize = inSimpleSize;
			imageOptions.inJustDecodeBounds = false;

			// The bounds-only pass returns no bitmap, so an OutOfMemoryError here yields null.
			bmpOrg = BitmapFactory.decodeResource(c.getResources(),
					resId, imageOptions);

		} catch (OutOfMemoryError e) {
		}
		return bmpOrg;
	}

	public static int daysBetween(Date d1, Date d2){
		Calendar cd1 = Calendar.getInstance();
		cd1.setTime(d1);
		// Clearing the time of day in the default time zone makes both dates midnight of their
		// calendar day.
		cd1.set(Calendar.HOUR_OF_DAY, 0);
		cd1.set(Calendar.MINUTE, 0);
		cd1.set(Calendar.SECOND, 0);
		cd1.set(Calendar.MILLISECOND, 0);

		Calendar cd2 = Calendar.getInstance();
		cd2.setTime(d2);
		cd2.set(Calendar.HOUR_OF_DAY, 0);
		cd2.set(Calendar.MINUTE, 0);
		cd2.set(Calendar.SECOND, 0);
		cd2.set(Calendar.MILLISECOND, 0);

		final long ts1 = cd2.getTime().getTime() - cd1.getTime().getTime();
		// Positive when d2 is later. Rounding absorbs 23- or 25-hour days around daylight-saving
		// changes, so two midnights always differ by a whole number of days.
		final int dayDeta = (int) Math.round(ts1 / (double) (1000 * 60 * 60 * 24));
		return dayDeta;
	}

	public static void showKeyboardDelayed(final EditText editText){
		// Focus is requested at once, and the keyboard is shown 100 ms later from the Timer's
		// background thread.
		editText.requestFocus();
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) editText.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);

				inputManager.showSoftInput(editText, 0);
				// Cancelling inside the task ends the Timer's thread after this single run.
				timer.cancel();
			}
		};
		timer.schedule(task, 100);
	}

	public static int getThemeColor(Context dc) {
		// Same result as getCurrentBaseColor.
		return getCurrentBaseColor(dc);
	}

	public static int getMenuIconColor(int index, Context dc, boolean isDashboard) {
		return getHarmonizedColor(index, dc, isDashboard);
	}

	public static int dip2px(Context dc, float dp) {
		// dip2px, dp2px and dpToPx all round through dpToPixel.
		return dpToPixel(dc, dp);
	}

	public static int dp2px(Context dc, float dp) {
		return dpToPixel(dc, dp);
	}

	public static int dpToPx(Context dc, float dp) {
		return dpToPixel(dc, dp);
	}

	/** Small text is used on high-density screens. */
	public static boolean isSmallScreen(Context dc) {
		return isHighDensity(dc);
	}

	public static void styleTitleBar(Activity activity, View titleBar,
			TextView title, TextView action, ImageView titleLogo) {
		// Same as applyTitleBarStyle, including its dependence on statusBarSkipped.
		applyTitleBarStyle(activity, titleBar, title, action, titleLogo);
	}

	public static void showNewBadge(TextView badge, Context dc,
			boolean largeScreen, boolean visible) {
		setBadgeStyle(badge, dc, largeScreen, visible);
	}

	public static void showSoftInput(EditText editText) {
		// Same delayed keyboard as showKeyboardDelayed.
		showKeyboardDelayed(editText);
	}

	public static int colorWithAlpha(int color, int alpha) {
		return withAlpha(color, alpha);
	}

	public static ColorStateList createColorStateList(int unpressed, int pressed) {
		return createPressedColorList(unpressed, pressed);
	}

	public static GradientDrawable createRoundRect(int color, float[] roundRadi) {
		return createFilledRoundDrawable(color, roundRadi);
	}

	public static StateListDrawable createPressedDrawable(int normalColor, int pressedColor, float[] radis, int pressedState) {
		// Both names with radii arrays forward to createRoundStateDrawable, so the same 1-or-8
		// radii rule applies.
		return createRoundStateDrawable(normalColor, pressedColor, radis, pressedState);
	}

	public static StateListDrawable createStateDrawable(int normalColor, int pressedColor, float[] radis, int pressedState) {
		return createRoundStateDrawable(normalColor, pressedColor, radis, pressedState);
	}

	public static StateListDrawable createPressedDrawable(int normal, int pressed, int radi) {
		// The three int-radius overloads all build the pressed/normal pair through
		// createPressedRoundSelector.
		return createPressedRoundSelector(normal, pressed, radi);
	}

	public static StateListDrawable pressedDrawable(int normal, int pressed, int radi) {
		return createPressedRoundSelector(normal, pressed, radi);
	}

	public static StateListDrawable createStateDrawable(int normal, int pressed, int radi) {
		return createPressedRoundSelector(normal, pressed, radi);
	}

	public static Bitmap getTintedBitmap(Context c, int resId, int color) {
		// Both names decode the resource at full size with no sampling and tint its alpha mask.
		return tintResourceBitmap(c, resId, color);
	}

	public static Bitmap createTintedBitmap(Context c, int resId, int color) {
		return tintResourceBitmap(c, resId, color);
	}

	public static Bitmap createTintedBitmap(Activity activity, int resId, int color, int minSampleSize) {
		return createTintedResourceBitmap(activity, resId, color, minSampleSize);
	}

	public static Bitmap createIconBitmap(Activity activity, int resId, int color, int minSampleSize, int shadowColor) {
		return createBlurredShadowBitmap(activity, resId, color, minSampleSize, shadowColor);
	}

	public static Bitmap decodeBitmap(String filename, Activity activity) {
		// Same sampled, EXIF-rotated decode as loadScaledFileBitmap, with no final scaling.
		return loadScaledFileBitmap(filename, activity);
	}

	/** Blurred copy of the window, kept as the backdrop of the next screen. */
	public static Bitmap takeScreenshot(Activity activity) {
		return getBlurredWindowBitmap(activity);
	}

	public static String completeUrl(String url, String baseUrl) {
		return ensureAbsoluteUrl(url, baseUrl);
	}

	/** Relative links resolve against the resource host of the server's config images. */
	public static String ensureAbsoluteUrl(String url) {
		return ensureAbsoluteUrl(url, "http://cdn.example/resource/img/");
	}

}
