/*
 * Shows one image in a header area as wide as the screen that can be zoomed and resized. The image
 * sits in a child ImageView drawn through a matrix. initImage, setBitmap and setDrawble stretch it
 * to the screen width and to a height derived from the font-size preference, and store that matrix
 * in baseMatrix. scaleImage always restarts from baseMatrix, so zoom values do not compound, while
 * setHeight folds a vertical rescale into baseMatrix so later zooms start from the new height.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class CustomImageView extends RelativeLayout {
    private float imageHeight;
    private float imageWidth;
    private Drawable drawable;
    private ImageView imageView;
    private int drawableResId;
    private int screenWidth = 0;
    private Context context;
    private Matrix imageMatrix;
    private Matrix baseMatrix;
    private AttributeSet attrs;


    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        baseMatrix = new Matrix();
        this.context = context;
        this.attrs = attrs;
        initImage();
    }

    private void initImage() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // Only index 0 of the DragScaleImageView styleable is read, as the image resource; 0 means
        // none was set.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DragScaleImageView);
        drawableResId = attributes.getResourceId(0, 0);
        attributes.recycle();
        Bitmap bitmapHead = null;

        if (drawableResId != 0) {
            bitmapHead = BitmapFactory.decodeResource(getResources(), drawableResId);
            // Width is stretched to the screen, e.g. a 540 px wide bitmap on a 1080 px screen gets
            // scaleW 2.0.
            float scaleW = (float) screenWidth / bitmapHead.getWidth();
            float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
            if (fontSize > 1.05f) {
                fontSize = 1.05f;
            }
            // 高度随字号系数缩放，字号系数最大按 1.05 计算
            imageHeight = PullToRefreshBase.headerOffset + UiStyleUtils.dpToPixel(context, 27 + 207 * fontSize);
            // Factor 1.0 gives 234 dp plus PullToRefreshBase.headerOffset, and the 1.05 cap gives about 244
            // dp. Width and height are scaled separately, so the bitmap's aspect ratio is not
            // kept.
            float scaleH = imageHeight / bitmapHead.getHeight();

            imageMatrix.postScale(scaleW, scaleH, 0, 0);
            imageWidth = screenWidth;
        } else {
            // Without a resource the area is a square as wide as the screen, and the ImageView
            // gets a null bitmap.
            imageHeight = screenWidth;
            imageWidth = screenWidth;
        }
        //创建ImageView对象
        imageView = new ImageView(context);
        //设置图片和矩阵
        imageView.setImageBitmap(bitmapHead);
        imageView.setImageMatrix(imageMatrix);
        // baseMatrix keeps the fitted matrix that scaleImage restarts from.
        baseMatrix.set(imageMatrix);
        //创建父视图的LayoutParams
        LayoutParams relativeLayoutParams = new LayoutParams(
                (int) imageWidth, (int) imageHeight);
        //设置ImageView的LayoutParams和ScaleType
        imageView.setLayoutParams(relativeLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        //将该视图添加到当前视图中
        addView(imageView, 0);
    }


    public void scaleImage(float scale) {

        // Resetting to baseMatrix makes the scale absolute: calling scaleImage(1.2) twice gives
        // 1.2, not 1.44.
        imageMatrix.set(baseMatrix);

        // The view grows from its top-left corner while the image grows about its top center. With
        // width 1080 and scale 1.2, the view is 1296 wide and the image spans x -108 to 1188.
        LayoutParams relativeLayoutParams = new LayoutParams(
                (int) (imageWidth * scale), (int) (imageHeight * scale));
        imageView.setLayoutParams(relativeLayoutParams);

        //使图片缩放的中心与水平中心一致
        imageMatrix.postScale(scale, scale, imageWidth / 2.0f, 0);
        imageView.setImageMatrix(imageMatrix);
    }

    public void setScale(float scale) {
        scaleImage(scale);
    }

    public void setBitmap(Bitmap bitmapHead) {
        // The current ImageView is always removed here and re-added at index 0 at the end.
        removeView(imageView);
        drawable = new BitmapDrawable(getContext().getResources(), bitmapHead);
        int tpmW = bitmapHead.getWidth();
        int tmpH = bitmapHead.getHeight();
        // A bitmap that already matches the current size reuses the old ImageView and its matrix.
        // Any other size gets a new ImageView, and setScale replaces the old matrix instead of
        // adding to it; imageWidth is not changed here.
        if (tpmW == imageWidth && tmpH == imageHeight) {
            imageView.setImageBitmap(bitmapHead);
        } else {
            float scaleW = (float) screenWidth / tpmW;
            float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
            if (fontSize > 1.05f){
                fontSize = 1.05f;
            }
            // 高度随字号系数缩放，字号系数最大按 1.05 计算
            imageHeight = PullToRefreshBase.headerOffset + UiStyleUtils.dpToPixel(context, 27 + 207 * fontSize);
            float scaleH = imageHeight / tmpH;

            imageMatrix.setScale(scaleW, scaleH, 0, 0);
            //创建ImageView对象
            imageView = new ImageView(context);
            //设置图片和矩阵
            imageView.setImageBitmap(bitmapHead);
            imageView.setImageMatrix(imageMatrix);
            baseMatrix.set(imageMatrix);
            //创建父视图的LayoutParams
            LayoutParams relativeLayoutParams = new LayoutParams(
                    (int) imageWidth, (int) imageHeight);
            //设置ImageView的LayoutParams和ScaleType
            imageView.setLayoutParams(relativeLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }


        //将该视图添加到当前视图中
        addView(imageView, 0);
    }

    public void setDrawble(Drawable drawable) {
        removeView(imageView);
        this.drawable = drawable;
        // Same flow as setBitmap, but sized by the drawable's intrinsic dimensions.
        int tpmW = drawable.getIntrinsicWidth();
        int tmpH = drawable.getIntrinsicHeight();
        if (tpmW == imageWidth && tmpH == imageHeight) {
            imageView.setImageDrawable(drawable);
        } else {
            float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
            if (fontSize > 1.05f){
                fontSize = 1.05f;
            }
            // 高度随字号系数缩放，字号系数最大按 1.05 计算
            imageHeight = PullToRefreshBase.headerOffset + UiStyleUtils.dpToPixel(context, 27 + 207 * fontSize);
            float scaleH = imageHeight / (float) tmpH;
            float scaleW = screenWidth / (float) tpmW;

            imageMatrix.setScale(scaleW, scaleH, 0, 0);
            // Width and height are derived back from the scales, so they equal the screen width
            // and the computed height up to float rounding.
            imageHeight = tmpH * scaleH;
            imageWidth = tpmW * scaleW;
            //创建ImageView对象
            imageView = new ImageView(context);
            //设置图片和矩阵
            imageView.setImageDrawable(drawable);
            imageView.setImageMatrix(imageMatrix);
            baseMatrix.set(imageMatrix);
            //创建父视图的LayoutParams
            LayoutParams relativeLayoutParams = new LayoutParams(
                    (int) imageWidth, (int) imageHeight);
            //设置ImageView的LayoutParams和ScaleType
            imageView.setLayoutParams(relativeLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }


        //将该视图添加到当前视图中
        addView(imageView, 0);
    }

    public void setHeight(float height) {
        // Example: an image 700 px high set to 350 gives scale 0.5. Unlike scaleImage, this
        // post-scales the current matrix and saves it as the new base, so the change persists
        // across later zooms.
        float scale = height / imageHeight;
        imageHeight = height;
        LayoutParams relativeLayoutParams = new LayoutParams(
                (int) imageWidth, (int) imageHeight);
        imageView.setLayoutParams(relativeLayoutParams);
        imageMatrix.postScale(1, scale, 0, 0);
        baseMatrix.set(imageMatrix);
        imageView.setImageMatrix(imageMatrix);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public interface ImageCallback {
        void onImageClick();
    }

    public interface TouchEventListener {
        void onTouchEvent(MotionEvent event);
    }
}
