/*
 * Acts as a pass-through screen that sends one ShareContent to QQ, Qzone, WeChat chat or WeChat
 * Moments, chosen by the shareType extra, and then closes. For the QQ targets, onCreate builds a
 * parameter Bundle and calls the Tencent SDK with uiListener; the SDK's result arrives through
 * onActivityResult, which hands it back to that listener. For the WeChat targets, it registers a
 * broadcast receiver for the WXEntryActivity.b action before sending the request, and that
 * receiver reports the outcome. Outcomes go to the static ShareCallback set through setCallback.
 * onPause and onResume together close the activity once it is resumed after a pause.
 */
package com.obvetro.mythcall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * QQ、QQ空间及微信分享的跳板Activity
 *
 */

public class QQShareActivity extends BaseActivity {
    /**
     * Callers put one SHARE_TYPE_ value under SHARE_TYPE_EXTRA and a Serializable ShareContent
     * under SHARE_CONTENT_EXTRA; a missing type reads as -1, a missing content as null, and either
     * one ends the activity without sharing.
     */
    public static final String SHARE_TYPE_EXTRA = "shareType";
    public static final String SHARE_CONTENT_EXTRA = "shareContent";
    public static final int SHARE_TYPE_QQ = 0;
    public static final int SHARE_TYPE_QZONE = 1;
    public static final int SHARE_TYPE_WECHAT = 2;
    public static final int SHARE_TYPE_WECHAT_MOMENTS = 3;

    /**
     * Set only on the QQ and Qzone path; onActivityResult skips forwarding while it is null.
     */
    private IUiListener uiListener;
    private MyBroadcastReceiver wechatReceiver;
    /**
     * Set on any pause, for example while another app is in front; the next onResume then finishes
     * the activity.
     */
    private boolean wasPaused = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // QQ空间分享(10104)或QQ分享(10103)的结果
        if (requestCode == 10104 || requestCode == 10103) {
            // Null when the activity took the WeChat path, in which case the result is not
            // forwarded.
            if (uiListener != null) {
                Tencent.onActivityResultData(requestCode,resultCode,data,uiListener);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final int shareType = intent.getIntExtra(SHARE_TYPE_EXTRA, -1);
        if (shareType == -1) {
            finish();
            return;
        }
        ShareContent shareContent = (ShareContent) intent.getSerializableExtra(SHARE_CONTENT_EXTRA);
        if (shareContent == null) {
            finish();
            return;
        }

        final String title = shareContent.getTitle();
        final String titleUrl = shareContent.getTitleUrl();
        final String text = shareContent.getText();
        shareContent.getSite();
        shareContent.getSiteUrl();
        final String imagePath = shareContent.getImagePath();
        // The image URL is passed to ensureAbsoluteUrl along with a media base address; the result
        // is logged and used only by the two QQ targets.
        final String imageUrl = UiStyleUtils.ensureAbsoluteUrl(shareContent.getImageUrl(), "http://media.calls-app.example/resource/img/");
        shareContent.getOriginTitleUrl();

        AppLogger.info("debug", "imageUrl:" + imageUrl);

        if(shareType == SHARE_TYPE_QQ || shareType == SHARE_TYPE_QZONE){
            // QQ
            final Bundle qqParms = new Bundle();
            if(shareType == SHARE_TYPE_QQ){
                // QQ gets the title and summary as separate strings plus a single image URL
                // string.
                qqParms.putInt("shareType", 0);
                qqParms.putInt("req_type", 1);
                qqParms.putString("title", title);
                qqParms.putString("summary", text);
                qqParms.putString("targetUrl", titleUrl);
                qqParms.putString("imageUrl", imageUrl);
            }else{
                // Qzone gets one title and a list of image URLs; the title falls back to the
                // content title only when text is empty, so text "" with title "Hi" sends "Hi",
                // while text "Hello" sends "Hello".
                qqParms.putInt("shareType", 1);
                qqParms.putInt("req_type", 1);
                qqParms.putString("title", TextUtils.isEmpty(text) ? title : text);
                qqParms.putString("targetUrl", titleUrl);
                ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(imageUrl);
                qqParms.putStringArrayList("imageUrl", imageUrls);
            }
            final Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            // Each SDK outcome is logged, reported to the static callback if one is set, and
            // followed by finish, so any QQ or Qzone result closes the activity.
            uiListener = new IUiListener() {
                @Override
                public void onCancel() {
                    AppLogger.info("other", "onCancel");
                    if(callback != null){
                        callback.onShareCancel();
                    }
                    finish();
                }

                @Override
                public void onComplete(Object o1) {
                    AppLogger.info("other", "onComplete:" + o1.toString());
                    if(callback != null){
                        callback.onShareSuccess();
                    }
                    finish();
                }

                @Override
                public void onError(UiError uiError1) {
                    AppLogger.info("other", "UiError:" + uiError1.errorMessage);
                    if(callback != null){
                        // Errors report the platform name "QQ" for both QQ and Qzone.
                        callback.onShareError("QQ", uiError1.errorMessage);
                    }
                    finish();
                }
            };
            if(shareType == SHARE_TYPE_QQ){
                mTencent.shareToQQ(QQShareActivity.this, qqParms, uiListener);
            }else{
                mTencent.shareToQzone(QQShareActivity.this, qqParms, uiListener);
            }
        }else if(shareType == SHARE_TYPE_WECHAT || shareType == SHARE_TYPE_WECHAT_MOMENTS){
            wechatReceiver = new MyBroadcastReceiver();
            IntentFilter myFilter = new IntentFilter();

            myFilter.addAction(WXEntryActivity.b);
            // The receiver is registered on the application context, and onDestroy unregisters it
            // from that same context.
            getApplicationContext().registerReceiver(wechatReceiver, myFilter);// 注册 intent-filter

            // Chat is the default scene, and only SHARE_TYPE_WECHAT_MOMENTS switches it to the
            // timeline.
            int scene = SendMessageToWX.Req.WXSceneSession;
            //朋友圈
            if(shareType == SHARE_TYPE_WECHAT_MOMENTS){
                scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            final IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds is the transaction string, so requests made in
            // different milliseconds carry different values.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.scene = scene;
            if(scene == SendMessageToWX.Req.WXSceneTimeline){
                // With no image path, Moments sends a text message whose text and description fall
                // back to the title when text is empty.
                if(TextUtils.isEmpty(imagePath)){ //文字消息
                    //初始化一个WXTextObject对象，填写分享的文本内容
                    WXTextObject textObj = new WXTextObject();
                    textObj.text = TextUtils.isEmpty(text) ? title : text;

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.description = TextUtils.isEmpty(text) ? title : text;
                    msg.mediaTagName ="我是mediaTagName啊";

                    // 构造一个req
                    req.message = msg;
                }else{
                    // With an image path, both scenes send a web page link to titleUrl, with a
                    // thumbnail loaded from imagePath at 150 by 150 and encoded as PNG bytes.
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = titleUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = text;
                    // For Moments the shown title is the text when text is non-empty and the
                    // content title otherwise, while the description is the text either way.
                    if(!TextUtils.isEmpty(text)){
                        msg.description = text;
                        msg.title = text;
                    }else{
                        msg.description = text;
                        msg.title = title;
                    }
                    Bitmap thumb = UiStyleUtils.loadFileBitmapFitScreen(imagePath, this, 150, 150);

                    msg.thumbData = UiStyleUtils.bitmapToPngBytes(thumb, true);
                    // 构造一个req
                    req.message = msg;
                }
            }else{
                if(TextUtils.isEmpty(imagePath)) { //文字消息
                    //初始化一个WXTextObject对象，填写分享的文本内容
                    WXTextObject textObj = new WXTextObject();
                    // In chat, the text message uses text as is, with no fallback to the title as
                    // Moments has.
                    textObj.text = text;

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.description = text;
                    msg.mediaTagName ="我是mediaTagName啊";

                    // 构造一个req
                    req.message = msg;
                } else{
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = titleUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = text;
                    // In chat the title is always the content title, and an empty text becomes an
                    // empty description.
                    if(!TextUtils.isEmpty(text)){
                        msg.description = text;
                        msg.title = title;
                    }else{
                        msg.description = "";
                        msg.title = title;
                    }
                    Bitmap thumb = UiStyleUtils.loadFileBitmapFitScreen(imagePath, this, 150, 150);

                    msg.thumbData = UiStyleUtils.bitmapToPngBytes(thumb, true);
                    // 构造一个req
                    req.message = msg;
                }
            }
            // No result is returned here; it arrives later as the WXEntryActivity.b broadcast
            // handled by MyBroadcastReceiver.
            api.sendReq(req);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is null on the QQ paths and after early exits, so only a registered receiver
        // is unregistered; clearing it keeps that state consistent.
        if (wechatReceiver != null) {
            getApplicationContext().unregisterReceiver(wechatReceiver);
            wechatReceiver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume that follows a pause closes the activity; the first resume after onCreate
        // leaves it open.
        if(wasPaused){
            finish();
        }
    }

    /**
     * 微信分享回调
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(WXEntryActivity.b)) {// 微信分享回调
                if(callback != null){
                    // An empty or missing reason extra counts as success, while a reason of
                    // "failed" leads to onShareError("Wechat", "failed").
                    String errMsg = intent.getStringExtra("reason");
                    if(TextUtils.isEmpty(errMsg)){
                        callback.onShareSuccess();
                    }else{
                        callback.onShareError("Wechat", errMsg);
                    }
                }
                // The activity finishes on every matching broadcast, even when no callback is set.
                finish();
            }
        }
    }

    /**
     * Receives the outcome of a share from both the QQ listener and the WeChat receiver.
     */
    public interface ShareCallback {
        public void onShareSuccess();
        public void onShareProgress(String platform);
        public void onShareError(String platform, String msg);
        public void onShareCancel();
    }
    /**
     * Static, so one callback serves every instance and stays set after the activity finishes,
     * until setCallback replaces it.
     */
    private static ShareCallback callback = null;

    public static void setCallback(ShareCallback _back){
        QQShareActivity.callback = _back;
    }
}
