/*
 * Full-screen image viewer that takes a file path or a raw resource id from its starting intent.
 * It decodes the image to fit the screen and passes it to a DragImageView along with the usable
 * screen size. The path wins when both are given. finish() is called when neither is given or when
 * decoding returns null.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.DragImageView;

/** 自定义全屏Activity */
public class ZoomActivity extends BaseActivity{

    private DragImageView imageView;
    private int resourceId;
    private String imagePath;

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_RES_ID = "resId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoom);
        Intent intent = getIntent();

        // 图片可以来自文件路径，也可以来自资源id
        imagePath = intent.getStringExtra(EXTRA_PATH);
        // -1 marks "no resource id" and is checked just below.
        resourceId = intent.getIntExtra(EXTRA_RES_ID, -1);

        if (TextUtils.isEmpty(imagePath)
                && (resourceId == -1)) {
            finish();
        }

        imageView = (DragImageView) findViewById(R.id.dragImageView);
        int w = UiStyleUtils.getScreenWidth(this);
        int h = UiStyleUtils.getScreenHeight(this);
        Bitmap bitmap;
        // A non-empty path takes precedence over the resource id.
        if (!TextUtils.isEmpty(imagePath)){
            // 从文件加载图片
            bitmap = UiStyleUtils.loadFileBitmapFitScreen(imagePath, this, w, h);
        } else {
            bitmap = UiStyleUtils.decodeRawResourceScaled(this, resourceId, w, h);
        }

        if (bitmap == null){
            ZoomActivity.this.finish();
        }

        imageView.setImageBitmap(bitmap);
        imageView.setmActivity(this);

        int statusBarHeight = UiStyleUtils.getStatusBarHeight(this);
        // The height given to the view is the screen height minus the status bar height.
        imageView.setScreen_H(h - statusBarHeight);
        imageView.setScreen_W(w);
    }
}
