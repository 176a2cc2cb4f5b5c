/*
 * Keeps three pieces of state in step: scale and imageRect, which describe where FIT_CENTER draws
 * the bitmap, and frame, the crop rectangle in the same view coordinates. layoutFrame recomputes
 * the first two on each new bitmap or size. A touch down lets hitTest choose a corner, the inside
 * or nothing; each later move and the lift pass their offset to drag, which keeps the frame inside
 * imageRect and at least two handle sizes across. getCroppedBitmap divides the frame's offsets by
 * scale to reach bitmap pixels, and onDraw shades whatever lies outside the frame.
 */
package com.mivolor.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows its bitmap fitted to the view with a crop frame over it. Dragging a corner resizes the
 * frame, dragging inside moves it; the frame stays within the image. getCroppedBitmap gives the
 * framed part and leaves the frame, in the bitmap's pixels, in CroppedWidth, CroppedHeight, CropX
 * and CropY.
 */
public class CropImageView extends ImageView {

	public enum CropMode {
		RATIO_FREE
	}

	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int LEFT_TOP = 2;
	private static final int RIGHT_TOP = 3;
	private static final int LEFT_BOTTOM = 4;
	private static final int RIGHT_BOTTOM = 5;

	/**
	 * Set only by getCroppedBitmap, and 0 until its first call.
	 */
	public int CroppedWidth, CroppedHeight, CropX, CropY;

	private CropMode cropMode = CropMode.RATIO_FREE;
	private Bitmap bitmap;
	/** The image as drawn, and the frame over it, in view coordinates. */
	private final RectF imageRect = new RectF();
	private final RectF frame = new RectF();
	/**
	 * View pixels per bitmap pixel; it stays 1 until layoutFrame runs with a bitmap.
	 */
	private float scale = 1f;
	private int touchMode = NONE;
	/**
	 * The previous touch point, so drag gets the offset since the last event, not since the down.
	 */
	private float lastX, lastY;
	private final float handleSize;

	private final Paint framePaint = new Paint();
	private final Paint shadePaint = new Paint();

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		// 24 dp: the reach of a corner grab, and half of the frame's least side.
		handleSize = 24 * getResources().getDisplayMetrics().density;
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		shadePaint.setColor(Color.argb(0x99, 0, 0, 0));
	}

	public void setCropMode(CropMode mode) {
		cropMode = mode;
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		// A new bitmap resets the frame to the whole image.
		layoutFrame();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutFrame();
	}

	/**
	 * Fits the bitmap in the view as FIT_CENTER draws it, and frames the whole image.
	 */
	private void layoutFrame() {
		if (bitmap == null) {
			return;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Example: an 800x600 bitmap in a 400x400 view gives min(0.5, 0.67) = 0.5, so the image
		// spans 400x300, from y 50 to 350.
		scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh);
		float left = (getWidth() - bw * scale) / 2;
		float top = (getHeight() - bh * scale) / 2;
		imageRect.set(left, top, left + bw * scale, top + bh * scale);
		frame.set(imageRect);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchMode = hitTest(x, y);
			lastX = x;
			lastY = y;
			// A down that hits neither the frame nor a corner is declined, and the view gets no
			// more events of that gesture.
			return touchMode != NONE;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			drag(x - lastX, y - lastY);
			lastX = x;
			lastY = y;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				touchMode = NONE;
			}
			return true;
		default:
			touchMode = NONE;
			return true;
		}
	}

	private int hitTest(float x, float y) {
		boolean nearLeft = Math.abs(x - frame.left) <= handleSize;
		boolean nearRight = Math.abs(x - frame.right) <= handleSize;
		boolean nearTop = Math.abs(y - frame.top) <= handleSize;
		boolean nearBottom = Math.abs(y - frame.bottom) <= handleSize;
		// Corners win over the inside. When a small frame puts a touch near both sides, left wins
		// over right and top over bottom.
		if (nearLeft && nearTop) {
			return LEFT_TOP;
		} else if (nearRight && nearTop) {
			return RIGHT_TOP;
		} else if (nearLeft && nearBottom) {
			return LEFT_BOTTOM;
		} else if (nearRight && nearBottom) {
			return RIGHT_BOTTOM;
		} else if (frame.contains(x, y)) {
			return MOVE;
		}
		return NONE;
	}

	private void drag(float dx, float dy) {
		float min = 2 * handleSize;
		switch (touchMode) {
		case MOVE:
			// The offset is cut so the whole frame stops at the image edge without shrinking:
			// frame left 100, image left 0 and dx -500 give -100.
			dx = Math.max(imageRect.left - frame.left, Math.min(dx, imageRect.right - frame.right));
			dy = Math.max(imageRect.top - frame.top, Math.min(dy, imageRect.bottom - frame.bottom));
			frame.offset(dx, dy);
			break;
		case LEFT_TOP:
			// Each moved edge stays between the image edge and the opposite edge less min; if both
			// bounds clash, the lower bound wins.
			frame.left = clamp(frame.left + dx, imageRect.left, frame.right - min);
			frame.top = clamp(frame.top + dy, imageRect.top, frame.bottom - min);
			break;
		case RIGHT_TOP:
			frame.right = clamp(frame.right + dx, frame.left + min, imageRect.right);
			frame.top = clamp(frame.top + dy, imageRect.top, frame.bottom - min);
			break;
		case LEFT_BOTTOM:
			frame.left = clamp(frame.left + dx, imageRect.left, frame.right - min);
			frame.bottom = clamp(frame.bottom + dy, frame.top + min, imageRect.bottom);
			break;
		case RIGHT_BOTTOM:
			frame.right = clamp(frame.right + dx, frame.left + min, imageRect.right);
			frame.bottom = clamp(frame.bottom + dy, frame.top + min, imageRect.bottom);
			break;
		default:
			return;
		}
		invalidate();
	}

	private static float clamp(float value, float low, float high) {
		return Math.max(low, Math.min(value, high));
	}

	/**
	 * The framed part of the bitmap. Its place and size in the bitmap's pixels are left in
	 * CropX, CropY, CroppedWidth and CroppedHeight.
	 */
	public Bitmap getCroppedBitmap() {
		// Example: frame (100,100)-(400,350) over image (0,50)-(400,350) at scale 0.5 gives 200,
		// 100, 600 and 500. The min with the bitmap's size keeps rounding from reaching past its
		// edge. A bitmap must have been set.
		CropX = Math.max(0, Math.round((frame.left - imageRect.left) / scale));
		CropY = Math.max(0, Math.round((frame.top - imageRect.top) / scale));
		CroppedWidth = Math.min(bitmap.getWidth() - CropX, Math.round(frame.width() / scale));
		CroppedHeight = Math.min(bitmap.getHeight() - CropY, Math.round(frame.height() / scale));
		return Bitmap.createBitmap(bitmap, CropX, CropY, CroppedWidth, CroppedHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		// The top and bottom bands span the image's width and the side strips only the frame's
		// height, so the four shaded areas never overlap.
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
		canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
		canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
		canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
		canvas.drawRect(frame, framePaint);
	}
}
