// Stand-in for the school's server (the real one can't be had): a small HTTP server on 127.0.0.1
// that answers the app's endpoints (/user, /APIContacts, /APIMessage, /APIFile, /APIInformation,
// /APIOpinion, /APIResult, /APIExam, /APIProduct, /APIPayment, /WapPay, and the base library's
// /api/dbms2.php, /api/shorturl and /api_v2.php) from an in-memory School seeded from
// school.json. Run: java standin.SchoolServer PORT [DATAFILE]; tests call SchoolServer.start(0).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SchoolServer {

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A failure as the app reads it: result != 0 with message (a few readers use msg). */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int result;

		Fail(int result, String message) {
			super(message);
			this.result = result;
		}
	}

	/** A reply that is not JSON: a page, a file, a redirect. */
	static final class Raw {
		final int status;
		final String type;
		final byte[] body;
		final String location;

		Raw(int status, String type, byte[] body, String location) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.location = location;
		}

		static Raw html(int status, String title, String bodyHtml) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
					+ bodyHtml + "</body></html>";
			return new Raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
		}
	}

	/** One request: its parameters (query string, form body or multipart text fields) and file part. */
	static final class Req {
		final School school;
		final String path, baseUrl;
		final Map<String, String> params = new LinkedHashMap<>();
		String fileName = "";
		byte[] file;

		Req(School school, String path, String baseUrl) {
			this.school = school;
			this.path = path;
			this.baseUrl = baseUrl;
		}

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		int i(String name, int def) {
			try {
				return Integer.parseInt(p(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The account of a signed request: found by username, sign recomputed from the timestamp sent. */
		School.Account account() {
			School.Account a = school.accounts.get(p("username"));
			if (a == null || !a.registered() || p("timestamp").isEmpty()
					|| !School.sign(a.login, p("timestamp"), a.p).equals(p("password")))
				throw new Fail(1, "用户验证失败，请重新登录");
			return a;
		}

		/** The identity a signed request acts as: its userid, which must be one of the account's users. */
		School.User user() {
			School.Account a = account();
			if (p("userid").isEmpty())
				return a.users.get(0);
			for (School.User u : a.users)
				if (String.valueOf(u.id).equals(p("userid")))
					return u;
			throw new Fail(1, "用户身份无效");
		}
	}

	private final School school;
	private final HttpServer http, framework;
	private final ExecutorService pool;
	private final Map<String, Handler> routes = new HashMap<>();

	private SchoolServer(School school, int port) throws IOException {
		this.school = school;
		UserApi.register(routes);
		ContactsApi.register(routes);
		ChatApi.register(routes);
		NewsApi.register(routes);
		RecordsApi.register(routes);
		ShopApi.register(routes);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "school-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", ex -> serve(ex, null));
		http.start();
		framework = frameworkListener();
	}

	/**
	 * The com.pt framework calls its service at fixed host names with no port (api.service.example,
	 * share.example); the tests and the start point those names here (jdk.net.hosts.file), so its
	 * paths are also answered on port 80 when that port can be had (root; one server at a time).
	 */
	private HttpServer frameworkListener() {
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(http.getAddress().getAddress(), 80), 0);
			s.setExecutor(pool);
			s.createContext("/", ex -> serve(ex, "http://" + ex.getRequestHeaders().getFirst("Host")));
			s.start();
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	public static SchoolServer start(int port) {
		return start(port, null);
	}

	/** dataFile null: the seed /school.json on the class path. */
	public static SchoolServer start(int port, String dataFile) {
		try {
			String seed;
			if (dataFile != null)
				seed = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
			else
				try (InputStream in = SchoolServer.class.getResourceAsStream("/school.json")) {
					if (in == null)
						throw new IOException("/school.json not on the class path");
					seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			return new SchoolServer(School.load(seed), port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		if (framework != null)
			framework.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		SchoolServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
		System.out.println(server.url());
	}

	// ---------------------------------------------------------------- test hooks

	/** The in-memory school, for assertions; lock it (synchronized) while reading. */
	public School state() {
		return school;
	}

	/** The payment service confirms the next payment (card or WAP) of this user; only tests call it. */
	public void markPaid(String userId) {
		synchronized (school) {
			school.paidCredits.merge(Integer.valueOf(userId), 1, Integer::sum);
		}
	}

	/** Raises (or sets) the version GetVersion and dbms.checkversion announce. */
	public void setVersion(int code, String name) {
		synchronized (school) {
			school.versionCode = code;
			school.versionName = name;
		}
	}

	/** Every message sent to this user (delivered or not), as the user's Message poll shows it. */
	public List<JSONObject> messagesFor(String userId) {
		synchronized (school) {
			List<JSONObject> list = new ArrayList<>();
			for (School.Delivery d : school.inboxes.getOrDefault(Integer.valueOf(userId), new ArrayList<>()))
				list.add(school.messageJson(d.msg, d.addressed));
			return list;
		}
	}

	/** The school answers a feedback entry. */
	public void replyOpinion(int opinionId, String content, String picFileId) {
		synchronized (school) {
			School.Opinion o = school.opinions.get(opinionId);
			o.replyContent = content;
			o.replyPic = picFileId == null ? "" : picFileId;
			o.replyTime = School.now("yyyy-MM-dd HH:mm");
		}
	}

	/** The school ships a gift order (state 1), so the user can confirm it. */
	public void shipOrder(int orderId, String logistics, String logisticsNumber) {
		synchronized (school) {
			School.Order o = school.orders.get(orderId);
			o.state = 1;
			o.logistics = logistics;
			o.logisticsnumber = logisticsNumber;
		}
	}

	// ---------------------------------------------------------------- HTTP

	/** frameworkUrl: the framework host the request came to (only its paths are served there), else null. */
	private void serve(HttpExchange ex, String frameworkUrl) throws IOException {
		Object reply;
		try {
			String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			Req r = new Req(school, path, frameworkUrl == null ? url() : frameworkUrl);
			readParams(ex, r);
			Handler h = routes.get(path);
			if (h == null && path.startsWith("/s/"))
				h = routes.get("/s/");
			if (h == null && path.startsWith("/download/"))
				h = routes.get("/download/");
			if (frameworkUrl != null && !path.matches("/api/dbms2\\.php|/api/shorturl|/api_v2\\.php|/s/\\d+|/apiinformation/detail|/apifile/get|/download/.+"))
				h = null;
			if (h == null)
				reply = Raw.html(404, "404", "<p>没有这个地址</p>");
			else
				synchronized (school) {
					reply = h.handle(r);
				}
		} catch (Fail f) {
			reply = School.obj("result", f.result, "message", f.getMessage(), "msg", f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = School.obj("result", 1, "message", "服务器错误：" + e, "msg", "服务器错误");
		}
		Raw raw = reply instanceof Raw ? (Raw) reply
				: new Raw(200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8), null);
		ex.getResponseHeaders().set("Content-Type", raw.type);
		if (raw.location != null)
			ex.getResponseHeaders().set("Location", raw.location);
		ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(raw.body);
		}
	}

	private static void readParams(HttpExchange ex, Req r) throws IOException {
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
			parseMultipart(body, type, r);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty())
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Text fields go to params; the part that carries a filename is the file. */
	private static void parseMultipart(byte[] body, String type, Req r) {
		String boundary = null;
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary="))
				boundary = part.substring(9).replace("\"", "");
		}
		if (boundary == null)
			return;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2; // CRLF after the boundary
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headerEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the next boundary
			byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
			String name = headerValue(headers, "name"), fileName = headerValue(headers, "filename");
			if (fileName != null) {
				r.fileName = fileName;
				r.file = data;
				r.params.put("@filepart", name == null ? "" : name);
			} else if (name != null)
				r.params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String headerValue(String headers, String key) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition"))
				continue;
			for (String item : line.split(";")) {
				item = item.trim();
				if (item.startsWith(key + "="))
					return item.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** The date a day of the month stands for: this month's, or last month's when it is still to come. */
	static LocalDate dayOfMonth(int day) {
		LocalDate today = LocalDate.now();
		LocalDate month = day > today.getDayOfMonth() ? today.minusMonths(1) : today;
		return month.withDayOfMonth(Math.min(day, month.lengthOfMonth()));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
