/*
 * Parses a memo list page into Memo entries and finds the URL of the next page. fetchPage scans
 * each table of width 98%, and parseRow turns each table body into a Memo or skips it. When any
 * memo was found, parseNextUrl searches the source from sc.getEnd() onward for the paging cell and
 * stores baseUrl plus the link it finds. No previous page is ever offered.
 */
package net.misator.app.clian.network;

import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.misator.app.clian.model.Memo;
import net.misator.app.clian.model.PostMeta;
import net.misator.app.clian.support.RegexScanner;
import net.misator.app.clian.ui.BaseActivity;

public class TableListParser implements PostSource {
	private String baseUrl, nextUrl = null;
	private ArrayList items;
	
	public TableListParser(String baseUrl) {
		this.baseUrl = baseUrl;
		clear();
	}

	private void parseNextUrl(String source) {
		// Reset first, so a page with no paging cell or link leaves no stale URL.
		nextUrl = null;
    	RegexScanner sc = new RegexScanner(source,
    			"<td align=\"center\" valign=\"middle\">(.*?)</td>", Pattern.DOTALL);
    	if (sc.find()) {
    		String content = sc.group(1);
    		// Only links after the first "</b>" in the cell count, and without one the whole cell
    		// is searched; for example, a link '?page=2' gives baseUrl + "?page=2".
    		int pos = content.indexOf("</b>");
    		if (pos != -1)
    			content = content.substring(pos);
    		sc = new RegexScanner(content, "<a href='(.*?)'>(.*?)</a>", 0);
    		if (sc.find())
    			nextUrl = baseUrl + sc.group(1);
    	}
	}
	
	/**
	 * Returns null when the row does not match. The groups are id, sender, subject, sent date and
	 * read date, in that order.
	 */
	private Memo parseRow(String row) {
    	Memo result = null;
    	RegexScanner sc = new RegexScanner(row, "<td.*?>" +
    			".*?value=\"(\\d+)\".*?" +
    			"<td.*?>" +
    			".*?<td.*?>(.*?)</td>" +
    			".*?<a href=.*?'>(.*?)</a>" +
    			".*?class=\"style8\">(.*?)</.*?class=\"style8\">(.*?)</span>", Pattern.DOTALL);
    	if (sc.find()) {
    		result = new Memo();
    		result.sender = new PostMeta();
    		// Group 1 is all digits, but a value too large for int makes parseInt throw out of
    		// fetchPage.
    		result.memoId = Integer.parseInt(sc.group(1));
    		BasePageParser.parseAuthor(result.sender, sc.group(2), false);
    		result.subject = Html.fromHtml(sc.group(3));
    		result.sentDate = sc.group(4);
    		result.readDate = sc.group(5);
    	}
    	return result;
	}

	@Override
	public int fetchPage(BaseActivity activity, String source) {
		if (source == null)
			return 1;
		clear();
		RegexScanner sc = new RegexScanner(source,
				"<table width=\"98%\".*?>(.*?)<\\/table>", Pattern.DOTALL);
    	while (sc.find()) {
    		// A table that does not fit the row pattern gives null and is skipped, not counted.
    		Memo memo = parseRow(sc.group(1));
    		if (memo != null)
    			items.add(memo);
    	}
    	// When no row parsed, nextUrl is cleared so getNextPageUrl reports no further page.
    	if (items.isEmpty())
    		nextUrl = null;
    	else
    		parseNextUrl(source.substring(sc.getEnd()));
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
		return null;
	}
}
