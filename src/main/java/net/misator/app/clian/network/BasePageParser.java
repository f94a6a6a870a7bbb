/*
 * Base for page parsers. fetchPage cuts a fetched page at the list-begin token and runs
 * parseBoardPage on the head: login and notification state, one-time seeding of the board table,
 * and the category list. It then passes the tail to the subclass's loadArticle. The instance keeps
 * categories and categoryIndex for subclasses and the prev and next links filled by parsePaging.
 * parseAuthor and shortenLinks are static helpers that take no instance state.
 */
package net.misator.app.clian.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.AingApplication;
import net.misator.app.clian.R;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.model.PostMeta;
import net.misator.app.clian.provider.BoardValues;
import net.misator.app.clian.support.RegexScanner;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.BaseActivity;
import net.misator.util.Base64;

public abstract class BasePageParser implements PostSource {
	/**
	 * The four groups are member id, member name, the Base64 text decoded into ip, and device.
	 */
	private static final Pattern userLinkPattern = Pattern.compile("<a href=.*?showSideView\\(this, '(.*?)', '(.*?)', '(.*?)', '(.*?)'.*?>");
	private static final Pattern nicknamePattern = Pattern.compile("ber'>(.*?)<\\/span>");
	private static final Pattern imagePattern = Pattern.compile("<img src='(.*?)'.*?>");
	private static final Pattern categoryListPattern = Pattern.compile("<ul class=\"board_category\".*?>(.*?)<\\/ul>", Pattern.DOTALL);
	private static final Pattern categoryItemPattern = Pattern.compile("<li.*?>(.*?)<\\/li>");
	private static final Pattern pagingPattern = Pattern.compile("<div class=\"paging\">(.*?)</div>", Pattern.DOTALL);
	private static final Pattern pageLinkPattern = Pattern.compile("<a.*? href='(.*?)'>(.*?)</a>");
	/**
	 * Matches anchors whose text has no tags; the closing tag is matched in any letter case.
	 */
	private static final Pattern autoLinkPattern = Pattern.compile("(<a href=\\\"[^\"]+\".*?>)([^<]+)<\\/A>", Pattern.CASE_INSENSITIVE);
	
	private String prevPage = null;
	private String nextPage = null;
	protected ArrayList categories = null;
	protected HashMap categoryIndex = null;
	protected int defaultColor;

	public BasePageParser(int defaultColor) {
		this.defaultColor = defaultColor;
	}

	/**
	 * Categories are replaced only when a list is found; otherwise earlier values, possibly null,
	 * stay. A repeated name keeps its later index in the map but appears twice in the list.
	 */
	private void parseCategories(String string) {
		Matcher matcher = categoryListPattern.matcher(string);
		if(matcher.find()) {
			matcher = categoryItemPattern.matcher(matcher.group(1));
			int index = 0;
			categories = new ArrayList();
			categoryIndex = new HashMap();
			while(matcher.find()) {
				categoryIndex.put(matcher.group(1), index++);
				categories.add(matcher.group(1));
			}
		}
	}
	
	public static String shortenLinks(String target) {
		StringBuffer targetBuffer = new StringBuffer();
		Matcher matcher = BasePageParser.autoLinkPattern.matcher(target);
		String sAddress = "";
		
		while(matcher.find()) {
			sAddress = matcher.group(2);
			sAddress = sAddress.replace("$", "\\$");
			int sAddrStart = sAddress.indexOf("://");
			if(sAddrStart != -1) {
				sAddrStart += 3;
				int sAddrEnd;
				if(sAddress.length() > 24) {
					int minLen = 24;
					int maxLen = 40;
					char delim[] = { '/', '-', '&', '?' };
					
					sAddrEnd = minLen;
					for(int i = delim.length - 1; i >= 0; --i) {
						int t = sAddress.lastIndexOf(delim[i], maxLen);
						if(t > sAddrEnd)
							sAddrEnd = t;
					}
					
					sAddress = sAddress.substring(sAddrStart, sAddrEnd) + "&#8230;";
				} else {
					sAddress = sAddress.substring(sAddrStart);
				}
			}
			String sHref = matcher.group(1);
			matcher.appendReplacement(targetBuffer, sHref.replace("$", "\\$") + sAddress + "</A>");
		}
		
		matcher.appendTail(targetBuffer);
		
		return targetBuffer.toString();
	}

	/**
	 * The nickname span wins; failing that, an image src becomes the writer; with neither, meta is
	 * left untouched. Member details come from the side-view link, and entities in the writer are
	 * decoded last.
	 */
	public static void parseAuthor(PostMeta meta, String string, boolean stripHonorific) {
		Matcher matcher = nicknamePattern.matcher(string);
		if(matcher.find()) {
			meta.writer = matcher.group(1);
			if(stripHonorific && meta.writer.endsWith("님"))
				meta.writer = meta.writer.substring(0, meta.writer.length() - 1);
		} else {
			matcher = imagePattern.matcher(string);
			if(matcher.find())
				meta.writer = matcher.group(1);
			else
				return;
		}

		matcher = userLinkPattern.matcher(string);
		if(matcher.find()) {
			meta.memberId = matcher.group(1);
			meta.memberName = matcher.group(2);
			meta.ip = new String(Base64.decode(matcher.group(3), 0));
			if(!TextUtils.isEmpty(matcher.group(4)))
				meta.device = matcher.group(4);
		}

		if(meta.writer != null)
			meta.writer = Html.fromHtml(meta.writer).toString();
	}

	/**
	 * Runs at most once while the repository flag stays set; the flag is set before parsing, and
	 * the catch below clears it. It deletes rows with bo_filter '1', then for four sections it
	 * inserts a header row followed by one row per linked board.
	 */
	private void initBoards(BaseActivity context, String string) {
		if(context.getApp().getRepository().boardsSeeded)
			return;
		context.getApp().getRepository().boardsSeeded = true;
		
		String sToken = "<!-- 소모임 사이드 내비게이션 바 -->";
		int startOfIndex = string.indexOf(sToken);
		int sectionEnd = 0;
		
		if(startOfIndex == -1)
			return;
		
		SQLiteDatabase db = ((AingApplication)context.getApplicationContext()).getProvider().getWritableDatabase();
		db.beginTransaction();
		try {
		db.delete("board", "bo_filter='1'", null);
		
		String rest = string.substring(startOfIndex);
		String seq = "<a href=\".*?bbs/board.php\\?bo_table=(.*?)\"><img.*?/>(.*?)</a>";

		ContentValues values = null;

		// Sections 0 to 2 end at marker text and are cut off the front of rest; i = 3 falls to
		// default and takes everything left.
		for(int i = 0; i < 4; i++) {
			switch(i) {
			default:
				values = BoardValues.create(2, 8, null, "EXTRA", null, "1");
				db.insert("board", null, values);
				sToken = rest;
				break;

			case 0:
				sectionEnd = rest.indexOf("<!-- 사용자 S-->");
				sToken = rest.substring(0, sectionEnd);
				rest = rest.substring(sToken.length());
				values = BoardValues.create(1, 5, null, "FEATURED", null, "1");
				db.insert("board", null, values);
				break;

			case 1:
				sectionEnd = rest.indexOf("<!-- 사용자 E-->");
				sToken = rest.substring(0, sectionEnd);
				rest = rest.substring(sToken.length());
				values = BoardValues.create(1, 6, null, "FAVORITES", null, "1");
				db.insert("board", null, values);
				break;

			case 2:
				sectionEnd = rest.indexOf("전체소모임");
				sToken = rest.substring(0, sectionEnd);
				rest = rest.substring(sToken.length());
				values = BoardValues.create(2, 7, null, "NEW GROUPS", null, "1");
				db.insert("board", null, values);
				break;
			}

			// The header's ContentValues are reused, so board rows share its group fields, with
			// bo_type blanked and bo_table and bo_title overwritten per link; links starting with
			// biz_ are skipped.
			values.put("bo_type", "");
			RegexScanner scanner = new RegexScanner(sToken, seq, 0);

			// insert every board linked in this section
			while(scanner.find()) {
				if(scanner.group(1).startsWith("biz_"))
					continue;
				values.put("bo_table", scanner.group(1));
				values.put("bo_title", scanner.group(2));
				db.insert("board", null, values);
			}
		}

		db.setTransactionSuccessful();
		} catch (StringIndexOutOfBoundsException e) {
			// a section marker is missing: nothing is stored, and the next page tries again
			context.getApp().getRepository().boardsSeeded = false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Login state comes from a marker comment in the page, and the notification state from the
	 * mail-on icon.
	 */
	private void parseLoginState(BaseActivity context, String string) {
		if(string == null)
			return;

		context.getApp().getRepository().setLoggedIn(string.contains("<!-- 로그인 후 -->"));
		context.getApp().getRepository().setNotification(string.contains("../img/icon_account_mail_on.gif"));
	}

	/**
	 * Both links are reset first. The paging block is split at the current-page marker: prevPage
	 * is the last link before it whose text is not the search-next label, and nextPage is the
	 * first link after it that is not the search-prev label. A leading "./" is stripped; with no
	 * marker, both halves are the whole block.
	 */
	protected void parsePaging(String string) {
		prevPage = null;
		nextPage = null;
		Matcher pagingMatcher = pagingPattern.matcher(string);
		if(!pagingMatcher.find())
			return;
		string = pagingMatcher.group(1);
		int idx = string.indexOf("'cur_page'>");
		String beforeCurrent = string;
		if(idx != -1)
			beforeCurrent = string.substring(0, idx);
		Matcher linkMatcher = pageLinkPattern.matcher(beforeCurrent);
		String link = "";

		while(linkMatcher.find()) {
			link = linkMatcher.group(1).replaceFirst("^\\./", "");
			if(!linkMatcher.group(2).equals("*다음검색*"))
				prevPage = link;
		}

		String afterCurrent = string;
		if(idx != -1)
			afterCurrent = string.substring(idx);

		linkMatcher = pageLinkPattern.matcher(afterCurrent);
		// only the first usable link after the current page counts
		while(linkMatcher.find()) {
			link = linkMatcher.group(1).replaceFirst("^\\./", "");
			if(!linkMatcher.group(2).equals("*이전검색*")) {
				nextPage = link;
				break;
			}
		}
	}

	// returns 0 once the page has been handed to loadArticle, 1 otherwise
	@Override
	public int fetchPage(BaseActivity context, String string) {
		if(string == null)
			return 1;
		// The head before the token goes to parseBoardPage and the tail to loadArticle.
		// loadArticle's result does not change the return value.
		int idx = string.indexOf(context.getResources().getString(R.string.token_list_begin));
		if(idx == -1)
			return 1;
		if(!parseBoardPage(context, string.substring(0, idx)))
			return 1;
		string = string.substring(idx);

		loadArticle(context, string);
		return 0;
	}

	/**
	 * Category 0 keeps the default color; other categories index the app's color array.
	 */
	protected void applyColor(Context context, Post post) {
		post.color = defaultColor;
		if(post.category != 0)
			post.color = AppUtils.getColorFromArray(context, post.category);
	}

	/**
	 * Always returns true in this code. Login state, boards and categories are parsed in that
	 * order.
	 */
	public boolean parseBoardPage(BaseActivity context, String string) {
		boolean success = true;
		parseLoginState(context, string);
		initBoards(context, string);
		parseCategories(string);
		return success;
	}


	/**
	 * Receives the page from the list-begin token onward and returns whether a post was built.
	 */
	protected abstract boolean loadArticle(Context context, String string);
	
	@Override
	public String getNextPageUrl() {
		return nextPage;
	}
	public ArrayList getCategories() { return categories; }

	@Override public String getPrevPageUrl() {
		return prevPage;
	}
}
