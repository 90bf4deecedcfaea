/*
 * Converts between dp and pixels using the system display density, converts between Bitmap and
 * BitmapDrawable, and fetches a bitmap over HTTP.
 */
package com.taldelor.sdk.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
	static final float density = Resources.getSystem().getDisplayMetrics().density;
	
	/**
	 * Rounds to the nearest pixel: at density 2.75, 18 dp is 49.5 + 0.5, which gives 50 px.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

	public static int pxToDp(int px) {
		return (int) (px / density + 0.5f);
	}

	/**
	 * Throws ClassCastException for any drawable that is not a BitmapDrawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * A blocking network call. It returns null if the stream does not decode, and it closes the
	 * stream and the connection either way.
	 */
	public static Bitmap downloadBitmap(String webUrl) throws IOException {
		URL url = new URL(webUrl);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setDoInput(true);
		connection.connect();
		InputStream input = connection.getInputStream();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(input);
		} finally {
			input.close();
			connection.disconnect();
		}
		return bitmap;
	}

}
