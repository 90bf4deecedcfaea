/*
 * Turns the drawables listed in an array resource into a grid or list of ImageViews. The
 * constructor reads every entry's resource id once, and getView converts each drawable to a Bitmap
 * the first time its position is shown, then reuses it from a cache. getItem and getDrawable load
 * a fresh Drawable instead of using that cache.
 */
package com.taldelor.sdk.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taldelor.sdk.R;
import com.taldelor.sdk.download.ImageUtil;
import com.taldelor.sdk.download.MemoryBitmapCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the smiley drawables listed in taldelor_smiley_resid_array, one image per position.
 */
public class SmileyAdapter extends BaseAdapter {

	private Context context;
	private List<Integer> resIds;
	private Resources resources;
	MemoryBitmapCache cache;
	/**
	 * Keyed by the string form of each array entry; if a string repeats, the id of its last entry
	 * wins.
	 */
	private HashMap<String,Integer> smileyIds;
	String[] smileyNames;
	
	@Override
	public Object getItem(int position) {
		return getDrawable(position);
	}

	public SmileyAdapter(Context context, Resources resources) {
		this.context = context;
		this.resources = resources;
		cache = new MemoryBitmapCache();
		this.resIds = new ArrayList<Integer>();
		smileyIds = new HashMap<String,Integer>();
		TypedArray ta = resources.obtainTypedArray(R.array.taldelor_smiley_resid_array);
		// Both arrays come from the same resource, so index i of smileyNames lines up with index i
		// of the TypedArray.
		smileyNames = resources.getStringArray(R.array.taldelor_smiley_resid_array);
		for(int i=0; i < smileyNames.length; i++) {
			// Entries that are not resources fall back to taldelor_smiley_1.
			resIds.add(Integer.valueOf(ta.getResourceId(i, R.drawable.taldelor_smiley_1)));
			smileyIds.put(smileyNames[i], ta.getResourceId(i, R.drawable.taldelor_smiley_1));
		}
		// The TypedArray must be recycled once read and is not used after this point.
		ta.recycle();
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView == null) {
			view = new ImageView(context);
			((ImageView) view).setAdjustViewBounds(true);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			view = convertView;
		}
		
		// The cache key is the position as text, so position 3 uses "3". A miss draws the drawable
		// into a Bitmap once and stores it.
		Bitmap bitmap = cache.get(String.valueOf(position));
		
		if(bitmap == null) {
			bitmap = ImageUtil.drawableToBitmap(resources.getDrawable(resIds.get(position)));
			cache.put(String.valueOf(position), bitmap);
		}
		((ImageView)view).setImageBitmap(bitmap);
		return view;
	}

	@Override
	public int getCount() {
		return resIds.size();
	}
	
	public Drawable getDrawable(int position) {
		return resources.getDrawable(resIds.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Takes a 1-based position: getResId(1) returns resIds.get(0), and getResId(0) throws
	 * IndexOutOfBoundsException.
	 */
	public int getResId(int position) {
		return resIds.get(position - 1);
	}
}
