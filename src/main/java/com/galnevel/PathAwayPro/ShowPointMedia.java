package com.galnevel.PathAwayPro;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Lists a point's photos and videos (showPointMedia, request 19: "images" is the point's
 * comma-separated media list, "PointName" and "dbID" the point). A chosen item opens in the photo
 * viewer or the video player.
 */
public class ShowPointMedia extends ListActivity {

	ArrayList<String> mediaList = new ArrayList<String>();
	Bundle gExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gExtras = getIntent().getExtras();
		if (gExtras == null)
			gExtras = new Bundle();
		String name = gExtras.getString("PointName");
		setTitle(name != null && name.length() > 0 ? name : "Media");

		ArrayList<String> titles = new ArrayList<String>();
		String images = gExtras.getString("images", "");
		for (String item : images.split(",")) {
			item = item.trim();
			if (item.length() == 0)
				continue;
			mediaList.add(item);
			String title = Uri.parse(item).getLastPathSegment();
			titles.add(title != null ? title : item);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String path = mediaList.get(position);
		boolean video = isVideo(path);
		Intent intent = new Intent(this, Globals.getClass(video ? "ShowVideoPlayer" : "ShowPhotoViewer"));
		intent.putExtra("dbID", gExtras.getLong("dbID", 0L));
		intent.putExtra("PointName", gExtras.getString("PointName"));
		intent.putExtra(video ? "video" : "photo", path);
		startActivity(intent);
	}

	/** True for a video by its content type, or by its name where the type is unknown. */
	boolean isVideo(String path) {
		String type = null;
		try {
			type = getContentResolver().getType(Uri.parse(path));
		} catch (Exception e) {
		}
		if (type == null)
			type = URLConnection.guessContentTypeFromName(path);
		return type != null && type.startsWith("video/");
	}
}
