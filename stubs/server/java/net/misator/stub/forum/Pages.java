// Stand-in for the forum site's page templates: renders the stored data in the markup the app's parsers read
// (network/*Parser.java; see the token_* strings of res/values/urls.xml).
package net.misator.stub.forum;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.misator.stub.forum.Forum.Board;
import net.misator.stub.forum.Forum.Comment;
import net.misator.stub.forum.Forum.Member;
import net.misator.stub.forum.Forum.Memo;
import net.misator.stub.forum.Forum.Post;
import net.misator.stub.forum.Forum.Scrap;
import net.misator.stub.forum.Forum.Upload;

/**
 * Turns Forum data into the HTML the pages use: the shared header, the board list or photo list,
 * the article with its comments, the write form, the memo box and view, the scrap list, plus the
 * JSON array for hit.php. Every user text passes through esc, text or json before it is placed in
 * markup. Paging everywhere uses pages() and slice(). For example, 31 posts at 15 a page give
 * max(1, (31+14)/15) = 3 pages, and page 3 is subList(30, 31), a single post. A page past the end
 * yields an empty slice, which is why list and article clamp the page number first.
 */
final class Pages {
	static final int LIST_PAGE = 15, PHOTO_PAGE = 3, COMMENT_PAGE = 10, MEMO_PAGE = 5, SCRAP_PAGE = 5;
	static final int UPLOAD_SLOTS = 2, UPLOAD_MAX = 2097152;
	static final String SITE = "http://clien.net/cs2/";
	static final String LIST_BEGIN = "<!-- list begin -->", FORM_BEGIN = "<!-- form begin -->",
		ARTICLE_BEGIN = "<div id=\"view_content\">", PHOTO_BODY_BEGIN = "<div class=\"view_content\">",
		ARTICLE_END = "<!-- view end -->", PHOTO_BEGIN = "<!-- photo begin -->";
	static final String SKIN = "../skin/board/cheditor/img/";
	private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
		SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), SHORT = DateTimeFormatter.ofPattern("yy-MM-dd"),
		TIME = DateTimeFormatter.ofPattern("HH:mm");

	private Pages() {}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

	/** Plain text as HTML: escaped, line breaks as br. */
	static String text(String s) { return esc(s).replace("\n", "<br/>"); }

	static String date(LocalDateTime d) { return d.format(MINUTES); }

	static String alert(String message) {
		return "<html><head><meta charset=\"utf-8\"></head><body>\n<script>alert(\""
			+ message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\");history.back();</script>\n</body></html>";
	}

	/** The answer of a successful action: the page the site moves on to (no alert). */
	static String moveTo(String url) {
		return "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + url + "\"></head><body>\n"
			+ "<script>location.replace(\"" + url + "\");</script>\n<a href=\"" + url + "\">" + url + "</a>\n</body></html>";
	}

	/** Page head: login state, memo icon, the side navigation of the small groups and the board's categories. */
	static String header(Forum f, Member viewer, Board board) {
		StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
			.append(board == null ? "CLIEN" : esc(board.title)).append("</title></head><body>\n<div id=\"account\">\n");
		if (viewer != null) {
			s.append("<!-- 로그인 후 -->\n<span class=\"nick\">").append(esc(viewer.nick)).append("</span>\n")
				.append("<a href=\"./memo.php?kind=recv\"><img src=\"../img/icon_account_mail")
				.append(f.hasUnread(viewer.id) ? "_on" : "").append(".gif\" alt=\"memo\"></a>\n")
				.append("<a href=\"./logout.php\">logout</a>\n");
		} else
			s.append("<a href=\"./login.php\">login</a>\n");
		s.append("</div>\n<!-- 소모임 사이드 내비게이션 바 -->\n<div id=\"side_nav\">\n<!-- 사용자 S-->\n");
		s.append(navLink(f, "cm_mac")).append(navLink(f, "cm_bike")).append("<!-- 사용자 E-->\n").append(navLink(f, "cm_new"));
		s.append("<p>전체소모임</p>\n</div>\n");
		if (board != null && !board.categories.isEmpty()) {
			s.append("<ul class=\"board_category\">\n<li>전체</li>\n");
			for (String c : board.categories)
				s.append("<li>").append(esc(c)).append("</li>\n");
			s.append("</ul>\n");
		}
		return s.toString();
	}

	private static String navLink(Forum f, String table) {
		return "<a href=\"../bbs/board.php?bo_table=" + table + "\"><img src=\"../img/blet_nav.gif\" />" + esc(f.board(table).title) + "</a>\n";
	}

	static String footer() { return "</body></html>\n"; }

	/** The author fragment: nick (or nick image) inside the side-view link. */
	static String author(Forum f, String id) {
		Member m = f.member(id);
		if (m == null)
			return "<span class='guest'>" + esc(id) + "</span>";
		String email = Base64.getEncoder().encodeToString(m.email().getBytes(StandardCharsets.UTF_8));
		String nick = m.imagePath() == null ? "<span class='member'>" + esc(m.nick) + "</span>"
			: "<img src='" + m.imagePath() + "' align='absmiddle' border='0'>";
		return "<a href=\"javascript:;\" onclick=\"showSideView(this, '" + m.id + "', '" + esc(m.nick) + "', '" + email + "', '');\">"
			+ nick + "</a>";
	}

	/** What a list shows as the writer: nick text, or the nick image path. */
	static String writer(Forum f, String id) {
		Member m = f.member(id);
		return m == null ? id : m.imagePath() != null ? m.imagePath() : m.nick;
	}

	/** Board paging: links one per line, the current page marked cur_page. */
	static String paging(String href, int page, int pages) {
		StringBuilder s = new StringBuilder("<div class=\"paging\">\n");
		for (int i = Math.max(1, page - 4); i <= Math.min(pages, page + 5); i++)
			s.append(i == page ? "<span class='cur_page'>" + i + "</span>\n" : "<a href='" + href + "&page=" + i + "'>" + i + "</a>\n");
		return s.append("</div>\n").toString();
	}

	/** Paging of the memo box and the scrap list: the current page in bold, the link after it is the next page. */
	private static String boldPaging(String cell, String href, int page, int pages) {
		StringBuilder s = new StringBuilder("<table width=\"100%\"><tr>" + cell + "\n");
		for (int i = 1; i <= pages; i++)
			s.append(i == page ? "<b>" + i + "</b>\n" : "<a href='" + href + "page=" + i + "'>" + i + "</a>\n");
		return s.append("</td></tr></table>\n").toString();
	}

	static int pages(int count, int size) { return Math.max(1, (count + size - 1) / size); }

	static <T> List<T> slice(List<T> all, int page, int size) {
		return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
	}

	/** board.php without wr_id: the list (rows for BoardListParser, or photo parts for ArticleSplitParser). */
	static String list(Forum f, Member viewer, Board b, Map<String, String> q, int page) {
		String sca = q.getOrDefault("sca", ""), sfl = q.getOrDefault("sfl", ""), stx = q.getOrDefault("stx", "");
		List<Post> all = f.search(b.table, sca, sfl, stx);
		int size = b.isPhoto() ? PHOTO_PAGE : LIST_PAGE, pages = pages(all.size(), size);
		page = Math.min(page, pages);
		String href = "./board.php?bo_table=" + b.table + (sca.isEmpty() ? "" : "&sca=" + enc(sca))
			+ (stx.isEmpty() ? "" : "&sfl=" + enc(sfl) + "&stx=" + enc(stx));
		StringBuilder s = new StringBuilder(header(f, viewer, b)).append(LIST_BEGIN).append("\n");
		if (b.isPhoto()) {
			for (Post p : slice(all, page, size))
				s.append(PHOTO_BEGIN).append("\n").append(viewHead(f, b, p)).append(PHOTO_BODY_BEGIN).append("\n")
					.append(body(p)).append("</div>\n").append(ARTICLE_END).append("\n").append(comments(f, viewer, f.thread(p)));
		} else {
			s.append("<table class=\"board_list\">\n<tr><th>번호</th>").append(b.categories.isEmpty() ? "" : "<th>분류</th>")
				.append("<th>제목</th><th>글쓴이</th><th>날짜</th><th>조회</th></tr>\n");
			if (all.isEmpty())
				s.append("<tr><td colspan=\"5\">게시물이 없습니다.</td></tr>\n");
			for (Post p : slice(all, page, size)) {
				s.append("<tr class=\"mytr\">\n<td>").append(p.id).append("</td>\n");
				if (!b.categories.isEmpty())
					s.append("<td class=\"post_category\">").append(p.category.isEmpty() ? "" : "<a href='./board.php?bo_table="
						+ b.table + "&sca=" + enc(p.category) + "'>" + esc(p.category) + "</a>").append("</td>\n");
				int n = f.commentCount(p);
				s.append("<td class=\"post_subject\"><a href='./board.php?bo_table=").append(b.table).append("&wr_id=").append(p.id)
					.append("&page=").append(page).append("'>").append(highlight(p.subject, sfl, stx)).append("</a>")
					.append(n == 0 ? "" : " <span>[" + n + "]</span>").append("</td>\n")
					.append("<td class=\"post_name\">").append(author(f, p.author)).append("</td>\n")
					.append("<td><span title=\"").append(p.date.format(SECONDS)).append("\">")
					.append(p.date.toLocalDate().equals(LocalDate.now()) ? p.date.format(TIME) : p.date.format(SHORT)).append("</span></td>\n")
					.append("<td>").append(p.hits).append("</td>\n</tr>\n");
			}
			s.append("</table>\n");
		}
		return s.append(paging(href, page, pages)).append(footer()).toString();
	}

	private static String highlight(String subject, String sfl, String stx) {
		if (stx.isEmpty() || !sfl.isEmpty() && !sfl.startsWith("wr_subject"))
			return esc(subject);
		Matcher m = Pattern.compile(Pattern.quote(esc(stx.trim())), Pattern.CASE_INSENSITIVE).matcher(esc(subject));
		return m.replaceAll(r -> "<span class='search_text'>" + Matcher.quoteReplacement(r.group()) + "</span>");
	}

	private static String viewHead(Forum f, Board b, Post p) {
		return "<div class=\"view_head\">\n"
			+ (p.category.isEmpty() || b.categories.isEmpty() ? "" : "<h3 class=\"category\">" + esc(p.category) + "</h3>\n")
			+ "<h4><span><a href='./board.php?bo_table=" + b.table + "&wr_id=" + p.id + "'>" + esc(p.subject) + "</a></span></h4>\n"
			+ "<p class=\"user_info\">" + author(f, p.author) + "</p>\n"
			+ "<p class=\"post_info\"> " + date(p.date) + " ,  Hit : " + p.hits + " ,  Vote : " + p.votes + "</p>\n</div>\n";
	}

	/** The article body: attachment links, attached images, then the content (HTML when html1/html2, else text). */
	static String body(Post p) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < p.files.size(); i++) {
			Upload u = p.files.get(i);
			if (u != null)
				s.append("<div class=\"attach_file\"><a href=\"").append(SITE).append("bbs/download.php?bo_table=").append(p.table)
					.append("&wr_id=").append(p.id).append("&no=").append(i).append("\">").append(esc(u.name)).append("</a> (")
					.append(u.bytes.length).append(" bytes)</div>\n");
		}
		for (Upload u : p.files)
			if (u != null && u.isImage())
				s.append("<p><img src=\"").append(SITE).append("data/file/").append(p.table).append("/").append(u.storedName).append("\"></p>\n");
		String content = p.html.equals("html1") ? p.content : p.html.equals("html2") ? p.content.replace("\n", "<br/>") : text(p.content);
		return s.append(content).append("\n").toString();
	}

	/** board.php with wr_id: the article, its buttons, and one page of comments. */
	static String article(Forum f, Member viewer, Board b, Post p, int commentPage) {
		StringBuilder s = new StringBuilder(header(f, viewer, b)).append(LIST_BEGIN).append("\n").append(viewHead(f, b, p));
		s.append("<div class=\"view_content_btn\">");
		if (viewer != null && viewer.id.equals(p.author))
			s.append("<a href=\"./write.php?bo_table=").append(b.table).append("&w=u&wr_id=").append(p.id).append("\">modify</a> ")
				.append("<a href=\"javascript:del('./delete.php?bo_table=").append(b.table).append("&wr_id=").append(p.id).append("');\">delete</a> ");
		s.append("<a href=\"./board.php?bo_table=").append(b.table).append("\">list</a></div>\n");
		s.append(ARTICLE_BEGIN).append("\n").append(body(p)).append("</div>\n").append(ARTICLE_END).append("\n");
		List<Map.Entry<Comment, Integer>> thread = f.thread(p);
		int pages = pages(thread.size(), COMMENT_PAGE);
		commentPage = Math.max(1, Math.min(commentPage, pages));
		s.append(comments(f, viewer, slice(thread, commentPage, COMMENT_PAGE))).append(commentPager(b, p, commentPage, pages));
		return s.append(footer()).toString();
	}

	/** A post's comments, as the article page and the photo list show them. */
	private static String comments(Forum f, Member viewer, List<Map.Entry<Comment, Integer>> thread) {
		StringBuilder s = new StringBuilder("<div id=\"comments\">\n");
		for (Map.Entry<Comment, Integer> e : thread)
			s.append(comment(f, viewer, e.getKey(), e.getValue()));
		return s.append("</div>\n").toString();
	}

	private static String comment(Forum f, Member viewer, Comment c, int depth) {
		StringBuilder s = new StringBuilder("<div class=\"reply_base\" style=\"margin-left:").append(depth == 0 ? 1 : depth * 20)
			.append("px\">\n<div class=\"reply_head\"><ul>\n<li class=\"user_id\">")
			.append(depth == 0 ? "" : "<img src=\"" + SKIN + "blet_re2.gif\">").append(author(f, c.author)).append("</li>\n")
			.append("<li> (").append(date(c.date)).append(")</li>\n");
		if (viewer != null && viewer.id.equals(c.author))
			s.append("<li><a href=\"javascript:comment_box('").append(c.id).append("', 'cu');\"><img src=\"").append(SKIN)
				.append("icon_reply_modify.gif\" alt=\"modify\"></a> <a href=\"javascript:comment_delete('./delete_comment.php?bo_table=")
				.append(c.table).append("&comment_id=").append(c.id).append("');\"><img src=\"").append(SKIN)
				.append("icon_reply_del.gif\" alt=\"delete\"></a></li>\n");
		return s.append("</ul></div>\n<input type=hidden id='secret_comment_").append(c.id).append("' value=''>\n")
			.append("<div class=\"reply_content\">").append(text(c.content)).append("<span id='edit_").append(c.id)
			.append("'></span></div></div>\n").toString();
	}

	/** The link to the next comment page (&comment_page=N), which ArticleParser reads; none on the last page. */
	static String commentPager(Board b, Post p, int page, int pages) {
		if (page >= pages)
			return "";
		return "<div class=\"comment_paging\"><a href='./board.php?bo_table=" + b.table + "&wr_id=" + p.id
			+ "&comment_page=" + (page + 1) + "'>" + (page + 1) + "</a></div>\n";
	}

	/** write.php: the write form (new post), or the edit form filled from the post (w=u). */
	static String writeForm(Forum f, Member viewer, Board b, Post p) {
		StringBuilder s = new StringBuilder(header(f, viewer, b)).append(FORM_BEGIN).append("\n")
			.append("<form name=\"fwrite\" method=\"post\" action=\"./write_update.php\" enctype=\"multipart/form-data\">\n")
			.append("<input type=hidden name=w value=\"").append(p == null ? "" : "u").append("\">\n")
			.append("<input type=hidden name=bo_table value=\"").append(b.table).append("\">\n")
			.append("<input type=hidden name=wr_id value=\"").append(p == null ? "" : p.id).append("\">\n");
		if (!b.categories.isEmpty()) {
			s.append("<select name=ca_name required itemname=\"분류\">\n");
			for (String c : b.categories)
				s.append("<option value=\"").append(esc(c)).append("\">").append(esc(c)).append("</option>\n");
			s.append("</select>\n");
		}
		String html = p == null ? "" : p.html;
		String content = p == null ? "" : html.isEmpty() ? p.content.replace("'", "&#039;") : esc(p.content);
		s.append("<input class=ed style=\"width:100%;\" name=wr_subject itemname=\"제목\" required value=\"")
			.append(p == null ? "" : esc(p.subject)).append("\">\n")
			.append("<input onclick='html_auto_br(this);' type=checkbox value='").append(html).append("' name='html'")
			.append(html.isEmpty() ? "" : " checked").append(">\n")
			.append("<textarea id=\"wr_content\" name=\"wr_content\" class=tx style='width:100%;' rows=10 itemname=\"내용\" required>")
			.append(content).append("</textarea>\n<script>\n");
		if (p != null && !p.category.isEmpty())
			s.append("document.fwrite.ca_name.value = \"").append(esc(p.category)).append("\";\n");
		if (p != null)
			for (Upload u : p.files) // a free slot is listed empty, so later slots keep their places
				s.append("add_file('").append(u == null ? "" : esc(u.name).replace("'", "&#039;")).append("');\n");
		s.append("</script>\n<p>최대 업로드 파일 갯수 : ").append(UPLOAD_SLOTS).append("개 / 업로드 최대용량 :  ")
			.append(String.format("%,d", UPLOAD_MAX)).append(" 바이트</p>\n</form>\n");
		return s.append(footer()).toString();
	}

	/** memo.php: one page of a memo box (kind recv / send / save). */
	static String memoList(Forum f, Member viewer, String kind, int page) {
		List<Memo> box = f.box(viewer.id, kind);
		int pages = pages(box.size(), MEMO_PAGE);
		StringBuilder s = new StringBuilder(header(f, viewer, null)).append("<div class=\"memo_box\">\n");
		int n = (page - 1) * MEMO_PAGE;
		for (Memo m : slice(box, page, MEMO_PAGE))
			s.append("<table width=\"98%\" cellpadding=\"0\" cellspacing=\"0\">\n<tr>\n")
				.append("<td width=\"30\"><input type=\"checkbox\" name=\"chk_me_id[]\" value=\"").append(m.id).append("\"></td>\n")
				.append("<td width=\"40\">").append(++n).append("</td>\n")
				.append("<td width=\"140\">").append(author(f, kind.equals("send") ? m.to : m.from)).append("</td>\n")
				.append("<td><a href='./memo.php?kind=").append(kind).append("&class=view&me_id=").append(m.id).append("'>")
				.append(esc(m.subject)).append("</a></td>\n")
				.append("<td width=\"120\"><span class=\"style8\">").append(date(m.sent)).append("</span></td>\n")
				.append("<td width=\"120\"><span class=\"style8\">").append(m.read == null ? "읽지 않음" : date(m.read))
				.append("</span></td>\n</tr>\n</table>\n");
		s.append("</div>\n").append(boldPaging("<td align=\"center\" valign=\"middle\">", "?kind=" + kind + "&", page, pages));
		return s.append(footer()).toString();
	}

	/** memo.php?class=view: one memo. */
	static String memoView(Forum f, Member viewer, Memo m) {
		return header(f, viewer, null) + "<table width=\"100%\" class=\"memo_view\">\n"
			+ "<tr><td style=\"padding-left:5px;\">제목</td><td><span style=\"padding-left:5px;\">" + esc(m.subject) + "</span></td></tr>\n"
			+ "<tr><td align=\"center\">보낸사람</td><td><span style=\"padding-left:5px;\">" + author(f, m.from)
			+ " (" + date(m.sent) + ")</span></td></tr>\n"
			+ "<tr><td align=\"center\">받는사람</td><td><span style=\"padding-left:5px;\">" + author(f, m.to)
			+ " (" + (m.read == null ? "읽지 않음" : date(m.read)) + ")</span></td></tr>\n"
			+ "<tr><td colspan=\"2\" style=\"padding:10px;\" align=left>" + text(m.body) + "</td></tr>\n</table>\n" + footer();
	}

	/** scrap.php: one page of the member's scraps. */
	static String scrapList(Forum f, Member viewer, int page) {
		List<Scrap> all = f.scraps(viewer.id);
		int pages = pages(all.size(), SCRAP_PAGE);
		StringBuilder s = new StringBuilder(header(f, viewer, null)).append("<table width=\"100%\" class=\"scrap_list\">\n")
			.append("<tr height=25 align=\"center\"><td>번호</td><td>게시판</td><td>제목</td><td>글쓴이</td><td>메모</td><td>날짜</td><td>삭제</td></tr>\n");
		int n = (page - 1) * SCRAP_PAGE;
		for (Scrap sc : slice(all, page, SCRAP_PAGE)) {
			Post p = f.post(sc.table, sc.postId);
			Board b = f.board(sc.table);
			String subject = esc(p == null ? "(삭제된 글)" : p.subject);
			s.append("<tr height=25 bgcolor=\"#F6F6F6\" align=\"center\">\n<td>").append(++n).append("</td>\n")
				.append("<td><a href=\"./board.php?bo_table=").append(sc.table).append("\" target=\"_blank\">")
				.append(esc(b == null ? sc.table : b.title)).append("</a></td>\n")
				.append("<td><a href=\"javascript:;\" onclick=\"opener.document.location.href='./board.php?bo_table=").append(sc.table)
				.append("&wr_id=").append(sc.postId).append("';\" title=\"").append(subject).append("\">").append(subject).append("</a></td>\n")
				.append("<td>").append(p == null ? "" : author(f, p.author)).append("</td>\n")
				.append("<td><a href=\"javascript:;\" title=\"memo\">").append(esc(sc.memo)).append("&nbsp;<a href=\"javascript:memo_box(")
				.append(sc.id).append(")\"><img src=\"../img/icon_memo.gif\" border=\"0\"></a></a></td>\n")
				.append("<td>").append(date(sc.date)).append("</td>\n")
				.append("<td><a href=\"./scrap_delete.php?ms_id=").append(sc.id).append("\">삭제</a></td>\n</tr>\n");
		}
		s.append("</table>\n").append(boldPaging("<td height=\"30\" align=\"center\">", "?", page, pages));
		return s.append(footer()).toString();
	}

	/** hit.php: [name, id offset, time offset, [[id, writer, subject html, comments, time, hits], ...]], most hits first. */
	static String hitJson(Forum f, Board b) {
		StringBuilder s = new StringBuilder("[").append(json(b.table)).append(",0,32400,[");
		List<Post> all = f.search(b.table, null, null, null);
		all.sort((x, y) -> y.hits - x.hits);
		for (int i = 0; i < all.size(); i++) {
			Post p = all.get(i);
			s.append(i == 0 ? "" : ",").append("[").append(p.id).append(",").append(json(writer(f, p.author))).append(",")
				.append(json(esc(p.subject))).append(",").append(json(String.valueOf(f.commentCount(p)))).append(",")
				.append(p.date.atZone(ZoneId.systemDefault()).toEpochSecond()).append(",").append(p.hits).append("]");
		}
		return s.append("]]").toString();
	}

	static String json(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
