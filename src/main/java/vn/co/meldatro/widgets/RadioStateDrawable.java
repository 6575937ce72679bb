/*
 * Draws a tab face: a bitmap centred in a width × height box, with its label centred horizontally
 * near the bottom edge. Size and scale come from public static fields shared by all instances,
 * which ScrollableTab.commit sets. The intrinsic size reports the same statics.
 */
package vn.co.meldatro.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class RadioStateDrawable extends Drawable {

	private static final float DEFAULT_TITLE_SIZE = 11;
	private static final float DEFAULT_BOTTOM_MARGIN = 7;
	private Bitmap bitmap;
	private Bitmap highlightBitmap;
	private Shader shader;
	private Shader textShader;
	private String label;
	private boolean highlight;
	/**
	 * The statics are read both at draw time and for the intrinsic size, so changing them affects
	 * every instance.
	 */
	public static int width;
	public static int height;
	public static int screen_width;
	public static float scale;

	Context context;

	public RadioStateDrawable(Context ctx, int image, String txt) {
		context = ctx;

		label = txt;

		bitmap = BitmapFactory.decodeResource(context.getResources(), image);
	}

	@Override
	public void draw(Canvas canvas) {
		// clear canvas
		canvas.drawColor(Color.TRANSPARENT);

		// bitmap position
		float bitmap_x;
		float bitmap_y;

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);

		// set bitmap
		
		p.setTextSize(DEFAULT_TITLE_SIZE * scale);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextAlign(Align.CENTER);
		p.setAntiAlias(true);
		// Example: with width 144, height 110 and a 60×60 bitmap, the image sits at (42, 25). At
		// scale 2 the text is 22 px and its baseline is at 110 − 14 = 96.
		bitmap_x = (width - bitmap.getWidth()) / 2.0f;
		bitmap_y = (height - bitmap.getHeight()) / 2.0f;
		canvas.drawBitmap(bitmap, bitmap_x, bitmap_y, p);
		
		// set text
		canvas.drawText(label, width / 2.0f,  (float) height -DEFAULT_BOTTOM_MARGIN * scale, p);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return getWidth();
	}

	@Override
	public void setAlpha(int alpha) {
		// do nothing
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// do nothing
	}
}
