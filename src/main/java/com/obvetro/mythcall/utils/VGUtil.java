/*
 * Runs rewarded video ads across the "toutiao" and "gdt" platform keys, using static state shared
 * by every caller. init resets each platform's status to UNKNOWN, starts the gdt SDK and counts
 * down initingSize under initLock. playAd records the callback, activity, candidate list and
 * ratio, and reports a request event. For gdt it loads a video with a CustomListener; a platform
 * marked SHOULD_TRY_NEXT is skipped through tryNextPlatform, which drops it from the list and
 * picks another with StringMatcher.selectAdPlatform. Listener events go to reportEvent and end in
 * PlayCallBack.onComplete with a Status for reward, notice or close.
 */
package com.obvetro.mythcall.utils;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VGUtil {
    // 视频广告回调，用来处理广告结束后的动作
    public static interface PlayCallBack {
        /**
         * Reports the end of one playAd run; errString carries error text only with SHOULD_NOTICE.
         */
        void onComplete(String platform, Status status, String errString);
    }

    // 广告回调Status，判断应该如何处理
    public enum Status {
        SHOULD_REWARD, SHOULD_NOTICE, SHOULD_CLOSE
    }

    // 主要用来判断第一步是否加载成功
    public static enum Ad {
        /**
         * UNKNOWN means no failure has been seen; SHOULD_TRY_NEXT makes playAd skip that platform
         * until the status is reset to UNKNOWN.
         */
        SHOULD_TRY_NEXT, UNKNOWN
    }

    /**
     * Each platform's share of initingSize: init adds both shares and subtracts each as that step
     * ends, so a finished init leaves 0.
     */
    private static final int STEP_TOUTIAO = 1;
    private static final int STEP_GDT = 1;

    public static final String TOUTIAO_PLATFORM = "Toutiao";
    public static final String EVENT_CLICKED = "vidClicked";
    public static final String EVENT_COMPLETE = "videoComplete";
    public static final String EVENT_EXPOSE = "vidExpose";
    public static final String EVENT_REQUEST = "vidRequest";
    public static final String EVENT_ERROR = "vidError";

    private static String adPlatform;   // 当前分配到的广告平台
    private static String adPercent;    // 分配方法比率
    private static ArrayList<String> platforms; // 广告平台范围
    /**
     * Shared across calls, so a later playAd replaces the callback and only the newest caller
     * hears outcomes.
     */
    public static PlayCallBack playCallBack;
    private static Activity activity;
    /**
     * Reset to UNKNOWN by init and set to SHOULD_TRY_NEXT on any error for that platform.
     */
    private static Ad toutiaoStatus = Ad.UNKNOWN;
    private static Ad gdtStatus = Ad.UNKNOWN;

    /**
     * False while an ad run is in progress; playAd clears it and only onAdClose sets it back, and
     * failover on error happens only while it is false.
     */
    public static boolean idle = true;
    /**
     * Set before init takes its lock, so a second playAd does not call init again even while the
     * first init is still running.
     */
    public static boolean initialized = false;
    public static int initingSize = 0;
    private static String lastError = "";

    /**
     * The field holds one String instance, so init and the error handlers all synchronize on the
     * same monitor.
     */
    public static String initLock = VGUtil.class.getName() + ".SYN_INIT";
    //尝试下个广告平台，如果能，会自动改状态并且尝试下个
    private static boolean tryNextPlatform() {
        // Without a platform list, current platform or ratio there is nothing to choose from, and
        // the caller must report the failure itself.
        if (platforms == null || TextUtils.isEmpty(adPlatform) || TextUtils.isEmpty(adPercent)) {
            return false;
        }
        // Removes the failed platform from the caller's own list in place; for example, [toutiao,
        // gdt] failing on toutiao leaves [gdt].
        platforms.remove(adPlatform);
        if (platforms.size() > 0) {
            String[] names = new String[platforms.size()];
            platforms.toArray(names);
            String adPlatform0 = StringMatcher.selectAdPlatform(adPercent, names);
            // A choice outside the remaining list counts as having no next platform.
            if (!platforms.contains(adPlatform0)) {
                return false;
            }
            AppLogger.info("other", "VGUtil--canTryNext:" + adPlatform0);
            // Calls playAd again with the same callback and the shorter list; a further failure
            // comes back here, so the chain ends once the list is empty.
            VGUtil.playAd(activity, playCallBack, adPlatform0, adPercent, platforms, true);
            return true;
        }
        return false;
    }

    public static void init(Activity a) {
        initialized = true;
        synchronized (VGUtil.initLock) {
            AppLogger.info("other", "VGUtil--init--initingSize: " + initingSize);
            // A negative count is clamped to 0; a count above 0 means another init is under way,
            // so this call returns at once.
            if (initingSize < 0) {
                initingSize = 0;
            }
            if (initingSize > 0) {
                return;
            }
            // Two steps in total; if both succeed the count goes 2, then 1, then 0.
            initingSize = STEP_TOUTIAO + STEP_GDT;
            AppLogger.info("other", "VGUtil--init--initingSize: " + initingSize);

            try {
                toutiaoStatus = Ad.UNKNOWN;
                initingSize -= STEP_TOUTIAO;
                AppLogger.info("other", "toutiao--init over--initingSize:" + initingSize);
            } catch (Exception e) {
                e.printStackTrace();
                // Java monitors are reentrant, so taking initLock again on the thread that already
                // holds it does not block.
                synchronized (VGUtil.initLock) {
                    toutiaoStatus = Ad.SHOULD_TRY_NEXT;
                    initingSize -= STEP_TOUTIAO;
                    lastError = e.getClass().getSimpleName() + "(" + e.getMessage() + ")";
                    reportEvent("toutiao", RCD.ERROR);
                    AppLogger.error("other", "toutiao--throw error in vgutil.init--reason:" + lastError + ",initingSize:" + initingSize, e);
                    // Fails over only when a playAd run is active for this same platform;
                    // otherwise the error is only recorded in the status.
                    if (playCallBack != null && !idle && adPlatform.equals("toutiao")) {
                        boolean canTryNext = tryNextPlatform();
                        AppLogger.info("other", "toutiao--throw error in vgutil.init--canTryNext:" + canTryNext);
                        if (!canTryNext) {
                            playCallBack.onComplete("toutiao", Status.SHOULD_NOTICE, lastError);
                        }
                    }
                }
            }

            try {
                gdtStatus = Ad.UNKNOWN;
                GdtAdManager.initSdk();
                initingSize -= STEP_GDT;
                AppLogger.info("other", "gdt--init over--initingSize:" + initingSize);
            } catch (Exception e) {
                e.printStackTrace();
                synchronized (VGUtil.initLock) {
                    gdtStatus = Ad.SHOULD_TRY_NEXT;
                    initingSize -= STEP_GDT;
                    lastError = e.getClass().getSimpleName() + "(" + e.getMessage() + ")";
                    reportEvent("gdt", RCD.ERROR);
                    AppLogger.info("other", "gdt--throw error in vgutil.init--reason:" + lastError + ",initingSize:" + initingSize);
                    if (playCallBack != null && !idle && adPlatform.equals("gdt")) {
                        boolean canTryNext = tryNextPlatform();
                        AppLogger.info("other", "toutiao--throw error in vgutil.init--canTryNext:" + canTryNext);
                        if (!canTryNext) {
                            playCallBack.onComplete("gdt", Status.SHOULD_NOTICE, lastError);
                        }
                    }
                }
            }
            AppLogger.info("other", "VGUtil--init over--initingSize:" + initingSize);
        }
    }

    // 广告行为接口
    public interface CustomListener {
        /**
         * 点击
         */
        void onAdClick(String key);

        /**
         * 关闭
         */
        void onAdClose(String platform);

        /**
         * 失败
         */
        void onAdError(String platform, String reason);

        /**
         * 奖励
         */
        void onAdReward(String platform);

        /**
         * 显示
         */
        void onAdShow(String platform);
    }

    public static void playAd(final Activity a, PlayCallBack callBack, String adPlatform0, String percent, ArrayList<String> pls, boolean tryNextPlarform) {
        idle = false;
        if (!initialized) {
            init(a);
        }

        AppLogger.info("other", "VGUtil--playAd - adPlatform:" + adPlatform0 + ",adPercent:" + percent + ",platforms:" + pls);
        playCallBack = callBack;
        activity = a;
        platforms = pls;
        adPlatform = adPlatform0;
        adPercent = percent;

        // Built on each call and passed to the ad loader; its methods read the static fields, so
        // they act on whichever run set them last.
        final CustomListener l = new CustomListener() {
            @Override
            public void onAdClick(String platform) {
                if (playCallBack != null) {
                    reportEvent(platform, RCD.CLICKED);
                }

                AppLogger.info("other", platform + "--rewardVideo--onAdClick");
            }

            @Override
            public void onAdClose(String platform) {
                AppLogger.info("other", platform + "--rewardVideo--onAdClose");
                if (playCallBack != null) {
                    playCallBack.onComplete(platform, Status.SHOULD_CLOSE, "");
                }
                // Only a close sets idle back to true; a reward alone leaves it false.
                idle = true;
            }

            @Override
            public void onAdError(String platform, String reason) {
                // Taking initLock keeps this from interleaving with init or another error that
                // updates the status and lastError.
                synchronized (VGUtil.initLock) {
                    AppLogger.info("other", platform + "--rewardVideo--onError--reason:" + reason);
                    lastError = reason;
                    reportEvent(platform, RCD.ERROR);
                    if (platform.equals("toutiao")) {
                        toutiaoStatus = Ad.SHOULD_TRY_NEXT;
                    } else if (platform.equals("gdt")) {
                        gdtStatus = Ad.SHOULD_TRY_NEXT;
                    }

                    // Errors from a platform other than the current choice are ignored, for
                    // example a late error arriving after failover to another platform.
                    if (playCallBack != null && !idle && adPlatform.equals(platform)) {
                        boolean canTryNext = tryNextPlatform();
                        AppLogger.info("other", platform + "--rewardVideo--onError--canTryNext:" + canTryNext);
                        if (!canTryNext) {
                            playCallBack.onComplete(adPlatform, Status.SHOULD_NOTICE, lastError);
                        }
                    }
                }
            }

            @Override
            public void onAdReward(String platform) {
                if (playCallBack != null) {
                    reportEvent(platform, RCD.PLAYOVER);
                }

                AppLogger.info("other", platform + "--rewardVideo--onAdReward");
                if (playCallBack != null) {
                    playCallBack.onComplete(platform, Status.SHOULD_REWARD, "");
                }
            }

            @Override
            public void onAdShow(String platform) {
                if (playCallBack != null) {
                    reportEvent(platform, RCD.EXPOSE);
                }

                AppLogger.info("other", platform + "--rewardVideo--onAdShow");
            }
        };
        // The request event is reported before any status check, so a skipped platform still
        // counts a request.
        if (adPlatform.equals("toutiao")) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_REQUEST);
            EventTracker.reportEvent(activity, eventMap, "Toutiao");

            AppLogger.info("other", "VGUtil--playAd - toutiao statusTT:" + toutiaoStatus);
            try {
                if (playCallBack != null) {
                    // Only the SHOULD_TRY_NEXT case is handled here: a default message is set if
                    // no error text exists, then failover is tried.
                    if (toutiaoStatus == Ad.SHOULD_TRY_NEXT) {
                        if (TextUtils.isEmpty(lastError)) {
                            lastError = "No more videos";
                        }

                        if (!tryNextPlatform()) {
                            playCallBack.onComplete("gdt", Status.SHOULD_NOTICE, lastError);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception while starting marks the platform failed and fails over the same
                // way a reported error does.
                toutiaoStatus = Ad.SHOULD_TRY_NEXT;
                lastError = e.getClass().getSimpleName() + "[" + e.getMessage() + "]";
                if (!tryNextPlatform()) {
                    playCallBack.onComplete("toutiao", Status.SHOULD_NOTICE, lastError);
                }
            }
        } else if (adPlatform.equals("gdt")) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_REQUEST);
            EventTracker.reportEvent(activity, eventMap, "AdGdt");

            AppLogger.info("other", "VGUtil--playAd - gdt statusGDT:" + gdtStatus);
            try {
                if (playCallBack != null) {
                    if (gdtStatus == Ad.SHOULD_TRY_NEXT) {
                        if (TextUtils.isEmpty(lastError)) {
                            lastError = "No more videos";
                        }

                        if (!tryNextPlatform()) {
                            playCallBack.onComplete("gdt", Status.SHOULD_NOTICE, lastError);
                        }
                    } else {
                        // Starts loading a gdt rewarded video; results arrive later through the
                        // listener l.
                        GdtAdManager.loadRewardVideo(activity, "YOUR_GDT_REWARD_VIDEO_ID", l);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                gdtStatus = Ad.SHOULD_TRY_NEXT;
                lastError = e.getClass().getSimpleName() + "[" + e.getMessage() + "]";
                if (!tryNextPlatform()) {
                    playCallBack.onComplete("toutiao", Status.SHOULD_NOTICE, lastError);
                }
            }
        }
    }

    /**
     * Kinds of ad events that reportEvent turns into named tracking events.
     */
    public static enum RCD {
        EXPOSE, PLAYOVER, CLICKED, ERROR
    }

    // 埋点记录统计
    public static void reportEvent(String platform, RCD rcd) {
        String platform0;
        // Maps the internal platform key to the name sent with events; unknown keys are sent with
        // an empty name.
        if (platform.equals("toutiao")) {
            platform0 = TOUTIAO_PLATFORM;
        } else if (platform.equals("gdt")) {
            platform0 = "AdGdt";
        } else {
            platform0 = "";
        }
        // Each kind sends one event whose "name" is the matching EVENT_ constant; for example,
        // PLAYOVER for "gdt" sends videoComplete under AdGdt.
        if (rcd == RCD.EXPOSE) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_EXPOSE);
            EventTracker.reportEvent(activity, eventMap, platform0);
        } else if (rcd == RCD.PLAYOVER) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_COMPLETE);
            EventTracker.reportEvent(activity, eventMap, platform0);
        } else if (rcd == RCD.CLICKED) {
            Properties properties = new Properties();
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_CLICKED);
            EventTracker.reportEvent(activity, eventMap, platform0);
        } else if (rcd == RCD.ERROR) {
            Properties properties = new Properties();
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", EVENT_ERROR);
            EventTracker.reportEvent(activity, eventMap, platform0);
        }
    }

}
