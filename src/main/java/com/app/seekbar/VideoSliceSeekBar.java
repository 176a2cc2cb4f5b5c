/*
 * Draws a bar over 0..maxValue with two thumbs that bound a slice and, when set, a mark at the
 * playing position. A touch down picks the nearer thumb. Moves and the lift turn x into progress
 * through setLeftProgress or setRightProgress, which clamp against the bar's ends and the other
 * thumb, and notifyChanged then redraws and tells the listener. While the slice is blocked,
 * onTouchEvent declines every touch.
 */
package com.app.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over 0..max with a left and a right thumb that mark a slice of a video, kept at least
 * progressMinDiff apart. While the slice plays, dragging is blocked and a third mark shows the
 * playing position.
 */
public class VideoSliceSeekBar extends View {
	private static final int NONE = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = 2;

	private int maxValue = 100;
	private int progressMinDiff = 0;
	private int leftProgress = 0;
	private int rightProgress = 100;
	private int videoProgress = -1;
	private boolean sliceBlocked = false;
	private int draggedThumb = NONE;
	private SeekBarChangeListener listener;

	private final Paint barPaint = new Paint();
	private final Paint slicePaint = new Paint();
	private final Paint thumbPaint = new Paint();
	private final Paint playingPaint = new Paint();
	private final float thumbRadius;

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(int leftThumb, int rightThumb);
	}

	public VideoSliceSeekBar(Context context) {
		this(context, null);
	}

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = 12 * getResources().getDisplayMetrics().density;
		barPaint.setColor(Color.LTGRAY);
		slicePaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		thumbPaint.setColor(Color.DKGRAY);
		thumbPaint.setAntiAlias(true);
		playingPaint.setColor(Color.RED);
	}

	public void setSeekBarChangeListener(SeekBarChangeListener listener) {
		this.listener = listener;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public void setProgressMinDiff(int progressMinDiff) {
		this.progressMinDiff = progressMinDiff;
	}

	public void setLeftProgress(int progress) {
		// Example: right 80, gap 10 and progress 75 give 70; if right less the gap is negative, 0
		// wins.
		leftProgress = Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
		notifyChanged();
	}

	public void setRightProgress(int progress) {
		// Example: left 20, gap 10 and progress 25 give 30, and 150 with max 100 gives 100. The
		// listener hears each call, even one that changes nothing.
		rightProgress = Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
		notifyChanged();
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public int getRightProgress() {
		return rightProgress;
	}

	/**
	 * While blocked (the slice is playing), touches leave the thumbs where they are.
	 */
	public void setSliceBlocked(boolean sliceBlocked) {
		this.sliceBlocked = sliceBlocked;
		if (sliceBlocked) {
			// Ends any drag, so after unblocking, a move without a new touch down moves nothing.
			draggedThumb = NONE;
		}
	}

	public void videoPlayingProgress(int progress) {
		videoProgress = progress;
		invalidate();
	}

	public void removeVideoStatusThumb() {
		videoProgress = -1;
		invalidate();
	}

	private void notifyChanged() {
		invalidate();
		if (listener != null) {
			listener.SeekBarValueChanged(leftProgress, rightProgress);
		}
	}

	private float barWidth() {
		return getWidth() - 2 * thumbRadius;
	}

	private float toX(int progress) {
		// Example: width 224, radius 12 and max 100 put progress 25 at 12 + 200 * 25 / 100 = 62. A
		// max of 0 puts every value at the left end.
		return thumbRadius + (maxValue == 0 ? 0 : barWidth() * progress / maxValue);
	}

	private int toProgress(float x) {
		// Inverse of toX, clamped and rounded: x 62 gives 50 / 200 = 0.25, so 25. A bar of no
		// width gives 0.
		float fraction = barWidth() <= 0 ? 0 : (x - thumbRadius) / barWidth();
		return Math.round(Math.max(0f, Math.min(1f, fraction)) * maxValue);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (sliceBlocked) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken, if the touch is on it.
			float toLeft = Math.abs(x - toX(leftProgress));
			float toRight = Math.abs(x - toX(rightProgress));
			// Only horizontal distance counts. A down farther than two radii from both thumbs is
			// declined, so the view gets no more events of that gesture.
			if (Math.min(toLeft, toRight) > 2 * thumbRadius) {
				draggedThumb = NONE;
				return false;
			}
			// A tie, as when both thumbs share a value, takes the right thumb.
			draggedThumb = toLeft < toRight ? LEFT : RIGHT;
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (draggedThumb == LEFT) {
				setLeftProgress(toProgress(x));
			} else if (draggedThumb == RIGHT) {
				setRightProgress(toProgress(x));
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				draggedThumb = NONE;
			}
			return true;
		default:
			// A cancel or any other action ends the drag without moving a thumb.
			draggedThumb = NONE;
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float half = thumbRadius / 3;
		canvas.drawRect(thumbRadius, centerY - half, getWidth() - thumbRadius, centerY + half,
				barPaint);
		canvas.drawRect(toX(leftProgress), centerY - half, toX(rightProgress), centerY + half,
				slicePaint);
		canvas.drawCircle(toX(leftProgress), centerY, thumbRadius, thumbPaint);
		canvas.drawCircle(toX(rightProgress), centerY, thumbRadius, thumbPaint);
		if (videoProgress >= 0) {
			float x = toX(videoProgress);
			// The mark is 4 px wide and full height, and it is drawn last so it lies over the
			// thumbs.
			canvas.drawRect(x - 2, 0, x + 2, getHeight(), playingPaint);
		}
	}
}
