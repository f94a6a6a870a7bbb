/*
 * Parses one memo's detail page into a single Memo with its subject, sender, recipient, sent and
 * read dates, and body. fetchPage clears the previous result, then one DOTALL regex anchored on
 * fixed label text and style fragments captures every field in one match; getResult hands it out.
 */
package net.misator.app.clian.network;

import android.text.Html;

import java.util.regex.Pattern;

import net.misator.app.clian.model.Memo;
import net.misator.app.clian.model.PostMeta;
import net.misator.app.clian.support.RegexScanner;
import net.misator.app.clian.ui.BaseActivity;

public class ViewDetailParser implements PostSource {
	private Memo result;
	
	@Override
	public int fetchPage(BaseActivity activity, String source) {
		if (source == null)
			return 1;
		// Because the result is cleared first, a page that does not match returns 1 and leaves
		// getResult null.
		clear();
		RegexScanner sc = new RegexScanner(source,
				"5px;\">\uc81c.*?" +
				"5px;\">(.*?)</s" +
				".*?\">\ubcf4\ub0b8\uc0ac\ub78c" +
				".*?5px;\">(.*?)</a> \\((.*?)\\)" +
				".*?\">\ubc1b\ub294\uc0ac\ub78c" +
				".*?5px;\">(.*?)</a> \\((.*?)\\)" +
				".*?\" align=left>(.*?)</td>", Pattern.DOTALL);
    	if (sc.find()) {
    		result = new Memo();
    		result.sender = new PostMeta();
    		result.recipient = new PostMeta();
    		// Groups 2 and 3 are the sender and the sent date, and groups 4 and 5 are the recipient
    		// and the read date.
    		result.subject = Html.fromHtml(sc.group(1));
    		BasePageParser.parseAuthor(result.sender, sc.group(2), false);
    		BasePageParser.parseAuthor(result.recipient, sc.group(4), false);
    		result.sentDate = sc.group(3);
    		result.readDate = sc.group(5);
    		// Group 6 is the first left-aligned cell after the recipient line, read as HTML.
    		result.body = Html.fromHtml(sc.group(6));
    		return 0;
    	}
		return 1;
	}

	@Override
	public String getNextPageUrl() {
		return null;
	}

	@Override
	public void clear() {
		result = null;
	}

	public Memo getResult() {
		return result;
	}

	@Override
	public String getPrevPageUrl() {
		return null;
	}
	
}
