/*
 * Loads the image named by the path extra and lets the user pick a region in CropImageView at a
 * chosen aspect ratio. On OK the crop is scaled to the requested output size, saved as a PNG at
 * the save path, and that path is returned with RESULT_OK. If the path is empty or the bitmap
 * fails to load, onCreate returns before the buttons get listeners. Cancel finishes without
 * setting a result, so the caller receives RESULT_CANCELED.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.cropper.CropImageView;

/**
 * A screen that offers cropping of chosen images.
 */
public class CropActivity extends Activity {

    //Required extras
    public static final String PATH_EXTRA = "path";
    public static final String SAVE_PATH_EXTRA = "savePath";

    //Optional extras for configurations on the cropping
    public static final String ASPECT_RATIO_X_EXTRA = "aspectRatioX";
    public static final String ASPECT_RATIO_Y_EXTRA = "aspectRatioY";
    public static final String WIDTH_EXTRA = "width";
    /**
     * The output width and height both default to 300 pixels.
     */
    public static final String HEIGHT_EXTRA = "height";

    private int outputWidth;
    private int outputHeight;
    private String savePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        // Initialize components of the app
        final CropImageView cropImageView = 
        		(CropImageView) findViewById(R.id.cropImageView);
        Intent intent = getIntent();

        // Img
        String path = getIntent().getStringExtra(PATH_EXTRA);
        if(TextUtils.isEmpty(path)){
        	return;
        }
        Bitmap bitmap = UiStyleUtils.loadFileBitmapForRows(path, this, 1);
        if(bitmap == null){
        	return;
        }
        cropImageView.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropImageView.getLayoutParams();
        layoutParams.width = UiStyleUtils.getScreenWidth(this);
        // Keeps the bitmap's proportions at full screen width. For example, a 1080-pixel screen
        // and a 2000x1500 bitmap give a height of 1080/2000*1500 = 810.
        layoutParams.height = (int) (layoutParams.width * 1.0f / bitmap.getWidth() * bitmap.getHeight());
         

        // The aspect ratio defaults to 1:1 when either extra is absent.
        cropImageView.setAspectRatio(intent.getIntExtra(ASPECT_RATIO_X_EXTRA, 1), intent
                .getIntExtra(ASPECT_RATIO_Y_EXTRA, 1));
        outputWidth = intent.getIntExtra(WIDTH_EXTRA, 300);
        outputHeight = intent.getIntExtra(HEIGHT_EXTRA, 300);
        savePath = intent.getStringExtra(SAVE_PATH_EXTRA);

        // Set up the ok and cancel buttons
        final Button okBtn = (Button) findViewById(R.id.btn_ok);
        final Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap croppedFileBitmap = cropImageView.getCroppedImage();
                int croppedWidth = croppedFileBitmap.getWidth();
                // The scale comes from width alone and is applied to both axes. For example, a
                // 600x600 crop with a 300x300 output gives a scale of 0.5. If the crop's
                // proportions differ from the output's, the drawing is clipped or leaves
                // transparent area.
                float scale = outputWidth * 1.0f / croppedWidth;
                if(scale != 1.0f){
                	Bitmap newBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            		Canvas canvas = new Canvas(newBitmap);
            		canvas.scale(scale, scale);
            		
            		Paint paint = new Paint();
            		// Bitmap filtering smooths the image while it is scaled.
            		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            		canvas.drawBitmap(croppedFileBitmap, 0, 0, paint);
            		croppedFileBitmap = newBitmap;
                }
                UiStyleUtils.saveBitmapAsPng(croppedFileBitmap, savePath);
                //返回
                Intent intent = getIntent();
                intent.putExtra(PATH_EXTRA, savePath);
                setResult(RESULT_OK, intent);
                CropActivity.this.finish();
            }
        });
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
}
