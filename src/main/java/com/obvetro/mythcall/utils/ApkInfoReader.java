/*
 * Reads the package name and display label of an APK file that is not installed. The package
 * manager parses the archive for its PackageInfo. The label needs the APK's own resources, so a
 * fresh AssetManager is made by reflection, pointed at the file with addAssetPath and wrapped in a
 * Resources that uses the app's display metrics and configuration. Results go into a map under
 * "packageName" and "name"; a missing or empty value leaves its key out, so an unreadable path
 * gives an empty map.
 */
package com.obvetro.mythcall.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvetro.mythcall.ui.MyApplication;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 读取Apk信息的工具类
 */
public class ApkInfoReader {
    /**
     * 读取Apk包含的信息
     *
     * @param apkPath Apk在本地的全路径
     * @return HashMap
     */
    public static HashMap<String, String> readApkInfo(final String apkPath) {
        final HashMap<String, String> apkInfo = new HashMap<>();
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        // Null when the file cannot be parsed as a package, which ends with an empty map.
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo != null) {
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo != null) {
                // put package name
                final String packageName = appInfo.packageName;
                if (!TextUtils.isEmpty(packageName)) {
                    apkInfo.put("packageName", packageName);
                }
                // put app name

                Object assMgrInstance = null;
                try {
                    // addAssetPath is not public, so the AssetManager is created and called by
                    // reflection.
                    final Class<?> assMgrCls = Class.forName(AssetManager.class.getName());
                    assMgrInstance = assMgrCls.newInstance();
                    final Method assetPathMthd = assMgrCls.getDeclaredMethod("addAssetPath", String.class);
                    assetPathMthd.invoke(assMgrInstance, apkPath);

                    final Resources superRes = MyApplication.getInstance().getResources();
                    // Using the host app's metrics and configuration resolves the label for the
                    // current locale and density.
                    final Resources mRes = Resources.class.getConstructor(AssetManager.class, DisplayMetrics.class, Configuration.class)
                            .newInstance(assMgrInstance, superRes.getDisplayMetrics(), superRes.getConfiguration());

                    AppLogger.info("other", "res:" + mRes + ",appInfo.labelRes:" + appInfo.labelRes);
                    // The cast needs the label to be plain text; a styled label or a labelRes of 0
                    // throws, gets logged, and leaves out "name" while keeping "packageName".
                    final String name = (String) mRes.getText(appInfo.labelRes);
                    if (!TextUtils.isEmpty(name)) {
                        apkInfo.put("name", name);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.error("other", "", e);
                } finally {
                    // Runs whether or not reading the label failed, so the AssetManager opened on
                    // the APK gets closed.
                    if (assMgrInstance != null) {
                        ((AssetManager) assMgrInstance).close();
                    }
                }
            }
        }

        return apkInfo;
    }
}
