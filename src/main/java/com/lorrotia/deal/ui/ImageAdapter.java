/*
 * Backs a Gallery with one ImageView per row of a list of maps. Each view and the row's URL, read
 * under imageKey, are handed to a loader shared by the whole adapter.
 */
package com.lorrotia.deal.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lorrotia.deal.net.AsyncImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * The images of a gallery: each row map shows the URL stored under the given key.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<HashMap<String, Object>> list;
	private String imageKey;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	public ImageAdapter(Context context, List<HashMap<String, Object>> list, String imageKey) {
		this.context = context;
		this.list = list;
		this.imageKey = imageKey;
	}

	@Override
	public int getCount() {
		// The list is held, not copied, so changes to it show once the gallery is told the data
		// changed.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call makes and loads a new view. A row lacking
		// imageKey hands the text "null" to the loader.
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setAdjustViewBounds(true);
		imageLoader.loadImage(imageView, String.valueOf(list.get(position).get(imageKey)));
		return imageView;
	}
}
