/*
 * Blurs a bitmap through the inherited blurBitmap call, first getting either the caller's bitmap
 * or a mutable copy of it, and returns that same bitmap object.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;

final public class BlurUtil extends ObvetroNative{

    /**
     * 应用高斯模糊。
     * @param original 原始图片
     * @param blurRadius 模糊半径，必须是>=1的正整数。
     *                   <ol>
     *                       <li>若blurRadius==1，返回原图</li>
     *                   	 <li>如果blurRadius<1，会返回空</el>
     *                   </ol>
     * @param inPlace 是否就地模糊
     * @return 成功返回模糊后的图片，失败返回空
     */
    public static Bitmap applyBlur(Bitmap original, int blurRadius, boolean inPlace) {
        // This check runs before the null check in ensureMutableBitmap, so a radius below 1
        // returns null even for a null original.
        if(blurRadius < 1) {
            return null;
        }
        Bitmap inputBitmap = ensureMutableBitmap(original, inPlace);
        // Radius 1 still goes through ensureMutableBitmap, so with inPlace false the caller gets
        // an unblurred copy rather than the original object.
        if(blurRadius == 1) {
            return inputBitmap;
        }
        blurBitmap(inputBitmap, blurRadius);

        return inputBitmap;
    }


    private static Bitmap ensureMutableBitmap(Bitmap original, boolean inPlace) {
        if (original == null) {
            throw new NullPointerException("Blur bitmap original isn't null");
        }
        Bitmap.Config cfg = original.getConfig();
        if(!(cfg == Bitmap.Config.ARGB_8888 || cfg == Bitmap.Config.RGB_565)){
            throw new RuntimeException("Blur bitmap only supported Bitmap.Config.ARGB_8888 and " +
                    "Bitmap.Config.RGB_565.");
        }
        Bitmap result = inPlace?original:original.copy(cfg,true);
        return result;
    }
}
