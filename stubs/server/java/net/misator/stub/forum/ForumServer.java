// Stand-in for the forum web site (http://clien.net/cs2/bbs/*.php, member images, attachments) and the donation
// endpoint (POST /donate): one JDK HTTP server on 127.0.0.1 that the app reaches through the http.proxyHost/Port proxy
// properties. It serves every request by its path, whatever the host, and never connects anywhere.
package net.misator.stub.forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
 * Serves the forum and donation requests from in-memory data, on one loopback HTTP server. Each
 * request is first parsed into a Req: query fields, then a url-encoded or multipart body, plus the
 * PHPSESSID cookie. A query field wins over a body field of the same name, because both go in with
 * putIfAbsent. Then, while holding the lock on the shared Forum, the session's member is resolved
 * and route picks a handler by path alone. Handlers check the member and their fields, change
 * Forum, and answer with an alert page, a redirect page, JSON or raw bytes. A RuntimeException
 * becomes a 500 page, and a session exists only after the login form or login(memberId) has stored
 * it.
 */
public final class ForumServer {
	public static final String SESSION_COOKIE = "PHPSESSID";
	private static final String HTML = "text/html; charset=utf-8";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Forum forum = Forum.seeded();

	/** One uploaded multipart part (bf_file[]); filename "" for an empty slot. */
	record Part(String name, String filename, String contentType, byte[] bytes) {}

	/** A parsed request: query and form fields together, file parts, and the member of the session cookie. */
	private static final class Req {
		String path;
		final Map<String, String> q = new LinkedHashMap<>();
		final List<Part> files = new ArrayList<>();
		String session;
		Member member;
		int num(String key) {
			try { return Integer.parseInt(q.getOrDefault(key, "").trim()); } catch (NumberFormatException e) { return 0; }
		}
		String get(String key) { return q.getOrDefault(key, ""); }
	}

	/** What a handler answers. */
	private record Answer(int status, String type, byte[] body, Map<String, String> headers) {
		static Answer html(String page) { return new Answer(200, HTML, page.getBytes(StandardCharsets.UTF_8), Map.of()); }
		static Answer alert(String message) { return html(Pages.alert(message)); }
		static Answer notFound() { return new Answer(404, HTML, "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8), Map.of()); }
	}

	private ForumServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::exchange);
		http.setExecutor(pool);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = any free port) with fresh seed data. */
	public static ForumServer start(int port) throws IOException {
		ForumServer s = new ForumServer(port);
		s.http.start();
		return s;
	}

	public int getPort() { return http.getAddress().getPort(); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The in-memory data; lock it (synchronized) while changing it from a test thread. */
	public Forum forum() { return forum; }

	/** Logs a member in without the login form; returns the session cookie value. */
	public String login(String memberId) {
		synchronized (forum) {
			String sid = UUID.randomUUID().toString().replace("-", "");
			forum.sessions.put(sid, memberId);
			return sid;
		}
	}

	public static void main(String[] args) throws IOException {
		ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("forum stand-in on 127.0.0.1:" + s.getPort() + " (use it as the HTTP proxy)");
	}

	private void exchange(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Req r = parse(ex);
			synchronized (forum) {
				r.member = forum.member(forum.sessions.get(r.session));
				a = route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			a = new Answer(500, HTML, ("<html><body>500 " + Pages.esc(String.valueOf(e)) + "</body></html>").getBytes(StandardCharsets.UTF_8), Map.of());
		}
		a.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
		ex.getResponseHeaders().set("Content-Type", a.type());
		ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body());
		}
	}

	/** Absolute-form (proxy) and origin-form request URIs alike: only the path and the query count. */
	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		URI uri = ex.getRequestURI().normalize();
		r.path = uri.getPath() == null ? "/" : uri.getPath().replaceFirst("^/(\\.\\./)+", "/");
		parseForm(uri.getRawQuery(), r);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (type.startsWith("multipart/form-data") && b.find())
			parseMultipart(body, b.group(1), r);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), r);
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split(";"))
					if (c.trim().startsWith(SESSION_COOKIE + "="))
						r.session = c.trim().substring(SESSION_COOKIE.length() + 1);
		return r;
	}

	private static void parseForm(String raw, Req r) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			r.q.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(body, delim, start), headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = header(head, "(?i)[;\\s]name=\"([^\"]*)\""), filename = header(head, "(?i)filename=\"([^\"]*)\"");
			String type = header(head, "(?i)Content-Type:\\s*([^\\r\\n]*)"), charset = header(head, "(?i)charset=([\\w-]+)");
			if (filename != null || name.equals("bf_file[]"))
				r.files.add(new Part(name, filename == null ? "" : filename, type == null ? "application/octet-stream" : type, data));
			else
				r.q.putIfAbsent(name, new String(data, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset)));
			pos = next;
		}
	}

	private static String header(String head, String regex) {
		Matcher m = Pattern.compile(regex).matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private Answer route(Req r) {
		String p = r.path;
		if (p.equals("/donate"))
			return donate(r);
		if (p.startsWith("/cs2/data/member/"))
			return memberImage(p);
		if (p.startsWith("/cs2/data/file/")) {
			String[] parts = p.split("/");
			Upload u = parts.length == 6 ? forum.upload(parts[4], parts[5]) : null;
			return u == null ? Answer.notFound() : new Answer(200, u.contentType, u.bytes, Map.of());
		}
		if (!p.startsWith("/cs2/bbs/"))
			return Answer.notFound();
		switch (p.substring("/cs2/bbs/".length())) {
		case "login_check.php": return login(r);
		case "logout.php": return logout(r);
		case "board.php": return board(r);
		case "good.php": return recommend(r);
		case "delete.php": return deletePost(r);
		case "delete_comment.php": return deleteComment(r);
		case "write_comment_update.php": return writeComment(r);
		case "write.php": return writeForm(r);
		case "write_update.php": return writeUpdate(r);
		case "scrap_popin_update.php": return scrap(r);
		case "scrap.php": return r.member == null ? Answer.alert("회원만 이용하실 수 있습니다.")
			: Answer.html(Pages.scrapList(forum, r.member, Math.max(1, r.num("page"))));
		case "scrap_delete.php": return scrapDelete(r);
		case "report.php": return report(r);
		case "hit.php": return hit(r);
		case "memo.php": return memo(r);
		case "memo_delete.php": return memoChange(r, true);
		case "memo_save.php": return memoChange(r, false);
		case "memo_update.php": return memoSend(r);
		case "download.php": return download(r);
		default: return Answer.notFound();
		}
	}

	private Answer login(Req r) {
		Member m = forum.member(r.get("mb_id"));
		if (m == null || !m.password.equals(r.get("mb_password")))
			return Answer.html("<html><head><meta charset=\"utf-8\"></head><body>\n<!-- login_fail -->\n"
				+ "<script>alert(\"가입된 회원아이디가 아니거나 패스워드가 틀립니다.\\n패스워드는 대소문자를 구분합니다.\");history.back();</script>\n</body></html>");
		String sid = login(m.id);
		return new Answer(200, HTML, Pages.moveTo(Pages.SITE + "bbs/board.php?bo_table=park").getBytes(StandardCharsets.UTF_8),
			Map.of("Set-Cookie", SESSION_COOKIE + "=" + sid + "; path=/"));
	}

	private Answer logout(Req r) {
		if (r.session != null)
			forum.sessions.remove(r.session);
		return new Answer(200, HTML, Pages.moveTo(Pages.SITE).getBytes(StandardCharsets.UTF_8),
			Map.of("Set-Cookie", SESSION_COOKIE + "=deleted; path=/; expires=Thu, 01-Jan-1970 00:00:01 GMT"));
	}

	private Answer board(Req r) {
		Board b = forum.board(r.get("bo_table"));
		if (b == null)
			return Answer.alert("존재하지 않는 게시판입니다.");
		if (r.get("wr_id").isEmpty())
			return Answer.html(Pages.list(forum, r.member, b, r.q, Math.max(1, r.num("page"))));
		Post p = forum.post(b.table, r.num("wr_id"));
		if (p == null)
			return Answer.alert("글이 존재하지 않습니다.\n글이 삭제되었거나 이동된 경우입니다.");
		int commentPage = Math.max(1, r.num("comment_page"));
		if (commentPage == 1)
			p.hits++;
		return Answer.html(Pages.article(forum, r.member, b, p, commentPage));
	}

	/** The post named by bo_table + wr_id, for actions of a logged-in member; null with the alert to send in why[0]. */
	private Post target(Req r, String[] why) {
		if (r.member == null)
			why[0] = "회원만 이용하실 수 있습니다.";
		else if (forum.board(r.get("bo_table")) == null)
			why[0] = "존재하지 않는 게시판입니다.";
		else {
			Post p = forum.post(r.get("bo_table"), r.num("wr_id"));
			if (p == null)
				why[0] = "글이 존재하지 않습니다.";
			return p;
		}
		return null;
	}

	private Answer recommend(Req r) {
		String[] why = {null};
		Post p = target(r, why);
		if (p == null)
			return Answer.alert(why[0]);
		if (p.author.equals(r.member.id))
			return Answer.alert("자신의 글에는 추천을 하실 수 없습니다.");
		if (!p.voters.add(r.member.id))
			return Answer.alert("이미 추천하신 글 입니다.");
		p.votes++;
		return Answer.alert("이 글을 추천하셨습니다.");
	}

	private Answer deletePost(Req r) {
		String[] why = {null};
		Post p = target(r, why);
		if (p == null)
			return Answer.alert(why[0]);
		if (!p.author.equals(r.member.id))
			return Answer.alert("자신의 글이 아니므로 삭제할 수 없습니다.");
		forum.posts.remove(p);
		forum.comments.removeIf(c -> c.table.equals(p.table) && c.postId == p.id);
		return Answer.html(Pages.moveTo("./board.php?bo_table=" + p.table));
	}

	private Answer deleteComment(Req r) {
		Comment c = forum.comment(r.get("bo_table"), r.num("comment_id"));
		if (r.member == null)
			return Answer.alert("회원만 이용하실 수 있습니다.");
		if (c == null)
			return Answer.alert("등록된 코멘트가 없거나 코멘트 글이 아닙니다.");
		if (!c.author.equals(r.member.id))
			return Answer.alert("자신의 코멘트가 아니므로 삭제할 수 없습니다.");
		if (forum.comments.stream().anyMatch(o -> o.table.equals(c.table) && o.parentId == c.id))
			return Answer.alert("이 코멘트와 관련된 답변코멘트가 존재하므로 삭제 할 수 없습니다.");
		forum.comments.remove(c);
		return Answer.html(Pages.moveTo("./board.php?bo_table=" + c.table + "&wr_id=" + c.postId));
	}

	/** w=c: new comment (a reply to comment_id when given); w=cu: edit comment_id. */
	private Answer writeComment(Req r) {
		String[] why = {null};
		Post p = target(r, why);
		if (p == null)
			return Answer.alert(why[0]);
		String content = r.get("wr_content").trim();
		if (content.isEmpty())
			return Answer.alert("내용을 입력하십시오.");
		Comment target = r.get("comment_id").isEmpty() ? null : forum.comment(p.table, r.num("comment_id"));
		if (!r.get("comment_id").isEmpty() && (target == null || target.postId != p.id))
			return Answer.alert("답변할 코멘트가 없습니다.\n\n답변하는 동안 코멘트가 삭제되었을 수 있습니다.");
		Comment c;
		if (r.get("w").equals("cu")) {
			if (target == null || !target.author.equals(r.member.id))
				return Answer.alert("자신의 코멘트만 수정할 수 있습니다.");
			c = target;
		} else {
			c = new Comment(p.table, forum.nextId(p.table), p.id, target == null ? 0 : target.id);
			c.author = r.member.id;
			c.date = Forum.now();
			forum.comments.add(c);
		}
		c.content = content;
		return Answer.html(Pages.moveTo("./board.php?bo_table=" + p.table + "&wr_id=" + p.id + "#c_" + c.id));
	}

	/** The board for write.php / write_update.php, and the post when w=u; null with the alert in why[0]. */
	private Post editable(Req r, Board b, String[] why) {
		if (r.member == null)
			why[0] = "글을 쓸 권한이 없습니다.\n\n회원이시라면 로그인 후 이용해 보십시오.";
		else if (b == null)
			why[0] = "존재하지 않는 게시판입니다.";
		else if (r.get("w").equals("u")) {
			Post p = forum.post(b.table, r.num("wr_id"));
			if (p == null)
				why[0] = "글이 존재하지 않습니다.";
			else if (!p.author.equals(r.member.id))
				why[0] = "자신의 글이 아니므로 수정할 수 없습니다.";
			return p;
		}
		return null;
	}

	private Answer writeForm(Req r) {
		Board b = forum.board(r.get("bo_table"));
		String[] why = {null};
		Post p = editable(r, b, why);
		return why[0] != null ? Answer.alert(why[0]) : Answer.html(Pages.writeForm(forum, r.member, b, p));
	}

	/** Multipart: w, bo_table, wr_id, ca_name, wr_subject, wr_content, html, bf_file[] (one part per upload slot). */
	private Answer writeUpdate(Req r) {
		Board b = forum.board(r.get("bo_table"));
		String[] why = {null};
		Post p = editable(r, b, why);
		if (why[0] != null)
			return Answer.alert(why[0]);
		String subject = r.get("wr_subject").trim(), content = r.get("wr_content"), category = r.get("ca_name");
		if (subject.isEmpty())
			return Answer.alert("제목을 입력하십시오.");
		if (content.trim().isEmpty())
			return Answer.alert("내용을 입력하십시오.");
		if (!b.categories.isEmpty() && !b.categories.contains(category))
			return Answer.alert("분류를 선택하십시오.");
		if (r.files.size() > Pages.UPLOAD_SLOTS)
			return Answer.alert("업로드 파일은 " + Pages.UPLOAD_SLOTS + "개까지 올릴 수 있습니다.");
		for (Part f : r.files)
			if (f.bytes().length > Pages.UPLOAD_MAX)
				return Answer.alert("\"" + f.filename() + "\" 파일의 용량이 업로드 최대용량보다 큽니다.");
		if (p == null) {
			p = new Post(b.table, forum.nextId(b.table));
			p.author = r.member.id;
			p.date = Forum.now();
			forum.posts.add(p);
		}
		p.subject = subject;
		p.content = content;
		p.category = b.categories.isEmpty() ? "" : category;
		p.html = r.get("html").matches("html[12]") ? r.get("html") : "";
		for (int i = 0; i < r.files.size(); i++) {
			Part f = r.files.get(i);
			if (!f.filename().isEmpty() && f.bytes().length > 0)
				forum.addUpload(p, i, f.filename(), f.contentType(), f.bytes());
		}
		return Answer.html(Pages.moveTo("./board.php?bo_table=" + b.table + "&wr_id=" + p.id));
	}

	private Answer scrap(Req r) {
		String[] why = {null};
		Post p = target(r, why);
		if (p == null)
			return Answer.alert(why[0]);
		boolean already = forum.scraps.stream().anyMatch(s ->
			s.member.equals(r.member.id) && s.table.equals(p.table) && s.postId == p.id);
		if (already)
			return Answer.alert("이미 스크랩하신 글 입니다.");
		forum.addScrap(r.member.id, p.table, p.id, r.get("wr_content").trim(), Forum.now());
		return Answer.html("<html><head><meta charset=\"utf-8\"></head><body>\n<script>alert(\"스크랩을 완료 하였습니다.\");"
			+ "window.close();</script>\n</body></html>");
	}

	/** Deletes one of the member's scraps and answers with the first page of the list. */
	private Answer scrapDelete(Req r) {
		if (r.member == null)
			return Answer.alert("회원만 이용하실 수 있습니다.");
		Scrap s = forum.scraps.stream().filter(x -> x.id == r.num("ms_id") && x.member.equals(r.member.id)).findFirst().orElse(null);
		if (s == null)
			return Answer.alert("스크랩이 존재하지 않습니다.");
		forum.scraps.remove(s);
		return Answer.html(Pages.scrapList(forum, r.member, 1));
	}

	/** bo_table, wr_id (the reported article or comment), wr_parent (the article), reason. */
	private Answer report(Req r) {
		if (r.member == null)
			return Answer.alert("회원만 신고하실 수 있습니다.");
		String table = r.get("bo_table");
		int parent = r.q.containsKey("wr_parent") ? r.num("wr_parent") : r.num("wr_id");
		if (forum.post(table, parent) == null)
			return Answer.alert("글이 존재하지 않습니다.");
		if (r.get("reason").trim().isEmpty())
			return Answer.alert("신고 사유를 입력하세요.");
		forum.reports.add(new Forum.Report(r.member.id, table, r.get("wr_id"), String.valueOf(parent), r.get("reason").trim()));
		return Answer.alert("신고가 접수되었습니다.");
	}

	private Answer hit(Req r) {
		Board b = forum.board(r.get("bo_table"));
		return b == null ? Answer.alert("존재하지 않는 게시판입니다.")
			: new Answer(200, "application/json; charset=utf-8", Pages.hitJson(forum, b).getBytes(StandardCharsets.UTF_8), Map.of());
	}

	private static String kind(Req r) {
		return r.get("kind").matches("send|save") ? r.get("kind") : "recv";
	}

	/** A memo the member may see (sender or recipient), or null. */
	private Memo ownMemo(Req r) {
		Memo m = forum.memo(r.num("me_id"));
		return m != null && !m.deleted.contains(r.member.id) && (m.from.equals(r.member.id) || m.to.equals(r.member.id)) ? m : null;
	}

	private Answer memo(Req r) {
		if (r.member == null)
			return Answer.alert("회원만 이용하실 수 있습니다.");
		if (!r.get("class").equals("view"))
			return Answer.html(Pages.memoList(forum, r.member, kind(r), Math.max(1, r.num("page"))));
		Memo m = ownMemo(r);
		if (m == null)
			return Answer.alert("쪽지가 존재하지 않습니다.");
		if (m.to.equals(r.member.id) && m.read == null)
			m.read = Forum.now();
		return Answer.html(Pages.memoView(forum, r.member, m));
	}

	private Answer memoChange(Req r, boolean delete) {
		if (r.member == null)
			return Answer.alert("회원만 이용하실 수 있습니다.");
		Memo m = ownMemo(r);
		if (m == null)
			return Answer.alert("쪽지가 존재하지 않습니다.");
		if (delete) {
			m.deleted.add(r.member.id);
			return Answer.alert("쪽지를 삭제하였습니다.");
		}
		return m.saved.add(r.member.id) ? Answer.alert("쪽지를 보관함에 저장하였습니다.") : Answer.alert("이미 보관함에 있는 쪽지입니다.");
	}

	/** me_recv_mb_id, me_subject, me_memo; the sender is the session's member. */
	private Answer memoSend(Req r) {
		if (r.member == null)
			return Answer.alert("회원만 이용하실 수 있습니다.");
		String to = r.get("me_recv_mb_id").trim();
		if (forum.member(to) == null)
			return Answer.alert("회원아이디 '" + to + "' 은(는) 존재하지 않는 회원아이디 입니다.\n쪽지를 전송하지 않았습니다.");
		if (r.get("me_memo").trim().isEmpty())
			return Answer.alert("내용을 입력하십시오.");
		forum.addMemo(r.member.id, to, r.get("me_subject"), r.get("me_memo"), Forum.now());
		return Answer.alert(forum.member(to).nick + "님께 쪽지를 전달하였습니다.");
	}

	private Answer download(Req r) {
		if (r.member == null)
			return Answer.alert("다운로드 권한이 없습니다.\n\n회원이시라면 로그인 후 이용해 보십시오.");
		Post p = forum.post(r.get("bo_table"), r.num("wr_id"));
		int no = r.num("no");
		Upload u = p == null || no < 0 || no >= p.files.size() ? null : p.files.get(no);
		if (u == null)
			return Answer.alert("파일 정보가 존재하지 않습니다.");
		return new Answer(200, u.contentType, u.bytes, Map.of("Content-Disposition",
			"attachment; filename*=UTF-8''" + Pages.enc(u.name).replace("+", "%20")));
	}

	/** /cs2/data/member/xx/ID.gif: the member's nick image (a generated PNG). */
	private Answer memberImage(String path) {
		String file = path.substring(path.lastIndexOf('/') + 1);
		Member m = forum.member(file.replaceFirst("\\.gif$", ""));
		return m == null || m.imagePath() == null ? Answer.notFound() : new Answer(200, "image/png", Forum.png(32, 16, m.id), Map.of());
	}

	/** The donation endpoint: records the form (ver, data, signature) and echoes data and signature as JSON. */
	private Answer donate(Req r) {
		forum.donations.add(new LinkedHashMap<>(r.q));
		String json = "{\"result\":\"ok\",\"data\":" + Pages.json(r.get("data")) + ",\"signature\":" + Pages.json(r.get("signature")) + "}";
		return new Answer(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), Map.of());
	}
}
