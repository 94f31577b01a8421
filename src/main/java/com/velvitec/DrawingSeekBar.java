/*
 * A vertical level control. Touching moves a thumb bitmap to the touch's y coordinate and converts
 * that y into a sound level, which is committed to the "settings" preferences. Releasing the touch
 * also broadcasts "loadSettings", which NoiseMeasureService listens for. setProgress sets where
 * the gray fill starts, and onDraw takes the measured size on each draw.
 */
package com.velvitec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class DrawingSeekBar extends View {
	Bitmap thumb;
	Float max;
	Context context;
	Integer progress = 0;
	Integer thumbPosition = 0;
	int width;
	int height;
	Float from;
	Integer positionY;
	Integer positionX;

	/**
	 * The height passed in places the thumb before the first draw; onDraw later replaces it with
	 * the measured height.
	 */
	public DrawingSeekBar(Context context, Float from, Float max,
			Integer height) {
		super(context);
		this.context = context;
		this.max = max;
		this.height = height;
		thumbPosition = thumbPositionFor(from);
		Log.v("thumb Position", thumbPosition + "");
		thumb = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.thumb);
		this.invalidate();
	}

	public void setProgress(Integer progress) {

		// With progress 25, max 100 and height 200: 25 / 100 × 200 = 50, so the fill starts at y
		// 150 and runs to the bottom. Zero or negative progress leaves the fill empty at y =
		// height.
		Float progressPos = 0f;
		if (progress > 0)
			progressPos = progress / max;
		progressPos = progressPos * height;
		this.progress = (int) (height - progressPos);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();

		height = this.getHeight();
		width = this.getWidth();
		p.setColor(Color.WHITE);
		RectF out = new RectF();
		RectF in = new RectF();
		// The white outline spans the measured height, as the gray bar does.
		out.set(5, 0, width - 5, height);
		canvas.drawRoundRect(out, 10, 10, p);

		p.setColor(Color.GRAY);
		in.set(5, progress, 35, height);
		canvas.drawRoundRect(in, 10, 10, p);

		canvas.drawBitmap(thumb, 0, thumbPosition, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only down and up move the thumb; move events are ignored. Returning true claims the
		// gesture, which is needed for the up event to arrive.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {

			positionX = (int) event.getX();
			positionY = (int) event.getY();
			thumbPosition = positionY;
			storeSoundLevel();
			this.invalidate();
		}
			break;

		case MotionEvent.ACTION_UP: {

			positionX = (int) event.getX();
			positionY = (int) event.getY();
			thumbPosition = positionY;
			storeSoundLevel();
			Intent updateIntent = new Intent("loadSettings");
			context.sendBroadcast(updateIntent);
			this.invalidate();
		}
			break;
		}
		return true;
	}

	public void setFromTo(Float from, Float max) {
		this.max = max;
		this.from = from / this.max * height;
	}

	public void storeSoundLevel() {
		Float level = soundLevelAt(thumbPosition);
		SharedPreferences pref = context.getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("sound_level", level);
		editor.commit();

	}

	/**
	 * Inverse of thumbPositionFor, with y flipped so the bottom is 0. With height 200, max 10000
	 * and y 50: 150 × 10000 / 200 = 7500, truncated and divided by 100 gives 75.
	 */
	private Float soundLevelAt(Integer position) {
		position = height - position;
		Float temp = position * max;
		temp = temp / height;
		// truncated to whole units before the integer division by 100
		temp = Float.valueOf((int) temp.floatValue() / 100);
		return temp;
	}

	/**
	 * With from 75, max 10000 and height 200: 75 × 10000 / 10000 × 200 / 100 = 150, truncated,
	 * then flipped to y 50.
	 */
	private Integer thumbPositionFor(Float from) {
		Float position = from * 10000 / max * height / 100f;
		position = Float.valueOf(position.intValue());
		return (int) (height - position);

	}
}
