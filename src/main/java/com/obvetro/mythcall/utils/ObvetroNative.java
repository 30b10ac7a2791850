/*
 * Loads two native libraries when the class is first used and exposes their native methods, along
 * with a Java helper that turns Base64 text into a UTF-8 string.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;
import android.util.Base64;

public class ObvetroNative {

    static {
        // A missing library is only logged, so the class still loads; calling one of its native
        // methods then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("imgblur");
            System.loadLibrary("imgblurhelp");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Bad Base64 input is returned unchanged instead of throwing.
     */
    public static String decode(String txt) {
        try {
            txt = new String(Base64.decode(txt, Base64.NO_WRAP), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return txt;
    }

    public native static String blurImg();

    public native static String blurLargeImg();

    public native static String blur1();

    public native static String blur2();


    public native static void bspatch(String old, String neww, String patch);

    // 实现将bitmap进行模糊
    protected native static void blurBitmap(Bitmap bitmap, int bluredRadius);
}
