/*
 * Stand-in for the company backend of the body-worn camera app, which can't be had: the server
 * lookup ("xz" server: company -> api url, OSS, IM and media server addresses), sign-in and
 * modules, the live-stream register (/live/index/*: add, heartbeat, cover, end, refuse,
 * receiveInvite), the file upload (/common/upfile/index), a plain object store standing in for
 * the OSS bucket, and the update check with its APK.
 *
 * Run with the JDK's source launcher:
 *   java stubs/server/Backend.java <port> [--data <dir>] [--accounts <file>] [--bucket <name>]
 *        [--media-host <host>] [--media-port <n>] [--im-port <n>]
 *        [--update-ver <versionName> --update-apk <file> [--update-must] [--update-content <text>]]
 *
 * Every reply is JSON in the shape the app's runners parse: {"ok":1,...} on success,
 * {"ok":0,"error":"..."} on failure (XHttpRunner turns ok!=1 into an error with that text).
 * Addresses handed out point at the host name and port the request came in on (Host header).
 * All endpoints also answer under a leading "/xz" (the app appends "/xz" to some server urls).
 * State (accounts excepted) is kept in memory.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class Backend {

	/** A live stream that has sent no heartbeat for this long is ended. */
	static final long HEARTBEAT_TIMEOUT_MS = 30 * 1000;
	static final int THUMB_WIDTH = 240;

	static Path dataDir = Path.of(System.getProperty("java.io.tmpdir"), "videolive-backend");
	static Path accountsFile;
	static String bucket = "videolive";
	static String mediaHost;
	static int mediaPort = 554;
	static int imPort = 5222;
	static String updateVer;
	static Path updateApk;
	static boolean updateMust;
	static String updateContent = "";

	static final Map<String, Live> lives = new ConcurrentHashMap<>();
	static final AtomicLong nextLiveId = new AtomicLong(1);

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java Backend.java <port> [--data dir] [--accounts file] [--bucket name]"
					+ " [--media-host host] [--media-port n] [--im-port n]"
					+ " [--update-ver versionName --update-apk file [--update-must] [--update-content text]]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			String a = args[i];
			switch (a) {
				case "--data": dataDir = Path.of(args[++i]); break;
				case "--accounts": accountsFile = Path.of(args[++i]); break;
				case "--bucket": bucket = args[++i]; break;
				case "--media-host": mediaHost = args[++i]; break;
				case "--media-port": mediaPort = Integer.parseInt(args[++i]); break;
				case "--im-port": imPort = Integer.parseInt(args[++i]); break;
				case "--update-ver": updateVer = args[++i]; break;
				case "--update-apk": updateApk = Path.of(args[++i]); break;
				case "--update-must": updateMust = true; break;
				case "--update-content": updateContent = args[++i]; break;
				default: throw new IllegalArgumentException("unknown option " + a);
			}
		}
		if ((updateVer == null) != (updateApk == null)) {
			throw new IllegalArgumentException("--update-ver and --update-apk go together");
		}
		if (updateApk != null && !Files.isRegularFile(updateApk)) {
			throw new IllegalArgumentException("no such APK " + updateApk);
		}
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(dataDir);
		if (accountsFile == null) {
			accountsFile = dataDir.resolve("accounts.txt");
		}
		if (!Files.exists(accountsFile)) {
			Files.writeString(accountsFile,
					"# account|password|uid|name|code|phone|company|com_id|modules (comma separated)\n"
					+ "demo|demo123|1001|Demo User|0001|13800000001|Demo|1|video_back\n"
					+ "guest|guest123|1002|Guest|0002||Demo|1|\n");
			System.out.println("wrote " + accountsFile);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", Backend::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(Backend::expireLives, 5, 5, TimeUnit.SECONDS);
		System.out.println("backend on port " + port + ", data " + dataDir + ", accounts " + accountsFile
				+ ", update " + (updateVer == null ? "none" : updateVer + (updateMust ? " (forced) " : " ") + updateApk));
	}

	// ------------------------------------------------------------------------------------------
	// dispatch

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/xz") || path.startsWith("/xz/")) {
			path = path.substring(3);
		}
		int status = 200;
		try {
			String[] seg = path.split("/", 3);
			if (seg.length == 3 && seg[1].equals(bucket)) {
				status = objectStore(ex, seg[2]);
			} else if (path.startsWith("/upload/") && isGet(ex)) {
				status = serveFile(ex, dataDir.resolve("upload"), path.substring("/upload/".length()));
			} else if (path.startsWith("/update/") && isGet(ex)) {
				status = updateApk != null && path.substring("/update/".length()).equals(updateApk.getFileName().toString())
						? serveFile(ex, updateApk.getParent(), updateApk.getFileName().toString()) : notFound(ex);
			} else {
				Map<String, Part> files = new LinkedHashMap<>();
				Map<String, Object> reply = api(ex, path, params(ex, files), files);
				if (reply == null) {
					status = notFound(ex);
				} else {
					sendJson(ex, reply);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
			ex.close();
		}
	}

	static Map<String, Object> api(HttpExchange ex, String path, Map<String, String> p, Map<String, Part> files)
			throws Exception {
		switch (path) {
			case "/x/index/getserver": return getServer(ex, p);
			case "/x/index/login": return login(p);
			case "/x/index/modules": return modules(p);
			case "/x/index/checkupdate": return checkUpdate(ex);
			case "/live/index/add": return liveAdd(p);
			case "/live/index/heartbeat": return liveHeartbeat(p);
			case "/live/index/cover": return liveCover(p);
			case "/live/index/end": return liveEnd(p);
			case "/live/index/refuse": return liveRefuse(p);
			case "/live/index/receiveInvite": return liveReceiveInvite(p);
			case "/live/index/invite": return liveInvite(p);
			case "/live/index/list": return liveList();
			case "/common/upfile/index": return upload(ex, p, files.get("file"));
			default: return null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// server lookup, sign-in, modules

	static class Account {
		String account, password, uid, name, code, phone, company, comId, modules;
	}

	/** Read on every use, so edits to the file take effect at once. */
	static List<Account> accounts() throws IOException {
		List<Account> list = new ArrayList<>();
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f.length < 9) {
				System.err.println("bad account line: " + line);
				continue;
			}
			Account a = new Account();
			a.account = f[0].trim(); a.password = f[1].trim(); a.uid = f[2].trim(); a.name = f[3].trim();
			a.code = f[4].trim(); a.phone = f[5].trim(); a.company = f[6].trim(); a.comId = f[7].trim();
			a.modules = f[8].trim();
			list.add(a);
		}
		return list;
	}

	/** Sent as com_name (company name) or as account (the account's own company). */
	static Map<String, Object> getServer(HttpExchange ex, Map<String, String> p) throws IOException {
		String comName = p.get("com_name");
		String account = p.get("account");
		Account found = null;
		for (Account a : accounts()) {
			if (comName != null ? a.company.equalsIgnoreCase(comName) : a.account.equals(account)) {
				found = a;
				break;
			}
		}
		if (found == null) {
			return error("company not found");
		}
		String hostPort = hostPort(ex);
		Map<String, Object> r = ok();
		r.put("com_id", found.comId);
		r.put("url", "http://" + hostPort);
		r.put("oss_bucket", bucket);
		r.put("oss_endpoint", hostPort);
		r.put("imurl", host(ex));
		r.put("import", imPort);
		r.put("video_server_url", "rtsp://" + (mediaHost != null ? mediaHost : host(ex)) + ":" + mediaPort);
		return r;
	}

	/** pwd is the MD5 (hex) of the password, as the app sends it. */
	static Map<String, Object> login(Map<String, String> p) throws Exception {
		String account = p.get("account");
		String pwd = p.get("pwd");
		for (Account a : accounts()) {
			if (a.account.equals(account) && pwd != null && md5(a.password).equalsIgnoreCase(pwd)) {
				Map<String, Object> r = ok();
				r.put("uid", a.uid);
				r.put("name", a.name);
				r.put("code", a.code);
				r.put("phone", a.phone);
				r.put("fun_list", a.modules);
				return r;
			}
		}
		return error("wrong account or password");
	}

	/** The common param "user" is the signed-in uid. */
	static Map<String, Object> modules(Map<String, String> p) throws IOException {
		Account a = accountByUid(p.get("user"));
		if (a == null) {
			return error("not signed in");
		}
		Map<String, Object> r = ok();
		r.put("list", a.modules);
		return r;
	}

	static Account accountByUid(String uid) throws IOException {
		for (Account a : accounts()) {
			if (a.uid.equals(uid)) {
				return a;
			}
		}
		return null;
	}

	static Map<String, Object> checkUpdate(HttpExchange ex) throws IOException {
		Map<String, Object> r = ok();
		if (updateVer == null) {
			r.put("is_update", "0");
			r.put("is_must", "0");
			return r;
		}
		r.put("is_update", "1");
		r.put("is_must", updateMust ? "1" : "0");
		r.put("title", "Version " + updateVer);
		r.put("content", updateContent);
		r.put("ver", updateVer);
		r.put("url", "http://" + hostPort(ex) + "/update/" + updateApk.getFileName());
		r.put("time", Files.getLastModifiedTime(updateApk).toMillis());
		return r;
	}

	// ------------------------------------------------------------------------------------------
	// live streams

	static class Live {
		String id, user, roomId, cover, url, lng, lat, location, status, reason, inviterUid, inviterName;
		long startTime, heartbeatTime, endTime;

		synchronized void update(Map<String, String> p) {
			if (notEmpty(p.get("cover"))) cover = p.get("cover");
			if (notEmpty(p.get("url"))) url = p.get("url");
			if (p.containsKey("lng")) lng = p.get("lng");
			if (p.containsKey("lat")) lat = p.get("lat");
			if (p.containsKey("location")) location = p.get("location");
		}

		synchronized void end(String status, String reason) {
			this.status = status;
			this.reason = reason;
			endTime = System.currentTimeMillis();
		}

		synchronized Map<String, Object> toJson() {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", id);
			m.put("user", user);
			m.put("room_id", roomId);
			m.put("status", status);
			m.put("cover", cover);
			m.put("url", url);
			m.put("lng", lng);
			m.put("lat", lat);
			m.put("location", location);
			m.put("start_time", startTime);
			m.put("heartbeat_time", heartbeatTime);
			m.put("end_time", endTime);
			m.put("reason", reason);
			if (inviterName != null) {
				Map<String, Object> inviter = new LinkedHashMap<>();
				inviter.put("uid", inviterUid);
				inviter.put("name", inviterName);
				m.put("inviter", inviter);
			}
			return m;
		}
	}

	/**
	 * Registers a stream. With an id (an invite, or a stream being restarted) that record is
	 * (re)opened, else a new one is made. Reply read as VideoInfo: id, cover, url, end_time.
	 */
	static Map<String, Object> liveAdd(Map<String, String> p) {
		String id = p.get("id");
		Live l = notEmpty(id) ? lives.computeIfAbsent(id, k -> newLive(k)) : newLive(null);
		lives.put(l.id, l);
		synchronized (l) {
			l.update(p);
			if (notEmpty(p.get("user"))) l.user = p.get("user");
			l.roomId = p.get("room_id");
			l.status = "live";
			l.reason = null;
			l.startTime = l.heartbeatTime = System.currentTimeMillis();
			l.endTime = 0;
			Map<String, Object> r = ok();
			r.put("id", l.id);
			r.put("cover", l.cover);
			r.put("url", l.url);
			r.put("end_time", l.endTime);
			return r;
		}
	}

	static Live newLive(String id) {
		Live l = new Live();
		l.id = id != null ? id : String.valueOf(nextLiveId.getAndIncrement());
		return l;
	}

	static Live running(Map<String, String> p) {
		Live l = p.get("id") == null ? null : lives.get(p.get("id"));
		return l != null && "live".equals(l.status) ? l : null;
	}

	static Map<String, Object> liveHeartbeat(Map<String, String> p) {
		Live l = running(p);
		if (l == null) {
			return error("live not running");
		}
		synchronized (l) {
			l.heartbeatTime = System.currentTimeMillis();
		}
		return ok();
	}

	static Map<String, Object> liveCover(Map<String, String> p) {
		Live l = running(p);
		if (l == null) {
			return error("live not running");
		}
		l.update(p);
		return ok();
	}

	static Map<String, Object> liveEnd(Map<String, String> p) {
		Live l = p.get("id") == null ? null : lives.get(p.get("id"));
		if (l == null) {
			return error("no such live");
		}
		l.end("ended", null);
		return ok();
	}

	static Map<String, Object> liveRefuse(Map<String, String> p) {
		Live l = p.get("id") == null ? null : lives.get(p.get("id"));
		if (l == null) {
			return error("no such live");
		}
		l.end("refused", p.get("reason"));
		return ok();
	}

	static Map<String, Object> liveReceiveInvite(Map<String, String> p) {
		Live l = p.get("id") == null ? null : lives.get(p.get("id"));
		if (l == null) {
			return error("no such live");
		}
		synchronized (l) {
			if ("invited".equals(l.status)) {
				l.status = "accepted";
			}
		}
		return ok();
	}

	/**
	 * For a console: invites user uid to go live. The reply {id, inviter:{uid,name}} is the
	 * "content" the app's live_invite notice carries.
	 */
	static Map<String, Object> liveInvite(Map<String, String> p) {
		if (!notEmpty(p.get("uid"))) {
			return error("uid missing");
		}
		Live l = newLive(null);
		l.user = p.get("uid");
		l.inviterUid = p.getOrDefault("inviter_uid", "0");
		l.inviterName = p.getOrDefault("inviter_name", "console");
		l.status = "invited";
		l.startTime = System.currentTimeMillis();
		lives.put(l.id, l);
		Map<String, Object> r = ok();
		r.put("id", l.id);
		r.put("inviter", l.toJson().get("inviter"));
		return r;
	}

	static Map<String, Object> liveList() {
		List<Object> list = new ArrayList<>();
		for (Live l : lives.values()) {
			list.add(l.toJson());
		}
		Map<String, Object> r = ok();
		r.put("list", list);
		return r;
	}

	static void expireLives() {
		long now = System.currentTimeMillis();
		for (Live l : lives.values()) {
			synchronized (l) {
				if ("live".equals(l.status) && now - l.heartbeatTime > HEARTBEAT_TIMEOUT_MS) {
					l.end("ended", "heartbeat timeout");
					System.out.println("live " + l.id + " ended: heartbeat timeout");
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// files

	/**
	 * Multipart "file" with "type" (1 avatar, 2 IM file, 3 image, 4 voice, 5 video) and
	 * "makethumb". Stored as upload/<type>/<uuid>.<ext>; reply url, and thumburl when a
	 * thumbnail of an image was made.
	 */
	static Map<String, Object> upload(HttpExchange ex, Map<String, String> p, Part file) throws IOException {
		if (file == null) {
			return error("no file");
		}
		String type = p.getOrDefault("type", "5").replaceAll("[^0-9A-Za-z]", "");
		String ext = "";
		int dot = file.filename == null ? -1 : file.filename.lastIndexOf('.');
		if (dot >= 0) {
			ext = file.filename.substring(dot).replaceAll("[^.0-9A-Za-z]", "");
		}
		String name = UUID.randomUUID().toString();
		Path dir = dataDir.resolve("upload").resolve(type);
		Files.createDirectories(dir);
		Files.write(dir.resolve(name + ext), file.data);
		String base = "http://" + hostPort(ex) + "/upload/" + type + "/";
		Map<String, Object> r = ok();
		r.put("url", base + name + ext);
		if ("1".equals(p.get("makethumb"))) {
			BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(file.data));
			if (img != null) {
				int w = Math.min(THUMB_WIDTH, img.getWidth());
				int h = Math.max(1, img.getHeight() * w / img.getWidth());
				Files.write(dir.resolve(name + "_thumb.jpg"), thumb(img, w, h));
				r.put("thumburl", base + name + "_thumb.jpg");
			}
		}
		return r;
	}

	/** img scaled to w x h, as a JPEG. */
	static byte[] thumb(BufferedImage img, int w, int h) throws IOException {
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The OSS bucket: PUT /<bucket>/<key> stores the body, GET /<bucket>/<key> returns it.
	 * A thumbnail address ("<key>@..._<w>w_<h>h_....jpg") that was not stored itself returns
	 * the stored "<key>" scaled to w x h as a JPEG, or not found when that is no picture.
	 */
	static int objectStore(HttpExchange ex, String key) throws IOException {
		Path root = dataDir.resolve("oss").resolve(bucket);
		String method = ex.getRequestMethod();
		if (method.equals("PUT")) {
			Path f = inside(root, key);
			if (f == null) {
				return notFound(ex);
			}
			Files.createDirectories(f.getParent());
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			send(ex, 200, "text/plain", new byte[0]);
			return 200;
		} else if (method.equals("GET")) {
			Path f = inside(root, key);
			java.util.regex.Matcher size = java.util.regex.Pattern.compile("@.*?(\\d+)w_(\\d+)h.*\\.jpg$").matcher(key);
			if ((f == null || !Files.isRegularFile(f)) && size.find()) {
				Path original = inside(root, key.substring(0, size.start()));
				BufferedImage img = original != null && Files.isRegularFile(original) ? ImageIO.read(original.toFile()) : null;
				if (img == null) {
					return notFound(ex);
				}
				send(ex, 200, "image/jpeg", thumb(img, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
				return 200;
			}
			return serveFile(ex, root, key);
		}
		send(ex, 405, "text/plain", new byte[0]);
		return 405;
	}

	static int serveFile(HttpExchange ex, Path root, String rel) throws IOException {
		Path f = inside(root, rel);
		if (f == null || !Files.isRegularFile(f)) {
			return notFound(ex);
		}
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		if (rel.endsWith(".apk")) {
			type = "application/vnd.android.package-archive";
		}
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.sendResponseHeaders(200, Files.size(f));
		try (OutputStream os = ex.getResponseBody()) {
			Files.copy(f, os);
		}
		return 200;
	}

	/** The file under root named by rel, or null when rel leads out of root. */
	static Path inside(Path root, String rel) {
		Path f = root.resolve(rel).normalize();
		return f.startsWith(root.normalize()) && !f.equals(root.normalize()) ? f : null;
	}

	// ------------------------------------------------------------------------------------------
	// request parsing

	static class Part {
		String name, filename;
		byte[] data;
	}

	/**
	 * Query string plus body: url-encoded form, or multipart (text parts become params, a part
	 * with a file name goes into files under its name).
	 */
	static Map<String, String> params(HttpExchange ex, Map<String, Part> files) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if (ex.getRequestMethod().equals("GET")) {
			return p;
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			for (Part part : parseMultipart(body, ct)) {
				if (part.filename != null) {
					files.put(part.name, part);
				} else {
					p.put(part.name, new String(part.data, StandardCharsets.UTF_8));
				}
			}
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static List<Part> parseMultipart(byte[] body, String contentType) {
		List<Part> parts = new ArrayList<>();
		String boundary = null;
		for (String param : contentType.split(";")) {
			param = param.trim();
			if (param.startsWith("boundary=")) {
				boundary = param.substring("boundary=".length()).replace("\"", "");
			}
		}
		if (boundary == null) {
			return parts;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			Part part = new Part();
			for (String h : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				if (h.toLowerCase().startsWith("content-disposition:")) {
					part.name = dispositionValue(h, "name");
					part.filename = dispositionValue(h, "filename");
				}
			}
			int dataStart = headersEnd + 4;
			part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, next));
			if (part.name != null) {
				parts.add(part);
			}
			pos = next + 2;
		}
		return parts;
	}

	static String dispositionValue(String header, String key) {
		for (String item : header.split(";")) {
			item = item.trim();
			if (item.startsWith(key + "=")) {
				return item.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------------------------------
	// replies

	static Map<String, Object> ok() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("ok", 1);
		return r;
	}

	static Map<String, Object> error(String message) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("ok", 0);
		r.put("error", message);
		return r;
	}

	static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
		StringBuilder sb = new StringBuilder();
		json(sb, reply);
		send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static int notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		return 404;
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static void json(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				json(sb, e.getKey());
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) sb.append(',');
				first = false;
				json(sb, o);
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				switch (c) {
					case '"': sb.append("\\\""); break;
					case '\\': sb.append("\\\\"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					case '\t': sb.append("\\t"); break;
					default:
						if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
						else sb.append(c);
				}
			}
			sb.append('"');
		}
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	static boolean isGet(HttpExchange ex) {
		return ex.getRequestMethod().equals("GET");
	}

	static boolean notEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/** "host:port" the request came in on (Host header, else the local address). */
	static String hostPort(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isEmpty()) {
			InetSocketAddress local = ex.getLocalAddress();
			h = local.getHostString() + ":" + local.getPort();
		}
		return h;
	}

	/** The host part of hostPort (IPv6 literals keep their brackets). */
	static String host(HttpExchange ex) {
		String h = hostPort(ex);
		int colon = h.lastIndexOf(':');
		return colon > h.lastIndexOf(']') ? h.substring(0, colon) : h;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
