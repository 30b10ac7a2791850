/*
 * Holds fixed image name strings and a callback interface with one method for a ready bitmap,
 * given with its name and URL, and one for a ready file path.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;

/**图片名集合，方便管理*/
public class ShareImageKeys {
	public static final String shareDefaultImageName="share_default_image";
	public static final String recommendDefaultImageName="recommend_default_image";
	public static final String shareThirdImageName="share_third_image";
	public static interface ShareImageCallback{
		
		void  onBitmapReady(Bitmap bitmap,String imageName,String iamgeUrl);
		void onPathReady(String imagePath);
	}

}
