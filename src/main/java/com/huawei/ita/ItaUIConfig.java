/*
 * Lets callers configure the authorization page of the ShanYan SDK through ItaUIConfig.Builder,
 * then wraps the finished ShanYanUIConfig in an ItaUIConfig. Nearly every Builder setter passes
 * its arguments unchanged to an inner ShanYanUIConfig.Builder and returns this, so calls can be
 * chained. The dialog-mode settings work differently. The Builder keeps the mode flag, size,
 * offsets and bottom flag in its own fields, and whenever any of them changes it resends all six
 * in one setDialogTheme call. build() asks the inner builder for its result and wraps it in a new
 * holder whose only accessor returns that result.
 */
package com.huawei.ita;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

/**
 * Holds one ShanYanUIConfig produced by Builder.build(). The constructor is private, so code
 * outside this class and its nested Builder cannot create one directly.
 */
public class ItaUIConfig {
    /**
     * Assigned only in the constructor; nothing in this class changes it afterwards.
     */
    private ShanYanUIConfig shanYanUIConfig;

    /**
     * Only Builder.build() calls this, passing whatever the inner builder's build() returned.
     */
    private ItaUIConfig(ShanYanUIConfig shanYanUIConfig) {
        this.shanYanUIConfig = shanYanUIConfig;
    }

    /**
     * Returns the exact reference given to the constructor; no copy is made here.
     */
    public ShanYanUIConfig getShanYanUIConfig() {
        return shanYanUIConfig;
    }

    /**
     * Collects page settings and applies none of its own checks, so widths, offsets, colors, nulls
     * and empty strings reach the inner builder exactly as given.
     */
    public static class Builder {
        /**
         * Package-private rather than private, so other classes in this package can reach the
         * inner builder directly. Calls made that way bypass the dialog bookkeeping below.
         */
        ShanYanUIConfig.Builder shanBuilder;
        /**
         * These six values mirror the arguments of the inner setDialogTheme, which takes all of
         * them together. Keeping them here is what lets one value change without losing the
         * others.
         */
        private boolean isDialogTheme;
        private int dialogWidth;
        private int dialogHeight;
        private int dialogX;
        private int dialogY;
        private boolean isDialogBottom;

        /**
         * Supplies the starting dialog values. For example, if setIsDialogTheme(true) is the only
         * dialog call, the inner builder receives (true, 300, 500, 0, 0, false).
         */
        public Builder() {
            isDialogTheme = false; //是否弹窗模式，默认为全屏显示
            dialogWidth = 300; //授权页面宽度
            dialogHeight = 500; //授权页面高度
            dialogX = 0; //授权页面相对于屏幕中心X轴位移
            dialogY = 0; //授权页面相对于屏幕中心Y轴位移
            // Sent as the last argument of every setDialogTheme call; false unless setDialogTheme
            // says otherwise.
            isDialogBottom = false;
            // Created once per Builder. Every setter and build() share this one instance, so one
            // Builder describes a single page configuration.
            shanBuilder = new ShanYanUIConfig.Builder();
        }

        /**
         * 设置导航栏返回按钮图标
         *
         * @param drawable
         * @return
         */
        public Builder setNavReturnImgPath(Drawable drawable) {
            // Like every plain setter in this class, this passes the value straight to the inner
            // builder without inspecting it, then returns this for chaining.
            shanBuilder.setNavReturnImgPath(drawable);
            return this;
        }

        /**
         * 导航返回按钮图片宽度
         *
         * @param width
         * @return
         */
        public Builder setNavReturnBtnWidth(int width) {
            shanBuilder.setNavReturnBtnWidth(width);
            return this;
        }

        /**
         * 导航返回按钮图片高度
         *
         * @param height
         * @return
         */
        public Builder setNavReturnBtnHeight(int height) {
            shanBuilder.setNavReturnBtnHeight(height);
            return this;
        }

        /**
         * 导航返回按钮右边距
         *
         * @param offsetRightX
         * @return
         */
        public Builder setNavReturnBtnOffsetRightX(int offsetRightX) {
            shanBuilder.setNavReturnBtnOffsetRightX(offsetRightX);
            return this;
        }

        /**
         * 导航返回按钮左边距
         *
         * @param offsetX
         * @return
         */
        public Builder setNavReturnBtnOffsetX(int offsetX) {
            shanBuilder.setNavReturnBtnOffsetX(offsetX);
            return this;
        }

        /**
         * 导航返回按钮相对画面上边距
         *
         * @param offsetY
         * @return
         */
        public Builder setNavReturnBtnOffsetY(int offsetY) {
            shanBuilder.setNavReturnBtnOffsetY(offsetY);
            return this;
        }

        /**
         * 导航栏文字
         *
         * @param navText
         * @return
         */
        public Builder setNavText(String navText) {
            shanBuilder.setNavText(navText);
            return this;
        }

        /**
         * 导航栏文字颜色
         *
         * @param navTextColor
         * @return
         */
        public Builder setNavTextColor(int navTextColor) {
            shanBuilder.setNavTextColor(navTextColor);
            return this;
        }

        /**
         * 导航栏文字大小
         *
         * @param navTextSize
         * @return
         */
        public Builder setNavTextSize(int navTextSize) {
            shanBuilder.setNavTextSize(navTextSize);
            return this;
        }

        /**
         * @param uncheckedImgPath 授权界面协议复选框未选中时图片
         * @return
         */
        public Builder setUncheckedImgPath(Drawable uncheckedImgPath) {
            shanBuilder.setUncheckedImgPath(uncheckedImgPath);
            return this;
        }

        /**
         * @param checkedImgPath 授权界面协议复选框选中时图片
         * @return
         */
        public Builder setCheckedImgPath(Drawable checkedImgPath) {
            shanBuilder.setCheckedImgPath(checkedImgPath);
            return this;
        }

        /**
         * @param w 授权界面协议checkBox控件宽度
         * @param h 授权界面协议checkBox控件高度
         * @return
         */
        public Builder setCheckBoxWH(int w, int h) {
            // Width and height travel together in a single inner call, in the order given.
            shanBuilder.setCheckBoxWH(w, h);
            return this;
        }

        /**
         * 登录按钮文字
         *
         * @param logBtnText
         * @return
         */
        public Builder setLogBtnText(String logBtnText) {
            shanBuilder.setLogBtnText(logBtnText);
            return this;
        }

        /**
         * 登录按钮文字颜色
         *
         * @param logBtnTextColor
         * @return
         */
        public Builder setLogBtnTextColor(int logBtnTextColor) {
            shanBuilder.setLogBtnTextColor(logBtnTextColor);
            return this;
        }

        /**
         * 登录按钮文字大小
         *
         * @param logBtnTextSize
         * @return
         */
        public Builder setLogBtnTextSize(int logBtnTextSize) {
            shanBuilder.setLogBtnTextSize(logBtnTextSize);
            return this;
        }

        /**
         * 登录按钮背景图
         *
         * @param logBtnImgPath
         * @return
         */
        public Builder setLogBtnImgPath(Drawable logBtnImgPath) {
            shanBuilder.setLogBtnImgPath(logBtnImgPath);
            return this;
        }

        /**
         * @param w 登录按钮宽度
         * @return
         */
        public Builder setLogBtnWidth(int w) {
            shanBuilder.setLogBtnWidth(w);
            return this;
        }

        /**
         * @param h 登录按钮高度
         * @return
         */
        public Builder setLogBtnHeight(int h) {
            shanBuilder.setLogBtnHeight(h);
            return this;
        }

        /**
         * 登录按钮上边距
         *
         * @param y
         * @return
         */
        public Builder setLogBtnOffsetY(int y) {
            shanBuilder.setLogBtnOffsetY(y);
            return this;
        }

        /**
         * 登录按钮下边距
         *
         * @param offsetBottomY
         * @return
         */
        public Builder setLogBtnOffsetBottomY(int offsetBottomY) {
            shanBuilder.setLogBtnOffsetBottomY(offsetBottomY);
            return this;
        }


        /**
         * 登录按钮左边距
         *
         * @param x
         * @return
         */
        public Builder setLogBtnOffsetX(int x) {
            shanBuilder.setLogBtnOffsetX(x);
            return this;
        }

        /**
         * 协议栏文案设置
         *
         * @param privacyText1
         * @param privacyText2
         * @param privacyText3
         * @param privacyText4
         * @param privacyText5
         * @return
         */
        public Builder setPrivacyText(String privacyText1, String privacyText2, String privacyText3, String privacyText4, String privacyText5) {
            // All five strings are passed through in the same positions and are not checked for
            // null or empty values.
            shanBuilder.setPrivacyText(privacyText1, privacyText2, privacyText3, privacyText4, privacyText5);
            return this;
        }

        /**
         * 自定义第一个协议名称和地址
         *
         * @param name
         * @param url
         * @return
         */
        public Builder setAppPrivacyOne(String name, String url) {
            // Each of the three custom agreements goes to its own inner setter. The name and URL
            // are passed on as received, without any format check.
            shanBuilder.setAppPrivacyOne(name, url);
            return this;
        }

        /**
         * 自定义第二个协议名称和地址
         *
         * @param name
         * @param url
         * @return
         */
        public Builder setAppPrivacyTwo(String name, String url) {
            shanBuilder.setAppPrivacyTwo(name, url);
            return this;
        }

        /**
         * 自定义第三个协议名称和地址
         *
         * @param name
         * @param url
         * @return
         */
        public Builder setAppPrivacyThree(String name, String url) {
            shanBuilder.setAppPrivacyThree(name, url);
            return this;
        }

        /**
         * 协议字体颜色
         *
         * @param appPrivacyColor1
         * @param appPrivacyColor2
         */
        public Builder setAppPrivacyColor(int appPrivacyColor1, int appPrivacyColor2) {
            // The two colors are passed on in the order given; this class does not interpret
            // either one.
            shanBuilder.setAppPrivacyColor(appPrivacyColor1, appPrivacyColor2);
            return this;
        }

        /**
         * 设置加载中显示的View
         *
         * @param view
         * @return
         */

        public Builder setLoadingView(View view) {
            // The View object itself is passed to the inner builder, not a copy or a description
            // of it.
            shanBuilder.setLoadingView(view);
            return this;
        }

        /**
         * 协议栏文字大小
         *
         * @param privacyTextSize
         * @return
         */
        public Builder setPrivacyTextSize(int privacyTextSize) {
            shanBuilder.setPrivacyTextSize(privacyTextSize);
            return this;
        }

        /**
         * 授权界面协议复选框初始勾选状态（true 勾选   false 不勾选）
         *
         * @param privacyState
         * @return
         */
        public Builder setPrivacyState(boolean privacyState) {
            shanBuilder.setPrivacyState(privacyState);
            return this;
        }

        /**
         * @param authBgGifPath 授权页面背景gif图片路径
         * @return
         */
        public Builder setAuthBgGifPath(String authBgGifPath) {
            // A GIF path, a video path and a drawable background each reach the inner builder
            // through separate calls. This class does not choose among them when more than one is
            // set.
            shanBuilder.setAuthBgGifPath(authBgGifPath);
            return this;
        }

        /**
         * @param authBgVideoPath 授权页面背景视频路径
         * @return
         */
        public Builder setAuthBgVideoPath(String authBgVideoPath) {
            shanBuilder.setAuthBgVideoPath(authBgVideoPath);
            return this;
        }

        /**
         * 设置授权页面背景图片
         *
         * @param authBGImgPath
         * @return
         */
        public Builder setAuthBGImgPath(Drawable authBGImgPath) {
            shanBuilder.setAuthBGImgPath(authBGImgPath);
            return this;
        }

        /**
         * 设置授权页面标题栏是否隐藏
         *
         * @param authNavHidden
         * @return
         */
        public Builder setAuthNavHidden(boolean authNavHidden) {
            // Hidden and transparent title bars are independent flags here; nothing in this class
            // relates one to the other.
            shanBuilder.setAuthNavHidden(authNavHidden);
            return this;
        }

        /**
         * 设置授权页面标题栏是否透明
         *
         * @param authNavTransparent
         * @return
         */
        public Builder setAuthNavTransparent(boolean authNavTransparent) {
            shanBuilder.setAuthNavTransparent(authNavTransparent);
            return this;
        }

        /**
         * 设置授权页面标题栏背景色
         *
         * @param navColor
         * @return
         */
        public Builder setNavColor(int navColor) {
            shanBuilder.setNavColor(navColor);
            return this;
        }

        /**
         * 设置授权页面导航栏返回键是否隐藏
         *
         * @param navReturnImgHidden
         * @return
         */
        public Builder setNavReturnImgHidden(boolean navReturnImgHidden) {
            shanBuilder.setNavReturnImgHidden(navReturnImgHidden);
            return this;
        }

        /**
         * 设置授权页面运营商协议显示样式
         *
         * @param privacySmhHidden
         * @return
         */
        public Builder setPrivacySmhHidden(boolean privacySmhHidden) {
            shanBuilder.setPrivacySmhHidden(privacySmhHidden);
            return this;
        }

        /**
         * 设置授权页面隐私协议栏是否居左显示
         *
         * @param privacyOffsetGravityLeft
         * @return
         */
        public Builder setPrivacyOffsetGravityLeft(boolean privacyOffsetGravityLeft) {
            shanBuilder.setPrivacyOffsetGravityLeft(privacyOffsetGravityLeft);
            return this;
        }

        /**
         * 设置授权页面是否全屏显示
         *
         * @param isFullScreen
         * @return
         */
        public Builder setFullScreen(boolean isFullScreen) {
            // Sent independently of the dialog-mode flag. This class does not reconcile
            // full-screen mode with dialog mode.
            shanBuilder.setFullScreen(isFullScreen);
            return this;
        }


        /**
         * 设置授权页面LOGO图片
         *
         * @param logoImgPath
         * @return
         */
        public Builder setLogoImgPath(Drawable logoImgPath) {
            shanBuilder.setLogoImgPath(logoImgPath);
            return this;
        }

        /**
         * 设置授权页面LOGO图标宽度
         *
         * @param logoWidth
         * @return
         */

        public Builder setLogoWidth(int logoWidth) {
            shanBuilder.setLogoWidth(logoWidth);
            return this;
        }

        /**
         * 设置授权页面LOGO图标高度
         *
         * @param logoHeight
         * @return
         */
        public Builder setLogoHeight(int logoHeight) {
            shanBuilder.setLogoHeight(logoHeight);
            return this;
        }

        /**
         * 设置授权页面LOGO图标上边距
         *
         * @param offsetY
         * @return
         */
        public Builder setLogoOffsetY(int offsetY) {
            shanBuilder.setLogoOffsetY(offsetY);
            return this;
        }

        /**
         * 设置授权页面LOGO图标左边距
         *
         * @param offsetX
         * @return
         */
        public Builder setLogoOffsetX(int offsetX) {
            shanBuilder.setLogoOffsetX(offsetX);
            return this;
        }

        /**
         * 设置授权页面LOGO图标相对于画面下边距
         *
         * @param offsetBottomY
         * @return
         */
        public Builder setLogoOffsetBottomY(int offsetBottomY) {
            // The logo's top and bottom offsets are forwarded through separate calls, and this
            // class keeps neither value. Which one takes effect is left to the inner builder.
            shanBuilder.setLogoOffsetBottomY(offsetBottomY);
            return this;
        }

        /**
         * 设置授权页面Logo图标是否隐藏
         *
         * @param logoHidden
         * @return
         */
        public Builder setLogoHidden(boolean logoHidden) {
            shanBuilder.setLogoHidden(logoHidden);
            return this;
        }

        /**
         * 设置授权页面号码栏文字大小
         *
         * @param numberSize
         * @return
         */
        public Builder setNumberSize(int numberSize) {
            shanBuilder.setNumberSize(numberSize);
            return this;
        }

        /**
         * 设置授权页面号码栏文字颜色
         *
         * @param numberColor
         * @return
         */
        public Builder setNumberColor(int numberColor) {
            shanBuilder.setNumberColor(numberColor);
            return this;
        }

        /**
         * 授权页面协议复选框是否隐藏
         *
         * @param isHidden
         * @return
         */
        public Builder setCheckBoxHidden(boolean isHidden) {
            shanBuilder.setCheckBoxHidden(isHidden);
            return this;
        }

        /**
         * 设置授权页面标语是否隐藏
         *
         * @param sloganHidden
         * @return
         */
        public Builder setSloganHidden(boolean sloganHidden) {
            shanBuilder.setSloganHidden(sloganHidden);
            return this;
        }

        /**
         * 授权页面隐私协议栏相对于画面下边距
         *
         * @param offsetBottomY
         * @return
         */
        public Builder setPrivacyOffsetBottomY(int offsetBottomY) {
            // As with the logo, the bottom and top offsets of the privacy bar are forwarded
            // separately without comparing them.
            shanBuilder.setPrivacyOffsetBottomY(offsetBottomY);
            return this;
        }

        /**
         * 授权页面隐私协议栏相对于画面上边距
         *
         * @param offsetY
         * @return
         */
        public Builder setPrivacyOffsetY(int offsetY) {
            shanBuilder.setPrivacyOffsetY(offsetY);
            return this;
        }

        /**
         * 授权页面协议栏横向偏移
         *
         * @param offsetX
         * @return
         */
        public Builder setPrivacyOffsetX(int offsetX) {
            shanBuilder.setPrivacyOffsetX(offsetX);
            return this;
        }

        /**
         * 设置授权页面checkbox外边距
         */
        public Builder setCheckBoxMargin(int left, int top, int right, int bottom) {
            // The four margins are forwarded in left, top, right, bottom order.
            shanBuilder.setCheckBoxMargin(left, top, right, bottom);
            return this;
        }

        /**
         * 设置标语上边距
         *
         * @param offsetYy
         * @return
         */
        public Builder setSloganOffsetY(int offsetYy) {
            shanBuilder.setSloganOffsetY(offsetYy);
            return this;
        }

        /**
         * 设置标语相对于画面下边距
         *
         * @param offsetBottomY
         * @return
         */
        public Builder setSloganOffsetBottomY(int offsetBottomY) {
            // The slogan's top and bottom offsets follow the same pattern: both pass through
            // untouched.
            shanBuilder.setSloganOffsetBottomY(offsetBottomY);
            return this;
        }

        /**
         * 设置标语左边距
         *
         * @param offsetX
         * @return
         */
        public Builder setSloganOffsetX(int offsetX) {
            shanBuilder.setSloganOffsetX(offsetX);
            return this;
        }

        /**
         * 号码栏上边距
         *
         * @param topOffset
         * @return
         */
        public Builder setNumFieldOffsetY(int topOffset) {
            shanBuilder.setNumFieldOffsetY(topOffset);
            return this;
        }

        /**
         * 号码栏相对于画面下边距
         *
         * @param bottomOffsetY
         * @return
         */
        public Builder setNumFieldOffsetBottomY(int bottomOffsetY) {
            // The number field's bottom offset is independent of setNumFieldOffsetY; both calls
            // reach the inner builder.
            shanBuilder.setNumFieldOffsetBottomY(bottomOffsetY);
            return this;
        }

        /**
         * 号码栏左边距
         *
         * @param sideOffset
         * @return
         */
        public Builder setNumFieldOffsetX(int sideOffset) {
            shanBuilder.setNumFieldOffsetX(sideOffset);
            return this;
        }

        /**
         * 号码栏高度
         *
         * @param fieldHeight
         * @return
         */
        public Builder setNumFieldHeight(int fieldHeight) {
            shanBuilder.setNumFieldHeight(fieldHeight);
            return this;
        }

        /**
         * 号码栏宽度
         *
         * @param fieldWidth
         * @return
         */
        public Builder setNumFieldWidth(int fieldWidth) {
            shanBuilder.setNumFieldWidth(fieldWidth);
            return this;
        }

        /**
         * 设置授权页面标语文字颜色
         *
         * @param sloganTextColor
         * @return
         */
        public Builder setSloganTextColor(int sloganTextColor) {
            shanBuilder.setSloganTextColor(sloganTextColor);
            return this;
        }

        /**
         * 设置授权页面加入自定义View控件
         *
         * @param view
         * @param isFinish
         * @param rootType
         * @return
         */
        public Builder addCustomView(View view, boolean isFinish, boolean rootType, ShanYanCustomInterface mShanYanCustomInterface) {
            // The view, both flags and the listener are forwarded together in one call. A null
            // listener passes through here unchecked.
            shanBuilder.addCustomView(view, isFinish, rootType, mShanYanCustomInterface);
            return this;
        }

        /**
         * 设置授权页面标语文字大小
         *
         * @param sloganTextSize
         * @return
         */
        public Builder setSloganTextSize(int sloganTextSize) {
            // Forwarded like the other slogan settings, with no range check on the size.
            shanBuilder.setSloganTextSize(sloganTextSize);
            return this;
        }


        /**
         * Records the mode flag, then resends it together with whatever size, offsets and bottom
         * flag are stored at this moment.
         */
        public Builder setIsDialogTheme(boolean isDialogTheme) {
            this.isDialogTheme = isDialogTheme;
            // Uses the current field values, so anything from an earlier setDialogTheme call
            // carries over. For example, setDialogTheme(280, 400, 0, 50, false) followed by
            // setIsDialogTheme(true) sends (true, 280, 400, 0, 50, false).
            shanBuilder.setDialogTheme(isDialogTheme, dialogWidth, dialogHeight, dialogX, dialogY, isDialogBottom);
            return this;
        }

        /**
         * Stores all five layout values, then resends them with the current mode flag, which may
         * still be false. Called alone, it forwards (false, width, height, x, y, isBottom), so
         * dialog mode stays off until setIsDialogTheme(true) is called, either before or after.
         */
        public Builder setDialogTheme(int width, int height, int x, int y, boolean isBottom) {
            this.dialogWidth = width;
            this.dialogHeight = height;
            this.dialogX = x;
            this.dialogY = y;
            this.isDialogBottom = isBottom;
            // Each setDialogTheme call carries the complete current state of the six values. The
            // call made last therefore holds the combined result, whichever of the two dialog
            // methods ran first.
            shanBuilder.setDialogTheme(isDialogTheme, dialogWidth, dialogHeight, dialogX, dialogY, isDialogBottom);
            return this;
        }

        /**
         * Each call builds from the shared inner builder and wraps the result in a new
         * ItaUIConfig. Nothing is deferred to this point, so every setting must already have been
         * made on this Builder.
         */
        public ItaUIConfig build() {
            return new ItaUIConfig(shanBuilder.build());
        }
    }
}
