// Stand-in for the school's server (the real one can't be had): /user/... (login, registration,
// profile, version) and the base library's own service paths (/api/dbms2.php, /api/shorturl).
package standin;

import java.security.SecureRandom;
import java.util.Map;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Raw;
import standin.SchoolServer.Req;

final class UserApi {
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Map<String, Handler> routes) {
		routes.put("/user/login", UserApi::login);
		routes.put("/user/verificationcode", UserApi::verificationCode);
		routes.put("/user/register", UserApi::registerAccount);
		routes.put("/user/backpassword", UserApi::backPassword);
		routes.put("/user/agreement", r -> School.obj("result", 0, "content", r.school.agreement));
		routes.put("/user/getversion", UserApi::getVersion);
		routes.put("/user/exit", UserApi::exit);
		routes.put("/user/emailauthentication", UserApi::emailAuthentication);
		routes.put("/user/emailconfirm", UserApi::emailConfirm);
		routes.put("/user/detail", r -> r.school.loginReply(r.account()));
		routes.put("/user/update", UserApi::update);
		routes.put("/download/", UserApi::download);
		routes.put("/api/dbms2.php", UserApi::dbms);
		routes.put("/api/shorturl", UserApi::shortUrl);
		routes.put("/s/", UserApi::openShortUrl);
	}

	static Object login(Req r) {
		School.Account a = r.school.accounts.get(r.p("username"));
		if (a != null && !a.registered())
			throw new Fail(1, "该账号尚未注册，请先注册");
		if (a == null || r.p("timestamp").isEmpty() || !School.sign(a.login, r.p("timestamp"), a.p).equals(r.p("password")))
			throw new Fail(1, "用户名或密码错误");
		if (a.users.isEmpty())
			throw new Fail(1, "该账号没有关联的身份，请联系学校");
		bindPush(r, a);
		return r.school.loginReply(a);
	}

	private static void bindPush(Req r, School.Account a) {
		if (!r.p("channel_Id").isEmpty() || !r.p("buserId").isEmpty()) {
			a.pushUserId = r.p("buserId");
			a.pushChannelId = r.p("channel_Id");
		}
		a.online = true;
	}

	/** Only a phone the school knows (a parent or teacher it entered) and that is not registered yet. */
	static Object verificationCode(Req r) {
		String phone = r.p("phone");
		if (!phone.matches("1\\d{10}"))
			throw new Fail(1, "请输入正确的手机号码");
		School.Account a = r.school.accounts.get(phone);
		if (a == null)
			throw new Fail(1, "该手机号未在学校登记，请联系班主任");
		if (a.registered())
			throw new Fail(1, "该手机号已注册，请直接登录");
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		r.school.codes.put(phone, code);
		return School.obj("result", 0, "message", "验证码已发送", "code", code);
	}

	static Object registerAccount(Req r) {
		String phone = r.p("phone");
		School.Account a = r.school.accounts.get(phone);
		if (a == null)
			throw new Fail(1, "该手机号未在学校登记，请联系班主任");
		if (a.registered())
			throw new Fail(1, "该手机号已注册，请直接登录");
		if (r.p("code").isEmpty() || !r.p("code").equals(r.school.codes.get(phone)))
			throw new Fail(1, "验证码错误");
		if (!r.p("password").matches("[0-9A-F]{32}"))
			throw new Fail(1, "密码格式错误");
		a.p = r.p("password");
		r.school.codes.remove(phone);
		bindPush(r, a);
		return r.school.loginReply(a);
	}

	/** Mails a new password to the account's e-mail when it matches the one given. */
	static Object backPassword(Req r) {
		School.Account a = r.school.accounts.get(r.p("username"));
		if (a == null || a.email.isEmpty() || !a.email.equalsIgnoreCase(r.p("email")))
			throw new Fail(1, "用户名与邮箱不匹配");
		String plain = String.format("%06d", RANDOM.nextInt(1000000));
		a.p = School.passwordHash(plain);
		mail(r.school, a.email, "找回密码", "您的新密码是：" + plain + "，登录后请及时修改。");
		return School.obj("result", 0, "message", "新密码已发送到您的邮箱");
	}

	static Object getVersion(Req r) {
		School s = r.school;
		return School.obj("result", 0, "versioncode", s.versionCode, "url", apkUrl(r), "explain", s.versionExplain);
	}

	private static String apkUrl(Req r) {
		return r.baseUrl + "/download/jsnh_" + r.school.versionCode + ".apk";
	}

	static Object download(Req r) {
		return new Raw(200, "application/vnd.android.package-archive", School.apk(r.school.versionCode), null);
	}

	static Object exit(Req r) {
		School.Account a = r.account();
		a.online = false;
		a.pushUserId = "";
		a.pushChannelId = "";
		return School.obj("result", 0, "message", "已退出");
	}

	/** Mails a confirmation link (served by /user/EmailConfirm) to the account's e-mail. */
	static Object emailAuthentication(Req r) {
		School.Account a = r.account();
		if (a.email.isEmpty())
			throw new Fail(1, "请先填写邮箱");
		if (a.authenticated)
			throw new Fail(1, "邮箱已认证");
		String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		r.school.emailTokens.put(token, a.login);
		mail(r.school, a.email, "邮箱认证", "请打开以下链接完成认证：" + r.baseUrl + "/user/EmailConfirm?token=" + token);
		return School.obj("result", 0, "message", "认证邮件已发送");
	}

	static Object emailConfirm(Req r) {
		String login = r.school.emailTokens.remove(r.p("token"));
		School.Account a = login == null ? null : r.school.accounts.get(login);
		if (a == null)
			return Raw.html(404, "邮箱认证", "<p>链接无效或已使用</p>");
		a.authenticated = true;
		return Raw.html(200, "邮箱认证", "<p>邮箱认证成功</p>");
	}

	/** Profile change, with the field names of the login reply: name, email, headpicture (account), sex, birthday, landline, position (identity). */
	static Object update(Req r) {
		School.User u = r.user();
		School.Account a = u.account;
		if (r.params.containsKey("name")) {
			if (r.p("name").isEmpty())
				throw new Fail(1, "姓名不能为空");
			a.name = r.p("name");
			for (School.User each : a.users)
				each.name = a.name;
		}
		if (r.params.containsKey("email") && !r.p("email").equalsIgnoreCase(a.email)) {
			if (!r.p("email").isEmpty() && !r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Fail(1, "邮箱格式错误");
			a.email = r.p("email");
			a.authenticated = false;
		}
		if (r.params.containsKey("headpicture")) {
			String id = r.p("headpicture");
			if (!id.isEmpty() && !"0".equals(id) && !r.school.files.containsKey(r.i("headpicture", -1)))
				throw new Fail(1, "头像文件不存在");
			a.headpicture = id.isEmpty() ? "0" : id;
		}
		if (r.params.containsKey("sex"))
			u.sex = r.i("sex", 0);
		if (r.params.containsKey("birthday"))
			u.birthday = r.p("birthday");
		if (r.params.containsKey("landline"))
			u.landline = r.p("landline");
		if (r.params.containsKey("position"))
			u.position = r.p("position");
		return r.school.loginReply(a);
	}

	private static void mail(School s, String to, String subject, String body) {
		School.Mail m = new School.Mail();
		m.to = to;
		m.subject = subject;
		m.body = body;
		s.mails.add(m);
	}

	// ------------------------------------------------ the base library's service (StartupTasks, ShortUrlFetcher)

	static Object dbms(Req r) {
		switch (r.p("action")) {
		case "dbms.getuid": {
			String device = r.p("device_id");
			if (device.isEmpty())
				return School.obj("code", "0", "uid", "", "msg", "缺少设备号");
			String uid = r.school.deviceUids.computeIfAbsent(device, d -> String.valueOf(10000000 + r.school.deviceUids.size() + 1));
			return School.obj("code", "1", "uid", uid);
		}
		case "dbms.checkversion": {
			School s = r.school;
			if (newer(s.versionName, r.p("ver")))
				return School.obj("a", "1", "b", apkUrl(r), "c", "0", "d", "发现新版本 " + s.versionName + "：" + s.versionExplain);
			return School.obj("a", "0", "b", "", "c", "0", "d", "已是最新版本");
		}
		case "local_tip":
			return School.obj("code", "1", "msg", "");
		default:
			return School.obj("code", "0", "msg", "未知操作");
		}
	}

	/** Dotted version compare: is a later than b? */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A short address for an article (aid), served by /s/N. */
	static Object shortUrl(Req r) {
		if (!r.school.infos.containsKey(r.i("aid", -1)))
			return School.obj("code", "0", "msg", "文章不存在");
		return School.obj("code", "1", "shorturl", r.baseUrl + "/s/" + r.i("aid", -1));
	}

	static Object openShortUrl(Req r) {
		String id = r.path.substring("/s/".length());
		if (!id.matches("\\d+") || !r.school.infos.containsKey(Integer.valueOf(id)))
			return Raw.html(404, "404", "<p>文章不存在</p>");
		return new Raw(302, "text/plain", new byte[0], r.baseUrl + "/APIInformation/Detail?id=" + id);
	}
}
