/*
 * Image span that loads its drawable from the given Resources on first use, sizes it to an 18 dp
 * square, and reuses it after that.
 */
package com.taldelor.sdk.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.util.Log;

public class ResourceImageSpan extends ImageSpan {
    private Resources resources;
    private int resourceId;
    private Drawable drawableCache;
    public ResourceImageSpan(Context context, Resources resources, int resourceId) {
        super(context, resourceId);
        this.resources = resources;
        this.resourceId = resourceId;
    }

    /**
     * If loading fails, the error is logged and null is returned; the cache stays empty, so the
     * next call tries again.
     */
    @Override
    public Drawable getDrawable() {
        if (drawableCache != null) return drawableCache;
        try {
            drawableCache = resources.getDrawable(resourceId);
            drawableCache.setBounds(0, 0, ImageUtil.dpToPx(18), ImageUtil.dpToPx(18));
        } catch (Exception e) {
            Log.e("sms", "Unable to find resource: " + resourceId);
        }
        return drawableCache;
    }
}
