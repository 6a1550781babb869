// Stand-in for the school's server (the real one can't be had): /APIContacts/... (contacts, students,
// teachers and the groups that live inside contacts).
package standin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Req;

final class ContactsApi {

	static void register(Map<String, Handler> routes) {
		routes.put("/apicontacts/memberslist", ContactsApi::membersList);
		routes.put("/apicontacts/updatestudent", ContactsApi::updateStudent);
		routes.put("/apicontacts/updateteacher", ContactsApi::updateTeacher);
		routes.put("/apicontacts/update", ContactsApi::updateGroup);
		routes.put("/apicontacts/delete", ContactsApi::deleteGroups);
	}

	/**
	 * A parent sees the staff of the children's classes; OA users see the staff; other staff see the
	 * staff and the students of their classes (class, grade or school).
	 */
	static Object membersList(Req r) {
		School s = r.school;
		School.User me = r.user();
		JSONArray list = new JSONArray();
		List<Integer> myClasses = s.classesOf(me);
		for (School.User u : s.staff()) {
			if (u.id == me.id)
				continue;
			boolean visible = !me.isParent();
			for (int c : s.classesOf(u))
				visible |= myClasses.contains(c);
			if (visible)
				list.add(s.contactJson(u, me));
		}
		if (!me.isParent())
			for (School.Student st : s.students.values())
				if (myClasses.contains(st.classId))
					list.add(s.contactJson(st, me));
		return School.obj("result", 0, "contacts", list);
	}

	private static boolean manages(School.User u) {
		return u.role.contains("班主任") || u.role.contains("年级主任") || u.role.contains("校长");
	}

	static Object updateStudent(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (!manages(me))
			throw new Fail(500, "没有权限修改学生信息");
		School.Student st;
		if ("0".equals(r.p("studentid"))) {
			if (!me.role.contains("班主任") || me.classes.isEmpty())
				throw new Fail(500, "请由班主任添加学生");
			st = new School.Student();
			st.id = s.nextPerson++;
			st.classId = me.classes.get(0);
		} else {
			st = s.student(r.i("studentid", -1));
			if (st == null || !s.classesOf(me).contains(st.classId))
				throw new Fail(500, "没有权限修改该学生");
		}
		if (r.p("studentname").isEmpty())
			throw new Fail(500, "学生姓名不能为空");
		// parents are matched by phone; parentids only repeat who they were
		List<String> names = split(r.p("parentnames")), phones = split(r.p("parentphones"));
		for (String phone : phones)
			if (!phone.isEmpty() && !phone.matches("1\\d{10}"))
				throw new Fail(500, "家长手机号码错误：" + phone);
		st.name = r.p("studentname");
		st.iccard = r.p("iccard");
		st.sex = r.i("sex", 0);
		st.stunum = r.p("stunum");
		st.birthday = r.p("birthday");
		// the app sends "0" when the boarder (住校) choice, which it shows for isresidented=true, is checked
		st.residented = "0".equals(r.p("isresidented"));
		s.students.put(st.id, st);
		if (!s.punches.containsKey(st.id))
			s.punches.put(st.id, new LinkedHashMap<>());
		changeGroups(s, me, st.id, 2, r.p("addstudentgroupids"), r.p("delstudentgroupids"));
		linkParents(s, st, names, phones);
		return School.obj("result", 0, "message", "操作成功", "contacts", s.contactJson(st, me));
	}

	/** Each parent is found by phone (a new phone becomes an account the school knows, to be registered). */
	private static void linkParents(School s, School.Student st, List<String> names, List<String> phones) {
		Set<Integer> keep = new LinkedHashSet<>();
		for (int i = 0; i < phones.size(); i++) {
			String phone = phones.get(i), name = i < names.size() ? names.get(i) : "";
			if (phone.isEmpty())
				continue;
			School.Account a = s.accounts.get(phone);
			if (a == null) {
				a = new School.Account();
				a.login = phone;
				a.name = name.isEmpty() ? "家长" : name;
				s.accounts.put(phone, a);
			} else if (!a.registered() && !name.isEmpty())
				a.name = name;
			School.User parent = null;
			for (School.User u : a.users)
				if (u.isParent())
					parent = u;
			if (parent == null) {
				parent = new School.User();
				parent.id = s.nextPerson++;
				parent.account = a;
				parent.role = "家长";
				parent.named = "家长";
				parent.feetypes = "免费";
				a.users.add(parent);
				s.users.put(parent.id, parent);
			}
			if (!a.registered())
				parent.name = a.name;
			if (!parent.students.contains(st.id))
				parent.students.add(st.id);
			keep.add(parent.id);
		}
		for (School.User p : s.parentsOf(st.id)) {
			if (keep.contains(p.id))
				continue;
			p.students.remove(Integer.valueOf(st.id));
			if (p.students.isEmpty()) {
				p.account.users.remove(p);
				s.users.remove(p.id);
				if (p.account.users.isEmpty() && !p.account.registered())
					s.accounts.remove(p.account.login);
			}
		}
	}

	/** The teacher's groups and, when the edit screen sends them, its fields; teacherid "0" (new) finds no teacher. */
	static Object updateTeacher(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (me.isParent())
			throw new Fail(500, "没有权限修改教师信息");
		School.User teacher = r.p("teacherid").isEmpty() ? me : s.user(r.i("teacherid", -1));
		if (teacher == null || teacher.isParent())
			throw new Fail(500, "教师不存在");
		if (r.params.containsKey("teachername")) {
			teacher.name = r.p("teachername");
			teacher.sex = r.i("sex", 0);
			teacher.birthday = r.p("birthday");
			teacher.stunum = r.p("stunum");
			teacher.iccard = r.p("iccard");
			teacher.position = r.p("position");
			teacher.account.email = r.p("email");
		}
		changeGroups(s, me, teacher.id, 1, r.p("addgroupids"), r.p("delgroupids"));
		return School.obj("result", 0, "message", "操作成功", "teachers", s.contactJson(teacher, me));
	}

	/** Adds/removes a member to/from the caller's own groups of its kind; default groups follow the class. */
	private static void changeGroups(School s, School.User me, int memberId, int type, String add, String del) {
		for (String id : split(add)) {
			School.Group g = ownGroup(s, me, id, type);
			if (g != null)
				g.members.add(memberId);
		}
		for (String id : split(del)) {
			School.Group g = ownGroup(s, me, id, type);
			if (g != null)
				g.members.remove(memberId);
		}
	}

	private static School.Group ownGroup(School s, School.User me, String id, int type) {
		if (!id.matches("\\d+"))
			return null;
		School.Group g = s.groups.get(Integer.valueOf(id));
		if (g == null || g.isDefault)
			return null;
		if (g.owner != me.id || g.type != type)
			throw new Fail(500, "没有权限修改群组：" + g.name);
		return g;
	}

	static Object updateGroup(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (me.isParent())
			throw new Fail(500, "没有权限");
		School.Group g;
		if ("0".equals(r.p("groupid")) || r.p("groupid").isEmpty()) {
			if (r.p("groupname").isEmpty())
				throw new Fail(1, "群组名称不能为空");
			if (r.i("type", 0) != 1 && r.i("type", 0) != 2)
				throw new Fail(1, "群组类型错误");
			g = new School.Group();
			g.id = s.nextGroup++;
			g.type = r.i("type", 0);
			g.owner = me.id;
		} else {
			g = s.groups.get(r.i("groupid", -1));
			if (g == null)
				throw new Fail(1, "群组不存在");
			if (g.isDefault || g.owner != me.id)
				throw new Fail(500, "没有权限");
		}
		List<Integer> add = members(s, g.type, r.p("adduserids")), del = members(s, g.type, r.p("deluserids"));
		if (!r.p("groupname").isEmpty())
			g.name = r.p("groupname");
		g.members.addAll(add);
		g.members.removeAll(del);
		s.groups.put(g.id, g);
		return School.obj("result", 0, "message", "操作成功", "id", g.id, "groupname", g.name, "isdefault", g.isDefault,
				"isteacher", g.type == 1);
	}

	private static List<Integer> members(School s, int type, String ids) {
		List<Integer> list = new ArrayList<>();
		for (String id : split(ids)) {
			int n = id.matches("\\d+") ? Integer.parseInt(id) : -1;
			boolean ok = type == 1 ? s.users.containsKey(n) && !s.user(n).isParent() : s.students.containsKey(n);
			if (!ok)
				throw new Fail(1, "群组成员无效：" + id);
			list.add(n);
		}
		return list;
	}

	static Object deleteGroups(Req r) {
		School s = r.school;
		School.User me = r.user();
		List<School.Group> doomed = new ArrayList<>();
		for (String id : split(r.p("groupids"))) {
			School.Group g = id.matches("\\d+") ? s.groups.get(Integer.valueOf(id)) : null;
			if (g == null)
				throw new Fail(1, "群组不存在：" + id);
			if (g.isDefault || g.owner != me.id)
				throw new Fail(500, "没有权限删除群组：" + g.name);
			doomed.add(g);
		}
		if (doomed.isEmpty())
			throw new Fail(1, "无删除对象");
		for (School.Group g : doomed)
			s.groups.remove(g.id);
		return School.obj("result", 0, "message", "删除成功");
	}

	/** "a,b," -> [a, b], each trimmed (the app sends a single space for an empty list). */
	static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		if (list.trim().isEmpty())
			return out;
		for (String item : list.split(",", -1))
			out.add(item.trim());
		while (!out.isEmpty() && out.get(out.size() - 1).isEmpty())
			out.remove(out.size() - 1);
		return out;
	}
}
