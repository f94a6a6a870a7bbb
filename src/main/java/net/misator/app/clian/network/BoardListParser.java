/*
 * Parses a board list page into Post entries kept in items. loadArticle finds each table row, and
 * parseRow splits it into cells and fills the id, subject, reply count, author, category, date and
 * hits through the helper methods; rows without a writer are dropped. The view counts of the kept
 * rows are then rescaled to 50..255, and paging is read from the whole source. parseAuthor,
 * applyColor, categoryIndex, defaultColor and parsePaging are inherited from BasePageParser.
 */
package net.misator.app.clian.network;

import android.content.Context;
import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.model.Post;

public class BoardListParser extends BasePageParser {
	private static Pattern
			ROW_PATTERN = Pattern.compile("<tr.*?>(.*?)<\\/tr>", Pattern.DOTALL),
			CELL_PATTERN = Pattern.compile("<td.*?>(.*?)<\\/td>", Pattern.DOTALL),
			ID_PATTERN = Pattern.compile("<a href=.*?&wr_id=(\\d+).*?'.*?>"),
			LINK_TEXT_PATTERN = Pattern.compile("<a.*?>(.*?)</a>"),
			SUBJECT_PATTERN = Pattern.compile(">(.*)<\\/a>", Pattern.DOTALL),
			COUNT_PATTERN = Pattern.compile("<\\/a> <span>\\[(\\d+)\\]<\\/span>"),
			TITLE_PATTERN = Pattern.compile("title=\"(.*?)\">");
	
	/**
	 * Replaced by clear, so each loadArticle starts from an empty list.
	 */
	private ArrayList items;
	
	public BoardListParser(int color) {
		super(color);
		clear();
	}
	
	private void setDate(Post item, String src) {
		Matcher m = TITLE_PATTERN.matcher(src);
		if (m.find())
			item.date = m.group(1);
		else
			item.date = src;
	}

	private void setCategory(Post item, String src) {
		Matcher m = LINK_TEXT_PATTERN.matcher(src);
		item.category = 0;
		if (m.find()) {
			// If the link is missing or its label is not in categoryIndex, category stays 0.
			Integer value = (Integer)categoryIndex.get(m.group(1));
			if (value != null)
				item.category = value;
		}
	}
	
	private static void fillIdSubject(Post item, String src) {
		Matcher idMatcher = ID_PATTERN.matcher(src), subjectMatcher = SUBJECT_PATTERN.matcher(src), countMatcher = COUNT_PATTERN.matcher(src);
		// A single try covers all three lookups, so if the id digits overflow int, parseInt throws
		// and the subject and reply count stay unset.
		try {
			if (idMatcher.find()) {
				item.postId = Integer.parseInt(idMatcher.group(1));
			}
			if (subjectMatcher.find()) {
				String subject = subjectMatcher.group(1);
				// Search highlights become red bold font tags, and the next line turns every
				// closing span into the closing pair, not only the highlight's.
				subject = subject.replaceAll("<span class='search_text'>", "<font color='red'><b>");
				subject = subject.replaceAll("</span>", "</b></font>");
				item.subject = Html.fromHtml(subject);
			}
			if (countMatcher.find()) {
				item.replyCount = countMatcher.group(1);
			}
		} catch (Exception e) {
		}
	}

	private void setHits(Post item, String src) {
		try {
			item.viewCount = Integer.parseInt(src);
		} catch (Exception e) {
		}
	}
	
	private Post parseRow(Context c, String row) {
		Post item = new Post();
		item.category = 0;
		item.color = defaultColor;
		
		Matcher cellMatch = CELL_PATTERN.matcher(row);
		ArrayList cell = new ArrayList();
		while (cellMatch.find()) {
			cell.add(cellMatch.group(1));
		}
		// Rows with fewer than five cells are skipped, and cell 0 is never read.
		if (cell.size() < 5)
			return null;
		
		// rows with six cells carry a category column first
		int col = 1;
		if (cell.size() == 6) {
			setCategory(item, (String) cell.get(1));
			col = 2;
		}
		
		parseAuthor(item.meta, (String) cell.get(col + 1), false);
		if (item.meta.writer == null)
			return null;
		
		fillIdSubject(item, (String)cell.get(col));
		setDate(item, (String) cell.get(col + 2));
		setHits(item, (String) cell.get(col + 3));
		applyColor(c, item);
		// A date of exactly five characters sets viewCount to -1, which the scaling loop turns
		// into 255.
		if (item.date.length() == 5)
			item.viewCount = -1;
		return item;
	}

	@Override
	protected boolean loadArticle(Context c, String source) {
		clear();
		
    	Matcher rowMatch = ROW_PATTERN.matcher(source);
    	// size is 0 after clear, so the scaling loop covers every row added here.
    	int min = Integer.MAX_VALUE, max = 0, size = items.size();
		while (rowMatch.find()) {
			Post item = parseRow(c, rowMatch.group(1));
			if (item != null) {
				// Zero counts never lower min.
				if (item.viewCount > 0 && item.viewCount < min)
					min = item.viewCount;
				if (item.viewCount > max)
					max = item.viewCount;
				items.add(item);
			}
		}
		
		// scale the view counts of the new entries into the range 50..255
		int range = (max == 0 ? 1 : max) - min + 1;
		for (int i = items.size() - 1; i >= size; i--) {
			Post item = (Post) items.get(i);
			if (item.viewCount == -1)
				item.viewCount = 255;
			else {
				// Example: min 10 and max 100 give range 91, so a count of 100 becomes 90 * 205 /
				// 91 + 50 = 252 and a count of 10 becomes 50; a count of 0 comes out below 50 and
				// is clamped.
				item.viewCount = (item.viewCount - min) * (255 - 50) / range + 50;
				if (item.viewCount < 50)
					item.viewCount = 50;
				if (item.viewCount > 255)
					item.viewCount = 255;
			}
		}
		
		parsePaging(source);
		return true;
	}

	@Override
	public void clear() {
		items = new ArrayList();
	}
	
	public ArrayList getItems() {
		return items;
	}
	
}
