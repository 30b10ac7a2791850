/*
 * Wraps the GDT (com.qq.e) ad SDK for the app's splash, interstitial, reward-video,
 * native-template and feed ads, with most loaders calling initSdk first so the SDK is set up once.
 * Feed ads follow a producer/consumer path: loadFeedAds appends prefetched views to the static
 * feedViews list, and showNextFeed takes the head into a container and starts a background refill
 * when fewer than three remain. Reward-video results leave through a VGUtil.CustomListener and are
 * gated by VGUtil.idle and VGUtil.playCallBack. Splash completion is signalled by posting a
 * message to the caller's Handler. Interstitial and feed loads block their calling thread on a
 * CountDownLatch.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvetro.mythcall.ui.ActivityLauncher;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GdtAdManager {
    /**
     * Guard for initSdk: once true, later calls skip initWith.
     */
    public static boolean initialized;
    /**
     * True unless the application's channel string equals "google"; computed once when the class
     * is first loaded, so it reads MyApplication.getInstance() at that moment.
     */
    public static final boolean isDomesticChannel = !MyApplication.getInstance().getChannel().equals("google");
    private static UnifiedInterstitialAD interstitialAd = null;//插屏广告
    /**
     * Queue of preloaded feed views shared by all manager instances: loadFeedAds appends to the
     * end and showNextFeed removes from index 0.
     */
    public static List<NativeExpressADView> feedViews = new ArrayList<>();//信息流广告实例列表
    /**
     * Newest reward-video ad; onADLoad reads this field, so a later loadRewardVideo call replaces
     * the ad that earlier callbacks would show.
     */
    public static RewardVideoAD rewardVideoAd;
    /**
     * Per-instance flag checked before the lock is taken, so a second loadFeedAds on the same
     * manager returns at once while a request is waiting on its latch.
     */
    public boolean loading;//信息流广告是否在请求中
    private String feedPosId = "YOUR_FEED_POS_ID";//信息流广告id

    /**
     * Idempotent through the initialized flag; the other loaders call this before building any SDK
     * ad object.
     */
    public static void initSdk() {
        if (!initialized) {
            GDTADManager.getInstance().initWith(MyApplication.getInstance(), "YOUR_GDT_APP_ID");
            initialized = true;
        }
    }

    /**
     * 加载原生模板
     *
     * @param hangupDialog 挂断弹框或耗尽弹框支持自动关闭
     * @param posId 广告位id
     */
    public static void loadNativeExpress(Context ctx, RelativeLayout container, Object hangupDialog, String appId, String posId) {
        initSdk();
        // The listener from createNativeExpressListener renders the first loaded view into
        // container and closes hangupDialog on click.
        NativeExpressAD nativeExpressAD = new NativeExpressAD(ctx, new com.qq.e.ads.nativ.ADSize(-1, -2), posId,
                createNativeExpressListener(ctx, container, hangupDialog));

        // Asks for one ad; the listener only uses index 0 of the returned list.
        nativeExpressAD.loadAD(1);
    }

    /**
     * Blocks the caller until the ad is received, the SDK reports no ad, or 9 seconds pass. An ad
     * received after the timeout is still shown. Each listener acts on its own instance, while
     * the static interstitialAd field refers to the newest one.
     */
    public static void loadInterstitial(Activity activity) {
        initSdk();
        CountDownLatch latch = new CountDownLatch(1);
        // One-element array lets the anonymous listener reach its own ad instance, which exists
        // only after the constructor returns.
        final UnifiedInterstitialAD[] adHolder = new UnifiedInterstitialAD[1];
        interstitialAd = adHolder[0] = new UnifiedInterstitialAD(activity, "YOUR_INTERSTITIAL_POS_ID", new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                AppLogger.info("other", "gdt--loadChaPin--onADReceive");
                // Counted down before showing, so the blocked caller resumes as soon as an ad
                // arrives, whether or not it ends up shown.
                latch.countDown();
                // 2 为视频类型的广告
                if (adHolder[0].getAdPatternType() == 2) {
                    adHolder[0].setMediaListener(new UnifiedInterstitialMediaListener() {
                        @Override
                        public void onVideoInit() {
                        }

                        @Override
                        public void onVideoLoading() {
                        }

                        @Override
                        public void onVideoReady(long l) {
                        }

                        @Override
                        public void onVideoStart() {
                        }

                        @Override
                        public void onVideoPause() {
                        }

                        @Override
                        public void onVideoComplete() {
                        }

                        @Override
                        public void onVideoError(AdError adError) {
                        }

                        @Override
                        public void onVideoPageOpen() {
                        }

                        @Override
                        public void onVideoPageClose() {
                        }
                    });
                }
                // The ad is shown only while the SDK still reports it valid.
                if (adHolder[0] != null && adHolder[0].isValid()) {
                    adHolder[0].showFullScreenAD(activity);
                }
            }

            @Override
            public void onVideoCached() {
                AppLogger.info("other", "gdt--loadChaPin--onVideoCached");
            }

            @Override
            public void onNoAD(AdError adError) {
                int errorCode = adError.getErrorCode();
                String errorMsg = adError.getErrorMsg();
                if (errorMsg == null) {
                    errorMsg = "";
                }
                AppLogger.info("other", "gdt--loadChaPin--onNoAD: " + errorCode + ": " + errorMsg);
                // A missing ad also releases the caller, so the wait ends before the 9-second
                // limit.
                latch.countDown();
            }

            @Override
            public void onADOpened() {
                AppLogger.info("other", "gdt--loadChaPin--onADOpened");
            }

            @Override
            public void onADExposure() {
                AppLogger.info("other", "gdt--loadChaPin--onADExposure");
            }

            @Override
            public void onADClicked() {
                AppLogger.info("other", "gdt--loadChaPin--onADClicked");
            }

            @Override
            public void onADClosed() {
                AppLogger.info("other", "gdt--loadChaPin--onADClosed");
                // Closes the same instance this listener was created with, not whatever
                // interstitialAd now refers to.
                adHolder[0].close();
            }

            @Override
            public void onADLeftApplication() {
                AppLogger.info("other", "gdt--loadChaPin--onADLeftApplication");
            }

            @Override
            public void onRenderSuccess() {
            }

            @Override
            public void onRenderFail() {
            }
        });

        // Video options are applied to the ad before loadFullScreenAD below issues the request.
        VideoOption option = new VideoOption.Builder().setAutoPlayMuted(true)
                .setAutoPlayPolicy(0)
                .build();
        interstitialAd.setVideoOption(option);
        interstitialAd.setMaxVideoDuration(61);
        interstitialAd.setVideoPlayPolicy(1);

        interstitialAd.loadFullScreenAD();

        try {
            // The await result is ignored: a timeout and an interruption both just end the wait,
            // with nothing reported to the caller.
            latch.await(9, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 激励视频广告
     */
    public static void loadRewardVideo(final Context view, String adPosId, final VGUtil.CustomListener listener) {
        // Per-load flag so only the first click after each show reaches listener.onAdClick;
        // onADShow resets it.
        final boolean[] clicked = {false};
        rewardVideoAd = new RewardVideoAD(view, adPosId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                AppLogger.info("other", "gdt--RewardVideo--onADLoad--requestOver: " + VGUtil.idle);
                // 请求已结束或没有回调时不展示
                if (VGUtil.idle || VGUtil.playCallBack == null) {
                    return;
                }
                // Reads the static field, which is the newest ad and not necessarily the one this
                // listener was built for.
                if (rewardVideoAd != null) {
                    if (!rewardVideoAd.hasShown()) {
                        long delta = 1000;
                        // Shown only if at least 1000 ms remain before expiry on the
                        // elapsedRealtime clock; with expiry 50000 and now 49500, 49500 < 49000 is
                        // false, so the listener gets "has expired".
                        if (SystemClock.elapsedRealtime() < (rewardVideoAd.getExpireTimestamp() - delta)) {
                            rewardVideoAd.showAD();
                        } else {
                            listener.onAdError("gdt", "has expired");
                        }
                    } else {
                        listener.onAdError("gdt", "has shown");
                    }
                }
            }

            @Override
            public void onVideoCached() {
                AppLogger.info("other", "gdt--RewardVideo--onVideoCached");
            }

            @Override
            public void onADShow() {
                // Resets click tracking so each showing can report one click.
                clicked[0] = false;
                listener.onAdShow("gdt");
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onReward(Map<String, Object> map) {
                listener.onAdReward("gdt");
            }

            @Override
            public void onADClick() {
                if (!clicked[0]) {
                    clicked[0] = true;
                    listener.onAdClick("gdt");
                }
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADClose() {
                listener.onAdClose("gdt");
            }

            @Override
            public void onError(AdError adError) {
                int errorCode = adError.getErrorCode();
                String errorMsg = adError.getErrorMsg();
                if (errorMsg == null) {
                    errorMsg = "";
                }
                // Error text is "code: msg", with the message replaced by an empty string when
                // null, e.g. "5004: ".
                listener.onAdError("gdt", errorCode + ": " + errorMsg);
            }
        });
        rewardVideoAd.loadAD();
    }

    public static void showSplash(ActivityLauncher activity, boolean clearADLogo, LinearLayout adLogo, Handler handler, int what, RelativeLayout adContainer) {
        initSdk();

        SplashAD splashAD = new SplashAD(activity, "YOUR_SPLASH_POS_ID", new SplashADListener() {
            @Override
            public void onADLoaded(long l) {
            }

            @Override
            public void onNoAD(AdError adError) {
                AppLogger.info("other", "gdt--splash--onNoAD" + ":" + adError);
                // No ad and dismissal both post the same what message, so the caller's handler
                // proceeds the same way whether or not an ad appeared.
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onADPresent() {
                AppLogger.info("other", "gdt--splash--onADPresent");
                // The caller's logo view is hidden only when clearADLogo was requested.
                if (clearADLogo) {
                    adLogo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onADTick(long l) {
                AppLogger.info("other", "gdt--splash--onADTick" + ":" + l);
            }

            @Override
            public void onADDismissed() {
                AppLogger.info("other", "gdt--splash--onADDismissed");
                handler.sendEmptyMessage(what);
            }

            @Override
            public void onADClicked() {
                AppLogger.info("other", "gdt--splash--onADClicked");
            }

            @Override
            public void onADExposure() {
                AppLogger.info("other", "gdt--splash--onADExposure");
            }
        }, 0);
        // Fetches and shows in one call; the listener above receives the outcome.
        splashAD.fetchAndShowIn(adContainer);
    }

    /**
     * 提前加载3条信息流广告
     */
    public void loadFeedAds(final Context ctx, int viewHeight, int pxHeight) {
        initSdk();

        // Checked outside the lock, so a repeat call on this instance returns instead of queueing
        // behind the running request.
        if (loading) return;

        // LOAD_GDT_LOCK serializes loads across all managers because feedViews is static.
        synchronized (StringMatcher.LOAD_GDT_LOCK) {
            loading = true;

            final CountDownLatch latch = new CountDownLatch(1);

            // viewHeight and pxHeight are passed unchanged as the two ADSize dimensions.
            NativeExpressAD adManager = new NativeExpressAD(ctx, new com.qq.e.ads.nativ.ADSize(viewHeight, pxHeight),
                    feedPosId, new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onADLoaded(List<NativeExpressADView> adList) {
                    // A null or empty list does not count down, so the wait then runs the full 3
                    // seconds.
                    if (adList != null && adList.size() != 0) {
                        feedViews.addAll(adList);
                        latch.countDown();
                    }
                }

                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {
                    AppLogger.info("other", "gdt--NativeExpressAd--onRenderFail");
                }

                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                    AppLogger.info("other", "gdt--NativeExpressAd--onRenderSuccess, remainSize: " + feedViews.size());
                }

                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {
                    AppLogger.info("other", "gdt" + "--NativeExpressAd--onAdShow");
                    Map<String, Object> descs = new HashMap<String, Object>();
                    // Event value is feedPosId followed directly by "show_time", with no
                    // separator.
                    descs.put("feed", feedPosId + "show_time");
                    EventTracker.reportEvent(ctx, descs, "AdGdt");
                }

                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {
                    AppLogger.info("other", "gdt" + "--NativeExpressAd--onAdClicked");
                    Map<String, Object> descs = new HashMap<String, Object>();
                    descs.put("feed", feedPosId + "click_time");
                    EventTracker.reportEvent(ctx, descs, "AdGdt");
                }

                @Override
                public void onADClosed(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onNoAD(AdError adError) {
                    AppLogger.info("other",
                            "gdt--NativeExpressAd--onNoAD:" + String.format(Locale.getDefault(),
                                    "onError, error code: %d, error msg: %s", adError.getErrorCode(),
                                    adError.getErrorMsg()));
                    // A failed request releases the wait early, and nothing is added to feedViews.
                    latch.countDown();
                }

                @Override
                public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                }

                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                }
            });

            // Requests up to 3 views in one call, matching the refill threshold in showNextFeed.
            adManager.loadAD(3);

            try {
                // The wait of at most 3 seconds happens while holding the lock, so other loaders
                // wait behind it.
                latch.await(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared only after the wait, whether or not any ads arrived, so the next call can
            // request again.
            loading = false;
        }
    }


    //销毁具体NativeExpressADView实例，释放资源
    public void destroyView(View view) {
        // Only NativeExpressADView instances are destroyed; null and other views are left alone.
        if (view != null && view instanceof NativeExpressADView) {
            ((NativeExpressADView) view).destroy();
        }
    }


    /**
     * 获取一条信息流广告，不足3条时在新线程中补充加载
     *
     * @return 是否有可展示的广告
     */
    public boolean showNextFeed(final Context ctx, final int viewHeight, final int pxHeight, final ViewGroup view) {

        // GDT_AD_LOCK covers taking from feedViews; the refill thread below appends under
        // LOAD_GDT_LOCK instead.
        synchronized (StringMatcher.GDT_AD_LOCK) {
            // With nothing preloaded, the container is left unchanged and false tells the caller
            // no ad was shown.
            if (feedViews.size() <= 0) {
                AppLogger.info("other", "gdt--smaller2");
                return false;
            }

            // Takes the oldest preloaded view from the head of the queue.
            NativeExpressADView adView = feedViews.get(0);
            feedViews.remove(0);

            // The ad currently in the container is destroyed before being replaced, releasing its
            // SDK resources.
            destroyView(view.getChildAt(0));

            // Rendered before being attached; render results arrive in the onRender callbacks of
            // loadFeedAds.
            adView.render();

            view.removeAllViews();
            view.addView(adView);

            // Refill runs on a new thread because loadFeedAds blocks for up to 3 seconds; e.g. 3
            // queued, one taken leaves 2 < 3, so 3 more are requested.
            new Thread() {
                @Override
                public void run() {
                    if (feedViews.size() < 3) {
                        AppLogger.info("other", "gdt--smaller3");
                        loadFeedAds(ctx, viewHeight, pxHeight);
                    }
                }
            }.start();
        }
        // Reached only after a view was placed in the container.
        return true;
    }

    /**
     * 创建原生模板广告
     *
     * @param hangupDialog 挂断弹框或耗尽弹框支持自动关闭
     */
    public static NativeExpressAD.NativeExpressADListener createNativeExpressListener(final Context ctx, final RelativeLayout container, final Object hangupDialog) {
        // Listener used by loadNativeExpress; it handles one container at a time and reports
        // exposure and click events.
        return new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                AppLogger.info("other", "gdt--nativeExpress--onADLoaded");
                // Only the first view is used; an empty list is logged and the container keeps its
                // content.
                if (adList.size() > 0) {
                    NativeExpressADView adView = adList.get(0);
                    adView.render();
                    // A previous native ad in the container is destroyed before removal so its
                    // resources are released.
                    if (container.getChildAt(0) instanceof NativeExpressADView) {
                        ((NativeExpressADView) container.getChildAt(0)).destroy();
                    }
                    container.removeAllViews();
                    container.addView(adView);
                } else {
                    AppLogger.info("other", "gdt--nativeExpress--onADLoaded 0 size");
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onADExposure");
                // Uses the key "name", unlike the feed listener, which uses "feed".
                Map<String, Object> descs = new HashMap();
                descs.put("name", "show_time");
                EventTracker.reportEvent(ctx, descs, "AdGdt");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                Map<String, Object> descs = new HashMap();
                descs.put("name", "click_time");
                EventTracker.reportEvent(ctx, descs, "AdGdt");

                AppLogger.info("other", "gdt--nativeExpress--onADClicked");
                // hangupDialog is typed Object so one listener serves both dialog kinds; a click
                // closes either, and any other type is ignored.
                if (hangupDialog != null) {
                    if (hangupDialog instanceof HangupDialog) {
                        ((HangupDialog) hangupDialog).dismissDialog();
                    }
                    if (hangupDialog instanceof WarningDialog) {
                        ((WarningDialog) hangupDialog).dismiss();
                    }
                }
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onADCloseOverlay");
            }

            @Override
            public void onADClosed(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onADClosed");
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView adView) {
                AppLogger.info("other", "gdt--nativeExpress--onADOpenOverlay");
            }

            @Override
            public void onNoAD(AdError adError) {
                // Only logged; the container keeps whatever it showed before.
                AppLogger.info("other", "gdt--nativeExpress--onNoAD"
                        + String.format(" error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
            }
        };
    }

}
