/*
 * Builds and drives one modal Dialog in two shapes: a text warning (title, HTML message, OK and
 * Cancel buttons, round close control) and an image dialog whose image size, close control and
 * event reporting depend on a platform string. Each constructor creates the Dialog, sets its
 * layout as the window content and sizes widgets from the screen width and
 * UiStyleUtils.isHighDensity. Later calls such as updateContent, setAgreementText, bindNewsAd and
 * loadNoticeImage find widgets by id in that same window. Button clicks first dismiss and then
 * call the stored listeners. Static helpers show centred custom toasts and load images through a
 * download cache.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.AgreementActivity;
import com.obvetro.mythcall.ui.FinalActivity;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.PrivacyActivity;
import com.obvetro.mythcall.ui.ThirdPartyActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.GdtAdManager;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class WarningDialog {
    /**
     * Values for the width argument of the text constructor. Only WIDTH_WIDE is compared, so any
     * other number, WIDTH_DEFAULT included, gets the narrower screen fraction (0.81, or 0.71 when
     * isHighDensity is true).
     */
    public static final int WIDTH_DEFAULT = 260;
    public static final int WIDTH_WIDE = 300;
    /**
     * The single Dialog that every method of this object acts on. Both constructors assign it
     * before they touch any widget.
     */
    private Dialog dialog;
    /**
     * The text constructor's button handlers read these fields when a click happens, not when the
     * handler is built. A listener set after construction therefore still fires. updateContent
     * installs its own handlers, and those handlers do not read these fields.
     */
    private OnClickCancelBtnListener cancelListener;
    private OnClickOkBtnListener okListener;
    /**
     * The view-taking OK listener runs after the plain OK listener when both are set.
     */
    private OnClickOkBtnListener2 okListenerWithView;
    /**
     * Read inside the Dialog's own OnDismissListener. It therefore fires for every dismissal: the
     * close control, the buttons, the back key and an outside touch.
     */
    private OnDialogDismissListener dismissListener;
    /**
     * Keeps only the constructor's argument. setCancelOptions and updateContent change the Dialog
     * itself but never write this field.
     */
    boolean canceledOnTouchOutside;
    /**
     * Tracks only calls to show() and dismiss() on this object. A back-key or outside-touch cancel
     * closes the Dialog without resetting it.
     */
    private boolean showing = false;
    /**
     * Set only by the ad constructor. On objects from the text constructor they stay null, so
     * updateContent returns at once. bindNewsAd, loadNoticeImage and show's reporting also expect
     * them to be set.
     */
    private Activity activity;
    private String platform;
    /**
     * Ad position ids, read in the ad constructor from the AD_POS_ID preference. Only gdtPosId is
     * passed on, to GdtAdManager. tuiaPosId stays 0 if its text does not parse. toutiaoPosId is
     * filled only for the "toutiao" platform.
     */
    private String gdtPosId;
    private int tuiaPosId;
    private String toutiaoPosId;

    private View contentView;

    /**
     * Convenience form of the full text constructor. An empty title becomes R.string.hint. Each
     * button is shown only when its text is non-empty. The message is centred, the width is
     * default, the colour is the current theme base colour, and both outside touch and the back
     * key close the dialog. For example, okBT "OK" with cancelBText "" gives a dialog with only
     * the OK button.
     */
    public WarningDialog(Context context, String titleT, String noticeT, String okBT,
                         String cancelBText) {
        this(context, TextUtils.isEmpty(titleT) ? context
                        .getString(R.string.hint) : titleT,
                noticeT, okBT, cancelBText, !TextUtils.isEmpty(okBT),
                !TextUtils.isEmpty(cancelBText),
                true, WIDTH_DEFAULT, UiStyleUtils.getCurrentBaseColor(context), true, true);
    }

    /**
     * Builds the text dialog: content view and animation, close control, message, both buttons,
     * then text sizes and margins. Every size choice branches on UiStyleUtils.isHighDensity, and
     * the true branch always takes the smaller dp or sp values. color tints the close control and
     * both button backgrounds.
     */
    public WarningDialog(Context context, String titleT, String noticeT, String okBT,
                         String cancelBText, boolean showOkBtn, boolean showCancelBtn,
                         boolean testCentered, int width, int color, boolean canceledOnTouchOutside, boolean cancelable) {
        // MyDialog supplies the dialog theme; all sizing below is done in code on top of it.
        dialog = new Dialog(context,
                R.style.MyDialog);
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        // The listener is installed once here, and it reads the dismissListener field when a
        // dismissal happens. setDismissListener can therefore be called at any time before the
        // dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogDismiss();
                }
            }
        });

        // The layout must be set on the window before any findViewById call, because every lookup
        // below searches that window's content.
        final Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_clear_data_warning);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);
        TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
        title.setText(titleT);
        // Holds isHighDensity's result. Each branch below uses the smaller sizes when it is true.
        boolean lowDensity = UiStyleUtils.isHighDensity(context);

        //关闭
        RelativeLayout rlClose = (RelativeLayout) dialogWindow.findViewById(R.id.rl_close);
        // The close control is hidden only when both ways of cancelling are off. If either is
        // allowed, it stays visible.
        if (!cancelable && !canceledOnTouchOutside) {
            rlClose.setVisibility(View.GONE);
        }
        //关闭的装饰背景
        GradientDrawable drawableClose = new GradientDrawable();
        drawableClose.setShape(GradientDrawable.OVAL);
        drawableClose.setColor(color);
        // 179 of 255 makes the circle about 70% opaque. The icon's pressed colour below uses the
        // same alpha so the two match.
        drawableClose.setAlpha(179);
        ApiUtil.setViewBackground(rlClose, drawableClose);
        ImageView iv = (ImageView) dialogWindow.findViewById(R.id.iv_close);
        // A state selector: the icon is drawn white in its normal state and in the translucent
        // base colour in the other state.
        iv.setImageDrawable(
                UiStyleUtils.createIconSelector(context, Color.WHITE, UiStyleUtils.withAlpha(color, 179), R.drawable.playrecord_close));
        RelativeLayout rl = (RelativeLayout) dialogWindow
                .findViewById(R.id.rl_close_click);
        // The close area calls this object's dismiss(). cancelListener is not called, but the
        // dismiss listener still fires through the Dialog's dismiss callback.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        // The clickable area follows the same rule as the visible close circle, so a hidden
        // control cannot be tapped either.
        if (!canceledOnTouchOutside && !cancelable) {
            rl.setVisibility(View.GONE);
        }

        TextView tv = (TextView) dialogWindow
                .findViewById(R.id.tv_message);
        // ScrollingMovementMethod lets a message taller than the TextView scroll inside it instead
        // of growing the dialog.
        tv.setText(ApiUtil.parseHtml(noticeT));
        tv.setMovementMethod(new ScrollingMovementMethod());

        //提示文字居中
        if (testCentered) {
            tv.setGravity(Gravity.CENTER);
        } else {
            tv.setGravity(ApiUtil.getStartGravity());
        }

        //确定按钮
        final RelativeLayout rlOK = (RelativeLayout) dialogWindow.findViewById(R.id.rl_ok);
        // The 5dp corner radius is shared by the OK and Cancel backgrounds. They differ only in
        // Cancel's 179 alpha.
        int cornerRadiusOk = UiStyleUtils.dpToPixel(context, 5);
        final GradientDrawable gdOk = new GradientDrawable();
        gdOk.setColor(color);
        gdOk.setCornerRadius(cornerRadiusOk);
        ApiUtil.setViewBackground(rlOK, gdOk);
        Button ok = (Button) dialogWindow.findViewById(R.id.btn_ok);
        ok.setText(okBT);
        // The dialog is dismissed before any listener runs, so a listener that opens another
        // dialog or screen does not stack on this one. Both OK listeners run in turn if both are
        // set.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (okListener != null) {
                    okListener.onClickOkBtn();
                }
                if (okListenerWithView != null) {
                    okListenerWithView.onClickOkBtn(v);
                }
            }
        });
        // GONE, not INVISIBLE, so a hidden button takes no room in the button row and the margins
        // below can centre the other one.
        if (showOkBtn) {
            rlOK.setVisibility(View.VISIBLE);
        } else {
            rlOK.setVisibility(View.GONE);
        }
        //取消按钮
        final RelativeLayout rlCancel = (RelativeLayout) dialogWindow.findViewById(R.id.rl_cancel);
        final GradientDrawable gdCancel = new GradientDrawable();
        gdCancel.setColor(color);
        gdCancel.setCornerRadius(cornerRadiusOk);
        gdCancel.setAlpha(179);
        ApiUtil.setViewBackground(rlCancel, gdCancel);
        Button cancel = (Button) dialogWindow.findViewById(R.id.btn_cancel);
        cancel.setText(cancelBText);
        // Cancel also dismisses first. Only cancelListener is called, never the OK listeners.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClickCancelBtn();
                }
            }
        });
        if (showCancelBtn) {
            rlCancel.setVisibility(View.VISIBLE);
        } else {
            rlCancel.setVisibility(View.GONE);
        }
        //字体大小、间隔
        title.setTextSize(lowDensity ? 14 : 17);
        tv.setTextSize(lowDensity ? 13 : 15);
        ok.setTextSize(lowDensity ? 14 : 16);
        cancel.setTextSize(lowDensity ? 14 : 16);
        // The dialog width is a fraction of the screen width, truncated to int. For example, on a
        // 1080px screen with isHighDensity false, default width gives (int)(1080*0.81)=874px and
        // WIDTH_WIDE gives (int)(1080*0.85)=918px.
        LinearLayout ll = (LinearLayout) dialogWindow.findViewById(R.id.ll_parent);
        FrameLayout.LayoutParams lpParent = (FrameLayout.LayoutParams) ll
                .getLayoutParams();
        int screenWidth = UiStyleUtils.getScreenWidth(context);
        if (lowDensity) {
            if (width == WIDTH_WIDE) {//.75
                lpParent.width = (int) (screenWidth * 0.75);
            } else {//.71
                lpParent.width = (int) (screenWidth * 0.71);
            }
        } else {
            if (width == WIDTH_WIDE) {//.85
                lpParent.width = (int) (screenWidth * 0.85);
            } else {//.81
                lpParent.width = (int) (screenWidth * 0.81);
            }
        }

        //关闭的装饰
        if (lowDensity) {
            // The close circle is 18dp square with 13dp top and right margins when isHighDensity
            // is true, otherwise 23dp with 10dp margins. The ad constructor repeats these same
            // values.
            RelativeLayout.LayoutParams lpClose = (RelativeLayout.LayoutParams) rlClose
                    .getLayoutParams();
            lpClose.height = UiStyleUtils.dpToPixel(context, 18);//18
            lpClose.width = UiStyleUtils.dpToPixel(context, 18);//18
            lpClose.topMargin = UiStyleUtils.dpToPixel(context, 13);//13
            lpClose.rightMargin = UiStyleUtils.dpToPixel(context, 13);//13
            rlClose.setLayoutParams(lpClose);
        } else {
            RelativeLayout.LayoutParams lpClose = (RelativeLayout.LayoutParams) rlClose
                    .getLayoutParams();
            lpClose.height = UiStyleUtils.dpToPixel(context, 23);//23
            lpClose.width = UiStyleUtils.dpToPixel(context, 23);//23
            lpClose.topMargin = UiStyleUtils.dpToPixel(context, 10);//10
            lpClose.rightMargin = UiStyleUtils.dpToPixel(context, 10);//10
            rlClose.setLayoutParams(lpClose);
        }
        //因为内容不是title部分的距离
        LinearLayout llNotTitle = (LinearLayout) dialogWindow.findViewById(R.id.ll_notTitle);
        // Bottom margin under the block below the title: 10dp or 15dp.
        if (lowDensity) {
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) llNotTitle
                    .getLayoutParams();
            lpTv.bottomMargin = UiStyleUtils.dpToPixel(context, 10);//10
            llNotTitle.setLayoutParams(lpTv);
        } else {
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) llNotTitle
                    .getLayoutParams();
            lpTv.bottomMargin = UiStyleUtils.dpToPixel(context, 15);//15
            llNotTitle.setLayoutParams(lpTv);
        }
        //文本的边距
        if (lowDensity) {
            // Only the message's left and right margins are set (18dp or 15dp); top and bottom are
            // forced to 0.
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) tv
                    .getLayoutParams();
            lpTv.setMargins(UiStyleUtils.dpToPixel(context, 18), 0,
                    UiStyleUtils.dpToPixel(context, 18), 0);
            tv.setLayoutParams(lpTv);
        } else {
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) tv
                    .getLayoutParams();
            lpTv.setMargins(UiStyleUtils.dpToPixel(context, 15), 0,
                    UiStyleUtils.dpToPixel(context, 15), 0);
            tv.setLayoutParams(lpTv);
        }
        //确定和取消的边距
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Window dialogWindow = dialog.getWindow();
                LinearLayout llbuttons = (LinearLayout) dialogWindow.findViewById(R.id.ll_buttons);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llbuttons.getLayoutParams();
                TextView tview = (TextView) dialogWindow.findViewById(R.id.tv_message);
                // The line count exists only after layout, so the gap above the button row is set
                // from a global layout listener: one line gets 20dp, two lines 25dp, three or more
                // 18dp. The listener is never removed, so it runs again on every layout pass and
                // follows later text changes; the row is re-laid out only when the gap changes.
                int oldMargin = lp.topMargin;
                int lineCount = tview.getLayout().getLineCount();
                if (lineCount <= 1) {
                    lp.topMargin = UiStyleUtils.dpToPixel(context, 20);//20
                } else if (lineCount <= 2) {
                    lp.topMargin = UiStyleUtils.dpToPixel(context, 25);//25
                } else {
                    lp.topMargin = UiStyleUtils.dpToPixel(context, 18);//18
                }
                if (lp.topMargin != oldMargin)
                    llbuttons.setLayoutParams(lp);
            }
        });

        // OK's margins depend on whether Cancel is shown. With Cancel shown, OK gets a small
        // margin on one side and a large one on the other (8 and 23dp, or 6 and 20dp). With OK
        // alone, it gets 53dp or 50dp on both sides, which keeps it centred and narrower.
        if (lowDensity) {
            int marginLeft = 0;
            int marginRight = 0;
            if (showCancelBtn) {
                marginLeft = UiStyleUtils.dpToPixel(context, 8);//8
                marginRight = UiStyleUtils.dpToPixel(context, 23);//23
            } else {
                marginLeft = UiStyleUtils.dpToPixel(context, 53);//53
                marginRight = UiStyleUtils.dpToPixel(context, 53);//53
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlOK.setLayoutParams(lpr);
        } else {
            int marginLeft = 0;
            int marginRight = 0;
            if (showCancelBtn) {
                marginLeft = UiStyleUtils.dpToPixel(context, 6);//6
                marginRight = UiStyleUtils.dpToPixel(context, 20);//20
            } else {
                marginLeft = UiStyleUtils.dpToPixel(context, 50);//50
                marginRight = UiStyleUtils.dpToPixel(context, 50);//50
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlOK.setLayoutParams(lpr);
        }
        // Cancel's margins mirror OK's. Its large side faces the other way, so the two buttons
        // together get the same spacing at both outer edges.
        if (lowDensity) {
            int marginLeft = 0;
            int marginRight = 0;
            if (showOkBtn) {
                marginLeft = UiStyleUtils.dpToPixel(context, 23);//23
                marginRight = UiStyleUtils.dpToPixel(context, 8);//8
            } else {
                marginLeft = UiStyleUtils.dpToPixel(context, 53);//53
                marginRight = UiStyleUtils.dpToPixel(context, 53);//53
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlCancel.setLayoutParams(lpr);
        } else {
            int marginLeft = 0;
            int marginRight = 0;
            if (showOkBtn) {
                marginLeft = UiStyleUtils.dpToPixel(context, 20);//20
                marginRight = UiStyleUtils.dpToPixel(context, 6);//6
            } else {
                marginLeft = UiStyleUtils.dpToPixel(context, 50);//50
                marginRight = UiStyleUtils.dpToPixel(context, 50);//50
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlCancel.setLayoutParams(lpr);
        }
    }

    /**
     * Reads a field by name from the object's runtime class through reflection. getDeclaredField
     * sees only fields declared on that exact class, not inherited ones, and throws
     * NoSuchFieldException when the name is absent. Callers catch that.
     */
    private static Object getPrivateField(Object o, String field) throws NoSuchFieldException, IllegalAccessException {
        Class<?> cls = o.getClass();
        Field f = cls.getDeclaredField(field);
        if (f != null) {
            f.setAccessible(true);
            return f.get(o);
        }
        return null;
    }

    /**
     * Downloads pathPhoto into the "ImageLoader/IMG2" cache directory, under a file name that
     * FileNameUtils derives from the URL. downloadIfAbsent is given the target path so an existing
     * file can be reused. The bitmap is decoded inside the callback; only setImageBitmap is posted
     * with runOnUiThread, because views may be changed only on the UI thread.
     */
    public static void loadImage(final Activity act, final ImageView iv, final String pathPhoto) {
        File file = FileStore
                .getOrCreateCacheDir(act, "ImageLoader/IMG2");
        String filename = FileNameUtils.toFileName(pathPhoto);
        final File picFile = new File(file, filename);
        Downloader.getInstance().downloadIfAbsent(pathPhoto, picFile.getAbsolutePath(),
                new Downloader.DownloadCallback() {

                    @Override
                    public void downloadSuc(String fileName, String fileUrl) {
                        // 刷新ui
                        final Bitmap pic = UiStyleUtils.loadScaledFileBitmap(fileName, act);
                        act.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iv.setImageBitmap(pic);
                            }
                        });
                    }

                    @Override
                    public void downloadStart(long length) {
                    }

                    @Override
                    public void downloadProgress(long downloaded, long length) {
                    }

                    // On failure the ImageView shows the load-fail drawable, scaled to the screen
                    // in the same way as a downloaded image.
                    @Override
                    public void downloadFail(String fileName, String fileUrl) {
                        final Bitmap pic = UiStyleUtils.decodeResourceScaledToScreen(act, R.drawable.dialog_hungup_loadfail_image);
                        act.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iv.setImageBitmap(pic);
                            }
                        });
                    }
                });
        final Bitmap loadfailImg = UiStyleUtils.decodeResourceScaledToScreen(
                act, R.drawable.dialog_hungup_loadfail_image);
    }

    /**
     * Shows a toast with a custom view: a white background, 1dp light stroke, 10dp corners, and
     * text in 13 or 15sp. It is centred on screen. animId is a style resource written into the
     * toast's window parameters before show(), so the toast appears and leaves with that
     * animation.
     */
    public static void showToastWithAnim(Context context, String message, int animId, int duration) {
        Toast toast = new Toast(context);
        View toastView = View.inflate(context, R.layout.toast_warning, null);
        GradientDrawable ll = new GradientDrawable();
        ll.setColor(0xFFFFFFFF);
        ll.setStroke(UiStyleUtils.dpToPixel(context, 1), 0xFFF5F0F0);
        ll.setCornerRadius(UiStyleUtils.dpToPixel(context, 10));
        ApiUtil.setViewBackground((LinearLayout) toastView.findViewById(R.id.ll_bg), ll);
        TextView tvMsg = (TextView) toastView.findViewById(R.id.tv_message);
        tvMsg.setText(message);
        tvMsg.setTextSize(UiStyleUtils.isHighDensity(context) ? 13 : 15);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        // Reaches Toast's internal mTN object and its mParams window parameters by reflection. If
        // either field is missing or has another type, the exception is printed and the toast
        // still shows with its default animation.
        try {
            Object mTN;
            mTN = getPrivateField(toast, "mTN");
            if (mTN != null) {
                Object mParams = getPrivateField(mTN, "mParams");
                if (mParams != null
                        && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;

                    params.windowAnimations = animId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * Same toast as showToastWithAnim, but built on the application context so callers need no
     * Activity. It always uses R.style.ToastAnim.
     */
    public static void showToastFromApp(String message) {
        Context context = MyApplication.getAppContext();
        Toast toast = new Toast(context);
        View toastView = View.inflate(context, R.layout.toast_warning, null);
        GradientDrawable ll = new GradientDrawable();
        ll.setColor(0xFFFFFFFF);
        ll.setStroke(UiStyleUtils.dpToPixel(context, 1), 0xFFF5F0F0);
        ll.setCornerRadius(UiStyleUtils.dpToPixel(context, 10));
        ApiUtil.setViewBackground((LinearLayout) toastView.findViewById(R.id.ll_bg), ll);
        TextView tvMsg = (TextView) toastView.findViewById(R.id.tv_message);
        tvMsg.setText(message);
        tvMsg.setTextSize(UiStyleUtils.isHighDensity(context) ? 13 : 15);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        try {
            Object mTN;
            mTN = getPrivateField(toast, "mTN");
            if (mTN != null) {
                Object mParams = getPrivateField(mTN, "mParams");
                if (mParams != null
                        && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;

                    params.windowAnimations = R.style.ToastAnim;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The duration is chosen by length: more than 10 characters gives LENGTH_LONG. For
        // example, "Saved" (5 characters) is short, and an 11-character message is long.
        toast.setDuration(message.length() > 10 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Safe to call repeatedly. The Dialog's own dismiss callback then runs the dismiss listener.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            showing = false;
        }
    }

    /**
     * Plain OK callback; every button handler calls it after dismiss().
     */
    public interface OnClickOkBtnListener {
        public void onClickOkBtn();
    }

    /**
     * OK callback that also receives the clicked button view.
     */
    public interface OnClickOkBtnListener2 {
        public void onClickOkBtn(View okBtn);
    }

    /**
     * Called by the text constructor's Cancel handler after dismiss().
     */
    public interface OnClickCancelBtnListener {
        public void onClickCancelBtn();
    }

    /**
     * Called from the Dialog's dismiss callback, whatever closed the dialog.
     */
    public interface OnDialogDismissListener {
        public void onDialogDismiss();
    }

    /**
     * Turns the message into login consent text. Two phrases from string resources are formatted
     * into a template, coloured with the base colour, and made clickable: the first opens
     * AgreementActivity, the second PrivacyActivity. The OK button then stands for agreeing and
     * logging in. Nothing happens unless the dialog exists.
     */
    public void setAgreementText(final Activity act, final ImageView agreeCheck, final View loginButton) {
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            final TextView textView = (TextView) dialogWindow.findViewById(R.id.tv_message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());//不设置 没有点击事件
            // Caps the message at 0.618 of the screen height, with the rest reached by scrolling.
            // For example, a 1920px screen gives (int)(1920*0.618)=1186px.
            textView.setMaxHeight((int) (UiStyleUtils.getScreenHeight(act) * 0.618));

            final String privacy = dialog.getContext().getString(R.string.login_agreement);
            final String privacy2 = dialog.getContext().getString(R.string.login_privacy);
            String msgTemplate = dialog.getContext().getString(R.string.login_read_and_agree_agreement_privacy, privacy, privacy2);

            // indexOf returns the first occurrence of each phrase. Each phrase must occur in the
            // formatted template, or the index is -1 and setSpan rejects the range.
            int indexPrivacy = msgTemplate.indexOf(privacy);
            int indexPrivacy2 = msgTemplate.indexOf(privacy2);

            SpannableStringBuilder style = new SpannableStringBuilder(msgTemplate);
            final int baseColor = UiStyleUtils.getCurrentBaseColor(act);
            // The colour span covers the whole phrase, including any 《》 brackets.
            style.setSpan(new ForegroundColorSpan(baseColor), indexPrivacy,
                    indexPrivacy + privacy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(baseColor), indexPrivacy2,
                    indexPrivacy2 + privacy2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // super.updateDrawState applies the theme link colour and an underline. Setting the
            // colour again afterwards keeps the underline but paints the link in the base colour,
            // so it matches the ForegroundColorSpan around it.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent item = new Intent(act, AgreementActivity.class);
                    act.startActivity(item);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(baseColor);
                }
            };
            //去掉 《》
            int privacyStartIndex = indexPrivacy;
            // The clickable range leaves out a leading 《 and a trailing 》. For example, a
            // 6-character bracketed phrase at index 10 is coloured over 10..16, but only 11..15
            // responds to taps.
            if (privacy.startsWith("《")) {
                privacyStartIndex++;
            }
            int privacyEndIndex = privacy.length() + indexPrivacy;
            if (privacy.endsWith("》")) {
                --privacyEndIndex;
            }
            style.setSpan(clickableSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent item = new Intent(act, PrivacyActivity.class);
                    act.startActivity(item);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(baseColor);
                }
            };
            //去掉 《》
            int privacy2StartIndex = indexPrivacy2;
            if (privacy2.startsWith("《")) {
                privacy2StartIndex++;
            }
            int privacy2EndIndex = privacy2.length() + indexPrivacy2;
            if (privacy2.endsWith("》")) {
                --privacy2EndIndex;
            }
            style.setSpan(clickableSpan2, privacy2StartIndex, privacy2EndIndex,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            // setText must come after every setSpan, because it stores the builder's spans as they
            // are at this point.
            textView.setText(style);
            // Left gravity replaces whatever the constructor or setMessageCentered chose.
            textView.setGravity(Gravity.LEFT);
            // This replaces any OK listener set earlier. The consent control is clicked before the
            // login button, so the login handler runs after the agree state has changed.
            setOkListener(new WarningDialog.OnClickOkBtnListener() {
                @Override
                public void onClickOkBtn() {
                    agreeCheck.performClick();
                    loginButton.performClick();
                }
            });
        }

    }

    /**
     * Changes only the visible close circle (rl_close). The clickable rl_close_click area keeps
     * the visibility the constructor gave it.
     */
    public void setCancelOptions(boolean cancelBtnVisibility, boolean allowCancelOutside, boolean cancelable) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(allowCancelOutside);
            dialog.setCancelable(cancelable);
            RelativeLayout rlClose = (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_close);
            rlClose.setVisibility(cancelBtnVisibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Can be called after construction or after setText to switch between centred and
     * start-aligned text.
     */
    public void setMessageCentered(boolean center) {
        if (dialog != null) {
            TextView tv = (TextView) dialog.getWindow()
                    .findViewById(R.id.tv_message);
            //提示文字居中
            if (center) {
                tv.setGravity(Gravity.CENTER);
            } else {
                tv.setGravity(ApiUtil.getStartGravity());
            }
        }
    }

    /**
     * Reuses the dialog's window with new texts, buttons and cancel rules. It only works after the
     * ad constructor, because it returns when activity or platform is null. The button handlers it
     * installs call only the listeners passed in here, replacing the earlier handlers and their
     * use of the stored listener fields.
     */
    public void updateContent(String titleT, String noticeT, String okBT,
                              String cancelBText, boolean showOkBtn, boolean showCancelBtn,
                              boolean testCentered, int width, boolean canceledOnTouchOutside,
                              boolean cancelable, boolean showButtons, final OnClickOkBtnListener2 onClickOkBtnListener,
                              final OnClickCancelBtnListener onClickCancelBtnListener) {

        if (activity == null || platform == null) {
            return;
        }
        if (dialog == null) {
            return;
        }

        Window dialogWindow = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);

        TextView title = (TextView) dialogWindow.findViewById(R.id.tv_title);
        title.setText(titleT);

        TextView tv = (TextView) dialogWindow
                .findViewById(R.id.tv_message);
        // Newlines become <br> before Html.fromHtml, because HTML parsing treats a bare newline as
        // a space. For example, "a\nb" shows as two lines.
        tv.setText(Html.fromHtml((noticeT).replace("\n", "<br>")));

        //提示文字居中
        if (testCentered) {
            tv.setGravity(Gravity.CENTER);
        } else {
            tv.setGravity(ApiUtil.getStartGravity());
        }

        //确定按钮
        final RelativeLayout rlOK = (RelativeLayout) dialogWindow.findViewById(R.id.rl_ok);
        Button ok = (Button) dialogWindow.findViewById(R.id.btn_ok);
        ok.setText(okBT);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickOkBtnListener != null) {
                    onClickOkBtnListener.onClickOkBtn(v);
                }
            }

        });
        if (showOkBtn) {
            rlOK.setVisibility(View.VISIBLE);
        } else {
            rlOK.setVisibility(View.GONE);
        }
        //取消按钮
        final RelativeLayout rlCancel = (RelativeLayout) dialogWindow.findViewById(R.id.rl_cancel);
        Button cancel = (Button) dialogWindow.findViewById(R.id.btn_cancel);
        cancel.setText(cancelBText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onClickCancelBtnListener != null) {
                    onClickCancelBtnListener.onClickCancelBtn();
                }
            }

        });
        if (showCancelBtn) {
            rlCancel.setVisibility(View.VISIBLE);
        } else {
            rlCancel.setVisibility(View.GONE);
        }
        //确定取消行
        final LinearLayout llbuttons = (LinearLayout) dialogWindow.findViewById(R.id.ll_buttons);
        final View viewAdjust = dialogWindow.findViewById(R.id.view_adjust);
        if (showButtons) {
            llbuttons.setVisibility(View.VISIBLE);
            viewAdjust.setVisibility(View.GONE);
        } else {
            llbuttons.setVisibility(View.GONE);
            viewAdjust.setVisibility(View.VISIBLE);
        }
        boolean lowDensity = UiStyleUtils.isHighDensity(activity);
        //确定和取消的间隔
        if (lowDensity) {
            int marginLeft = 0;
            int marginRight = 0;
            if (showCancelBtn) {
                marginLeft = UiStyleUtils.dpToPixel(activity, 8);//8
                marginRight = UiStyleUtils.dpToPixel(activity, 23);//23
            } else {
                marginLeft = UiStyleUtils.dpToPixel(activity, 53);//53
                marginRight = UiStyleUtils.dpToPixel(activity, 53);//53
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlOK.setLayoutParams(lpr);
        } else {
            int marginLeft = 0;
            int marginRight = 0;
            if (showCancelBtn) {
                marginLeft = UiStyleUtils.dpToPixel(activity, 6);//6
                marginRight = UiStyleUtils.dpToPixel(activity, 20);//20
            } else {
                marginLeft = UiStyleUtils.dpToPixel(activity, 50);//50
                marginRight = UiStyleUtils.dpToPixel(activity, 50);//50
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlOK.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlOK.setLayoutParams(lpr);
        }
        //取消和确定的间隔
        if (lowDensity) {
            int marginLeft = 0;
            int marginRight = 0;
            if (showOkBtn) {
                marginLeft = UiStyleUtils.dpToPixel(activity, 23);//23
                marginRight = UiStyleUtils.dpToPixel(activity, 8);//8
            } else {
                marginLeft = UiStyleUtils.dpToPixel(activity, 53);//53
                marginRight = UiStyleUtils.dpToPixel(activity, 53);//53
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlCancel.setLayoutParams(lpr);
        } else {
            int marginLeft = 0;
            int marginRight = 0;
            if (showOkBtn) {
                marginLeft = UiStyleUtils.dpToPixel(activity, 20);//20
                marginRight = UiStyleUtils.dpToPixel(activity, 6);//6
            } else {
                marginLeft = UiStyleUtils.dpToPixel(activity, 50);//50
                marginRight = UiStyleUtils.dpToPixel(activity, 50);//50
            }
            LinearLayout.LayoutParams lpr = (LinearLayout.LayoutParams) rlCancel.getLayoutParams();
            lpr.setMargins(marginLeft, 0, marginRight, 0);
            rlCancel.setLayoutParams(lpr);
        }
    }

    /**
     * Fills the image dialog with a news ad read from the bundle. It needs platform "news", a
     * non-empty imgUrl and addUrl, and an adName that is not blocked. The platform is compared
     * before the dialog null check, so platform must not be null. Then it records the show, loads
     * the image, shows the optional title, and makes the whole panel open the ad page when tapped.
     */
    public void bindNewsAd(Bundle adInfoBundle) {
        final String addTitle = adInfoBundle.getString("addTitle");
        String imgUrl = adInfoBundle.getString("imgUrl");
        final String addUrl = adInfoBundle.getString("addUrl");
        final String authorName = adInfoBundle.getString("author_name");
        String adName = adInfoBundle.getString("adName");
        final String showReportUrl = adInfoBundle.getString("showReportUrl");
        final String clickReportUrl = adInfoBundle.getString("clickReportUrl");
        final String adChannel = adInfoBundle.getString("adChannel");

        if (!platform.equals("news")) {
            return;
        }
        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        String banStrings = StringMatcher.getFindBanPlatform();
        // The block is a substring test on StringMatcher's list. For example, with a list
        // "abc,def", adName "def" is blocked, and so is "bc". An empty adName or an empty list
        // never blocks.
        boolean ban = !TextUtils.isEmpty(adName) && !TextUtils.isEmpty(banStrings) && banStrings.contains(adName);
        if (!TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(addUrl) && !ban) {
            Map<String, Object> eventsp = new HashMap<>();
            eventsp.put("name", "show_time");
            // The "news" show event is always reported. A show-report URL is requested on a new
            // thread, because network calls are not allowed on the UI thread; the channel event is
            // sent after the reply. Without that URL, the self-ad show event is sent only when
            // author_name is empty.
            EventTracker.reportEvent(activity, eventsp, "news");
            if (!TextUtils.isEmpty(showReportUrl)) {
                Thread tPost = new Thread() {
                    @Override
                    public void run() {
                        String posJson = ApiClient.getErrorHelper().httpGet(
                                showReportUrl, "utf-8", -1);
                        AppLogger.info("other", "WarningDialog--expose result:" + posJson + ",adChannel:" + adChannel);
                        Map<String, Object> adEventsp = new HashMap<>();
                        adEventsp.put("name", adChannel + "_show_time");
                        adEventsp.put("title_url", adChannel + "," + addTitle + "," + addUrl);
                        EventTracker.reportEvent(activity, adEventsp, "luomi");
                    }
                };
                tPost.start();
            } else {
                if (TextUtils.isEmpty(authorName)) {
                    Map<String, Object> adEventsp = new HashMap<>();
                    adEventsp.put("title_url", addTitle + "," + addUrl);
                    EventTracker.reportEvent(activity, adEventsp, "EVENT_SELF_AD_SHOW");
                }
            }
            //加载图片
            final ImageView img = (ImageView) dialogWindow.findViewById(R.id.iv_add);
            loadImage(activity, img, imgUrl);//加载图片
            //如果有标题文字，调整高度
            TextView ivTitle = (TextView) dialogWindow.findViewById(R.id.tv_add);
            // A title adds 35dp to the image container, making room for the text line under the
            // image.
            if (!TextUtils.isEmpty(addTitle)) {
                ivTitle.setText(addTitle);
                ivTitle.setVisibility(View.VISIBLE);
                int adjust = 35;
                RelativeLayout rl = (RelativeLayout) dialogWindow.findViewById(R.id.rl_tupian);
                LinearLayout.LayoutParams lpimg = (LinearLayout.LayoutParams) rl.getLayoutParams();
                lpimg.height += UiStyleUtils.dpToPixel(activity, adjust);
                rl.setLayoutParams(lpimg);
            }
            //点击跳转广告
            LinearLayout llParent = (LinearLayout) dialogWindow
                    .findViewById(R.id.ll_parent);
            // Taps anywhere on the panel report a click event the same way the show was reported,
            // then open ThirdPartyActivity with the ad title and URL, then dismiss.
            llParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> eventsp = new HashMap<>();
                    eventsp.put("name", "click_time");
                    EventTracker.reportEvent(activity, eventsp, "news");
                    if (!TextUtils.isEmpty(clickReportUrl)) {//直接通过返回地址上报
                        Thread tCom = new Thread() {
                            @Override
                            public void run() {
                                String posJson = ApiClient.getErrorHelper().httpGet(
                                        clickReportUrl, "utf-8", -1);
                                AppLogger.info("other", "WarningDialog--click result:" + posJson + ",adChannel:" + adChannel);
                                Map<String, Object> adEventsp = new HashMap<>();
                                adEventsp.put("name", adChannel + "_click_time");
                                adEventsp.put("title_url", adChannel + "," + addTitle + "," + addUrl);
                                EventTracker.reportEvent(activity, adEventsp, "luomi");
                            }
                        };
                        tCom.start();
                    } else if (TextUtils.isEmpty(authorName)) {//自有广告也统计点击
                        Map<String, Object> adEventsp = new HashMap<>();
                        adEventsp.put("title_url", addTitle + "," + addUrl);
                        EventTracker.reportEvent(activity, adEventsp, "EVENT_SELF_AD_CLICK");
                    }
                    Intent intent = new Intent(activity, ThirdPartyActivity.class);
                    intent.putExtra("title", addTitle);
                    intent.putExtra("url", addUrl);
                    intent.putExtra("hideBottomAndroid", "0");
                    intent.putExtra("hideTopAndroid", "0");
                    intent.putExtra("icon_url", "");
                    intent.putExtra("show_adds", true);
                    intent.putExtra("change_font_size", false);
                    activity.startActivity(intent);
                    WarningDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * Loads the notice image into the ad image view. It does nothing unless platform is "notice"
     * and imgUrl is non-empty. Like bindNewsAd, it compares platform before any other check.
     */
    public void loadNoticeImage(String imgUrl) {
        if (!platform.equals("notice")) {
            return;
        }
        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        if (!TextUtils.isEmpty(imgUrl)) {
            final ImageView img = (ImageView) dialogWindow.findViewById(R.id.iv_add);
            loadImage(activity, img, imgUrl);//加载图片
        }
    }

    /**
     * Follows the same span rules as setAgreementText: both link texts must occur in the template,
     * the colour covers the whole text, and clicks skip 《》. The colour comes from act, and the
     * clicks start activities from act too.
     * The OK listener and the gravity are left unchanged.
     */
    public void setPrivacyText(final Activity act) {
        if (dialog == null) {
            return;
        }
        Window dialogWindow = dialog.getWindow();
        final TextView textView = (TextView) dialogWindow.findViewById(R.id.tv_message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());//不设置 没有点击事件
        textView.setMaxHeight((int) (UiStyleUtils.getScreenHeight(act) * 0.618));

        // Same steps as setAgreementText, but with the warning_privacy string resources; the OK
        // listener and the gravity are left unchanged.
        final String privacy = dialog.getContext().getString(R.string.warning_privacy_msg1);
        final String privacy2 = dialog.getContext().getString(R.string.warning_privacy_msg2);
        String msgTemplate = dialog.getContext().getString(R.string.warning_privacy_msg, privacy, privacy2);

        int indexPrivacy = msgTemplate.indexOf(privacy);
        int indexPrivacy2 = msgTemplate.indexOf(privacy2);

        SpannableStringBuilder style = new SpannableStringBuilder(msgTemplate);
        final int baseColor = UiStyleUtils.getCurrentBaseColor(act);
        style.setSpan(new ForegroundColorSpan(baseColor), indexPrivacy,
                indexPrivacy + privacy.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        style.setSpan(new ForegroundColorSpan(baseColor), indexPrivacy2,
                indexPrivacy2 + privacy2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Like the agreement link: super adds the underline, and the colour is then reset to the
        // base colour.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent item = new Intent(act, AgreementActivity.class);
                act.startActivity(item);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(baseColor);
            }
        };
        //去掉 《》
        int privacyStartIndex = indexPrivacy;
        if (privacy.startsWith("《")) {
            privacyStartIndex++;
        }
        int privacyEndIndex = privacy.length() + indexPrivacy;
        if (privacy.endsWith("》")) {
            --privacyEndIndex;
        }
        style.setSpan(clickableSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent item = new Intent(act, PrivacyActivity.class);
                act.startActivity(item);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(baseColor);
            }
        };
        //去掉 《》
        int privacy2StartIndex = indexPrivacy2;
        if (privacy2.startsWith("《")) {
            privacy2StartIndex++;
        }
        int privacy2EndIndex = privacy2.length() + indexPrivacy2;
        if (privacy2.endsWith("》")) {
            --privacy2EndIndex;
        }
        style.setSpan(clickableSpan2, privacy2StartIndex, privacy2EndIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // Spans must all be in the builder before it is set as the text.
        textView.setText(style);
    }

    /**
     * Shows the dialog and marks it showing, then reports a "request_time" event for three
     * platforms: "tuia" goes to "tuia170206", "gdt" to "AdGdt" and "toutiao" to "Toutiao". Other
     * platforms, and text dialogs with no platform, report nothing. Any exception, such as the
     * window manager rejecting a dialog whose activity is finishing, is printed, and in that case
     * showing is not set.
     */
    public void show() {
        try {

            if (dialog != null) {
                dialog.show();
                showing = true;

                if (!TextUtils.isEmpty(platform)) {
                    if (platform.equals("tuia")) {
                        Map<String, Object> event = new HashMap<>();
                        event.put("name", "request_time");
                        EventTracker.reportEvent(activity, event, "tuia170206");

                    } else if (platform.equals("gdt")) {
                        Map<String, Object> event = new HashMap<>();
                        event.put("name", "request_time");
                        EventTracker.reportEvent(activity, event, "AdGdt");

                    } else if (platform.equals("toutiao")) {
                        Map<String, Object> event = new HashMap<>();
                        event.put("name", "request_time");
                        EventTracker.reportEvent(activity, event, "Toutiao");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPlatform() {
        return this.platform;
    }

    /**
     * Builds the image dialog. It reads the ad position ids, creates the Dialog, sizes the image
     * area for the platform, styles the close control and buttons, and starts ad loading for
     * "news" (when getAd is true) and "gdt". platform must not be null, because it is compared
     * with equals at once. No click handlers are set on OK or Cancel here; updateContent installs
     * them.
     */
    public WarningDialog(final Activity act, int color, String platform, boolean getAd) {
        //取gdt
        String posIdTT;
        String adPosIds = AppPreferences.getInstance().getStringWithDefault("AD_POS_ID");

        gdtPosId = StringMatcher.findValueByPrefix("gdtm", adPosIds);

        if (platform.equals("toutiao")) {
            posIdTT = StringMatcher.nextTtPosId(true);
            toutiaoPosId = posIdTT;
        }

        String posIdTuia = StringMatcher.findValueByPrefix("tuia", adPosIds);
        try {
            // A missing or non-numeric tuia id is logged and leaves tuiaPosId at 0.
            tuiaPosId = Integer.parseInt(posIdTuia);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        AppLogger.info("other", "WarningDialog--posIDGDT:" + gdtPosId + ",posIdTuia:" + tuiaPosId + ",posIdTT:" + toutiaoPosId + ",platform:" + platform);

        this.platform = platform;
        this.activity = act;
        dialog = new Dialog(act, R.style.MyDialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_with_ad_percent);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);
        // 0.75 sets how dark the screen behind the dialog becomes. It must be set before the
        // dialog is shown to take effect on the first display.
        dialogWindow.getAttributes().dimAmount = 0.75f;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDialogDismiss();
                }

            }
        });

        //关闭
        RelativeLayout rlClose = (RelativeLayout) dialogWindow.findViewById(R.id.rl_close);
        //关闭的装饰背景
        GradientDrawable drawableClose = new GradientDrawable();
        drawableClose.setShape(GradientDrawable.OVAL);
        drawableClose.setColor(color);
        ApiUtil.setViewBackground(rlClose, drawableClose);
        ImageView iv = (ImageView) dialogWindow.findViewById(R.id.iv_close);
        iv.setImageDrawable(UiStyleUtils.createIconSelector(act, Color.WHITE, color, R.drawable.playrecord_close));
        final LinearLayout llTips = (LinearLayout) dialogWindow.findViewById(R.id.ll_tips);
        TextView tvTips = (TextView) dialogWindow.findViewById(R.id.tv_adTips);
        // The tips row appears only when the BANNER_AD_EXPLAIN system parameter is non-empty;
        // otherwise it takes no space.
        String adTips = (String) FileStore.loadSysParams(act).get("BANNER_AD_EXPLAIN");
        if (!TextUtils.isEmpty(adTips)) {
            tvTips.setText(adTips);
            llTips.setVisibility(View.VISIBLE);
        } else {
            llTips.setVisibility(View.GONE);
        }

        RelativeLayout rl = (RelativeLayout) dialogWindow.findViewById(R.id.rl_close_click);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        final boolean lowDensity = UiStyleUtils.isHighDensity(act);
        if (lowDensity) {
            RelativeLayout.LayoutParams lpClose = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            lpClose.height = UiStyleUtils.dpToPixel(act, 18);//18
            lpClose.width = UiStyleUtils.dpToPixel(act, 18);//18
            lpClose.topMargin = UiStyleUtils.dpToPixel(act, 13);//13
            lpClose.rightMargin = UiStyleUtils.dpToPixel(act, 13);//13
            rlClose.setLayoutParams(lpClose);
        } else {
            RelativeLayout.LayoutParams lpClose = (RelativeLayout.LayoutParams) rlClose.getLayoutParams();
            lpClose.height = UiStyleUtils.dpToPixel(act, 23);//23
            lpClose.width = UiStyleUtils.dpToPixel(act, 23);//23
            lpClose.topMargin = UiStyleUtils.dpToPixel(act, 10);//10
            lpClose.rightMargin = UiStyleUtils.dpToPixel(act, 10);//10
            rlClose.setLayoutParams(lpClose);
        }
        //图片高，ad同步
        int imgWidth = 0;
        // The image width is always the screen width minus 40dp; only the height depends on the
        // platform. For example, if the screen is 1080px and 40dp converts to 120px, the width is
        // 960. The height is then 540 for 16:9 (gdt, qubian, fumi), 640 for 3:2 (toutiao, notice,
        // others), 720 for 4:3 (hint platforms) and 960 for tuia's square.
        int imgHigh = 0;
        if (platform.equals("gdt") || platform.equals("toutiao") || platform.equals("qubian") || platform.equals("fumi")) {
            imgWidth = UiStyleUtils.getScreenWidth(act) - UiStyleUtils.dpToPixel(act, 40);//40
            if (platform.equals("gdt") || platform.equals("qubian") || platform.equals("fumi")) {
                imgHigh = (int) (imgWidth / 16.0f * 9);//16*9
            } else {
                imgHigh = (int) (imgWidth / 3.0f * 2);//3*2
            }
        } else if (platform.equals("notice")) {
            imgWidth = UiStyleUtils.getScreenWidth(act) - UiStyleUtils.dpToPixel(act, 40);//40
            imgHigh = (int) (imgWidth / 3.0f * 2);//3*2
        } else if (platform.equals("hintCallback") || platform.equals("hintbackup")) {
            imgWidth = UiStyleUtils.getScreenWidth(act) - UiStyleUtils.dpToPixel(act, 40);//40
            imgHigh = (int) (imgWidth / 4.0f * 3);//4*3
        } else if (platform.equals("tuia")) {//1:1
            imgWidth = UiStyleUtils.getScreenWidth(act) - UiStyleUtils.dpToPixel(act, 40);//40
            imgHigh = imgWidth;
        } else {
            imgWidth = UiStyleUtils.getScreenWidth(act) - UiStyleUtils.dpToPixel(act, 40);//40
            imgHigh = (int) (imgWidth / 3.0f * 2);//3*2
        }
        ImageView imgView = (ImageView) dialogWindow.findViewById(R.id.iv_add);
        RelativeLayout.LayoutParams lpImg = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
        lpImg.width = imgWidth;
        lpImg.height = imgHigh;
        imgView.setLayoutParams(lpImg);

        // The ad container gets exactly the image size, so a native ad put in it covers the same
        // area as the image.
        RelativeLayout rlContainer = (RelativeLayout) dialogWindow.findViewById(R.id.rl_adContainer);
        RelativeLayout.LayoutParams lpCon = (RelativeLayout.LayoutParams) rlContainer.getLayoutParams();
        lpCon.width = imgWidth;
        lpCon.height = imgHigh;
        rlContainer.setLayoutParams(lpCon);

        // The window and the image frame are 4dp larger than the image, leaving a 2dp border on
        // each side for the framed background.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = imgWidth + UiStyleUtils.dpToPixel(act, 4);//4
        dialogWindow.setAttributes(lp);

        //带渐变和描边的图片容器宽高
        RelativeLayout rlTuPian = (RelativeLayout) dialogWindow.findViewById(R.id.rl_tupian);
        LinearLayout.LayoutParams lpTupian = (LinearLayout.LayoutParams) rlTuPian.getLayoutParams();
        lpTupian.width = imgWidth + UiStyleUtils.dpToPixel(act, 4);//4
        lpTupian.height = imgHigh + UiStyleUtils.dpToPixel(act, 4);//4
        rlTuPian.setLayoutParams(lpTupian);
        // When FeatureFlags asks for hidden ad views, both the frame and the ad container are
        // removed from the layout.
        if (FeatureFlags.shouldHideAdViews()) {
            rlTuPian.setVisibility(View.GONE);
            rlContainer.setVisibility(View.GONE);
        }
        //加载图片
        if (platform.equals("hintbackup")) {
            imgView.setImageBitmap(UiStyleUtils.loadScaledResourceBitmap(R.drawable.bakcontact_introduction, 1));
        } else if (platform.equals("hintCallback")) {
            imgView.setImageBitmap(UiStyleUtils.loadScaledResourceBitmap(R.drawable.warning_callback_hint, 1));
        } else if (platform.equals("notice")) {
            imgView.setImageDrawable(UiStyleUtils.createRoundedRect(Color.WHITE, UiStyleUtils.dpToPixel(act, 6)));//6
        } else {
            loadImage(act, imgView, "");
        }
        // The ad title stays hidden until bindNewsAd receives a non-empty title.
        TextView ivTitle = (TextView) dialogWindow.findViewById(R.id.tv_add);
        ivTitle.setText("");
        ivTitle.setVisibility(View.GONE);
        //分割线
        ImageView ivDot = (ImageView) dialogWindow.findViewById(R.id.iv_dot_line);
        // The dotted divider is tinted white before it becomes the divider's background.
        Bitmap dotdot = UiStyleUtils.tintResourceBitmap(act, R.drawable.dialog_hungup_dot_line, 0xFFFFFFFF);
        ApiUtil.setViewBackground(ivDot, new BitmapDrawable(act.getResources(), dotdot));
        TextView messageTv = (TextView) dialogWindow.findViewById(R.id.tv_message);

        // The message sits 10dp below the image, with side margins of 18dp or 15dp.
        if (lowDensity) {
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) messageTv
                    .getLayoutParams();
            int margin = UiStyleUtils.dpToPixel(act, 18);
            lpTv.setMargins(margin, UiStyleUtils.dpToPixel(act, 10), margin, 0);//图片距离
            messageTv.setLayoutParams(lpTv);
        } else {
            LinearLayout.LayoutParams lpTv = (LinearLayout.LayoutParams) messageTv
                    .getLayoutParams();
            int margin = UiStyleUtils.dpToPixel(act, 15);//15
            lpTv.setMargins(margin, UiStyleUtils.dpToPixel(act, 10), margin, 0);//图片距离
            messageTv.setLayoutParams(lpTv);
        }
        //确定按钮
        RelativeLayout rlOK = (RelativeLayout) dialogWindow.findViewById(R.id.rl_ok);
        int cornerRadiusOk = UiStyleUtils.dpToPixel(act, 5);//5
        final GradientDrawable gdOk = new GradientDrawable();
        gdOk.setColor(color);
        gdOk.setCornerRadius(cornerRadiusOk);
        ApiUtil.setViewBackground(rlOK, gdOk);
        //取消按钮
        RelativeLayout rlCancel = (RelativeLayout) dialogWindow.findViewById(R.id.rl_cancel);
        final GradientDrawable gdCancel = new GradientDrawable();
        gdCancel.setColor(color);
        gdCancel.setCornerRadius(cornerRadiusOk);
        gdCancel.setAlpha(179);
        ApiUtil.setViewBackground(rlCancel, gdCancel);

        TextView tvTitle = (TextView) dialogWindow.findViewById(R.id.tv_title);
        Button buttonOk = (Button) dialogWindow.findViewById(R.id.btn_ok);
        Button buttonCancel = (Button) dialogWindow.findViewById(R.id.btn_cancel);
        ivTitle.setTextSize(lowDensity ? 12 : 15);
        tvTitle.setTextSize(lowDensity ? 13 : 16);
        messageTv.setTextSize(lowDensity ? 12 : 15);
        buttonOk.setTextSize(lowDensity ? 12 : 15);
        buttonCancel.setTextSize(lowDensity ? 12 : 15);
        // For "fumi" the close control is hidden and an outside touch does not cancel. The back
        // key is not changed here.
        if (platform.equals("fumi")) {
            rlClose.setVisibility(View.GONE);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            rlClose.setVisibility(View.VISIBLE);
            dialog.setCanceledOnTouchOutside(true);
        }
        // Ad data is parsed off the UI thread. Binding is then posted back with runOnUiThread,
        // because bindNewsAd changes views and may start other threads.
        if (platform.equals("news") && getAd) {
            // load the ad data off the UI thread, then bind it on the UI thread
            Thread tGetData = new Thread() {
                @Override
                public void run() {
                    super.run();
                    final Bundle adInfoBundle = new Bundle();
                    FinalActivity.parseAdData(null, adInfoBundle, platform);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindNewsAd(adInfoBundle);
                        }
                    });
                }
            };
            tGetData.start();
        }
        // The GDT native ad is loaded into the ad container, and this dialog is passed along with
        // it.
        if (platform.equals("gdt")) {
            GdtAdManager.loadNativeExpress(act, rlContainer, this, "YOUR_GDT_APP_ID", gdtPosId);
        }
    }

    /**
     * Reflects only this object's own show and dismiss calls, not cancels made by the Dialog
     * itself.
     */
    public boolean isShowing() {
        return this.showing;
    }

    /**
     * Takes effect for the text constructor's Cancel button at click time; updateContent's buttons
     * ignore it.
     */
    public void setCancelListener(OnClickCancelBtnListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Replaces any earlier plain OK listener, including the one setAgreementText installs.
     */
    public void setOkListener(OnClickOkBtnListener okListener) {
        this.okListener = okListener;
    }

    /**
     * Runs after the plain OK listener when both are set.
     */
    public void setOkWithViewListener(OnClickOkBtnListener2 listener) {
        this.okListenerWithView = listener;
    }

    /**
     * A single slot; the last listener set is the one called on dismissal.
     */
    public void setDismissListener(OnDialogDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    // The names other screens call these members by.

    public static void showToast(Context context, String message, int animId, int duration) {
        // Forwards all arguments to showToastWithAnim; animId is a style resource and duration is
        // a Toast length constant.
        showToastWithAnim(context, message, animId, duration);
    }

    /**
     * Uses the application context, and the duration follows message length as in
     * showToastFromApp.
     */
    public static void showToast(String message) {
        showToastFromApp(message);
    }

    /**
     * Same toast as showToast(String).
     */
    public static void toast(String message) {
        showToastFromApp(message);
    }

    /**
     * Same as show(), including the platform event report.
     */
    public void showDialog() {
        show();
    }

    /**
     * Same as show(), including the platform event report.
     */
    public void v() {
        show();
    }

    /**
     * Same as dismiss(): it closes the dialog and clears the showing flag.
     */
    public void dismissDialog() {
        dismiss();
    }

    /**
     * Replaces the plain OK listener.
     */
    public void setOnClickOkBtnListener(OnClickOkBtnListener listener) {
        setOkListener(listener);
    }

    /**
     * Same as setOkListener: it replaces the plain OK listener.
     */
    public void r(OnClickOkBtnListener listener) {
        setOkListener(listener);
    }

    /**
     * Replaces the plain OK listener.
     */
    public void setListener(OnClickOkBtnListener listener) {
        setOkListener(listener);
    }

    /**
     * Replaces the plain OK listener.
     */
    public void setOnPositiveListener(OnClickOkBtnListener listener) {
        setOkListener(listener);
    }

    /**
     * Replaces the view-taking OK listener.
     */
    public void setOnClickOkBtnListener2(OnClickOkBtnListener2 listener) {
        setOkWithViewListener(listener);
    }

    /**
     * Replaces the Cancel listener.
     */
    public void setOnClickCancelBtnListener(OnClickCancelBtnListener listener) {
        setCancelListener(listener);
    }

    /**
     * Replaces the Cancel listener.
     */
    public void setOnNegativeListener(OnClickCancelBtnListener listener) {
        setCancelListener(listener);
    }

    /**
     * Replaces the dismiss listener; there is only one slot.
     */
    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        setDismissListener(listener);
    }

    /** false: neither the back key, an outside touch nor a close control closes the dialog. */
    public void setDialogCancelable(boolean cancelable) {
        // Passes the same flag to all three setCancelOptions arguments. true shows the close
        // circle and lets both the back key and an outside touch close the dialog. The close tap
        // area keeps its constructor visibility either way.
        setCancelOptions(cancelable, cancelable, cancelable);
    }

    /** Binds the ad read from a reward reply (see bindNewsAd). */
    public void setData(Bundle adInfoBundle) {
        // Forwards to bindNewsAd, so nothing happens unless this dialog was built for the "news"
        // platform.
        bindNewsAd(adInfoBundle);
    }

    /** The ad channel a reward reply's ad is read for (FinalActivity.parseAdData's channel). */
    public String getMonitorUrl() {
        // Returns the platform string given to the ad constructor, or null for a text dialog.
        return getPlatform();
    }
}
