/*
 * Stand-in for the WaveView widget (com.john.waveview), which no registry here serves: a view that
 * draws a wave over its background, its level set by setProgress from 0 (bottom) to 100 (top).
 */
package com.john.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
	private int progress;
	private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path wavePath = new Path();

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		wavePaint.setColor(Color.argb(0x80, 0xFF, 0xFF, 0xFF));
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float level = height - height * progress / 100f;
		float amplitude = height / 20f;
		wavePath.reset();
		wavePath.moveTo(0, height);
		for (int x = 0; x <= width; x += 4) {
			wavePath.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width));
		}
		wavePath.lineTo(width, height);
		wavePath.close();
		canvas.drawPath(wavePath, wavePaint);
	}
}
