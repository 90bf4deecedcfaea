package com.taldelor.sdk.ui.view.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.taldelor.Taldelor;
import com.taldelor.TaldelorProgressListener;
import com.taldelor.sdk.SdkManager;
import com.taldelor.sdk.download.CacheStore;
import com.taldelor.utils.ImageUtils;
import com.taldelor.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Shows a default image, a bitmap in a frame, or the image at a user's icon URL, which is loaded
 * off the main thread through the signed-in user's API and kept in CacheStore.
 */
public class AsycImageView extends ImageView {

	// the URL this view waits for; a result for another URL is dropped
	private String url;

	public AsycImageView(Context context) {
		super(context);
	}

	public AsycImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImage(int resId) {
		url = null;
		setImageResource(resId);
	}

	public void setImageBitmap(Bitmap bitmap, int frameResId) {
		Bitmap frame = BitmapFactory.decodeResource(getResources(), frameResId);
		setImageBitmap(ImageUtils.toRoundCorner(getContext(), bitmap, frame));
	}

	/**
	 * Loads the image at the URL and shows it in the frame; an empty URL leaves the view as it is.
	 */
	public void setImageBitmap(final String imageUrl, final int frameResId) {
		// An empty URL returns before url is set, so a load still in flight for an earlier URL can
		// still show its result.
		if (StringUtil.isEmpty(imageUrl)) {
			return;
		}
		// Set before the thread starts, so show() keeps only the latest request's result; an
		// earlier URL that finishes later is dropped.
		url = imageUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				CacheStore.CacheResult cached = CacheStore.getInstance().get(getContext(), CacheStore.IMAGE_TYPE, imageUrl);
				if (cached != null) {
					// The cached bytes begin at offset. decodeByteArray returns null on bytes it
					// cannot decode, and show() ignores a null bitmap.
					show(imageUrl, BitmapFactory.decodeByteArray(cached.data, cached.offset, cached.data.length - cached.offset), frameResId);
					return;
				}
				final ByteArrayOutputStream image = new ByteArrayOutputStream();
				try {
					// Chunks arrive through onProgressUpdate and collect in image until
					// onDownloadRes reports the end.
					Taldelor.getInstance().makeTaldelorAPIForUser(SdkManager.currentUser.getUsername())
							.downloadRes(imageUrl, null, new TaldelorProgressListener() {
								@Override
								public void onProgressUpdate(String appKey, String username, String resId, String resPath,
										long readSize, long totalSize, byte[] buf, int offset, int len) {
									image.write(buf, offset, len);
								}

								@Override
								public void onDownloadRes(String appKey, String username, String resId, String resPath,
										int status) {
									// Only status 0 caches the bytes and shows them; any other
									// status leaves the view as it is.
									if (status == 0) {
										byte[] data = image.toByteArray();
										CacheStore.getInstance().put(getContext(), CacheStore.IMAGE_TYPE, imageUrl, data);
										show(imageUrl, BitmapFactory.decodeByteArray(data, 0, data.length), frameResId);
									}
								}
							});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void show(final String imageUrl, final Bitmap bitmap, final int frameResId) {
		// The view may only be changed on the UI thread, so url is compared there as well.
		post(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null && imageUrl.equals(url)) {
					setImageBitmap(bitmap, frameResId);
				}
			}
		});
	}
}
