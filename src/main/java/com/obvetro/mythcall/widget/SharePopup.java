/*
 * Builds a full-screen share popup whose grid of platform cells depends on a mode, then performs
 * the share the user picks. The constructor takes the mode's title and icon arrays and drops some
 * entries when their app is not installed. It sorts the rest into platforms and inflates the
 * popup, grid adapter and cancel button. showAt displays the popup and slides the cells in two
 * stages. Tapping a cell reports a platform key to the OnShareListener, closes the popup and calls
 * shareTo, which hands off to QQShareActivity, an SMS or email intent, or the clipboard;
 * QQShareActivity results come back through a static callback that shareTo registers.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.models.SharePlatform;
import com.obvetro.mythcall.ui.AboutActivity;
import com.obvetro.mythcall.ui.QQShareActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharePopup {

    /**
     * Mode values index both titleTable and iconTable. mode must be 0 to 4, because platforms is
     * created only when mode matches one of these indices and is read right after the loop.
     */
    public static final int MODE_INDEX_0 = 0;
    public static final int MODE_INDEX_1 = 1;
    public static final int MODE_INDEX_2 = 2;
    public static final int MODE_INDEX_3 = 3;
    public static final int MODE_INDEX_4 = 4;

    /**
     * Platform keys passed to onPlatformSelected, chosen by matching a cell's display name.
     */
    public static final String PLATFORM_QQ = "QQ";
    public static final String PLATFORM_QZONE = "QZone";
    public static final String PLATFORM_WECHAT = "Wechat";
    public static final String PLATFORM_WECHAT_MOMENTS = "WechatMoments";
    public static final String PLATFORM_FACEBOOK = "Facebook";
    public static final String PLATFORM_TWITTER = "Twitter";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private Context context;
    private PopupWindow popup;
    private List<SharePlatform> platforms;
    private OnShareListener listener;
    /**
     * Set true by showAt and false by dismiss or the popup's dismiss listener; isShowing reports
     * it.
     */
    private boolean showing = false;
    private ShareContent shareContent;

    /**
     * Each title array pairs index by index with the icon array of the same set, so their lengths
     * and orders must match; allTitles holds the seven entries used by mode 0.
     */
    private int[] allTitles = new int[]{R.string.share_wechat, R.string.share_wechat_moment, R.string.share_qq_zone,
                                        R.string.share_qq, R.string.share_short_message, R.string.share_email,
                                        R.string.share_copy};
    private int[] allIcons = new int[]{ R.drawable.ssdk_oks_classic_wechat, R.drawable.ssdk_oks_classic_wechatmoments,
                                        R.drawable.ssdk_oks_classic_qzone, R.drawable.ssdk_oks_classic_qq,
                                        R.drawable.ssdk_oks_classic_shortmessage, R.drawable.ssdk_oks_classic_email,
                                        R.drawable.ssdk_oks_classic_copy};
    /**
     * Mode 1 has two entries, modes 2 and 4 share the same four entries, and mode 3 has three,
     * including one that allTitles lacks.
     */
    private int[] titlesSet1 = new int[]{R.string.share_wechat_moment, R.string.share_qq_zone};
    private int[] iconsSet1 = new int[]{R.drawable.ssdk_oks_classic_wechatmoments, R.drawable.ssdk_oks_classic_qzone};
    private int[] titlesSet2 = new int[]{R.string.share_wechat, R.string.share_qq, R.string.share_short_message, R.string.share_email};
    private int[] iconsSet2 = new int[]{R.drawable.ssdk_oks_classic_wechat, R.drawable.ssdk_oks_classic_qq, R.drawable.ssdk_oks_classic_shortmessage, R.drawable.ssdk_oks_classic_email};
    private int[] titlesSet3 = new int[]{R.string.share_wechat_moment, R.string.share_qq_zone, R.string.share_sina_weibo};
    private int[] iconsSet3 = new int[]{R.drawable.ssdk_oks_classic_wechatmoments, R.drawable.ssdk_oks_classic_qzone, R.drawable.ssdk_oks_classic_sinaweibo};
    private int[] titlesSet4 = new int[]{R.string.share_wechat, R.string.share_qq, R.string.share_short_message, R.string.share_email};
    private int[] iconsSet4 = new int[]{R.drawable.ssdk_oks_classic_wechat, R.drawable.ssdk_oks_classic_qq, R.drawable.ssdk_oks_classic_shortmessage, R.drawable.ssdk_oks_classic_email};

    private int[] modeIndices = new int[]{0, 1, 2, 3, 4};
    /**
     * Row n of each table is the set for mode n.
     */
    private int[][] titleTable = new int[][] {allTitles, titlesSet1, titlesSet2, titlesSet3, titlesSet4};
    private int[][] iconTable = new int[][] {allIcons, iconsSet1, iconsSet2, iconsSet3, iconsSet4};

    public SharePopup(final Context context, int mode, ShareContent shareContent) {
        this.context = context;

        // Only the pass where i equals mode does any work, so the loop amounts to indexing the
        // tables by mode and then breaking.
        for (int i = 0; i < modeIndices.length; i++) {
            if (mode == i) {
                //通过mode控制分享界面显示的选项
                platforms = new ArrayList<>();
                for (int j = 0; j < titleTable[i].length; j++) {
                    //通过判断应用是否安装，从素材表中获得真实显示的分享选项
                    boolean hasGranted = true;
                    if (mode == MODE_INDEX_3) {
                        if (titleTable[i][j] == R.string.share_wechat_moment) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
                                hasGranted = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                hasGranted = false;
                            }
                        } else if (titleTable[i][j] == R.string.share_qq_zone) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mobileqq", 0);
                                hasGranted = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                hasGranted = false;
                            }
                        } else if(titleTable[i][j] == R.string.share_sina_weibo) {
                            PackageManager packageManager = context.getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo("com.sina.weibo", 0);
                                hasGranted = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                hasGranted = false;
                            }
                        }
                    }
                    if (hasGranted) {
                        //填充图标与文字
                        SharePlatform platform = new SharePlatform();
                        platform.setName(context.getString(titleTable[i][j]));
                        platform.setResId(iconTable[i][j]);
                        // Priority is the entry's table position, so it can have gaps; for example
                        // it is 0 and 2 when the middle mode 3 entry was dropped.
                        platform.setPriority(j);    // 通过优先级控制素材在表中的顺序
                        platforms.add(platform);
                    }
                }
                // The order comes from SharePlatform's own comparison.
                Collections.sort(platforms);    //通过优先级排序素材，排在表格前面的会显示出来
                break;
            }
        }

        // With no entries, a toast is shown and the popup is never built, so popup stays null and
        // later showAt and dismiss calls do nothing.
        if (platforms.size() == 0) {
            WarningDialog.showToastFromApp("no QQ or Wechat installed");
            return;
        }

        this.shareContent = shareContent;
        View contentView = View.inflate(context, R.layout.popup_share, null);
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Alpha 0 makes the window background fully transparent, so only the inflated layout is
        // seen.
        ColorDrawable cd = new ColorDrawable(0x00ffffff);
        popup.setBackgroundDrawable(cd);
        // Focus lets the popup receive key events such as back.
        popup.setFocusable(true);
        // Keeps showing accurate when the popup closes by itself, for example by the back key,
        // without going through dismiss.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                showing = false;
            }
        });

        // Unless the status bar is skipped, the content lays out behind the system bars and hides
        // them in immersive sticky mode, so the full-screen popup covers the status bar area.
        if (!UiStyleUtils.statusBarSkipped) {
            int uiVisibility = 0;
            uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            contentView.setSystemUiVisibility(uiVisibility);
        }

        RelativeLayout rl_parent = (RelativeLayout) contentView.findViewById(R.id.rl_parent);
        // Taps on the root layout that no child consumes close the popup.
        rl_parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        GridView gv_platforms = (GridView) contentView.findViewById(R.id.gv_platforms);
        int platformCount = platforms.size();
        // 1 to 3 entries and 5 or 6 entries get 3 columns; exactly 4 entries or more than 6 get 4.
        // For example, the seven mode 0 entries give 4 columns, in a row of 4 and a row of 3,
        // while five entries give rows of 3 and 2. Zero cannot reach this point, since that case
        // returned earlier.
        int numColumns = 0;
        if((platformCount > 0 && platformCount < 4) || (platformCount > 4 && platformCount <= 6)) {
            numColumns = 3;
        } else if(platformCount == 4 || platformCount > 6) {
            numColumns = 4;
        }
        gv_platforms.setNumColumns(numColumns);
        gv_platforms.setAdapter(new PlatformAdapter());

        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The compound assignment multiplies by the font scale preference and truncates to int.
        // For example, 15 times 1.1 is 16.5 and becomes 16, and 13 on a high density screen times
        // 1.2 is 15.6 and becomes 15.
        int cancelTextSize = 15;
        if(UiStyleUtils.isHighDensity(context)) {
            cancelTextSize = 13;
        }
        cancelTextSize *= AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        tv_cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cancelTextSize);
    }

    /**
     * showing is cleared before popup.dismiss, and any exception is printed rather than thrown.
     */
    public void dismiss() {
        try {
            if (popup != null) {
                showing = false;
                popup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by comparing titleName with the localized title strings, so titleName must equal
     * one of them exactly. Text that matches no branch skips every share and only registers the
     * callback.
     */
    public void shareTo(final String titleName) {
        // QQ and QZone both need the QQ package, and Wechat and Moments need the Wechat package;
        // if it is missing, a warning dialog is shown and nothing is shared.
        if(titleName.equals(context.getString(R.string.share_qq)) || titleName.equals(context.getString(R.string.share_qq_zone))) {
            //判断是否安装了QQ
            boolean installed;
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mobileqq", 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                installed = false;
            }

            if (!installed) {
                String warningInfo = context.getString(R.string.qq_not_installed);
                WarningDialog dialog = new WarningDialog(context, "", warningInfo, context.getString(R.string.i_know), "");
                dialog.show();
                return;
            }
        } else if(titleName.equals(context.getString(R.string.share_wechat)) || titleName.equals(context.getString(R.string.share_wechat_moment))) {
            //判断是否安装了微信
            boolean installed;
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                installed = false;
            }

            if(!installed) {
                String warningInfo = context.getString(R.string.wx_app_not_installed);
                WarningDialog dialog = new WarningDialog(context, "", warningInfo, context.getString(R.string.i_know), "");
                dialog.show();
                return;
            }
        }

        // The fields are read once here; only the email branch later replaces imagePath.
        String title = shareContent.getTitle();
        String titleUrl = shareContent.getTitleUrl();
        String text = shareContent.getText();
        String site = shareContent.getSite();
        String siteUrl = shareContent.getSiteUrl();
        String imagePath = shareContent.getImagePath();
        String imageUrl = shareContent.getImageUrl();
        String originTitleUrl = shareContent.getOriginTitleUrl();

        ShareContent sc = new ShareContent();
        // QQ with a non-empty image path opens QQShareActivity with shareType 0 and the whole
        // shareContent. Without an image path it copies the text to the clipboard, shows a toast
        // and launches the QQ app or warns, then returns before the callback is set.
        if(titleName.equals(context.getString(R.string.share_qq))) {
            boolean hasFile = true;
            if(TextUtils.isEmpty(imagePath)) {
                hasFile = false;
            }

            if (hasFile) {
                sc.setTitle(title);
                sc.setTitleUrl(titleUrl);
                sc.setText(text);
                sc.setImagePath(imagePath);
                Intent intent = new Intent(context, QQShareActivity.class);
                intent.putExtra("shareContent", shareContent);
                intent.putExtra("shareType", 0);
                context.startActivity(intent);
            } else {
                // The string joins title, space, text, space and URL, skipping empty parts. For
                // example, title "A", empty text and URL "u" give "A u", while an empty title with
                // text "t" gives " t" with a leading space.
                String copyStr = "";
                if (!TextUtils.isEmpty(title)) {
                    copyStr += title;
                }
                if (!TextUtils.isEmpty(text)) {
                    copyStr += " " + text;
                }
                if (!TextUtils.isEmpty(titleUrl)) {
                    copyStr += " " + titleUrl;
                }
                ApiUtil.copyToClipboard(context, copyStr);
                WarningDialog.showToastFromApp(context.getString(R.string.already_copied_to_clipboard));
                AboutActivity.launchAppOrWarn(context, "com.tencent.mobileqq", PLATFORM_QQ);
                return;
            }
        } else if(titleName.equals(context.getString(R.string.share_qq_zone))) {
            // QZone always goes to QQShareActivity as shareType 1 with the original shareContent.
            sc.setTitleUrl(titleUrl);
            boolean hasText = true;
            if (TextUtils.isEmpty(text)) {
                hasText = false;
            }

            if (hasText) {
                sc.setText(text);
                sc.setTitle(title);
            } else {
                sc.setText(title);
                sc.setTitle("");
            }
            sc.setImagePath(imagePath);
            Intent intent = new Intent(context, QQShareActivity.class);
            intent.putExtra("shareContent", shareContent);
            intent.putExtra("shareType", 1);
            context.startActivity(intent);
        } else if(titleName.equals(context.getString(R.string.share_wechat)) || titleName.equals(context.getString(R.string.share_wechat_moment))) {
            // Wechat maps to shareType 2 and Moments to 3; both carry the original shareContent.
            Intent intent = new Intent(context, QQShareActivity.class);
            int shareType = 0;
            if(titleName.equals(context.getString(R.string.share_wechat))) {
                shareType = 2;
            } else {
                shareType = 3;
            }
            intent.putExtra("shareType", shareType);
            intent.putExtra("shareContent", shareContent);
            context.startActivity(intent);
        } else if(titleName.equals(context.getString(R.string.share_wechat_moment))) {
            if(TextUtils.isEmpty(imagePath)) {
                sc.setShareType("SHARE_TEXT");
                if(!TextUtils.isEmpty(text)) {
                    sc.setTitle(text);
                } else {
                    sc.setTitle(title);
                }
                sc.setText(text);
            } else {
                sc.setShareType("SHARE_WEBPAGE");
                if(!TextUtils.isEmpty(text)) {
                    sc.setTitle(text);
                } else {
                    sc.setTitle(title);
                }
                sc.setText(text);
                sc.setImagePath(imagePath);
                sc.setTitleUrl(titleUrl);
            }
        } else if(titleName.equals(context.getString(R.string.share_facebook))) {
            // Facebook and Twitter use a text share when there is no image and a webpage or image
            // share otherwise; for Twitter's image share, the URL is appended to the text after a
            // space.
            if(TextUtils.isEmpty(imagePath)) {
                sc.setShareType("SHARE_TEXT");
                sc.setText(text);
            } else {
                sc.setShareType("SHARE_WEBPAGE");
                sc.setTitleUrl(titleUrl);
            }
        } else if(titleName.equals(context.getString(R.string.share_twitter))) {
            if(TextUtils.isEmpty(imagePath)) {
                sc.setShareType("SHARE_TEXT");
                sc.setText(text);
            } else {
                sc.setShareType("SHARE_IMAGE");
                sc.setText(text + " " + titleUrl);
                sc.setImagePath(imagePath);
            }
        } else if(titleName.equals(context.getString(R.string.share_short_message))) {
            // The body is the text, or the title when the text is empty, plus the URL after a
            // space. The smsto: URI has no number, so the recipient is left open in the messaging
            // app.
            String msgBody = "";
            if(!TextUtils.isEmpty(text)) {
                msgBody += text;
            } else if(!TextUtils.isEmpty(title)) {
                msgBody += title;
            }
            if(!TextUtils.isEmpty(titleUrl)) {
                msgBody += " " + titleUrl;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", msgBody);
            context.startActivity(intent);
            return;
        } else if(titleName.equals(context.getString(R.string.share_email))) {
            String emailTitle = title;
            String emailContent = "";
            if(!TextUtils.isEmpty(text)) {
                emailContent += text;
            } else if(!TextUtils.isEmpty(title)) {
                emailContent += title;
            }
            if(!TextUtils.isEmpty(titleUrl)) {
                emailContent += " " + titleUrl;
            }
            // An attachment without a .png, .jpg or .jpeg ending is copied next to the original as
            // share.png, and the copy is used instead; for example, /data/x/pic.tmp becomes
            // /data/x/share.png. The checks are case sensitive, so a .PNG file is copied too.
            if(!TextUtils.isEmpty(imagePath) && !imagePath.endsWith(".png") && !imagePath.endsWith(".jpg") && !imagePath.endsWith(".jpeg")) {
                String newFilePath = imagePath.substring(0, imagePath.lastIndexOf(File.separator));
                newFilePath += File.separator + "share.png";
                FileStore.copyFile(imagePath, newFilePath);
                imagePath = newFilePath;
            }
            File file = null;
            // When the path is empty, the file is missing or it has zero length, null is passed
            // instead of a file.
            if(!TextUtils.isEmpty(imagePath)) {
                file = new File(imagePath);
                if(!file.exists() || file.length() <= 0) {
                    file = null;
                }
            }
            PermissionUtils.sendEmailWithAttachment(context, file, emailContent, emailTitle, null);
            return;
        } else if(titleName.equals(context.getString(R.string.share_copy))) {
            // Uses the same title, text and URL join as the QQ fallback, and this entry never
            // opens another app.
            String copyStr = "";
            if(!TextUtils.isEmpty(title)) {
                copyStr += title;
            }
            if(!TextUtils.isEmpty(text)) {
                copyStr += " " + text;
            }
            if(!TextUtils.isEmpty(titleUrl)) {
                copyStr += " " + titleUrl;
            }
            ApiUtil.copyToClipboard(context, copyStr);
            WarningDialog.showToastWithAnim(context, context.getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, 1);
            return;
        }

        // Reached by the QQ-with-image, QZone, Wechat, Moments, Facebook and Twitter paths and by
        // unmatched names; the SMS, email, copy and QQ fallback branches return before this point.
        // The callback forwards each outcome except progress to the listener, when one is set, and
        // then dismisses the popup.
        QQShareActivity.setCallback(new QQShareActivity.ShareCallback() {
            @Override
            public void onShareError(String err_code, String err_message) {
                if (listener != null) {
                    listener.onShareComplete(err_code, err_message);
                }
                dismiss();
            }

            @Override
            public void onShareProgress(String progress) {
            }

            @Override
            public void onShareSuccess() {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }

            @Override
            public void onShareCancel() {
                if (listener != null) {
                    listener.onShareFailed();
                }
                dismiss();
            }
        });
    }

    /**
     * Shows the popup full screen from the top start corner of parent's window, then runs a
     * two-stage entry on the grid cells and the cancel text.
     */
    public void showAt(View parent) {
        try {
            if (popup != null) {
                showing = true;
                View contentView = popup.getContentView();
                popup.showAtLocation(parent, Gravity.TOP | ApiUtil.getStartGravity(), 0, 0);
                // Stage one has duration 0 and moves from a full parent height down to a 100 pixel
                // offset; its end sets up stage two.
                TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT,
                        0, TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.ABSOLUTE, 100);
                ta.setDuration(0);
                ta.setRepeatCount(0);
                ta.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Stage two moves from the 100 pixel offset back to rest over 150 ms with
                        // a bounce. With a delay of 0.1, each grid child starts 15 ms after the
                        // one before it (0.1 of 150 ms), in order.
                        TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT,
                                0, TranslateAnimation.ABSOLUTE, 100, TranslateAnimation.ABSOLUTE, 0);
                        ta.setDuration(150);
                        ta.setRepeatCount(0);
                        ta.setInterpolator(new BounceInterpolator());
                        View contentView = popup.getContentView();
                        GridView gv_platforms = (GridView) contentView.findViewById(R.id.gv_platforms);
                        LayoutAnimationController controller = new LayoutAnimationController(ta);
                        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
                        controller.setDelay(0.1f);
                        gv_platforms.setLayoutAnimation(controller);
                        TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
                        tv_cancel.setAnimation(ta);
                    }
                });
                GridView gv_platforms = (GridView) contentView.findViewById(R.id.gv_platforms);
                // Stage one is applied with no delay, so all cells jump to the offset together.
                LayoutAnimationController controller = new LayoutAnimationController(ta);
                controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
                controller.setDelay(0);
                gv_platforms.setLayoutAnimation(controller);
                TextView tv_cancel = (TextView) contentView.findViewById(R.id.tv_cancel);
                tv_cancel.setAnimation(ta);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the flag, not the PopupWindow's own state.
     */
    public boolean isShowing() {
        return showing;
    }

    public void setListener(OnShareListener listener) {
        this.listener = listener;
    }

    /**
     * Alias of setListener.
     */
    public void setOnShareListener(OnShareListener listener) {
        setListener(listener);
    }

    /**
     * Alias of showAt.
     */
    public void show(View parent) {
        showAt(parent);
    }

    /**
     * Feeds platforms to the grid; getItem and getItemId return placeholders and are not used for
     * lookup.
     */
    private class PlatformAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // At most eight cells are shown, and any further entries are never displayed.
            int number = platforms.size();
            if (number >= 8) {
                number = 8;
            }
            return number;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder caches child views on the recycled cell, so findViewById runs once per
            // cell view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.gridview_platforms, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.divider = convertView.findViewById(R.id.view_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            SharePlatform platform = platforms.get(position);
            final int resId = platform.getResId();
            holder.icon.setImageResource(resId);
            final String platformName = platform.getName();
            holder.nameView.setText(platformName);
            // The click listener is set again on each bind, so a recycled view acts on its current
            // entry.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Only the six named platforms produce a key; SMS, email and copy leave it
                        // empty, so the listener is not told.
                        String platformType = "";
                        if(platformName.equals(context.getString(R.string.share_qq))) {
                            platformType = PLATFORM_QQ;
                        } else if(platformName.equals(context.getString(R.string.share_qq_zone))) {
                            platformType = PLATFORM_QZONE;
                        } else if(platformName.equals(context.getString(R.string.share_wechat))) {
                            platformType = PLATFORM_WECHAT;
                        } else if(platformName.equals(context.getString(R.string.share_wechat_moment))) {
                            platformType = PLATFORM_WECHAT_MOMENTS;
                        } else if(platformName.equals(context.getString(R.string.share_facebook))) {
                            platformType = PLATFORM_FACEBOOK;
                        } else if(platformName.equals(context.getString(R.string.share_twitter))) {
                            platformType = PLATFORM_TWITTER;
                        }
                        if (!TextUtils.isEmpty(platformType)) {
                            listener.onPlatformSelected(platformType);
                        }
                    }
                    // The popup closes before sharing starts, so the dialogs or activities that
                    // shareTo opens appear without it.
                    dismiss();
                    shareTo(platformName);
                }
            });
            // Dividers show on the first four cells, positions 0 to 3, and are hidden from
            // position 4 on, which with four columns is the second row.
            if (position > 3) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            // Uses the same truncating font scale as the cancel text: 13, or 11 on high density
            // screens, times the preference.
            int textSize = 13;
            if(UiStyleUtils.isHighDensity(context)) {
                textSize = 11;
            }
            textSize *= AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            return convertView;
        }

    }

    private class ViewHolder {
        private ImageView icon;
        private TextView nameView;
        private View divider;
    }

    /**
     * Receives the chosen platform key from the grid and the share outcomes from the callback that
     * shareTo sets.
     */
    public interface OnShareListener {
        public void onPlatformSelected(String platformName);
        public void onCancel();
        public void onShareFailed();
        public void onShareComplete(String err_code, String err_message);
    }

}
