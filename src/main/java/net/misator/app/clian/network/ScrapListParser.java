/*
 * Turns the HTML of one scrap list page into Scrap items and finds the link to the next page.
 * fetchPage clears the list, matches each row, parses its cells with parseRow, and tints each kept
 * item from a per-board color cache. It then looks for paging links only in the text after the
 * last row. Callers read getItems and getNextPageUrl after fetchPage. clear replaces the list but
 * leaves the color cache and nextUrl as they are.
 */
package net.misator.app.clian.network;

import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.model.Scrap;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.BaseActivity;

/**
 * Parses scrap list rows into Scrap items, each tinted with the color of its board.
 */
public class ScrapListParser implements PostSource {
	private final String baseUrl;
	/**
	 * null when there is no next page. It is set again on every fetchPage call that gets a
	 * non-null source.
	 */
	private String nextUrl = null;
	/**
	 * Keyed by board table. It is kept across fetches because clear() does not reset it.
	 */
	private final HashMap colorCache;
	/**
	 * clear replaces this list rather than emptying it, so a list handed out earlier by getItems
	 * keeps its items.
	 */
	private ArrayList items;
	
	/**
	 * DOTALL lets a row or cell span several lines, and each lazy .*? stops at the first closing
	 * tag. ROW_PATTERN matches only rows whose opening tag is exactly this one.
	 */
	private static final Pattern
			ROW_PATTERN = Pattern.compile("<tr height=25 bgcolor=\"#F6F6F6\" align=\"center\">(.*?)<\\/tr>", Pattern.DOTALL),
			CELL_PATTERN = Pattern.compile("<td.*?>(.*?)<\\/td>", Pattern.DOTALL),
			LINK_TEXT_PATTERN = Pattern.compile("<a.*?>(.*?)<\\/a>"),
			TITLE_LINK_PATTERN = Pattern.compile("<a href=\"javascript:;\" onclick=\"opener\\.document\\.location\\.href='\\./board\\.php\\?bo_table=(.*?)&wr_id=(\\d+)';\" title=\"(.*?)\">.*?<\\/a>", Pattern.DOTALL),
			MEMO_PATTERN = Pattern.compile("<a .*?>(.*?)&nbsp;<a href=\"javascript:memo_box\\((\\d+)\\)\">", Pattern.DOTALL),
			NEXT_CELL_PATTERN = Pattern.compile("<td height=\"30\" align=\"center\">(.*?)</td>", Pattern.DOTALL),
			NEXT_LINK_PATTERN = Pattern.compile("<a href='(.*?)'>(.*?)</a>");
	
	public ScrapListParser(String baseUrl) {
		this.baseUrl = baseUrl;
		colorCache = new HashMap();
		clear();
	}
	
	private void parseNextUrl(String source) {
		// Reset first, so a page without a paging cell reports no next page.
		nextUrl = null;
		Matcher m = NEXT_CELL_PATTERN.matcher(source);
    	if (m.find()) {
    		String content = m.group(1);
    		// Links up to the bold marker are skipped, so the first link after it becomes the next
    		// page.
    		int pos = content.indexOf("</b>");
    		if (pos != -1)
    			content = content.substring(pos);
    		// For "<a href='?p=1'>1</a> <b>2</b> <a href='?p=3'>3</a>" the search starts at "</b>"
    		// and finds "?p=3", so nextUrl becomes baseUrl + "?p=3". Without a bold marker, the
    		// first link in the cell is taken.
    		m = NEXT_LINK_PATTERN.matcher(content);
    		if (m.find())
    			nextUrl = baseUrl + m.group(1);
    	}
	}
	
	/**
	 * Expects at least six cells: 1 board link, 2 title link with board table and post id, 3
	 * author, 4 memo and memo id, 5 date.
	 */
	private Scrap parseRow(String row) {
    	Scrap result = new Scrap();
    	Matcher m = CELL_PATTERN.matcher(row);
    	// Cell contents in row order. Index 0 is never read, and a row with fewer than six cells
    	// makes data.get throw IndexOutOfBoundsException, which fetchPage does not catch.
    	ArrayList data = new ArrayList();
    	while (m.find()) {
    		data.add(m.group(1));
    	}
    	m = LINK_TEXT_PATTERN.matcher((String)data.get(1));
    	// If any of the three links is missing the row is dropped, and the author is parsed only
    	// after all three have matched.
    	if (!m.find())
    		return null;
    	result.boardName = m.group(1);
    	m = TITLE_LINK_PATTERN.matcher((String)data.get(2));
    	if (!m.find())
    		return null;
    	result.boardTable = m.group(1);
    	// The group holds only digits, so parseInt fails only on a number too large for an int.
    	result.postId = Integer.parseInt(m.group(2));
    	result.subject = Html.fromHtml(m.group(3));
    	m = MEMO_PATTERN.matcher((String)data.get(4));
    	if (!m.find())
    		return null;
    	result.memo = Html.fromHtml(m.group(1));
    	result.id = Integer.parseInt(m.group(2));
    	// Fills result.meta from the author cell.
    	BasePageParser.parseAuthor(result.meta, (String)data.get(3), false);
    	result.date = (String)data.get(5);
    	return result;
	}

	@Override
	public int fetchPage(BaseActivity activity, String source) {
		// A missing page returns 1 and leaves items and nextUrl from the previous fetch, because
		// clear has not run yet.
		if (source == null)
			return 1;
		clear();
		Matcher m = ROW_PATTERN.matcher(source);
		// Holds the end of the last row match, so the paging links are searched only after the
		// rows.
		int end = 0;
    	while (m.find()) {
    		Scrap c = parseRow(m.group(1));
    		if (c != null) {
    			// board colors are looked up once per board table
    			Integer color = (Integer)colorCache.get(c.boardTable);
    			if (color == null) {
    				// The board lookup runs once per board table for each parser instance.
    				color = AppUtils.getColorFromArray(activity, activity.getApp().getProvider().loadBoard(c.boardTable).group);
    				colorCache.put(c.boardTable, color);
    			}
    			c.color = color;
    			items.add(c);
    		}
    		end = m.end();
    	}
    	// A page with no parsed rows ends paging, even when it has paging links.
    	if (items.isEmpty())
    		nextUrl = null;
    	else
    		parseNextUrl(source.substring(end));
		// Returns 0 for any parsed page, including one where no row matched.
		return 0;
	}

	@Override
	public String getNextPageUrl() {
		return nextUrl;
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
		// A previous page is never offered.
		return null;
	}
	
}
