/*
 * Shows the app's About screen and runs two background jobs from it: an error-report mailer and a
 * manual update check. onCreate builds the page from the CONTACT system parameter and the locale.
 * Rows with no value are hidden, and the social rows for one locale group are swapped with those
 * for the other. Each tappable row routes through onClick, keyed by view id. The version row
 * starts VersionCheckThread, which posts a Message to updateHandler on the main thread. From there
 * UpdateHandler and its listener and runnable classes drive the confirm dialog, the APK download
 * and the install intent. Those helpers reach back into this activity's package-private dialog and
 * theme fields.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.ZipUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.SpinningDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One OnClickListener serves every clickable row, and onClick tells them apart by view id, so a
 * new row needs both setOnClickListener(this) in onCreate and a case in the switch.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout titleLayout;
    private TextView titleText;
    private LinearLayout backLayout;

    private ImageView launchLogoImage;
    private ImageView circleImage;
    private TextView appNameText;
    /**
     * Package-private because UpdateHandler reads it to theme the update and download dialogs; it
     * is set once in onCreate from the current base color.
     */
    int themeStyle;
    private TextView versionText;
    private TextView advertisingText;
    private TextView qqGroupText;
    private TextView qqCounselingText;
    private TextView emailText;
    private TextView weiboText;
    private TextView weixinText;
    private TextView websiteText;
    private TextView copyrightZhText;
    private TextView copyrightEnText;
    private TextView callText;

    private TextView agreementText;
    private TextView policyText;

    /**
     * UpdateHandler switches on the literals 0, 1 and 2 rather than on these constants, so
     * changing a value here breaks the match unless the handler is changed too.
     */
    private static final int MSG_FAILED = 0;
    private static final int MSG_NEW_VERSION = 1;
    private static final int MSG_ERROR_WITH_TEXT = 2;
    /**
     * Filled in onCreate from the application's version name and shown in the version row.
     */
    private String currentVersion;
    private String pendingVersion;
    /**
     * Built in onCreate on the main thread, so messages sent from VersionCheckThread are handled
     * there.
     */
    private Handler updateHandler;
    /**
     * Created on the first tap of the version row and reused afterwards; UpdateHandler dismisses
     * it in every branch once the check finishes.
     */
    LoadingDialog loadingDialog2;
    /**
     * Stays null until the first successful version check, when UpdateHandler creates it together
     * with downloadDialog and attaches the confirm and cancel listeners.
     */
    WarningDialog updateDialog;

    /**
     * Created by UpdateHandler alongside updateDialog; the download runnables show it, update its
     * progress text and dismiss it.
     */
    SpinningDialog downloadDialog;

    /**
     * True on high-density screens; it selects the smaller of each pair of text sizes at the end
     * of onCreate.
     */
    private boolean compactLayout = false;

    /**
     * Zips crash files, logs and some cached files on a worker thread, then opens an email with
     * the zip attached. A LoadingDialog stays up meanwhile. Both the email step and the dismissal
     * are posted back with runOnUiThread, because views and activities may only be touched on the
     * main thread.
     */
    public static void sendErrorReport(final Activity activity)
    {
        final LoadingDialog dialog = new LoadingDialog(activity, UiStyleUtils.getCurrentBaseColor(activity), true, true);
        dialog.show();
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only sources that exist or are found are collected, so the archive may hold
                    // anywhere from none to all five of the entries below.
                    Collection<File> files = new ArrayList<>();
                    String crashCheckDir = CrashHandler.getCrashDir();
                    if (!TextUtils.isEmpty(crashCheckDir))
                    {
                        File crashCheck = new File(crashCheckDir);
                        if (crashCheck.exists())
                        {
                            files.add(crashCheck);
                        }
                    }
                    String logDirPath = AppLogger.logDir;
                    if (!TextUtils.isEmpty(logDirPath))
                    {
                        File logDir = new File(logDirPath);
                        if (logDir.exists())
                        {
                            files.add(logDir);
                        }
                    }
                    // A null return means the subdirectory or file is not there, and that item is
                    // left out of the report.
                    File interfaceCacheDir = FileStore.getExternalCacheSubDir(activity, "interface");
                    if (interfaceCacheDir != null)
                    {
                        files.add(interfaceCacheDir);
                    }
                    File availablePriceCaChe = FileStore.findCacheFile(activity, "availableActivities.xml");
                    if (availablePriceCaChe != null)
                    {
                        files.add(availablePriceCaChe);
                    }
                    File currentPriceCaChe = FileStore.findCacheFile(activity, "balance.xml");
                    if (currentPriceCaChe != null)
                    {
                        files.add(currentPriceCaChe);
                    }
                    // When the error directory cannot be had, no zip is built and no email is
                    // opened, though the dialog below is still dismissed.
                    File errorDir = FileStore.getOrCreateCacheDir(activity, "error");
                    if (errorDir != null)
                    {
                        String filePath = errorDir.getAbsolutePath() + File.separator + "errorReport.zip";
                        File zipFile = new File(filePath);
                        // Creating the file up front means the attachment path exists even when
                        // nothing gets compressed into it.
                        if (!zipFile.exists())
                        {
                            zipFile.createNewFile();
                        }
                        String counselingSubject = "";
                        // With nothing collected, the zip is left as it is and the subject stays
                        // the empty string.
                        if (files.size() > 0)
                        {
                            ZipUtils.compress(files, zipFile);
                            String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
                            String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
                            // The international prefix 00 is put before the stored country code
                            // and number, e.g. country code 86 and number 1234 give 00861234,
                            // which fills the placeholder in the subject string.
                            String callFrom = "00" + countryCode + "" + phoneNumber;
                            counselingSubject = activity.getString(R.string.email_counseling_subject, callFrom);
                        }
                        final String finalCounselingSubject = counselingSubject;
                        // Runs on the main thread because it starts another activity; the system
                        // parameters are loaded here rather than on the worker.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Map<String, Object> sysParams = FileStore.loadSysParams(MyApplication.getAppContext());
                                String email = StringMatcher.findValueByPrefix("email", (String) sysParams.get("CONTACT"));
                                String[] mailAdresses = new String[] { email };
                                PermissionUtils.sendEmailWithAttachment(activity, zipFile, "", finalCounselingSubject, mailAdresses);
                            }
                        });
                    }
                }
                catch (IOException e)
                {
                    // An IOException from creating or compressing the zip skips the email, but the
                    // code still goes on to dismiss the dialog.
                    e.printStackTrace();
                }
                // Posted after the email runnable, so the main thread runs it second and the
                // dialog closes once the mail intent has been started.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Returns true when the package is installed and launches it if it has a launch intent.
     * Otherwise it shows a toast naming needAppLabel and returns false.
     */
    public static boolean launchAppOrWarn(Context context, String packageName, String needAppLabel)
    {
        boolean exist = false;
        try
        {
            // Used only as an existence check; a missing package throws NameNotFoundException and
            // leaves exist false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            exist = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (exist)
        {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // An installed package without a launch intent is not started, yet the method still
            // reports true.
            if (intent != null)
            {
                context.startActivity(intent);
            }
            return true;
        }
        else
        {
            String needInstallMsg = context.getString(R.string.app_not_installed, needAppLabel);
            WarningDialog.showToastWithAnim(context, needInstallMsg, R.style.ToastAnim, Toast.LENGTH_LONG);
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.ll_back:
            onBackPressed();
            break;
        case R.id.tv_agreement:
            startActivity(new Intent(AboutActivity.this, AgreementActivity.class));
            break;
        case R.id.tv_policy:
            startActivity(new Intent(AboutActivity.this, PrivacyActivity.class));
            break;
        case R.id.tv_version:
            // Created lazily so repeated taps reuse the same dialog; the check thread ends it
            // through updateHandler.
            if (loadingDialog2 == null)
            {
                loadingDialog2 = new LoadingDialog(AboutActivity.this, themeStyle, false, true);
            }
            loadingDialog2.show();
            // The network call runs off the main thread, and the result comes back as a Message to
            // UpdateHandler.
            new VersionCheckThread().start();
            break;
        case R.id.tv_guanwang:
            Uri uri = Uri.parse("http://www.app.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            break;
        case R.id.tv_qqqun_counseling:
            // The return value is ignored, so the group number is copied to the clipboard whether
            // or not the app is installed.
            launchAppOrWarn(this, "com.tencent.mobileqq", getString(R.string.app_name_qq));
            Map<String, Object> sysParams = FileStore.loadSysParams(MyApplication.getAppContext());
            // Looks up the value stored under the qqqun prefix in the CONTACT parameter, the same
            // lookup onCreate uses for the row's text.
            String qqGroup = StringMatcher.findValueByPrefix("qqqun", (String) sysParams.get("CONTACT"));
            ApiUtil.copyToClipboard(this, qqGroup);
            WarningDialog.showToastWithAnim(this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        case R.id.tv_qq_counseling:
            launchAppOrWarn(this, "com.tencent.mobileqq", getString(R.string.app_name_qq));
            Map<String, Object> sysParams1 = FileStore.loadSysParams(MyApplication.getAppContext());
            String qqNumber = StringMatcher.findValueByPrefix("qq", (String) sysParams1.get("CONTACT"));
            ApiUtil.copyToClipboard(this, qqNumber);
            WarningDialog.showToastWithAnim(this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        case R.id.tv_email:
            Map<String, Object> sysParams2 = FileStore.loadSysParams(MyApplication.getAppContext());
            String email = StringMatcher.findValueByPrefix("email", (String) sysParams2.get("CONTACT"));
            ApiUtil.copyToClipboard(this, email);
            WarningDialog.showToastWithAnim(this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
            // Tapping the email row both copies the address and starts the error-report mail.
            sendErrorReport(this);
            break;
        case R.id.tv_guanfang_weixin:
            launchAppOrWarn(this, "com.tencent.mm", getString(R.string.app_name_weixin));
            // The weixin and weibo rows both copy the same weixin_weibo string resource.
            ApiUtil.copyToClipboard(this, getString(R.string.weixin_weibo));
            WarningDialog.showToastWithAnim(this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        case R.id.tv_guanfang_weibo:
            launchAppOrWarn(this, "com.sina.weibo", getString(R.string.app_name_weibo));
            ApiUtil.copyToClipboard(this, getString(R.string.weixin_weibo));
            WarningDialog.showToastWithAnim(this, getString(R.string.already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
            break;
        case R.id.tv_twitter:
            Uri twitterUri = Uri.parse("https://twitter.com/example_account");
            startActivity(new Intent(Intent.ACTION_VIEW, twitterUri));
            break;
        case R.id.tv_google:
            Uri googleUri = Uri.parse("https://plus.google.com/u/0/100000000000000000000");
            startActivity(new Intent(Intent.ACTION_VIEW, googleUri));
            break;
        case R.id.tv_facebook:
            Uri faceBookUri = Uri.parse("https://www.facebook.com/example-page/");
            startActivity(new Intent(Intent.ACTION_VIEW, faceBookUri));
            break;
        }
    }

    /**
     * Builds the page in a fixed order: theme and density first, then title bar, logo and
     * animation. Contact rows come next, then locale-based visibility, then text sizes. The
     * text-size block at the end needs every view to have been looked up already, so new views
     * must be found before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        themeStyle = UiStyleUtils.getCurrentBaseColor(this);
        compactLayout = UiStyleUtils.isHighDensity(this);

        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // When setStatusBarColor returns true the title bar is 35 dp tall, otherwise 50 dp.
        boolean lightStatus = UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg));
        if (lightStatus)
        {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            titleParams.height = UiStyleUtils.dpToPixel(this, 35.0f);
        }
        else
        {
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            titleParams.height = UiStyleUtils.dpToPixel(this, 50.0f);
        }

        titleText = (TextView) findViewById(R.id.tv_title);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backImg = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleText, null, backImg);

        launchLogoImage = (ImageView) findViewById(R.id.iv_launch_logo);
        Bitmap originLaunch = UiStyleUtils.tintResourceBitmap(this, R.drawable.about_logo, 0xff545454);
        launchLogoImage.setImageBitmap(originLaunch);

        circleImage = (ImageView) findViewById(R.id.iv_circle);
        Bitmap bitmap = UiStyleUtils.tintResourceBitmap(this, R.drawable.about_circle, 0xff545454);
        circleImage.setImageBitmap(bitmap);
        // Spins the circle image about its own center, one full turn every 6000 ms, with a linear
        // interpolator so the speed stays constant. It repeats until onDestroy clears the image.
        RotateAnimation rotateAnimation =
                new RotateAnimation(0.0f, 360.f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setDuration(6000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        circleImage.startAnimation(rotateAnimation);
        appNameText = (TextView) findViewById(R.id.tv_app_name);

        // This one flag decides which contact rows are visible: weibo and weixin show for a
        // Chinese locale, while facebook, twitter and google show for any other locale.
        boolean chinese = UiStyleUtils.isChineseLocale(this);

        agreementText = (TextView) findViewById(R.id.tv_agreement);
        ColorStateList agreementColors = UiStyleUtils.createPressedColorList(themeStyle, UiStyleUtils.withAlpha(themeStyle, 0x7c));
        agreementText.setTextColor(agreementColors);
        agreementText.setOnClickListener(this);

        policyText = (TextView) findViewById(R.id.tv_policy);
        ColorStateList policyColors = UiStyleUtils.createPressedColorList(themeStyle, UiStyleUtils.withAlpha(themeStyle, 0x7c));
        policyText.setTextColor(policyColors);
        policyText.setOnClickListener(this);

        versionText = (TextView) findViewById(R.id.tv_version);
        int color = ApiUtil.getAppColor(R.color.version_color);
        ColorStateList secondColors = UiStyleUtils.createPressedColorList(color, UiStyleUtils.withAlpha(color, 0x7c));
        versionText.setTextColor(secondColors);
        // The row shows the installed version and doubles as the button that triggers the update
        // check.
        currentVersion = MyApplication.getInstance().getVersionName();
        String about = getString(R.string.current_version, currentVersion);
        versionText.setText(about);
        versionText.setOnClickListener(this);

        // Must exist before the version row can be tapped, since VersionCheckThread uses it to
        // obtain and send its message.
        updateHandler = new UpdateHandler(this);

        advertisingText = (TextView) findViewById(R.id.tv_advertising_words);

        qqGroupText = (TextView) findViewById(R.id.tv_qqqun_counseling);
        int base = ApiUtil.getAppColor(R.color.Black);
        ColorStateList qqColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        qqGroupText.setTextColor(qqColors);
        qqGroupText.setOnClickListener(this);
        // Each contact value is looked up by a prefix in the single CONTACT string; an empty
        // result hides the QQ group, phone and QQ rows below.
        Map<String, Object> sysParams = FileStore.loadSysParams(this);
        String sysNumber = (String) sysParams.get("CONTACT");
        String qqGroup = StringMatcher.findValueByPrefix("qqqun", sysNumber);
        String qq = StringMatcher.findValueByPrefix("qq", sysNumber);
        String weixin = StringMatcher.findValueByPrefix("wx", sysNumber);
        String email = StringMatcher.findValueByPrefix("email", sysNumber);
        String call = StringMatcher.findValueByPrefix("call", sysNumber);
        if (!TextUtils.isEmpty(qqGroup))
        {
            qqGroupText.setText(getString(R.string.about_qun, qqGroup));
        }
        else
        {
            qqGroupText.setVisibility(View.GONE);
        }

        callText = (TextView) findViewById(R.id.tv_call);
        if (!TextUtils.isEmpty(call))
        {
            callText.setText(getString(R.string.about_call, call));
        }
        else
        {
            callText.setVisibility(View.GONE);
        }

        qqCounselingText = (TextView) findViewById(R.id.tv_qq_counseling);
        ColorStateList bottomColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        // The QQ row only gets its colors, click listener and text when a number was found;
        // otherwise it is hidden and never clickable.
        if (!TextUtils.isEmpty(qq))
        {
            qqCounselingText.setTextColor(bottomColors);
            qqCounselingText.setOnClickListener(this);
            qqCounselingText.setText(getString(R.string.about_qq, qq));
        }
        else
        {
            qqCounselingText.setVisibility(View.GONE);
        }

        emailText = (TextView) findViewById(R.id.tv_email);
        ColorStateList emailColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        emailText.setTextColor(emailColors);
        emailText.setOnClickListener(this);
        // Unlike the QQ and phone rows, the email row is always shown and clickable, even when the
        // lookup comes back empty.
        emailText.setText(getString(R.string.about_email, email));

        weiboText = (TextView) findViewById(R.id.tv_guanfang_weibo);
        ColorStateList weiboColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        weiboText.setTextColor(weiboColors);
        weiboText.setOnClickListener(this);
        // Weibo and weixin are visible only for a Chinese locale.
        if (chinese)
        {
            weiboText.setVisibility(View.VISIBLE);
        }
        else
        {
            weiboText.setVisibility(View.GONE);
        }

        weixinText = (TextView) findViewById(R.id.tv_guanfang_weixin);
        ColorStateList weixinColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        weixinText.setTextColor(weixinColors);
        weixinText.setText(getString(R.string.about_weixin, weixin));
        weixinText.setOnClickListener(this);
        if (chinese)
        {
            weixinText.setVisibility(View.VISIBLE);
        }
        else
        {
            weixinText.setVisibility(View.GONE);
        }

        websiteText = (TextView) findViewById(R.id.tv_guanwang);
        ColorStateList websiteColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        websiteText.setTextColor(websiteColors);
        websiteText.setOnClickListener(this);

        TextView facebookText = (TextView) findViewById(R.id.tv_facebook);
        ColorStateList facebookColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        facebookText.setTextColor(facebookColors);
        facebookText.setOnClickListener(this);
        // Facebook, twitter and google use the reverse rule: hidden for a Chinese locale and shown
        // otherwise.
        if (chinese)
        {
            facebookText.setVisibility(View.GONE);
        }
        else
        {
            facebookText.setVisibility(View.VISIBLE);
        }

        TextView twitterText = (TextView) findViewById(R.id.tv_twitter);
        ColorStateList twitterColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        twitterText.setTextColor(twitterColors);
        twitterText.setOnClickListener(this);
        if (chinese)
        {
            twitterText.setVisibility(View.GONE);
        }
        else
        {
            twitterText.setVisibility(View.VISIBLE);
        }

        TextView googleText = (TextView) findViewById(R.id.tv_google);
        ColorStateList googleColors = UiStyleUtils.createPressedColorList(base, UiStyleUtils.withAlpha(base, 0x7c));
        googleText.setTextColor(googleColors);
        googleText.setOnClickListener(this);
        if (chinese)
        {
            googleText.setVisibility(View.GONE);
        }
        else
        {
            googleText.setVisibility(View.VISIBLE);
        }

        copyrightZhText = (TextView) findViewById(R.id.tv_copyrightzh);
        copyrightEnText = (TextView) findViewById(R.id.tv_copyrighteh);

        // Each view has a compact size and a normal size, e.g. the app name is 15 when
        // compactLayout is true and 18 otherwise.
        appNameText.setTextSize(compactLayout ? 15 : 18);
        versionText.setTextSize(compactLayout ? 12 : 15);
        agreementText.setTextSize(compactLayout ? 12 : 15);
        policyText.setTextSize(compactLayout ? 12 : 15);
        advertisingText.setTextSize(compactLayout ? 10 : 12);
        qqGroupText.setTextSize(compactLayout ? 10 : 12);
        callText.setTextSize(compactLayout ? 10 : 12);
        qqCounselingText.setTextSize(compactLayout ? 10 : 12);
        emailText.setTextSize(compactLayout ? 10 : 12);
        weiboText.setTextSize(compactLayout ? 10 : 12);
        weixinText.setTextSize(compactLayout ? 10 : 12);
        websiteText.setTextSize(compactLayout ? 10 : 12);
        facebookText.setTextSize(compactLayout ? 10 : 12);
        twitterText.setTextSize(compactLayout ? 10 : 12);
        googleText.setTextSize(compactLayout ? 10 : 12);
        copyrightZhText.setTextSize(compactLayout ? 8 : 10);
        copyrightEnText.setTextSize(compactLayout ? 8 : 10);

    }

    /**
     * Detaches the tinted bitmaps from both image views and then asks the VM to run garbage
     * collection.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        circleImage.setImageBitmap(null);
        launchLogoImage.setImageBitmap(null);
        System.gc();
    }

    /**
     * Worker thread that fetches the update info and always replies with exactly one Message to
     * updateHandler.
     */
    private class VersionCheckThread extends Thread
    {
        @Override
        public void run()
        {
            // Obtained from updateHandler, so sendMessage below delivers it to that handler on the
            // main thread.
            Message message = updateHandler.obtainMessage();
            String clientVersionCode;
            String apkUrl;
            String pop;
            try
            {
                // The response is read as JSON; a missing notes, clientVersionCode or clientUrl
                // key makes getString throw, and control moves to the catch block.
                String resultStr = ApiClient.getErrorHelper().getToken();
                JSONObject JResp = new JSONObject(resultStr);
                pop = JResp.getString("notes");
                clientVersionCode = JResp.getString("clientVersionCode");
                apkUrl = JResp.getString("clientUrl");

                // Any response that parses reports a new version. The map carries the three
                // strings to UpdateHandler, which reads notes and clientUrl.
                message.what = MSG_NEW_VERSION;
                Map<String, String> map = new HashMap<>();
                map.put("clientVersionCode", clientVersionCode);
                map.put("clientUrl", apkUrl);
                map.put("notes", pop);
                message.obj = map;
            }
            catch (Exception e)
            {
                // Any exception, whether from the request or the parse, becomes MSG_FAILED, and
                // the exception's message is shown as the toast text.
                e.printStackTrace();
                message.what = MSG_FAILED;
                message.obj = e.getMessage();
            }
            updateHandler.sendMessage(message);
        }
    }

}
