/*
 * Stand-in for the ShanYan one-key sign-in SDK (com.chuanglan.shanyan_sdk): the look of the sign-in
 * page. The Builder only stores what it is given (one entry per setter, keyed by the setter name
 * without "set"; several arguments as a list) and build() freezes a copy.
 */
package com.chuanglan.shanyan_sdk.tool;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a frozen snapshot of what the builder was given and draws nothing from it: values are
 * accepted without any check, a setter called twice keeps only its last value, addCustomView
 * appends so views stay in call order, and a config already built does not change when the same
 * builder is used again.
 */
public class ShanYanUIConfig {

    /** A view added to the page, with its flags and click callback. */
    public static final class CustomView {
        public final View view;
        public final boolean finishOnClick;
        public final boolean rootType;
        public final ShanYanCustomInterface listener;

        CustomView(View view, boolean finishOnClick, boolean rootType, ShanYanCustomInterface listener) {
            this.view = view;
            this.finishOnClick = finishOnClick;
            this.rootType = rootType;
            this.listener = listener;
        }
    }

    private final Map<String, Object> values;
    private final List<CustomView> customViews;

    private ShanYanUIConfig(Builder b) {
        values = Collections.unmodifiableMap(new HashMap<>(b.values));
        customViews = Collections.unmodifiableList(new ArrayList<>(b.customViews));
    }

    /** The stored value of a setter ("NavText" for setNavText), or null. */
    public Object get(String key) {
        return values.get(key);
    }

    public List<CustomView> getCustomViews() {
        return customViews;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private final List<CustomView> customViews = new ArrayList<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setNavReturnImgPath(Drawable drawable) {
            return put("NavReturnImgPath", drawable);
        }

        public Builder setNavReturnBtnWidth(int width) {
            return put("NavReturnBtnWidth", width);
        }

        public Builder setNavReturnBtnHeight(int height) {
            return put("NavReturnBtnHeight", height);
        }

        public Builder setNavReturnBtnOffsetRightX(int offsetRightX) {
            return put("NavReturnBtnOffsetRightX", offsetRightX);
        }

        public Builder setNavReturnBtnOffsetX(int offsetX) {
            return put("NavReturnBtnOffsetX", offsetX);
        }

        public Builder setNavReturnBtnOffsetY(int offsetY) {
            return put("NavReturnBtnOffsetY", offsetY);
        }

        public Builder setNavText(String navText) {
            return put("NavText", navText);
        }

        public Builder setNavTextColor(int navTextColor) {
            return put("NavTextColor", navTextColor);
        }

        public Builder setNavTextSize(int navTextSize) {
            return put("NavTextSize", navTextSize);
        }

        public Builder setUncheckedImgPath(Drawable uncheckedImgPath) {
            return put("UncheckedImgPath", uncheckedImgPath);
        }

        public Builder setCheckedImgPath(Drawable checkedImgPath) {
            return put("CheckedImgPath", checkedImgPath);
        }

        public Builder setCheckBoxWH(int w, int h) {
            return put("CheckBoxWH", Arrays.asList((Object) w, h));
        }

        public Builder setLogBtnText(String logBtnText) {
            return put("LogBtnText", logBtnText);
        }

        public Builder setLogBtnTextColor(int logBtnTextColor) {
            return put("LogBtnTextColor", logBtnTextColor);
        }

        public Builder setLogBtnTextSize(int logBtnTextSize) {
            return put("LogBtnTextSize", logBtnTextSize);
        }

        public Builder setLogBtnImgPath(Drawable logBtnImgPath) {
            return put("LogBtnImgPath", logBtnImgPath);
        }

        public Builder setLogBtnWidth(int w) {
            return put("LogBtnWidth", w);
        }

        public Builder setLogBtnHeight(int h) {
            return put("LogBtnHeight", h);
        }

        public Builder setLogBtnOffsetY(int y) {
            return put("LogBtnOffsetY", y);
        }

        public Builder setLogBtnOffsetBottomY(int offsetBottomY) {
            return put("LogBtnOffsetBottomY", offsetBottomY);
        }

        public Builder setLogBtnOffsetX(int x) {
            return put("LogBtnOffsetX", x);
        }

        public Builder setPrivacyText(String privacyText1, String privacyText2, String privacyText3, String privacyText4, String privacyText5) {
            return put("PrivacyText", Arrays.asList((Object) privacyText1, privacyText2, privacyText3, privacyText4, privacyText5));
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return put("AppPrivacyOne", Arrays.asList((Object) name, url));
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return put("AppPrivacyTwo", Arrays.asList((Object) name, url));
        }

        public Builder setAppPrivacyThree(String name, String url) {
            return put("AppPrivacyThree", Arrays.asList((Object) name, url));
        }

        public Builder setAppPrivacyColor(int appPrivacyColor1, int appPrivacyColor2) {
            return put("AppPrivacyColor", Arrays.asList((Object) appPrivacyColor1, appPrivacyColor2));
        }

        public Builder setLoadingView(View view) {
            return put("LoadingView", view);
        }

        public Builder setPrivacyTextSize(int privacyTextSize) {
            return put("PrivacyTextSize", privacyTextSize);
        }

        public Builder setPrivacyState(boolean privacyState) {
            return put("PrivacyState", privacyState);
        }

        public Builder setAuthBgGifPath(String authBgGifPath) {
            return put("AuthBgGifPath", authBgGifPath);
        }

        public Builder setAuthBgVideoPath(String authBgVideoPath) {
            return put("AuthBgVideoPath", authBgVideoPath);
        }

        public Builder setAuthBGImgPath(Drawable authBGImgPath) {
            return put("AuthBGImgPath", authBGImgPath);
        }

        public Builder setAuthNavHidden(boolean authNavHidden) {
            return put("AuthNavHidden", authNavHidden);
        }

        public Builder setAuthNavTransparent(boolean authNavTransparent) {
            return put("AuthNavTransparent", authNavTransparent);
        }

        public Builder setNavColor(int navColor) {
            return put("NavColor", navColor);
        }

        public Builder setNavReturnImgHidden(boolean navReturnImgHidden) {
            return put("NavReturnImgHidden", navReturnImgHidden);
        }

        public Builder setPrivacySmhHidden(boolean privacySmhHidden) {
            return put("PrivacySmhHidden", privacySmhHidden);
        }

        public Builder setPrivacyOffsetGravityLeft(boolean privacyOffsetGravityLeft) {
            return put("PrivacyOffsetGravityLeft", privacyOffsetGravityLeft);
        }

        public Builder setFullScreen(boolean isFullScreen) {
            return put("FullScreen", isFullScreen);
        }

        public Builder setLogoImgPath(Drawable logoImgPath) {
            return put("LogoImgPath", logoImgPath);
        }

        public Builder setLogoWidth(int logoWidth) {
            return put("LogoWidth", logoWidth);
        }

        public Builder setLogoHeight(int logoHeight) {
            return put("LogoHeight", logoHeight);
        }

        public Builder setLogoOffsetY(int offsetY) {
            return put("LogoOffsetY", offsetY);
        }

        public Builder setLogoOffsetX(int offsetX) {
            return put("LogoOffsetX", offsetX);
        }

        public Builder setLogoOffsetBottomY(int offsetBottomY) {
            return put("LogoOffsetBottomY", offsetBottomY);
        }

        public Builder setLogoHidden(boolean logoHidden) {
            return put("LogoHidden", logoHidden);
        }

        public Builder setNumberSize(int numberSize) {
            return put("NumberSize", numberSize);
        }

        public Builder setNumberColor(int numberColor) {
            return put("NumberColor", numberColor);
        }

        public Builder setCheckBoxHidden(boolean isHidden) {
            return put("CheckBoxHidden", isHidden);
        }

        public Builder setSloganHidden(boolean sloganHidden) {
            return put("SloganHidden", sloganHidden);
        }

        public Builder setPrivacyOffsetBottomY(int offsetBottomY) {
            return put("PrivacyOffsetBottomY", offsetBottomY);
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            return put("PrivacyOffsetY", offsetY);
        }

        public Builder setPrivacyOffsetX(int offsetX) {
            return put("PrivacyOffsetX", offsetX);
        }

        public Builder setCheckBoxMargin(int left, int top, int right, int bottom) {
            return put("CheckBoxMargin", Arrays.asList((Object) left, top, right, bottom));
        }

        public Builder setSloganOffsetY(int offsetYy) {
            return put("SloganOffsetY", offsetYy);
        }

        public Builder setSloganOffsetBottomY(int offsetBottomY) {
            return put("SloganOffsetBottomY", offsetBottomY);
        }

        public Builder setSloganOffsetX(int offsetX) {
            return put("SloganOffsetX", offsetX);
        }

        public Builder setNumFieldOffsetY(int topOffset) {
            return put("NumFieldOffsetY", topOffset);
        }

        public Builder setNumFieldOffsetBottomY(int bottomOffsetY) {
            return put("NumFieldOffsetBottomY", bottomOffsetY);
        }

        public Builder setNumFieldOffsetX(int sideOffset) {
            return put("NumFieldOffsetX", sideOffset);
        }

        public Builder setNumFieldHeight(int fieldHeight) {
            return put("NumFieldHeight", fieldHeight);
        }

        public Builder setNumFieldWidth(int fieldWidth) {
            return put("NumFieldWidth", fieldWidth);
        }

        public Builder setSloganTextColor(int sloganTextColor) {
            return put("SloganTextColor", sloganTextColor);
        }

        public Builder setSloganTextSize(int sloganTextSize) {
            return put("SloganTextSize", sloganTextSize);
        }

        public Builder setDialogTheme(boolean isDialogTheme, int width, int height, int offsetX, int offsetY, boolean isBottom) {
            return put("DialogTheme", Arrays.asList((Object) isDialogTheme, width, height, offsetX, offsetY, isBottom));
        }

        public Builder addCustomView(View view, boolean isFinish, boolean rootType, ShanYanCustomInterface listener) {
            customViews.add(new CustomView(view, isFinish, rootType, listener));
            return this;
        }

        public ShanYanUIConfig build() {
            return new ShanYanUIConfig(this);
        }
    }
}
