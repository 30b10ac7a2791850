/*
 * Builds the personal settings screen, with rows for language, font size, dial tone, skin color
 * and call wallpaper, each showing its current value and opening a sub-screen for a result.
 * onCreate fills every row from SharedPreferences, AppPreferences, string arrays and UiStyleUtils,
 * then calls refreshLabels to reload all texts. onActivityResult refreshes only the row whose
 * request came back, and a RESULT_OK from the font-size screen closes this screen with RESULT_OK
 * as well. A static field exposes the live instance through getInstance. Before the tone, skin and
 * wallpaper screens open, a blurred bottom-bar image is stored in BitmapCache.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Wallpaper;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.ArrayList;
import java.util.List;

public class IndividualSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The request codes tell onActivityResult which sub-screen a result came from, so they must
     * stay distinct.
     */
    private final static int REQUEST_DIAL_TONE = 0;
    private final static int REQUEST_SKIN_COLOR = 1;
    private final static int REQUEST_YUYAN = 2;
    private static final int REQUEST_CALL_WALLPAPER = 3;
    private static final int REQUEST_FONT_SIZE = 4;

    /**
     * Points to the most recently created instance while it is alive. It is set in onCreate and
     * cleared in onDestroy.
     */
    private static IndividualSettingActivity instance;
    private LinearLayout backLayout;
    private LinearLayout yuyanLayout;
    private LinearLayout fontLayout;
    private LinearLayout dialToneLayout;
    private LinearLayout skinColorLayout;
    private LinearLayout wallpaperLayout;
    private TextView yuyanLabel;
    private TextView yuyanValue;
    private TextView dialToneLabel;
    private TextView dialToneValue;
    private TextView skinColorLabel;
    private TextView skinColorValue;
    private TextView wallpaperText;
    private TextView fontLabel;
    private TextView fontNewHint;
    private TextView titleView;
    private RelativeLayout titleLayout;
    private SharedPreferences preferences;
    private int themeColor;
    /**
     * Loaded from R.array.basecolor_names and indexed by UiStyleUtils.getBasecolorIndex, so that
     * index must stay below the array's length.
     */
    private String[] baseColorNames;
    private boolean isSmallFont = false;
    private ImageView wallpaperImage;
    /**
     * Position of the current wallpaper, taken from the first loaded wallpaper's getIndex. It
     * stays -1 until a non-empty list is loaded and keeps its last value when a later load comes
     * back empty.
     */
    private int wallpaperIndex = -1;
    private List<Wallpaper> wallpapers = new ArrayList<Wallpaper>();

    /**
     * Re-reads every label and current value from resources, so the texts follow whatever locale
     * the resources currently resolve to. It also replaces the shared SetToneActivity.tones array.
     */
    public void refreshLabels() {
        titleView.setText(R.string.individual_setting);
        yuyanLabel.setText(R.string.language_set);
        fontLabel.setText(R.string.font_size);
        dialToneLabel.setText(R.string.keyboardtone);
        skinColorLabel.setText(R.string.skin_color);
        wallpaperText.setText(R.string.call_wallpaper);
        SetToneActivity.tones = getResources().getStringArray(R.array.tones);
        // The stored tone position defaults to 3 and is used directly as an index into tones. For
        // example, with no saved value tones[3] is shown, so the array must hold at least four
        // entries.
        int toneIndex = preferences.getInt("tonePostion", 3);
        String toneType = SetToneActivity.tones[toneIndex];
        dialToneValue.setText(toneType);
        baseColorNames = getResources().getStringArray(R.array.basecolor_names);
        int basecolorIndex = UiStyleUtils.getBasecolorIndex(this);
        String baseColorName = baseColorNames[basecolorIndex];
        skinColorValue.setText(baseColorName);
        // The stored language key picks an entry of YuyanActivity.LANGUAGE_NAMES. The indexes do
        // not follow key order (Simple_Chinese 1, Tradition_Chinese 2, English 3), and an
        // unrecognized key leaves the previous text in place. System_Language uses a string
        // resource instead of the array.
        String language_str = AppPreferences.getInstance().getStringWithDefault("Language");
        if (language_str.equals("System_Language")) {
            yuyanValue.setText(R.string.system_language);
        } else if (language_str.equals("Simple_Chinese")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[1]);
        } else if (language_str.equals("English")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[3]);
        } else if (language_str.equals("Tradition_Chinese")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[2]);
        } else if (language_str.equals("JAPANESE")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[4]);
        } else if (language_str.equals("KOREAN")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[5]);
        } else if (language_str.equals("HINDI")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[6]);
        } else if (language_str.equals("FRENCH")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[7]);
        } else if (language_str.equals("THAI")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[8]);
        } else if (language_str.equals("Spanish")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[9]);
        } else if (language_str.equals("German")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[10]);
        } else if (language_str.equals("Italian")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[11]);
        } else if (language_str.equals("Vietnamese")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[12]);
        } else if (language_str.equals("dansk")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[13]);
        } else if (language_str.equals("Finnish")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[14]);
        } else if (language_str.equals("Urdu")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[15]);
        } else if (language_str.equals("Arabic")) {
            yuyanValue.setText(YuyanActivity.LANGUAGE_NAMES[16]);
        }
    }

    /**
     * Applies a new theme color. The title bar background is skipped when
     * UiStyleUtils.statusBarSkipped is set, the title height is recomputed as in onCreate, and
     * only the three value texts are recolored while the labels keep their color.
     */
    public void applyThemeColor(int color) {
        themeColor = color;
        if (!UiStyleUtils.statusBarSkipped)
            titleLayout.setBackgroundColor(themeColor);
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35.0F);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        dialToneValue.setTextColor(themeColor);
        skinColorValue.setTextColor(themeColor);
        yuyanValue.setTextColor(themeColor);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is checked only for the font-size request. Every other case re-reads its own
        // stored value, so a cancelled sub-screen simply shows the unchanged setting.
        switch (requestCode) {
        case REQUEST_DIAL_TONE:
            int toneIndex = preferences.getInt("tonePostion", 3);
            String toneType = SetToneActivity.tones[toneIndex];
            dialToneValue.setText(toneType);
            break;
        case REQUEST_SKIN_COLOR:
            int basecolorIndex = UiStyleUtils.getBasecolorIndex(this);
            String baseColorName = baseColorNames[basecolorIndex];
            skinColorValue.setText(baseColorName);
            break;
        case REQUEST_YUYAN:
            if (data != null) {
                // The language screen returns the display name in the yuyan extra. A missing or
                // empty extra keeps the current text.
                String yuyanString = data.getStringExtra("yuyan");

                if (!TextUtils.isEmpty(yuyanString))
                    yuyanValue.setText(yuyanString);
            }
            break;
        case REQUEST_CALL_WALLPAPER:
            // The wallpaper preview is rebuilt with the same steps onCreate uses, from a freshly
            // loaded list.
            wallpapers = CallWallpaperActivity.loadWallpapers(this);
            if (wallpapers.size() > 0) {
                // The first entry's index is then used as a position in the same list, so it must
                // be within the list's size. For an empty list the path stays null and the old
                // index is never used to read the list.
                wallpaperIndex = wallpapers.get(0).getIndex();
            }
            String wallpaperPath = wallpapers.isEmpty() ? null : wallpapers.get(wallpaperIndex).getPath();
            Bitmap wallpaperBitmap = null;
            // An empty path means a built-in wallpaper. It is loaded only when the list is not
            // empty and the index falls inside DEFAULT_WALLPAPERS.
            if (TextUtils.isEmpty(wallpaperPath)) {
                // Example: an empty path with index 1 loads DEFAULT_WALLPAPERS[1]. An index at or
                // past that array's length leaves the bitmap null.
                if (!wallpapers.isEmpty() && wallpaperIndex < InCallActivity.DEFAULT_WALLPAPERS.length) {
                    wallpaperBitmap = UiStyleUtils.loadResourceScaledForHeight(this,
                            InCallActivity.DEFAULT_WALLPAPERS[wallpaperIndex], 16);
                }
            } else {
                // A non-empty path is loaded as a file bitmap instead of a resource.
                wallpaperBitmap = UiStyleUtils.loadFileBitmapForRows(
                        wallpaperPath, this, 16);
            }
            int padding = UiStyleUtils.dpToPixel(this, 5.0F);
            // With no bitmap, a gray placeholder is shown whose corner radius is the 5dp value.
            // Otherwise the bitmap is cropped to a circle.
            if (wallpaperBitmap == null) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.GRAY);
                gradientDrawable.setCornerRadius(padding);
                wallpaperImage.setImageDrawable(gradientDrawable);
            } else {
                Bitmap circleBmp = UiStyleUtils.toCircleBitmap(wallpaperBitmap);
                wallpaperImage.setImageDrawable(new BitmapDrawable(getResources(), circleBmp));
            }
            break;
        case REQUEST_FONT_SIZE:
            // Only RESULT_OK from the font-size screen closes this screen, passing RESULT_OK on to
            // its caller. Any other result keeps it open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back:
            onBackPressed();
            break;
        case R.id.ll_dialTone:
            // The tone, skin and wallpaper screens each get a blurred bottom-bar bitmap stored
            // under WEAK_BM_SCREEN_SHOOT before they start. The language and font screens get
            // none.
            Bitmap bll = UiStyleUtils.getBlurredBottomBar(this);
            BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bll);
            Intent dialToneIntent = new Intent(this, SetToneActivity.class);
            this.startActivityForResult(dialToneIntent, REQUEST_DIAL_TONE);
            break;
        case R.id.ll_skinColor:
            bll = UiStyleUtils.getBlurredBottomBar(this);
            BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bll);
            Intent skinColorIntent = new Intent(this, SetSkinActivity.class);
            this.startActivityForResult(skinColorIntent, REQUEST_SKIN_COLOR);
            break;
        case R.id.ll_callWallpaper:
            bll = UiStyleUtils.getBlurredBottomBar(this);
            BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", bll);
            Intent wallpaperIntent = new Intent(this, CallWallpaperActivity.class);
            this.startActivityForResult(wallpaperIntent, REQUEST_CALL_WALLPAPER);
            break;
        case R.id.ll_yuyan:
            Intent yuyanIntent = new Intent(this, YuyanActivity.class);
            this.startActivityForResult(yuyanIntent, REQUEST_YUYAN);
            break;
        case R.id.ll_font:
            // The first tap on font size hides the new badge and stores false, so later onCreate
            // calls pass false to setBadgeStyle.
            boolean isNeedRemind = AppPreferences.getInstance()
                    .getBooleanWithDefault("KEY_REMIND_TO_CLICK_FONTSIZE");
            if (isNeedRemind) {
                fontNewHint.setVisibility(View.GONE);
                AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_FONTSIZE", Boolean.FALSE);
            }
            Intent fontsizeIntent = new Intent(this, FontSizeActivity.class);
            this.startActivityForResult(fontsizeIntent, REQUEST_FONT_SIZE);
            break;

        default:
            break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_setting);
        // Assigned at the start of setup, so getInstance returns this activity from here on.
        instance = this;
        isSmallFont = UiStyleUtils.isHighDensity(this);
        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // Uses the same title-height rule as applyThemeColor.
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35.0F);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, backImage);
        yuyanLayout = (LinearLayout) findViewById(R.id.ll_yuyan);
        yuyanLayout.setOnClickListener(this);
        yuyanLabel = (TextView) findViewById(R.id.tv_yuyan);
        yuyanValue = (TextView) findViewById(R.id.tv_showYuyan);
        yuyanValue.setTextColor(themeColor);

        fontNewHint = (TextView) findViewById(R.id.tv_font_new);

        fontLayout = (LinearLayout) findViewById(R.id.ll_font);
        fontLayout.setOnClickListener(this);
        fontLabel = (TextView) findViewById(R.id.tv_font);
        boolean isNeedRemind = AppPreferences.getInstance()
                .getBooleanWithDefault("KEY_REMIND_TO_CLICK_FONTSIZE");
        // The badge style depends on the stored reminder flag, which the font row's click handler
        // clears.
        UiStyleUtils.setBadgeStyle(fontNewHint, IndividualSettingActivity.this, isSmallFont, isNeedRemind);

        dialToneLayout = (LinearLayout) findViewById(R.id.ll_dialTone);
        dialToneLayout.setOnClickListener(this);
        dialToneLabel = (TextView) findViewById(R.id.tv_dialTone);
        dialToneValue = (TextView) findViewById(R.id.tv_showDialTone);
        dialToneValue.setTextColor(themeColor);
        // The default shared preferences hold the tone position, which refreshLabels reads again
        // later.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int toneIndex = preferences.getInt("tonePostion", 3);
        // Here the shared tones array is loaded only when it is empty. refreshLabels, called at
        // the end of onCreate, reloads it regardless.
        if (SetToneActivity.tones.length == 0) {
            SetToneActivity.tones = getResources().getStringArray(R.array.tones);
        }
        String toneType = SetToneActivity.tones[toneIndex];
        dialToneValue.setText(toneType);

        skinColorLayout = (LinearLayout) findViewById(R.id.ll_skinColor);
        skinColorLayout.setOnClickListener(this);
        skinColorLabel = (TextView) findViewById(R.id.tv_skinColor);
        skinColorValue = (TextView) findViewById(R.id.tv_showSkinColor);
        skinColorValue.setTextColor(themeColor);
        baseColorNames = getResources().getStringArray(R.array.basecolor_names);
        int basecolorIndex = UiStyleUtils.getBasecolorIndex(this);
        String baseColorName = baseColorNames[basecolorIndex];
        skinColorValue.setText(baseColorName);

        wallpaperLayout = (LinearLayout) findViewById(R.id.ll_callWallpaper);
        wallpaperLayout.setOnClickListener(this);
        wallpaperText = (TextView) findViewById(R.id.tv_callWallpaper);
        wallpaperImage = (ImageView) findViewById(R.id.iv_callWallpaper);
        // Sets up the wallpaper preview. onActivityResult repeats these steps after the wallpaper
        // screen returns.
        wallpapers = CallWallpaperActivity.loadWallpapers(this);
        if (wallpapers.size() > 0) {
            wallpaperIndex = wallpapers.get(0).getIndex();
        }
        String wallpaperPath = wallpapers.isEmpty() ? null : wallpapers.get(wallpaperIndex).getPath();
        Bitmap wallpaperBitmap = null;
        if (TextUtils.isEmpty(wallpaperPath)) {
            if (!wallpapers.isEmpty() && wallpaperIndex < InCallActivity.DEFAULT_WALLPAPERS.length) {
                wallpaperBitmap = UiStyleUtils.loadResourceScaledForHeight(this,
                        InCallActivity.DEFAULT_WALLPAPERS[wallpaperIndex], 16);
            }
        } else {
            wallpaperBitmap = UiStyleUtils.loadFileBitmapForRows(
                    wallpaperPath, this, 16);
        }
        int padding = UiStyleUtils.dpToPixel(this, 5.0F);
        if (wallpaperBitmap == null) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.GRAY);
            gradientDrawable.setCornerRadius(padding);
            wallpaperImage.setImageDrawable(gradientDrawable);
        } else {
            Bitmap circleBmp = UiStyleUtils.toCircleBitmap(wallpaperBitmap);
            wallpaperImage.setImageDrawable(new BitmapDrawable(getResources(), circleBmp));
        }

        // Called only after all views are found, since it writes to every label and value view.
        refreshLabels();

        // Text sizes are 14sp when isHighDensity returned true, and 16sp otherwise.
        yuyanLabel.setTextSize(isSmallFont ? 14 : 16);
        fontLabel.setTextSize(isSmallFont ? 14 : 16);
        yuyanValue.setTextSize(isSmallFont ? 14 : 16);
        dialToneLabel.setTextSize(isSmallFont ? 14 : 16);
        dialToneValue.setTextSize(isSmallFont ? 14 : 16);
        skinColorLabel.setTextSize(isSmallFont ? 14 : 16);
        skinColorValue.setTextSize(isSmallFont ? 14 : 16);
        wallpaperText.setTextSize(isSmallFont ? 14 : 16);
    }

    /**
     * Returns null when no instance is alive.
     */
    public static IndividualSettingActivity getInstance() {
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The identity check stops an older instance, when it is destroyed, from clearing the
        // field after a newer instance has set it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
