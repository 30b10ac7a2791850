/*
 * A button that paints a rounded bar over itself from the left edge, as wide as its progress
 * fraction, and animates changes over 200 ms. setProgress starts a Scroller working in hundredths
 * and posts a tick to ProgressHandler. Every 50 ms the handler copies the scroller position into
 * progress and redraws, and when the scroll ends it snaps to the exact target.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

public class BackupProgress extends Button {
	private RectF rect;
	private Paint paint;
	/**
	 * Drawn fraction of the width, from 0 to 1; targetProgress is where the current animation
	 * ends.
	 */
	private float progress = 0f;
	private float targetProgress = 0.5f;
	private float radius = 10f;
	private Scroller scroller;
	private ProgressHandler progressHandler;

	/**
	 * 静态内部类，通过弱引用持有视图
	 */
	private static class ProgressHandler extends Handler {

		private static final int MSG_UPDATE = 0;
		/**
		 * Held weakly so that a pending delayed tick does not keep the view alive; ticks stop once
		 * the view is collected.
		 */
		private WeakReference<BackupProgress> progressRef;

		private ProgressHandler(BackupProgress progress) {
			this.progressRef = new WeakReference<BackupProgress>(progress);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BackupProgress progress = progressRef.get();
			if (progress == null) {
				return;
			}
			switch (msg.what) {
				case MSG_UPDATE:
					if (progress.scroller.computeScrollOffset()) {
						progress.invalidate();
						progress.progress = progress.scroller.getCurrX() / 100f;
						progress.progressHandler.sendEmptyMessageDelayed(MSG_UPDATE, 50);
					} else {
						// The scroller works in whole hundredths, so the exact target replaces the
						// truncated position at the end, e.g. 0.555 rather than 0.55.
						progress.progress = progress.targetProgress;
						progress.invalidate();
					}
					break;
			}
		}
	}

	public BackupProgress(Context ctx, AttributeSet attr) {
		super(ctx, attr);
		init(ctx);

	}

	private void init(Context ctx) {
		paint = new Paint();
		paint.setColor(0x11000000);
		paint.setAntiAlias(true);
		rect = new RectF(0, 0, 0, 0);
		scroller = new Scroller(ctx);
		progressHandler = new ProgressHandler(this);
	}

	public void setRadiusAndColor(float r, int color) {
		paint.setColor(color);
		radius = r;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		rect.right = width * progress;
		rect.bottom = height;
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	public void setProgress(float prog) {
		if (prog < 0) prog = 0f;
		if (prog > 1) prog = 1f;
		// A running animation is aborted and restarted from the currently drawn value; e.g. going
		// from 0.2 to 0.7 scrolls x from 20 by 50.
		if(scroller.isFinished()){
			scroller.startScroll((int)(progress * 100), 0, (int) (prog * 100 - progress * 100), 0, 200);
		}else{
			scroller.abortAnimation();
			scroller.startScroll((int) (progress * 100), 0, (int) (prog * 100 - progress * 100), 0, 200);
		}
		targetProgress = prog;
		// Clearing queued ticks first keeps only one 50 ms tick chain running.
		progressHandler.removeMessages(ProgressHandler.MSG_UPDATE);
		progressHandler.sendEmptyMessage(ProgressHandler.MSG_UPDATE);
	}
}
