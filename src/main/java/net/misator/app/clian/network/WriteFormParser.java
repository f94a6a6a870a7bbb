/*
 * Reads a post-writing form page to prefill the editor with its subject, content, selected
 * category, category options and upload slot limits. fetchPage gives the header before the body
 * token to parseBoardPage and the rest to loadArticle. loadArticle runs the parsers in a fixed
 * order: the options come first because parseCategory looks names up in categoryIndex, then
 * subject, content and category, and last the upload info, which is searched only after the
 * textarea so that text inside the content cannot match. The results stay in public fields for the
 * caller.
 */
package net.misator.app.clian.network;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.R;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.BaseActivity;

public class WriteFormParser extends BasePageParser {
	private static final Pattern SELECT_PATTERN = Pattern.compile("<select name=ca_name.*?>(.*?)</select>", Pattern.DOTALL);
	private static final Pattern OPTION_PATTERN = Pattern.compile("<option value=[\"'](.*?)[\"']>");
	
	public int maxUploadSize;
	public String subject, content;
	public ArrayList fileSlots;
	/**
	 * Stays 0 unless parseCategory runs, and that method sets it to null when the selected name is
	 * not in the index.
	 */
	public Integer category = 0;

	public WriteFormParser(int defaultColor) {
		super(defaultColor);
	}
	
	private void parseUploadInfo(String source) {
		Pattern uploadInfoPattern = Pattern.compile("\ucd5c\ub300 \uc5c5\ub85c\ub4dc \ud30c\uc77c \uac2f\uc218 : (\\d+)\uac1c / \uc5c5\ub85c\ub4dc \ucd5c\ub300\uc6a9\ub7c9 :  (.*?) \ubc14\uc774\ud2b8"),
				addFilePattern = Pattern.compile("add_file\\(['\"](.*?)['\"]\\);");
		Matcher infoMatcher = uploadInfoPattern.matcher(source);
		if (infoMatcher.find()) {
			int slots = Integer.parseInt(infoMatcher.group(1));
			maxUploadSize = AppUtils.getInteger(infoMatcher.group(2));
			// Only created when the upload info line matches; otherwise fileSlots and
			// maxUploadSize keep their earlier values.
			fileSlots = new ArrayList(slots);
			// occupied slots are marked with "*", free ones stay null
			Matcher fileMatcher = addFilePattern.matcher(source);
			// Example: 3 slots with add_file('a.jpg') and add_file('') give ["*", null, null];
			// more add_file calls than slots make the list longer than slots.
			while (fileMatcher.find())
				fileSlots.add(TextUtils.isEmpty(fileMatcher.group(1)) ? null : "*");
			for (int i = fileSlots.size(); i < slots; i++)
				fileSlots.add(null);
		}
	}
	
	private void parseSubject(String source) {
		Pattern p = Pattern.compile("<input.*? name=wr_subject.*? value=\"(.*?)\">");
		Matcher m = p.matcher(source);
		if (m.find()) {
			// fromHtml unescapes entities in the value, and the result is kept as plain text.
			subject = Html.fromHtml(m.group(1)).toString();
		}
	}
	
	private int parseContent(String source) {
		Pattern pHtml = Pattern.compile("<input onclick='html_auto_br\\(this\\);' type=checkbox value='(.*?)' name='html'.*?>"),
				pContent = Pattern.compile("<textarea.*?name=\"wr_content\".*?>(.*?)</textarea>", Pattern.DOTALL);
		Matcher m = pHtml.matcher(source);
		// 0 means plain text, html1 and html2 turn on HTML handling, and only html2 also changes
		// newlines into <br/>.
		int htmlType = 0;
		if (m.find()) {
			String html = m.group(1);
			if (html.equals("html1"))
				htmlType = 1;
			else if (html.equals("html2"))
				htmlType = 2;
		}
		int end = 0;
		m = pContent.matcher(source);
		if (m.find()) {
			// Tabs become spaces and trim() removes characters up to space, so edge tabs vanish and
			// inner tabs stay as spaces.
			content = m.group(1).replace('\t', ' ').trim();
			if (htmlType != 0) {
				if (htmlType == 2)
					content = content.replace("\n", "<br/>");
				// Unwraps escaped p/div blocks, and the \1 backreference makes the closing tag
				// match: "&lt;p&gt;hi&lt;/p&gt;" becomes "hi<br/>".
				content = Pattern.compile("&lt;(p|div).*?&gt;(.*?)&lt;\\/\\1&gt;", Pattern.DOTALL).matcher(content).replaceAll("$2<br/>");
				content = content.replaceAll("&#038;", "&");
				content = Html.fromHtml(content).toString();
			} else {
				// Plain mode only restores escaped apostrophes; other entities stay as written.
				content = content.replace("&#039;", "\'");
			}
			// The end of the textarea, or 0 when none matched, lets loadArticle search the upload
			// info after the content.
			end = m.end();
		}
		return end;
	}
	
	private void parseCategory(String source) {
		if (categoryIndex == null)
			return;
		Matcher m = Pattern.compile("ca_name\\.value = \"(.*?)\";").matcher(source);
		String selectedName = null;
		// If the page sets the value more than once, the last assignment wins.
		while (m.find()) {
			selectedName = m.group(1);
		}
		category = (Integer)categoryIndex.get(selectedName);
	}
	
	private void parseCategoryOptions(String source) {
		Matcher m = OPTION_PATTERN.matcher(source);
		int index = 0;
		categories = new ArrayList();
		categoryIndex = new HashMap();
		while (m.find()) {
			// index is the option's position; a repeated value keeps its last position in the map
			// but appears twice in categories.
			categoryIndex.put(m.group(1), index);
			categories.add(m.group(1));
			index++;
		}
	}

	@Override
	public int fetchPage(BaseActivity activity, String source) {
		Resources resources = activity.getResources();
		
		String token = resources.getString(R.string.token_body_begin);
		int pos = source.indexOf(token);
		if (pos == -1)
			return 1;

		if (!parseBoardPage(activity, source.substring(0, pos)))
			return 1;
		
		source = source.substring(pos);
		
		loadArticle(activity, source);
		
		return 0;
	}

	@Override
	protected boolean loadArticle(Context c, String source) {
		Matcher sm = SELECT_PATTERN.matcher(source);
		// Without a select, categories and categoryIndex are not replaced here.
		if (sm.find()) {
			parseCategoryOptions(sm.group(1));
		}
		
		parseSubject(source);
		
		int pos = parseContent(source);
		
		parseCategory(source);
		
		parseUploadInfo(source.substring(pos));
		
		return true;
	}

	@Override
	public void clear() {}

}
