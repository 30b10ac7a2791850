/*
 * Lets the user build a color with hue, saturation and brightness seek bars and hands it back to
 * the activity that launched this one. onCreate reads the current base color, sets the three bars
 * from its HSV values, and only then attaches the listeners. Each listener combines its own
 * progress with the other two bars' progress into selectedColor, repaints the oval preview and its
 * label, and rebuilds the gradients of the other bars. gradientColor maps hue progress to a color
 * along hueColors, and progressForColor maps a color back to hue progress once at startup. The
 * finish button returns selectedColor with RESULT_OK.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.ColorUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.GradientBarView;

public class CustomColorActivity extends BaseActivity {

    /**
     * Extra key under which the finish button stores the chosen color in the result intent; the
     * launching activity reads the int back with it.
     */
    protected static final String EXTRA_CUSTOM_COLOR_KEY = "EXTRA_CUSTOM_COLOR";

    private LinearLayout backButton;

    private TextView titleText;

    private RelativeLayout finishButton;

    private TextView finishText;

    /**
     * Base color read at startup; it seeds the three seek bars and the first preview.
     */
    private int initialColor;

    /**
     * Color returned by the finish button; each seek bar listener overwrites it, and it starts
     * equal to initialColor, so finishing without moving a bar returns the base color exactly
     * rather than an HSV round trip of it.
     */
    private int selectedColor;

    private RelativeLayout titleBar;

    /**
     * Set from the density check in onCreate; when true the three labels use 13 instead of 16.
     */
    private boolean useSmallText = false;

    private RelativeLayout colorPreview;

    private TextView colorLabel;

    private TextView saturationLabel;

    private TextView brightnessLabel;

    private SeekBar hueSeekBar;

    private SeekBar saturationSeekBar;

    private SeekBar brightnessSeekBar;

    private GradientBarView huePicker;

    private GradientBarView saturationPicker;

    private GradientBarView brightnessPicker;

    private RelativeLayout hueContainer;

    private RelativeLayout saturationContainer;

    private RelativeLayout brightnessContainer;

    /**
     * Stops of the hue bar, with six equal segments between seven colors: red, magenta, blue,
     * cyan, green, yellow, red. The last stop repeats the first so progress 0 and 100 both give
     * red.
     */
    private int[] hueColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
            0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    /**
     * Two stops, from the unsaturated end to the current hue, rebuilt whenever hue or brightness
     * changes.
     */
    private int[] saturationColors;

    /**
     * Two stops, from black to the current hue at the current saturation, rebuilt whenever hue or
     * saturation changes.
     */
    private int[] brightnessColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_color);

        initialColor = UiStyleUtils.getCurrentBaseColor(this);
        useSmallText = UiStyleUtils.isHighDensity(this);

        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // 设置标题栏高度
        selectedColor = this.initialColor;
        // The title bar gets 35dp when the status bar color call reports success, otherwise 50dp;
        // the existing layout params object is changed in place.
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50);
        }
        // 返回按钮
        backButton = (LinearLayout) findViewById(R.id.ll_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText = (TextView) findViewById(R.id.tv_title);
        finishText = (TextView) findViewById(R.id.tv_finish);
        ColorStateList colorList = UiStyleUtils.createPressedColorList(getResources().getColor(
                R.color.Black), 0xFFFFFF);
        finishText.setTextColor(colorList);
        // 完成按钮
        finishButton = (RelativeLayout) findViewById(R.id.rl_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the launching intent as the result, so any extras it already carried go
                // back along with the color.
                Intent intent = getIntent();
                intent.putExtra(EXTRA_CUSTOM_COLOR_KEY, selectedColor);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, finishText, iv_back);

        // The preview is an oval GradientDrawable; every listener replaces it with a new one in
        // the selected color.
        colorPreview = (RelativeLayout) findViewById(R.id.rl_color);
        GradientDrawable drawablePress = new GradientDrawable();
        drawablePress.setColor(selectedColor);
        drawablePress.setShape(GradientDrawable.OVAL);
        ApiUtil.setViewBackground(colorPreview, drawablePress);

        colorLabel = (TextView) findViewById(R.id.tv_color);
        saturationLabel = (TextView) findViewById(R.id.tv_saturation);
        brightnessLabel = (TextView) findViewById(R.id.tv_brightness);

        hueSeekBar = (SeekBar) findViewById(R.id.sb_h);
        saturationSeekBar = (SeekBar) findViewById(R.id.sb_s);
        brightnessSeekBar = (SeekBar) findViewById(R.id.sb_b);

        // Saturation and brightness come out as fractions and are stored as whole percentages,
        // e.g. 0.5 becomes progress 50; the listeners divide by 100 to get the fraction back.
        float[] hsvf = ColorUtils.rgbToHsv(Color.red(this.initialColor),
                Color.green(this.initialColor), Color.blue(this.initialColor));
        // Hue progress is found by searching the hue bar, not by scaling the hue value, because
        // the bar runs through its stops in its own order.
        hueSeekBar.setProgress(this.progressForColor(this.initialColor));
        saturationSeekBar.setProgress((int) (hsvf[1] * 100));
        brightnessSeekBar.setProgress((int) (hsvf[2] * 100));

        // Listeners are attached only after the initial progress is set, so those setProgress
        // calls trigger no callbacks; the callbacks use saturationPicker and brightnessPicker,
        // which are created further down and would still be null.
        hueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                int s = saturationSeekBar.getProgress();
                int v = brightnessSeekBar.getProgress();

                // The hue color is read back from the bar gradient and only its hue is kept;
                // saturation and brightness come from the other two bars.
                int color = gradientColor(hueColors, progress);
                float[] hsvf2 = ColorUtils.rgbToHsv(Color.red(color), Color.green(color),
                        Color.blue(color));
                float h2 = hsvf2[0];
                float s2 = s / 100f;
                float v2 = v / 100f;
                int[] rgb = ColorUtils.hsvToRgb(h2, s2, v2);
                // Alpha is forced to 255, so the returned color is always opaque.
                selectedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                // 设置背景色
                GradientDrawable drawablePress = new GradientDrawable();
                drawablePress.setColor(selectedColor);
                drawablePress.setShape(GradientDrawable.OVAL);

                ApiUtil.setViewBackground(colorPreview, drawablePress);
                colorLabel.setText(getString(R.string.color, (int) hsvf2[0]));

                // 饱和度
                float[] sValF = ColorUtils.rgbToHsv(Color.red(Color.WHITE), Color.green(Color.WHITE),
                        Color.blue(Color.WHITE));
                // The saturation bar starts at white's HSV values at the current brightness, which
                // gives the unsaturated end, and ends at the bar color's own saturation at that
                // same brightness.
                rgb = ColorUtils.hsvToRgb(sValF[0], sValF[1], v2);
                int sStart = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                rgb = ColorUtils.hsvToRgb(hsvf2[0], hsvf2[1], v2);
                int sEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                saturationColors = new int[]{sStart, sEnd};
                saturationPicker.setColors(saturationColors);

                // 亮度
                rgb = ColorUtils.hsvToRgb(hsvf2[0], s2, hsvf2[2]);
                // The brightness bar ends at the new hue with the current saturation and the bar
                // color's own brightness, and starts at opaque black.
                int bEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                brightnessColors = new int[]{0xFF000000, bEnd};
                brightnessPicker.setColors(brightnessColors);

            }
        });

        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                // Hue and brightness are read from the other bars, so the new color always
                // reflects all three bars.
                int h = hueSeekBar.getProgress();
                int v = brightnessSeekBar.getProgress();

                int color = gradientColor(hueColors, h);
                float[] hsvf2 = ColorUtils.rgbToHsv(Color.red(color), Color.green(color),
                        Color.blue(color));
                float h2 = hsvf2[0];
                float s2 = progress / 100f;
                float v2 = v / 100f;
                int[] rgb = ColorUtils.hsvToRgb(h2, s2, v2);
                selectedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                // 设置背景色
                GradientDrawable drawablePress = new GradientDrawable();
                drawablePress.setColor(selectedColor);
                drawablePress.setShape(GradientDrawable.OVAL);

                ApiUtil.setViewBackground(colorPreview, drawablePress);
                saturationLabel.setText(getString(R.string.saturation, progress + "%"));

                // Only the brightness bar depends on saturation, so only it is rebuilt here; the
                // saturation bar keeps its stops.
                rgb = ColorUtils.hsvToRgb(hsvf2[0], s2, hsvf2[2]);
                int bEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                brightnessColors = new int[]{0xFF000000, bEnd};
                brightnessPicker.setColors(brightnessColors);
            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

                // Mirrors the saturation listener: this bar's progress becomes the brightness
                // fraction, and only the saturation bar is rebuilt below.
                int h = hueSeekBar.getProgress();
                int s = saturationSeekBar.getProgress();

                int color = gradientColor(hueColors, h);
                float[] hsvf2 = ColorUtils.rgbToHsv(Color.red(color), Color.green(color),
                        Color.blue(color));
                float h2 = hsvf2[0];
                float s2 = s / 100f;
                float v2 = progress / 100f;
                int[] rgb = ColorUtils.hsvToRgb(h2, s2, v2);
                selectedColor = Color.argb(255, rgb[0], rgb[1], rgb[2]);

                // 设置背景色
                GradientDrawable drawablePress = new GradientDrawable();
                drawablePress.setColor(selectedColor);
                drawablePress.setShape(GradientDrawable.OVAL);

                ApiUtil.setViewBackground(colorPreview, drawablePress);
                brightnessLabel.setText(getString(R.string.brightness, progress + "%"));

                // 饱和度
                float[] sValF = ColorUtils.rgbToHsv(Color.red(Color.WHITE), Color.green(Color.WHITE),
                        Color.blue(Color.WHITE));
                rgb = ColorUtils.hsvToRgb(sValF[0], sValF[1], v2);
                int sStart = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                rgb = ColorUtils.hsvToRgb(hsvf2[0], hsvf2[1], v2);
                int sEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
                saturationColors = new int[]{sStart, sEnd};
                saturationPicker.setColors(saturationColors);
            }
        });

        // Labels and bar gradients are built once from the initial progress values, using the same
        // formulas the listeners use.
        int h = hueSeekBar.getProgress();
        int s = saturationSeekBar.getProgress();
        int v = brightnessSeekBar.getProgress();

        int color = gradientColor(hueColors, h);
        float[] hsvf2 = ColorUtils.rgbToHsv(Color.red(color), Color.green(color), Color.blue(color));

        // 设置标签
        colorLabel.setText(getString(R.string.color, (int) hsvf2[0]));
        saturationLabel.setText(getString(R.string.saturation, s + "%"));
        brightnessLabel.setText(getString(R.string.brightness, v + "%"));
        // 添加色条

        int width = ApiUtil.getScreenWidth(this) - UiStyleUtils.dpToPixel(this, 30);

        // Every bar is given the screen width minus 30dp and is added to its container from code
        // rather than declared in the layout.
        huePicker = new GradientBarView(this, width, hueColors);
        hueContainer = (RelativeLayout) findViewById(R.id.rl_cotainer_h);
        hueContainer.addView(huePicker);

        // 饱和度
        float[] sValF = ColorUtils.rgbToHsv(Color.red(Color.WHITE), Color.green(Color.WHITE),
                Color.blue(Color.WHITE));
        float vF = v / 100f;
        int[] rgb = ColorUtils.hsvToRgb(sValF[0], sValF[1], vF);
        int sStart = Color.argb(255, rgb[0], rgb[1], rgb[2]);
        rgb = ColorUtils.hsvToRgb(hsvf2[0], hsvf2[1], vF);
        int sEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
        saturationColors = new int[]{sStart, sEnd};
        // saturationPicker and brightnessPicker must exist before any user drag, because every
        // listener calls setColors on them.
        saturationPicker = new GradientBarView(this, width, saturationColors);
        saturationContainer = (RelativeLayout) findViewById(R.id.rl_cotainer_s);
        saturationContainer.addView(saturationPicker);

        // 亮度
        float sF = s / 100f;
        rgb = ColorUtils.hsvToRgb(hsvf2[0], sF, hsvf2[2]);
        int bEnd = Color.argb(255, rgb[0], rgb[1], rgb[2]);
        brightnessColors = new int[]{0xFF000000, bEnd};
        brightnessPicker = new GradientBarView(this, width, brightnessColors);
        brightnessContainer = (RelativeLayout) findViewById(R.id.rl_cotainer_b);
        brightnessContainer.addView(brightnessPicker);

        // The same size is applied to all three labels.
        colorLabel.setTextSize(useSmallText ? 13 : 16);
        saturationLabel.setTextSize(useSmallText ? 13 : 16);
        brightnessLabel.setTextSize(useSmallText ? 13 : 16);
    }

    /**
     * Linear interpolation between two channel values, rounded to the nearest int: diff 0 gives
     * from, 1 gives to. Example: from 255 to 0 at diff 0.5 gives 255 + Math.round(-127.5) = 255 -
     * 127 = 128.
     */
    private int blendChannel(int from, int to, float diff) {

        return from + Math.round(diff * (to - from));
    }

    /**
     * Maps progress 0 to 100 onto the stops in colors, which are spread evenly. Example with
     * hueColors: progress 25 gives 25 / 16.67 = 1.5, so segment 1 (magenta to blue) at halfway,
     * which is RGB (128, 0, 255).
     */
    private int gradientColor(int[] colors, int progress) {

        // Progress divided by the width of one segment; the integer part picks the segment and the
        // remainder is the position inside it.
        float diff = progress / (100f / (colors.length - 1));
        int index = (int) diff;
        diff -= index;
        // Only progress 100 lands exactly on the last stop; without this check index + 1 would run
        // past the end of the array.
        if (index == colors.length - 1) {
            // the last color
            return colors[colors.length - 1];
        }
        int fromColor = colors[index];
        int toColor = colors[index + 1];

        // Alpha is 1 rather than 255; callers read only the red, green and blue channels of the
        // result.
        int a = 1;
        int r = this.blendChannel(Color.red(fromColor), Color.red(toColor), diff);
        int g = this.blendChannel(Color.green(fromColor), Color.green(toColor), diff);
        int b = this.blendChannel(Color.blue(fromColor), Color.blue(toColor), diff);

        return Color.argb(a, r, g, b);
    }

    // Finds the hue bar segment in which only one channel changes and the color's pure hue lies on it
    private int progressForColor(int color) {

        // The color is reduced to its hue at full saturation and brightness, so it lies on one of
        // the hue bar's segments.
        float[] hsvf = ColorUtils.rgbToHsv(Color.red(color), Color.green(color), Color.blue(color));
        float h = hsvf[0];
        int[] rgb = ColorUtils.hsvToRgb(h, 1f, 1f);
        color = Color.argb(1, rgb[0], rgb[1], rgb[2]);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int index = 0;
        float p = 0;
        // Segments are checked in order and the first match wins. Example: pure blue (0, 0, 255)
        // fails segment 0, matches segment 1 (magenta to blue) through its red channel with p = (0
        // - 255) / (0 - 255) = 1, and gives progress (1 + 1) * 16.67 = 33.
        for (int i = 0; i < this.hueColors.length - 1; i++) {
            int r1 = Color.red(this.hueColors[i]);
            int g1 = Color.green(this.hueColors[i]);
            int b1 = Color.blue(this.hueColors[i]);
            int r2 = Color.red(this.hueColors[i + 1]);
            int g2 = Color.green(this.hueColors[i + 1]);
            int b2 = Color.blue(this.hueColors[i + 1]);

            // A segment matches when exactly its changing channel differs between its stops and
            // the color's other two channels equal both stops; p is the color's fraction along
            // that channel.
            if (r2 != r1 && g == g1 && b == b1 && g == g2 && b == b2) {
                // r
                p = (r - r1) * 1f / (r2 - r1);
            } else if (g2 != g1 && r == r1 && b == b1 && r == r2 && b == b2) {
                // g
                p = (g - g1) * 1f / (g2 - g1);
            } else if (b2 != b1 && r == r1 && g == g1 && r == r2 && g == g2) {
                // b
                p = (b - b1) * 1f / (b2 - b1);
            } else {
                // If no segment matches, index and p stay 0 and the hue bar starts at progress 0.
                continue;
            }
            index = i;
            break;
        }
        // Turns segment plus fraction into progress. Example: (255, 0, 128) matches segment 0
        // through blue, p = 128 / 255 ≈ 0.502, so progress = 0.502 * 16.67 ≈ 8.37, truncated to 8.
        int progress = (int) ((index + p) * (100f / (this.hueColors.length - 1)));
        AppLogger.info("devlog", "index:" + index + ",p:" + p + ",progress:" + progress);
        return progress;
    }

}
