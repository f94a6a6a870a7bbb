package net.misator.app.clian.network;

import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.misator.app.clian.model.Post;
import net.misator.app.clian.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a JSON array: index 1 is added to every entry id, index 2 is added to every entry time,
 * and index 3 holds the entries. Each entry has id, writer, HTML subject, reply count, time and
 * view count in that order.
 */
public class JsonListParser implements PostSource {
	private final int color;
	private ArrayList items;
	public String response;
	
	public JsonListParser(int color) {
		this.color = color;
		clear();
	}

	@Override
	public int fetchPage(BaseActivity activity, String response) {
		if (response == null)
			return 1;
		this.response = response;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		clear();
		// size is always 0 here because clear() has just replaced the list, so the scaling loop
		// below covers every parsed entry.
		int size = items.size();
		int min = Integer.MAX_VALUE, max = 0;
		try {
			JSONArray mainContents = new JSONArray(response);
			if (mainContents != null) {
				int idBase = mainContents.getInt(1);
				long timeBase = mainContents.getLong(2);
				JSONArray entries = mainContents.getJSONArray(3);
				int length = entries.length();
				for (int i = 0; i < length; i++) {
					JSONArray entry = entries.getJSONArray(i);
					Post post = new Post();
					post.postId = entry.getInt(0) + idBase;
					post.meta.writer = entry.getString(1);
					post.subject = Html.fromHtml(entry.getString(2));
					post.replyCount = entry.getString(3);
					if (post.replyCount.equals("0"))
						post.replyCount = "";
					// timestamps are relative to timeBase and shifted back by nine hours
					post.date = sdf.format(new Date(1000 * ((entry.getLong(4) + timeBase) - 60 * 60 * 9)));
					post.viewCount = entry.getInt(5);
					// Zero or negative counts are left out of min, so after scaling they clamp to
					// 50.
					if (post.viewCount > 0 && post.viewCount < min)
						min = post.viewCount;
					if (post.viewCount > max)
						max = post.viewCount;
					post.color = color;
					items.add(post);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// scale the view counts of the new entries into the range 50..255
		int range = (max == 0 ? 1 : max) - min + 1;
		for (int i = items.size() - 1; i >= size; i--) {
			Post post = (Post) items.get(i);
			// A count of -1 is not scaled and always ends up at 255.
			if (post.viewCount == -1)
				post.viewCount = 255;
			else {
				post.viewCount = (post.viewCount - min) * (255 - 50) / range + 50;
				if (post.viewCount < 50)
					post.viewCount = 50;
				if (post.viewCount > 255)
					post.viewCount = 255;
			}
		}
		return 0;
	}

	@Override
	public String getNextPageUrl() {
		return null;
	}

	@Override
	public void clear() {
		items = new ArrayList();
	}

	public ArrayList getItems() {
		return items;
	}

	@Override
	public String getPrevPageUrl() {
		return null;
	}

}
