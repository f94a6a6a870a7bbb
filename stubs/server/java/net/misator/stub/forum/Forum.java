// Stand-in for the forum site's database (members, boards, posts and comments, memos, scraps, reports),
// kept in memory and seeded from forum-seed.txt on the class path. Tests read and change it through ForumServer.forum().
package net.misator.stub.forum;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Forum {
	public static final DateTimeFormatter SEED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	public static class Member {
		public final String id, password, nick;
		/** 0: nick shown as text; 1: nick image under /cs2/data/member/..; 2: the same image as ../data/member/.. */
		public final int imageStyle;
		public Member(String id, String password, String nick, int imageStyle) {
			this.id = id; this.password = password; this.nick = nick; this.imageStyle = imageStyle;
		}
		/** The nick image path the pages show, or null when the member has none. */
		public String imagePath() {
			if (imageStyle == 0)
				return null;
			return (imageStyle == 1 ? "/cs2/data/member/" : "../data/member/") + id.substring(0, 2) + "/" + id + ".gif";
		}
		/**
		 * The e-mail is derived from the id; no member stores an address of their own here.
		 */
		public String email() { return id + "@example.com"; }
	}

	public static class Board {
		public final String table, title, type;
		public final List<String> categories;
		public Board(String table, String title, String type, List<String> categories) {
			this.table = table; this.title = title; this.type = type; this.categories = categories;
		}
		public boolean isPhoto() { return "photo".equals(type); }
	}

	public static class Upload {
		public final String table, name, storedName, contentType;
		public final int postId;
		public final byte[] bytes;
		public Upload(String table, int postId, String name, String storedName, String contentType, byte[] bytes) {
			this.table = table; this.postId = postId; this.name = name; this.storedName = storedName;
			this.contentType = contentType; this.bytes = bytes;
		}
		public boolean isImage() { return contentType.startsWith("image/") || name.matches("(?i).*\\.(png|jpe?g|gif|webp)$"); }
	}

	public static class Post {
		public final String table;
		public final int id;
		public String author, category, subject, content, html = "";
		public LocalDateTime date;
		public int hits, votes;
		public final Set<String> voters = new HashSet<>();
		/** Upload slots in order; null = free slot. */
		public final List<Upload> files = new ArrayList<>();
		public Post(String table, int id) { this.table = table; this.id = id; }
	}

	public static class Comment {
		public final String table;
		public final int id, postId, parentId;
		public String author, content;
		public LocalDateTime date;
		public Comment(String table, int id, int postId, int parentId) {
			this.table = table; this.id = id; this.postId = postId; this.parentId = parentId;
		}
	}

	public static class Memo {
		public final int id;
		public final String from, to;
		public String subject, body;
		public LocalDateTime sent, read;
		/** Members who moved the memo to their save box / deleted it from their boxes. */
		public final Set<String> saved = new HashSet<>(), deleted = new HashSet<>();
		public Memo(int id, String from, String to) { this.id = id; this.from = from; this.to = to; }
	}

	public static class Scrap {
		public final int id, postId;
		public final String member, table, memo;
		public final LocalDateTime date;
		public Scrap(int id, String member, String table, int postId, String memo, LocalDateTime date) {
			this.id = id; this.member = member; this.table = table; this.postId = postId; this.memo = memo; this.date = date;
		}
	}

	public static class Report {
		public final String member, table, wrId, wrParent, reason;
		public Report(String member, String table, String wrId, String wrParent, String reason) {
			this.member = member; this.table = table; this.wrId = wrId; this.wrParent = wrParent; this.reason = reason;
		}
	}

	public final Map<String, Member> members = new LinkedHashMap<>();
	public final Map<String, Board> boards = new LinkedHashMap<>();
	public final List<Post> posts = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<Memo> memos = new ArrayList<>();
	public final List<Scrap> scraps = new ArrayList<>();
	public final List<Report> reports = new ArrayList<>();
	/** Form fields of every donation POST, in order. */
	public final List<Map<String, String>> donations = new ArrayList<>();
	public final List<Upload> uploads = new ArrayList<>();
	public Upload lastUpload;
	/** Session cookie value -> member id. */
	public final Map<String, String> sessions = new HashMap<>();
	private int memoSeq = 1, scrapSeq = 1;

	public static Forum seeded() {
		Forum f = new Forum();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				Forum.class.getResourceAsStream("forum-seed.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null)
				if (!line.isBlank() && !line.startsWith("#"))
					f.seed(line.replace("\\n", "\n").split("\\|", -1));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return f;
	}

	private void seed(String[] c) {
		switch (c[0]) {
		case "member":
			members.put(c[1], new Member(c[1], c[2], c[3], Integer.parseInt(c[4])));
			break;
		case "board":
			boards.put(c[1], new Board(c[1], c[2], c[3], c[4].isEmpty() ? List.of() : Arrays.asList(c[4].split(","))));
			break;
		case "fill": { // fill|table|from|to|subject prefix: filler posts by every member in turn
			List<String> ids = new ArrayList<>(members.keySet());
			List<String> cats = boards.get(c[1]).categories;
			for (int i = Integer.parseInt(c[2]); i <= Integer.parseInt(c[3]); i++) {
				Post p = new Post(c[1], i);
				p.author = ids.get(i % ids.size());
				p.category = cats.isEmpty() ? "" : cats.get(i % cats.size());
				p.subject = c[4] + " " + i;
				p.content = c[4] + " " + i + " 본문입니다.\n둘째 줄.";
				p.date = LocalDateTime.of(2013, 4, 1, 0, 0).plusHours(3L * i);
				p.hits = i * 53 % 400 + 5;
				p.votes = i % 5;
				posts.add(p);
			}
			break;
		}
		case "post": { // post|table|id|author|category|date|hits|votes|subject|content
			Post p = new Post(c[1], Integer.parseInt(c[2]));
			p.author = c[3]; p.category = c[4]; p.date = LocalDateTime.parse(c[5], SEED_DATE);
			p.hits = Integer.parseInt(c[6]); p.votes = Integer.parseInt(c[7]); p.subject = c[8]; p.content = c[9];
			posts.add(p);
			break;
		}
		case "file": { // file|table|postId|name: a generated PNG attached to the post
			Post p = post(c[1], Integer.parseInt(c[2]));
			addUpload(p, p.files.size(), c[3], "image/png", png(96, 64, c[3]));
			break;
		}
		case "comment": { // comment|table|id|postId|parentId|author|date|content
			Comment m = new Comment(c[1], Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
			m.author = c[5]; m.date = LocalDateTime.parse(c[6], SEED_DATE); m.content = c[7];
			comments.add(m);
			break;
		}
		case "memo": { // memo|from|to|date|read(0/1)|saved by|subject|body
			Memo m = addMemo(c[1], c[2], c[6], c[7], LocalDateTime.parse(c[3], SEED_DATE));
			if (c[4].equals("1"))
				m.read = m.sent.plusHours(1);
			if (!c[5].isEmpty())
				m.saved.add(c[5]);
			break;
		}
		case "scrap": // scrap|member|table|postId|date|memo
			addScrap(c[1], c[2], Integer.parseInt(c[3]), c[5], LocalDateTime.parse(c[4], SEED_DATE));
			break;
		default:
			throw new IllegalArgumentException("seed line: " + String.join("|", c));
		}
	}

	public static LocalDateTime now() { return LocalDateTime.now().withNano(0); }

	public Member member(String id) { return id == null ? null : members.get(id); }
	public Board board(String table) { return table == null ? null : boards.get(table); }

	public Member byNick(String nick) {
		return members.values().stream().filter(m -> m.nick.equals(nick)).findFirst().orElse(null);
	}

	public Post post(String table, int id) {
		return posts.stream().filter(p -> p.table.equals(table) && p.id == id).findFirst().orElse(null);
	}

	public Comment comment(String table, int id) {
		return comments.stream().filter(m -> m.table.equals(table) && m.id == id).findFirst().orElse(null);
	}

	/** Posts and comments of a board share one id sequence, as on the site. */
	public int nextId(String table) {
		int max = 0;
		for (Post p : posts) if (p.table.equals(table)) max = Math.max(max, p.id);
		for (Comment m : comments) if (m.table.equals(table)) max = Math.max(max, m.id);
		return max + 1;
	}

	/** A board's posts, newest first, filtered by category (sca) and search field/text (sfl/stx). */
	public List<Post> search(String table, String sca, String sfl, String stx) {
		String text = stx == null ? "" : stx.trim().toLowerCase(Locale.ROOT);
		return posts.stream().filter(p -> p.table.equals(table))
			.filter(p -> sca == null || sca.isEmpty() || sca.equals(p.category))
			.filter(p -> text.isEmpty() || matches(p, sfl == null ? "wr_subject" : sfl, text))
			.sorted(Comparator.comparingInt((Post p) -> p.id).reversed())
			.collect(Collectors.toList());
	}

	private boolean matches(Post p, String sfl, String text) {
		boolean inSubject = p.subject.toLowerCase(Locale.ROOT).contains(text);
		boolean inContent = p.content.toLowerCase(Locale.ROOT).contains(text);
		switch (sfl) {
		case "wr_content": return inContent;
		case "wr_subject||wr_content": return inSubject || inContent;
		case "mb_id,1": return p.author.equalsIgnoreCase(text);
		case "mb_id,0": return p.author.equalsIgnoreCase(text) || commentedBy(p, m -> m.id.equalsIgnoreCase(text));
		case "wr_name,1": return nick(p.author).equalsIgnoreCase(text);
		case "wr_name,0": return nick(p.author).equalsIgnoreCase(text) || commentedBy(p, m -> m.nick.equalsIgnoreCase(text));
		default: return inSubject;
		}
	}

	private boolean commentedBy(Post p, java.util.function.Predicate<Member> who) {
		return comments.stream().anyMatch(m -> m.table.equals(p.table) && m.postId == p.id
			&& members.containsKey(m.author) && who.test(members.get(m.author)));
	}

	private String nick(String id) { return members.containsKey(id) ? members.get(id).nick : id; }

	/** A post's comments in thread order (each followed by its replies), with their depth (0 = top level). */
	public List<Map.Entry<Comment, Integer>> thread(Post p) {
		List<Map.Entry<Comment, Integer>> out = new ArrayList<>();
		addReplies(p, 0, 0, out);
		return out;
	}

	private void addReplies(Post p, int parent, int depth, List<Map.Entry<Comment, Integer>> out) {
		for (Comment m : comments)
			if (m.table.equals(p.table) && m.postId == p.id && m.parentId == parent) {
				out.add(Map.entry(m, depth));
				addReplies(p, m.id, depth + 1, out);
			}
	}

	public int commentCount(Post p) {
		return (int) comments.stream().filter(m -> m.table.equals(p.table) && m.postId == p.id).count();
	}

	/** A member's memo box: kind recv, send or save; newest first. */
	public List<Memo> box(String member, String kind) {
		return memos.stream().filter(m -> !m.deleted.contains(member)).filter(m -> {
			switch (kind) {
			case "send": return m.from.equals(member) && !m.saved.contains(member);
			case "save": return m.saved.contains(member);
			default: return m.to.equals(member) && !m.saved.contains(member);
			}
		}).sorted(Comparator.comparingInt((Memo m) -> m.id).reversed()).collect(Collectors.toList());
	}

	public boolean hasUnread(String member) {
		return memos.stream().anyMatch(m -> m.to.equals(member) && m.read == null && !m.deleted.contains(member));
	}

	public Memo memo(int id) { return memos.stream().filter(m -> m.id == id).findFirst().orElse(null); }

	public Memo addMemo(String from, String to, String subject, String body, LocalDateTime sent) {
		Memo m = new Memo(memoSeq++, from, to);
		m.subject = subject; m.body = body; m.sent = sent;
		memos.add(m);
		return m;
	}

	public List<Scrap> scraps(String member) {
		return scraps.stream().filter(s -> s.member.equals(member))
			.sorted(Comparator.comparingInt((Scrap s) -> s.id).reversed()).collect(Collectors.toList());
	}

	public Scrap addScrap(String member, String table, int postId, String memo, LocalDateTime date) {
		Scrap s = new Scrap(scrapSeq++, member, table, postId, memo, date);
		scraps.add(s);
		return s;
	}

	/** Stores an upload in the post's slot (replacing what was there) and serves it at /cs2/data/file/TABLE/STORED. */
	public Upload addUpload(Post p, int slot, String name, String contentType, byte[] bytes) {
		String ext = name.matches(".*\\.[A-Za-z0-9]{1,5}$") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
		Upload u = new Upload(p.table, p.id, name, p.id + "_" + slot + "_" + (uploads.size() + 1) + ext, contentType, bytes);
		while (p.files.size() <= slot)
			p.files.add(null);
		p.files.set(slot, u);
		uploads.add(u);
		lastUpload = u;
		return u;
	}

	public Upload upload(String table, String storedName) {
		return uploads.stream().filter(u -> u.table.equals(table) && u.storedName.equals(storedName)).findFirst().orElse(null);
	}

	/** A small striped PNG coloured after the seed text: member nick images and seeded photos. */
	public static byte[] png(int w, int h, String seed) {
		int rgb = seed.hashCode() & 0xffffff;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < w; x++) {
				int c = (x + y) % 8 < 4 ? rgb : 0xffffff;
				raw.write(c >> 16); raw.write(c >> 8); raw.write(c);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		byte[] buf = new byte[raw.size() + 64];
		chunk(out, "IDAT", Arrays.copyOf(buf, d.deflate(buf)));
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
