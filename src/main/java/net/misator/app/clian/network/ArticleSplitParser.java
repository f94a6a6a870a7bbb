/*
 * Splits a photo-board page into one BoardPost per article and exposes them through getParts.
 * fetchPage gives the header before the list token to ArticleParser.parseBoardPage, then
 * splitArticles cuts the rest at each article-begin token and passes each chunk to
 * ArticleParser.buildArticle, keeping the non-null posts. Paging links come from the shared
 * ArticleParser, which parses them from the final chunk.
 */
package net.misator.app.clian.network;

import android.content.Context;
import android.content.res.Resources;

import java.util.LinkedList;
import java.util.List;

import net.misator.app.clian.R;
import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.ui.BaseActivity;
import net.misator.app.clian.ui.UserSettings;

public class ArticleSplitParser implements PostSource {
	ArticleParser parser;
	List parts;
	
	public ArticleSplitParser(String boardId, UserSettings settings, int defaultColor) {
		parser = new ArticleParser(boardId, settings, defaultColor);
	}
	
	private boolean splitArticles(Context context, String source) {
		String token = context.getResources().getString(R.string.token_photo_article_begin);
		int pos;
		String content;
		boolean result = false;
		do {
			int pos0 = source.indexOf(token);
			// After a cut, source starts with the token, so pos0 is 0 and searching from pos0 + 1
			// finds the next article; with no token at all, pos0 is -1 and the whole source is
			// parsed as one chunk.
			pos = source.indexOf(token, pos0 + 1);
			if (pos == -1)
				content = source;
			else {
				content = source.substring(pos0, pos);
				source = source.substring(pos);
			}
			BoardPost post = parser.buildArticle(context, content);
			if (post != null) {
				result = true;
				parts.add(post);
			}
		} while (pos != -1);
		parser.parsePaging(source);
		return result;
	}

	@Override
	public int fetchPage(BaseActivity activity, String source) {
		if (source == null)
			return 1;
		// Replaced on every non-null call, so parts holds only this page's posts.
		parts = new LinkedList();
		Resources resources = activity.getResources();
		int pos = source.indexOf(resources.getString(R.string.token_list_begin));
		if (pos == -1)
			return 1;
		if (!parser.parseBoardPage(activity, source.substring(0, pos)))
			return 1;
		source = source.substring(pos);
		
		splitArticles(activity, source);
		
		return 0;
	}

	@Override
	public String getNextPageUrl() {
		return parser.getNextPageUrl();
	}

	@Override
	public void clear() {
	}

	public List getParts() {
		return parts;
	}

	@Override
	public String getPrevPageUrl() {
		return parser.getPrevPageUrl();
	}
	
}
