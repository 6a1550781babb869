// Stand-in for the school's server (the real one can't be had): the in-memory school it serves,
// seeded from school.json, and the reply shapes the app reads (login reply, contact, message).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class School {

	public static final class Account {
		public String login, p, name = "", email = "", headpicture = "0";
		public int integral;
		public boolean authenticated, online;
		public String pushUserId = "", pushChannelId = "";
		public final List<User> users = new ArrayList<>();

		public boolean registered() {
			return p != null;
		}
	}

	public static final class Address {
		public int id;
		public String address;
	}

	public static final class User {
		public int id, sex, grade;
		public Account account;
		public String role = "", name = "", team = "", named = "", feetypes = "", expiration = "";
		public String birthday = "", landline = "", position = "", letter = "", iccard = "", stunum = "";
		public final List<Integer> students = new ArrayList<>(), classes = new ArrayList<>();
		public final List<Address> addresses = new ArrayList<>();
		public Set<Integer> subscriptions;

		public boolean isParent() {
			return "家长".equals(role);
		}
	}

	public static final class Student {
		public int id, classId, sex;
		public String name, birthday = "", iccard = "", stunum = "", letter = "", headpicture = "0";
		public boolean residented;
	}

	public static final class Clazz {
		public int id, grade;
		public String name;
	}

	public static final class Group {
		public int id, type, owner, classId;
		public String name;
		public boolean isDefault, allTeachers;
		public final Set<Integer> members = new LinkedHashSet<>();
	}

	public static final class FileRec {
		public int id, owner, length;
		public String name = "", type = "0", introduce = "";
		public byte[] bytes;
	}

	public static final class Msg {
		public int id, sender, fileId;
		public String senderName, content, type, fileLength, time;
		public final List<Integer> receivers = new ArrayList<>();
	}

	/** One message waiting in (or already fetched from) a user's inbox; addressed = the id it was sent to. */
	public static final class Delivery {
		public Msg msg;
		public int addressed;
		public boolean delivered;
	}

	public static final class Section {
		public int id;
		public String name;
		public boolean byDefault;
	}

	public static final class Info {
		public int id, sectionId, author;
		public String title, introduce = "", content = "", time;
		public final List<Integer> files = new ArrayList<>();
	}

	public static final class Opinion {
		public int id, user;
		public String content, createtime, replyContent = "", replyTime = "", replyPic = "";
	}

	public static final class Exam {
		public int id, grade, fileId;
		public String name, time;
		/** student id -> subject -> score, subjects in the order they were given */
		public final Map<Integer, LinkedHashMap<String, String>> scores = new LinkedHashMap<>();
	}

	public static final class Product {
		public int id, credit, inventory;
		public String name, description = "";
		public boolean virtual;
		public final List<Integer> images = new ArrayList<>();
	}

	public static final class Order {
		public int id, user, product, number, state;
		public String ordernumber, createtime, address = "", logistics = "", logisticsnumber = "";
	}

	public static final class Mail {
		public String to, subject, body;
	}

	public static final String[] SLOTS = { "am_in", "am_out", "pm_in", "pm_out", "ev_in", "ev_out" };

	public String schoolName = "", companyphone = "", customerphone = "", agreement = "";
	public int versionCode = 1;
	public String versionName = "1.0", versionExplain = "";
	public int price, examprice, attendanceprice;
	public boolean isexam, isattendance;

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<Integer, Student> students = new LinkedHashMap<>();
	public final Map<Integer, String> grades = new LinkedHashMap<>();
	public final Map<Integer, Clazz> classes = new LinkedHashMap<>();
	public final Map<Integer, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, FileRec> files = new LinkedHashMap<>();
	public final Map<Integer, Msg> messages = new LinkedHashMap<>();
	public final Map<Integer, List<Delivery>> inboxes = new LinkedHashMap<>();
	public final Map<Integer, Section> sections = new LinkedHashMap<>();
	public final Map<Integer, Info> infos = new LinkedHashMap<>();
	public final Map<Integer, Opinion> opinions = new LinkedHashMap<>();
	public final Map<Integer, Exam> exams = new LinkedHashMap<>();
	public final Map<Integer, Product> products = new LinkedHashMap<>();
	public final Map<Integer, Order> orders = new LinkedHashMap<>();
	/** attendance rules: slot -> "HH:mm" (in slots: later is late; out slots: earlier is early) */
	public final Map<String, String> rules = new LinkedHashMap<>();
	/** student id -> date -> six punch times ("" = no punch) */
	public final Map<Integer, Map<LocalDate, String[]>> punches = new LinkedHashMap<>();
	public final Map<String, String> codes = new LinkedHashMap<>();
	public final Map<String, String> deviceUids = new LinkedHashMap<>();
	public final Map<String, String> emailTokens = new LinkedHashMap<>();
	public final Map<Integer, Integer> paidCredits = new LinkedHashMap<>();
	public final List<Mail> mails = new ArrayList<>();

	int nextPerson = 1000, nextGroup = 1000, nextFile = 1000, nextMsg = 1, nextInfo = 1000, nextOpinion = 1000, nextOrder = 1000, nextAddress = 1000;

	// ---------------------------------------------------------------- seed

	static School load(String text) {
		JSONObject seed = JSON.parseObject(text, Feature.OrderedField);
		School s = new School();
		JSONObject info = seed.getJSONObject("school");
		s.schoolName = info.getString("name");
		s.companyphone = info.getString("companyphone");
		s.customerphone = info.getString("customerphone");
		s.agreement = seed.getString("agreement");
		JSONObject version = seed.getJSONObject("version");
		s.versionCode = version.getIntValue("code");
		s.versionName = version.getString("name");
		s.versionExplain = version.getString("explain");
		JSONObject pay = seed.getJSONObject("payment");
		s.price = pay.getIntValue("price");
		s.isexam = pay.getBooleanValue("isexam");
		s.examprice = pay.getIntValue("examprice");
		s.isattendance = pay.getBooleanValue("isattendance");
		s.attendanceprice = pay.getIntValue("attendanceprice");

		for (JSONObject g : list(seed, "grades"))
			s.grades.put(g.getInteger("id"), g.getString("name"));
		for (JSONObject c : list(seed, "classes")) {
			Clazz clazz = new Clazz();
			clazz.id = c.getIntValue("id");
			clazz.grade = c.getIntValue("grade");
			clazz.name = c.getString("name");
			s.classes.put(clazz.id, clazz);
		}
		for (JSONObject f : list(seed, "files")) {
			FileRec file = new FileRec();
			file.id = f.getIntValue("id");
			file.name = f.getString("name");
			file.bytes = f.containsKey("text") ? pdf(f.getString("text"))
					: png(f.getIntValue("width"), f.getIntValue("height"), Integer.parseInt(f.getString("color").substring(1), 16));
			s.files.put(file.id, file);
		}
		for (JSONObject st : list(seed, "students")) {
			Student stu = new Student();
			stu.id = st.getIntValue("id");
			stu.classId = st.getIntValue("class");
			stu.name = st.getString("name");
			stu.sex = st.getIntValue("sex");
			stu.birthday = str(st, "birthday");
			stu.iccard = str(st, "iccard");
			stu.stunum = str(st, "stunum");
			stu.residented = st.getBooleanValue("isresidented");
			stu.letter = str(st, "letter");
			s.students.put(stu.id, stu);
		}
		for (JSONObject a : list(seed, "accounts")) {
			Account acc = new Account();
			acc.login = a.getString("login");
			acc.p = a.containsKey("password") ? passwordHash(a.getString("password")) : null;
			acc.name = a.getString("name");
			acc.email = str(a, "email");
			acc.integral = a.getIntValue("integral");
			acc.headpicture = a.getString("headpicture") == null ? "0" : a.getString("headpicture");
			acc.authenticated = a.getBooleanValue("isauthenticated");
			s.accounts.put(acc.login, acc);
			for (JSONObject u : list(a, "users")) {
				User user = new User();
				user.id = u.getIntValue("id");
				user.account = acc;
				user.role = u.getString("role");
				user.name = u.containsKey("name") ? u.getString("name") : acc.name;
				user.team = str(u, "team");
				user.named = str(u, "named");
				user.feetypes = str(u, "feetypes");
				user.expiration = relativeDate(str(u, "expiration"));
				user.sex = u.getIntValue("sex");
				user.birthday = str(u, "birthday");
				user.landline = str(u, "landline");
				user.position = str(u, "position");
				user.letter = str(u, "letter");
				user.grade = u.getIntValue("grade");
				for (Object id : array(u, "students"))
					user.students.add(((Number) id).intValue());
				for (Object id : array(u, "classes"))
					user.classes.add(((Number) id).intValue());
				for (JSONObject ad : list(u, "addresses")) {
					Address address = new Address();
					address.id = ad.getIntValue("id");
					address.address = ad.getString("address");
					user.addresses.add(address);
				}
				acc.users.add(user);
				s.users.put(user.id, user);
			}
		}
		for (JSONObject g : list(seed, "groups")) {
			Group group = new Group();
			group.id = g.getIntValue("id");
			group.name = g.getString("name");
			group.type = g.getIntValue("type");
			group.isDefault = g.getBooleanValue("isdefault");
			group.classId = g.getIntValue("class");
			group.allTeachers = g.getBooleanValue("allteachers");
			group.owner = g.getIntValue("owner");
			for (Object id : array(g, "members"))
				group.members.add(((Number) id).intValue());
			s.groups.put(group.id, group);
		}
		for (JSONObject sec : list(seed, "sections")) {
			Section section = new Section();
			section.id = sec.getIntValue("id");
			section.name = sec.getString("name");
			section.byDefault = sec.getBooleanValue("subscribed");
			s.sections.put(section.id, section);
		}
		for (JSONObject in : list(seed, "informations")) {
			Info item = new Info();
			item.id = in.getIntValue("id");
			item.sectionId = in.getIntValue("section");
			item.author = in.getIntValue("author");
			item.title = in.getString("title");
			item.introduce = str(in, "introduce");
			item.content = str(in, "content");
			item.time = fmt(LocalDate.now().minusDays(in.getIntValue("daysAgo")).atTime(9, 30), "yyyy年MM月dd日HH:mm");
			for (Object id : array(in, "files"))
				item.files.add(((Number) id).intValue());
			s.infos.put(item.id, item);
		}
		for (JSONObject op : list(seed, "opinions")) {
			Opinion o = new Opinion();
			o.id = op.getIntValue("id");
			o.user = op.getIntValue("user");
			o.content = op.getString("content");
			o.createtime = fmt(LocalDate.now().minusDays(op.getIntValue("daysAgo")).atTime(10, 0), "yyyy-MM-dd HH:mm");
			JSONObject reply = op.getJSONObject("reply");
			if (reply != null) {
				o.replyContent = reply.getString("content");
				o.replyPic = str(reply, "pic");
				o.replyTime = fmt(LocalDate.now().minusDays(reply.getIntValue("daysAgo")).atTime(15, 0), "yyyy-MM-dd HH:mm");
			}
			s.opinions.put(o.id, o);
		}
		JSONObject att = seed.getJSONObject("attendance");
		JSONObject rules = att.getJSONObject("rules");
		for (String slot : SLOTS)
			s.rules.put(slot, rules.getString(slot));
		s.layOutPunches(att);
		for (JSONObject e : list(seed, "exams")) {
			Exam exam = new Exam();
			exam.id = e.getIntValue("id");
			exam.name = e.getString("name");
			exam.grade = e.getIntValue("grade");
			exam.fileId = e.getIntValue("file");
			exam.time = LocalDate.now().minusDays(e.getIntValue("daysAgo")).toString();
			JSONObject scores = e.getJSONObject("scores");
			for (String sid : scores.keySet()) {
				LinkedHashMap<String, String> subjects = new LinkedHashMap<>();
				JSONObject sub = scores.getJSONObject(sid);
				for (String name : sub.keySet())
					subjects.put(name, sub.getString(name));
				exam.scores.put(Integer.valueOf(sid), subjects);
			}
			s.exams.put(exam.id, exam);
		}
		for (JSONObject p : list(seed, "products")) {
			Product product = new Product();
			product.id = p.getIntValue("id");
			product.name = p.getString("name");
			product.description = str(p, "description");
			product.virtual = p.getIntValue("isvirtual") == 1;
			product.credit = p.getIntValue("credit");
			product.inventory = p.getIntValue("inventory");
			for (Object id : array(p, "images"))
				product.images.add(((Number) id).intValue());
			s.products.put(product.id, product);
		}
		for (JSONObject o : list(seed, "orders")) {
			Order order = new Order();
			order.id = o.getIntValue("id");
			order.user = o.getIntValue("user");
			order.product = o.getIntValue("product");
			order.number = o.getIntValue("number");
			order.state = o.getIntValue("state");
			order.address = str(o, "address");
			order.logistics = str(o, "logistics");
			order.logisticsnumber = str(o, "logisticsnumber");
			LocalDateTime at = LocalDate.now().minusDays(o.getIntValue("daysAgo")).atTime(11, 0);
			order.createtime = fmt(at, "yyyy-MM-dd HH:mm");
			order.ordernumber = fmt(at, "yyyyMMddHHmm") + String.format("%04d", order.id);
			s.orders.put(order.id, order);
		}
		return s;
	}

	/**
	 * The seed gives a usual punch time per slot and the exceptions (late, early, missing) per
	 * school day, day 1 being the latest weekday before today. The days are laid on the weekdays of
	 * the last 27 days, so a day of the month names one date (the app sends only the day).
	 */
	private void layOutPunches(JSONObject att) {
		JSONArray normal = att.getJSONArray("normal");
		List<LocalDate> days = new ArrayList<>();
		for (LocalDate d = LocalDate.now().minusDays(1); days.size() < att.getIntValue("days")
				&& d.isAfter(LocalDate.now().minusDays(28)); d = d.minusDays(1))
			if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY)
				days.add(d);
		for (Student stu : students.values()) {
			Map<LocalDate, String[]> byDay = new LinkedHashMap<>();
			for (int i = 0; i < days.size(); i++) {
				String[] times = new String[6];
				for (int k = 0; k < 6; k++) {
					// evening punches only for boarders; a few minutes' spread around the usual time
					int shift = (stu.id * 7 + i * 3 + k) % 9 - 4;
					times[k] = k >= 4 && !stu.residented ? "" : plusMinutes(normal.getString(k), shift);
				}
				byDay.put(days.get(i), times);
			}
			punches.put(stu.id, byDay);
		}
		for (JSONObject ex : list(att, "exceptions")) {
			int day = ex.getIntValue("day");
			Map<LocalDate, String[]> byDay = punches.get(ex.getIntValue("student"));
			if (byDay != null && day >= 1 && day <= days.size())
				byDay.get(days.get(day - 1))[slotIndex(ex.getString("slot"))] = ex.getString("time");
		}
	}

	// ---------------------------------------------------------------- lookups and rules

	public User user(int id) {
		return users.get(id);
	}

	public Student student(int id) {
		return students.get(id);
	}

	public List<User> parentsOf(int studentId) {
		List<User> list = new ArrayList<>();
		for (User u : users.values())
			if (u.isParent() && u.students.contains(studentId))
				list.add(u);
		return list;
	}

	public List<User> staff() {
		List<User> list = new ArrayList<>();
		for (User u : users.values())
			if (!u.isParent())
				list.add(u);
		return list;
	}

	/** The classes a user sees: own class(es), the grade's, the whole school's, or the children's. */
	public List<Integer> classesOf(User u) {
		List<Integer> list = new ArrayList<>();
		if (u.role.contains("校长"))
			list.addAll(classes.keySet());
		else if (u.role.contains("年级主任")) {
			for (Clazz c : classes.values())
				if (c.grade == u.grade)
					list.add(c.id);
		} else if (u.isParent()) {
			for (int sid : u.students)
				if (students.containsKey(sid) && !list.contains(students.get(sid).classId))
					list.add(students.get(sid).classId);
		} else
			list.addAll(u.classes);
		return list;
	}

	public boolean inGroup(Group g, int memberId) {
		if (g.classId != 0)
			return students.containsKey(memberId) && students.get(memberId).classId == g.classId;
		if (g.allTeachers)
			return users.containsKey(memberId) && !users.get(memberId).isParent();
		return g.members.contains(memberId);
	}

	/** Default groups are everyone's; a custom group is its owner's. */
	public boolean sees(User viewer, Group g) {
		return g.isDefault || g.owner == viewer.id;
	}

	public static int slotIndex(String slot) {
		for (int k = 0; k < SLOTS.length; k++)
			if (SLOTS[k].equals(slot))
				return k;
		throw new IllegalArgumentException(slot);
	}

	/** "正常", "迟到" or "早退" for a punch, from the rule of its slot. */
	public String state(int slot, String time) {
		String rule = rules.get(SLOTS[slot]);
		if (slot % 2 == 0)
			return time.compareTo(rule) > 0 ? "迟到" : "正常";
		return time.compareTo(rule) < 0 ? "早退" : "正常";
	}

	public String[] punchesOn(int studentId, LocalDate day) {
		Map<LocalDate, String[]> byDay = punches.get(studentId);
		return byDay == null ? null : byDay.get(day);
	}

	public Set<Integer> subscriptions(User u) {
		if (u.subscriptions == null) {
			u.subscriptions = new LinkedHashSet<>();
			for (Section sec : sections.values())
				if (sec.byDefault)
					u.subscriptions.add(sec.id);
		}
		return u.subscriptions;
	}

	// ---------------------------------------------------------------- reply shapes

	/** The login reply (also Register, /user/Detail, CreateOrder and /user/Update). */
	public JSONObject loginReply(Account a) {
		JSONArray list = new JSONArray();
		for (User u : a.users)
			list.add(userJson(u));
		return obj("result", 0, "message", "成功", "companyphone", companyphone, "customerphone", customerphone,
				"phone", a.login, "name", a.name, "email", a.email, "integral", a.integral,
				"headpicture", a.headpicture, "isauthenticated", a.authenticated, "users", list);
	}

	JSONObject userJson(User u) {
		String team = u.team;
		JSONArray kids = new JSONArray();
		for (int sid : u.students) {
			Student s = students.get(sid);
			if (s == null)
				continue;
			if (u.isParent() && team.isEmpty())
				team = classes.containsKey(s.classId) ? classes.get(s.classId).name : "";
			kids.add(obj("id", String.valueOf(s.id), "name", s.name, "birthday", s.birthday, "iccard", s.iccard,
					"isresidented", s.residented, "sex", s.sex, "stunum", s.stunum));
		}
		JSONArray addresses = new JSONArray();
		for (Address ad : u.addresses)
			addresses.add(obj("id", ad.id, "address", ad.address));
		JSONObject json = obj("id", String.valueOf(u.id), "role", u.role, "team", team, "customer", u.name,
				"customerphone", customerphone, "feetypes", u.feetypes);
		if (!u.expiration.isEmpty())
			json.put("expiration", u.expiration);
		json.put("sex", u.sex);
		json.put("landline", u.landline);
		json.put("birthday", u.birthday);
		json.put("position", u.position);
		json.put("addresses", addresses);
		if (kids.size() == 1)
			json.put("student", kids.get(0));
		else if (kids.size() > 1)
			json.put("student", kids);
		return json;
	}

	/** [{groupname, id, isdefault}] in this key order: the app finds a group in it by the text ,"id":N, */
	JSONArray groupsJson(int memberId, User viewer) {
		JSONArray list = new JSONArray();
		for (Group g : groups.values())
			if (sees(viewer, g) && inGroup(g, memberId))
				list.add(obj("groupname", g.name, "id", g.id, "isdefault", g.isDefault));
		return list;
	}

	JSONObject contactJson(User u, User viewer) {
		Account a = u.account;
		return obj("id", String.valueOf(u.id), "username", u.name, "phone", a.login, "headpicture", a.headpicture,
				"birthday", u.birthday, "letter", u.letter, "position", u.position, "email", a.email, "iccard", u.iccard,
				"sex", String.valueOf(u.sex), "stunum", u.stunum, "landline", u.landline, "isTeacher", true,
				"isresidented", false, "issmsonline", true, "iswebonline", false, "isclientonline", a.online,
				"groups", groupsJson(u.id, viewer), "family_contacts", new JSONArray());
	}

	JSONObject contactJson(Student s, User viewer) {
		JSONArray family = new JSONArray();
		boolean sms = false, online = false;
		for (User p : parentsOf(s.id)) {
			family.add(obj("id", String.valueOf(p.id), "name", p.name, "phone", p.account.login, "named", p.named,
					"feetypes", p.feetypes));
			sms |= "收费".equals(p.feetypes) && p.expiration.compareTo(LocalDate.now().toString()) >= 0;
			online |= p.account.online;
		}
		return obj("id", String.valueOf(s.id), "username", s.name, "phone", "", "headpicture", s.headpicture,
				"birthday", s.birthday, "letter", s.letter, "position", "", "email", "", "iccard", s.iccard,
				"sex", String.valueOf(s.sex), "stunum", s.stunum, "landline", "", "isTeacher", false,
				"isresidented", s.residented, "issmsonline", sms, "iswebonline", false, "isclientonline", online,
				"groups", groupsJson(s.id, viewer), "family_contacts", family);
	}

	/** A message as the user it was delivered to sees it (receiverid = the id it was sent to). */
	JSONObject messageJson(Msg m, int addressed) {
		String receiverName = users.containsKey(addressed) ? users.get(addressed).name
				: students.containsKey(addressed) ? students.get(addressed).name : "";
		return obj("id", String.valueOf(m.id), "senderid", String.valueOf(m.sender), "sendername", m.senderName,
				"receiverid", String.valueOf(addressed), "receivername", receiverName, "type", m.type,
				"content", m.content, "fileid", m.fileId == 0 ? "" : String.valueOf(m.fileId),
				"filelength", m.fileLength, "time", m.time);
	}

	// ---------------------------------------------------------------- small helpers

	public static JSONObject obj(Object... keyValues) {
		JSONObject json = new JSONObject(true);
		for (int i = 0; i < keyValues.length; i += 2)
			json.put((String) keyValues[i], keyValues[i + 1]);
		return json;
	}

	static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> list = new ArrayList<>();
		for (Object item : array(o, key))
			list.add((JSONObject) item);
		return list;
	}

	static JSONArray array(JSONObject o, String key) {
		JSONArray a = o.getJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	static String str(JSONObject o, String key) {
		String v = o.getString(key);
		return v == null ? "" : v;
	}

	/** "+45" = 45 days from today, as yyyy-MM-dd; anything else is kept. */
	static String relativeDate(String v) {
		return v.startsWith("+") ? LocalDate.now().plusDays(Integer.parseInt(v.substring(1))).toString() : v;
	}

	static String fmt(LocalDateTime t, String pattern) {
		return t.format(DateTimeFormatter.ofPattern(pattern));
	}

	static String now(String pattern) {
		return fmt(LocalDateTime.now(), pattern);
	}

	static String plusMinutes(String hhmm, int minutes) {
		int m = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)) + minutes;
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	public static String md5Upper(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** P, the stored form of a password: UPPER(md5(plain)). */
	public static String passwordHash(String plain) {
		return md5Upper(plain);
	}

	/** The sign of a request: UPPER(md5(login + timestamp + P)). */
	public static String sign(String login, String timestamp, String p) {
		return md5Upper(login + timestamp + p);
	}

	/** A solid-colour PNG. */
	static byte[] png(int width, int height, int rgb) {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0;
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] ihdr = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0 };
		for (int k = 0; k < 4; k++) {
			ihdr[k] = (byte) (width >> (24 - 8 * k));
			ihdr[4 + k] = (byte) (height >> (24 - 8 * k));
		}
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.writeBytes(t);
		out.writeBytes(data);
		long c = crc.getValue();
		out.writeBytes(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	/** A one-page PDF showing one line of (ASCII) text. */
	static byte[] pdf(String text) {
		String stream = "BT /F1 18 Tf 60 760 Td (" + text.replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** The update package GetVersion points at: a zip (as an APK is) holding a note. */
	static byte[] apk(int versionCode) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				zip.putNextEntry(new ZipEntry("README.txt"));
				zip.write(("stand-in update package, versionCode " + versionCode + "\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
