/*
 * Turns the HTML of one board article page into a BoardPost holding author, date, hit count,
 * category, subject, a self-contained HTML body for display and the comment list. fetchPage in the
 * base class runs parseBoardPage on the part of the page before the list token, which fills
 * categoryIndex. It then passes the rest to loadArticle, which calls buildArticle, so category
 * lookup relies on that earlier step. buildArticle applies fixed regexes to the markup, then
 * parseArticleBody rewrites the body. Replies, color and the next comment page are filled in only
 * when the body parse succeeds. The result is kept for getArticle.
 */
package net.misator.app.clian.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.app.clian.R;
import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;
import net.misator.app.clian.support.AppUtils;
import net.misator.app.clian.ui.UserSettings;

public class ArticleParser extends BasePageParser {
	private static final Pattern userInfoPattern = Pattern.compile("<p class=\"user_info\">(.*?)<\\/p>");
	/**
	 * The spacing around the commas must match exactly; the groups are the date text, the hit
	 * count and the vote count, in that order.
	 */
	private static final Pattern postInfoPattern = Pattern.compile("<p class=\"post_info\"> (.*?) ,  Hit : (\\d+) ,  Vote : (\\d+)<\\/p>");
	private static final Pattern categoryPattern = Pattern.compile("<h3 class=\"category\">(.*?)<\\/h3>");
	/**
	 * Fallback for a category heading that wraps the name in a bracketed link; group 1 is the link
	 * text only.
	 */
	private static final Pattern categoryLinkPattern = Pattern.compile("<h3 class=\"category\">\\[<a.*?>(.*?)</a>\\]<\\/h3>");
	private static final Pattern titlePattern = Pattern.compile("<h4><span>(.*?)<\\/span><\\/h4>", Pattern.DOTALL);
	private static final Pattern viewButtonPattern = Pattern.compile("(?s)<(p|div) class=\"view_content_btn\">(.*?)<\\/(p|div)>");
	/**
	 * Matches opening img, object or embed tags in any letter case; group 2 is the attribute text
	 * up to the first '>'.
	 */
	private static final Pattern embedPattern = Pattern.compile("<(img|object|embed) (.*?)>", Pattern.CASE_INSENSITIVE);
	/**
	 * The article page's comment pager. While a further comment page exists, the page holds (after
	 * token_list_begin, after the comments) <div class="comment_paging"><a href='board.php?bo_table=T&wr_id=W&comment_page=N'>,
	 * N being the next comment page (a raw '&', single quotes); the last comment page has no such
	 * block, so nextCommentPage stays 0.
	 */
	private static final Pattern commentPagingPattern = Pattern.compile("<div class=\"comment_paging\">\\s*<a href='[^']*[?&]comment_page=(\\d+)'");

	/**
	 * Static, so it is shared by every parser: it is loaded from assets on the first body parse
	 * and reused after that, and it is never null once loaded because readAsset always returns a
	 * buffer.
	 */
	private static StringBuffer itemScript = null;

	private final String boardId;
	private final UserSettings settings;

	private BoardPost article;
	private int postId;

	/**
	 * A non-numeric id leaves postId at 0, which loadArticle reads as "keep the id found in the
	 * page".
	 */
	public ArticleParser(String boardTable, String articleId, UserSettings settings, int defaultColor) {
		this(boardTable, settings, defaultColor);
		try {
			postId = Integer.parseInt(articleId);
		} catch (NumberFormatException e) {
			postId = 0;
		}
	}

	public ArticleParser(String boardId, UserSettings settings, int defaultColor) {
		super(defaultColor);
		this.boardId = boardId;
		this.settings = settings;
	}


	/**
	 * Builds one Reply from a comment block; the nested bit is set either by the caller or by
	 * finding the nested-reply bullet image before the user id.
	 */
	private static Reply parseReply(boolean isChild, String string) {
		Pattern secretPattern = Pattern.compile("<input type=hidden id='secret_comment_(.*?)'.*?>");
		Pattern userIdPattern = Pattern.compile("(?s)<li class=\"user_id\">(.*?)</li>");
		Pattern childUserIdPattern = Pattern.compile("<li class=\"user_id\"><img src=\"../skin/board/.*?/img/blet_re2.gif\">(.*?)</li>");
		// Ten date characters, a space, then five time characters; the short pattern below accepts
		// an eight-character date, and "20" is prepended to it so both forms come out the same
		// length.
		Pattern longDatePattern = Pattern.compile("<li> \\((.......... .....)");
		Pattern shortDatePattern = Pattern.compile("<li> \\((........ .....)");
		Pattern contentPattern = Pattern.compile("<div class=\"reply_content\".*?>(.*?)<span", Pattern.DOTALL);
		Pattern editIconPattern = Pattern.compile("<img src=\"../skin/board/.*?/img/icon_reply_modify.gif\"");
		Pattern deleteIconPattern = Pattern.compile("<img src=\"../skin/board/.*?/img/icon_reply_del.gif\"");
		Matcher matcher = null;
		Reply reply = new Reply();
		// flag bits: 1 editable, 2 deletable, 4 nested reply
		if(isChild)
			reply.flags |= 4;

		matcher = secretPattern.matcher(string);
		if(matcher.find())
			reply.postId = Integer.parseInt(matcher.group(1));

		matcher = editIconPattern.matcher(string);
		if(matcher.find())
			reply.flags |= 1;

		matcher = deleteIconPattern.matcher(string);
		if(matcher.find())
			reply.flags |= 2;

		matcher = childUserIdPattern.matcher(string);
		if(matcher.find()) {
			reply.flags |= 4;
			parseAuthor(reply.meta, matcher.group(1), true);
		} else {
			matcher = userIdPattern.matcher(string);
			if(matcher.find())
				parseAuthor(reply.meta, matcher.group(1), true);
		}

		// A block with no recognisable writer gets no date; its body is its visible text, with
		// tags, bracketed runs, newlines and tabs removed.
		if(reply.meta.writer != null) {
			matcher = longDatePattern.matcher(string);
			if(matcher.find()) {
				reply.date = matcher.group(1);
			} else {
				matcher = shortDatePattern.matcher(string);
				if(matcher.find())
					reply.date = "20" + matcher.group(1);
			}

			matcher = contentPattern.matcher(string);
			if(matcher.find()) {
				String content = matcher.group(1).trim();
				// Escapes every ampersand, then restores those that start an entity: "a & b"
				// becomes "a &amp; b", while "&lt;" becomes "&amp;lt;" and is turned back into
				// "&lt;".
				content = content.replaceAll("&", "&amp;");
				content = content.replaceAll("&amp;([^ ;]+);", "&$1;");
				reply.body = content;
			}
		} else {
			String text = string.replaceAll("<[^>]*>", "");
			text = text.replaceAll("\\[[^>]*\\]", "");
			text = text.replaceAll("[\n\t]", "");
			reply.body = text.trim();
		}
		return reply;
	}

	/**
	 * Each reply_base div is one comment, and a margin-left other than 1px marks it as nested; the
	 * lazy match ends at the first "</div></div>". Only when none match, reply_head blocks up to a
	 * textarea are read instead and tagged with flag 0x10.
	 */
	private static void parseReplies(BoardPost article, String string) {
		article.comments = new ArrayList();
		String sSeq = "<div class=\"reply_base\" style=\"margin-left:(\\d+)px\">(.*?)<\\/div><\\/div>";
		Pattern pattern = Pattern.compile(sSeq, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(string);

		while(matcher.find()) {
			int depth = Integer.parseInt(matcher.group(1));
			Reply reply = parseReply(depth != 1, matcher.group(2).trim());
			article.comments.add(reply);
		}

		if(article.comments.isEmpty()) {
			String sSeq1 = "<div class=\"reply_head\" >(.*?)<\\/textarea>";
			Pattern pattern1 = Pattern.compile(sSeq1, Pattern.DOTALL);
			Matcher matcher1 = pattern1.matcher(string);
			while(matcher1.find()) {
				Reply reply = parseReply(false, matcher1.group(1).trim());
				reply.flags |= 0x10;
				article.comments.add(reply);
			}
		}
	}

	/**
	 * Returns false when neither begin token or the end token is present, and buildArticle then
	 * discards the article. Otherwise it builds a complete html document: a style header that
	 * depends on theme, font size and screen, then the rewritten body and the asset script.
	 */
	@SuppressLint("ServiceCast") private boolean parseArticleBody(Context context, BoardPost article, String string) {
		boolean largeScreen = AppUtils.isXLargeScreen(context);
		String beginToken1 = context.getResources().getString(R.string.token_article_begin1);
		String beginToken2 = context.getResources().getString(R.string.token_article_begin2);
		int begin = string.indexOf(beginToken1);
		begin = begin == -1 ? string.indexOf(beginToken2) : begin;
		if(begin == -1)
			return false;
		int end = string.lastIndexOf(context.getResources().getString(R.string.token_article_end));
		if(end == -1)
			return false;
		// The slice stops one character before the last end token.
		end -= 1;

		String bodyFragment = string.substring(begin, end);
		// Drops the first button block so it is not rendered inside the body.
		bodyFragment = bodyFragment.replaceFirst("(?s)<(p|div) class=\"view_content_btn\">(.*?)<\\/(p|div)>", "");
		StringBuilder htmlBuilder = new StringBuilder();
		StringBuffer targetBuffer = new StringBuffer();

		htmlBuilder.append("<html><head>");
		htmlBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\" />");
		htmlBuilder.append("<style>body{");
		switch(settings.theme) {
		case 0:
			htmlBuilder.append("color:#000000;background-color:#ffffff;");
			break;

		case 1:
			htmlBuilder.append("color:#dddddd;background-color:#000000;");
			break;
		}

		// The system font scale multiplies the user's size: a fontSize of 16 at scale 1.25 writes
		// font-size:20.0px.
		float scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
		htmlBuilder.append("font-size:" + settings.fontSize * scale + "px;");
		htmlBuilder.append("}");

		// style definitions
		htmlBuilder.append("p { margin-top:0; margin-bottom:0; }");
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// embedded video size from the shorter screen side in density-independent pixels
		int videoWidth = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
		float logicalDensity = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		// Guards the division below when densityDpi reports 0.
		if(logicalDensity == 0)
			logicalDensity = 1;
		videoWidth /= logicalDensity;
		if(largeScreen) {
			htmlBuilder.append(".iW { padding-left:3px; padding-right:3px;");
			videoWidth *= 0.85;
		} else {
			htmlBuilder.append(".iW { padding-left:5px; padding-right:5px; width:96%;");
			videoWidth *= 0.9;
		}
		int videoHeight = videoWidth * 9 / 16;

		htmlBuilder.append(" } ");
		htmlBuilder.append("</style>");
		htmlBuilder.append("</head><body>");

		String bodyText = bodyFragment;

		// Every YouTube embed or iframe becomes an iframe of the computed size plus a watch link;
		// $2 keeps whatever precedes "//", and $4 is the video id up to '?' or the closing quote.
		bodyText = bodyText.replaceAll("(?i)<(embed|iframe).*?[ \t]src=\"(.*?)//www.youtube.com/(v|embed)/(.*?)[\\?\"].*?<\\/(embed|iframe)>",
			"<div align=center><iframe width='" + videoWidth + "' height='" + videoHeight +
			"' src=\"$2//www.youtube.com/embed/$4\" frameborder=\"0\" allowfullscreen></iframe><small><br/><a href=\"https://www.youtube.com/watch?v=$4\">youtu.be/$4</a></small></div>");
		// With article styles off, one quoted style attribute is removed per tag and every font
		// tag loses its attributes.
		if(!settings.articleStyle) {
			bodyText = bodyText.replaceAll("(?i)<(.*?)[ \t]style=(['\"]).*?\\2(.*?)>", "<$1$3>");
			bodyText = bodyText.replaceAll("(?i)<font[ \t].*?>", "<font>");
		}

		Matcher matcher = embedPattern.matcher(bodyText);
		String sRegex;
		// Large screens keep width and height, so images there keep their own size.
		if(largeScreen)
			sRegex = "(?i)(style|class|alt)";
		else
			sRegex = "(?i)(width|height|style|class|alt)";
		String sCover = "";
		int nImgCount = 0;
		while(matcher.find()) {
			String tagName = matcher.group(1);

			boolean isImage = tagName.equalsIgnoreCase("img");
			if(isImage)
				nImgCount++;

			String attributes = matcher.group(2);
			// Tags that point into ../skin/board/ are written back unchanged and do not get the iW
			// class.
			if(attributes.contains("../skin/board/"))
				matcher.appendReplacement(targetBuffer, "<" + tagName + " " + attributes + ">");
			else {
				StringBuffer attributeBuffer = new StringBuffer();
				// The trailing space lets the last quoted attribute match, since the pattern needs
				// '>' or a space after the closing quote; unquoted attributes never match and pass
				// through appendTail as they are.
				String attributeText = attributes + " ";
				Pattern attributePattern = Pattern.compile("(.*?)=(['\"])(.*?)\\2[> ]");
				Matcher attributeMatcher = attributePattern.matcher(attributeText);
				while(attributeMatcher.find()) {
					String sKey = attributeMatcher.group(1).trim();
					// Listed attributes are replaced with the empty sCover, which removes them.
					if(sKey.matches(sRegex)) {
						attributeMatcher.appendReplacement(attributeBuffer, sCover);
					} else {
						String sValue = attributeMatcher.group(3);
						// Backslash and dollar are escaped because appendReplacement reads them as
						// group references. The whole attribute string is escaped again below
						// before the outer appendReplacement.
						sValue = sValue.replace("\\", "\\\\").replace("$", "\\$");
						if(!settings.showImages) {
							if(isImage && sKey.equalsIgnoreCase("src"))
								sValue = "xaigo://" + sValue;
						}
						attributeMatcher.appendReplacement(attributeBuffer, sKey + "=\"" + sValue + "\" ");
					}
				}
				attributeMatcher.appendTail(attributeBuffer);
				String newAttributes = attributeBuffer.toString();
				newAttributes = newAttributes.replace("\\", "\\\\").replace("$", "\\$");
				// The iW class added here is the rule written in the style header, which gives
				// rewritten media padding and, on phones, 96% width.
				matcher.appendReplacement(targetBuffer, "<" + tagName + " " + newAttributes + " class='iW'>");
			}
		}

		matcher.appendTail(targetBuffer);

		StringBuffer sb = targetBuffer;
		sb.append("</div></body>");
		if(itemScript == null)
			itemScript = readAsset(context, "js/item.js");

		if(itemScript != null) {
			sb.append("<script>");
			sb.append(itemScript);
			sb.append("</script>");
		}

		sb.append("</html>");

		// The bar is added to the header part, so it sits above the body; it shows the image
		// count, and its button calls showImage() in the page script.
		if(nImgCount != 0 && !settings.showImages) {
			htmlBuilder.append("<div align=left style='background:#555555;color:white;' id='c_bar'>");
			htmlBuilder.append("<button onclick='showImage();'>" + "\uc774\ubbf8\uc9c0 \ud45c\uc2dc" + "</button>");
			htmlBuilder.append("<small>" + "\uc774\ubbf8\uc9c0 " + Integer.toString(nImgCount) + "\uc7a5\uc774 \ud3ec\ud568\ub41c \uae00\uc785\ub2c8\ub2e4." + "</small></div><br/>");
		}

		htmlBuilder.append(sb);

		article.body = htmlBuilder.toString();
		return true;
	}

	/**
	 * A title that holds a link with wr_id supplies both the post id and the link text; otherwise
	 * the whole fragment becomes the subject. Both are rendered through Html.fromHtml.
	 */
	private void parseTitle(BoardPost details, String string) {
		Pattern linkPattern = Pattern.compile("<a href=.*?&wr_id=(\\d+).*?'.*?>(.*?)<\\/a>");
		Matcher matcher = linkPattern.matcher(string);
		if(matcher.find()) {
			details.postId = Integer.parseInt(matcher.group(1));
			details.subject = Html.fromHtml(matcher.group(2));
		} else {
			details.subject = Html.fromHtml(string);
		}
	}

	/**
	 * The index is the name's position in the board page's category list. The first entry also
	 * maps to 0, so buildArticle treats it like an unknown name and tries categoryLinkPattern.
	 */
	private void parseCategory(BoardPost article, String string) {
		article.category = 0;
		Integer category = (Integer)categoryIndex.get(string);
		if(category != null)
			article.category = category;
	}

	/**
	 * Lines are joined with no newline between them. Any exception ends the read silently, and
	 * whatever was read so far is returned, which may be an empty buffer.
	 */
	private StringBuffer readAsset(Context context, String path) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream inputStream = context.getResources().getAssets().open(path);
			try {
				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
				String line;
				while((line = bufferedreader.readLine()) != null)
					sb.append(line);
			}
			finally {
				inputStream.close();
			}
		} catch (Exception exception) { }
		return sb;
	}

	/**
	 * The id given to the constructor, when non-zero, overrides the one parseTitle read from the
	 * page.
	 */
	@Override protected boolean loadArticle(Context context, String html) {
		article = buildArticle(context, html);
		if(article == null)
			return false;
		if(postId != 0)
			article.postId = postId;
		return true;
	}

	/**
	 * Each field regex uses only its first match in the whole page. Fields whose pattern is absent
	 * keep their defaults.
	 */
	protected BoardPost buildArticle(Context context, String string) {
		BoardPost article = new BoardPost();
		article.boardTable = boardId;
		Matcher matcher = userInfoPattern.matcher(string);
		if(matcher.find())
			parseAuthor(article.meta, matcher.group(1), true);

		matcher = postInfoPattern.matcher(string);
		if(matcher.find()) {
			article.date = matcher.group(1);
			article.viewCount = Integer.parseInt(matcher.group(2));
			article.depth = Integer.parseInt(matcher.group(3));
		}

		matcher = categoryPattern.matcher(string);
		if(matcher.find()) {
			parseCategory(article, matcher.group(1));
			if(article.category == 0) {
				matcher = categoryLinkPattern.matcher(string);
				if(matcher.find())
					parseCategory(article, matcher.group(1));
			}
		}

		matcher = viewButtonPattern.matcher(string);
		if(matcher.find()) {
			String sButtons = matcher.group(2);
			// A button block that contains "delete" adds one to flags.
			if(sButtons.contains("delete"))
				article.flags++;
		}


		matcher = titlePattern.matcher(string);
		if(matcher.find())
			parseTitle(article, matcher.group(1));

		// Replies, color and comment paging are parsed only after the body succeeded; a failed
		// body makes the method return null.
		boolean isOk = parseArticleBody(context, article, string);
		if(isOk) {
			parseReplies(article, string);
			applyColor(context, article);
			matcher = commentPagingPattern.matcher(string);
			if(matcher.find())
				article.nextCommentPage = Integer.parseInt(matcher.group(1));
		} else {
			article = null;
		}

		return article;
	}

	public BoardPost getArticle() {
		return article;
	}

	@Override public void clear() { }
}
