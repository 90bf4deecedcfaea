/*
 * makeThumbnail shrinks a decoded image step by step and JPEG-compresses it until it fits
 * THUMBNAIL_BYTES. toRoundCorner draws a bitmap into a rounded square the size of a frame bitmap,
 * then lays the frame over it.
 */
package com.taldelor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

/**
 * Thumbnails are JPEG, scaled down and recompressed until they fit the 3800 bytes a message
 * carries.
 */
public final class ImageUtils {

	public static final int THUMBNAIL_BYTES = 3800;
	private static final int THUMBNAIL_SIZE = 80;

	public static byte[] makeThumbnail(byte[] data) {
		if (data == null) {
			// Null input or bytes that do not decode as an image give null.
			return null;
		}
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (image == null) {
			return null;
		}
		byte[] result = null;
		// Tries longest sides of 80, 40, 20, 10, 5 and 2 pixels, each at quality 80, 60, 40 and
		// 20, and returns the first result of at most 3800 bytes. If none fits, the last try (2
		// pixels, quality 20) is returned anyway.
		for (int size = THUMBNAIL_SIZE; size > 1; size /= 2) {
			// Shrinks only: a 640×480 image at size 80 gets scale 0.125 and becomes 80×60, while a
			// 50×30 image keeps scale 1.
			float scale = Math.min(1f, (float) size / Math.max(image.getWidth(), image.getHeight()));
			// Math.max keeps each side at least one pixel, e.g. for a very thin image.
			Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)),
					Math.max(1, (int) (image.getHeight() * scale)), true);
			for (int quality = 80; quality > 0; quality -= 20) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				small.compress(Bitmap.CompressFormat.JPEG, quality, out);
				result = out.toByteArray();
				if (result.length <= THUMBNAIL_BYTES) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Draws the bitmap clipped to a rounded square of the frame's size, with the frame on top.
	 */
	public static Bitmap toRoundCorner(Context context, Bitmap bitmap, Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		RectF rect = new RectF(0, 0, width, height);
		if (bitmap != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Corner radius is an eighth of each side, e.g. 8 px on a 64 px frame. SRC_IN then
			// keeps the bitmap only where this rounded rect was drawn.
			canvas.drawRoundRect(rect, width / 8f, height / 8f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, null, rect, paint);
		}
		// The frame is drawn last at its own size, on top; with a null bitmap it is all that
		// shows.
		canvas.drawBitmap(frame, 0, 0, null);
		return output;
	}
}
