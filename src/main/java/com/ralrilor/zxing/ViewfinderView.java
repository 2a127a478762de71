/*
 * Draws the scanner overlay on each frame: a translucent mask around the framing rectangle from
 * CameraManager, a border, a green line that moves down the frame, and dots for candidate points
 * from the decoder. The decode thread adds points through the synchronized addPossibleResultPoint.
 * onDraw swaps the list out under the same lock, so each batch is drawn once. Each onDraw posts
 * another redraw of the frame area 30 ms later, which keeps the line moving.
 */
package com.ralrilor.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描框: dims the preview outside the framing rectangle, draws its frame, a moving scan line and
 * the points the decoder has found.
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 30L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xffffffff;
	private static final int LINE_COLOR = 0xff00cc00;
	private static final int POINT_COLOR = 0xc0ffff00;
	private static final int LINE_STEP = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private int lineOffset;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth();
		int height = getHeight();

		paint.setColor(MASK_COLOR);
		// The four bands cover the top, the left and right sides between frame.top and
		// frame.bottom, and the bottom, so only the frame's inside stays undimmed.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// Two dp in pixels, truncated; at density 1.5 this gives 3 px.
		int border = (int) (2 * density);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + border, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + border, frame.bottom, paint);
		canvas.drawRect(frame.right - border, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - border, frame.right, frame.bottom, paint);

		// The offset wraps at the frame height. With density 2 (10 px a step) and a 500 px frame
		// it runs 10, 20, …, 490, 0.
		lineOffset = (lineOffset + (int) (LINE_STEP * density)) % frame.height();
		paint.setColor(LINE_COLOR);
		canvas.drawRect(frame.left + border, frame.top + lineOffset, frame.right - border, frame.top + lineOffset + border, paint);

		List<ResultPoint> points;
		// The list is replaced rather than cleared, so points added during drawing go into the new
		// list and are not lost.
		synchronized (this) {
			points = possibleResultPoints;
			possibleResultPoints = new ArrayList<ResultPoint>();
		}
		if (!points.isEmpty()) {
			// The points lie in the framing area of the landscape preview frame, which a portrait
			// screen shows turned by 90 degrees.
			Rect preview = CameraManager.get().getFramingRectInPreview();
			paint.setColor(POINT_COLOR);
			for (ResultPoint point : points) {
				float x, y;
				// In portrait the preview's y runs along the screen's x from the right edge. With
				// a 400x300 preview area and a 300x400 frame, point (100, 60) lands at right-60,
				// top+100.
				if (width < height) {
					x = frame.right - point.getY() * frame.width() / preview.height();
					y = frame.top + point.getX() * frame.height() / preview.width();
				} else {
					x = frame.left + point.getX() * frame.width() / preview.width();
					y = frame.top + point.getY() * frame.height() / preview.height();
				}
				canvas.drawCircle(x, y, 3 * density, paint);
			}
		}

		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		invalidate();
	}

	/** Called on the decode thread. */
	public synchronized void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}
}
