package com.commonsware.cwac.thumbnail;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.cache.SimpleWebImageCache;

/**
 * Small working replacement for the CWAC thumbnail library's ThumbnailAdapter (not served by Maven
 * Central): wraps a list adapter and, in each row it builds, loads the image named by the tag (a
 * URL) of every image view with one of the given ids through the cache. Views without such a tag
 * keep what the wrapped adapter put in them.
 */
public class ThumbnailAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private final SimpleWebImageCache<?, ?> cache;
	private final int[] imageIds;

	public ThumbnailAdapter(Activity host, ListAdapter wrapped, SimpleWebImageCache<?, ?> cache, int[] imageIds) {
		this.wrapped = wrapped;
		this.cache = cache;
		this.imageIds = imageIds;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		for (int id : imageIds) {
			View image = row.findViewById(id);
			if (image instanceof ImageView && image.getTag() instanceof String) {
				cache.handleImageView((ImageView) image, (String) image.getTag());
			}
		}
		return row;
	}
}
