package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * Overlay for an ad. It adds a detail label only for one distribution channel, and it decides
 * which touches it swallows.
 */
public class AdMaskView extends RelativeLayout {

	TextView label;

	public AdMaskView(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		label = new TextView(ctx);
		label.setText("查看详情");
		label.setClickable(false);
		label.setTextColor(Color.WHITE);
		label.setBackground(ContextCompat.getDrawable(ctx, R.drawable.bg_tv_ad_detail));
		label.setPadding(UiStyleUtils.dpToPixel(ctx,15),UiStyleUtils.dpToPixel(ctx,5), UiStyleUtils.dpToPixel(ctx,15), UiStyleUtils.dpToPixel(ctx,5));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = UiStyleUtils.dpToPixel(ctx,10);
		params.topMargin = UiStyleUtils.dpToPixel(ctx,10);
		// Only this channel gets the label. For any other channel the view has no children.
		if(MyApplication.getInstance().getChannel().equals("小米")) addView(label,params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// super is never called, so the label itself never receives touches. Inside the label's
		// hit rect the touch is left unconsumed so it reaches what lies beneath, and anywhere
		// else this view swallows it. Other channels never consume.
		if(MyApplication.getInstance().getChannel().equals("小米")){
			Rect rect = new Rect();
			label.getHitRect(rect);
			if(rect.contains((int)event.getX(),(int)event.getY())) {
				return false;
			}else {
				return true;
			}
		}else{
			return false;
		}
	}
}
